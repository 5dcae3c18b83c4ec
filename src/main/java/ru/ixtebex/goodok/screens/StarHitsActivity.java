/*
 * Shows a "star hits" screen. onCreate wires up the list adapter and its player, hides the content
 * area and starts a background task that fetches a StarHitsPage from the API. When that task
 * succeeds, setupContent fills the list and description, fades in the text and note image, and
 * loads the banner into the artist image. The refresh error button starts the same load again.
 * onStop cancels the task in the field if it has not finished and calls stop on the adapter.
 */
package ru.ixtebex.goodok.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.StarHitsPage;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListItem;
import ru.ixtebex.goodok.ui.lists.GudokListView;
import ru.ixtebex.goodok.ui.lists.ListType;

public class StarHitsActivity extends BaseActivity {

    private ImageView imageArtist;
    private ImageView imageNote;

    private GudokListAdapter melodyListAdapter;

    private View contentView;

    /**
     * Holds only the most recently started load task. Each startLoadContent call replaces it, so
     * onStop can cancel only the latest one.
     */
    private LoadStarHitsTask mLoadStarHitsTask;

    public static void start(Context context) {
        Intent intent = new Intent(context, StarHitsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_hits);

        imageArtist = (ImageView) findViewById(R.id.img_artist);
        imageNote = (ImageView) findViewById(R.id.img_note);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        GudokListView melodyList = (GudokListView) findViewById(R.id.melody_list);
        melodyListAdapter = new GudokListAdapter(this);
        melodyListAdapter.setListType(ListType.STAR_HITS);
        melodyList.setAdapter(melodyListAdapter);
        // The progress value is posted through runOnUiThread before it reaches the adapter, so the
        // adapter is updated on the UI thread whichever thread reports the progress.
        melodyListAdapter.getPlayer().setOnProgressListener(
                (final float percent) -> runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        melodyListAdapter.updatePlayProgress(percent);
                    }
                })
        );

        melodyList.setGudokItemClickListener((GudokListItem item) -> {
                    GudokCardActivity.start(StarHitsActivity.this, item.getContent());
                }
                , melodyListAdapter);

        contentView = findViewById(R.id.star_hits_content);
        // The content area stays hidden until setupContent runs after a successful load.
        contentView.setVisibility(View.GONE);

        // A retry creates a new task without cancelling any earlier one still held in
        // mLoadStarHitsTask.
        findViewById(R.id.refreshErrorButton).setOnClickListener((view) -> startLoadContent());

        startLoadContent();
    }

    @Override
    public void onStop() {
        // Stops a load that is still running, passing true, before the adapter is stopped and
        // super.onStop runs.
        GudokAsyncTask.cancelIfDidNotFinish(mLoadStarHitsTask, true);
        melodyListAdapter.stop();
        super.onStop();
    }

    public void onSearchClick(View view) {
        startActivity(SearchActivity.class);
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * The content area is made visible even when page is null, and in that case the list and
     * images are left as they were.
     */
    private void setupContent(StarHitsPage page) {
        contentView.setVisibility(View.VISIBLE);

        if (page != null) {

            // The list is cleared first, so a repeated load replaces the items instead of
            // appending to them.
            melodyListAdapter.clear();
            for (Content content : page.getContents()) {
                melodyListAdapter.add(GudokListItem.create(content));
            }
            melodyListAdapter.notifyDataSetChanged();

            TextView textDescription = (TextView) findViewById(R.id.txt_description);
            textDescription.setText(page.getDescription());

            String url = page.getBannerImageUrl();
            // Fades the description from fully transparent (0) to opaque (1) over the duration
            // GudokCardActivity uses for text.
            ObjectAnimator animatorDescription = ObjectAnimator.ofFloat(textDescription, "alpha", 0f, 1f);
            animatorDescription.setDuration(GudokCardActivity.TEXT_ANIMATION_DURATION);
            animatorDescription.start();

            final ImageLoader imageLoader = ImageLoader.getInstance();
            // The banner loads asynchronously and the artist image is set only in
            // onLoadingComplete, so if loading fails the previous image stays.
            imageLoader.loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageArtist.setImageDrawable(new BitmapDrawable(getResources(), loadedImage));
                }
            });

            ObjectAnimator animatorNote = ObjectAnimator.ofFloat(imageNote, "alpha", 0f, 1f);
            animatorNote.setDuration(GudokCardActivity.IMAGE_ANIMATION_DURATION);
            animatorNote.start();
        }
    }

    private void startLoadContent() {
        mLoadStarHitsTask = new LoadStarHitsTask(this);
        // Runs the task in parallel rather than on the serial default executor, so it is not
        // queued behind other tasks.
        AsyncTaskCompat.executeParallel(mLoadStarHitsTask);
    }

    private class LoadStarHitsTask extends GudokAsyncTask<StarHitsPage> {

        public LoadStarHitsTask(Activity activity) {
            super(activity, false, false);
            setProgressView(R.id.progress_bar_dim);
            // No message box is shown on error; the refresh error button in the layout is how a
            // load is started again.
            showMessageBoxOnError = false;
        }

        @Override
        protected StarHitsPage onProcess() throws ApiException {
            // The API call runs in onProcess, and an ApiException thrown here is passed on to
            // GudokAsyncTask instead of reaching onSuccess.
            return getApi().getStarHits();
        }

        @Override
        protected void onSuccess(StarHitsPage page) {
            setupContent(page);
        }
    }
}
