/*
 * Shows a card for one Content item with its title, artist, artwork, buy, gift and favorite
 * buttons, a preview player, and a paged list of other melodies by the same artist, falling back
 * to the "Топ" category when the artist has nothing else. The Content arrives as a serializable
 * intent extra. Opening a list item or pressing back relaunches this activity with a stack of
 * previously viewed Content in the extras and finishes the current one, so card-to-card history is
 * kept in intents. A preview is fetched by AudioAsyncTask and handed to AudioPlayer, whose
 * progress callbacks widen a bar. The list's own player and the card player stop each other when
 * either starts.
 */
package ru.ixtebex.goodok.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.api.kotlin.Page;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.LoadMelodyService;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.favorites.FavoriteUtils;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.PurchaseModule;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListItem;
import ru.ixtebex.goodok.ui.lists.GudokListView;
import ru.ixtebex.goodok.ui.views.AudioPlayerState;
import ru.ixtebex.goodok.ui.views.PlayButton;
import ru.ixtebex.goodok.util.AnimationAdapter;
import ru.ixtebex.goodok.util.AudioPlayer;
import ru.ixtebex.goodok.util.ContentDownloader;
import ru.ixtebex.goodok.util.FontFactory;
import ru.ixtebex.goodok.util.ImageLoaderHelper;

public class GudokCardActivity extends BaseActivity implements AudioPlayer.OnCompletionListener, AudioPlayer.OnProgressListener {

    private static final String TAG = GudokCardActivity.class.getName();
    private static final String ARG_CONTENT = "content";
    private static final String ARG_CONTENT_STACK = "content_stack";
    /**
     * Page size for both the artist search and the "Топ" category requests, so the two sources
     * page in the same steps.
     */
    private static final int ITEMS_PER_PAGE = 30;
    /**
     * Milliseconds for each text fade; the title fade-in uses this plus 33.
     */
    public static final int TEXT_ANIMATION_DURATION = 300;
    /**
     * Milliseconds for each image fade, out and in.
     */
    public static final int IMAGE_ANIMATION_DURATION = 500;
    private GudokListView melodyList;
    private TextView songTitle;
    private TextView artistName;
    private PlayButton btnPlay;
    private View progressBar;
    private Button btnBuy, btnGift;
    private ImageView artistImage;
    private ImageView noteImage;
    private ImageButton btnFavorite;
    private TextView otherMelodiesHeader;

    /**
     * Next page number to request. It is compared with Api.FIRST_PAGE to choose between the
     * first-page and later-page logic, and is advanced only in LoadArtistMelodiesTask.onSuccess.
     */
    private int page = Api.FIRST_PAGE;
    private Content content;
    /**
     * Written and cleared only inside synchronized(this) blocks in onPause and onDestroy.
     */
    private Dialog lastDialog;
    private GudokListAdapter melodyListAdapter;
    private LoadArtistMelodiesTask mLoadArtistMelodiesTask;
    /**
     * Copied from Page.isLastPage after each successful load; once true, the endless-scroll
     * callback starts no further tasks.
     */
    private boolean loadingFinished;
    /**
     * Latched true when the first artist page is empty after the current item is removed; from
     * then on every later page is taken from the "Топ" category.
     */
    private boolean showTopMelodies;
    private AudioAsyncTask playTask;
    /**
     * Set false in onCreate and onResume, and true in onPause and onDestroy.
     */
    private volatile boolean activityPaused;
    private AudioPlayer player;

    PurchaseModule purchaseModule;

