/*
 * Downloads the first given URL on a background thread with OkHttp into the external cache
 * directory, then reports the resulting file through a Retrofit Callback. doInBackground stores
 * the target file and URL in fields that onPostExecute reads afterwards. The byte count returned
 * by doInBackground decides whether success or failure is reported.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import retrofit.Callback;

public class DownloadFileTask extends AsyncTask<URL, Integer, Long> {

    private File mFile;
    private String mUrl;
    private Context mContext;
    private Callback<File> mCallBack;

    public DownloadFileTask(Context context, Callback<File> callback) {
        mContext = context;
        mCallBack = callback;
    }

    protected Long doInBackground(URL... urls) {

        OkHttpClient client = new OkHttpClient();
        long totalSize = 0;

        if (urls != null && urls.length != 0) {
            mUrl = urls[0].toString();
            Request request = new Request.Builder()
                    .url(mUrl)
                    .build();

            InputStream bufferInputStream = null;
            FileOutputStream output = null;

            // The file is named after the URL's hashCode, so repeating the same URL writes to the
            // same cache file and overwrites the earlier download.
            mFile = new File(mContext.getExternalCacheDir(), String.valueOf(mUrl.hashCode()));
            try {
                Response response = client.newCall(request).execute();
                // The body stream is taken before the status check, so the finally block closes it
                // even when a non-success status raises the IOException.
                bufferInputStream = response.body().byteStream();
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected response " + response.code());
                }
                output = new FileOutputStream(mFile);
                byte[] data = new byte[16*1024];
                int count;
                // Copies in 16 KB chunks; read returns -1 at the end of the stream, which ends the
                // loop, and totalSize accumulates the bytes written.
                while ((count = bufferInputStream.read(data)) > 0) {
                    output.write(data, 0, count);
                    totalSize += count;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Resetting the count to zero makes onPostExecute report failure even if part of
                // the file was already written.
                totalSize = 0;
            } finally {
                if (bufferInputStream != null) {
                    try {
                        bufferInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Returns 0 when there is no URL, when the request or a read fails, or when the body is
        // empty.
        return totalSize;
    }

    protected void onPostExecute(Long result) {
        if (mCallBack != null) {
            // Success needs both a nonzero byte count and an existing file; failure is reported
            // with a null error.
            if (result != 0 && mFile != null && mFile.exists()) {
                mCallBack.success(mFile, null);
            } else {
                mCallBack.failure(null);
            }
        }
    }
}
