/*
 * Tests contact groups for play rules against the test server's subscriber 380501112233: making
 * one from a typed and a contact-picked number, using it as a tone's rule, renaming and deleting
 * it, and the form's checks. Contacts is registered as the contacts provider so that picking a
 * contact reads a known number. The form helper builds CreateGroupRulesActivity from the intent
 * the previous screen last started, so the click that starts the form must come first. Results
 * between screens are passed by hand with receiveResult or by pausing and resuming the rules
 * screen, and serverGroup reads the server's copy to check what was saved.
 */
package ru.ixtebex.goodok;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.goodok.screens.CreateGroupRulesActivity;
import ru.ixtebex.goodok.screens.PlayRulesActivity;
import ru.ixtebex.goodok.ui.GroupMenuDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupsTest extends ServerTest {
    private static final String MSISDN = "380501112233";

    /** Stands in for the phone's contacts: every phone row reads one number. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true reports the provider as ready; it holds no state.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, selection and order and returns one row with a single value, so it
         * serves only a one-column projection, because MatrixCursor.addRow throws when the row
         * length differs from the column count. The formatted number is expected to come back from
         * the form as 380935554433.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+38 (093) 555-44-33"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static ViewGroup groups(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.group_item_container);
    }

    /**
     * Consumes the next intent started by from and builds the form with it, so the intent's extras
     * reach the form, then settles the form's loading.
     */
    private static CreateGroupRulesActivity form(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        CreateGroupRulesActivity form = Robolectric.buildActivity(CreateGroupRulesActivity.class, intent).setup().get();
        settle();
        return form;
    }

    /**
     * row is the index among phones_container's children, 0 for the first number field; add_phone
     * must have been clicked for row 1 to exist.
     */
    private static PhoneEditText phone(Activity form, int row) {
        return (PhoneEditText) ((ViewGroup) form.findViewById(R.id.phones_container)).getChildAt(row).findViewById(R.id.edit_phone);
    }

    /**
     * Scans the subscriber's groups in server order and returns the first with exactly that name,
     * or null when none matches.
     */
    private JsonNode serverGroup(String name) {
        for (JsonNode g : server.getSubscriber(MSISDN).get("groups")) if (g.get("name").asText().equals(name)) return g;
        return null;
    }

    // A group made of a typed and a picked contact number joins the rules screen and becomes the tone's rule.
    @Test
    public void createGroupAndChooseIt() throws Exception {
        // Registered before anything reads contacts, so the pick below is answered by Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signIn(MSISDN, "1111");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // PlayRulesActivity is started from a plain host so its intent can be built into a
        // controller, which is kept for the pause and resume below.
        PlayRulesActivity.start(host, "501");
        ActivityController<PlayRulesActivity> controller =
                Robolectric.buildActivity(PlayRulesActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        PlayRulesActivity rules = controller.get();
        waitFor(() -> rules.findViewById(R.id.content_view).getVisibility() == View.VISIBLE);
        rules.findViewById(R.id.rule_group).performClick();
        rules.findViewById(R.id.add_group).performClick();

        CreateGroupRulesActivity form = form(rules);
        ((TextView) form.findViewById(R.id.group_name)).setText("Work");
        phone(form, 0).setText("0671112233");
        form.findViewById(R.id.add_phone).performClick();
        PhoneEditText picked = phone(form, 1);
        // A down and an up at the same time at the field's right edge, one pixel in; the next
        // lines require this tap to start an ACTION_PICK request.
        long t = SystemClock.uptimeMillis();
        picked.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picked.getWidth() - 1, 1, 0));
        picked.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, picked.getWidth() - 1, 1, 0));
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a phone row URI as the picked contact; Contacts answers any query with its one
        // number.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals("380935554433", picked.getRawPhone());
        form.findViewById(R.id.btn_done).performClick();
        waitFor(form::isFinishing);
        // The typed number comes first and the picked one second, both in full 380 form.
        assertEquals("[380671112233,380935554433]", serverGroup("Work").get("msisdns").toString());

        // The rules screen is paused and resumed so it reloads its groups before the new row is
        // read; the new group is expected at index 1, after the subscriber's existing group.
        controller.pause().resume();
        CheckBox box = (CheckBox) groups(rules).getChildAt(1).findViewById(R.id.group_check_box);
        assertEquals("Work", ((TextView) groups(rules).getChildAt(1).findViewById(R.id.group_name)).getText().toString());
        box.performClick();
        rules.findViewById(R.id.btn_done).performClick();
        waitFor(rules::isFinishing);
        JsonNode rule = server.getSubscriber(MSISDN).get("play_rules").get(0);
        assertEquals("GROUP", rule.get("mode").asText());
        // The saved rule must point at the server's id for Work.
        assertEquals(serverGroup("Work").get("id").asLong(), rule.get("group_ids").get(0).asLong());
    }

    // GroupMenuDialog: edit renames the group on the server and in the list; delete removes it from both.
    @Test
    public void editAndDeleteGroup() throws Exception {
        signIn(MSISDN, "1111");
        PlayRulesActivity rules = PlayRulesTest.open("501");
        View row = groups(rules).getChildAt(0);
        row.findViewById(R.id.dots_button).performClick();
        GroupMenuDialog menu = (GroupMenuDialog) ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.btn_edit).performClick();
        // Peeked rather than taken, so form() can still consume this intent; it is kept to pass
        // back as the request that receiveResult answers.
        Intent edit = shadowOf(rules).peekNextStartedActivityForResult().intent;
        CreateGroupRulesActivity form = form(rules);
        assertEquals("Родина", text(form, R.id.group_name));
        assertEquals("380671234567", phone(form, 0).getRawPhone());
        assertEquals("380931234567", phone(form, 1).getRawPhone());
        ((TextView) form.findViewById(R.id.group_name)).setText("Family");
        form.findViewById(R.id.btn_done).performClick();
        waitFor(form::isFinishing);
        assertEquals("Family", server.getSubscriber(MSISDN).get("groups").get(0).get("name").asText());
        // The form's result code and intent are handed to the rules screen by hand, and the same
        // row view must then show the new name.
        shadowOf(rules).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("Family", ((TextView) row.findViewById(R.id.group_name)).getText().toString());

        row.findViewById(R.id.dots_button).performClick();
        ((GroupMenuDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_delete).performClick();
        // No confirmation is clicked, so the delete must act straight from the menu and remove the
        // row as well as the server's group.
        waitFor(() -> groups(rules).getChildCount() == 0);
        assertEquals(0, server.getSubscriber(MSISDN).get("groups").size());
    }

    // The form refuses a blank name, an unfinished number, a repeated number and a non-Latin name.
    @Test
    public void formChecks() throws Exception {
        signIn(MSISDN, "1111");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CreateGroupRulesActivity.startCreate(host, "501", PlayRulesActivity.Mode.DEFAULT);
        CreateGroupRulesActivity form = form(host);
        String[][] cases = {{" ", "0671112233", "0671112233", "create_group_error_name"},
                {"Work", "067111", "0671112233", "create_group_error_phone"},
                {"Work", "0671112233", "0671112233", "create_group_phone_duplicate_error"},
                {"Робота", "0671112233", "0931112233", "error_group_name"}};
        // One extra phone row is added so each case can fill rows 0 and 1.
        form.findViewById(R.id.add_phone).performClick();
        // Each case holds a name, a first number, a second number and the name of the expected
        // string resource; the form stays open after each refusal, so the next case reuses it.
        for (String[] c : cases) {
            ((TextView) form.findViewById(R.id.group_name)).setText(c[0]);
            phone(form, 0).setText(c[1]);
            phone(form, 1).setText(c[2]);
            form.findViewById(R.id.btn_done).performClick();
            // The resource id is looked up from its name at run time; markup tags are stripped
            // from the expected text and only its start is compared, so formatting in the resource
            // or extra text in the dialog does not matter.
            int id = form.getResources().getIdentifier(c[3], "string", form.getPackageName());
            assertTrue(c[3], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text)).getText().toString()
                    .startsWith(form.getString(id).replaceAll("<[^>]*>", "")));
        }
        settle();
        // After all four refusals no group called Work may exist on the server.
        assertNull(serverGroup("Work"));
    }
}
