/*
 * Fetches remote content by key and keeps it as a file in a disk cache, returning the local file's
 * absolute path. get() looks for a cached file first; otherwise it downloads through
 * Api.executeGet, writes the stream via putData and looks the file up again. File names come from
 * the key's hash code, and the cache folder is resolved again on every call. get() is synchronized
 * on the single INSTANCE, so concurrent calls run one after another.
 */
package ru.ixtebex.goodok.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.App;
import ru.ixtebex.goodok.api.Api;

public class ContentDownloader
{
    public static final ContentDownloader INSTANCE = new ContentDownloader();
    private static final String TAG = ContentDownloader.class.getName();
    private static final String CACHE_SUBDIR = "cache";

    private ContentDownloader()
    {

    }

    /**
     * An existing file is kept as is. If the copy fails or is interrupted, the file is deleted so a
     * later call downloads it again.
     */
    private void putData(String key, InputStream data) throws IOException
    {
        final File directory = getDiskCacheDir();
        final File file = new File(directory, key);
        if (!file.exists())
        {
            if (!directory.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
            }

            try
            {
                Utils.copy(data, new FileOutputStream(file));
            }
            catch (IOException e)
            {
                Log.d(TAG, "пользователь отменил операцию. загрузка файла не удалась. удаляем. файл " + file.getAbsolutePath());
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                throw e;
            }
        }
    }

    private String getData(String key)
    {
        final File directory = getDiskCacheDir();
        final File file = new File(directory, key);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Prefers the external cache when storage is mounted and the app's external cache dir is
     * available, otherwise the internal cache dir. Files always go under a "cache" subfolder,
     * which only putData creates.
     */
    private File getDiskCacheDir()
    {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            final File externalCacheDir = App.getContext().getExternalCacheDir();
            if (externalCacheDir != null)
            {
                cachePath = externalCacheDir.getPath();
            }
        }
        if (cachePath == null)
        {
            cachePath = App.getContext().getCacheDir().getPath();
        }

        return new File(cachePath + File.separator + CACHE_SUBDIR);
    }

    public synchronized String get(String key) throws ApiException
    {
        // The file name is the key's hash code in decimal: "abc" maps to "96354", and negative
        // hashes keep their minus sign.
        final String fileName = String.valueOf(key.hashCode());
        String result = getData(fileName);

        if (result == null)
        {
            InputStream inputStream = Api.executeGet(key);
            // A null stream leaves result null, so callers get null rather than an exception.
            if (inputStream != null)
            {
                try
                {
                    putData(fileName, inputStream);
                }catch (IOException e)
                {
                    // Write failures reach callers as an ApiException with IO_ERROR; putData has
                    // already deleted the partial file.
                    throw new ApiException(StatusCode.IO_ERROR, e);
                }

                result = getData(fileName);
                Log.d(TAG, "отдаем сохраненный файл с мелодией " + result);
            }
        }

        return result;
    }

    /**
     * Checks for the same hashed file name as get(), without downloading and without locking.
     */
    public boolean hasData(String key)
    {
        final String fileName = String.valueOf(key.hashCode());
        final File directory = getDiskCacheDir();
        final File file = new File(directory, fileName);
        return file.exists();
    }

}
