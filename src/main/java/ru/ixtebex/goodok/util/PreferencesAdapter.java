/*
 * Reads and writes app settings through static helpers over one private SharedPreferences file
 * named "settings". init() must run first: it creates a random user id and a first-run timestamp
 * only when they are missing, then applies the stored language through Utils.selectLocale. Every
 * getter falls back to a default when its key is absent. Every setter uses apply(), which updates
 * the values in memory at once and writes them to disk in the background.
 */
package ru.ixtebex.goodok.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PreferencesAdapter {

    private static final String PREFS = "settings";

    private static final String PARAM_LANG = "param_lang";
    private static final String PARAM_MSISDN = "param_msisdn";
    private static final String PARAM_TOKEN = "param_token";
    private static final String PARAM_UID = "param_uid";
    private static final String PARAM_TIMESTAMP = "param_timestamp";

    private static final String IS_RATE_DONE = "IS_RATE_DONE";
    private static final String IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
    private static final String NEXT_RATE_TIME = "NEXT_RATE_TIME";

    public static void init(Context context) {

        final SharedPreferences sharedPreferences = getSharedPreferences(context);

        //участок кода для генерации уникального иентификатора пользователя (поведение аналогично cookie на вебе)
        String uid = sharedPreferences.getString(PARAM_UID, null);
        // Generated only once and kept on later launches, so the id stays the same for as long as
        // these preferences survive.
        if (uid == null) {
            sharedPreferences.edit().putString(PARAM_UID, UUID.randomUUID().toString()).apply();
        }

        long timestamp = sharedPreferences.getLong(PARAM_TIMESTAMP, 0);
        // 0 marks an unset value, so the stored time is the moment of the first init() call, in
        // milliseconds since the epoch.
        if (timestamp == 0) {
            sharedPreferences.edit().putLong(PARAM_TIMESTAMP, System.currentTimeMillis()).apply();
        }

        // Runs after the writes above, and uses UA when no language has ever been saved.
        Utils.selectLocale(context, getLang(context));
    }

    /**
     * Returns null until setToken stores a value; likewise getMsisdn returns null until setMsisdn
     * runs, and getUid until init() runs.
     */
    public static String getToken(Context context) {
        return getSharedPreferences(context).getString(PARAM_TOKEN, null);
    }

    public static void setToken(Context context, String token) {
        getSharedPreferences(context).edit().putString(PARAM_TOKEN, token).apply();
    }

    public static String getMsisdn(Context context) {
        return getSharedPreferences(context).getString(PARAM_MSISDN, null);
    }

    public static void setMsisdn(Context context, String msisdn) {
        getSharedPreferences(context).edit().putString(PARAM_MSISDN, msisdn).apply();
    }

    public static String getUid(Context context) {
        return getSharedPreferences(context).getString(PARAM_UID, null);
    }

    public static long getTimestamp(Context context) {
        return getSharedPreferences(context).getLong(PARAM_TIMESTAMP, 0);
    }

    public static void setFirstLaunch(Context context, boolean isFirstLaunch) {
        setBoolean(context, IS_FIRST_LAUNCH, isFirstLaunch);
    }

    public static boolean isFirstLaunch(Context context) {
        // Reports true until setFirstLaunch stores a value.
        return getBoolean(context, IS_FIRST_LAUNCH, true);
    }

    public static Lang getLang(Context context) {
        // The stored int is an index into Lang.values(): 0 is UA, 1 is RU, and nothing stored
        // gives UA. setLang is the only writer of this key here.
        return Lang.values()[getInt(context, PARAM_LANG, Lang.UA.ordinal())];
    }

    public static void setLang(Context context, Lang lang) {
        setInt(context, PARAM_LANG, lang.ordinal());
    }

    private static boolean getBoolean(Context context, String property, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(property, defaultValue);
    }

    private static long getLong(Context context, String property, long defaultValue) {
        return getSharedPreferences(context).getLong(property, defaultValue);
    }

    private static int getInt(Context context, String property, int defaultValue) {
        return getSharedPreferences(context).getInt(property, defaultValue);
    }

    private static void setBoolean(Context context, String property, boolean val) {
        getSharedPreferences(context).edit().putBoolean(property, val).apply();
    }

    private static void setInt(Context context, String property, int val) {
        getSharedPreferences(context).edit().putInt(property, val).apply();
    }

    private static void setLong(Context context, String property, long val) {
        getSharedPreferences(context).edit().putLong(property, val).apply();
    }

    /**
     * Looks the preferences up again on every call rather than keeping a reference; MODE_PRIVATE
     * restricts them to this app.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }


    /**
     * Rating state: isRateDone stays false until doneRate runs, and getNextRateTime returns 0
     * until setNextRateTime stores a time.
     */
    public static void doneRate(Context context) {
        PreferencesAdapter.setBoolean(context, IS_RATE_DONE, true);
    }

    public static boolean isRateDone(Context context) {
        return PreferencesAdapter.getBoolean(context, IS_RATE_DONE, false);
    }

    public static long getNextRateTime(Context context) {
        return PreferencesAdapter.getLong(context, NEXT_RATE_TIME, 0);
    }

    public static void setNextRateTime(Context context, long time) {
        PreferencesAdapter.setLong(context, NEXT_RATE_TIME, time);
    }
}
