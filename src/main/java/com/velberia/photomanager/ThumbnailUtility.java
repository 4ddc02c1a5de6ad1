/*
 * Decodes downscaled bitmaps from files and binds asynchronous BitmapWorkerTask loads to
 * ImageViews. decodeSampledBitmapFromResource reads the image bounds first, picks a power-of-two
 * sample size with calculateInSampleSize, then decodes at that size. loadBitmap stores an
 * AsyncHolder as the view's tag, and cancelPotentialWork and getBitmapWorkerTask read that tag to
 * skip a repeat load of the same file or to cancel an older one.
 */
package com.velberia.photomanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.velberia.filemanager.thumbnail.BitmapWorkerTask;
import com.velberia.lighting.ui.view.CirclesImageView;
import com.velberia.logger.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ThumbnailUtility {
    
    private final static String TAG = "ThumbnailUtility";
    
    private ThumbnailUtility() {  
    }

    /**
     * Returns null when the file does not exist or either requested dimension is 0; a null url is
     * first turned into an empty path by Strings.nullToEmpty.
     */
    public static Bitmap decodeSampledBitmapFromResource(String url,
            int reqWidth, int reqHeight) {
        Bitmap ret = null;
        final String filePath = Strings.nullToEmpty(url);
        final File f = new File(filePath);
        if (!f.exists()) {
            LogUtils.w(TAG, "file doesn't exist: " + filePath);
            return null;
        }

        if (reqWidth == 0 || reqHeight == 0) {
            com.velberia.mail.utils.LogUtils.w(TAG, "image width or height should not be 0");
            return null;
        }

        com.velberia.mail.utils.LogUtils.d(TAG, "filePath->%s", filePath);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds true, decodeFile allocates no pixels and only fills outWidth and
        // outHeight, which calculateInSampleSize reads next.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = 1;
        // Calculate inSampleSize and decode bitmap with it set
        options.inJustDecodeBounds = false;
        // The second decode reuses the same options, now with real decoding turned on and the
        // computed sample size.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        bitmap = BitmapFactory.decodeFile(filePath, options);
        ret = bitmap;
        return ret;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * request. For a 4000x3000 image and a 500x500 request: halves are 2000 and 1500; 2000/1 and
     * 1500/1 exceed 500, giving 2; 1000 and 750 exceed 500, giving 4; 375 does not, so 4 is
     * returned and the decode is 1000x750. An image no larger than the request in either dimension
     * gets 1.
     */
    static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    
    /**
     * Returns true when the caller should start a new task. It returns false only when the view's
     * current task is for the same fileName; a task for a different file is cancelled with
     * interruption.
     */
    static boolean cancelPotentialWork(String fileName, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        com.velberia.mail.utils.LogUtils.d(TAG, "fileName: " + fileName);
        if (bitmapWorkerTask != null) {
            String tag = bitmapWorkerTask.getFilePath();
            com.velberia.mail.utils.LogUtils.d(TAG, "filePath:" + tag);
            if (!TextUtils.isEmpty(tag) && (imageView.getTag() != null)
                    && tag.equals(fileName)) {
                com.velberia.mail.utils.LogUtils.d(TAG, "loadBitmapWorker is in progress");
                // The same work is already in progress.
                return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        com.velberia.mail.utils.LogUtils.d(TAG, "start a new BitmapWorkerTask");
        return true;
    }
    
    // Given an ImageView, retrieves the task most recently started for it, if any.
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // Null when there is no view, when the tag is not an AsyncHolder, or when the weakly held
        // task has already been collected.
        if (imageView != null) {
            final Object tag = imageView.getTag();
            if (tag instanceof AsyncHolder) {
                final AsyncHolder asyncDrawable = (AsyncHolder) tag;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * tag, not the file list, is the key compared in cancelPotentialWork. An empty or null list
     * shows the default icon and clears the tag, so a later call finds no task to compare.
     */
    public static void loadBitmap(String tag, List<String> fileNames,
            ImageView imageView, int reqWidth, int reqHeight,
            int defaultResId, Context context) {
        if (fileNames == null || fileNames.isEmpty()) {
            com.velberia.mail.utils.LogUtils.w(TAG, "set to default format icon: " + defaultResId);
            imageView.setImageResource(defaultResId);
            imageView.setTag(null);
            return;
        }
        
        if (cancelPotentialWork(tag, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, context);
            final AsyncHolder asyncDrawable = new AsyncHolder(task);
            // The holder is set as the tag before execute, so a call for the same view made right
            // afterwards already finds this task.
            imageView.setTag(asyncDrawable);
            task.execute(fileNames, reqWidth, reqHeight, defaultResId, tag);
        }
    }
    
    /**
     * Holds the task through a WeakReference, so the view's tag does not keep the task alive; once
     * it is collected, getBitmapWorkerTask returns null and the view counts as free for new work.
     */
    static class AsyncHolder {
        private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;
        public AsyncHolder(BitmapWorkerTask bitmapWorkerTask) {
            mBitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }
        
        public BitmapWorkerTask getBitmapWorkerTask() {
            return mBitmapWorkerTaskReference.get();
        }
    }
}
