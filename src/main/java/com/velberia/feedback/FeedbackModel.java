/*
 * Runs the feedback conversation. It stores messages through FeedbackDBOperator and posts them to
 * the feedback URL through KingsoftHttpUtils, then fetches the service's replies into the same
 * table. Network work and most database writes run in submit order on one background thread. The
 * exception is the insert of new messages, which sendMessageAsync does on the caller's thread.
 * Update and compression listeners are posted to the main thread. One instance, made from the
 * application context, holds the executor, so ordering holds across all screens.
 */
package com.velberia.feedback;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;

import com.velberia.email.statistics.AppDeviceInfo;
import com.velberia.email.statistics.KingsoftHttpUtils;
import com.velberia.email.statistics.URLMap;
import com.velberia.logger.LogUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The feedback conversation: messages kept in the feedback table, sent to and fetched from the
 * feedback URL of URLMap. Work runs on one background thread; listeners are called on the main
 * thread.
 */
public class FeedbackModel {
    private static final String TAG = "FeedbackModel";
    /**
     * The longest side, in pixels, that a compressed picture may keep.
     */
    private static final int PREVIEW_MAX_SIDE = 1024;
    private static FeedbackModel sInstance;

    public interface OnMessageUpdateListener {
        void onMessageUpdate();
    }

    public interface OnCompressCompletedListener {
        void onCompressCompleted(List<FeedbackImage> images);
    }

    public interface OnCheckMessageListener {
        void onCheckResult(boolean hasNewMessage);
    }

    private final Context mContext;
    private final FeedbackDBOperator mDBOperator;
    /**
     * A single thread, so a send, a fetch and a delete never overlap, and each runs in the order
     * it was queued.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private FeedbackModel(Context context) {
        mContext = context.getApplicationContext();
        mDBOperator = new FeedbackDBOperator(mContext);
    }

    public static synchronized FeedbackModel getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FeedbackModel(context);
        }
        return sInstance;
    }

    public Cursor queryAllMessages() {
        return mDBOperator.queryAll();
    }

    /**
     * Also clears a static unread flag in FeedbackController, so that flag and the table agree
     * after this call.
     */
    public void markAllMessageRead() {
        mDBOperator.markAllRead();
        FeedbackController.sHasUnreadFeedback = false;
    }

