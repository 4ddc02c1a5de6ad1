package com.velberia.lighting.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of decoded bitmaps keyed by file path, sized to an eighth of the
 * heap.
 */
public class ImageCache {

    private static ImageCache sInstance;

    private final LruCache<String, Bitmap> mCache;

    private ImageCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized ImageCache getInstance() {
        if (sInstance == null) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }

    /**
     * The cached bitmap, or null for a null key or a miss.
     */
    public Bitmap get(String key) {
        return key == null ? null : mCache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mCache.put(key, bitmap);
        }
    }

    public void clear() {
        mCache.evictAll();
    }
}
