/*
 * Wraps the account and contact endpoints reached through a UserServiceProxy built from the
 * configured host, and stores what comes back. Most public methods either pass a parameter map
 * straight to the proxy or wrap a Retrofit callback. That callback checks the result code against
 * RESPONSE_OK_CODE, sends other codes to CommonUtil.doError, and writes users to the local
 * database and UserCache. Login results go through saveLoginInfo, which records the server id as
 * the latest user in MailPrefs. Later calls such as getCurrentUserToken, getUsersInfo and
 * deleteRelationUser read that id back to find the current user and its token, so they depend on a
 * login having been saved first.
 */
package com.velberia.lighting.model.login;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.velberia.lighting.db.LocalPhoneInfo;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.model.Config;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.Operation;
import com.velberia.lighting.sync.ShareTaskResponse;
import com.velberia.lighting.sync.SyncServiceProxy;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.HttpHelper;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserService {
    private static final String TAG = "UserService";
    /**
     * Lazily created shared instance; it keeps the Context and proxy from its first creation, and
     * later Context arguments to getInstance are ignored.
     */
    private static UserService mUserService;
    /**
     * Result code meaning success, compared through intValue in the callbacks below.
     */
    public static final Integer RESPONSE_OK_CODE = 0;
    private Context mContext = null;
    /**
     * Built once from Config.getHost in the constructor, so the host is read only when the
     * instance is first created.
     */
    private final UserServiceProxy mProxy;

    private UserService(Context context) {
        mProxy = new UserServiceProxy(Config.getHost(context));
        mContext = context;
    }

    public static UserService getInstance(Context context) {
        if (mUserService == null) {
            mUserService = new UserService(context);
        }
        return mUserService;
    }

    /**
     * Turns a login Result into a User, marks its server id as the latest user, posts bind info,
     * and queues a database action on ActionManager instead of writing rows here. Returns null
     * when the result or its data is missing or no Context is held; otherwise returns the built
     * User, whose mId is set only when a local row with the same server id exists.
     */
    public User saveLoginInfo(Result<LoginInfo> loginInfoResult) {
        if (loginInfoResult == null || loginInfoResult.getData() == null) {
            LogUtils.w(TAG, "getUserInfo failed!");
            return null;
        }

        LoginInfo info = loginInfoResult.getData();
        User user = new User();
        user.mServerId = String.valueOf(info.getUserId());
        user.mToken = info.getToken();
        // WPS ids are copied only when non-empty, so empty values leave those User fields
        // untouched.
        if (!TextUtils.isEmpty(info.getWpsId())) {
            user.mWpsUserId = info.getWpsId();
        }
        if (!TextUtils.isEmpty(info.getWpsSid())) {
            user.mWpsSessionId = info.getWpsSid();
        }

        if (mContext == null) {
            LogUtils.w(TAG, "getUserInfo context is empty!");
            return null;
        }

        // Recorded before the database work so getCurrentUserToken, getUsersInfo and
        // deleteRelationUser resolve the current user from this id.
        MailPrefs.get(mContext).setLatestUserServerID(user.mServerId);

        //绑定信息
        HttpHelper.postBindInfo(mContext);

        // Whether a local row exists picks the action: a login action carrying only token, server
        // id and WPS fields, or an add action carrying the whole User.
        User u = User.restoreContentWithServerId(mContext, user.mServerId);
        if (u != null) {
            //更新数据库
            user.mId = u.mId;
            user.mToken = info.getToken();
            ContentValues cv = new ContentValues();
            // The _id ties the login action to the existing row found above.
            cv.put("_id", user.mId);
            cv.put("token", user.mToken);
            cv.put("server_id", user.mServerId);
            cv.put("wps_session_id", user.mWpsSessionId);
            cv.put("wps_user_id", user.mWpsUserId);
            // The change is handed to ActionManager through put2FUAQ rather than written to the
            // database by this method.
            ActionManager.UserAction action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_USER_LOGIN, cv, -1, "", null);
            ActionManager actionM = ActionManager.getInstance(mContext);
            actionM.put2FUAQ(action);
        } else {
            ActionManager.UserAction action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_USER_ADD, user, -1, "", null);
            ActionManager actionM = ActionManager.getInstance(mContext);
            actionM.put2FUAQ(action);
        }

        return user;
    }

    /**
     * Converts a UserInfo Result into a User and, only when a local row with that server id
     * exists, queues an update of email, phone, signature and the WPS ids. For an unknown user no
     * action is queued, yet the converted User is still returned. Null comes back for a missing
     * result, missing data or no Context.
     */
    public User saveUserInfo(Result<UserInfo> userInfoResult) {
        if (userInfoResult == null || userInfoResult.getData() == null) {
            LogUtils.w(TAG, "getUserInfo failed!");
            return null;
        }
        UserInfo info = userInfoResult.getData();

        User user = CommonUtil.convertUserInfoToUser(info, null);

        if (mContext == null) {
            LogUtils.w(TAG, "getUserInfo context is empty!");
            return null;
        }

        //先查找本地数据库
        User u = User.restoreContentWithServerId(mContext, info.getUserId());
        //提交更新操作queue
        ContentValues cv = new ContentValues();
        cv.put("email", info.getEmail());
        cv.put("phone", info.getPhone());
        cv.put("signature", info.getSignature());
        cv.put("wps_user_id", info.getWpsUserId());
        cv.put("wps_session_id", info.getWpsSessionId());

        if (u != null) {
            //连接上已有联系人
            user.mId = u.mId;
            // The _id is added only in this branch, the one that queues the update.
            cv.put("_id", user.mId);
            ActionManager.UserAction action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_USER_UPDATE, cv, -1, "", null);
            ActionManager actionM = ActionManager.getInstance(mContext);
            actionM.put2FUAQ(action);
        }

        return user;
    }

    /**
     * 短信验证码获取
     *
     * @param paramMap
     * @param callback
     */
    public void gerVerifyCode(Map<String, Object> paramMap, Callback<Result<Object>> callback) {

        mProxy.getVerifyCode(paramMap, callback);
        return;

    }

    /**
     * Login only support phone
     *
     * @param paramMap
     * @param callback
     */
    public void login(Map<String, Object> paramMap, Callback<Result<LoginInfo>> callback) {
        // Reads the "phone" entry; an empty value returns before any request and the callback is
        // never called in that case.
        String username = paramMap.get("phone").toString();
        if (TextUtils.isEmpty(username)) {
            LogUtils.w(TAG, "login phone number shouldn't be empty!");
            return;
        }

        mProxy.login(paramMap, callback);
    }

    /**
     * The caller gets no callback; outcomes are only logged, and an empty token sends nothing.
     */
    public void logout(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        mProxy.logout(token, new Callback<Result<Object>>() {
            @Override
            public void success(Result<Object> objectResult, Response response) {
                if (objectResult == null) {
                    LogUtils.e(TAG, "logout error");
                } else if (objectResult.getCode().intValue() != RESPONSE_OK_CODE.intValue()) {
                    LogUtils.e(TAG, "logout error: " + objectResult);

                    // The latest user id is read when the response arrives, then passed with the
                    // error code to CommonUtil.doError.
                    String userId = MailPrefs.get(mContext).getLatestUserServerID();
                    CommonUtil.doError(mContext, userId, objectResult.getCode());
                } else {
                    LogUtils.d(TAG, "logout successfully!");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtils.w(TAG, "logout failed!");
            }
        });
    }

    /**
     * Passes the caller's map unchanged, unlike getUsersInfo, which builds its own options.
     */
    public void getUserInfo(Map<String, Object> paramMap, Callback<Result<UserInfo>> callback) {
        mProxy.getUserInfo(paramMap, callback);
    }

    public void getUsersInfo(List<String> userIds) {
        getUsersInfo(userIds, null);
    }

    /**
     * Fetches users one at a time by requesting the first id in the list. On an OK result or a
     * transport failure it removes that id from the caller's list and recurses on the rest, so the
     * list is consumed in place. For ["a","b"] it requests "a", leaves ["b"], requests "b", leaves
     * [], and the empty list ends the chain with a log line. A non-OK result code stops the chain
     * without removing the id or telling the callback.
     */
    public void getUsersInfo(List<String> userIds, final Callback<Result<UserInfo>> callback) {

        if (userIds != null && !userIds.isEmpty()) {
            final String userId = userIds.get(0);
            // Without a saved latest user nothing is requested and the callback is not called.
            final String userOwnerId = MailPrefs.get(mContext).getLatestUserServerID();
            if (TextUtils.isEmpty(userOwnerId)) {
                LogUtils.w(TAG, "Invalid user");
                return;
            }

            Map<String, Object> options = new HashMap<>();
            options.put("user_id", userId);
            CommonUtil.buildHttpCommonParameters(mContext, options);

            mProxy.getUserInfo(options, new Callback<Result<UserInfo>>() {
                @Override
                public void success(Result<UserInfo> userInfoResult, Response response) {
                    if (userInfoResult == null) {
                        LogUtils.e(TAG, "get user info error!");
                    } else if (userInfoResult.getCode().intValue() != RESPONSE_OK_CODE.intValue()){
                        LogUtils.w(TAG, "get user info error: " + userInfoResult);
                        // Errors are reported under the owner id captured before the request was
                        // sent.
                        CommonUtil.doError(mContext, userOwnerId, userInfoResult.getCode());
                    } else {
                        UserInfo ui = userInfoResult.getData();
                        if (ui != null) {
                            // Written straight to the database and UserCache through the private
                            // overload, with names not ignored.
                            saveUserInfo(ui);
                        } else {
                            LogUtils.e(TAG, "can't find user id: " + userId);
                        }
                        // The callback fires once per fetched id, not once for the whole list.
                        if (callback != null) {
                            callback.success(userInfoResult, response);
                        }

                        // Only this OK-code path and the failure path advance the chain.
                        userIds.remove(0);
                        getUsersInfo(userIds, callback);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The id is removed and the chain continues before the callback sees the
                    // failure, so one failed id does not stop the rest.
                    userIds.remove(0);
                    getUsersInfo(userIds, callback);
                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            });
        } else {
            LogUtils.w(TAG, "user id is empty!");
        }
    }

    /**
     * Overload used by the callbacks in this class; passes ignoreName as false.
     */
    private User saveUserInfo(UserInfo ui) {
        return saveUserInfo(ui, false);
    }

    /**
     * Writes a UserInfo straight to the database. When no local user has that server id, the
     * converted User is stored through save. Otherwise the info is converted onto the existing
     * User and stored through saveOrUpdate. The result is also put into UserCache under its server
     * id, and only null input returns null.
     */
    public User saveUserInfo(UserInfo ui, boolean ignoreName) {
        User u = null;

        if (ui == null) {
            return u;
        }

        User localUser = User.restoreContentWithServerId(mContext, ui.getUserId());
        if (localUser == null) {
            u = CommonUtil.convertUserInfoToUser(ui, localUser, ignoreName);
            u.save(mContext);
        } else {
            u = CommonUtil.convertUserInfoToUser(ui, localUser, ignoreName);
            u.saveOrUpdate(mContext);
        }

        //put to the cache
        UserCache.getInstance().put(u.mServerId, u);
        return u;
    }

    /**
     * delete
     *
     * @param ids
     * @param callback
     */
    public void deleteRelationUser(List<Long> ids, Callback<Result<RelationDeleteResponse>> callback) {

        //get the latest user
        String client_user_id = MailPrefs.get(mContext).getLatestUserServerID();
        // Needs both a latest server id and a cached user with a token; if either is missing,
        // CommonUtil.loginCheck runs and the callback is never called.
        if (TextUtils.isEmpty(client_user_id)) {
            CommonUtil.loginCheck(mContext);
            return;
        }
        User user = UserCache.getInstance().getUser(mContext, client_user_id);
        if (user == null || TextUtils.isEmpty(user.mToken)) {
            CommonUtil.loginCheck(mContext);
            return;
        }

        // The token plus the common HTTP parameters form the options for the asynchronous
        // deleteRelation overload.
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("token", user.mToken);
        CommonUtil.buildHttpCommonParameters(mContext, options);

        deleteRelation(options, ids, callback);
    }

    /**
     * 用户头像上传
     *
     * @param paramMap
     * @param avatarPath
     * @param callback
     */
    public void uploadAvatar(Map<String, Object> paramMap, String avatarPath, Callback<Result<UserInfo>> callback) {

        mProxy.uploadAvatar(paramMap, avatarPath, callback);
        return;
    }

    /**
     * 用户信息更新
     *
     * @param paramMap
     * @param callback
     */
    public void updateUser(Map<String, Object> paramMap, UserInfo userInfo, Callback<Result<UserInfo>> callback) {

        mProxy.updateUser(paramMap, userInfo, callback);
        return;
    }

    /**
     * 根据用户id列表获取联系人信息
     *
     * @param paramMap
     * @param callback
     */
    public void getUserByIds(Map<String, Object> paramMap, Callback<Result<UserResponse>> callback) {

        mProxy.getUserByIds(paramMap, callback);
        return;
    }

    /**
     * Synchronous variant that blocks on the proxy; any exception is printed and turned into a
     * null return, so callers must handle null.
     */
    public Result<UserResponse> getUserByIds(Map<String, Object> paramMap) {
        Result<UserResponse> resultResult = null;

        try {
            resultResult = mProxy.getUserByIds(paramMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultResult;
    }

    /**
     * 关联联系人
     *
     * @param paramMap
     * @param userIds
     * @param phoneNumbers
     * @param callback
     */
    public void addRelation(Map<String, Object> paramMap, List<Long> userIds, List<String> phoneNumbers, Callback<Result<RelationAddResponse>> callback) {

        mProxy.addRelation(paramMap, userIds, phoneNumbers, callback);
        return;
    }

    /**
     * 关联联系人
     *
     * @param paramMap
     * @param userIds
     * @param phoneNumbers
     * @return
     */

    public Result<RelationAddResponse> addRelation(Map<String, Object> paramMap, List<Long> userIds, List<String> phoneNumbers) {

        // Synchronous and with no try block, so proxy exceptions reach the caller, unlike
        // getUserByIds and loginWithWpsAccount.
        return mProxy.addRelation(paramMap, userIds, phoneNumbers);
    }

    /**
     * 修改关联联系人
     *
     * @param paramMap
     * @param userId
     * @param noteName
     * @param callback
     */
    public void updateRelation(Map<String, Object> paramMap, long userId, String noteName, Callback<Result<RelationUpdateResponse>> callback) {

        mProxy.updateRelation(paramMap, userId, noteName, callback);
        return;
    }

    public Result<RelationUpdateResponse> updateRelation(Map<String, Object> paramMap, long userId, String noteName) {

        // Synchronous; exceptions from the proxy are not caught here.
        return mProxy.updateRelation(paramMap, userId, noteName);
    }

    /**
     * 删除关联联系人
     *
     * @param paramMap
     * @param userIds
     * @param callback
     */
    public void deleteRelation(Map<String, Object> paramMap, List<Long> userIds, Callback<Result<RelationDeleteResponse>> callback) {

        mProxy.deleteRelation(paramMap, userIds, callback);
        return;
    }

    /**
     * 删除关联联系人
     *
     * @param paramMap
     * @param userIds
     */
    public Result<RelationDeleteResponse> deleteRelation(Map<String, Object> paramMap, List<Long> userIds) {

        // Synchronous; exceptions from the proxy are not caught here.
        return mProxy.deleteRelation(paramMap, userIds);
    }

    /**
     * 根据手机号码获取联系人列表
     *
     * @param paramMap
     * @param phoneNumbers
     * @param callback
     */
    public void contactUsers(Map<String, Object> paramMap, List<String> phoneNumbers, Callback<Result<Map<String, UserInfo>>> callback) {

        mProxy.contactUsers(paramMap, phoneNumbers, callback);
        return;
    }

    /**
     * Looks up server users for a list of phone numbers and saves each returned UserInfo locally.
     * It then links matching LocalPhoneInfo rows to that user's server id and hands the saved
     * Users to the callback. A null or empty list returns without calling the callback, and a
     * missing stored token reports failure with a null error.
     */
    public void contactUsers(final List<String> phones, final Callback<List<User>> callback) {
        if (phones == null || phones.size() <= 0) {
            return;
        }

        // The token only gates the call here; the options map receives just the common parameters.
        String token = getCurrentUserToken();
        if (TextUtils.isEmpty(token)) {
            invokeCallbackFailure(callback, null);
            return;
        }

        Map<String, Object> options = new HashMap<>();
        CommonUtil.buildHttpCommonParameters(mContext, options);

        contactUsers(options, phones, new Callback<Result<Map<String, UserInfo>>>() {
            @Override
            public void success(Result<Map<String, UserInfo>> result, Response response) {
                if (result == null) {
                    // A null body goes through this wrapper's own failure method, so the caller
                    // sees failure(null).
                    failure(null);
                } else if (result.getCode().intValue() != RESPONSE_OK_CODE.intValue()) {
                    String userId = MailPrefs.get(mContext).getLatestUserServerID();
                    CommonUtil.doError(mContext, userId, result.getCode());
                } else if (result.getData() == null) {
                    LogUtils.e(TAG, "Invalid data while contact a user");
                } else {
                    List<User> userList = new ArrayList<>();
                    Map<String, UserInfo> ui = result.getData();

                    // Keys of the returned map are phone numbers and values their users; the key
                    // is copied onto each UserInfo before saving, so the stored user keeps the
                    // number.
                    Iterator<Map.Entry<String, UserInfo>> entity = ui.entrySet().iterator();
                    while (entity.hasNext()) {
                        Map.Entry<String, UserInfo> entry = entity.next();
                        String phone = entry.getKey();
                        UserInfo userInfo = entry.getValue();

                        userInfo.setPhone(phone);
                        //add to user
                        User user = saveUserInfo(userInfo);
                        userList.add(user);

                        // Only phone rows already stored locally are linked; numbers without a
                        // local row are left alone.
                        LocalPhoneInfo pi = LocalPhoneInfo.restoreContentWithPhoneNumber(mContext, phone);
                        if (pi != null) {
                            //表明找准了id
                            ContentValues phoneCV = new ContentValues();
                            // The server id is set on the object first so toContentValues carries
                            // it into the update.
                            pi.mServerId = user.mServerId;
                            phoneCV = pi.toContentValues();
                            pi.update(mContext, phoneCV);
                        }
                    }

                    // Users arrive in the returned map's iteration order, one per entry.
                    callback.success(userList, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * 根据手机号码获取联系人列表
     *
     * @param paramMap
     * @param phoneNumbers
     */
    public Result<Map<String, UserInfo>> contactUsers(Map<String, Object> paramMap, List<String> phoneNumbers) {

        return mProxy.contactUsers(paramMap, phoneNumbers);
    }

    public Result<LoginInfo> loginWithWpsAccount(Map<String, Object> paramMap, String randCode) {

        Result<LoginInfo> resultResult = null;

        try {
            // Any exception is printed and yields null, the same as an absent response.
            resultResult = mProxy.loginWithWpsAccount(paramMap, randCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultResult;
    }

    public void loginWithWpsAccount(Map<String, Object> paramMap, String randCode, Callback<Result<LoginInfo>> callback) {

        try {
            // Only exceptions thrown while starting the call are caught; the login result arrives
            // through the callback.
            mProxy.loginWithWpsAccount(paramMap, randCode, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a phone number to a user and reports it through the callback, running on a new
     * thread because the server id lookup returns its result synchronously. The server id comes
     * from the local User with that phone when it has one, otherwise from
     * fetchUserIDByPhoneNumbers. The profile is then fetched asynchronously, saved, and re-read
     * from the database for the callback.
     */
    public void getUserInfoWithPhoneNumber(final String phoneNumber, final Callback<User> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String token = getCurrentUserToken();
                // A missing token or phone fails at once with a null error.
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(phoneNumber)) {
                    invokeCallbackFailure(callback, null);
                    return;
                }

                User user = User.restoreContentWithPhone(mContext, phoneNumber);

                String userUid = "";
                if (user != null && !TextUtils.isEmpty(user.mServerId)) {
                    userUid = user.mServerId;
                } else {
                    SyncServiceProxy proxy = new SyncServiceProxy(mContext, Config.getHost(mContext));
                    List<String> list = new ArrayList<>();
                    list.add(phoneNumber);
                    //从服务器获取userId
                    Result<Map<String, String>> idMap = proxy.fetchUserIDByPhoneNumbers(token, new Gson().toJson(list));
                    if (idMap == null) {
                        //网络错误
                        CommonUtil.doError(mContext, "", 1);
                        invokeCallbackFailure(callback, null);
                        return;
                    } else if (idMap.getCode() != 0) {
                        //服务器错误
                        CommonUtil.doError(mContext, "", idMap.getCode());
                        invokeCallbackFailure(callback, null);
                        return;
                    }

                    // Null data becomes an empty map, which leaves userUid empty and leads to the
                    // failure branch further down.
                    Map<String, String> phoneMap = idMap.getData() == null ? new HashMap<String, String>() : idMap.getData();
                    // With several entries, the last non-empty id in iteration order wins.
                    for (Map.Entry<String, String> entry : phoneMap.entrySet()) {
                        String userId = entry.getValue();
                        if (!TextUtils.isEmpty(userId))
                            userUid = userId;
                    }
                }

                if (!TextUtils.isEmpty(userUid)) {
                    Map<String, Object> options = new HashMap<>();
                    options.put("token", token);
                    options.put("user_id", userUid);
                    CommonUtil.buildHttpCommonParameters(mContext, options);

                    mProxy.getUserInfo(options, new Callback<Result<UserInfo>>() {
                        @Override
                        public void success(Result<UserInfo> userInfoResult, Response response) {
                            if (userInfoResult == null) {
                                LogUtils.e(TAG, "getUserInfo error");
                            } else {
                                // A non-OK code is reported, but the data is still read and saved
                                // if present.
                                if (userInfoResult.getCode() != RESPONSE_OK_CODE) {  //操作失败，错误提示
                                    CommonUtil.doError(mContext, MailPrefs.get(mContext).getLatestUserServerID(), userInfoResult.getCode());
                                }
                                UserInfo userData = userInfoResult.getData();
                                if (userData != null) {
                                    saveUserInfo(userData);
                                    if (callback != null) {
                                        // Re-reads the row after saveUserInfo so the callback
                                        // receives the stored User; the Response passed on is
                                        // null.
                                        User user = User.restoreContentWithServerId(mContext, userData.getUserId());
                                        callback.success(user, null);
                                    }
                                } else {
                                    invokeCallbackFailure(callback, null);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            invokeCallbackFailure(callback, error);
                        }
                    });
                } else {
                    // No server id could be found for the phone, locally or on the server.
                    invokeCallbackFailure(callback, null);
                }
            }
        });
        t.start();
    }

    /**
     * Takes a raw Callback so every typed callback in this class can share it; a null callback is
     * ignored.
     */
    private void invokeCallbackFailure(Callback callback, RetrofitError error) {
        if (callback != null) {
            callback.failure(error);
        }
    }

    /**
     * Returns the latest saved user's token, or null when no such user is stored or its token is
     * empty.
     */
    public String getCurrentUserToken() {
        User user = User.restoreContentWithServerId(mContext, MailPrefs.get(mContext).getLatestUserServerID());
        if (user == null || TextUtils.isEmpty(user.mToken)) {
            return null;
        }

        return user.mToken;
    }

    //获取服务器多端登陆的数据
    public void syncOperations(Map<String, Object> paramMap, Callback<Result<List<Operation>>> callback) {
        try {
            // The request parameters come from buildHttpCommonParameters, whose return value
            // replaces the fresh map; exceptions while starting the call are logged by message.
            Map<String, Object> params = Maps.newHashMap();
            params = CommonUtil.buildHttpCommonParameters(mContext, params);
            mProxy.syncOperations(params, callback);
        } catch (Exception e) {
            LogUtils.w(LogUtils.TAG, e.getMessage());
        }
    }

    public void pullTopShareList(final Callback callback) {
        try {
            Map<String, Object> params = Maps.newHashMap();
            params = CommonUtil.buildHttpCommonParameters(mContext, params);

            Callback<Result<ShareTaskResponse>> rstCallapck = new Callback<Result<ShareTaskResponse>>() {


                @Override
                public void success(Result<ShareTaskResponse> shares, Response response) {
                    // When the data is null nothing is stored and the callback is not called.
                    if (shares.getData() != null) {
                        ShareTaskResponse responsed = shares.getData();
                        ToDoSharedPreference.getInstance(mContext).setLatestShareTasks(responsed.getShares());

                        if (callback != null) {
                            callback.success(null, null);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            };
            // Results arrive later in rstCallapck; the try block covers only building the
            // parameters and dispatching the request.
            mProxy.pullLatestShareList(params, rstCallapck);
        } catch (Exception e) {
            LogUtils.w(LogUtils.TAG, e.getMessage());
        }
    }

    //扫一扫登录
    public void scanLoginQRCode(Map<String, Object> parameters, String randCode, Callback<Result> callback) {
        try {
            mProxy.scanLoginQRCode(parameters, randCode, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void authorizeQRCodeLogin(Map<String, Object> parameters, String randCode, boolean permitted, Callback<Result> callback) {
        try {
            // Permission is sent as 1 and refusal as 2.
            int uploadValue = permitted ? 1 : 2;
            mProxy.authorizeQRCodeLogin(parameters, randCode, uploadValue, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getUsersThroughWpsId(Map<String, Object> parameters, List<Long> wpsIdList, Callback<Result<UserResponse>> callback) {

        try {
            mProxy.getUsersThroughWpsId(parameters, wpsIdList, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
