/*
 * Tests the cabinet's purchased list under Robolectric against the server held in ServerTest. Each
 * test signs in one subscriber and opens the cabinet from MainActivity. It then clicks ticks,
 * delete buttons or the pull-to-refresh view, and checks both the list rows and the subscriber
 * record kept on the server. Rows are found by content code through the GudokListAdapter. Each row
 * view is inflated fresh by getGroupView when needed, so its checkbox shows the adapter's current
 * state.
 */
package ru.ixtebex.goodok;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CabinetTest extends ServerTest {
    private static final String MSISDN = "380501112233";

    /**
     * Signing in comes before the activity is built, so the cabinet opens authenticated. waitFor
     * then holds until the list exists and has at least rows groups.
     */
    private MainActivity openCabinet(int rows) throws Exception {
        signIn(MSISDN, "1111");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_cabinet).performClick();
        waitFor(() -> list(activity) != null && adapter(activity).getGroupCount() >= rows);
        return activity;
    }

    private static ExpandableListView list(MainActivity activity) {
        return (ExpandableListView) activity.findViewById(R.id.list_purchased);
    }

    private static GudokListAdapter adapter(MainActivity activity) {
        return (GudokListAdapter) list(activity).getExpandableListAdapter();
    }

    private static List<String> codes(MainActivity activity) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < adapter(activity).getGroupCount(); i++) {
            codes.add(adapter(activity).getGroup(i).getCode());
        }
        return codes;
    }

    private static View row(MainActivity activity, String code) {
        ExpandableListView list = list(activity);
        // A null convertView makes the adapter inflate a new row. indexOf gives -1 for a missing
        // code, so the code must be in the list.
        return adapter(activity).getGroupView(codes(activity).indexOf(code), false, null, list);
    }

    private static boolean has(JsonNode list, String value) {
        for (JsonNode n : list) if (n.asText().equals(value)) return true;
        return false;
    }

    /**
     * Clicks the left button of the most recent dialog, which these tests treat as confirming.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.message_button_left).performClick();
    }

    // Tones, personal, album and unknown rows, album expands, default-tone checkbox, delete in edit mode.
    @Test
    public void purchased() throws Exception {
        MainActivity activity = openCabinet(5);
        assertEquals(Arrays.asList("101", "501", "900", "A1", "901"), codes(activity));
        ExpandableListView list = list(activity);
        // The album's index is looked up rather than fixed, so the expand step follows the list
        // order checked above.
        int album = codes(activity).indexOf("A1");
        // performItemClick needs the flat position. getFlatListPosition converts the packed group
        // position, so the click lands on A1 and expands it.
        list.performItemClick(row(activity, "A1"), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(album)), 0);
        assertTrue(list.isGroupExpanded(album));
        assertEquals(3, adapter(activity).getChildrenCount(album));

        // The tick on 101 arrives asynchronously, hence waitFor before reading the freshly built
        // row.
        waitFor(() -> ((CheckBox) row(activity, "101").findViewById(R.id.check_box)).isChecked());
        CheckBox box = (CheckBox) row(activity, "501").findViewById(R.id.check_box);
        assertFalse(box.isChecked());
        box.performClick();
        // The click must reach the server's default_tones list, and then the latest dialog's text
        // is compared.
        waitFor(() -> has(server.getSubscriber(MSISDN).get("default_tones"), "501"));
        assertEquals(activity.getString(R.string.you_enable_default_melody),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text)).getText().toString());

        // Delete mode shows the home-up button. After one deletion it is hidden again, which is
        // why delete mode is entered a second time for the album.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_up_button).getVisibility());
        row(activity, "501").findViewById(R.id.delete_view).performClick();
        confirm();
        waitFor(() -> !codes(activity).contains("501"));
        assertFalse(has(server.getSubscriber(MSISDN).get("tones"), "501"));
        assertEquals(View.GONE, activity.findViewById(R.id.home_up_button).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        row(activity, "A1").findViewById(R.id.delete_view).performClick();
        confirm();
        waitFor(() -> !codes(activity).contains("A1"));
        assertFalse(has(server.getSubscriber(MSISDN).get("albums"), "A1"));
    }

    // Default-tone ticks: an album's tone stores its own code, and ticks on and off stay through a redraw.
    @Test
    public void defaultToneTicks() throws Exception {
        MainActivity activity = openCabinet(5);
        ExpandableListView list = list(activity);
        int album = codes(activity).indexOf("A1");
        // Expanding the album makes its child rows available to getChildView.
        list.expandGroup(album);
        waitFor(() -> ((CheckBox) row(activity, "101").findViewById(R.id.check_box)).isChecked());
        // Ticking the album's first child must store that tone's own code, 201, rather than A1.
        child(activity, album).performClick();
        waitFor(() -> has(server.getSubscriber(MSISDN).get("default_tones"), "201"));
        ((CheckBox) row(activity, "101").findViewById(R.id.check_box)).performClick();
        waitFor(() -> !has(server.getSubscriber(MSISDN).get("default_tones"), "101"));
        assertTrue(child(activity, album).isChecked());
        assertFalse(((CheckBox) row(activity, "101").findViewById(R.id.check_box)).isChecked());
    }

    private static CheckBox child(MainActivity activity, int album) {
        return (CheckBox) adapter(activity).getChildView(album, 0, false, null, list(activity)).findViewById(R.id.check_box);
    }

    // Paging: a full page loads the next at the list's end; a pull from the top reloads from the first page.
    @Test
    public void pagingAndPullToRefresh() throws Exception {
        // withArray returns the subscriber's live array, so additions made under the server's lock
        // show up in later responses.
        ArrayNode tones = server.getSubscriber(MSISDN).withArray("tones");
        synchronized (server) {
            // Adds 27 codes, 201 through 2901 but skipping 501, which is already owned. With the 5
            // existing rows that makes 32 items: a first page of 30, then 2 more.
            for (int id = 2; id <= 29; id++) if (id != 5) tones.add(id + "01");
        }
        MainActivity activity = openCabinet(30);
        ExpandableListView list = list(activity);
        // Selecting the last row and populating the items brings the list to its end, which must
        // load the next page.
        list.setSelection(29);
        shadowOf(list).populateItems();
        waitFor(() -> adapter(activity).getGroupCount() == 32);

        synchronized (server) {
            // A tone inserted at the head can only appear after a reload from the first page.
            tones.insert(0, "3101");
        }
        View pull = activity.findViewById(R.id.pull_to_refresh_view);
        list.setSelection(0);
        shadowOf(list).populateItems();
        long t = SystemClock.uptimeMillis();
        // DOWN at y 10, then MOVE and UP at y 400, make a 390-pixel pull down from the top of the
        // list.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        waitFor(() -> codes(activity).contains("3101"));
    }
}
