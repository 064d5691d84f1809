package com.evlevan.crossdj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * A memory cache of decoded bitmaps, one per unique name for the whole process, so that every
 * screen loading "thumbs" shares the same one.
 */
public class ImageCache {

    private static final Map<String, ImageCache> sCaches = new HashMap<>();

    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache(ImageCacheParams params) {
        int size = Math.round(params.mMemCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(Math.max(size, 1)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(bitmap.getByteCount() / 1024, 1);
            }
        };
    }

    static synchronized ImageCache getInstance(ImageCacheParams params) {
        ImageCache cache = sCaches.get(params.mUniqueName);
        if (cache == null) {
            cache = new ImageCache(params);
            sCaches.put(params.mUniqueName, cache);
        }
        return cache;
    }

    Bitmap get(String key) {
        return mMemoryCache.get(key);
    }

    void put(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    public static class ImageCacheParams {
        private final String mUniqueName;
        private float mMemCacheSizePercent = 0.1f;

        public ImageCacheParams(Context context, String uniqueName) {
            mUniqueName = uniqueName;
        }

        /** Share of the app's maximum memory the cache may use, e.g. 0.25f. */
        public void setMemCacheSizePercent(float percent) {
            mMemCacheSizePercent = percent;
        }
    }
}
