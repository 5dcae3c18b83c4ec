/*
 * Drives PlayRulesActivity for one signed-in subscriber against the stub server and checks the
 * results in the subscriber's stored JSON. The cases are a weekday rule made from the cabinet,
 * update and delete, hours and days held by other tones, a time dialog across recreation, and a
 * preset. Robolectric records activity starts instead of running them, so open builds the recorded
 * Intent into a real screen and returns only once content_view is visible. dialog, pick and popup
 * drive the panels, number pickers and popup menus through clicks, and rule reads back a stored
 * rule by tone code.
 */
package ru.ixtebex.goodok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.PlayRulesActivity;
import ru.ixtebex.goodok.ui.DatePlayRuleDialogFragment;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayRulesTest extends ServerTest {
    /**
     * The raw 12-digit form, used both to sign in and as the stub's subscriber key.
     */
    private static final String MSISDN = "380501112233";

    static PlayRulesActivity open(Intent intent) throws Exception {
        PlayRulesActivity activity = Robolectric.buildActivity(PlayRulesActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.content_view).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * start needs a launching Activity, so a bare host is built and the Intent it recorded is
     * turned into the screen.
     */
    static PlayRulesActivity open(String code) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayRulesActivity.start(host, code);
        return open(shadowOf(host).getNextStartedActivity());
    }

    /**
     * settle after the click lets the dialog fragment attach before the lookup by its "dialog"
     * tag; the lookup gives null if no dialog was shown.
     */
    private static DialogFragment dialog(PlayRulesActivity activity, int panel) throws Exception {
        activity.findViewById(panel).performClick();
        settle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * The screen maps picker values to stored values: days 0 and 4 are stored as [1,5], and hours
     * 9 and 17 as interval "0917".
     */
    private static void pick(DialogFragment dialog, int from, int fromValue, int to, int toValue) throws Exception {
        ((NumberPicker) dialog.getView().findViewById(from)).setValue(fromValue);
        ((NumberPicker) dialog.getView().findViewById(to)).setValue(toValue);
        dialog.getView().findViewById(R.id.btn_done).performClick();
        settle();
    }

    /**
     * The titled item must exist and be enabled, and the click is sent through the listener the
     * shadow recorded. A missing title fails with the title as the message.
     */
    private static void popup(PlayRulesActivity activity, int anchor, String title) {
        activity.findViewById(anchor).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                assertTrue(title, item.isEnabled());
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Matches the first entry of each rule's code array. Gives null when no rule matches, which
     * updateAndDelete uses to detect a deletion.
     */
    private JsonNode rule(String code) {
        for (JsonNode rule : server.getSubscriber(MSISDN).get("play_rules")) {
            if (rule.get("code").get(0).asText().equals(code)) return rule;
        }
        return null;
    }

    // The cabinet's rule button opens the tone's time rule; weekdays with a time span replace it as a new rule.
    @Test
    public void weekdayRuleFromCabinet() throws Exception {
        signIn(MSISDN, "1111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_cabinet).performClick();
        // The list must exist and hold more than one group, since group 1 is the one used.
        waitFor(() -> main.findViewById(R.id.list_purchased) != null
                && ((ExpandableListView) main.findViewById(R.id.list_purchased)).getExpandableListAdapter().getGroupCount() > 1);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list_purchased);
        GudokListAdapter adapter = (GudokListAdapter) list.getExpandableListAdapter();
        // Tone "501" already has a time rule from 08:00 to 12:59, which shows when the screen
        // opens.
        assertEquals("501", adapter.getGroup(1).getCode());
        adapter.getGroupView(1, false, null, list).findViewById(R.id.play_settings).performClick();
        PlayRulesActivity activity = open(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_time).getVisibility());
        assertEquals("08:00", text(activity, R.id.txt_from));
        assertEquals("12:59", text(activity, R.id.txt_to));

        activity.findViewById(R.id.rule_day_of_week).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_day).getVisibility());
        // Picker days 0 to 4 become stored days [1,5].
        pick(dialog(activity, R.id.panel_day_of_week_date), R.id.day_of_week_from, 0, R.id.day_of_week_to, 4);
        // Hours 9 to 17 become interval "0917", shown as ending at 17:59 because the last hour
        // counts in full.
        pick(dialog(activity, R.id.panel_day_of_week_time), R.id.time_from, 9, R.id.time_to, 17);
        assertEquals("з 09:00 до 17:59", text(activity, R.id.txt_day_of_week_time));
        activity.findViewById(R.id.btn_done).performClick();
        waitFor(activity::isFinishing);
        JsonNode rule = rule("501");
        // A setting other than "1" shows that a new rule took the old one's place, while the
        // in-place update in updateAndDelete keeps "1".
        assertNotEquals("1", rule.get("setting").asText());
        assertEquals("DAY_OF_WEEK", rule.get("mode").asText());
        assertEquals("[1,5]", rule.get("day").toString());
        assertEquals("0917", rule.get("interval").asText());
    }

    // Back closes an unchanged rule at once; after a change it asks and saves it in place; "none" deletes it.
    @Test
    public void updateAndDelete() throws Exception {
        signIn(MSISDN, "1111");
        PlayRulesActivity activity = open("501");
        // Nothing changed, so back finishes the screen at once without asking.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = open("501");
        // Only the end hour changes, so the interval runs from 08 to 15 and is stored as "0815".
        popup(activity, R.id.txt_to, "15:59");
        activity.onBackPressed();
        // The left button of the question is the one that saves the change.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_button_left).performClick();
        waitFor(activity::isFinishing);
        assertEquals("1", rule("501").get("setting").asText());
        assertEquals("0815", rule("501").get("interval").asText());

        activity = open("501");
        // "None" plus Done removes the stored rule, so rule then finds nothing.
        activity.findViewById(R.id.rule_none).performClick();
        activity.findViewById(R.id.btn_done).performClick();
        waitFor(activity::isFinishing);
        assertNull(rule("501"));
    }

    // Hours and weekdays held by another tone's rule are not offered, also as the dialog's first day; a tone's own rule never blocks it.
    @Test
    public void availability() throws Exception {
        // Tone "900" takes Tuesday to Thursday all day ("0023"), with days 2 and 4 as the ends of
        // the span. Tone "901" takes Monday. The tone opened below, "101", has neither rule.
        ObjectNode weekdays = server.getSubscriber(MSISDN).withArray("play_rules").addObject()
                .put("setting", "2").put("mode", "DAY_OF_WEEK").put("interval", "0023");
        weekdays.putArray("code").add("900");
        weekdays.putArray("day").add(2).add(4);
        ObjectNode monday = server.getSubscriber(MSISDN).withArray("play_rules").addObject()
                .put("setting", "3").put("mode", "DAY_OF_WEEK").put("interval", "0023");
        monday.putArray("code").add("901");
        monday.putArray("day").add(1);
        signIn(MSISDN, "1111");
        PlayRulesActivity activity = open("101");
        activity.findViewById(R.id.txt_from).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Items 7 and 12 are open while 8 and 11 are blocked, which checks both edges of an hour
        // span held by another tone.
        assertTrue(menu.getItem(7).isEnabled());
        assertFalse(menu.getItem(8).isEnabled());
        assertFalse(menu.getItem(11).isEnabled());
        assertTrue(menu.getItem(12).isEnabled());

        activity.findViewById(R.id.rule_day_of_week).performClick();
        DialogFragment days = dialog(activity, R.id.panel_day_of_week_date);
        assertFalse(days.getView().findViewById(R.id.btn_done).isEnabled());
        Bundle args = days.getArguments();
        PlayRulesActivity.Rule own = (PlayRulesActivity.Rule) args.getSerializable("arg_play_rule");
        PlayRulesActivity.Rule[] rules = (PlayRulesActivity.Rule[]) args.getSerializable("arg_play_rules");
        boolean[] free = new boolean[8];
        // Index 0 stays false because day numbers run from 1 to 7. Days 1 to 4 are blocked, day 3
        // included because it lies inside the 2-to-4 span, and days 5 to 7 are free.
        for (int day = 1; day <= 7; day++) free[day] = DatePlayRuleDialogFragment.Companion.checkIsDayAvailable$goodok(day, own, rules);
        assertEquals("[false, false, false, false, false, true, true, true]", Arrays.toString(free));
        // Day 3, blocked above, is free when rules[1] is passed as the tone's own rule.
        assertTrue(DatePlayRuleDialogFragment.Companion.checkIsDayAvailable$goodok(3, rules[1], rules));

        activity = open("900");
        // Opening "900" shows its own weekday rule, and its interval "0023" appears as the all-day
        // text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_day).getVisibility());
        assertEquals("з Вівторок по Четвер", text(activity, R.id.txt_day_of_week_date));
        assertEquals(activity.getString(R.string.all_day), text(activity, R.id.txt_day_of_week_time));
    }

    // A time dialog left open while the screen is recreated still closes on Done.
    @Test
    public void timeDialogAfterRecreate() throws Exception {
        signIn(MSISDN, "1111");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayRulesActivity.start(host, "501");
        // The controller is kept so the screen can be recreated later.
        ActivityController<PlayRulesActivity> controller =
                Robolectric.buildActivity(PlayRulesActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        waitFor(() -> controller.get().findViewById(R.id.content_view).getVisibility() == View.VISIBLE);
        controller.get().findViewById(R.id.rule_day_of_week).performClick();
        dialog(controller.get(), R.id.panel_day_of_week_time);
        // recreate replaces the activity, so each later lookup goes through controller.get() to
        // reach the new instance and its restored fragment.
        controller.recreate();
        settle();
        DialogFragment restored = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        restored.getView().findViewById(R.id.btn_done).performClick();
        settle();
        // No fragment under the tag means the restored dialog dismissed itself on Done.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    // A preset (answering-machine purchase) is stored for the tone and hands the monetization back.
    @Test
    public void preset() throws Exception {
        signIn(MSISDN, "1111");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens the screen in preset mode for tone "3301" with the BONUS monetization.
        PlayRulesActivity.presetPlayRules(host, "3301", Monetization.BONUS);
        PlayRulesActivity activity = open(shadowOf(host).getNextStartedActivity());
        activity.findViewById(R.id.rule_time).performClick();
        popup(activity, R.id.txt_from, "18:00");
        // 18:00 to 23:59 is stored as interval "1823".
        popup(activity, R.id.txt_to, "23:59");
        activity.findViewById(R.id.btn_done).performClick();
        waitFor(activity::isFinishing);
        // The preset is stored under the tone code in "presets" and holds only mode and interval.
        assertEquals("{\"mode\":\"TIME_OF_DAY\",\"interval\":\"1823\"}",
                server.getSubscriber(MSISDN).get("presets").get("3301").toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Monetization.BONUS, shadowOf(activity).getResultIntent().getSerializableExtra(PlayRulesActivity.ARG_MONETIZATION));
    }
}
