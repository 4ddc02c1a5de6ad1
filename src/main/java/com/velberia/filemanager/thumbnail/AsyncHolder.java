/*
 * Holds a BitmapWorkerTask through a weak reference, so this holder does not keep the task
 * reachable; getBitmapWorkerTask returns null once the task is collected.
 */
package com.velberia.filemanager.thumbnail;

import java.lang.ref.WeakReference;

public class AsyncHolder {
    private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

    public AsyncHolder(BitmapWorkerTask bitmapWorkerTask) {
        mBitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
    }

    public BitmapWorkerTask getBitmapWorkerTask() {
        return mBitmapWorkerTaskReference.get();
    }
}
