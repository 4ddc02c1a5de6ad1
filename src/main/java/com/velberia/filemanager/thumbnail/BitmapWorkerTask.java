package com.velberia.filemanager.thumbnail;

import static com.velberia.photomanager.ThumbnailUtility.decodeSampledBitmapFromResource;
import static com.velberia.photomanager.ThumbnailUtility.getBitmapWorkerTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.velberia.lighting.ui.view.CirclesImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class BitmapWorkerTask extends AsyncTask<Object, Void, List<Bitmap>> {
    /**
     * The weak reference lets the view be collected while decoding runs; get() then gives null and
     * the result is dropped.
     */
    private final WeakReference<ImageView> mImageViewReference;
    private final String TAG = "ThumbnailBitmapWorkerTask";
    private int mDefaultResId = 0;
    private Context mContext;
    private String mTag;
    public BitmapWorkerTask(ImageView imageView, Context context) {
        mImageViewReference = new WeakReference<ImageView>(imageView);
        mContext = context;
    }

    @Override
    protected List<Bitmap> doInBackground(Object... params) {
        // Expected order: file name list, width, height, default resource id, tag.
        if (params.length != 5 && params.length != 4) {
            return null;
        }

        List<String> fileNames = (List<String>) params[0];
        int reqWidth = (Integer) params[1];
        int reqHeight = (Integer) params[2];
        mDefaultResId = (Integer) params[3];
        mTag = params[4].toString();

        List<Bitmap> bitmapList = null;
        if (fileNames == null || fileNames.isEmpty()) {
            com.velberia.mail.utils.LogUtils.w(TAG, "No file path!");
        } else {
            bitmapList = Lists.newArrayList();
            Bitmap bitmap;
            for (String fileName: fileNames) {
                if (!TextUtils.isEmpty(fileName) && 
                        fileName.toLowerCase().startsWith("file://")) {
                    bitmap = decodeSampledBitmapFromResource(
                            fileName.substring(7), reqWidth, reqHeight);
                    if (bitmap != null) {
                        bitmapList.add(bitmap);
                    }
                    else {
                        // Every entry adds exactly one bitmap, so the list's positions match
                        // fileNames.
                        bitmap = BitmapFactory.decodeResource(
                                mContext.getResources(), mDefaultResId);
                        bitmapList.add(bitmap);
                    }
                }
                else {
                    bitmap = BitmapFactory.decodeResource(
                            mContext.getResources(), mDefaultResId);
                    bitmapList.add(bitmap);
                }
            }
        }

        return bitmapList;
    }

    @Override
    protected void onPostExecute(List<Bitmap> bitmapList) {
        // A cancelled task's result is discarded, so the default icon is shown instead.
        if (isCancelled()) {
            com.velberia.mail.utils.LogUtils.d(TAG, "isCanceled");
            bitmapList = null;
        }
        
        if (mImageViewReference != null) {
            ImageView imageView = mImageViewReference.get();
            // The view may have been handed to a newer task; comparing by identity keeps a stale
            // task from overwriting it.
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if (this == bitmapWorkerTask && imageView != null) {
                if (bitmapList != null) {
                    com.velberia.mail.utils.LogUtils.d(TAG, "set to thumbnail image");
                    ((CirclesImageView) imageView).addBitmap(bitmapList);
                } else {
                    com.velberia.mail.utils.LogUtils.d(TAG, "set to default format icon");
                    imageView.setImageResource(mDefaultResId);
                }

                imageView.setTag(null);
            }  else {
                com.velberia.mail.utils.LogUtils.d(TAG, "bitmapWorker is this");
            }
        }
    }
    
    /**
     * The tag string from the fifth argument; null until doInBackground has run.
     */
    public String getFilePath() {
        return mTag;
    }
}
