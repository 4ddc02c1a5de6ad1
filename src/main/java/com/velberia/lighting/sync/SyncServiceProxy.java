/*
 * Wraps SyncServiceInner so callers get one method per server call with the shared parameters
 * filled in. The constructor builds a RestAdapter for the given host on an OkHttp client with
 * 60-second read and connect timeouts, and Retrofit creates the interface from it. Most methods
 * either put the token into a fresh map or take the caller's map, pass it through
 * CommonUtil.buildHttpCommonParameters, then make the call. They print any exception and return
 * null, so null means the request failed. Both refreshToken methods have no try/catch, so their
 * exceptions reach the caller.
 */
package com.velberia.lighting.sync;

import android.content.Context;

import com.google.common.collect.Maps;
import com.velberia.filemanager.FileManagerUtils;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserInfo;
import com.velberia.lighting.model.notify.DeviceBindInfo;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * 负责同步服务的代理
 *
 */
public class SyncServiceProxy {

    /**
     * The Retrofit-generated implementation, created once in the constructor and shared by every
     * call.
     */
    private SyncServiceInner mInner;
    /**
     * Context used to build the common parameters; the callback form of query uses its own context
     * argument instead.
     */
    private Context mContext;

    public SyncServiceProxy(Context context, String host) {
        RestAdapter restAdapter = providesRestAdapter(host);
        mInner = restAdapter.create(SyncServiceInner.class);
        mContext = context;
    }