    /**
     * Public entry point that passes no content stack, so back from the opened card simply
     * finishes it. Any exception thrown by startActivity is swallowed.
     */
    public static void start(Context from, Content content) {
        Intent intent = new Intent(from, GudokCardActivity.class);
        intent.putExtra(ARG_CONTENT, content);
        try {
            from.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Relaunches this activity with the back-navigation stack alongside the content to show.
     */
    private void start(Context from, ArrayList<Content> contentStack, Content content) {
        Intent intent = new Intent(from, GudokCardActivity.class);
        intent.putExtra(ARG_CONTENT_STACK, contentStack);
        intent.putExtra(ARG_CONTENT, content);
        from.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gudok_card);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        songTitle = (TextView) findViewById(R.id.txt_title);
        artistName = (TextView) findViewById(R.id.txt_artist);
        artistImage = (ImageView) findViewById(R.id.img_artist);
        noteImage = (ImageView) findViewById(R.id.img_note);
        btnFavorite = (ImageButton) findViewById(R.id.btn_favorite);
        btnPlay = (PlayButton) findViewById(R.id.btn_play);
        // The card player starts idle; AudioAsyncTask moves it to LOAD and then PLAY.
        btnPlay.setState(AudioPlayerState.WAIT);
        btnPlay.setDrawable(getResources().getDrawable(R.drawable.play_list_gudoc_card));
        btnBuy = (Button) findViewById(R.id.btn_buy);
        btnGift = (Button) findViewById(R.id.btn_gift);
        melodyList = (GudokListView) findViewById(R.id.melody_list);
        progressBar = findViewById(R.id.play_progress);
        otherMelodiesHeader = (TextView) findViewById(R.id.text_melody);

        melodyListAdapter = new GudokListAdapter(this);
        melodyList.setAdapter(melodyListAdapter);

        songTitle.setTypeface(FontFactory.REGULAR);
        artistName.setTypeface(FontFactory.REGULAR);
        // Progress from the list adapter's own player is passed through runOnUiThread before it
        // touches the adapter's views.
        melodyListAdapter.getPlayer().setOnProgressListener(percent -> runOnUiThread(() -> melodyListAdapter.updatePlayProgress(percent)));
        // Pressing a play button in the list cancels any pending card preview download and stops
        // the card player, so only one preview sounds at a time.
        melodyListAdapter.setPlayButtonClickListener(() -> {
            stopTask(playTask);
            stopPlay();
        });
        // Copies the stack from this intent, pushes the content now shown, then opens the tapped
        // item and finishes this card; onBackClick pops the stack in reverse order.
        melodyList.setGudokItemClickListener(gudokListItem -> {
            ArrayList<Content> contentStack = (ArrayList<Content>) getIntent().getSerializableExtra(ARG_CONTENT_STACK);
            if (contentStack == null) {
                contentStack = new ArrayList<>();
            }
            contentStack.add(content);
            contentStack.trimToSize();
            start(GudokCardActivity.this, contentStack, gudokListItem.getContent());
            finish();
        }, melodyListAdapter);
        // Called as the list nears its end. A new task starts only while more pages remain and no
        // load task is in progress (none yet, or the last one FINISHED), so scrolling cannot queue
        // duplicate requests for the same page.
        melodyList.initEndlessScroll(melodyListAdapter, () -> {
            if (!loadingFinished) {
                if (mLoadArtistMelodiesTask == null || mLoadArtistMelodiesTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mLoadArtistMelodiesTask = new LoadArtistMelodiesTask(GudokCardActivity.this, content.getArtist());
                    AsyncTaskCompat.executeParallel(mLoadArtistMelodiesTask);
                }
            }
        });

        // Read after the listeners are attached; they read the content field only when they fire.
        content = (Content) getIntent().getSerializableExtra(ARG_CONTENT);

        purchaseModule = new PurchaseModule(this, content);

        if (content != null) {
            mLoadArtistMelodiesTask = new LoadArtistMelodiesTask(GudokCardActivity.this, content.getArtist());
        }
        AsyncTaskCompat.executeParallel(mLoadArtistMelodiesTask);

        // Runs before the player below is created, which matters for the stopPlay call inside
        // setupContent.
        setupContent();

        player = new AudioPlayer(this);
        player.setOnCompletionListener(this);
        player.setOnProgressListener(this);
        page = Api.FIRST_PAGE;
        activityPaused = false;
    }

    @Override
    protected void onPause() {
        // Stopping the player here keeps the preview from playing on while the card is hidden.
        activityPaused = true;
        if (player != null) {
            player.stop();
        }
        synchronized (this) {
            if (lastDialog != null) {
                lastDialog.dismiss();
                lastDialog = null;
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
    }

    @SuppressWarnings("ResourceType")
    private void setupContent() {
        // Each text view fades out, and only once the fade-out ends is the new text set and faded
        // back in, so the old text never changes while it is visible.
        final ObjectAnimator songTitleAnimation = ObjectAnimator.ofFloat(songTitle, "alpha", 1, 0);
        songTitleAnimation.setDuration(TEXT_ANIMATION_DURATION);
        songTitleAnimation.addListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                songTitle.setText(content.getName());
                ObjectAnimator.ofFloat(songTitle, "alpha", 0, 1).setDuration(TEXT_ANIMATION_DURATION + 33).start();
            }
        });

        final ObjectAnimator artistNameAnimation = ObjectAnimator.ofFloat(artistName, "alpha", 1, 0);
        artistNameAnimation.setDuration(TEXT_ANIMATION_DURATION);
        artistNameAnimation.addListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                artistName.setText(content.getArtist());
                ObjectAnimator.ofFloat(artistName, "alpha", 0, 1).setDuration(TEXT_ANIMATION_DURATION).start();
            }
        });

        // Buy is shown only for content with default monetization, buy for points only with a bonus version.
        btnBuy.setVisibility(content.checkMonetization(Monetization.DEFAULT) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_buy_for_points).setVisibility(content.checkMonetization(Monetization.BONUS) ? View.VISIBLE : View.GONE);

        final ObjectAnimator artistImageAnimation = createImageAnimation();

        artistNameAnimation.start();
        songTitleAnimation.start();
        artistImageAnimation.start();

        // In onCreate this runs before the player field is assigned; the catch in stopPlay absorbs
        // the failed stop call, so only the button state is reset.
        stopPlay();
        // Passing true makes updateFavoriteButton store the current content again when it is
        // already a favorite.
        updateFavoriteButton(true);

        // Starts a download of the preview through LoadMelodyService as soon as the card is shown.
        LoadMelodyService.startDownload(content.getPreviewUrl());
    }

    /**
     * Fades out whichever image is fully opaque and, at the end of the fade, shows the new artwork
     * or the note placeholder. If artistImage alpha is exactly 1, artistImage fades and noteImage
     * is hidden at once. Any other alpha, such as 0.5, fades noteImage instead.
     */
    private ObjectAnimator createImageAnimation(){
        final ImageView activeView;

        boolean artistImageVisible = ViewHelper.getAlpha(artistImage) == 1;
        if(!artistImageVisible){
            activeView = noteImage;
        } else {
            if (ViewHelper.getAlpha(artistImage) == 1) {
                activeView = artistImage;
            } else {
                activeView = noteImage;
            }
            hideView(noteImage);
        }

        final ObjectAnimator artistImageAnimation = ObjectAnimator.ofFloat(activeView, "alpha", 1, 0);
        artistImageAnimation.setDuration(IMAGE_ANIMATION_DURATION);
        artistImageAnimation.addListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With no image URL the note placeholder fades back in. A URL already in the
                // loader cache is loaded synchronously and faded in on artistImage. Otherwise the
                // note fades in while the image loads, then the two views swap instantly through
                // alpha.
                final String url = content.getBigImageUrl();
                if (url != null) {
                    if (ImageLoaderHelper.isUrlCached(url)) {
                        final Bitmap image = ImageLoader.getInstance().loadImageSync(url);
                        artistImage.setImageDrawable(new BitmapDrawable(getResources(), image));
                        ObjectAnimator.ofFloat(artistImage, "alpha", 0, 1).setDuration(IMAGE_ANIMATION_DURATION).start();
                    } else {
                        ObjectAnimator.ofFloat(noteImage, "alpha", 0, 1).setDuration(IMAGE_ANIMATION_DURATION).start();
                        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                displayView(artistImage);
                                hideView(noteImage);
                                artistImage.setImageDrawable(new BitmapDrawable(getResources(), loadedImage));
                            }
                        });
                    }
                } else {
                    ObjectAnimator.ofFloat(noteImage, "alpha", 0, 1).setDuration(IMAGE_ANIMATION_DURATION).start();
                }
            }
        });
        return artistImageAnimation;
    }

    private void hideView(View view){
        ViewHelper.setAlpha(view, 0);
    }

    private void displayView(View view){
        ViewHelper.setAlpha(view, 1);
    }

    /**
     * Stops the list's player first. The card button then toggles: a running preview is stopped,
     * or any earlier download task is stopped and a new one started.
     */
    public void onPlayClick(View view) {
        melodyListAdapter.stop();
        if (player.isPlaying()) {
            stopPlay();
        } else {
            stopTask(playTask);
            playTask = new AudioAsyncTask();
            playTask.execute();
        }
    }

    /**
     * Toggles the stored favorite state, then passes false so the icon is refreshed without
     * rewriting the entry just saved.
     */
    public void onFavoriteClick(View view) {
        if (FavoriteUtils.isFavorite(this, content)) {
            FavoriteUtils.removeFavorite(GudokCardActivity.this, content);
        } else {
            FavoriteUtils.addFavorite(GudokCardActivity.this, content);
        }
        updateFavoriteButton(false);
    }

    /**
     * Chooses the icon from the stored state. The flag only causes FavoriteUtils.updateFavorite to
     * run, and only for content that is already a favorite.
     */
    private void updateFavoriteButton(boolean favoriteUpdated) {
        if (FavoriteUtils.isFavorite(this, content)) {
            btnFavorite.setImageResource(R.drawable.btn_favorite_added);
            if (favoriteUpdated) {
                FavoriteUtils.updateFavorite(GudokCardActivity.this, content);
            }
        } else {
            btnFavorite.setImageResource(R.drawable.btn_favorite);
        }
    }

    /**
     * Playback finished, so the button goes back to idle and the progress bar is hidden.
     */
    @Override
    public void onCompletion() {
        btnPlay.setState(AudioPlayerState.WAIT);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Percent is expected on a 0 to 100 scale and is mapped onto the artwork's width; for example,
     * 25 on a 600 px image gives a 150 px bar. The int cast truncates, and the layout change is
     * posted with runOnUiThread.
     */
    @Override
    public void onProgress(final float percent) {
        runOnUiThread(() -> {
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            params.width = (int) (artistImage.getWidth() * percent / 100);
            progressBar.setLayoutParams(params);
        });
    }

    /**
     * With no stack, or an empty one, back just finishes the card. Otherwise the last entry is
     * removed and opened with the shortened stack: from card C with stack [A, B], back opens B
     * with stack [A].
     */
    public void onBackClick(View view) {
        final ArrayList<Content> contentStack = (ArrayList<Content>) getIntent().getSerializableExtra(ARG_CONTENT_STACK);
        if (contentStack == null || contentStack.isEmpty()) {
            try {
                finish();
            } catch (Exception e) {}
        } else {
            final Content previousContent = contentStack.remove(contentStack.size() - 1);
            contentStack.trimToSize();
            start(GudokCardActivity.this, contentStack, previousContent);
            finish();
        }
    }

    public void onSearchClick(View view) {
        startActivity(SearchActivity.class);
    }

    public void onBuyClick(View view) {
        PurchaseActivity.start(GudokCardActivity.this, content.getCode());
    }

    /**
     * GiftActivity receives the content code under the "code" extra key.
     */
    public void onGiftClick(View view) {
        final Intent intent = new Intent(GudokCardActivity.this, GiftActivity.class);
        intent.putExtra("code", content.getCode());
        startActivity(intent);
    }

    /**
     * Orders the content for points through PurchaseModule using the BONUS monetization that makes
     * the points button visible.
     */
    public void onOrderForScoresClick(View view) {
        purchaseModule.purchase(this, Monetization.BONUS);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed under the same lock used in onPause, and the pending melody page
        // load is cancelled if it has not finished.
        activityPaused = true;
        synchronized (this) {
            if (lastDialog != null) {
                lastDialog.dismiss();
                lastDialog = null;
            }
        }
        GudokAsyncTask.cancelIfDidNotFinish(mLoadArtistMelodiesTask, true);
        super.onDestroy();
    }

    /**
     * Loads one page of other melodies per run. Both the page counter and showTopMelodies are read
     * in onProcess and changed only in onSuccess, so a failed page is requested again on the next
     * scroll.
     */
    private class LoadArtistMelodiesTask extends GudokAsyncTask<Page<Content>> {

        private final String artist;

        public LoadArtistMelodiesTask(Activity activity, String artist) {
            super(activity, false);
            this.artist = artist;
            // The bottom progress indicator is attached only when page is above zero.
            if (page > 0) {
                setProgressView(R.id.progressBarBottom);
            }
        }

        @Override
        protected Page<Content> onProcess() throws ApiException {
            Page<Content> result;
            // On the first page the artist search decides the source. If removing the current item
            // leaves it empty, the "Топ" category is used instead and that choice is kept for all
            // later pages.
            if (page == Api.FIRST_PAGE) {
                result = getApi().searchContent(page, ITEMS_PER_PAGE, artist, null, null, true);
                result.getData().remove(content);
                if (result.getData().isEmpty()) {
                    showTopMelodies = true;
                    result = getApi().getContentCategory("Топ", page, ITEMS_PER_PAGE);
                    result.getData().remove(content);
                }
            } else {
                if (showTopMelodies) {
                    result = getApi().getContentCategory("Топ", page, ITEMS_PER_PAGE);
                } else {
                    result = getApi().searchContent(page, ITEMS_PER_PAGE, artist, null, null, true);
                }
                result.getData().remove(content);
            }
            return result;
        }

        /**
         * Errors are ignored; the list and page counter stay as they were.
         */
        @Override
        protected void onError(StatusCode resultStatus) {
        }

        @Override
        protected void onSuccess(Page<Content> result) {
            final List<Content> items = result.getData();
            // The current item is removed again before the items are shown. On the first page the
            // adapter is cleared so a fresh card never keeps an earlier list.
            items.remove(content);
            if (page == Api.FIRST_PAGE) {
                melodyListAdapter.clear();
            }
            if (showTopMelodies) {
                otherMelodiesHeader.setText(R.string.other_top_melodies);
            }
            otherMelodiesHeader.setVisibility(View.VISIBLE);
            // Advanced only after a page loads successfully, so the next scroll asks for the
            // following page.
            page++;
            for (Content c : items) {
                melodyListAdapter.add(GudokListItem.create(c));
            }
            melodyListAdapter.notifyDataSetChanged();
            loadingFinished = result.isLastPage();
        }
    }


    /**
     * Exceptions from stopping are ignored so the button still returns to idle; the progress bar
     * is left as it is.
     */
    private void stopPlay() {
        try {
            player.stop();
        } catch (Exception e) {
        }
        btnPlay.setState(AudioPlayerState.WAIT);
    }

    /**
     * Cancels a pending preview download and stops the list player when the card is no longer
     * visible.
     */
    @Override
    protected void onStop() {
        stopTask(playTask);
        melodyListAdapter.stop();
        super.onStop();
    }

    /**
     * Downloads the preview in the background and starts card playback on the main thread. The
     * button moves from LOAD to PLAY, or back to WAIT on any failure.
     */
    private class AudioAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            player.stop();
            btnPlay.setState(AudioPlayerState.LOAD);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Returns null when the task was already cancelled or ContentDownloader threw; the error
         * is only logged.
         */
        @Override
        protected String doInBackground(@NonNull Void... voids) {
            String result = null;
            final String url = content.getPreviewUrl();
            if (!isCancelled()) {
                try {
                    result = ContentDownloader.INSTANCE.get(url);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return result;
        }

        /**
         * A null result resets the button and hides the bar. Otherwise the download result is
         * passed to player.play, after any playback still running is stopped.
         */
        @Override
        protected void onPostExecute(@Nullable String result) {
            if (result == null) {
                btnPlay.setState(AudioPlayerState.WAIT);
                progressBar.setVisibility(View.GONE);
            } else {
                try {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.play(result);
                    btnPlay.setState(AudioPlayerState.PLAY);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    btnPlay.setState(AudioPlayerState.WAIT);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            stopPlay();
        }
    }
}
