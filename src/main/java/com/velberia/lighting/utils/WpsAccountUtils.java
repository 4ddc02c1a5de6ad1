/*
 * Builds signed JSON requests to an account server and runs them off the calling thread. Each
 * signature is a SHA-1 over an app secret, the hex MD5 of the request body, the content type and a
 * GMT date, formatted as "apiType:appId:hex". updateWpsInfo and getThirdPartyLoginSessionId turn a
 * map into a JSON body, sign it, and set the Authorization, DATE, Content-Md5 and content-type
 * headers. They then execute the request on a new single-use HttpClient and report the response
 * body through WpsCallBack. getSessionId instead signs the request path and passes the signed
 * values to WpsAccountService on the caller's thread. The remaining helpers only build URL or path
 * strings for user endpoints.
 */
package com.velberia.lighting.utils;

import com.velberia.lighting.model.Config;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velberia.lighting.sync.WpsAccountService;
import com.velberia.lighting.sync.WpsSessionIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WpsAccountUtils {

    /**
     * Both callbacks run on the worker thread started by the request methods, not on the caller's
     * thread. onSuccess receives the body of a 2xx response; onFailed receives either the body of
     * any other status or an exception's toString().
     */
    public interface WpsCallBack {

        void onSuccess(String response);

        void onFailed(String error);

    }

    /**
     * Uses Locale.US so day and month names stay English whatever the device locale, and forces
     * GMT to match the literal suffix. The exact string returned must go into the DATE header,
     * because the same value is hashed into the signature.
     */
    public static String getAuthorizationDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = simpleDateFormat.format(new Date());
        return date;
    }

    public static String getAuthorizationContentType() {
        return "application/json";
    }

    /**
     * Yields 32 lowercase hex characters. It returns null instead of throwing if hashing fails; a
     * null content, for example, raises an exception inside the try.
     */
    public static String getAuthorizationContentMd5(String content) {
        String contentMd5 = null;
        try {
            MessageDigest contentMd5Digest = MessageDigest.getInstance("md5");
            contentMd5Digest.update(content.getBytes("utf-8"));
            contentMd5 = toHexString(contentMd5Digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentMd5;
    }

    /**
     * Fills in the fixed app id, the api type "WPS-2" and the app secret, so callers only supply
     * the values that change per request.
     */
    public static String genAuthorization(String contentMd5, String contentType, String date) throws Exception {
        return genAuthorization("YOUR_APP_ID", "WPS-2", "YOUR_APP_SECRET", contentMd5, contentType, date);
    }

    /**
     * The four values are fed to one SHA-1 digest with no separators, which is the same as hashing
     * their concatenation. For example, "WPS-2" and id "X" give "WPS-2:X:" plus 40 hex characters.
     * A null argument throws a NullPointerException, which the request methods catch and report
     * through onFailed.
     */
    public static String genAuthorization(String appId, String apiType, String appSecret, String contentMd5, String contentType, String date) throws Exception {
        MessageDigest signMessageDigest = MessageDigest.getInstance("sha1");
        signMessageDigest.update(appSecret.getBytes("UTF-8"));
        signMessageDigest.update(contentMd5.getBytes("UTF-8"));
        signMessageDigest.update(contentType.getBytes("UTF-8"));
        signMessageDigest.update(date.getBytes("UTF-8"));
        String signature = toHexString(signMessageDigest.digest());

        StringBuilder authorization = new StringBuilder();
        authorization.append(apiType)
                .append(":")
                .append(appId)
                .append(":")
                .append(signature);
        return authorization.toString();
    }

    /**
     * Gives the same hex MD5 as getAuthorizationContentMd5, but pads each byte by hand and returns
     * "" rather than null on failure.
     */
    public static String getMD5(String info) {
        String csDesMd5 = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("utf-8"));
            byte[] encryption = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // Integer.toHexString drops leading zeros, so byte 0x0a becomes "a" (length 1) and
                // is padded to "0a" to keep two characters per byte.
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(
                            Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            csDesMd5 = strBuf.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return csDesMd5;
    }

    /**
     * Always returns exactly two lowercase characters per byte, and an empty array gives "".
     */
    public static String toHexString(byte[] bytes) {
        final char[] HEXDIGITS = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        char[] buf = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // The byte is sign-extended into an int, so the & 0xf mask on each nibble is what
            // keeps the index in range. For byte 0xff, b is -1, b >>> 4 is 0x0fffffff, and masking
            // gives 15, so the output is "ff".
            int b = bytes[i];
            buf[i * 2] = HEXDIGITS[b >>> 4 & 0xf];
            buf[i * 2 + 1] = HEXDIGITS[b & 0xf];
        }
        return new String(buf);
    }

    /**
     * Feeds the strings into one digest in array order, encoding each with the given charset name.
     * The result equals the hex hash of their concatenation.
     */
    public static String digest(String algorithm, String encoded, String[] strings) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest contentMd5Digest = MessageDigest.getInstance(algorithm);
        for (String s : strings) {
            contentMd5Digest.update(s.getBytes(encoded));
        }
        byte[] bytes = contentMd5Digest.digest();
        return toHexString(bytes);
    }

    /**
     * Allows a 2 s connect timeout and a 5 s read timeout, with an 8 KiB socket buffer. Returns
     * null if construction throws. Each request method builds its own client and shuts its
     * connection manager down afterwards, so no client is shared between calls.
     */
    private static HttpClient getClient()
    {
        HttpClient client = null;
        try{
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 2000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            HttpConnectionParams.setSocketBufferSize(params, 8192);

            PlainSocketFactory plainSocketFactory = new PlainSocketFactory();
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory((KeyStore) null);
            // The browser-compatible verifier lets a wildcard certificate name match host names at
            // any subdomain depth.
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", plainSocketFactory, 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));

            // ThreadSafeClientConnManager is the connection manager that the finally blocks shut
            // down.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return client;
    }

    /**
     * Returns at once; all network work runs on a new thread. If context is null, or there is no
     * available active network, nothing is sent and neither callback fires.
     */
    public static void updateWpsInfo(final Context context, final String uri, final HashMap<String,String> infos, final WpsCallBack call, final int requestType){
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpResponse response = null;
                if (context !=null ) {
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                    HttpClient client =  getClient();
                    if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                        try {
                            // requestType 1 为 POST，其余为 PUT
                            HttpEntityEnclosingRequestBase request;
                            if (requestType == 1) {
                                 request = new HttpPost(uri);
                            } else {
                                 request = new HttpPut(uri);
                            }

                            // Keys come out in HashMap iteration order, not insertion order. This
                            // is harmless because the signature is computed from the serialized
                            // body actually sent.
                            JSONObject jsonObj = new JSONObject();
                            for (Map.Entry<String, String> item : infos.entrySet()) {
                                jsonObj.put(item.getKey(), item.getValue());
                            }
                            StringEntity s = new StringEntity(jsonObj.toString(), "UTF-8");
                            request.setEntity(s);
                            // The body is read back from the request so that the MD5 covers
                            // exactly the UTF-8 bytes that will be transmitted. StringEntity is
                            // repeatable, so getContentMd5 can read it without using it up.
                            HttpEntity postEntity = request.getEntity();

                            String contentType = getAuthorizationContentType();
                            // The date is captured once and used both in the signature and in the
                            // DATE header, so the two cannot differ by a second.
                            String date = getAuthorizationDate();
                            String contentMd5 = getContentMd5(postEntity);
                            String authorization = genAuthorization(contentMd5, contentType, date);

                            request.setHeader("Authorization", authorization);
                            request.setHeader("DATE", date);
                            request.setHeader("Content-Md5", contentMd5);
                            request.setHeader("content-type", contentType);

                             response = client.execute(request);
                            int statusCode = response.getStatusLine().getStatusCode();
                            String entity = getStringFromResponse(response);
                            // Integer division accepts the whole 200–299 range: 204 / 100 is 2 and
                            // goes to onSuccess, while 304 / 100 is 3 and goes to onFailed.
                            if (statusCode / 100 == 2) {
                                if (call != null) {
                                    call.onSuccess(entity);
                                }
                            } else {
                                if (call != null) {
                                    call.onFailed(entity);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            if (call != null) {
                                call.onFailed(e.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (call != null) {
                                call.onFailed(e.toString());
                            }
                        }finally {
                            // Shutting down the manager closes the connections this single-use
                            // client opened. It runs after either callback or the error path.
                            ClientConnectionManager clientConnectionManager =client.getConnectionManager();
                            if (clientConnectionManager !=null) {
                                clientConnectionManager.shutdown();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Joins lines with their terminators removed, so a multi-line body comes back as one line.
     * Bytes are decoded with the platform default charset. An empty body gives "", and any
     * failure, such as a null entity, gives null.
     */
    private static String getStringFromResponse(HttpResponse response){
        String result = null;
        try {
            HttpEntity httpEntity = response.getEntity();
            InputStream in = httpEntity.getContent();

            BufferedReader aud = new BufferedReader(new InputStreamReader(in));
            String one;
            result = "";
            while ((one = aud.readLine()) != null) {
                result += one;
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Unlike updateWpsInfo, this does no context or network check and always POSTs. Values may be
     * any objects JSONObject.put accepts, so nested data can be sent.
     */
    public static void getThirdPartyLoginSessionId(final Context context, final Map<String,Object> infos, final WpsCallBack call){
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpResponse response = null;
                HttpClient client =  getClient();
                try {
                    StringBuilder uriBuilder = new StringBuilder();
                    uriBuilder.append(Config.server("https://account.wps.cn"));
                    uriBuilder.append("/api/oauth/mobile");
                    String uri = uriBuilder.toString();

                   // The body is built, hashed, signed and given headers in the same order as in
                   // updateWpsInfo.
                   HttpEntityEnclosingRequestBase request = new HttpPost(uri);
                    JSONObject jsonObj = new JSONObject();
                    for (Map.Entry<String, Object> item : infos.entrySet()) {
                        jsonObj.put(item.getKey(), item.getValue());
                    }
                    StringEntity s = new StringEntity(jsonObj.toString(), "UTF-8");
                    request.setEntity(s);
                    HttpEntity postEntity = request.getEntity();

                    String contentType = getAuthorizationContentType();
                    String date = getAuthorizationDate();
                    String contentMd5 = getContentMd5(postEntity);
                    String authorization = genAuthorization(contentMd5, contentType, date);

                    request.setHeader("Authorization", authorization);
                    request.setHeader("DATE", date);
                    request.setHeader("Content-Md5", contentMd5);
                    request.setHeader("content-type", contentType);

                    response = client.execute(request);
                    int statusCode = response.getStatusLine().getStatusCode();
                    String entity = getStringFromResponse(response);

                    if (statusCode / 100 == 2) {
                        if (call != null) {
                            call.onSuccess(entity);
                        }
                    } else {
                        if (call != null) {
                            call.onFailed(entity);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (call != null) {
                        call.onFailed(e.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (call != null) {
                        call.onFailed(e.toString());
                    }
                }finally {
                    ClientConnectionManager clientConnectionManager = client.getConnectionManager();
                    if (clientConnectionManager !=null) {
                        clientConnectionManager.shutdown();
                    }
                }
            }
        }).start();
    }

    /**
     * Runs synchronously on the calling thread and returns null if any step throws. No request
     * body is built here; the content MD5 is taken over the path string instead.
     */
    public static WpsSessionIdResult getSessionId(Context context,String wpsSessionExchangeCode){
        WpsSessionIdResult wpsSessionIdResult = null;
        try {
            StringBuilder uriBuilder = new StringBuilder();
            // The exchange code is appended as is, without URL encoding; a null code becomes the
            // text "null".
            uriBuilder.append("/api/session/exchange/").append(wpsSessionExchangeCode);
            String uri = uriBuilder.toString();

            MessageDigest contentMd5Digest = MessageDigest.getInstance("md5");
            contentMd5Digest.update(uri.getBytes("utf-8"));
            String contentMd5 = toHexString(contentMd5Digest.digest());
            // Builds the same GMT date format as getAuthorizationDate, inline.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = simpleDateFormat.format(new Date());
            String contentType = "application/json";
            String authorization = genAuthorization("YOUR_APP_ID", "WPS-2", "YOUR_APP_SECRET", contentMd5, contentType, date);
            WpsAccountService wpsAccountService = WpsAccountService.getInstance(context);
            // The same date and MD5 values that went into the signature are passed along, so the
            // service can send them as matching headers.
            wpsSessionIdResult = wpsAccountService.getWpsSessionId(wpsSessionExchangeCode, authorization, date, contentMd5, contentType);
        }catch(Exception e) {
            e.printStackTrace();
            return wpsSessionIdResult;
        }
        return wpsSessionIdResult;
    }


    /**
     * Only repeatable entities are read, so hashing never uses up a one-shot stream. A null or
     * non-repeatable entity yields null, and genAuthorization then throws when given it.
     */
    private static String getContentMd5(HttpEntity postEntity){
        String contentMd5 = null;
        if (postEntity != null && postEntity.isRepeatable()) {
            try {
                byte[] bytes = EntityUtils.toByteArray(postEntity);
                // The bytes are decoded as UTF-8 and then re-encoded as UTF-8 inside
                // getAuthorizationContentMd5, so the hash covers the same bytes for valid UTF-8
                // input.
                contentMd5 = getAuthorizationContentMd5(new String(bytes, "utf-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return contentMd5;
    }


    /**
     * Returns an absolute URL built from the Config.server value, suitable for passing as the uri
     * argument of updateWpsInfo.
     */
    public static String getUpdateUserUri(String userId){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Config.server("https://account.wps.cn")).append("/api/user/").append(userId);
        return stringBuilder.toString();
    }

    /**
     * Returns only a path with no server prefix. The placeholder here is "{:userid}", with a
     * colon.
     */
    public static String getUploadAvatarToken(String userid){
        String vauleString = "/api/user/{:userid}/avatar/uptoken" ;
        vauleString = vauleString.replace("{:userid}", userid);
        return vauleString;
    }

    /**
     * The placeholder here is "{userid}", without the colon used by the other templates, and only
     * the path is returned.
     */
    public static String getUserInfoUri(String userid){
        String vauleString = "/api/user/{userid}";
        vauleString = vauleString.replace("{userid}", userid);
        return vauleString;
    }

    /**
     * Builds the absolute URL first and then replaces the "{:userid}" placeholder. That
     * replacement would also alter the server prefix if the prefix contained the placeholder.
     */
    public static String getUpdateAvatarInfoUri(String userid){
        String vauleString = Config.server("https://account.wps.cn") + "/api/user/{:userid}/avatar";
        vauleString = vauleString.replace("{:userid}", userid);
        return vauleString;
    }

}
