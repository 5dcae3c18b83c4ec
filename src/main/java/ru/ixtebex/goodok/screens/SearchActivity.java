/*
 * Searches content as the user types: every text change starts a new first-page query through
 * SearchIntentService, tagged with an incremented mQueryId. Results come back as broadcasts to
 * mReceiver, which drops any whose id is not the latest, so stale searches never reach the screen.
 * Scrolling to the end asks for the adapter's current page until a page reports it is the last
 * one. The receiver is registered in onCreate and unregistered in onDestroy. Playback is stopped
 * on pause, on destroy and on every new search.
 */
package ru.ixtebex.goodok.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.Page;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.SearchIntentService;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListItem;
import ru.ixtebex.goodok.ui.lists.GudokListView;

public class SearchActivity extends BaseActivity {

    /**
     * Page numbering starts at 1; a request for this page replaces the list, while higher pages
     * append to it.
     */
    private static final int FIRST_PAGE = 1;

    private GudokListAdapter adapter;
    private GudokListView mSearchList;
    private TextView mSearchNotFoundView;
    private EditText mSearchEditText;
    private View mProgressBar;
    private View mSearchErrorArea;
    /**
     * Every request and every empty query bumps this id. For example, typing "a" sends id 1 and
     * then "ab" sends id 2, so a late result for id 1 is ignored.
     */
    private int mQueryId;
    private ImageView mClearButton;
    /**
     * Taken from each accepted page; while it is true the endless-scroll callback requests nothing
     * more.
     */
    private boolean lastPage;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            String action = intent.getAction();
            // The filter only admits the two actions below, so the default branch is reached only
            // by an unexpected action.
            switch (action) {
                case "ru.ixtebex.goodok.result.searchintentservice.SUCCESS":
                    final int resultId = intent.getIntExtra("ru.ixtebex.goodok.extra.RESULT_ID", 0);
                    // Обрабатываем только результат, подходящий к последнему searchId. Иначе результаты предыдущего поиска не должны попасть на экран.
                    if (resultId == mQueryId) {
                        final Page<Content> page = (Page<Content>) intent.getSerializableExtra("ru.ixtebex.goodok.extra.RESULT");
                        lastPage = page.isLastPage();
                        List<Content> contentList = page.getData();
                        setVisibility(mProgressBar, View.GONE);
                        adapter.hideFooter();
                        int currentPage = intent.getIntExtra("ru.ixtebex.goodok.extra.RESULT_PAGE", FIRST_PAGE);

                        // An empty page after the first leaves the loaded items in place; only an
                        // empty first page shows the not-found view.
                        if (contentList.isEmpty()) {
                            if(currentPage == FIRST_PAGE) {
                                setVisibility(mSearchList, View.GONE);
                                setVisibility(mSearchNotFoundView, View.VISIBLE);
                            }
                        } else {
                            for (Content content : contentList) {
                                adapter.add(GudokListItem.create(content));
                            }
                            // The adapter's page advances only when items arrived, so the next
                            // scroll request asks for the following page.
                            adapter.increasePage();
                            setVisibility(mSearchList, View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case "ru.ixtebex.goodok.result.searchintentservice.ERROR":
                    final int queryId = intent.getIntExtra("ru.ixtebex.goodok.extra.RESULT_ID", 0);
                    if (queryId == mQueryId) {
                        int currentPage = intent.getIntExtra("ru.ixtebex.goodok.extra.RESULT_PAGE", FIRST_PAGE);
                        adapter.hideFooter();
                        // Errors on later pages only hide the footer and keep the loaded items; a
                        // first-page error replaces the list with the error area, whose retry
                        // button restarts the search.
                        if (currentPage == FIRST_PAGE) {
                            setVisibility(mProgressBar, View.GONE);
                            setVisibility(mSearchErrorArea, View.VISIBLE);
                            setVisibility(mSearchList, View.GONE);
                            if (!adapter.isEmpty()) {
                                adapter.clear();
                            }
                            StatusCode statusCode = (StatusCode) intent.getSerializableExtra("ru.ixtebex.goodok.extra.RESULT");
                            // This status also opens UpdateActivity on top of the error area.
                            if (statusCode == StatusCode.MUST_TO_BE_UPDATED) {
                                startActivity(UpdateActivity.class);
                            }
                        }
                    }
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mClearButton = (ImageView) findViewById(R.id.search_clear);
        // Clearing the text fires onTextChanged with an empty string, which goes through find and
        // bumps mQueryId, so pending results are discarded.
        mClearButton.setOnClickListener(v -> mSearchEditText.setText(null));

        mSearchEditText = (EditText) findViewById(R.id.search_edit_text);

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
                // Every keystroke starts a fresh first-page search; the id check in the receiver
                // keeps only the newest one.
                find(s.toString());

                if (StringUtils.isEmpty(s.toString())) {
                    mClearButton.setVisibility(View.GONE);
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The Done key hides the keyboard and returns true to mark the action handled; other
        // actions return false.
        mSearchEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handled = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
                    mSearchEditText.clearFocus();
                }
            }
            return handled;
        });

        adapter = new GudokListAdapter(this);
        // Progress updates are posted to the UI thread before they touch the adapter.
        adapter.getPlayer().setOnProgressListener(progress -> runOnUiThread(() -> adapter.updatePlayProgress(progress)));
        mSearchList = (GudokListView) findViewById(R.id.list);
        mSearchList.setAdapter(adapter);
        mSearchList.setGudokItemClickListener(item -> GudokCardActivity.start(this, item.getContent()), adapter);
        // The footer shown here is hidden again when a success or error broadcast for the current
        // id arrives.
        mSearchList.initEndlessScroll(adapter, () -> {
            if (!lastPage) {
                find(mSearchEditText.getText().toString(), adapter.getPage());
                adapter.showFooter();
            }
        });
        mSearchList.addOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state hides the keyboard and moves focus to the list.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
                mSearchList.requestFocus();
            }

