/*
 * Lets the user enter a phone number, then loads that number's copiable ringtones and albums page
 * by page into a list, with a buy and favourite panel for a chosen row. The show button resets the
 * adapter's page and starts a DownloadContentsTask. The endless-scroll callback starts the next
 * task until a page reports it is the last. Each task reads the raw phone number and the adapter's
 * current page, so the adapter's page counter decides what is fetched. The back button installed
 * by initSecondLevelActionBar returns the screen to phone entry and clears the list and the
 * number.
 */
package ru.ixtebex.goodok.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.ixtebex.api.kotlin.Album;
import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.api.kotlin.PageRingtones;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.favorites.FavoriteUtils;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.PurchaseModule;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListItem;
import ru.ixtebex.goodok.ui.lists.GudokListView;
import ru.ixtebex.goodok.ui.lists.ListType;
import ru.ixtebex.goodok.ui.lists.ViewFactory;
import ru.ixtebex.goodok.util.Utils;

public class CopyGoodokFragment extends SlideMenuFragment {

    private GudokListAdapter adapter;
    private PhoneEditText textMsisdn;
    private View enterPhonePanel;
    private View listViewPanel;
    private View showButton;
    private GudokListView listView;
    private TextView emptyListError;
    private DownloadContentsTask downloadContentsTask;
    /**
     * Set from every successful page; while true, the endless-scroll callback starts no further
     * load.
     */
    private boolean isLastPage;
    private View panelBuy;
    private View shadow;
    /**
     * At most one of contentToBuy and albumToBuy is non-null after a more-button click, because
     * each onClick clears the other; the buy button acts on whichever is set.
     */
    private Content contentToBuy;
    private Album albumToBuy;
    private View addToFavoriteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_copy_goodok, container, false);

        textMsisdn = (PhoneEditText) view.findViewById(R.id.edit_phone);
        enterPhonePanel = view.findViewById(R.id.enter_phone_panel);
        listViewPanel = view.findViewById(R.id.list_view_panel);
        emptyListError = (TextView) view.findViewById(R.id.empty_list_error);
        addToFavoriteButton = view.findViewById(R.id.btn_add_to_favorites);

        showButton = view.findViewById(R.id.show_button);
        // Resetting the page first makes each new search start at the first page, so that task
        // also shows the full-screen progress view.
        showButton.setOnClickListener(v -> {
            adapter.resetPage();
            startLoadContent();
        });

        adapter = new GudokListAdapter(getActivity());
        adapter.setShowTimeToProlong(false);
        adapter.setListType(ListType.COPY_GOODOK);
        listView = (GudokListView) view.findViewById(R.id.ringtones_list);
        listView.setAdapter(adapter);
        // The footer shown here is hidden again in onPostExecute and onSuccess, whatever the
        // task's outcome.
        listView.initEndlessScroll(adapter, () -> {
            if (!isLastPage) {
                startLoadContent();
                adapter.showFooter();
            }
        });

        // The update goes through runOnUiThread so the adapter is touched on the main thread,
        // whatever thread reports the progress.
        adapter.getPlayer().setOnProgressListener(
                percent -> getActivity().runOnUiThread(() -> adapter.updatePlayProgress(percent)));

        panelBuy = view.findViewById(R.id.order_panel);
        shadow = view.findViewById(R.id.shadow);
        // Tapping the shadow dismisses the panel without buying or saving anything.
        shadow.setOnClickListener(v -> {
            shadow.setVisibility(View.GONE);
            panelBuy.setVisibility(View.GONE);
        });
        view.findViewById(R.id.btn_buy).setOnClickListener(v -> {
            // A content item is bought only if it has a DEFAULT monetization version; without one
            // nothing is bought, but the panel still closes.
            if (contentToBuy != null && contentToBuy.getVersions().containsKey(Monetization.DEFAULT)) {
                PurchaseModule purchaseModule = new PurchaseModule(getMainActivity(), contentToBuy);
                purchaseModule.purchase(getContext(), Monetization.DEFAULT);
            }
            if (albumToBuy != null) {
                PurchaseModule purchaseModule = new PurchaseModule(getMainActivity(), albumToBuy);
                purchaseModule.purchase(getContext(), Monetization.DEFAULT);
            }
            shadow.setVisibility(View.GONE);
            panelBuy.setVisibility(View.GONE);
        });

        // This button is hidden for albums, so it acts only on a content item; adding is skipped
        // when the item is already a favourite.
        addToFavoriteButton.setOnClickListener(v -> {
            if (!FavoriteUtils.isFavorite(getActivity(), contentToBuy)) {
                FavoriteUtils.addFavorite(getActivity(), contentToBuy);
            }
            shadow.setVisibility(View.GONE);
            panelBuy.setVisibility(View.GONE);
        });
        adapter.setMoreButtonClickListener(new ViewFactory.MoreButtonClickListener() {
            @Override
            public void onClick(Content content) {
                contentToBuy = content;
                albumToBuy = null;
                panelBuy.setVisibility(View.VISIBLE);
                shadow.setVisibility(View.VISIBLE);
                addToFavoriteButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClick(Album album) {
                albumToBuy = album;
                contentToBuy = null;
                panelBuy.setVisibility(View.VISIBLE);
                shadow.setVisibility(View.VISIBLE);
                addToFavoriteButton.setVisibility(View.GONE);
            }
        });

        // The show button stays disabled until the field reports a complete phone number.
        textMsisdn.setEditTextActions(isPhoneReady -> showButton.setEnabled(isPhoneReady));
        textMsisdn.setOnFocusChangeListener((v, hasFocus) -> {
            MainActivity mainActivity = getMainActivity();
            if (hasFocus) {
                Utils.showKeyboard(mainActivity, textMsisdn);
            } else {
                Utils.hideKeyBoard(mainActivity, textMsisdn);
            }
        });
        textMsisdn.setPrefixStyleRes(R.style.phone_edit_text);
        // Initial state: an empty number, with only the entry panel visible.
        textMsisdn.clear();
        listViewPanel.setVisibility(View.GONE);
        emptyListError.setVisibility(View.GONE);
        enterPhonePanel.setVisibility(View.VISIBLE);

        return view;
    }

    private void startLoadContent() {
        // Any previous task is handed to stopTask before the new one starts, so a fresh search or
        // scroll replaces a load that is still running.
        stopTask(downloadContentsTask);
        downloadContentsTask = new DownloadContentsTask();
        downloadContentsTask.execute();
    }

    public class DownloadContentsTask extends GudokAsyncTask<PageRingtones> {

        /**
         * The progress view is attached only for the first page; later pages show the list footer
         * instead.
         */
        DownloadContentsTask() {
            super(CopyGoodokFragment.this.getActivity(), false, false);
            if (Api.FIRST_PAGE == adapter.getPage())
                setProgressView(R.id.progress_bar_copy_goodok);
        }

        @Override
        protected void onPostExecute(PageRingtones contentPage) {
            // Re-enables the show button that onPreExecute disabled, once the base class has
            // handled the result.
            adapter.hideFooter();
            super.onPostExecute(contentPage);
            showButton.setEnabled(true);
        }

        @Override
        protected void onSuccess(PageRingtones contentPage) {
            List<Content> contents = contentPage.getContents();
            List<Album> albums = contentPage.getAlbums();
            isLastPage = contentPage.isLastPage();
            // All three panels are hidden first; each branch below shows only the one it needs.
            listViewPanel.setVisibility(View.GONE);
            emptyListError.setVisibility(View.GONE);
            enterPhonePanel.setVisibility(View.GONE);
            Utils.hideKeyBoard(CopyGoodokFragment.this.getActivity(), textMsisdn);
            adapter.hideFooter();
            // An empty first page shows the "empty" message with the entered number, and the page
            // counter does not advance.
            if (contents.isEmpty() && albums.isEmpty() && Api.FIRST_PAGE == adapter.getPage()) {
                showEmptyErrorView(true);
            } else {
                // Albums are added before contents, so a page with 2 albums and 3 contents adds 5
                // rows, with the 2 albums first.
                for (Album album : albums) {
                    adapter.add(GudokListItem.create(album));
                }
                for (Content content : contents) {
                    adapter.add(GudokListItem.create(content));
                }
                // An empty later page still reaches here and advances the page, so the next scroll
                // asks for the page after it.
                adapter.increasePage();
                listViewPanel.setVisibility(View.VISIBLE);
                initSecondLevelActionBar();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected PageRingtones onProcess() throws ApiException {
            // The request uses the raw digits of the entered number and the adapter's current
            // page.
            return getApi().getCopiableRingtones(textMsisdn.getRawPhone(), adapter.getPage(), Api.RESULT_PER_PAGE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showButton.setEnabled(false);
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            FragmentActivity activity = CopyGoodokFragment.this.getActivity();
            // Nothing is changed if the fragment no longer has an activity.
            if (activity != null) {
                listViewPanel.setVisibility(View.GONE);
                enterPhonePanel.setVisibility(View.VISIBLE);
                // NOT_SUBSCRIBED gets the inline message with subscribed set to false; every other
                // status goes to the base class handling.
                if (resultStatus == StatusCode.NOT_SUBSCRIBED) {
                    Utils.hideKeyBoard(activity, textMsisdn);
                    showEmptyErrorView(false);
                } else {
                    super.onError(resultStatus);
                }
            }
        }
    }

    /**
     * Chooses the empty or not-subscribed text, fills in the entered number, and installs the back
     * button so the user can return to phone entry.
     */
    private void showEmptyErrorView(boolean subscribed) {
        enterPhonePanel.setVisibility(View.GONE);
        initSecondLevelActionBar();
        emptyListError.setVisibility(View.VISIBLE);
        emptyListError.setText(getActivity().getResources()
                .getString(subscribed ? R.string.copy_goodok_empty : R.string.copy_goodok_not_subscribed,
                        textMsisdn.getText()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // enterPhonePanel is null until onCreateView has run, so the check falls through to hiding
        // the keyboard.
        if (enterPhonePanel != null && enterPhonePanel.getVisibility() == View.VISIBLE) {
            textMsisdn.requestFocus();
            Utils.showKeyboard(getActivity(), textMsisdn);
        } else {
            Utils.hideKeyBoard(getActivity(), textMsisdn);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (enterPhonePanel != null && enterPhonePanel.getVisibility() == View.VISIBLE) {
            Utils.showKeyboard(getActivity(), textMsisdn);
        } else {
            Utils.hideKeyBoard(getActivity(), textMsisdn);
        }
    }

    @Override
    public void onStop() {
        Utils.hideKeyBoard(getActivity(), textMsisdn);
        // The keyboard is hidden and the adapter is stopped before the base onStop runs.
        adapter.stop();
        super.onStop();
    }

    private void initSecondLevelActionBar() {
        final MainActivity activity = (MainActivity) getActivity();
        // The back handler restores the entry state, clears the list and the number, and puts back
        // the default menu button with no listener.
        activity.setupNavigationMenuButton(R.drawable.btn_back, v -> {
            enterPhonePanel.setVisibility(View.VISIBLE);
            emptyListError.setVisibility(View.GONE);
            listViewPanel.setVisibility(View.GONE);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
            if (panelBuy != null) {
                panelBuy.setVisibility(View.GONE);
            }
            adapter.clear();
            textMsisdn.clear();
            activity.setupNavigationMenuButton(R.drawable.action_bar_button, null);
            Utils.showKeyboard(getActivity(), textMsisdn);
        });
    }
}
