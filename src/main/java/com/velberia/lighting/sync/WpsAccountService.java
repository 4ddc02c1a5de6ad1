/*
 * Lazily built singleton that wraps four Retrofit proxies of the same WpsAccountServiceInner
 * interface, each bound to its own base URL: the account server, the groups server, the Qiniu
 * upload host and the lighting host from Config.getHost. Each wrapper method picks the proxy whose
 * host serves that path. Synchronous wrappers return the proxy's result, or null after printing
 * the stack trace if the call throws. Callback wrappers hand the Callback to Retrofit, and only
 * exceptions thrown while starting the call are caught here.
 */
package com.velberia.lighting.sync;

import android.content.Context;

import com.velberia.lighting.model.Config;
import com.velberia.lighting.model.login.Result;
import com.squareup.okhttp.OkHttpClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class WpsAccountService {
    /**
     * WPS 账号相关
     */

    private WpsAccountServiceInner mAccountInner;
    private WpsAccountServiceInner mGroupInner;
    private WpsAccountServiceInner mQiNiuCloudInner;
    private WpsAccountServiceInner mLightingInner;
    /**
     * The single shared instance. The Context from the first getInstance call fixes the lighting
     * host, and later calls ignore their ctx.
     */
    public static WpsAccountService mInstance;

    /**
     * Synchronized so that two threads making the first call cannot each construct an instance and
     * build duplicate adapters.
     */
    public static synchronized WpsAccountService getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new WpsAccountService(ctx);
        }
        return mInstance;
    }

    private WpsAccountService(Context ctx) {
        // The endpoint is whatever Config.server returns for this URL. The same pattern serves the
        // groups and Qiniu adapters below.
        RestAdapter restAdapter = providesRestAdapter(Config.server("https://account.vendor.example"));
        mAccountInner = restAdapter.create(WpsAccountServiceInner.class);

        RestAdapter pushTokenAdapter = providesRestAdapter(Config.server("https://groups.vendor.example"));
        mGroupInner = pushTokenAdapter.create(WpsAccountServiceInner.class);

        RestAdapter qiNiuAdapter = providesRestAdapter(Config.server("https://upload.qiniu.com"));
        mQiNiuCloudInner = qiNiuAdapter.create(WpsAccountServiceInner.class);

        // The lighting host is read only once, here, so a later change to Config.getHost does not
        // reach this instance.
        RestAdapter lightingHostAdapter = providesRestAdapter(Config.getHost(ctx));
        mLightingInner = lightingHostAdapter.create(WpsAccountServiceInner.class);
    }

    /**
     * Builds a new OkHttpClient for each adapter, so each of the four hosts gets its own client
     * and connection pool.
     */
    public RestAdapter providesRestAdapter(String host) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // 60 * 1 gives 60-second read and connect timeouts.
        okHttpClient.setReadTimeout(60 * 1, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60 * 1, TimeUnit.SECONDS);
        return new RestAdapter.Builder().setEndpoint(host)
                .setClient(new OkClient(okHttpClient))
                .build();
    }

    /**
     * Runs on the calling thread and blocks until the reply. Any failure Retrofit raises as an
     * exception, such as a network error or a non-2xx status, returns null, so callers must
     * null-check.
     */
    public WpsSessionIdResult getWpsSessionId(String randCode, String Authorization, String dateHeader, String XMd5, String contentType) {
        WpsSessionIdResult temp = null;
        try {
            temp = mAccountInner.getWpsSessionId(randCode, Authorization, dateHeader, XMd5, contentType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * The map entries are sent as query parameters of the POST to /api/oauth/mobile. Null is
     * returned on any thrown failure.
     */
    public WpsSessionIdResult getWpsSessionIdThroughThirdParty(Map<String, Object> maps, String Authorization, String dateHeader, String XMd5, String contentType) {
        WpsSessionIdResult temp = null;
        try {
            temp = mAccountInner.getWpsSessionIdThroughThirdParty(maps, Authorization, dateHeader, XMd5, contentType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * The session is passed as the raw cookie header to the groups host.
     */
    public GroupInfo getGroups(String cookie) {
        GroupInfo temp = null;
        try {
            temp = mGroupInner.getGroups(cookie);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    public GroupUserInfo getGroupMembers(String groupId, String cookie) {
        GroupUserInfo temp = null;
        try {
            temp = mGroupInner.getGroupMembers(groupId, cookie);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * The JSON is sent as its toString text. A null jsonObject throws inside the try and is
     * swallowed, so cb is never called in that case.
     */
    public void updateUser(JSONObject jsonObject, String userid, String Authorization, String dateHeader, String XMd5, String contentType, Callback<WpsResponse> cb) {
        try {
            mAccountInner.updateUser(new TypedString(jsonObject.toString()), userid, Authorization, dateHeader, XMd5, contentType, cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getUpAvatarToken(String userid, String Authorization, String dateHeader, String XMd5, String contentType, Callback<GetWpsAvatarTokenResponse> cb) {
        try {
            mAccountInner.getUpAvatarToken(userid, Authorization, dateHeader, XMd5, contentType, cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes to the Qiniu proxy as a multipart upload of the file plus the token obtained from
     * getUpAvatarToken.
     */
    public void uploadPicToQiNiu(TypedFile imageFile, String picToken, Callback<QiniuUploadResponse> cb) {
        try {
            mQiNiuCloudInner.uploadPicToQiNiu(imageFile, picToken, cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getWpsUserInfo(String userid, String Authorization, String dateHeader, String XMd5, String contentType, Callback<WpsUserInfo> cb) {
        try {
            mAccountInner.getWpsUserInfo(userid, Authorization, dateHeader, XMd5, contentType, cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the lighting-host proxy. The code is added as its own query parameter next to the map
     * entries.
     */
    public void getWeChatAccessToken(Map<String, Object> maps, String code, Callback<Result<WeChatGetAccessTokenRes>> cb) {
        try {
            mLightingInner.getWeChatAccessToken(maps, code, cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameters travel only in the query map, and the request body is a fixed constant.
     */
    public void getCompanyInfo(Map<String, Object> map, Callback<Result<WpsCompanyInfo>> cb) {
        try {
            mLightingInner.getCompanyInfo(map, "", cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
