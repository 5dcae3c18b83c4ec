/*
 * Tests MainActivity's Top grid: the first page, the next page loaded by a pull gesture at the
 * grid's end, the promo banner, and the rate prompt timed by PreferencesAdapter's next rate time.
 * Failures come from pointing goodok.api.url at a freed local port and then back at the test
 * server. An empty page comes from editing the server's data while holding its lock. pull,
 * ratePromptAfterWeek and name are the shared steps.
 */
package ru.ixtebex.goodok;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.ui.RateDialog;
import ru.ixtebex.goodok.util.PreferencesAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopTest extends ServerTest {
    /**
     * One week in milliseconds, 7 * 24 * 3600 * 1000 = 604800000, the gap expected before the next
     * rate prompt.
     */
    private static final long WEEK = 7L * 24 * 3600 * 1000;

    // The Top grid, the next page by pulling at its end, banner close, the weekly rate prompt.
    @Test
    public void topGridPullBannerAndRatePrompt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        ListAdapter adapter = grid.getAdapter();
        waitFor(() -> adapter.getCount() > 0);
        // The first page has 29 items, and no dialog shows on a first start. The next rate time is
        // set a week ahead, allowing up to a minute of slack.
        assertEquals(29, adapter.getCount());
        assertEquals("Ранок у Києві", name(grid, 0));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(Math.abs(PreferencesAdapter.getNextRateTime(activity) - System.currentTimeMillis() - WEEK) < 60000);

        // Pulling past the end loads two more items, 31 in all.
        pull(grid);
        waitFor(() -> adapter.getCount() == 31);
        assertEquals("Річка", name(grid, 30));

        activity.findViewById(R.id.button_close_banner).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.promo_banner_panel).getVisibility());

        // The prompt opens with all five stars lit. Clicking star2 leaves stars up to it lit and
        // star3 off. Later closes the dialog and moves the next prompt a week on.
        RateDialog dialog = ratePromptAfterWeek();
        assertEquals(1, dialog.findViewById(R.id.star5).getBackground().getLevel());
        dialog.findViewById(R.id.star2).performClick();
        assertEquals(1, dialog.findViewById(R.id.star2).getBackground().getLevel());
        assertEquals(0, dialog.findViewById(R.id.star3).getBackground().getLevel());
        dialog.findViewById(R.id.btn_later).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PreferencesAdapter.getNextRateTime(activity) > System.currentTimeMillis() + WEEK - 60000);

        // With a store app registered, rate opens the app's store page and records rating as done.
        Intent store = installStore(activity);
        dialog = ratePromptAfterWeek();
        dialog.findViewById(R.id.btn_rate).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PreferencesAdapter.isRateDone(activity));
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once rating is done, a due rate time shows no new prompt, so the latest dialog is still
        // the closed one.
        PreferencesAdapter.setNextRateTime(activity, System.currentTimeMillis() - 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // A failed next page is asked for again; retry starts the grid afresh; an empty page ends the pull.
    @Test
    public void nextPageAfterFailureAndEmptyPage() throws Exception {
        // The socket is closed when the try ends, so requests to this port are expected to fail.
        String url = server.getBaseUrl(), closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/api/";
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() == 29);
        // A failed next page shows the error layout. The next pull against the server must ask for
        // that page again and load both items.
        System.setProperty("goodok.api.url", closed);
        pull(grid);
        waitFor(() -> activity.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        System.setProperty("goodok.api.url", url);
        pull(grid);
        waitFor(() -> grid.getAdapter().getCount() == 31);

        // On a fresh activity, Top's items at indices 30 and 31 are removed, 31 first so index 30
        // still names the intended item. The next page then comes back empty, and loading only
        // hides the progress bar. The server's lock is held while its data changes.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView secondGrid = (GridView) second.findViewById(R.id.gridView);
        waitFor(() -> secondGrid.getAdapter().getCount() == 29);
        ArrayNode top;
        synchronized (server) {
            top = (ArrayNode) server.getData().withArray("categories").get(0).get("content");
            top.remove(31);
            top.remove(30);
        }
        pull(secondGrid);
        waitFor(() -> second.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        synchronized (server) {
            // Appends the values 31 and 32 so the category has a second page again.
            top.add(31).add(32);
        }
        // After a failed pull, the refresh button restarts the grid from its first 29 items.
        // Pulling then loads 31, so an empty page ends paging only until the grid is restarted.
        System.setProperty("goodok.api.url", closed);
        pull(secondGrid);
        waitFor(() -> second.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        System.setProperty("goodok.api.url", url);
        second.findViewById(R.id.refreshErrorButton).performClick();
        waitFor(() -> second.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(29, secondGrid.getAdapter().getCount());
        pull(secondGrid);
        waitFor(() -> secondGrid.getAdapter().getCount() == 31);
    }

    /**
     * Selects the last item and settles layout, and asserts the grid cannot scroll further down.
     * It then sends a drag that starts 10 pixels above the bottom and moves up 80 pixels at each
     * of two 50 ms steps, 160 in all.
     */
    private static void pull(GridView grid) throws InterruptedException {
        grid.setSelection(grid.getAdapter().getCount() - 1);
        settle();
        assertFalse(grid.canScrollVertically(1));
        float x = grid.getWidth() / 4f, y = grid.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 80, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 160, 0));
    }

    /**
     * Makes the rate time already past, then starts a new MainActivity, which must show a
     * RateDialog as the latest dialog.
     */
    private RateDialog ratePromptAfterWeek() {
        PreferencesAdapter.setNextRateTime(App.getContext(), System.currentTimeMillis() - 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialog && dialog.isShowing());
        return (RateDialog) dialog;
    }

    /**
     * Builds a fresh item view for the position through the adapter, so it does not depend on
     * which items the grid has laid out.
     */
    private static String name(GridView grid, int position) {
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(R.id.songName)).getText().toString();
    }
}
