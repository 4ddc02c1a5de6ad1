/*
 * Wraps a Retrofit-generated UserServiceInner behind plain methods, building it once in the
 * constructor from the endpoint URL. Most methods forward their arguments unchanged.
 * getVerifyCode, login, logout and uploadAvatar check their inputs first; when a required value is
 * missing they log a warning and return without sending any request, so the callback is never
 * invoked. syncOperations and pullLatestShareList catch exceptions thrown while dispatching and
 * only log them. The blocking methods do their network I/O on the calling thread, so they must be
 * called off the Android main thread.
 */
package com.velberia.lighting.model.login;

import android.text.TextUtils;

import com.velberia.lighting.sync.Operation;
import com.velberia.lighting.sync.ShareTaskResponse;
import com.velberia.logger.LogUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public class UserServiceProxy {
    private final static String TAG = "UserServiceProxy";
    /**
     * The Retrofit proxy used by every call; it is assigned once, in the constructor.
     */
    private UserServiceInner mInner;
    private String url;

    public UserServiceProxy(String url) {
        // Every relative path in UserServiceInner is appended to this base URL. No converter,
        // client or executor is set, so Retrofit's defaults apply.
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(url).build();
        mInner = adapter.create(UserServiceInner.class);
    }

    public Result<LoginInfo> getLoginInfo(String code) throws Exception {
        // The empty string fills the placeholder body parameter of the POST.
        return mInner.getLoginInfo(code, "");
    }

    public Result<UserInfo> getLoginUserInfo(String token, String server_id) 
        throws Exception {
        return mInner.getLoginUserInfo(token, server_id);
    }

    public void getVerifyCode(Map<String, Object> parameters, final Callback<Result<Object>> cb) {
        // An empty map is rejected just like a null one, and the caller learns of the rejection
        // only through the log.
        if (parameters == null || parameters.isEmpty() || cb == null) {
            LogUtils.w(TAG, "getVerifyCode parameters failed!");
            return;
        }
        
        mInner.getVerifyCode(parameters, cb);
    }

    public void login(@QueryMap Map<String, Object> parameters,
        final Callback<Result<LoginInfo>> cb) {
        // Precondition: parameters must be non-null and hold a "phone" entry, because toString
        // runs before the emptiness check. A "verify_code" value must be a String, or the cast
        // throws ClassCastException.
        String phone = parameters.get("phone").toString();
        String verifyCode = (String) parameters.get("verify_code");
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(verifyCode) || cb == null) {
            LogUtils.w(TAG, "login parameters failed!");
            return;
        }
        
        mInner.login(parameters, cb);
    }

    public void logout(String token, final Callback<Result<Object>> cb) {
        // An empty token or a null callback stops the call here; otherwise the server receives the
        // token as a query parameter.
        if (TextUtils.isEmpty(token) || cb == null) {
            LogUtils.w(TAG, "logout parameter failed!");
            return;
        }

        mInner.logout(token, cb);
    }

    public void getUserInfo(Map<String, Object> options, final Callback<Result<UserInfo>> cb) {
        mInner.getUserInfo(options, cb);
    }
    
    public Result<UserInfo> getUserInfo(Map<String, String> options) {
        return mInner.getUserInfo(options);
    }

    public void updateUserInfo(Map<String, String> options, final Callback<Result<String>> cb) {
        mInner.updateUserInfo(options, cb);
    }
    
    public Result<String> updateUserInfo(Map<String, String> options) {
        return mInner.updateUserInfo(options);
    }

    public void uploadAvatar(Map<String, Object> options, String avatarPath,
            final Callback<Result<UserInfo>> cb) {
        // Only the path string is checked here, not whether the file exists.
        if (TextUtils.isEmpty(avatarPath)) {
            LogUtils.w(TAG, "avatar doesn't exist!");
            return;
        }

        // The part is typed application/octet-stream whatever the image format.
        TypedFile avatar = new TypedFile("application/octet-stream", new File(avatarPath));
        mInner.uploadAvatar(options, avatar, cb);
    }

    public void updateUser(Map<String, Object> options, UserInfo userInfo,
            final Callback<Result<UserInfo>> cb) {
        mInner.updateUser(options, userInfo, cb);
    }

    public void getUserByIds(
        Map<String, Object> params, Callback<Result<UserResponse>> cb) {
        mInner.getUserByIds(params, cb);
    }
    
    public Result<UserResponse> getUserByIds(
            Map<String, Object> params) {
        return mInner.getUserByIds(params);
    }
    
    public void addRelation(
        Map<String, Object> params, List<Long> ids, List<String> phones,
        final Callback<Result<RelationAddResponse>> cb) {
        mInner.addRelation(params, ids, phones, cb);
    }
    
    public Result<RelationAddResponse> addRelation(
            Map<String, Object> params, List<Long> ids, List<String> phones) {
        return mInner.addRelation(params, ids, phones);
    }
    
    public void updateRelation(Map<String, Object> params, long id, String noteName,
                               Callback<Result<RelationUpdateResponse>> cb) {
        mInner.updateRelation(params, id, noteName, cb);
    }
    
    public Result<RelationUpdateResponse> updateRelation(
            Map<String, Object> params, long id, String noteName) {
        return mInner.updateRelation(params, id, noteName);
    }
    
    public void deleteRelation(
            Map<String, Object> params, List<Long> ids,
            Callback<Result<RelationDeleteResponse>> cb) {
        mInner.deleteRelation(params, ids, cb);
    }
    
    public Result<RelationDeleteResponse> deleteRelation(
            Map<String, Object> params, List<Long> ids) {
        return mInner.deleteRelation(params, ids);
    }
    
    public void contactUsers(
            Map<String, Object> params, List<String> phones,
            Callback<Result<Map<String, UserInfo>>> cb) {
        mInner.contactUsers(params, phones, cb);
    }
    
    public Result<Map<String, UserInfo>> contactUsers(
            Map<String, Object> params, List<String> phones) {
        return mInner.contactUsers(params, phones);
    }
    
    public void syncOperations(
            Map<String, Object> params,
            final Callback<Result<List<Operation>>> cb) {
        // Only exceptions thrown while building or queuing the request land in this catch. Network
        // and HTTP failures of the asynchronous call still reach the callback's failure method.
        // They are logged under LogUtils.TAG, not this class's TAG.
        try {
            mInner.syncOperations(params, cb);
        } catch (Exception e) {
            LogUtils.w(LogUtils.TAG, e.getMessage());
        }
    }
    
    public void pullLatestShareList(
            Map<String, Object> params, 
            final Callback<Result<ShareTaskResponse>> cb) {
        try {
            mInner.pullLatestShareList(params, cb);
        } catch (Exception e) {
            LogUtils.w(LogUtils.TAG, e.getMessage());
        }
    }
    
    /**
     * Blocking call; any RetrofitError propagates to the caller.
     */
    public Result<LoginInfo> loginWithWpsAccount(Map<String, Object> params, String wpsSid) {
        return mInner.loginWithWpsAccount(params, wpsSid);
    }
    
    public void loginWithWpsAccount(Map<String, Object> params, String wpsSid,
            Callback<Result<LoginInfo>> cb) {
        mInner.loginWithWpsAccount(params, wpsSid, cb);
    }
    
    /**
     * Unlike login, nothing is checked here, so an empty randCode or a null callback is passed
     * straight to the proxy.
     */
    public void scanLoginQRCode(Map<String, Object> parameters, String randCode, Callback<Result> cb) {
        mInner.scanLoginQRCode(parameters, randCode, cb);
    }

    public void authorizeQRCodeLogin(Map<String, Object> parameters, String randCode, int flag, Callback<Result> cb) {
        mInner.authorizeQRCodeLogin(parameters, randCode, flag, cb);
    }

    public void getUsersThroughWpsId(Map<String, Object> parameters, List<Long> wpsIds, Callback<Result<UserResponse>> cb) {
        mInner.getUsersThroughWpsId(parameters, wpsIds, cb);
    }
}
