/*
 * Shows the user's cabinet as two tabs: purchased items, loaded page by page from the server, and
 * favorites, read from local storage through FavoriteUtils. Once the view exists, a missing token
 * or msisdn sends the user to password login. Otherwise OfferTask checks the offer, and either
 * loadData fills the current tab or OfferActivity is started, with its result coming back through
 * onActivityResult. Tab switches, edit mode for deleting, pull-to-refresh and endless scroll all
 * go through getPurchased or getFavorite, which share the adapters, currentTabType, mEditMode and
 * the running load task. Errors replace the lists with one error layout whose buttons retry,
 * reconnect or open the catalog.
 */
package ru.ixtebex.goodok.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.AsyncTaskCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import ru.ixtebex.api.kotlin.Album;
import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.Offer;
import ru.ixtebex.api.kotlin.PageRingtones;
import ru.ixtebex.api.kotlin.PersonalContent;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.UnknownContent;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.favorites.FavoriteUtils;
import ru.ixtebex.goodok.screens.AuthByPasswordActivity;
import ru.ixtebex.goodok.screens.GudokCardActivity;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.OfferActivity;
import ru.ixtebex.goodok.screens.PlayRulesActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.MessageDialog;
import ru.ixtebex.goodok.ui.lists.AudioListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListItem;
import ru.ixtebex.goodok.ui.lists.GudokListView;
import ru.ixtebex.goodok.ui.lists.ListType;
import ru.ixtebex.goodok.ui.lists.ViewFactory;
import ru.ixtebex.goodok.ui.views.Editable;
import ru.ixtebex.goodok.ui.views.PullToRefreshView;
import ru.ixtebex.goodok.util.FontFactory;
import ru.ixtebex.goodok.util.PreferencesAdapter;
import ru.ixtebex.goodok.util.Utils;

public class CabinetFragment extends SlideMenuFragment {

    /**
     * Request code for OfferActivity; onActivityResult loads data on RESULT_OK and shows the
     * not-offered error otherwise.
     */
    private static final int OFFER_REQUEST_CODE = 0;

    /**
     * Which list is on screen; it is saved in instance state under PARAM_TAB, and
     * getCurrentListAdapter and getCurrentListView use it to pick the adapter and view.
     */
    private enum TabType {
        PURCHASED,
        FAVORITE
    }

    private static final String PARAM_TAB = "ru.ixtebex.goodok.fragment.tab";

    /**
     * Set in onAttach, so it is available when onCreateView builds the adapters; it is also the
     * context for LoadPurchasedTask and the error buttons.
     */
    @Deprecated
    private MainActivity mActivity;

    private GudokListAdapter purchasedAdapter;
    private GudokListAdapter favoriteAdapter;

    /**
     * Only one purchased-page load is meant to run at a time: each new start first cancels this
     * one if it is unfinished, and endless scroll waits until it is FINISHED.
     */
    private LoadPurchasedTask mLoadPurchasedTask;

    private DeletePurchasedTask deletePurchasedTask;

    /**
     * Must be non-null before getCurrentListAdapter or getCurrentListView run, since a switch on a
     * null enum throws NullPointerException; onCreateView always assigns it.
     */
    private TabType currentTabType;
    private GudokListView favoriteListView;
    private GudokListView purchasedListView;

    private PullToRefreshView purchasedRefreshView;

    private View progressView;

    /**
     * Set from each loaded page; once it is true, endless scroll stops asking for more pages until
     * a later load reports otherwise.
     */
    private boolean mLastPage;
    /**
     * Keeps the login screen from opening twice when both GetDefaultTonesTask and
     * LoadPurchasedTask fail with a token error; getPurchased clears it before each load.
     */
    private boolean authActivityStarted;

    private TextView mTabPurchased;
    private TextView mTabFavourites;

    private MenuItem mMenuSearch;
    private MenuItem mMenuDelete;
    /**
     * True while rows show delete controls; item clicks and endless scroll are ignored, and the
     * search and delete menu items are hidden.
     */
    private boolean mEditMode;
    /**
     * Null until the first offer check starts; onDestroyView cancels it if it is still running.
     */
    @Nullable
    private OfferTask mOfferTask;

