/*
 * Shows the autoreplies of one category as an endlessly scrolling list, loading each page in the
 * background through DownloadContentsTask and the adapter's page counter. The category name comes
 * from the intent extra, or the default when it is absent, and swiping left or right switches to
 * the neighbouring category from CategoriesStorage. The more button opens an order panel over a
 * shadow, and the panel's buttons act on selectedAutoreplay; the purchase itself runs in
 * onActivityResult. refreshInProgress is shared with the task, which sets it when built and clears
 * it when done, and startLoadContent and swipeCategory check it so that loads do not overlap.
 */
package ru.ixtebex.goodok.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.ixtebex.api.kotlin.Album;
import ru.ixtebex.api.kotlin.Category;
import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.api.kotlin.Page;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.favorites.FavoriteUtils;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.PurchaseModule;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListItem;
import ru.ixtebex.goodok.ui.lists.GudokListView;
import ru.ixtebex.goodok.ui.lists.ViewFactory;
import ru.ixtebex.goodok.util.CategoriesStorage;
import ru.ixtebex.goodok.util.OnSwipeTouchListener;

/**
 * Показ выбранноя категории (список автоответов)
 */
public class CatalogItemActivity extends BaseActivity {

    /**
     * Gates whether the swipe listener is installed at all in onCreate.
     */
    private static final boolean IS_SWIPE_ENABLED = true;
    private static final String DEFAULT_CATEGORY = "Новинки";
    public static final String CATEGORY_NAME_PARAM = "CATEGORY_NAME_PARAM";

    private GudokListView list;
    /**
     * Updated only when a non-empty page arrives, and checked before endless scroll or onResume
     * starts another load.
     */
    private boolean isLastPage;
    private View progressView;
    private GudokListAdapter adapter;
    private DownloadContentsTask downloadContentsTask;
    private volatile boolean refreshInProgress = false;
    private PurchaseModule purchaseModule;

    /**
     * Set by the more button, then read by the buy, favorite and purchase-result handlers; cleared
     * after a purchase starts.
     */
    public Content selectedAutoreplay;

    private View panelMore;
    private View shadow;
    private String categoryName;

    public static void start(Activity activity, String categoryName) {
        final Intent intent = new Intent(activity, CatalogItemActivity.class);
        intent.putExtra(CATEGORY_NAME_PARAM, categoryName);
        activity.startActivity(intent);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_item);

        progressView = findViewById(R.id.progress_bar);
        // A missing extra falls back to DEFAULT_CATEGORY, so categoryName is never null
        // afterwards.
        categoryName = getIntent().getStringExtra(CATEGORY_NAME_PARAM);
        if (categoryName == null) {
            categoryName = DEFAULT_CATEGORY;
        }

        setupActionBar();
        setTitle(categoryName);

        adapter = new GudokListAdapter(this);

