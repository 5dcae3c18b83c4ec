/*
 * Drives the copy screen of MainActivity against the test server: a number typed into the phone
 * field lists that subscriber's copiable tones, and their rows lead to add-to-favourites and
 * buy-by-SMS actions. openCopy must run first because it creates the activity that show and row
 * read. show enters a number and waits for the entry panel to hide, and row builds group views
 * from the list's adapter so their buttons can be clicked. The last test edits the server's
 * subscriber data before the screen is opened, so the first page already reflects it.
 */
package ru.ixtebex.goodok;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.goodok.favorites.FavoriteUtils;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CopyTest extends ServerTest {
    private MainActivity activity;

    /**
     * Opens the menu from the toolbar item, picks copy and lets pending work settle; show and row
     * depend on the activity created here.
     */
    private void openCopy() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_menu);
        activity.findViewById(R.id.menu_copy).performClick();
        settle();
    }

    private void show(String msisdn) throws Exception {
        ((PhoneEditText) activity.findViewById(R.id.edit_phone)).setText(msisdn);
        // A full number must enable the button, and asserting it here tells a disabled button
        // apart from a slow load.
        assertTrue(activity.findViewById(R.id.show_button).isEnabled());
        activity.findViewById(R.id.show_button).performClick();
        waitFor(() -> activity.findViewById(R.id.enter_phone_panel).getVisibility() == View.GONE);
    }

    /**
     * Asks the adapter for a new group view with no view to reuse, instead of reading one of the
     * list's children, so clicks reach the row's buttons whether or not the list has laid out
     * rows; each call builds a fresh view.
     */
    private View row(int position) {
        GudokListView list = (GudokListView) activity.findViewById(R.id.ringtones_list);
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    /** A number's copiable tones, add to favourites, buy by SMS. */
    @Test
    public void copiesToneOfNumber() throws Exception {
        openCopy();
        show("380933334455");
        GudokListView list = (GudokListView) activity.findViewById(R.id.ringtones_list);
        GudokListAdapter adapter = (GudokListAdapter) list.getExpandableListAdapter();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_view_panel).getVisibility());
        assertEquals(4, adapter.getGroupCount());
        // Taken before the clicks, so the favourite check below asks about this very item.
        Content content = adapter.getGroup(0).getContent();
        assertEquals("Зоряна ніч", ((TextView) row(0).findViewById(R.id.content_item_title)).getText().toString());

        row(0).findViewById(R.id.button_more).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.order_panel).getVisibility());
        activity.findViewById(R.id.btn_add_to_favorites).performClick();
        assertTrue(FavoriteUtils.isFavorite(activity, content));
        assertEquals(View.GONE, activity.findViewById(R.id.order_panel).getVisibility());

        // Registers an app for the sms: SENDTO intent in Robolectric's package manager so a
        // handler can be resolved; the expected URI is built the same way so it can be compared
        // with the started intent.
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + activity.getString(R.string.phone_money_sms)));
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "sms.app";
        smsApp.activityInfo.name = "Sms";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(sms, smsApp);
        // The menu is opened again because adding to favourites hid the order panel.
        row(0).findViewById(R.id.button_more).performClick();
        activity.findViewById(R.id.btn_buy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the presence of 301 in the dialog text is checked; the left button must then start
        // the SMS app with that same text as sms_body.
        assertTrue(((TextView) dialog.findViewById(R.id.message_text)).getText().toString().contains("301"));
        dialog.findViewById(R.id.message_button_left).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(sms.getData(), started.getData());
        assertEquals("301", started.getStringExtra("sms_body"));
    }

    /** Numbers with nothing to copy or no subscription get their message; back restores the entry. */
    @Test
    public void showsEmptyAndNotSubscribed() throws Exception {
        openCopy();
        show("380672223344");
        TextView error = (TextView) activity.findViewById(R.id.empty_list_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        TextView phone = (TextView) activity.findViewById(R.id.edit_phone);
        assertEquals(activity.getString(R.string.copy_goodok_empty, phone.getText()), error.getText().toString());
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        // The back control is found by type rather than by id: every ImageButton in the toolbar is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enter_phone_panel).getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        // The error view from the first number is reused, so its text must now be the
        // not-subscribed message.
        show("380991234567");
        assertEquals(activity.getString(R.string.copy_goodok_not_subscribed, phone.getText()), error.getText().toString());
    }

    /** A later page that comes back empty (a tone was removed meanwhile) keeps the rows already shown. */
    @Test
    public void emptyLaterPageKeepsList() throws Exception {
        // The subscriber's tones are grown to 31 under the server's lock: ids 2, 3 and so on each
        // add a string such as "201", skipping id 30 and any value already present, so there is
        // one tone more than the 30 rows of the first page.
        ArrayNode tones = server.getSubscriber("380933334455").withArray("tones");
        synchronized (server) {
            for (int id = 2; tones.size() < 31; id++) {
                if (id != 30 && !tones.toString().contains("\"" + id + "01\"")) tones.add(id + "01");
            }
        }
        openCopy();
        show("380933334455");
        GudokListView list = (GudokListView) activity.findViewById(R.id.ringtones_list);
        GudokListAdapter adapter = (GudokListAdapter) list.getExpandableListAdapter();
        assertEquals(30, adapter.getGroupCount());
        synchronized (server) {
            // Index 30 is the 31st tone, the only one past the first page, so the second page now
            // comes back empty.
            tones.remove(30);
        }
        // Selecting the last row and populating the list's items brings the list to its end, where
        // the next page is loaded.
        list.setSelection(29);
        shadowOf(list).populateItems();
        View panel = activity.findViewById(R.id.list_view_panel);
        // The wait ends on either outcome, the page counter reaching 3 or the panel hiding, and
        // the assertions then require the panel, no error and the 30 rows already shown.
        waitFor(() -> adapter.getPage() == 3 || panel.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list_error).getVisibility());
        assertEquals(30, adapter.getGroupCount());
    }
}
