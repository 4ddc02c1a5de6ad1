/*
 * Configures the process-wide universal-image-loader singleton on first use, and leaves it
 * untouched on every later call.
 */
package com.velberia.lighting.utils;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Sets up the shared universal-image-loader once: images are kept in memory and on disk (in the
 * app's cache folder, which DataCleanManager clears).
 */
public class TodoImageLoader {

    /**
     * Synchronized together with the isInited check, so two threads calling at once cannot both
     * run init.
     */
    public static synchronized void ensureImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            return;
        }
        // These options become the defaults for every display call that passes none of its own;
        // considerExifParams makes the loader honour the EXIF orientation of photos.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // Uses the application context; LIFO loads the most recently requested images first, and
        // denying multiple sizes keeps one decoded bitmap per image URI in the memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .build();
        imageLoader.init(config);
    }
}
