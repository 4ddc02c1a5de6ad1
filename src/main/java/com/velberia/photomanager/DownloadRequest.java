package com.velberia.photomanager;

import android.content.Context;
import android.os.SystemClock;

import com.velberia.lighting.db.Photo;

/**
 * Equality and hashing use only photoId, while DownloadSet orders requests by priority and time.
 */
public class DownloadRequest {
    
    boolean inProgress = false;
    final long photoId;
    final int priority;
    final long time;

    /**
     * The number of times that this download has been retried.
     */
    long retryCount;
    
    /**
     * The last progress value.
     */
    int lastProgress;

    /**
     * The last download status code.
     */
    int lastStatusCode;

    /**
     * The time to begin downloading.
     */
    long startTime;

    long lastCallbackTime;
    
    /**
     * When retrying a download, the {@link SystemClock#elapsedRealtime()} time before
     * which the request is not started again.
     */
    long retryStartTime;
    
    /**
     * Prepare a download request for {@link #photoId}.
     */
    public DownloadRequest(Context context, Photo photo) {
        photoId = photo.id;
        priority = getPriority(photo);
        // elapsedRealtime is monotonic, so ordering by time is not affected by wall-clock changes.
        time = SystemClock.elapsedRealtime();
    }

    private int getPriority(Photo photo) {
        return 0;
    }
    @Override
    public int hashCode() {
        // Truncating the id to int only affects hashing; equals still compares the full long id.
        return (int)photoId;
    }
    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof DownloadRequest) {
            DownloadRequest req = (DownloadRequest) o;
            if (req.photoId == this.photoId) {
                ret = true;
            }
        }
        return ret;
    }
}
