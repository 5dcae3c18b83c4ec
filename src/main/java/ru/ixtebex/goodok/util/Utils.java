/*
 * Static helpers that keep no state of their own. getWord picks one of three plural forms of a
 * word for a number. selectLocale switches the app's Resources and the default Locale together.
 * logout and isAuth clear and read the same two preference values, token and msisdn, through
 * PreferencesAdapter. parseNumber reads a picked contact row through UriUtils.query.
 */
package ru.ixtebex.goodok.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.ixtebex.goodok.R;

public class Utils {

    /**
     * The three plural forms of a word: for 1 (21, 31...), for 2-4 (22-24...) and for the rest,
     * including 11-14.
     */
    public enum Words {
        DAY(R.string.day_1, R.string.day_2, R.string.day_3),
        BALL(R.string.ball_1, R.string.ball_2, R.string.ball_3);

        /**
         * String resource ids that getWord passes to Context.getString.
         */
        final int one;
        final int few;
        final int many;

        Words(int one, int few, int many) {
            this.one = one;
            this.few = few;
            this.many = many;
        }
    }

    public static String getWord(Context context, int number, Words word) {
        // abs lets negative numbers work, and only the last two digits decide the form. Example:
        // 112 gives lastTwo 12 and the many form, even though last is 2. 22 gives few, and 101
        // gives one.
        final int lastTwo = Math.abs(number) % 100;
        final int last = lastTwo % 10;
        final int res;
        // This check must come before the others, or 11 would be caught by last == 1 and 12 to 14
        // by the few range.
        if (lastTwo >= 11 && lastTwo <= 14) {
            res = word.many;
        } else if (last == 1) {
            res = word.one;
        } else if (last >= 2 && last <= 4) {
            res = word.few;
        } else {
            res = word.many;
        }
        return context.getString(res);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws, so it is set again for
            // callers further up the stack. The sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies everything and closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            // read may return fewer bytes than the buffer holds, so only count bytes are written
            // on each pass. The loop ends when read returns -1.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static void selectLocale(Context context, Lang lang) {
        // Any Lang other than RU selects Ukrainian.
        final Locale locale = new Locale(lang == Lang.RU ? "ru" : "uk");
        Locale.setDefault(locale);
        final Resources resources = context.getResources();
        // The current configuration is copied so that only the locale changes. updateConfiguration
        // then applies it to this Context's Resources, and setDefault covers code that formats
        // with the default Locale.
        final Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void logout(Context context) {
        // With both values null, isAuth returns false afterwards.
        PreferencesAdapter.setToken(context, null);
        PreferencesAdapter.setMsisdn(context, null);
    }

    /**
     * Signed in means both msisdn and token are stored and non-empty.
     */
    public static boolean isAuth(Context context) {
        final String msisdn = PreferencesAdapter.getMsisdn(context);
        final String token = PreferencesAdapter.getToken(context);
        return msisdn != null && !msisdn.isEmpty() && token != null && !token.isEmpty();
    }

    /**
     * Opens the app's page in the store app, if one is installed.
     */
    public static void gotoApp(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // resolveActivity returns null when no installed app handles market: links, and skipping
        // startActivity then avoids an ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void hideKeyBoard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isMobileNetwork(Context context) {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network the info is null, which is reported as not mobile.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Each value that occurs more than once, in order of its second occurrence.
     */
    public static Set<Long> findDuplicates(List<Long> values) {
        final Set<Long> seen = new HashSet<>();
        final Set<Long> duplicates = new LinkedHashSet<>();
        for (Long value : values) {
            // Set.add returns false for a value already seen. Example: [3, 5, 3, 5, 3] gives {3,
            // 5}, because the LinkedHashSet ignores the third 3.
            if (!seen.add(value)) {
                duplicates.add(value);
            }
        }
        return duplicates;
    }

    /**
     * The phone number of the contact row picked from the phones list, or null.
     */
    public static String parseNumber(Intent data, Context context) {
        // data.getData() is the Uri of the picked row. The query returns the NUMBER column of the
        // first row, or null when the cursor is missing or empty.
        return UriUtils.query(context, data.getData(), ContactsContract.CommonDataKinds.Phone.NUMBER);
    }
}