            @Override
            public void onScroll(@NonNull AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        mProgressBar = findViewById(R.id.search_progress);
        mSearchErrorArea = findViewById(R.id.search_error_area);
        mSearchNotFoundView = (TextView) findViewById(R.id.search_not_found);

        Button searchUpdate = (Button) findViewById(R.id.search_update);
        // Retry repeats the current text from the first page.
        searchUpdate.setOnClickListener(v -> find(mSearchEditText.getText().toString()));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.ixtebex.goodok.result.searchintentservice.SUCCESS");
        intentFilter.addAction("ru.ixtebex.goodok.result.searchintentservice.ERROR");
        // Because unregistering happens only in onDestroy, results that arrive while the screen is
        // paused still update the list.
        registerReceiver(mReceiver, intentFilter);

        mSearchEditText.requestFocus();

        // When focus moves to the root view, the keyboard is hidden.
        findViewById(R.id.rootView).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
            }
        });

        findViewById(R.id.home_up_button).setOnClickListener(v -> onBackPressed());

    }

    private void stopPlayer() {
        adapter.stop();
    }

    @Override
    protected void onPause() {
        stopPlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        stopPlayer();

        super.onDestroy();
    }

    /**
     * A new search stops playback before restarting at page 1; paged requests call the
     * two-argument form directly, so playback continues while scrolling.
     */
    private void find(String text) {
        stopPlayer();
        find(text, FIRST_PAGE);
    }

    private void find(String text, int page) {
        // The text is trimmed, so text made only of spaces is treated as an empty query.
        String query = text.trim();

        // Only a first-page request clears the adapter and hides the list; later pages keep what
        // is already shown.
        if(page == FIRST_PAGE) {
            setVisibility(mSearchList, View.GONE);
            if (!adapter.isEmpty()) {
                adapter.clear();
            }
        }
        setVisibility(mSearchNotFoundView, View.GONE);
        setVisibility(mSearchErrorArea, View.GONE);

        if (!query.isEmpty()) {
            setVisibility(mClearButton, View.VISIBLE);
            if(page == FIRST_PAGE) {
                setVisibility(mProgressBar, View.VISIBLE);
            }
            SearchIntentService.stop();
            // The pre-increment stores the new id before sending it, so the receiver compares
            // results against this request.
            SearchIntentService.startSearch(++mQueryId, query, page);
        } else {
            // An empty query still bumps the id, so results of the previous query are dropped and
            // the list stays empty.
            mQueryId++;
            setVisibility(mClearButton, View.GONE);
            setVisibility(mProgressBar, View.GONE);
        }
    }
}
