/*
 * Shows a paged grid of content from the "Топ" category, along with a timed splash, a start-using
 * panel, a closable banner and a delayed rate prompt. onStart launches a DownloadContentTask when
 * nothing is loaded yet. The task requests the current page, and on success it appends the results
 * to the contents list, advances page, and turns pulling off once the last page arrives. Pulling
 * from the grid's end loads the next page, the error button starts again from the first page, and
 * onStop cancels a running task. CategoryAdapter reads contents directly, so that list plus
 * notifyDataSetChanged decides what the grid shows.
 */
package ru.ixtebex.goodok.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.Page;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.App;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.screens.GudokCardActivity;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.RateDialog;
import ru.ixtebex.goodok.util.FontFactory;
import ru.ixtebex.goodok.util.PreferencesAdapter;

public class TopFragment extends SlideMenuFragment {
    /**
     * Category name sent to the API with every page request.
     */
    private static final String CATEGORY_NAME = "Топ";
    private PullToRefreshGridView gridView;
    /**
     * Next page to request; it is advanced only in onSuccess and reset to Api.FIRST_PAGE by
     * onCreateView and by the retry button.
     */
    private int page = Api.FIRST_PAGE;
    private View progressBar;
    private CategoryAdapter adapter;
    /**
     * Backing list for CategoryAdapter, read through getItem and getCount. It outlives view
     * recreation, which is why onStart skips loading when it already holds items.
     */
    private List<Content> contents = new ArrayList<>();
    private DownloadContentTask downloadContentTask;
    Drawable placeholderDrawable;
    /**
     * Read before the stored flag is cleared in onCreateView, so it keeps whether this creation
     * was the first launch.
     */
    private boolean isFirstLaunch;

    private View splashLayout;
    private View layoutStartUsing;
    /**
     * Instance flag, so a new fragment instance shows the splash again while a recreated view of
     * the same instance skips it.
     */
    boolean isSplashShowed;
    /**
     * Static, so it is shared by every TopFragment in the process and only the first
     * hideStartUsing call animates.
     */
    private static boolean isStartUsingShowing = false;

