/*
 * Runs the main screen: a content frame that shows one SlideMenuFragment at a time, a slide-out
 * menu panel with one button per FragmentType, and a phone-number panel with a logout link. The
 * start() extra, a restored state and every menu tap all go through selectMenuItem, which restyles
 * the buttons, swaps the fragment and sets the title. Whether the menu is open is read only from
 * the panel's visibility, and the toolbar icons are redrawn from it each time the options menu is
 * invalidated.
 */
package ru.ixtebex.goodok.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.ixtebex.api.kotlin.widget.PhoneUtils;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.fragment.CabinetFragment;
import ru.ixtebex.goodok.fragment.CatalogFragment;
import ru.ixtebex.goodok.fragment.CopyGoodokFragment;
import ru.ixtebex.goodok.fragment.InfoFragment;
import ru.ixtebex.goodok.fragment.LanguageFragment;
import ru.ixtebex.goodok.fragment.SlideMenuFragment;
import ru.ixtebex.goodok.fragment.TopFragment;
import ru.ixtebex.goodok.fragment.UploadGoodokFragment;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.util.FontFactory;
import ru.ixtebex.goodok.util.PreferencesAdapter;
import ru.ixtebex.goodok.util.Utils;

public class MainActivity extends BaseActivity {

    public static final String ARG_FRAGMENT_NAME = "fragment_name";
    public static final String ARG_TITLE_NAME = "ARG_TITLE_NAME";
    private static final String ARG_SELECTED_POSITION = "ARG_SELECTED_POSITION_TYPE";
    private static final String SUPPORT_EMAIL = "support@mail.example";
    private static final String SUPPORT_SUBJECT = "Проблема в приложении GOOD'OK (Android)";
    private static int menuItemsCount;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private View menuSlider;
    /**
     * Stored so the search item can be shown or hidden before the options menu exists;
     * onCreateOptionsMenu applies it when the menu is inflated.
     */
    private boolean menuSearchVisible = true;
    private MenuItem menuSearch;
    private FragmentType selectedFragment;
    /**
     * Holds one fragment per FragmentType whose included flag is true. The fragments are created
     * with the activity object and reused each time that type is selected again.
     */
    private final Map<FragmentType, SlideMenuFragment> fragments = new HashMap<>();
    private View msisdnPanel;
    private TextView txtMsisdn, txtLogout;

