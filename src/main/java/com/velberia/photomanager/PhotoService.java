/*
 * A started service that queues photos for download in a DownloadSet and runs a worker thread
 * until the queue drains. onCreate builds the set and starts the thread on this Runnable. run
 * first queues every row whose status is 1, then loops: processQueue, then either stopSelf when
 * nothing is queued or downloading, or a wait on the set's lock. onStartCommand forwards each
 * intent's photo extra to onChange, which queues it and wakes the worker. startDownload sends such
 * an intent unless the photo's localUrl names a file that exists.
 */
package com.velberia.photomanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Strings;
import com.velberia.lighting.db.Photo;
import com.velberia.logger.LogUtils;

import java.io.File;

public class PhotoService extends Service implements Runnable {
    
    private static final String TAG = "PhotoService";
    
    private Context mContext;
    
    /**
     *  Action for upload/download service
     */
    private static final String ACTION_UPLOAD = "com.velberia.photomanager.action.UPLOAD";
    private static final String ACTION_DOWNLOAD = "com.velberia.photomanager.action.DOWNLOAD";

    /**
     * extras for upload/download service
     */
    private static final String EXTRA_NAME = "com.velberia.photomanager.extra.NAME";
    private static final String EXTRA_URL = "com.velberia.photomanager.extra.URL";
    public static final String EXTRA_PHOTO = "com.velberia.photomanager.extra.PHOTO";

    private DownloadSet mDownloadSet;
    private volatile boolean mStop = false;

    private Thread mDownloadThread;
    private Thread mUploadThread;
  

    /**
     * Starts this service to perform action Download with the given
     * parameters.
     */
    public static void startActionDownload(Context context, String name, String url) {
        Intent intent = new Intent(context, PhotoService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }

    /**
     * Starts this service to perform Upload with the given parameters.
     */
    public static void startActionUpload(Context context, String name, String url) {
        Intent intent = new Intent(context, PhotoService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }
    
    
    /**
     * Returns without starting the service if the context is null or no photo has this id; the
     * photo travels as the EXTRA_PHOTO parcelable that onStartCommand reads.
     */
    public static void startDownload(Context context, long photoId) {
        if (context == null) {
            return;
        }
       
        LogUtils.d(TAG, "startDownload: " + photoId);
        Intent intent = new Intent(context, PhotoService.class);
        Photo photo = Photo.restoreWithId(context, photoId);
        if (photo == null) {
            LogUtils.e(TAG, "Invalid photo: " + photoId);
            return;
        }
        
        String localUrl = Strings.nullToEmpty(photo.localUrl);
        if ((new File(localUrl)).exists()) {
            LogUtils.d(TAG, "photo " + photo.id
                    + "has already been downloaded!");
            return;
        }

        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_PHOTO, photo);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // DownloadComparator gives the priority-then-age order processQueue depends on; the worker
        // thread is named with TAG.
        mDownloadSet = new DownloadSet(mContext, new DownloadComparator());
        new Thread(this, TAG).start();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onChange matches by photo id, so sending the same photo twice does not queue it
            // twice.
            Photo photo = (Photo) intent.getParcelableExtra(EXTRA_PHOTO);
            Log.d(TAG, "onStartCommand: " + photo);
            mDownloadSet.onChange(this, photo);
        }

        // START_STICKY lets the system restart the service with a null intent, which the check
        // above skips.
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dispatches on the action to the name/url handlers.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_DOWNLOAD.equals(action)) {
            final String name = intent.getStringExtra(EXTRA_NAME);
            final String url = intent.getStringExtra(EXTRA_URL);
            handleActionDownload(name, url);
        } else if (ACTION_UPLOAD.equals(action)) {
            final String name = intent.getStringExtra(EXTRA_NAME);
            final String url = intent.getStringExtra(EXTRA_URL);
            handleActionUpload(name, url);
        }
    }

    /**
     * Handle action Download with the provided parameters.
     */
    private void handleActionDownload(String name, String url) {
           
    }

    /**
     * Handle action Upload with the provided parameters.
     */
    private void handleActionUpload(String name, String url) {
        // TODO: Handle action Upload
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void run() {
        mContext = this;
        // check download database
        Cursor c = getContentResolver().query(
            Photo.CONTENT_URI,
            Photo.CONTENT_PROJECTION,
            "status = ? ",
            new String [] { String.valueOf(1)},
            null);
        
        if (c != null) {
            Photo photo;
            try {
                while (c.moveToNext()) {
                    photo = new Photo();
                    photo.restore(c);
                    mDownloadSet.onChange(mContext, photo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        
        // A finished download does not call kick(), so after a wait the loop resumes on the next
        // onChange or when the thirty-minute timeout in lock() runs out.
        while (!mStop) {
            if (mStop) {
                break;
            }
            mDownloadSet.processQueue();
            if (mDownloadSet.isEmpty()) {
                // Reached only when the set and the in-progress map are both empty; the loop ends
                // and the service stops.
                stopSelf();
                break;
            } else {
                mDownloadSet.lock();
            }
        }   
    }
}
