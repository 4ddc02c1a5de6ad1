/*
 * Sends a list of name/value pairs as a URL-encoded POST body and reads the whole reply as a UTF-8
 * string. Any failure ends in null: a network error, a timeout or a status other than 200.
 * isErrorResult is the matching check, and it treats an empty body the same way. The connection is
 * closed in every case.
 */
package com.velberia.email.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.velberia.logger.LogUtils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Form POSTs to the statistics, upgrade and feedback servers over HttpURLConnection.
 */
public class KingsoftHttpUtils {
    private static final String TAG = "KingsoftHttpUtils";
    /**
     * 15 seconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT = 15 * 1000;
    private static KingsoftHttpUtils sInstance;

    private KingsoftHttpUtils() {
    }

    public static synchronized KingsoftHttpUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KingsoftHttpUtils();
        }
        return sInstance;
    }

    /**
     * Sends the pairs URL-encoded and returns the response body, or null on a network error or a
     * status other than 200.
     */
    public String sentHttpPostRequest(String url, List<NameValuePair> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined as name=value with '&' between them; a null value is sent as an
            // empty one. For example ("a","x y") and ("b",null) become "a=x+y&b=".
            for (NameValuePair pair : params) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Output must be enabled before getOutputStream, or the body can't be written.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Writing the body sends the request, so it has to be done before the response code is
            // read.
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtils.w(TAG, "post " + url + " failed: " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // The body is read in 4 KB chunks until end of stream and collected in memory, so the
            // whole reply is held at once.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (Exception e) {
            LogUtils.w(TAG, "post " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on success, on a bad status and on an exception alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * True for null, which is every failure, and also for an empty body that came with status 200.
     */
    public static boolean isErrorResult(String result) {
        return TextUtils.isEmpty(result);
    }
}
