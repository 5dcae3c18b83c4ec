package ru.ixtebex.goodok.util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class ImageLoaderHelper {

    /**
     * True when the image is in the memory or the disk cache, so loading it does not go to the
     * network.
     */
    public static boolean isUrlCached(String url) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        return !MemoryCacheUtils.findCachedBitmapsForImageUri(url, imageLoader.getMemoryCache()).isEmpty()
                || DiskCacheUtils.findInCache(url, imageLoader.getDiskCache()) != null;
    }
}
