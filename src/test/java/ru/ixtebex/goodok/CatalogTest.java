/*
 * Tests the catalogue under Robolectric. MainActivity's menu opens the category list, and a click
 * opens CatalogItemActivity. Horizontal swipes on its melody list move between neighbouring
 * categories, shown by the title and the row count. The first test also checks paging at the
 * list's end and the answering-machine rows' panel of order options, answering the rules screen's
 * result by hand. The second checks that categories are loaded again after the Language screen.
 */
package ru.ixtebex.goodok;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.goodok.favorites.FavoriteUtils;
import ru.ixtebex.goodok.screens.CatalogItemActivity;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.PlayRulesActivity;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogTest extends ServerTest {

    // Categories through the menu, a category with paging, swipes, the answering machine's "more" panel.
    @Test
    public void catalog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_catalog).performClick();
        // The category list view is created on demand, so the check finds it before counting its
        // six rows.
        waitFor(() -> main.findViewById(R.id.list) != null && ((ListView) main.findViewById(R.id.list)).getCount() == 6);
        ListView categories = (ListView) main.findViewById(R.id.list);
        assertEquals("Новинки", ((TextView) categories.getAdapter().getView(1, null, categories)).getText().toString());
        // Opens the first category, whose title must be the Top one, with 29 rows on its first
        // page.
        categories.performItemClick(null, 0, 0);
        CatalogItemActivity activity = next(main, CatalogItemActivity.class);
        GudokListView list = (GudokListView) activity.findViewById(R.id.list);
        GudokListAdapter adapter = (GudokListAdapter) list.getExpandableListAdapter();
        waitFor(() -> adapter.getGroupCount() == 29);
        assertEquals("Топ", title(activity));
        // Rows in this category hide the more button, which does show in the answering-machine
        // category later.
        assertEquals(View.GONE, adapter.getGroupView(0, false, null, list).findViewById(R.id.button_more).getVisibility());
        list.setSelection(28);
        // After the last row is selected, measuring and laying out the list lets it reach its end,
        // which loads the next page. The footer must be gone once the two extra rows arrive.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getWidth(), list.getHeight());
        waitFor(() -> adapter.getGroupCount() == 31 && !adapter.isFooterShowing());
        assertEquals("Річка", adapter.getGroup(30).getContent().getName());

        // Direction -1 drags right to left and moves to the next category, and +1 moves back. The
        // same adapter is refilled, so its count follows the new category.
        swipe(list, -1);
        waitFor(() -> "Новинки".equals(title(activity)));
        assertEquals(11, adapter.getGroupCount());
        swipe(list, -1);
        waitFor(() -> "Автоответчик".equals(title(activity)));
        swipe(list, 1);
        waitFor(() -> "Новинки".equals(title(activity)));
        swipe(list, -1);
        // Going back and forth must still end on the answering-machine category with its four
        // rows.
        waitFor(() -> "Автоответчик".equals(title(activity)) && adapter.getGroupCount() == 4);

        // The row is built once and reused, and its more button opens the panel again on each
        // later round.
        View row = adapter.getGroupView(0, false, null, list);
        row.findViewById(R.id.button_more).performClick();
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.order_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's third child must close the panel and add the row's content to favourites.
        panel.getChildAt(2).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(FavoriteUtils.isFavorite(activity, adapter.getGroup(0).getContent()));

        // The first two panel children both go through PlayRulesActivity with content code 3301.
        // After an OK result, each shows a dialog naming its own code.
        String[] codes = {"3301", "3303"};
        for (int i = 0; i < 2; i++) {
            row.findViewById(R.id.button_more).performClick();
            panel.getChildAt(i).performClick();
            Intent rules = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(PlayRulesActivity.class.getName(), rules.getComponent().getClassName());
            assertEquals("3301", rules.getStringExtra("content-code"));
            Monetization monetization = (Monetization) rules.getSerializableExtra(PlayRulesActivity.ARG_MONETIZATION);
            // Returns the same Monetization the activity sent, as an OK result to its request.
            shadowOf(activity).receiveResult(rules, Activity.RESULT_OK,
                    new Intent().putExtra(PlayRulesActivity.ARG_MONETIZATION, monetization));
            assertEquals(View.GONE, panel.getVisibility());
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message_text);
            assertTrue(message.getText().toString().contains(codes[i]));
        }
    }

    // The Language screen empties the stored categories; the catalogue loads them again, once each, so swipes walk on.
    @Test
    public void swipesAfterLanguage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_catalog).performClick();
        waitFor(() -> main.findViewById(R.id.list) != null && ((ListView) main.findViewById(R.id.list)).getCount() == 6);
        // After the Language screen, reopening the catalogue must show six categories again.
        main.findViewById(R.id.menu_lang).performClick();
        settle();
        main.findViewById(R.id.menu_catalog).performClick();
        settle();
        ListView categories = (ListView) main.findViewById(R.id.list);
        assertEquals(6, categories.getCount());
        // Opens the second category from the intent MainActivity started. A left swipe from there
        // must reach the answering-machine category.
        categories.performItemClick(null, 1, 1);
        CatalogItemActivity activity = Robolectric.buildActivity(CatalogItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GudokListView list = (GudokListView) activity.findViewById(R.id.list);
        waitFor(() -> ((GudokListAdapter) list.getExpandableListAdapter()).getGroupCount() > 0);
        swipe(list, -1);
        waitFor(() -> "Автоответчик".equals(title(activity)));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    private static void swipe(View view, int direction) {
        long t = SystemClock.uptimeMillis();
        // Moves 300 pixels across the view's centre at y 100 within 40 ms. With direction -1 the
        // drag runs right to left, and with +1 it runs left to right.
        float from = view.getWidth() / 2f - direction * 150, to = view.getWidth() / 2f + direction * 150;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 100, 0));
    }
}
