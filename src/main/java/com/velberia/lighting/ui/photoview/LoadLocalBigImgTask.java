package com.velberia.lighting.ui.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

/**
 * Decodes a large local picture off the main thread, sampled down to about the size asked for,
 * and hands it to the context that started it (a LoadLocalBigImgCallback).
 */
public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {

    public interface LoadLocalBigImgCallback {
        void onLoadImgFinished(Bitmap bitmap);
    }

    private final LoadLocalBigImgCallback mCallback;
    private final String mPath;
    private final int mWidth;
    private final int mHeight;

    public LoadLocalBigImgTask(Context context, String path, int width, int height) {
        mCallback = (LoadLocalBigImgCallback) context;
        mPath = path;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPath, options);
        int sampleSize = 1;
        // Halves while both sides still stay at least the size asked for.
        while (options.outWidth / (sampleSize * 2) >= mWidth
                && options.outHeight / (sampleSize * 2) >= mHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(mPath, options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mCallback.onLoadImgFinished(bitmap);
    }
}
