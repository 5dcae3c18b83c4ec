/*
 * Keeps a static reference to the Application for getContext and sets up the shared libraries once
 * per process in onCreate.
 */
package ru.ixtebex.goodok;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.ixtebex.goodok.util.PreferencesAdapter;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Set up before any screen opens: preferences and language, the default font, the image loader
 * with memory and disk caches.
 */
public class App extends Application {

    private static App instance;

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getContext works during the setup that follows.
        instance = this;

        PreferencesAdapter.init(this);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/VodafoneRg.ttf")
                .build());

        // Memory and disk caching become the default for every load that passes no options of its
        // own.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }
}
