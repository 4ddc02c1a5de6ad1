// Stand-in for the IM SDK's EMChatManager (the SDK is not served): downloads a chat file over HTTP
// into its local path, and tells silent messages apart.
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class EMChatManager {
    /** Message attribute that marks a message as silent: it raises no notification. */
    public static final String ATTR_SILENT = "silent";

    private static final EMChatManager sInstance = new EMChatManager();

    public static EMChatManager getInstance() {
        return sInstance;
    }

    public boolean isSlientMessage(EMMessage message) {
        return message.getBooleanAttribute(ATTR_SILENT, false);
    }

    /**
     * Fetches remoteUrl with the given headers into localPath on a worker thread; the callback runs
     * on that thread: onProgress in percent, then onSuccess, or onError with the HTTP status (or -1)
     * and a message.
     */
    public void downloadFile(final String remoteUrl, final String localPath,
                             final Map<String, String> headers, final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(remoteUrl).openConnection();
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    int status = conn.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        callback.onError(status, conn.getResponseMessage());
                        return;
                    }
                    long total = conn.getContentLength();
                    File file = new File(localPath);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                callback.onProgress((int) (done * 100 / total), null);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onError(-1, String.valueOf(e.getMessage()));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