    private View wifiErrorButton;
    private Button errorUpdateButton;
    private Button goToCatalogButton;
    private View errorView;
    private TextView errorMessageView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the search and delete items can be managed.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Enums are serializable, so the tab can be stored directly; onCreateView reads it back.
        outState.putSerializable(PARAM_TAB, currentTabType);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_cabinet, container, false);

        progressView = view.findViewById(R.id.progress_bar);

        favoriteAdapter = new GudokListAdapter(mActivity);
        favoriteAdapter.setListType(ListType.FAVORITE);
        // Default tab, replaced below by the saved tab when the fragment is recreated.
        currentTabType = TabType.PURCHASED;

        mTabPurchased = (TextView) view.findViewById(R.id.cabinet_tab_purchased);
        mTabPurchased.setTypeface(FontFactory.BOLD);
        mTabPurchased.setOnClickListener(
                v -> {
                    // Reacts only when switching tabs; resetPage is called first so the load
                    // starts over from the adapter's reset page rather than appending to the old
                    // rows.
                    if (currentTabType != TabType.PURCHASED) {
                        purchasedAdapter.resetPage();
                        getPurchased();
                    }
                });

        mTabFavourites = (TextView) view.findViewById(R.id.cabinet_tab_favorite);
        mTabFavourites.setTypeface(FontFactory.BOLD);
        mTabFavourites.setOnClickListener(
                v -> {
                    if (currentTabType != TabType.FAVORITE) {
                        // Edit mode is turned off while currentTabType is still PURCHASED, so it
                        // is the purchased list that leaves edit mode before getFavorite switches
                        // tabs.
                        initEditMode(false);
                        getFavorite();
                    }
                });


        favoriteListView = (GudokListView) view.findViewById(R.id.list_favorite);
        favoriteListView.setAdapter(favoriteAdapter);
        favoriteListView.setGudokItemClickListener(
                listItem -> {
                    // In edit mode a tap is left to the delete controls instead of opening the
                    // card.
                    if (!mEditMode) {
                        GudokCardActivity.start(getContext(), listItem.getContent());
                    }
                }, favoriteAdapter);

        purchasedAdapter = new GudokListAdapter(mActivity);
        purchasedAdapter.setListType(ListType.PURCHASED_CONTENT);
        // Every item kind opens the play rules screen with its own code; the overloads differ only
        // in their argument type.
        purchasedAdapter.setPlaySettingsOnclickListener(new ViewFactory.OnPlaySettingClickListener() {
            @Override
            public void onClick(Content content) {
                PlayRulesActivity.start(getContext(), content.getCode());
            }

            @Override
            public void onClick(PersonalContent personalContent) {
                PlayRulesActivity.start(getContext(), personalContent.getCode());
            }

            @Override
            public void onClick(Album album) {
                PlayRulesActivity.start(getContext(), album.getCode());
            }

            @Override
            public void onClick(UnknownContent content) {
                PlayRulesActivity.start(getContext(), content.getCode());
            }
        });
        purchasedRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh_view);
        purchasedRefreshView.setOnRefreshListener(() -> refreshPurchased());

        purchasedListView = (GudokListView) view.findViewById(R.id.list_purchased);
        purchasedListView.setAdapter(purchasedAdapter);
        // The next page is requested only when not editing, when more pages remain, and when no
        // load is pending or running. A task that is not yet FINISHED blocks the request, so
        // scrolling cannot start parallel loads of the same page.
        purchasedListView.initEndlessScroll(purchasedAdapter,
                () -> {
                    if (!mEditMode && !mLastPage
                                    && (mLoadPurchasedTask == null || mLoadPurchasedTask
                                    .getStatus() == AsyncTask.Status.FINISHED)) {
                        getPurchased();
                    }
                });
        purchasedListView.setGudokItemClickListener(
                listItem -> {
                    // Only rows whose isContent is true open a card.
                    if (!mEditMode && listItem.isContent()) {
                        GudokCardActivity.start(getContext(), listItem.getContent());
                    }
                }, purchasedAdapter);
        // A missing or null saved tab falls back to PURCHASED.
        if (savedInstanceState != null) {
            currentTabType = (TabType) savedInstanceState.getSerializable(PARAM_TAB);
            if(currentTabType == null) {
                currentTabType = TabType.PURCHASED;
            }
        }
        setupAudioProgress(favoriteAdapter);
        setupAudioProgress(purchasedAdapter);

        if (favoriteAdapter != null) {
            favoriteAdapter.setOnActionDeleteListener(onActionDeleteListener);
        }

        purchasedAdapter.setOnActionDeleteListener(onActionDeleteListener);

        final View rateButton = view.findViewById(R.id.rate_button);
        rateButton.setOnClickListener(v -> {
            PreferencesAdapter.doneRate(getActivity());
            Utils.gotoApp(getActivity());
        });
        rateButton.setVisibility(View.GONE);

        // Must run before any showError or hideErrors call, because those use the views it looks
        // up.
        initErrors(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the auth or offer check every time the view is created; the offer check, not this
        // method, decides whether data loads.
        if (needAuthorization()) {
            AuthByPasswordActivity.start(this);
        } else {
            // The token is read now and kept in the task, so later preference changes do not
            // affect this request.
            mOfferTask = new OfferTask(getActivity(), PreferencesAdapter.getToken(getContext()));
            AsyncTaskCompat.executeParallel(mOfferTask);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 22 has no named constant here; on RESULT_OK, the extra
        // offer_should_be_shown chooses between a new offer check and loading data directly.
        switch (requestCode) {
            case 22:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getBooleanExtra("offer_should_be_shown", false)) {
                        mOfferTask = new OfferTask(getActivity(), PreferencesAdapter.getToken(getContext()));
                        AsyncTaskCompat.executeParallel(mOfferTask);
                    } else {
                        loadData();
                    }
                } else {
                    // Any result other than RESULT_OK, including cancel, shows the not-authorised
                    // error with the update button.
                    showError(R.string.not_authorised, true);
                }
                break;
            case OFFER_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    loadData();
                } else {
                    showError(R.string.not_offered, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Authorization is needed when either the token or the msisdn is null or empty.
     */
    private boolean needAuthorization() {
        String token = PreferencesAdapter.getToken(getContext());
        String msisdn = PreferencesAdapter.getMsisdn(getContext());
        return (token == null || token.isEmpty() || msisdn == null || msisdn.isEmpty());
    }

    /**
     * Loads the current tab without resetting the purchased page, so loading continues from the
     * adapter's current page.
     */
    private void loadData() {
        if (currentTabType == TabType.PURCHASED) {
            getPurchased();
        } else {
            getFavorite();
        }
    }

    @Override
    public void onPause() {
        // Only the favorites player is stopped on pause; onStop stops both adapters.
        if (favoriteAdapter != null && favoriteAdapter.getPlayer() != null) {
            favoriteAdapter.getPlayer().stop();
        }
        super.onPause();
    }

    /**
     * Resets shared view state before showing the chosen tab: errors are hidden, edit mode is
     * turned off, both lists and the refresh view are hidden, and refresh is disabled. Does
     * nothing while the fragment is detached.
     */
    private void activateTab(TabType tabType) {

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            hideErrors();
            currentTabType = tabType;
            mEditMode = false;
            if (mMenuSearch != null) {
                mMenuSearch.setVisible(true);
            }
            favoriteListView.setVisibility(View.GONE);
            purchasedListView.setVisibility(View.GONE);
            purchasedRefreshView.setRefreshing(false);
            purchasedRefreshView.setVisibility(View.GONE);
            // Pull-to-refresh stays off until LoadPurchasedTask.onSuccess turns it back on.
            purchasedRefreshView.setEnabled(false);
            initEditMode(false);

            switch (tabType) {

                case PURCHASED:
                    purchasedListView.setVisibility(View.VISIBLE);
                    purchasedRefreshView.setVisibility(View.VISIBLE);
                    mTabFavourites.setSelected(false);
                    mTabPurchased.setSelected(true);
                    if (mMenuDelete != null) {
                        mMenuDelete.setVisible(false);
                    }
                    // Switching to purchased calls stop on the favorites adapter; switching to
                    // favorites leaves the purchased adapter alone.
                    favoriteAdapter.stop();
                    break;

                case FAVORITE:
                    favoriteListView.setVisibility(View.VISIBLE);
                    mTabPurchased.setSelected(false);
                    mTabFavourites.setSelected(true);
                    if (mMenuDelete != null) {
                        // In favorites, the delete item depends on the stored favorites rather
                        // than on the adapter, because the adapter has not been refilled yet when
                        // getFavorite calls this.
                        mMenuDelete.setVisible(
                                !mEditMode && !FavoriteUtils.getFavorites(getActivity()).isEmpty());
                    }
                    break;

                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Used by pull-to-refresh: it restarts paging and reloads the page and default tones without
     * clearing rows first. LoadPurchasedTask.onSuccess clears them when the page it loads is
     * FIRST_PAGE, so the old list stays visible while refreshing.
     */
    final void refreshPurchased() {
        GudokAsyncTask.cancelIfDidNotFinish(mLoadPurchasedTask, true);
        purchasedAdapter.resetPage();
        mLoadPurchasedTask = new LoadPurchasedTask(mActivity);
        AsyncTaskCompat.executeParallel(mLoadPurchasedTask);
        new GetDefaultTonesTask(getActivity()).execute();
    }

    /**
     * Loads the adapter's current page of purchased items. Example: when the page equals
     * FIRST_PAGE, the tab is activated, old rows are cleared, errors are hidden and default tones
     * are fetched before the load. On a later scroll the page is past FIRST_PAGE, so only the load
     * runs and its rows are appended.
     */
    private void getPurchased() {
        if (purchasedAdapter.getPage() <= Api.FIRST_PAGE) {
            activateTab(TabType.PURCHASED);
        }
        // Cleared here so a token error from this round can start the login screen again.
        authActivityStarted = false;

        if (purchasedAdapter.getPage() == Api.FIRST_PAGE) {
            if (!purchasedAdapter.isEmpty()) {
                purchasedAdapter.clear();
            }
            hideErrors();
            new GetDefaultTonesTask(getActivity()).execute();

        }

        // An unfinished previous load is cancelled so its result cannot land after this one's.
        GudokAsyncTask.cancelIfDidNotFinish(mLoadPurchasedTask, true);
        mLoadPurchasedTask = new LoadPurchasedTask(mActivity);
        AsyncTaskCompat.executeParallel(mLoadPurchasedTask);
    }

    /**
     * Rebuilds the favorites list from the stored set every time, so removals show up on the next
     * switch.
     */
    private void getFavorite() {
        activateTab(TabType.FAVORITE);

        // Cancels any purchased load so its callbacks cannot make the purchased list visible while
        // favorites are shown.
        GudokAsyncTask.cancelIfDidNotFinish(mLoadPurchasedTask, true);
        // The list stays hidden until it has been refilled.
        favoriteListView.setVisibility(View.GONE);
        if (!favoriteAdapter.isEmpty()) {
            favoriteAdapter.clear();
        }
        hideErrors();

        final Set<Content> favorites = FavoriteUtils.getFavorites(mActivity);

        // With no favorites, the explanatory message is shown with the catalog button instead of
        // the update button.
        if (favorites.isEmpty()) {
            // The message is built at the error text size so the inline heart icon matches the
            // text.
            CharSequence message = createFavoriteErrorMessage(getContext(), (int) errorMessageView.getTextSize());
            showError(message, false);
        } else {
            for (final Content item : favorites) {
                favoriteAdapter.add(GudokListItem.create(item));
            }
            favoriteListView.setVisibility(View.VISIBLE);
            favoriteAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Replaces the first heart character in the message with the favourite-added icon, drawn as a
     * square of textSize pixels on the baseline. Example: with textSize 42 and the heart at index
     * 10, the drawable gets bounds 0,0,42,42 and the span covers 10 to 11. A message without a
     * heart is returned as a plain String.
     */
    private static CharSequence createFavoriteErrorMessage(Context context, int textSize) {
        String message = context.getString(R.string.not_favorite_melodies_message);
        String heart = "\u2665";
        int pos = message.indexOf(heart);
        CharSequence charSequence = message;
        if (pos != -1) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.actionbar_btn_favourite_added_default);
            drawable.setBounds(0, 0, textSize, textSize);
            final ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            SpannableString spannableString = new SpannableString(message);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span to that one character.
            spannableString.setSpan(imageSpan, pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            charSequence = spannableString;
        }
        return charSequence;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Cleared before inflating so repeated calls through invalidateOptionsMenu do not add the
        // items twice.
        menu.clear();
        inflater.inflate(R.menu.cabinet_menu, menu);
        mMenuSearch = menu.findItem(R.id.action_search);
        mMenuSearch.setVisible(!mEditMode);
        menu.findItem(R.id.action_menu).setVisible(!mEditMode);

        mMenuDelete = menu.findItem(R.id.action_delete);
        // Delete is offered only outside edit mode and when the current tab's adapter has rows.
        mMenuDelete.setVisible(
                !mEditMode && !getCurrentListAdapter().isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The delete item deletes nothing itself; it switches the current list into edit mode.
            case R.id.action_delete:
                initEditMode(true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Switches the current tab's list and the activity's action bar between normal and edit mode;
     * the list view must implement Editable, as the cast requires. Playback on the current adapter
     * stops either way, and invalidateOptionsMenu makes onCreateOptionsMenu rebuild the menu from
     * the new mEditMode. Does nothing while detached.
     */
    private void initEditMode(boolean enable) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            final AudioListAdapter currentAudioListAdapter = getCurrentListAdapter();
            final Editable editable = (Editable) getCurrentListView();
            editable.setEditMode(enable);
            mEditMode = enable;
            currentAudioListAdapter.getPlayer().stop();

            final View logo = activity.findViewById(R.id.logo);
            final View backButton = activity.findViewById(R.id.home_up_button);
            if (enable) {
                logo.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                // In edit mode the activity's back button only leaves edit mode; a new listener is
                // set each time edit mode is entered.
                backButton.setOnClickListener(v -> initEditMode(false));
            } else {
                logo.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
            }

            if (mMenuDelete != null) {
                mMenuDelete.setVisible(!mEditMode && !getCurrentListAdapter().isEmpty());
            }
            if (mMenuSearch != null) {
                mMenuSearch.setVisible(!enable);
            }
            currentAudioListAdapter.notifyDataSetChanged();
            activity.invalidateOptionsMenu();
        }
    }

    @Deprecated
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Any host that is not MainActivity fails here with ClassCastException.
        mActivity = (MainActivity) activity;
    }

    /**
     * Unknown tab values fall back to the purchased adapter; getCurrentListView uses the same
     * mapping, so the two always refer to the same tab.
     */
    private AudioListAdapter getCurrentListAdapter() {
        AudioListAdapter result;
        switch (currentTabType) {
            case PURCHASED:
                result = purchasedAdapter;
                break;
            case FAVORITE:
                result = favoriteAdapter;
                break;
            default:
                result = purchasedAdapter;
        }
        return result;
    }

    private ListView getCurrentListView() {
        ListView result;
        switch (currentTabType) {
            case PURCHASED:
                result = purchasedListView;
                break;
            case FAVORITE:
                result = favoriteListView;
                break;
            default:
                result = purchasedListView;
        }
        return result;
    }

    /**
     * Player progress reaches the adapter through runOnUiThread, so the listener may be called
     * from any thread while the row update happens on the UI thread.
     */
    private void setupAudioProgress(final AudioListAdapter audioListAdapter) {
        audioListAdapter.getPlayer().setOnProgressListener(
                progress -> mActivity.runOnUiThread(
                        () -> audioListAdapter.updatePlayProgress(progress)));
    }

    @Override
    public void onStop() {
        if (favoriteAdapter != null) {
            favoriteAdapter.stop();
        }
        // Calls stop on both adapters and stops the delete task; the offer task is cancelled
        // separately in onDestroyView.
        purchasedAdapter.stop();
        stopTask(deletePurchasedTask);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps OfferTask from calling loadData or starting OfferActivity after
        // the views are gone.
        GudokAsyncTask.cancelIfDidNotFinish(mOfferTask, true);
        super.onDestroyView();
    }

    /**
     * Shared by both adapters. Albums and contents ask for confirmation here, while personal and
     * unknown items go through deleteRingtone, which asks with the personal message. In every
     * dialog onClickLeft deletes and onClickRight only leaves edit mode.
     */
    private final ViewFactory.OnActionDeleteListener onActionDeleteListener = new ViewFactory.OnActionDeleteListener() {
        @Override
        public void delete(final Album album) {
            // The album name is formatted into the message string, which Html.fromHtml then
            // renders.
            final String message = getString(R.string.msg_are_you_sure_album, album.getName());
            new MessageDialog(getContext())
                    .setup(Html.fromHtml(message), R.string.btn_yes, R.string.btn_no, new MessageDialog.ClickListenerAdapter() {
                        @Override
                        public void onClickLeft() {
                            deletePurchased(GudokListItem.create(album));
                        }

                        @Override
                        public void onClickRight() {
                            initEditMode(false);
                        }
                    })
                    .show();
        }

        @Override
        public void delete(final Content content) {
            final String message = getString(R.string.msg_are_you_sure_personal);
            new MessageDialog(getContext())
                    .setup(Html.fromHtml(message), R.string.btn_yes, R.string.btn_no, new MessageDialog.ClickListenerAdapter() {
                        @Override
                        public void onClickLeft() {
                            // The same content can be deleted from either tab. Purchased items are
                            // removed on the server; favorites are removed only from local
                            // storage, after which the favorites list is rebuilt and edit mode is
                            // closed.
                            if (currentTabType == TabType.PURCHASED) {
                                deletePurchased(GudokListItem.create(content));
                            } else {
                                FavoriteUtils.removeFavorite(getContext(), content);
                                getFavorite();
                                initEditMode(false);
                            }
                        }

                        @Override
                        public void onClickRight() {
                            initEditMode(false);
                        }
                    })
                    .show();
        }

        @Override
        public void delete(PersonalContent personal) {
            deleteRingtone(GudokListItem.create(personal));
        }

        @Override
        public void delete(UnknownContent unknownContent) {
            deleteRingtone(GudokListItem.create(unknownContent));
        }
    };

    /**
     * Runs the server delete for one item; the task's onSuccess then removes that item from the
     * purchased adapter, and onPostExecute leaves edit mode. A null code skips the call and
     * returns normally.
     */
    private void deletePurchased(final GudokListItem gudokListItem) {
        deletePurchasedTask = new DeletePurchasedTask(getActivity(), gudokListItem) {
            @Override
            protected Void onProcess() throws ApiException {
                final String code = gudokListItem.getCode();
                if (code != null) {
                    getApi().deleteRingtone(getToken(), code);
                }
                return null;
            }
        };
        // The reference is kept so onStop can stop it.
        deletePurchasedTask.execute();
    }

    private void deleteRingtone(final GudokListItem gudokListItem) {
        final String message = getString(R.string.msg_are_you_sure_personal);
        new MessageDialog(getContext())
                .setup(Html.fromHtml(message), R.string.btn_yes, R.string.btn_no, new MessageDialog.ClickListenerAdapter() {
                    @Override
                    public void onClickLeft() {
                        deletePurchased(gudokListItem);
                    }

                    @Override
                    public void onClickRight() {
                        initEditMode(false);
                    }
                })
                .show();
    }

    /**
     * Only the purchased tab has anything to reload; in the favorites tab the update button does
     * nothing.
     */
    private final View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (currentTabType) {
                case PURCHASED:
                    purchasedAdapter.resetPage();
                    getPurchased();
                    break;
            }
        }
    };

    /**
     * Looks up the error layout and its buttons and wires their clicks; all later error handling
     * depends on these fields.
     */
    private void initErrors(View view) {
        errorView = view.findViewById(R.id.error_layout);
        wifiErrorButton = view.findViewById(R.id.wifi_error_button);
        goToCatalogButton = (Button) view.findViewById(R.id.go_to_catalog);
        errorUpdateButton = (Button) view.findViewById(R.id.refreshErrorButton);
        errorMessageView = (TextView) view.findViewById(R.id.error_text_view);

        errorUpdateButton.setOnClickListener(refreshClickListener);

        wifiErrorButton.setOnClickListener(v -> {
            // On mobile data the page is simply reloaded. Otherwise Wi-Fi is switched off and, if
            // setWifiEnabled returns true, the reload runs 5000 ms later behind the progress bar;
            // if it returns false, nothing happens.
            if (Utils.isMobileNetwork(mActivity)) {
                purchasedAdapter.resetPage();
                getPurchased();
            } else {
                WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.setWifiEnabled(false)) {

                    hideErrors();
                    progressView.setVisibility(View.VISIBLE);

                    // The Handler is created on the UI thread in a click callback, so the delayed
                    // reload runs there too.
                    new Handler().postDelayed(() -> {
                        progressView.setVisibility(View.GONE);
                        purchasedAdapter.resetPage();
                        getPurchased();
                    }, 5000);
                }
            }
        });

        goToCatalogButton.setOnClickListener(
                v -> mActivity.selectMenuItem(MainActivity.FragmentType.CATALOG)
        );

    }

    /**
     * Shows the error layout in place of all lists. It hides every error button, then shows
     * exactly one: the update button when showUpdateButton is true, the catalog button otherwise;
     * the Wi-Fi button stays hidden.
     */
    private void showError(CharSequence message, boolean showUpdateButton) {
        errorView.setVisibility(View.VISIBLE);

        hideAllErrorButtons();
        hideAllDataViews();
        // to show corresponding buttons use different clause
        (showUpdateButton ? errorUpdateButton : goToCatalogButton).setVisibility(View.VISIBLE);
        (!showUpdateButton ? errorUpdateButton : goToCatalogButton).setVisibility(View.GONE);

        errorMessageView.setText(message);

        if (currentTabType == TabType.PURCHASED) {
            mTabFavourites.setSelected(false);
            mTabPurchased.setSelected(true);
        }
    }

    /**
     * Overload for string resources.
     */
    private void showError(int message, boolean showUpdateButton) {
        showError(getString(message), showUpdateButton);
    }

    private void hideAllErrorButtons() {
        wifiErrorButton.setVisibility(View.GONE);
        goToCatalogButton.setVisibility(View.GONE);
        errorUpdateButton.setVisibility(View.GONE);
    }

    private void hideAllDataViews() {
        purchasedListView.setVisibility(View.GONE);
        favoriteListView.setVisibility(View.GONE);
        purchasedRefreshView.setVisibility(View.GONE);
    }

    private void hideErrors() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Fetches the default tones and hands them to the purchased adapter, then redraws the visible
     * rows with invalidateViews, since those rows already exist.
     */
    private class GetDefaultTonesTask extends GudokAsyncTask<List<String>> {

        GetDefaultTonesTask(@NonNull Activity activity) {
            super(activity, false, false);
        }

        @Override
        protected List<String> onProcess() throws ApiException {
            // Missing credentials are reported as FORBIDDEN, so onError sends the user to login as
            // for a server rejection.
            if (getMsisdn() == null || getToken() == null) {
                throw new ApiException(StatusCode.FORBIDDEN, null);
            }
            return getApi().getDefaultTones(getToken(), getMsisdn());
        }

        @Override
        protected void onSuccess(List<String> result) {
            purchasedAdapter.setDefaultTones(result);
            purchasedListView.invalidateViews();
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            // Only token errors are handled, and only once per round through authActivityStarted;
            // this override does nothing for other failures.
            if ((resultStatus == StatusCode.WRONG_ACCESS_TOKEN || resultStatus == StatusCode.FORBIDDEN)
                    && !authActivityStarted) {
                authActivityStarted = true;
                Utils.logout(getContext());
                AuthByPasswordActivity.start(CabinetFragment.this);
            }
        }
    }

    /**
     * Subclasses supply onProcess; this base removes the item on success, reports errors in a
     * dialog and leaves edit mode afterwards.
     */
    private abstract class DeletePurchasedTask extends GudokAsyncTask<Void> {

        private final GudokListItem mGudokListItem;

        DeletePurchasedTask(@NonNull Activity activity, final GudokListItem gudokListItem) {
            super(activity, true, false);
            // The error layout is set to null; errors are reported as a dialog by the errorMessage
            // override below.
            this.setErrorLayout(null, null);
            this.mGudokListItem = gudokListItem;
        }

        @Override
        protected void onSuccess(final Void result) {
            purchasedAdapter.remove(mGudokListItem);
        }

        @Override
        protected void errorMessage(final int msgId) {
            showErrorDialog(getString(msgId));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Edit mode is closed after the base handling, whether or not the delete succeeded.
            initEditMode(false);
        }
    }

    /**
     * Asks the server for the user's offer state, using the token captured at construction.
     */
    private class OfferTask extends GudokAsyncTask<Offer> {

        private final String mToken;

        private OfferTask(@NonNull Activity activity, String token) {
            super(activity, true, false);
            mToken = token;
        }

        @Override
        protected Offer onProcess() throws ApiException {
            return getApi().getOffer(mToken);
        }

        @Override
        protected void onSuccess(final Offer result) {
            // A true offer means data can load now; false opens OfferActivity, whose result
            // returns through onActivityResult with OFFER_REQUEST_CODE.
            if (result.getOffer()) {
                loadData();
            } else {
                OfferActivity.startForResult(CabinetFragment.this, OFFER_REQUEST_CODE);
            }
        }
    }

    /**
     * Loads one page of purchased items at the adapter's current page and appends them.
     */
    private class LoadPurchasedTask extends GudokAsyncTask<PageRingtones> {

        LoadPurchasedTask(@NonNull Activity activity) {
            super(activity, false, true);
            // During pull-to-refresh the refresh spinner is already showing, so the central
            // progress view is attached only for other loads.
            if (!purchasedRefreshView.isRefreshing()) {
                setProgressView(progressView);
            }
        }

        @Override
        protected PageRingtones onProcess() throws ApiException {
            // Without an msisdn the request is reported as FORBIDDEN, which onError turns into
            // logout and login.
            if (getMsisdn() == null) {
                throw new ApiException(StatusCode.FORBIDDEN, null);
            }
            return getApi().listRingtones(getMsisdn(), purchasedAdapter.getPage(), Api.RESULT_PER_PAGE);
        }

        @Override
        protected void onSuccess(final PageRingtones result) {
            // Cleared again on the first page because refreshPurchased does not clear rows before
            // loading.
            if (purchasedAdapter.getPage() == Api.FIRST_PAGE) {
                purchasedAdapter.clear();
            }

            final List<Content> contents = result.getContents();
            final List<Album> albums = result.getAlbums();
            final List<PersonalContent> personal = result.getPersonalContent();

            // Stored before the empty check, so endless scroll sees it even when the page has no
            // rows.
            mLastPage = result.isLastPage();

            purchasedAdapter.hideFooter();

            // An empty first page shows the no-purchases message with the catalog button. An empty
            // later page changes nothing, leaving the rows and page number as they are.
            if (contents.isEmpty() && albums.isEmpty() && personal.isEmpty()) {
                if (purchasedAdapter.getPage() == Api.FIRST_PAGE) {
                    showError(R.string.not_purchased_melodies_message, false);
                }
            } else {

                // Rows are appended in a fixed order: contents, personal, albums, then unknown
                // items.
                for (final Content item : contents) {
                    purchasedAdapter.add(GudokListItem.create(item));
                }

                for (final PersonalContent item : personal) {
                    purchasedAdapter.add(GudokListItem.create(item));
                }

                for (final Album item : albums) {
                    purchasedAdapter.add(GudokListItem.create(item));
                }

                for (final UnknownContent item : result.getUnknownContent()) {
                    purchasedAdapter.add(GudokListItem.create(item));
                }

                // The page advances only after a page with rows, so the next scroll asks for the
                // following page.
                purchasedAdapter.increasePage();
                purchasedListView.setVisibility(View.VISIBLE);
                purchasedAdapter.notifyDataSetChanged();
            }
            // The delete item follows whether the purchased list has any rows after this page.
            if(mMenuDelete != null && purchasedAdapter != null) {
                mMenuDelete.setVisible(!purchasedAdapter.isEmpty());
            }

            // Re-enables pull-to-refresh, which activateTab turned off.
            purchasedRefreshView.setEnabled(true);
        }

        @Override
        protected void onPostExecute(final PageRingtones result) {
            super.onPostExecute(result);
            // Runs after the base handling, so the refresh spinner stops once the result has been
            // applied.
            purchasedRefreshView.setRefreshing(false);
        }

        @Override
        protected void onError(final StatusCode resultStatus) {
            // On a later page the rows already loaded stay visible and no error is shown here. On
            // the first page the lists are cleared and an error or login is shown.
            if (purchasedAdapter.getPage() != Api.FIRST_PAGE) {
                purchasedListView.setVisibility(View.VISIBLE);
            } else {
                purchasedAdapter.hideFooter();
                purchasedListView.setVisibility(View.GONE);
                favoriteListView.setVisibility(View.GONE);
                // Cleared before the switch, so the inherited flag is already false when the
                // default branch calls the base onError.
                showMessageBoxOnError = false;
                purchasedAdapter.clear();
                switch (resultStatus) {
                    case NOT_SUBSCRIBED:
                        // Not being subscribed shows the no-purchases text with the update button,
                        // unlike an empty list, which offers the catalog.
                        showError(R.string.not_purchased_melodies_message, true);
                        break;
                    case FORBIDDEN:
                    case WRONG_ACCESS_TOKEN:
                        // The same once-only login redirect as in GetDefaultTonesTask; whichever
                        // task fails first starts it.
                        if (!authActivityStarted) {
                            authActivityStarted = true;
                            Utils.logout(getContext());
                            AuthByPasswordActivity.start(CabinetFragment.this);
                        }
                        break;
                    default:
                        super.onError(resultStatus);
                        break;
                }
            }
        }
    }
}
