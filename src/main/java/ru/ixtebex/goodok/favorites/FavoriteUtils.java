/*
 * Each change reads the whole stored array, edits it as an ordered set and writes all of it back,
 * so nothing is cached between calls.
 */
package ru.ixtebex.goodok.favorites;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.ContentSerializer;

/**
 * Favourites kept on the phone as a JSON array of contents in private preferences, in the order
 * they were added. Contents are the same favourite when their ids are equal.
 */
public class FavoriteUtils {

    private static final String TAG = FavoriteUtils.class.getName();
    private static final String PREFS = "favorites";
    private static final String KEY_FAVORITES = "favorites";
    /**
     * One serializer is shared by every read and write.
     */
    private static final ContentSerializer SERIALIZER = new ContentSerializer();

    public static Set<Content> getFavorites(Context context) {
        final Set<Content> favorites = new LinkedHashSet<>();
        try {
            // When nothing is stored, the default "[]" gives an empty set.
            final JSONArray array = new JSONArray(getPreferences(context).getString(KEY_FAVORITES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // Duplicates collapse into the first copy; on a JSON error, the favourites read
                // before it are still returned.
                favorites.add(SERIALIZER.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return favorites;
    }

    public static boolean isFavorite(Context context, Content content) {
        // Parses the whole list on every call.
        return getFavorites(context).contains(content);
    }

    public static void addFavorite(Context context, Content content) {
        final Set<Content> favorites = getFavorites(context);
        // If an equal favourite is already stored, it keeps its data and position, because adding
        // to a set does not replace an element.
        favorites.add(content);
        save(context, favorites);
    }

    public static void removeFavorite(Context context, Content content) {
        final Set<Content> favorites = getFavorites(context);
        // Removing an absent content leaves the list unchanged but still rewrites it.
        favorites.remove(content);
        save(context, favorites);
    }

    /**
     * Replaces the stored copy with the given one, keeping its place.
     */
    public static void updateFavorite(Context context, Content content) {
        // A new set keeps the order while it swaps in the equal element; if none is equal, nothing
        // is added.
        final Set<Content> favorites = new LinkedHashSet<>();
        for (Content favorite : getFavorites(context)) {
            favorites.add(favorite.equals(content) ? content : favorite);
        }
        save(context, favorites);
    }

    private static void save(Context context, Set<Content> favorites) {
        final JSONArray array = new JSONArray();
        try {
            for (Content favorite : favorites) {
                // If any favourite fails to serialize, nothing is saved and the old array stays.
                array.put(SERIALIZER.toJson(favorite));
            }
            // apply writes in the background, and later reads already see the new value.
            getPreferences(context).edit().putString(KEY_FAVORITES, array.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