    /**
     * Builds the intent on the application context and passes the section as a Serializable extra.
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in the task
     * instead of stacking a new copy over them.
     */
    public static void start(FragmentType type, Activity context) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra(ARG_FRAGMENT_NAME, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Fills the map when the activity object is constructed, so it is complete before onCreate
     * selects a section; putFragment skips any type whose included flag is false.
     */
    public MainActivity() {
        putFragment(FragmentType.TOP, new TopFragment());
        putFragment(FragmentType.CATALOG, new CatalogFragment());
        putFragment(FragmentType.CABINET, new CabinetFragment());
        putFragment(FragmentType.COPY, new CopyGoodokFragment());
        putFragment(FragmentType.UPLOAD, new UploadGoodokFragment());
        putFragment(FragmentType.INFO, new InfoFragment());
        putFragment(FragmentType.LANGUAGE, new LanguageFragment());

    }

    private void putFragment(FragmentType fType, SlideMenuFragment fragment) {
        if (fType.included)
            fragments.put(fType, fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView to apply to the
        // inflated layout.
        setTheme(R.style.TranslucentActionBarTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        txtMsisdn = (TextView) findViewById(R.id.msisdn);
        txtMsisdn.setTypeface(FontFactory.BOLD);

        txtLogout = (TextView) findViewById(R.id.logout);
        txtLogout.setTypeface(FontFactory.BOLD);
        txtLogout.setOnClickListener(v -> logout());

        msisdnPanel = findViewById(R.id.msisdn_panel);

        // Needs txtMsisdn, txtLogout and msisdnPanel assigned above, because it dereferences all
        // three.
        setupMsisdnPanel();

        mTitle = mDrawerTitle = getTitle();
        menuSlider = findViewById(R.id.menu_slider);


        setupActionBar();

        // First launch: the section comes from the start() extra and falls back to TOP when the
        // intent carries none, e.g. when the activity is started without start().
        if (savedInstanceState == null) {
            FragmentType requestedFragment = (FragmentType) getIntent().getSerializableExtra(ARG_FRAGMENT_NAME);
            if (requestedFragment == null) requestedFragment = FragmentType.TOP;
            selectMenuItem(requestedFragment);

        } else {
            // Recreation: the title and section come back from the values onSaveInstanceState
            // wrote, and reselecting puts this new activity's own fragment instance into the
            // content frame.
            mTitle = getString(savedInstanceState.getInt(ARG_TITLE_NAME));
            selectedFragment = (FragmentType) savedInstanceState.getSerializable(ARG_SELECTED_POSITION);
            selectMenuItem(selectedFragment);
        }

        initMenu();
    }

    public void setupNavigationMenuButton(int imageRes, View.OnClickListener listener) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(imageRes);
        toolbar.setNavigationOnClickListener(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menuSearch = menu.findItem(R.id.action_search);
        menuSearch.setVisible(menuSearchVisible);
        MenuItem hamburger = menu.findItem(R.id.action_menu);
        // The hamburger icon's drawable level follows the panel: 1 while the menu is open and 0
        // while it is closed. Collapse and toggle invalidate the options menu so this check runs
        // again.
        if (isMenuExpanded()) {
            hamburger.getIcon().setLevel(1);
        } else {
            hamburger.getIcon().setLevel(0);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.action_search: {
                startActivity(new Intent(this, SearchActivity.class));
                break;
            }
            case R.id.action_menu: {
                toggleMenu();
                break;
            }
            default: {
                isHandled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return isHandled;
    }

    /**
     * Can be called before the options menu is inflated; menuSearch is then still null, so only
     * the flag is kept for onCreateOptionsMenu.
     */
    public void setMenuSearchVisible(boolean menuSearchVisible) {
        this.menuSearchVisible = menuSearchVisible;
        if (menuSearch != null) {
            menuSearch.setVisible(menuSearchVisible);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the title as a string resource id, which onCreate turns back into text with
        // getString.
        outState.putInt(ARG_TITLE_NAME, selectedFragment.titleActionBarStringRes);
        outState.putSerializable(ARG_SELECTED_POSITION, selectedFragment);
        super.onSaveInstanceState(outState);
    }

    private void initMenu() {
        findViewById(R.id.menu_top).setOnClickListener((v) -> selectMenuItem(FragmentType.TOP));
        findViewById(R.id.menu_catalog).setOnClickListener((v) -> selectMenuItem(FragmentType.CATALOG));
        findViewById(R.id.menu_cabinet).setOnClickListener((v) -> selectMenuItem(FragmentType.CABINET));
        findViewById(R.id.menu_copy).setOnClickListener((v) -> selectMenuItem(FragmentType.COPY));
        findViewById(R.id.menu_upload).setOnClickListener((v) -> selectMenuItem(FragmentType.UPLOAD));
        findViewById(R.id.menu_info).setOnClickListener((v) -> selectMenuItem(FragmentType.INFO));
        findViewById(R.id.menu_lang).setOnClickListener((v) -> selectMenuItem(FragmentType.LANGUAGE));

        findViewById(R.id.menu_close).setOnClickListener((v) -> toggleMenu());

        ((TextView) findViewById(R.id.title)).setTypeface(FontFactory.REGULAR);

        ((TextView) findViewById(R.id.menu_close)).setTypeface(FontFactory.BOLD);

        // Gives each menu button the bold font; a type whose button id is not found in the layout
        // is skipped.
        for (FragmentType type : FragmentType.values()) {
            TextView v = (TextView) findViewById(type.menuButtonRes);
            if (v != null) {
                v.setTypeface(FontFactory.BOLD);
            }
        }
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it closes the menu and resets every
     * button to the normal colour and icon. It then marks the chosen button with the highlight
     * colour and selected icon and records the type for saving and logout. Finally it puts the
     * fragment mapped to that type into the content frame.
     */
    public void selectMenuItem(FragmentType fragmentType) {
        if (isFinishing() == false) {
            collapseMenu();
            for (FragmentType type : FragmentType.values()) {
                ((Button) findViewById(type.menuButtonRes)).setTextColor(getResources().getColor(R.color.action_bar));
                ((Button) findViewById(type.menuButtonRes)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(type.leftIconRes), null, null, null);
            }
            ((Button) findViewById(fragmentType.menuButtonRes)).setTextColor(getResources().getColor(R.color.splash_text));
            ((Button) findViewById(fragmentType.menuButtonRes)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(fragmentType.leftIconResSelected), null, null, null);

            this.selectedFragment = fragmentType;
            SlideMenuFragment fragment = fragments.get(fragmentType);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // commitAllowingStateLoss lets the swap go through even after the instance state has
            // been saved; a change made then is not in the saved state if the activity is
            // recreated.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
            setTitle(fragmentType.titleActionBarStringRes);
        }
    }

    private void collapseMenu() {
        menuSlider.setVisibility(View.GONE);
        // The hamburger icon shows the closed state again.
        supportInvalidateOptionsMenu();
    }

    /**
     * Reloads the phone panel first, so it shows the current login state each time the menu is
     * opened or closed.
     */
    private void toggleMenu() {

        setupMsisdnPanel();

        if (isMenuExpanded()) {
            collapseMenu();
        } else {
            expandMenu();
        }

        supportInvalidateOptionsMenu();
    }

    private boolean isMenuExpanded() {
        return (menuSlider.getVisibility() == View.VISIBLE);
    }

    private void expandMenu() {
        menuSlider.setVisibility(View.VISIBLE);
    }


    /**
     * Describes each menu section. included decides whether MainActivity creates a fragment for
     * it; the resource ids give the action bar title, the menu button, and the button's normal and
     * selected left icons.
     */
    public enum FragmentType {
        TOP(true, R.string.top, R.id.menu_top, R.drawable.rectangle_51_copy_11, R.drawable.icon_star_red),
        CATALOG(true, R.string.catalog, R.id.menu_catalog, R.drawable.icon_note, R.drawable.icon_note_red),
        CABINET(true, R.string.cabinet, R.id.menu_cabinet, R.drawable.icon_favorite, R.drawable.icon_favorite_red),
        COPY(true, R.string.copy_goodok, R.id.menu_copy, R.drawable.icon_copy, R.drawable.icon_copy_red),
        UPLOAD(true, R.string.upload_goodok, R.id.menu_upload, R.drawable.icon_upload, R.drawable.icon_upload_red),
        INFO(true, R.string.info_caps, R.id.menu_info, R.drawable.icon_info, R.drawable.icon_info_red),
        LANGUAGE(true, R.string.lang_caps, R.id.menu_lang, R.drawable.icon_lang, R.drawable.icon_lang_red);

        public final int titleActionBarStringRes, menuButtonRes, leftIconRes, leftIconResSelected;
        final boolean included;

        FragmentType(boolean included, int titleActionBarStringRes, int menuButtonRes, int leftIconRes, int leftIconResSelected) {
            this.included = included;
            this.titleActionBarStringRes = titleActionBarStringRes;
            this.menuButtonRes = menuButtonRes;
            this.leftIconRes = leftIconRes;
            this.leftIconResSelected = leftIconResSelected;
        }
    }

    /**
     * The user counts as logged in only when both the stored phone number and the token are
     * non-null and non-empty, and the panel and logout link are shown only then. The number text
     * is filled whenever a phone is stored: a stored phone with an empty token leaves the text set
     * but the panel hidden.
     */
    private void setupMsisdnPanel() {
        String msisdn = PreferencesAdapter.getMsisdn(this);
        String token = PreferencesAdapter.getToken(this);

        boolean isAuth = msisdn != null && !msisdn.isEmpty() && token != null && !token.isEmpty();

        msisdnPanel.setVisibility(isAuth ? View.VISIBLE : View.GONE);
        txtLogout.setVisibility(isAuth ? View.VISIBLE : View.GONE);
        if (msisdn != null) {
            txtMsisdn.setText(PhoneUtils.formatPhone(msisdn));
        }
    }

    /**
     * Clears the login, hides the panel again, and moves the screen to TOP if the cabinet section
     * is showing.
     */
    private void logout() {
        Utils.logout(this);
        setupMsisdnPanel();
        if (selectedFragment == FragmentType.CABINET)
            selectMenuItem(FragmentType.TOP);
    }
}
