/*
 * Queues photo download requests in a TreeSet whose order and duplicate rule come from the
 * comparator passed in. onChange adds or drops a request based on DownloadUtils.getPriority and
 * wakes the worker with kick, and processQueue walks the set from its highest element down,
 * starting downloads on new threads until two are in progress. Each download thread reports
 * through DownloadStatus, which clears the in-progress entry and removes the request; on success
 * it also marks the photo row downloaded and caches the photo. lock and kick share mLock so the
 * service's worker thread can sleep until new work arrives or the timeout passes.
 */
package com.velberia.photomanager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.velberia.lighting.db.Photo;
import com.velberia.logger.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadSet extends TreeSet<DownloadRequest> {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "DownloadSet";
    /**
     * The maximum number of downloads that may occur simultaneously;
     */
    private static final int MAX_SIMULTANEOUS_DOWNLOADS = 2;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so lock() blocks for at most thirty minutes when no kick()
     * comes.
     */
    private static final int PROCESS_QUEUE_WAIT_TIME = 30 * 60 * 1000;
    /**
     * A monitor separate from the set's own, so a thread waiting in lock() holds no lock on the
     * set, and onChange (synchronized on the set) can still run and call kick().
     */
    private Object mLock = new Object();

    private Context mContext;
    /**
     * Contains the downloads that are being processed on an asynchronous thread.
     */
    final ConcurrentHashMap<Long, DownloadRequest> mDownloadsInProgress =
            new ConcurrentHashMap<Long, DownloadRequest>();

    /**
     * The listener that receives notifications when download statuses are received
     */
    private DownloadStatus mDownloadStatus = new DownloadStatus();
    
    /**
     * The comparator decides both the walk order used by processQueue and which requests the
     * TreeSet treats as the same element.
     */
    DownloadSet(Context context, Comparator<? super DownloadRequest> comparator) {
        super(comparator);
        mContext = context;
    }
    
    /**
     * Blocks the calling thread until kick() notifies mLock or the timeout elapses; an interrupt
     * is printed and the method returns early. A kick() made while no thread is waiting is not
     * remembered.
     */
    public void lock() {
        synchronized (mLock) {
            try {
                mLock.wait(PROCESS_QUEUE_WAIT_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void kick() {
        synchronized (mLock) {
            mLock.notify();
        }
    }
    
    /**
     * Runs under the set's monitor. A photo with PRIORITY_NONE has its queued request removed;
     * otherwise a request is added if none exists, and the worker is woken at the end.
     */
    public synchronized void onChange(Context context, Photo photo) {
        DownloadRequest req = findDownloadRequest(photo.id);
        
        if (DownloadUtils.getPriority(photo) == DownloadUtils.PRIORITY_NONE) {
            if (req != null) {
                remove(req);
            }
        }
        else {
            // A photo already downloading returns here without a kick, so no second request is
            // queued while its thread is running.
            if (mDownloadsInProgress.containsKey(photo.id)) {
                return;
            }
            
            // An existing request is kept unchanged, so its creation time, and with it its place
            // in the order, stays the same.
            if (req == null) {
                req = new DownloadRequest(context, photo);
                add(req);
                Log.d(TAG, "add a download req: " + photo.id);
            }
        }
        
        kick();
    }
    
    /**
     * A linear scan by photo id, because the comparator also needs priority and time to locate an
     * element; it returns the first match or null.
     */
    synchronized DownloadRequest findDownloadRequest(long photoId) {
        Iterator<DownloadRequest> iter = this.iterator();
        while (iter.hasNext()) {
            final DownloadRequest req = iter.next();
            if (req.photoId == photoId) {
                return req;
            }
        }
        
        return null;
    }
    
    /**
     * True only when nothing is queued and nothing is downloading; the service's run loop uses
     * this to decide when to stop.
     */
    @Override
    public synchronized boolean isEmpty() {
        return super.isEmpty() && mDownloadsInProgress.isEmpty();
    }
    
    private void tryStartDownload(final DownloadRequest req,
            final DownloadCallback callback) {
        // The in-progress map is keyed by photo id, so the same photo is never handed to two
        // threads at once.
        final boolean hitNetwork = mDownloadsInProgress.get(req.photoId) != null;

        if (hitNetwork) {
            Log.w(TAG, "Already in downloading queue: " + req.photoId);
        } else {
            Log.d(TAG, "tryStartDownload: " + req.photoId);
            req.inProgress = true;
            // Store the time the download started.
            req.startTime = System.currentTimeMillis();
            // The entry goes in before the thread starts, so processQueue's size check counts this
            // download immediately in the same pass.
            mDownloadsInProgress.put(req.photoId, req);
            // Run the download on an asynchronous thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "start download: " + req.photoId);
                    // The photo row is read again on the worker thread; if it is gone, the request
                    // is reported as failed with progress 100.
                    Photo photo = Photo.restoreWithId(
                            mContext.getApplicationContext(), req.photoId);
                    if (photo == null) {
                        callback.downloadStatus(req.photoId,
                                DownloadConstant.DOWNLOAD_STATUS_FAILED, 100);
                        return;
                    }
                    HttpGet getRequest = new HttpGet(photo.remoteUrl);
                    // 8 * 1024 * 2 = 16,384 bytes copied per read.
                    byte[] buffer = new byte[8 * 1024 * 2];
                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        HttpResponse response = httpClient.execute(getRequest);
                        // An error page is not the photo, so only a 2xx answer is written to the
                        // file.
                        if (response.getStatusLine().getStatusCode() / 100 != 2) {
                            callback.downloadStatus(req.photoId,
                                    DownloadConstant.DOWNLOAD_STATUS_FAILED, 100);
                            return;
                        }
                        HttpEntity entity = response.getEntity();
                        // The file is named after photo.name in the application's external cache
                        // directory, so two photos sharing a name write to the same file.
                        File f = new File(mContext
                                .getApplicationContext()
                                .getExternalCacheDir(), photo.name);
                        
                        OutputStream os = new BufferedOutputStream(
                                new FileOutputStream(f));
                        try {
                        if (entity != null) {
                            InputStream is = entity.getContent();
                            try {

                            // Copies until read returns a negative count at end of stream.
                            do {
                                int len = is.read(buffer);
                                if (len < 0) {
                                    break;
                                }
                                os.write(buffer, 0, len);
                            } while (true);
                            } finally {
                                is.close();
                            }
                            
                            // Closed here so the file is fully flushed before its URI is published
                            // as localUrl.
                            os.close();
                            
                            ContentValues content = new ContentValues();
                            String uri = Uri.fromFile(f).toString();
                            content.put("localUrl", uri);
                            
                            // Writes the file URI into localUrl of the row whose _id matches the
                            // request.
                            mContext.getContentResolver().update(
                                    Photo.CONTENT_URI, content, "_id = ?", 
                                    new String [] {
                                        String.valueOf(req.photoId)
                                    });
                            // This callback removes the request and sets the status column.
                            // localUrl is written before it runs.
                            callback.downloadStatus(req.photoId,
                                    DownloadConstant.DOWNLOAD_STATUS_DOWNLOADED,
                                    100);
                        } else {
                            callback.downloadStatus(req.photoId,
                                    DownloadConstant.DOWNLOAD_STATUS_FAILED, 100);
                        }
                        } finally {
                            os.close();
                        }

                    } catch (IOException e) {
                        // Any IOException from the request, the read or the write ends up as a
                        // FAILED report.
                        e.printStackTrace();
                        callback.downloadStatus(req.photoId,
                                DownloadConstant.DOWNLOAD_STATUS_FAILED, 100);
                        return;
                    }
                }
            }).start();
        }
    }

    /**
     * Under the set's monitor. The descending walk puts higher priority first and, at equal
     * priority, the earlier request first: for two priority-0 requests created at 100 ms and 200
     * ms, the comparator ranks the 100 ms one higher, so it starts first.
     */
    synchronized void processQueue() {
        Iterator iterator = descendingIterator();

        // Starts the necessary download requests.
        Log.d(TAG, "processQueue");
        while (iterator.hasNext()) {
            // With MAX_SIMULTANEOUS_DOWNLOADS at 2, a third request in the same pass sees size 2
            // and the pass ends.
            if (mDownloadsInProgress.size() >= MAX_SIMULTANEOUS_DOWNLOADS) {
                return;
            }
            DownloadRequest req = (DownloadRequest) iterator.next();
            // A request whose photo row no longer exists is skipped but stays in the set.
            Photo photo = Photo.restoreWithId(mContext, req.photoId);
            if (photo == null) {
                continue;
            }
            
            Log.d(TAG, "processQueue: " + req.photoId);
            // inProgress stays true once started; the request leaves the set only through
            // DownloadStatus.
            if (!req.inProgress) {
                final long currentTime = SystemClock.elapsedRealtime();
                boolean isAvailable = true;
                // For items which previously failed, check whether enough time
                // has passed since the last attempt to warrant trying again.
                if (req.retryCount > 0) {
                    // Both values are SystemClock.elapsedRealtime() times; a retried request is
                    // held back while its retryStartTime is still in the future.
                    if (req.retryStartTime > currentTime) {
                        isAvailable = false;
                    }
                }
                if (isAvailable) {
                    tryStartDownload(req, mDownloadStatus);
                }
            }
        }
    }

    /**
     * Called on the download thread, outside the set's monitor, so each remove() is wrapped in
     * synchronized (DownloadSet.this) to match the set's other synchronized methods.
     */
    class DownloadStatus implements DownloadCallback {
        @Override
        public void downloadStatus(long photoId, int status,
                int progress) {
            DownloadRequest req = findDownloadRequest(photoId);

            switch (status) {
            case DownloadConstant.DOWNLOAD_STATUS_DOWNLOADED:
                // The in-progress entry is cleared even when no request is found, so the slot
                // frees up for the next processQueue pass.
                mDownloadsInProgress.remove(photoId);
                if (req == null) {
                    LogUtils.w(TAG, "Invalid photo id: " + photoId);
                    break;
                }
                
                synchronized (DownloadSet.this) {
                    remove(req);
                }
                
                ContentValues content = new ContentValues();
                // Status 2 is no longer the value 1 that PhotoService queries at startup and that
                // DownloadUtils maps to PRIORITY_DOWNLOAD, so the photo will not be queued again.
                content.put("status", DownloadConstant.DOWNLOAD_STATUS_DOWNLOADED);
                mContext.getContentResolver().update(
                        Photo.CONTENT_URI, content, "_id = ?", 
                        new String [] { String.valueOf(photoId) });
                // Re-reading the row picks up the localUrl the download thread wrote before
                // calling back, and the cache stores that copy under the photo's name.
                Photo photo = Photo.restoreWithId(mContext, req.photoId);
                PhotoCache.getInstance(mContext).put(photo);
                break;
            case DownloadConstant.DOWNLOAD_STATUS_FAILED:
                mDownloadsInProgress.remove(photoId);
                if (req != null) {
                    synchronized (DownloadSet.this) {
                        remove(req);
                    }
                }
                break;
            case DownloadConstant.DOWNLOAD_STATUS_DOWNLOADING:
                Log.d(TAG, "DOWNLOAD: " + photoId + ":" + progress);
            }
        }
    }

    /**
     * status takes one of the DownloadConstant codes; progress is a percentage, and 100 is passed
     * for both success and failure.
     */
    interface DownloadCallback {
        void downloadStatus(long photoId, int status, int progress);
    }
}