    /**
     * Creates a new OkHttpClient on each call. No converter is set, so Retrofit's default JSON
     * converter applies.
     */
    public RestAdapter providesRestAdapter(String host) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
        return new RestAdapter.Builder()
                .setEndpoint(host)
                .setClient(new OkClient(okHttpClient)).build();
    }


    /**
     * Fills the caller's map in place and ignores the returned map, so the caller's map holds the
     * common parameters afterwards. Returns null on any failure.
     */
    public Result<ArrayList<TaskSyncInfo>> query(Map<String, Object> commonMap,
                                                 String task_id) {
        Result<ArrayList<TaskSyncInfo>> result = null;
        try {
            CommonUtil.buildHttpCommonParameters(mContext, commonMap);
            result = mInner.query(commonMap, task_id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Only exceptions thrown while enqueuing are caught here; network and HTTP failures reach the
     * callback's failure method.
     */
    public void query(Context context,
                      Map<String, Object> commonMap,
                      TaskRequestInfo requestInfo,
                      Callback<Result<ArrayList<TaskSyncInfo>>> callback) {
        try {
            CommonUtil.buildHttpCommonParameters(context, commonMap);
            mInner.query(commonMap, requestInfo, callback);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Puts the token into a fresh map, then reassigns heads to whatever buildHttpCommonParameters
     * returns before making the call.
     */
    public Result<HolidayInfo[]> getHolidays(long sync_time, String token) {
        Result<HolidayInfo[]> result = null;
        try {
            Map<String, Object> heads = Maps.newHashMap();
            heads.put("token", token);
            heads = CommonUtil.buildHttpCommonParameters(mContext, heads);
            result = mInner.getHolidays(heads, sync_time, token);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null on any failure, whether building the parameters, sending the multipart request
     * or parsing the reply.
     */
    public Result<AttachmentInfo> uploadAttachment(String token,
                                                   String task_id,
                                                   TypedFile file, TypedString type) {
        Result<AttachmentInfo> result = null;
        try {
            Map<String, Object> heads = Maps.newHashMap();
            heads.put("token", token);
            heads = CommonUtil.buildHttpCommonParameters(mContext, heads);
            result = mInner.uploadAttachment(heads, token, task_id, file, type);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * Returns the raw body stream of a streaming response; the caller reads it to the end and
     * closes it. Any exception, including one from a missing body, yields null.
     */
    public InputStream downloadAttachment(String token,
                                          String task_id,
                                          String attachmentId) {
        InputStream result = null;
        try {
            Map<String, Object> heads = Maps.newHashMap();
            heads.put("token", token);
            heads = CommonUtil.buildHttpCommonParameters(mContext, heads);
            Response response = mInner.downloadAttachment(heads, token, task_id, attachmentId);
            result = response.getBody().in();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    public Result<AttachmentDeleteResponse> deleteAttachment(String token,
                                                             String task_id,
                                                             String attachmentId) {
        Result<AttachmentDeleteResponse> result = null;
        try {
            Map<String, Object> heads = Maps.newHashMap();
            heads.put("token", token);
            heads = CommonUtil.buildHttpCommonParameters(mContext, heads);
            result = mInner.deleteAttachment(heads, token, task_id, attachmentId);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The phones string is sent unchanged as the single form field "phones".
     */
    public Result<Map<String, String>> fetchUserIDByPhoneNumbers(String token, String phones) {
        Result<Map<String, String>> result = null;
        try {
            Map<String, Object> heads = Maps.newHashMap();
            heads.put("token", token);
            heads = CommonUtil.buildHttpCommonParameters(mContext, heads);
            Map<String, String> params = new HashMap<String, String>();
            params.put("phones", phones);
            result = mInner.fetchUserIDByPhoneNumbers(heads, token, params);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Sends an empty string as the POST body; ids goes as one query value.
     */
    public Result<UserInfo[]> getUsersByIds(String token, String ids) {
        Result<UserInfo[]> result = null;
        try {
            Map<String, Object> heads = Maps.newHashMap();
            heads.put("token", token);
            heads = CommonUtil.buildHttpCommonParameters(mContext, heads);
            result = mInner.getUsersByIDs(heads, token, ids, "");
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * relation_version is forwarded unchanged as a query value, with an empty body.
     */
    public Result<RelationInfo> getRelations(String token, long relation_version) {
        Result<RelationInfo> relationInfoResult = null;
        try {
            Map<String, Object> heads = Maps.newHashMap();
            heads.put("token", token);
            heads = CommonUtil.buildHttpCommonParameters(mContext, heads);
            relationInfoResult = mInner.getRelations(heads, token, relation_version, "");
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return relationInfoResult;
    }

    /**
     * Every argument is forwarded as a query value, with an empty body; null comes back on
     * failure.
     */
    public Result<NearByUserInfo> getUsersNearBy(String token, double lon, double lat, String ap_info, String cursor, String type, String userId) {
        Result<NearByUserInfo> nearByUserInfoResult = null;
        try {
            Map<String, Object> heads = Maps.newHashMap();
            heads.put("token", token);
            heads = CommonUtil.buildHttpCommonParameters(mContext, heads);
            nearByUserInfoResult = mInner.getUsersNearBy(heads, lon, lat, ap_info, cursor, type, userId, "");
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return nearByUserInfoResult;
    }

    /**
     * Builds the common parameters from null rather than from a caller map, then posts to the path
     * chosen by sync_code with an empty body.
     */
    public Result sync(String token, String sync_code) {
        Result result = null;
        try {

            Map<String, Object> commonMap = CommonUtil.buildHttpCommonParameters(mContext, null);
            result = mInner.sync(commonMap, token, sync_code, "");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Blocking task sync; the caller's map is filled in place before the call.
     */
    public Result<TaskSyncResponseInfo> sync(Map<String, Object> commonMap, TaskSyncRequestInfo taskSyncRequestInfo) {
        Result<TaskSyncResponseInfo> result = null;
        try {
            CommonUtil.buildHttpCommonParameters(mContext, commonMap);
            result = mInner.sync(commonMap, taskSyncRequestInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * Asynchronous task sync; the result goes to cb, and only exceptions thrown while enqueuing
     * are printed here.
     */
    public void sync(Map<String, Object> commonMap, TaskSyncRequestInfo taskSyncRequestInfo, Callback<Result<TaskSyncResponseInfo>> cb) {
        try {
            CommonUtil.buildHttpCommonParameters(mContext, commonMap);
            mInner.sync(commonMap, taskSyncRequestInfo, cb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same map serves as the query parameters and the JSON body, so every common parameter
     * added to it is also sent in the body.
     */
    public Result<DeviceBindInfo> bindDevice(Map<String, Object> commonMap) {
        Result<DeviceBindInfo> deviceBindInfo = null;
        try {
            CommonUtil.buildHttpCommonParameters(mContext, commonMap);
            deviceBindInfo = mInner.bindDevice(commonMap, commonMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return deviceBindInfo;
    }

    /**
     * As in bindDevice, one map serves as both the query and the body.
     */
    public Result<String> notify(Map<String, Object> commonMap) {
        Result<String> notifyResult = null;
        try {
            CommonUtil.buildHttpCommonParameters(mContext, commonMap);
            notifyResult = mInner.notify(commonMap, commonMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return notifyResult;
    }

    /**
     * No try/catch: an exception from building the parameters or enqueuing the call reaches the
     * caller.
     */
    public void refreshToken(Map<String, Object> commonMap, Callback<Result<String>> callback) {
        Map<String, Object> heads = CommonUtil.buildHttpCommonParameters(mContext, commonMap);
        mInner.refreshToken(heads, callback);
    }
    /**
     * Blocking refresh with no try/catch, so network and HTTP errors are thrown to the caller
     * instead of producing null.
     */
    public Result<String>refreshToken(Map<String, Object> commonMap){
        Map<String, Object> heads = CommonUtil.buildHttpCommonParameters(mContext, commonMap);
        return mInner.refreshToken(heads);
    }

    /**
     * Starts from an empty map, so only the common parameters are sent.
     */
    public Result<ArrayList<String>> pullCareTaskPresetContents() {
        Result<ArrayList<String>> presetContentResult = null;
        try {
            Map<String , Object> params = new HashMap<>();
            CommonUtil.buildHttpCommonParameters(mContext, params);
            presetContentResult = mInner.pullCareTaskPresetContents(params);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return presetContentResult;
    }

    /**
     * Sends task_id and content in the query for both forms. Without a file, it also sends them in
     * a CommentAddRequest body. With a file, it uploads the file as the "file_1" part with a MIME
     * type from FileManagerUtils, given application/octet-stream as the fallback. Returns null on
     * failure.
     */
    public Result<CommentAddResponse> addComments(long taskId, String content, File file) {
        Result<CommentAddResponse> commentAddResponseResult = null;
        try {
            Map<String, Object> params = Maps.newHashMap();
            params = CommonUtil.buildHttpCommonParameters(mContext, params);
            // These are added after the common parameters, so they overwrite any common entry with
            // the same key.
            params.put("task_id", taskId);
            params.put("content", content);

            CommentAddRequest commentAddRequest = new CommentAddRequest();
            commentAddRequest.setTaskId(taskId);
            commentAddRequest.setContent(content);

            if(file == null) {
                commentAddResponseResult = mInner.addComments(params, commentAddRequest);
            } else {
                String type = FileManagerUtils.inferMimeType(file.getName(), "application/octet-stream");
                TypedFile typedFile = new TypedFile(type, file);
                commentAddResponseResult = mInner.addComments(params, typedFile);
            }
        } catch(Exception ex) {
            // Logs the message as a warning before the full stack trace.
            LogUtils.w(LogUtils.TAG, ex.getMessage());
            ex.printStackTrace();
        }
        return commentAddResponseResult;
    }

    /**
     * Adds task_id, timestamp and type to the common parameters and sends them all as query
     * values; null comes back on failure.
     */
    public Result<CommentQueryResponse> queryComments(long taskId, long timestamp, int type) {
        Result<CommentQueryResponse> commentQueryResponseResult = null;
        try {
            Map<String, Object> params = Maps.newHashMap();
            params = CommonUtil.buildHttpCommonParameters(mContext, params);
            params.put("task_id", taskId);
            params.put("timestamp", timestamp);
            params.put("type", type);

            commentQueryResponseResult = mInner.queryComments(params);
        } catch (Exception ex) {
            LogUtils.w(LogUtils.TAG, ex.getMessage());
            ex.printStackTrace();
        }
        return commentQueryResponseResult;
    }
}
