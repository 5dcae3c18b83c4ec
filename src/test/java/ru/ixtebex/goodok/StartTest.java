/*
 * Walks through MainActivity as a signed-in subscriber: the splash, the Top screen, every item of
 * the slide menu, the search action and logout. After each step it reads the fragment in
 * content_frame, the toolbar title and the menu icon's level. settle gives menu and fragment
 * changes time to finish before they are checked.
 */
package ru.ixtebex.goodok;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.ixtebex.goodok.fragment.CabinetFragment;
import ru.ixtebex.goodok.fragment.CatalogFragment;
import ru.ixtebex.goodok.fragment.CopyGoodokFragment;
import ru.ixtebex.goodok.fragment.InfoFragment;
import ru.ixtebex.goodok.fragment.LanguageFragment;
import ru.ixtebex.goodok.fragment.TopFragment;
import ru.ixtebex.goodok.fragment.UploadGoodokFragment;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.SearchActivity;
import ru.ixtebex.goodok.util.PreferencesAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ServerTest {

    // Splash, then Top; the slide menu switches screens and its icon shows it closed again; search action; msisdn panel with logout.
    @Test
    public void startMenuSearchAndLogout() throws Exception {
        // Signing in first is what makes the number panel appear, showing 380501112233 as +38
        // (050) 111-22-33.
        signIn("380501112233", "1111");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after setup the splash covers the screen and the action bar is hidden. Both change
        // only once the Top grid has items.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_layout).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        waitFor(() -> activity.findViewById(R.id.splash_layout).getVisibility() == View.GONE
                && grid.getAdapter().getCount() > 0);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(content(activity) instanceof TopFragment);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_menu, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_slider).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msisdn_panel).getVisibility());
        assertEquals("+38 (050) 111-22-33", ((TextView) activity.findViewById(R.id.msisdn)).getText().toString());

        // screens, buttons and titles are parallel arrays: entry i is the button clicked, the
        // fragment expected and the title shown, so all three need the same order and length.
        // TopFragment is last, so the loop ends on the Top screen.
        Class<?>[] screens = {CatalogFragment.class, CabinetFragment.class, CopyGoodokFragment.class,
                UploadGoodokFragment.class, InfoFragment.class, LanguageFragment.class, TopFragment.class};
        int[] buttons = {R.id.menu_catalog, R.id.menu_cabinet, R.id.menu_copy, R.id.menu_upload, R.id.menu_info,
                R.id.menu_lang, R.id.menu_top};
        String[] titles = {"КАТАЛОГ", "КАБІНЕТ", "КОПІЮВАТИ МЕЛОДІЮ", "ЗАВАНТАЖИТИ МЕЛОДІЮ", "ІНФОРМАЦІЯ", "МОВА", "ТОП"};
        for (int i = 0; i < buttons.length; i++) {
            // The menu is opened before each click because each choice must close it again.
            toolbar.getMenu().performIdentifierAction(R.id.action_menu, 0);
            activity.findViewById(buttons[i]).performClick();
            settle();
            assertEquals(View.GONE, activity.findViewById(R.id.menu_slider).getVisibility());
            assertTrue(screens[i].isInstance(content(activity)));
            assertEquals(titles[i], ((TextView) activity.findViewById(R.id.title)).getText().toString());
        }

        toolbar.getMenu().performIdentifierAction(R.id.action_menu, 0);
        settle();
        // While the menu is open the action_menu icon's level is 1; choosing Top closes it, and
        // the level returns to 0.
        assertEquals(1, toolbar.getMenu().findItem(R.id.action_menu).getIcon().getLevel());
        activity.findViewById(R.id.menu_top).performClick();
        settle();
        assertEquals(0, toolbar.getMenu().findItem(R.id.action_menu).getIcon().getLevel());

        // The search action must start SearchActivity; only the recorded intent is checked.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Logout hides the number panel and clears both the stored token and the stored number.
        toolbar.getMenu().performIdentifierAction(R.id.action_menu, 0);
        activity.findViewById(R.id.logout).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.msisdn_panel).getVisibility());
        assertNull(PreferencesAdapter.getToken(activity));
        assertNull(PreferencesAdapter.getMsisdn(activity));
    }

    /**
     * The fragment filling the main content area, used to tell which screen is shown.
     */
    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
