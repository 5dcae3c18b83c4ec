/*
 * Covers previews in three parts. Opening a card starts LoadMelodyService, and running that
 * service fills the ContentDownloader cache with the stub file. List play buttons move rows
 * between AudioPlayerState values, one row at a time. A cut-off download leaves nothing cached.
 * ShadowMediaPlayer is given media info so playback can run, row lays rows out so widths are real,
 * and level reads a row's state from its play icon's drawable level.
 */
package ru.ixtebex.goodok;

import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.screens.GudokCardActivity;
import ru.ixtebex.goodok.screens.StarHitsActivity;
import ru.ixtebex.goodok.ui.lists.GudokListAdapter;
import ru.ixtebex.goodok.ui.lists.GudokListView;
import ru.ixtebex.goodok.ui.views.AudioPlayerState;
import ru.ixtebex.goodok.util.ContentDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class PreviewTest extends ServerTest {

    // The card's LoadMelodyService fills the cache; a list's preview plays with a progress line, one at a time, and stops.
    @Test
    public void previews() throws Exception {
        // Every source is reported as 600000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        StarHitsActivity activity = Robolectric.buildActivity(StarHitsActivity.class).setup().get();
        GudokListView list = (GudokListView) activity.findViewById(R.id.melody_list);
        GudokListAdapter adapter = (GudokListAdapter) list.getExpandableListAdapter();
        // Six groups is the size of the stub's star hits list.
        waitFor(() -> adapter.getGroupCount() == 6);

        list.performItemClick(row(adapter, list, 0), 0, 0);
        Intent card = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(GudokCardActivity.class, card).setup();
        String url = adapter.getGroup(0).getContent().getPreviewUrl();
        // Building the card started the service, but Robolectric only records it, so the service
        // is run by hand below.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LoadMelodyService.class.getName(), service.getComponent().getClassName());
        assertFalse(ContentDownloader.INSTANCE.hasData(url));
        // handleIntent runs the service's work on this thread before the cache is checked.
        Robolectric.buildIntentService(LoadMelodyService.class, service).create().handleIntent();
        assertArrayEquals(mp3(url), Files.readAllBytes(Paths.get(ContentDownloader.INSTANCE.get(url))));

        row(adapter, list, 0).findViewById(R.id.content_item_play).performClick();
        // Right after the click the row shows LOAD; it reaches PLAY once the player is ready.
        assertEquals(AudioPlayerState.LOAD.ordinal(), level(row(adapter, list, 0)));
        waitFor(() -> level(row(adapter, list, 0)) == AudioPlayerState.PLAY.ordinal());
        View row = row(adapter, list, 0);
        // A visible progress line with a positive width depends on the layout done by row.
        waitFor(() -> row.findViewById(R.id.play_progress).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.play_progress).getLayoutParams().width > 0);

        row(adapter, list, 1).findViewById(R.id.content_item_play).performClick();
        waitFor(() -> level(row(adapter, list, 1)) == AudioPlayerState.PLAY.ordinal());
        // Starting row 1 sends row 0 back to WAIT while the player keeps playing row 1.
        assertEquals(AudioPlayerState.WAIT.ordinal(), level(row(adapter, list, 0)));
        assertTrue(adapter.getPlayer().isPlaying());
        // A second click on the playing row stops it.
        row(adapter, list, 1).findViewById(R.id.content_item_play).performClick();
        assertEquals(AudioPlayerState.WAIT.ordinal(), level(row(adapter, list, 1)));
        assertFalse(adapter.getPlayer().isPlaying());
    }

    // A preview whose download breaks off midway is not kept, so the next try downloads it again.
    @Test
    public void brokenDownloadIsNotCached() throws Exception {
        // Port 0 picks a free port on the loopback address.
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        cut.createContext("/", exchange -> {
            // The headers promise 100000 bytes, but only 1000 are sent before the exchange closes,
            // so the body ends short.
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        cut.start();
        String url = "http://127.0.0.1:" + cut.getAddress().getPort() + "/cut.mp3";
        try {
            ContentDownloader.INSTANCE.get(url);
            fail("a broken download gave a file");
        } catch (ApiException e) {
            assertEquals(StatusCode.IO_ERROR, e.getStatusCode());
        } finally {
            cut.stop(0);
        }
        assertFalse(ContentDownloader.INSTANCE.hasData(url));
    }

    /**
     * A fresh row is measured at exactly 400 wide with free height and laid out at its measured
     * size, so layout-dependent widths can be read.
     */
    private static View row(GudokListAdapter adapter, GudokListView list, int position) {
        View row = adapter.getGroupView(position, false, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 400, row.getMeasuredHeight());
        return row;
    }

    private static int level(View row) {
        // The drawable level equals the AudioPlayerState ordinal, as the comparisons above rely
        // on.
        return ((android.widget.ImageView) row.findViewById(R.id.content_item_play)).getDrawable().getLevel();
    }

    private static byte[] mp3(String url) throws Exception {
        // The file is looked up under the stub folder by the URL's last path segment, relative to
        // the working directory.
        return Files.readAllBytes(Paths.get("stubs/server/goodok/stub/files", url.substring(url.lastIndexOf('/') + 1)));
    }
}
