/*
 * Downloads one melody URL into the cache on a background worker through ContentDownloader, and
 * tracks the URL in progress in a static volatile field that both the static starter and the
 * worker thread read. startDownload ignores a request for the URL already in progress; otherwise
 * it stops the service and starts it again with the new URL. stop() only halts the service.
 */
package ru.ixtebex.goodok;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.util.ContentDownloader;

public class LoadMelodyService extends IntentService {

    private static final String URL = "url";
    private static volatile String workingUrl;

    public LoadMelodyService() {
        super(LoadMelodyService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra(URL);
        // Recorded before the download starts, so a repeated startDownload for the same URL is
        // skipped while this one runs.
        workingUrl = url;
        try {
            ContentDownloader.INSTANCE.get(url);
        } catch (ApiException e) {
            e.printStackTrace();
        }
        // A download started meanwhile keeps its own url.
        if (url.equals(workingUrl)) workingUrl = null;
    }

    /**
     * Загрузить мелодию в кэш, если она не загружается прямо сейчас {@link LoadMelodyService#workingUrl}
     */
    public static void startDownload(final String url) {
        final Context context = App.getContext();

        // The url must be non-null, since equals is called on it.
        if (!url.equals(workingUrl)) {
            Intent intent = new Intent(context, LoadMelodyService.class);
            context.stopService(intent);
            intent = new Intent(context, LoadMelodyService.class);
            intent.putExtra(URL, url);
            context.startService(intent);
        }
    }
    
    public static void stop() {
        final Context context = App.getContext();
        final Intent intent = new Intent(context, LoadMelodyService.class);
        context.stopService(intent);
    }
    
}
