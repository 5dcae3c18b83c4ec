package ru.ixtebex.goodok.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Name and size of a chosen file, from the file itself or from its content provider.
 */
public class UriUtils {

    /**
     * Null when the provider does not tell the name.
     */
    public static String extractFilename(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }
        return query(context, uri, OpenableColumns.DISPLAY_NAME);
    }

    /**
     * 0 when the size is unknown.
     */
    public static long extractFileSize(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        final String size = query(context, uri, OpenableColumns.SIZE);
        return size == null ? 0 : Long.parseLong(size);
    }

    static String query(Context context, Uri uri, String column) {
        final Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