        list = (GudokListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setGudokItemClickListener(
                (item) -> GudokCardActivity.start(this, item.getContent()),
                adapter
        );
        // The lambda reads the categoryName field each time it runs, so after a swipe succeeds it
        // pages through the new category.
        list.initEndlessScroll(adapter, () -> {
            if (!isLastPage) {
                startLoadContent(categoryName);
                adapter.showFooter();
            }
        });

        final View refreshButton = findViewById(R.id.refreshErrorButton);

        refreshButton.setOnClickListener((view) -> { //повторная загрузка списка после ошибки
            // Resetting the page makes the retry start from the first page, which also shows the
            // full-screen progress view.
            adapter.resetPage();
            startLoadContent(categoryName);
        });

        // Puts the adapter on the first page; onResume then sees an empty adapter and starts the
        // first load.
        adapter.resetPage();

        // The player reports progress off the UI thread, so the adapter update is posted with
        // runOnUiThread.
        adapter.getPlayer().setOnProgressListener(
                percent -> CatalogItemActivity.this.runOnUiThread(
                        () -> adapter.updatePlayProgress(percent)
                )
        );

        panelMore = findViewById(R.id.order_panel);
        shadow = findViewById(R.id.shadow);
        adapter.setMoreButtonClickListener(new ViewFactory.MoreButtonClickListener() {
            @Override
            public void onClick(Content content) {
                selectedAutoreplay = content;
                panelMore.setVisibility(View.VISIBLE);
                shadow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClick(Album album) {
            }

        });

        adapter.setCategoryName(categoryName);

        if (IS_SWIPE_ENABLED) {
            list.setOnTouchListener(new OnSwipeTouchListener(this) {
                @Override
                public void onSwipeRight() {
                    swipeCategory(CategoriesStorage.getInstance().getPreviousCategory());
                }

                @Override
                public void onSwipeLeft() {
                    swipeCategory(CategoriesStorage.getInstance().getNextCategory());
                }
            });
        }

        findViewById(R.id.home_up_button).setOnClickListener(view -> onBackPressed());
    }

    /**
     * Also called directly with null to close the panel after favoriting, purchasing or pressing
     * back.
     */
    public void onShadowClick(@Nullable View view) {
        shadow.setVisibility(View.GONE);
        panelMore.setVisibility(View.GONE);
    }

    public void onBuyClick(View view) {
        PlayRulesActivity.presetPlayRules(this, selectedAutoreplay.getCode(), Monetization.DEFAULT);
    }

    public void onBuyForPointsClick(View view) {
        PlayRulesActivity.presetPlayRules(this, selectedAutoreplay.getCode(), Monetization.BONUS);
    }

    public void onAddToFavoritesClick(View view) {
        FavoriteUtils.addFavorite(this, selectedAutoreplay);
        onShadowClick(null);
    }

    private void startLoadContent(String categoryName) {
        // While a task runs, a request for a later page is ignored, but a page-1 request goes on
        // and replaces the running task.
        if (refreshInProgress && adapter.getPage() != 1) //no need to run another task if we have one already
            return;

        // The old task is handed to stopTask before a new one takes its place in
        // downloadContentsTask.
        stopTask(downloadContentsTask);

        downloadContentsTask = new DownloadContentsTask(categoryName);
        downloadContentsTask.execute();
    }

    @Override
    protected void onStop() {
        stopTask(downloadContentsTask);

        // Clears the flag here because the stopped task may never reach onPostExecute, and a stale
        // true would block swipes.
        refreshInProgress = false;
        adapter.stop();

        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Shares the main menu but hides its action_menu item on this screen.
        menu.findItem(R.id.action_menu).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_search: {
                startActivity(SearchActivity.class);
                result = true;
            } break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty list with more pages left is reloaded from the first page; otherwise the
        // existing rows are only redrawn.
        if (adapter.isEmpty() && !isLastPage) {
            adapter.resetPage();
            startLoadContent(categoryName);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // While the order panel is open, back closes the panel instead of leaving the screen.
        if (shadow.getVisibility() != View.GONE) {
            onShadowClick(null);
        } else {
            try {
                super.onBackPressed();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On request code 1000 with RESULT_OK, the chosen Monetization is read from the
        // "MONETIZATION" extra and a purchase starts for the selected content.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            purchaseModule = new PurchaseModule(this, selectedAutoreplay);
            purchaseModule.setPurchaseListener(() -> onShadowClick(null));
            final Monetization monetization = (Monetization) data.getSerializableExtra("MONETIZATION");
            purchaseModule.purchase(CatalogItemActivity.this, monetization);
            selectedAutoreplay = null;
            onShadowClick(null);
        }
    }

    /**
     * Does not change categoryName; the field and the title switch only in onSuccess, once the new
     * category's first page has arrived.
     */
    private void swipeCategory(Category category) {
        //переключаемся, только если загрузка списка не запущена
        if (!refreshInProgress && category != null) {
            adapter.resetPage();
            startLoadContent(category.getName());
        }
    }

    public class DownloadContentsTask extends GudokAsyncTask<Page<Content>> { //фоновая задача для получения списка из api
        private final String categoryName;

        DownloadContentsTask(String categoryName) {
            // Only a first-page load gets the full-screen progress view; later pages rely on the
            // footer shown by endless scroll.
            super(CatalogItemActivity.this, false, false);

            refreshInProgress = true;
            this.categoryName = categoryName;
            if (adapter.getPage() <= 1) {
                setProgressView(progressView);
            }

            // Errors do not open a message box here; on the first page the refresh button is the
            // way to retry.
            this.showMessageBoxOnError = false;
        }

        @Override
        protected Page<Content> onProcess() throws ApiException { //здесь получение списка
            Page<Content> contentPage;
            try {
                contentPage = getApi().getContentCategory(categoryName, adapter.getPage(), Api.RESULT_PER_PAGE);
            } catch (Exception x) {
                // Only a first-page failure is rethrown. A later page yields an empty page
                // instead, so onSuccess adds nothing and the counter stays put.
                if (adapter.getPage() == Api.FIRST_PAGE) {
                    throw x;
                } else {
                    contentPage = new Page<>(new ArrayList<>(), true);
                }
            }
            return contentPage;
        }

        @Override
        protected void onPostExecute(Page<Content> contentPage) {
            // Clears the footer and the flag before super runs, so neither depends on whether the
            // call succeeded.
            adapter.hideFooter();
            refreshInProgress = false;
            super.onPostExecute(contentPage);
        }

        @Override
        protected void onSuccess(Page<Content> contentPage) {
            //действия после того, как получено что-то (либо пусто)
            if (adapter.getPage() == 1) {
                // A first-page result replaces the list. For example, after a swipe the old
                // category's rows are cleared before the new ones are added.
                adapter.clear();
                adapter.notifyDataSetChanged();
            }

            List<Content> newContents = contentPage.getData();
            if (!newContents.isEmpty()) { //если в списке есть элементы
                for (Content item : newContents) {
                    adapter.add(GudokListItem.create(item));
                }

                // Advances the counter only when items arrived; with 20 items from page 1, the
                // next scroll asks for the following page.
                adapter.increasePage(); //увеличиваем счетчик страниц
                isLastPage = contentPage.isLastPage();
                adapter.notifyDataSetChanged();
            }

            //обновляем заголовки
            CatalogItemActivity.this.categoryName = categoryName;

            adapter.setCategoryName(categoryName);
            setupActionBar();
            setTitle(categoryName);
        }
    }
}
