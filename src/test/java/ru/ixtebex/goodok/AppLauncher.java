/*
 * Launches the app under Robolectric the way the launcher would, from the manifest's launch
 * intent. It then advances the main looper until the main screen's grid has items, draws the
 * window's decor view into a bitmap and writes it as a PNG under target/screens. When no
 * goodok.api.url system property is set, it starts a StubServer and points the property at it.
 * After the screen is saved, it stops that server and clears the property.
 */
package ru.ixtebex.goodok;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import goodok.stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as a phone does it: the manifest's App, the launcher intent, the looper and the
 * background tasks running until the Top grid shows; then the screen is saved as a PNG.
 * Run: mvn test -Dtest=AppLauncher (against -Dgoodok.api.url=..., else a server stand-in of its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        StubServer server = null;
        if (System.getProperty("goodok.api.url") == null) {
            server = new StubServer();
            server.start(0);
            System.setProperty("goodok.api.url", server.getBaseUrl());
        }
        // The activity class comes from the launch intent, so it is whichever activity the app
        // declares as its launcher entry.
        Intent launch = App.getContext().getPackageManager().getLaunchIntentForPackage(App.getContext().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Each of up to 300 rounds advances the looper clock by 100 ms and gives background
        // threads 20 ms of real time. The screen is saved even if loading never finished.
        for (int i = 0; i < 300 && !loaded(activity); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
        if (server != null) {
            server.stop();
            System.clearProperty("goodok.api.url");
        }
    }

    private static boolean loaded(Activity activity) {
        GridView grid = activity.findViewById(R.id.gridView);
        // Loaded means the splash layout is gone and the grid's adapter holds at least one item.
        return activity.findViewById(R.id.splash_layout).getVisibility() == View.GONE
                && grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
    }
}
