/*
 * Loads three typefaces from the app's font assets once, when the class is first used, so
 * App.getContext() must already return a context by then.
 */
package ru.ixtebex.goodok.util;

import android.graphics.Typeface;

import ru.ixtebex.goodok.App;

public class FontFactory {
    public static final Typeface BOLD = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/VodafoneRgBd.ttf");
    public static final Typeface REGULAR = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/VodafoneRg.ttf");
    public static final Typeface LIGHT = Typeface.createFromAsset(App.getContext().getAssets(), "fonts/VodafoneLt.ttf");
}
