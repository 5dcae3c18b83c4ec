/*
 * Runs content searches off the main thread. startSearch packs a query id, the query text, a page
 * number and a fixed page size into an intent. The worker passes these to the API's searchContent
 * and broadcasts the outcome. Both the success and the error broadcast echo the caller's query id
 * and the requested page, which lets a receiver match each reply to its request.
 */
package ru.ixtebex.goodok;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.Page;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.api.Api;

public class SearchIntentService extends IntentService {
    private static final String EXTRA_QUERY_ID = "ru.ixtebex.goodok.extra.QUERY_ID";
    private static final String EXTRA_QUERY = "ru.ixtebex.goodok.extra.QUERY";
    private static final String EXTRA_PAGE = "ru.ixtebex.goodok.extra.PAGE";
    private static final String EXTRA_PER_PAGE = "ru.ixtebex.goodok.extra.PER_PAGE";

    public static final String EXTRA_RESULT_ID = "ru.ixtebex.goodok.extra.RESULT_ID";
    public static final String EXTRA_RESULT = "ru.ixtebex.goodok.extra.RESULT";
    public static final String EXTRA_RESULT_PAGE = "ru.ixtebex.goodok.extra.RESULT_PAGE";

    public static final String RESULT_SUCCESS = "ru.ixtebex.goodok.result.searchintentservice.SUCCESS";
    public static final String RESULT_ERROR = "ru.ixtebex.goodok.result.searchintentservice.ERROR";

    /**
     * Default id for intents that carry none; it is echoed back unchanged in the result broadcast.
     */
    private static final int UNDEFINED_QUERY_ID = -1;
    /**
     * Every search started here asks for 10 results per page.
     */
    private static final int PER_PAGE = 10;

    public static void startSearch(int queryId, String query, int page) {
        final Context context = App.getContext();
        final Intent intent = new Intent(context, SearchIntentService.class);
        intent.putExtra(EXTRA_QUERY_ID, queryId);
        intent.putExtra(EXTRA_QUERY, query);
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(EXTRA_PER_PAGE, PER_PAGE);
        context.startService(intent);
    }

    public static void stop() {
        final Context context = App.getContext();
        final Intent intent = new Intent(context, SearchIntentService.class);
        context.stopService(intent);
    }

    public SearchIntentService() {
        super(SearchIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped, and nothing is broadcast for it.
        if (intent != null) {
            int queryId = intent.getIntExtra(EXTRA_QUERY_ID, UNDEFINED_QUERY_ID);
            final String query = intent.getStringExtra(EXTRA_QUERY);
            final int currentPage = intent.getIntExtra(EXTRA_PAGE, 0);
            // Missing page values default to 0. In practice startSearch always sets both page and
            // perPage.
            final int perPage = intent.getIntExtra(EXTRA_PER_PAGE, 0);
            try {
                // Searches by text only: artist and monetization are null and artist matching is
                // not precise. Each call builds a fresh Api against the configured base URL.
                final Page<Content> results = Api.buildApi().searchContent(currentPage, perPage, null, query, null, false);
                // отправка результатов
                final Intent resultIntent = new Intent(RESULT_SUCCESS);
                resultIntent.putExtra(EXTRA_RESULT_ID, queryId);
                resultIntent.putExtra(EXTRA_RESULT_PAGE, currentPage);
                resultIntent.putExtra(EXTRA_RESULT, results);
                getApplicationContext().sendBroadcast(resultIntent);
            } catch (ApiException ex) {
                // Any ApiException becomes an error broadcast, so a receiver always gets exactly
                // one reply per handled intent.
                final Intent resultIntent = new Intent(RESULT_ERROR);
                resultIntent.putExtra(EXTRA_RESULT_ID, queryId);
                resultIntent.putExtra(EXTRA_RESULT_PAGE, currentPage);
                // The error broadcast reuses EXTRA_RESULT, so its value here is the status code
                // rather than a page. Receivers have to tell the two apart by the action.
                resultIntent.putExtra(EXTRA_RESULT, ex.getStatusCode());
                getApplicationContext().sendBroadcast(resultIntent);
            }
        }
    }

}
