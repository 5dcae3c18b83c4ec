/*
 * Drives the search screen against the test server, reading results back through the list's
 * adapter. Robolectric only records started services, so each query is run by runSearch, which
 * runs the recorded SearchIntentService start by hand. Every step then waits for the adapter or
 * the not-found view to change.
 */
package ru.ixtebex.goodok;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.ixtebex.goodok.screens.GudokCardActivity;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.SearchActivity;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends ServerTest {

    // The search action, results through SearchIntentService, the next page, nothing found, a result's card.
    @Test
    public void search() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity activity = next(main, SearchActivity.class);
        GudokListView list = (GudokListView) activity.findViewById(R.id.list);
        GudokListAdapter adapter = (GudokListAdapter) list.getExpandableListAdapter();
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("з");
        runSearch();
        waitFor(() -> adapter.getGroupCount() == 10);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.search_progress).getVisibility());

        // Selecting the last of the 10 rows and forcing a measure and layout brings the list's end
        // into view. That must request the next page, which runSearch then runs.
        list.setSelection(9);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getWidth(), list.getHeight());
        runSearch();
        // The second page adds two rows, 12 in all, and the loading footer must be gone before the
        // last row is read.
        waitFor(() -> adapter.getGroupCount() == 12 && !adapter.isFooterShowing());
        assertEquals("Автовідповідач: Я за кермом", adapter.getGroup(11).getContent().getName());

        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("нема такого");
        runSearch();
        // A query with no results hides the list and shows the not-found view instead.
        waitFor(() -> activity.findViewById(R.id.search_not_found).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("Світанок");
        runSearch();
        waitFor(() -> adapter.getGroupCount() == 1);
        // Clicking the only result must start GudokCardActivity, whose title is filled in only
        // after the wait.
        list.performItemClick(adapter.getGroupView(0, false, null, list), 0, 0);
        GudokCardActivity cardActivity = next(activity, GudokCardActivity.class);
        waitFor(() -> "Світанок".equals(((TextView) cardActivity.findViewById(R.id.txt_title)).getText().toString()));
    }

    /**
     * Runs one recorded service start synchronously on the test thread. It must be
     * SearchIntentService, and no further start may be left queued, so an extra or missing request
     * fails the test.
     */
    private static void runSearch() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SearchIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(SearchIntentService.class, service).create().handleIntent();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