    private View bannerPanel;
    private View btnCloseBanner;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_top, container, false);

        placeholderDrawable = getResources().getDrawable(R.drawable.icon_note_big);
        // Read and then cleared at once, so later creations of this screen see false.
        isFirstLaunch = PreferencesAdapter.isFirstLaunch(getActivity().getApplicationContext());
        PreferencesAdapter.setFirstLaunch(getActivity().getApplicationContext(), false);
        ((BaseActivity) getActivity()).showActionBar(false);

        progressBar = view.findViewById(R.id.progress_bar);
        splashLayout = view.findViewById(R.id.splash_layout);
        layoutStartUsing = view.findViewById(R.id.layout_start_using);

        initSplash();

        gridView = (PullToRefreshGridView) view.findViewById(R.id.gridView);
        // Constructed without items; the adapter's own storage stays empty because getItem and
        // getCount use contents.
        adapter = new CategoryAdapter(getActivity().getApplicationContext(), android.R.layout.simple_list_item_1);
        gridView.setAdapter(adapter);

        final Button refreshErrorButton = (Button) view.findViewById(R.id.refreshErrorButton);
        refreshErrorButton.setOnClickListener(v -> {
            // Retry asks for page 1 again, in place of the pages already shown.
            page = Api.FIRST_PAGE;
            contents.clear();
            adapter.notifyDataSetChanged();
            startLoadContent();
        });

        setHasOptionsMenu(true);

        // Pulling from the end of the grid is the paging trigger; onSuccess switches it to
        // DISABLED on the last page.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gridView.setOnRefreshListener(refreshView -> startLoadContent());

        bannerPanel = view.findViewById(R.id.promo_banner_panel);
        btnCloseBanner = view.findViewById(R.id.button_close_banner);
        btnCloseBanner.setOnClickListener(v -> bannerPanel.setVisibility(View.GONE));

        page = Api.FIRST_PAGE;

        showRateDialog();
        return view;
    }

    private void initSplash() {
        if (isSplashShowed) {
            getMainActivity().showActionBar(true);
        } else {
            ((TextView) splashLayout.findViewById(R.id.splash_text)).setTypeface(FontFactory.BOLD);
            ((TextView) layoutStartUsing.findViewById(R.id.start_using_text1)).setTypeface(FontFactory.REGULAR);
            ((TextView) layoutStartUsing.findViewById(R.id.start_using_text2)).setTypeface(FontFactory.REGULAR);
            ((Button) layoutStartUsing.findViewById(R.id.start_using_button)).setTypeface(FontFactory.BOLD);
            splashLayout.setVisibility(View.VISIBLE);
            final Handler handler = new Handler();
            // After 2000 ms the splash is hidden and the action bar is shown. getMainActivity is
            // null-checked because the fragment may be detached by then.
            handler.postDelayed(() -> {
                splashLayout.setVisibility(View.GONE);

                isSplashShowed = true;
                if (isFirstLaunch) {
                    if (getMainActivity() != null) {
                        getMainActivity().showActionBar(true);
                    }
                    PreferencesAdapter.setFirstLaunch(App.getContext(), false);
                } else if (getMainActivity() != null) {
                    getMainActivity().showActionBar(true);
                }

            }, 2000);
            layoutStartUsing.findViewById(R.id.start_using_button).setOnClickListener(v -> hideStartUsing());
        }
    }

    private void showRateDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null && !PreferencesAdapter.isRateDone(activity)) {
            long currentTime = System.currentTimeMillis();
            long nextShowTime = PreferencesAdapter.getNextRateTime(getContext());
            // A stored time of zero means no schedule yet, so this call only sets it a week ahead:
            // current time T stores T + 604800000 ms. The dialog then appears on a later creation
            // once the current time has reached that value.
            if (nextShowTime == 0) {
                PreferencesAdapter.setNextRateTime(getContext(), currentTime + DateUtils.WEEK_IN_MILLIS); //влем семь дней
            } else {
                if (currentTime >= nextShowTime) {
                    new RateDialog(activity).show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only into an empty list, so coming back to this screen keeps the pages already
        // loaded and does not request them twice.
        if (contents.isEmpty()) {
            startLoadContent();
        }
    }

    @Override
    public void onStop() {
        // Cancelling here keeps a request from running on after the screen stops. stopTask also
        // absorbs the exception raised when downloadContentTask is still null because no load has
        // started.
        stopTask(downloadContentTask);
        super.onStop();
    }

    // ---
    // Ассинхроны
    // ---------------------------------------------
    public class DownloadContentTask extends GudokAsyncTask<Page<Content>> {

        DownloadContentTask() {
            super(TopFragment.this.getActivity(), false, false);
            setProgressView(R.id.progress_bar);
            // Failures open no message box; onError only hides the progress bar and ends the pull
            // refresh.
            showMessageBoxOnError = false;
        }

        @Override
        protected Page<Content> onProcess() throws ApiException {
            // The page number moves on in onSuccess, so a failed or cancelled page is asked for
            // again. For example, the first call requests page 1 and its success leaves page at 2.
            return getApi().getContentCategory(CATEGORY_NAME, TopFragment.this.page, Api.RESULT_PER_PAGE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onSuccess(Page<Content> contentPage) {
            List<Content> newContent = contentPage.getData();
            // Advanced even for an empty page, so the next pull asks for the following page.
            TopFragment.this.page++;
            gridView.onRefreshComplete();
            // An empty page adds nothing and leaves the pull mode unchanged.
            if (!newContent.isEmpty()) {
                contents.addAll(newContent);
                adapter.notifyDataSetChanged();
                if (contentPage.isLastPage()) {
                    gridView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            super.onError(resultStatus);
            // Since page was not advanced, ending the refresh lets the user pull again to retry
            // the same page.
            progressBar.setVisibility(View.GONE);
            gridView.onRefreshComplete();
        }
    }

    private void startLoadContent() {
        // Skipped when detached, since the task's constructor takes the activity.
        if (getActivity() != null) {
            downloadContentTask = new DownloadContentTask();
            downloadContentTask.execute();
        }
    }

    // ---
    // ======= адаптер ============
    // --
    class CategoryAdapter extends ArrayAdapter<Content> {
        private final int gridItemSize;

        CategoryAdapter(Context context, int resource) {
            super(context, resource);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            // Each cell is half of the width left after the grid spacing. For example, a 1080 px
            // screen with 20 px spacing gives (1080 - 20) / 2 = 530 px squares.
            gridItemSize = (width - getResources().getDimensionPixelOffset(R.dimen.top_activity_grid_spacing)) / 2;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            // Reuses the recycled row view when one is given, otherwise inflates a new one.
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.activity_top_grid_item, parent, false);
            }
            final Content content = getItem(position);
            ImageView image = (ImageView) view.findViewById(R.id.gudokImage);
            TextView songName = (TextView) view.findViewById(R.id.songName);
            TextView artistName = (TextView) view.findViewById(R.id.artistName);
            View clickable = view.findViewById(R.id.item_clickable);

            songName.setText(content.getName());
            artistName.setText(content.getArtist());
            // Image and click area both get gridItemSize on each side, so every cell is the same
            // square.
            image.setLayoutParams(new RelativeLayout.LayoutParams(gridItemSize, gridItemSize));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            clickable.setLayoutParams(new RelativeLayout.LayoutParams(gridItemSize, gridItemSize));

            // The placeholder is set first so a recycled view does not keep the previous item's
            // picture, and items with an empty image URL keep it.
            image.setImageDrawable(placeholderDrawable);
            String imageUrl = content.getBigImageUrl();
            if (!StringUtils.isEmpty(imageUrl)) {
                ImageLoader.getInstance().displayImage(imageUrl, image);
            }
            // The listener captures this position's content. The activity check keeps the card
            // screen from starting while detached.
            clickable.setOnClickListener(v -> {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    GudokCardActivity.start(activity, content);
                }
            });
            return view;
        }

        @SuppressWarnings("NullableProblems")
        @Override
        public Content getItem(int position) {
            // Items come from the fragment's contents list, not from ArrayAdapter storage.
            return contents.get(position);
        }

        @Override
        public int getCount() {
            return contents.size();
        }

    }

    private void hideStartUsing() {
        int width = getResources().getDisplayMetrics().widthPixels;
        final MainActivity mainActivity = (MainActivity) getActivity();
        // Moves the panel left by the full screen width, which takes it fully off screen.
        ObjectAnimator transX = ObjectAnimator.ofFloat(layoutStartUsing, "translationX", -width);
        transX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                final Handler handler = new Handler();
                // Posts the action bar change so it runs after the animation callback, and only
                // while the fragment is visible.
                handler.post(() -> {
                    if (TopFragment.this.isVisible()) {
                        mainActivity.showActionBar(true);
                    }
                });
            }
        });


        // The first call in the process animates after a 500 ms delay over 266 ms. Every later
        // call shows the action bar and hides the panel at once.
        if (!isStartUsingShowing) {
            transX.setStartDelay(500);
            transX.setDuration(266).start();
            isStartUsingShowing = true;
        } else {
            mainActivity.showActionBar(true);
            layoutStartUsing.setVisibility(View.GONE);
        }
    }
}