    /**
     * New messages (resend false) are stored first; each is then posted, and the answers are
     * fetched.
     */
    public void sendMessageAsync(final List<FeedbackMessage> messages, final OnMessageUpdateListener listener,
                                 final boolean resend, final String account, final String allAccounts) {
        // New messages are inserted on the caller's thread before the task is queued. That gives
        // each one an id, so the update in sendMessage can find its row. With resend true the rows
        // are assumed to exist already.
        if (!resend) {
            for (FeedbackMessage message : messages) {
                message.sendstate = FeedbackMessage.SendState.Unsend;
                mDBOperator.insert(message);
            }
            // The listener sees the new messages as unsent before any network work starts.
            notifyUpdate(listener);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (FeedbackMessage message : messages) {
                    sendMessage(message, account, allAccounts);
                }
                // After the sends, the replies are fetched in the same task, and the listener is
                // told once at the end.
                fetchMessages();
                notifyUpdate(listener);
            }
        });
    }

    /**
     * Posts one message with the shared fields plus account and date. An image is sent
     * Base64-encoded from its preview file, and text is sent as it is.
     */
    private void sendMessage(FeedbackMessage message, String account, String allAccounts) {
        List<NameValuePair> params = buildParams("send");
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("accounts", allAccounts));
        params.add(new BasicNameValuePair("dateline", String.valueOf(message.dateline.getTime())));
        if (message.type == FeedbackMessage.Type.Image) {
            byte[] data = readFile(message.previewImagePath);
            // If the preview can't be read, nothing is posted and the message stays Unsend in the
            // table.
            if (data == null) {
                return;
            }
            params.add(new BasicNameValuePair("type", "image"));
            params.add(new BasicNameValuePair("image", Base64.encodeToString(data, Base64.NO_WRAP)));
        } else {
            params.add(new BasicNameValuePair("type", "text"));
            params.add(new BasicNameValuePair("content", message.content));
        }
        JSONObject answer = post(params);
        if (answer != null) {
            // Storing the server id here means a later fetch that returns the same id is skipped
            // by the unique column.
            message.serverId = answer.optString("id", null);
            message.sendstate = FeedbackMessage.SendState.Send;
            mDBOperator.update(message);
        }
    }

    /**
     * Stores the service's messages that are not kept yet, unread, with their pictures.
     */
    private void fetchMessages() {
        // Any failure in the request, or an answer without a "messages" array, stores nothing.
        JSONObject answer = post(buildParams("fetch"));
        JSONArray items = answer == null ? null : answer.optJSONArray("messages");
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            FeedbackMessage message = new FeedbackMessage();
            // optString gives "" when "id" is missing. The first such item is stored with "";
            // later ones clash with it and are skipped.
            message.serverId = item.optString("id");
            message.role = FeedbackMessage.Role.ServerSide;
            message.sendstate = FeedbackMessage.SendState.Send;
            message.read = false;
            // The server's time in milliseconds, or the current time when it gives none.
            message.dateline = new Date(item.optLong("dateline", System.currentTimeMillis()));
            if ("image".equals(item.optString("type"))) {
                message.type = FeedbackMessage.Type.Image;
                message.imageUrl = item.optString("url");
            } else {
                message.content = item.optString("content");
            }
            // insert returns true only for a row that was not stored before, so each picture is
            // downloaded once. The id it sets is used in the file name.
            if (mDBOperator.insert(message) && message.type == FeedbackMessage.Type.Image) {
                downloadImage(message, mDBOperator);
            }
        }
    }

    public void checkMessagesAsync(final FragmentActivity activity, final OnCheckMessageListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetchMessages();
                // Read after the fetch, so new server messages are counted.
                final boolean hasUnread = mDBOperator.hasUnread();
                // The result goes through the activity, not through mHandler.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCheckResult(hasUnread);
                    }
                });
            }
        });
    }

    public void downloadImage(final List<FeedbackMessage> messages, final OnMessageUpdateListener listener,
                              Context context, final FeedbackDBOperator operator) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (FeedbackMessage message : messages) {
                    downloadImage(message, operator);
                }
                notifyUpdate(listener);
            }
        });
    }

    /**
     * Saves the picture as server_<row id>.jpg under the feedback folder. Both paths then point to
     * that file and the row is updated. With no URL, a status other than 200 or an error, the
     * paths stay as they were.
     */
    private void downloadImage(FeedbackMessage message, FeedbackDBOperator operator) {
        if (TextUtils.isEmpty(message.imageUrl)) {
            return;
        }
        File file = new File(getImageDir(), "server_" + message.id + ".jpg");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(message.imageUrl).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    // Both streams are closed even when the copy fails halfway.
                    out.close();
                }
            } finally {
                in.close();
            }
            message.rawImagePath = file.getAbsolutePath();
            message.previewImagePath = file.getAbsolutePath();
            operator.update(message);
        } catch (Exception e) {
            LogUtils.w(TAG, "image download failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void deleteAllMessageAsync(final OnMessageUpdateListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDBOperator.deleteAll();
                notifyUpdate(listener);
            }
        });
    }

    public void praiseMessageAsync(final FeedbackMessage message, final OnMessageUpdateListener listener,
                                   final String account, final String allAccounts) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = buildParams("praise");
                params.add(new BasicNameValuePair("account", account));
                params.add(new BasicNameValuePair("accounts", allAccounts));
                params.add(new BasicNameValuePair("id", message.serverId));
                // The state is changed and the listener told only when the server answered; on
                // failure nothing changes and no callback comes.
                if (post(params) != null) {
                    message.praiseState = FeedbackMessage.PraiseState.Praised;
                    mDBOperator.update(message);
                    notifyUpdate(listener);
                }
            }
        });
    }

    /**
     * Writes a copy of each picture, at most PREVIEW_MAX_SIDE on its longer side, into imageList.
     */
    public void compressImageAsync(final List<String> imagePathList, final List<FeedbackImage> imageList,
                                   final OnCompressCompletedListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String path : imagePathList) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the size. If that fails, outWidth and outHeight
                    // are -1, the loop below does not run, and the full decode returns null.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 1;
                    // The sample size doubles until the longer side fits. For 4000×3000: 4000 >
                    // 1024 at 1, 2000 > 1024 at 2, 1000 at 4 stops, giving about 1000×750.
                    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > PREVIEW_MAX_SIDE) {
                        options.inSampleSize *= 2;
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    if (bitmap == null) {
                        continue;
                    }
                    // The time plus the number of pictures already done keeps names apart within
                    // one run.
                    File preview = new File(getImageDir(), "preview_" + System.currentTimeMillis() + "_"
                            + imageList.size() + ".jpg");
                    try {
                        OutputStream out = new FileOutputStream(preview);
                        try {
                            // JPEG at quality 80; the original file is not changed.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        } finally {
                            out.close();
                        }
                        // Only pictures whose copy was written are added, so the list can be
                        // shorter than the paths given.
                        imageList.add(new FeedbackImage(path, preview.getAbsolutePath()));
                    } catch (Exception e) {
                        LogUtils.w(TAG, "compress failed: " + e);
                    }
                    bitmap.recycle();
                }
                // The listener gets the same list object the caller passed in.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompressCompleted(imageList);
                    }
                });
            }
        });
    }

    private File getImageDir() {
        File dir = new File(mContext.getFilesDir(), "feedback");
        // Creates the folder if needed on every call; the result is not checked.
        dir.mkdirs();
        return dir;
    }

    /**
     * Fields sent with every request: the action, device id, app version name and channel.
     */
    private List<NameValuePair> buildParams(String action) {
        AppDeviceInfo deviceInfo = AppDeviceInfo.getTheAppDeviceInfo(mContext);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("action", action));
        params.add(new BasicNameValuePair("deviceId", deviceInfo.getDeviceID()));
        params.add(new BasicNameValuePair("versionName", deviceInfo.getAppVersionName()));
        params.add(new BasicNameValuePair("channel", deviceInfo.getAppChannelName()));
        return params;
    }

    /**
     * The server's JSON answer, or null when the request failed.
     */
    private JSONObject post(List<NameValuePair> params) {
        // Every request goes to the same feedback URL, and only the action field tells them apart.
        String result = KingsoftHttpUtils.getInstance(mContext).sentHttpPostRequest(
                URLMap.getFeedBackUrl(mContext), params);
        if (KingsoftHttpUtils.isErrorResult(result)) {
            return null;
        }
        try {
            // A reply that is not a JSON object is logged and treated like a failed request.
            return new JSONObject(result);
        } catch (Exception e) {
            LogUtils.w(TAG, "bad feedback answer: " + result);
            return null;
        }
    }

    private static byte[] readFile(String path) {
        try {
            File file = new File(path);
            // The buffer is sized from the file length, read once before reading starts.
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            int read = 0;
            while (read < data.length) {
                int len = in.read(data, read, data.length - read);
                // Stops early if the file ends before the expected length.
                if (len == -1) {
                    break;
                }
                read += len;
            }
            in.close();
            return data;
        } catch (Exception e) {
            LogUtils.w(TAG, "can't read " + path + ": " + e);
            return null;
        }
    }

    private void notifyUpdate(final OnMessageUpdateListener listener) {
        // A null listener is allowed and means no one is told.
        if (listener == null) {
            return;
        }
        // Always posted, even from the main thread, so the listener runs after the current work is
        // done.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMessageUpdate();
            }
        });
    }
}
