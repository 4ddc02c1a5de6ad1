/*
 * Declares the Retrofit REST endpoints for task sync, holidays, attachments, users, device
 * binding, notifications, token refresh and comments. SyncServiceProxy has Retrofit build the
 * implementation from these annotations. Every method takes a QueryMap whose entries are appended
 * to the query string. Many endpoints come in pairs: a void form with a Callback runs
 * asynchronously, and a form returning the result blocks the calling thread. Blocking forms report
 * network, HTTP and conversion failures by throwing, and the proxy catches these.
 */
package com.velberia.lighting.sync;

import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserInfo;
import com.velberia.lighting.model.notify.DeviceBindInfo;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * 同步接口定义
 *
 */
public interface SyncServiceInner {


    /**
     * Asynchronous form of the task sync call: the body is serialized by the adapter's converter,
     * and the result or failure arrives through cb.
     */
    @POST("/tasks/sync")
    void sync(@QueryMap Map<String, Object> params, @Body TaskSyncRequestInfo taskSyncInfo, Callback<Result<TaskSyncResponseInfo>> cb);

    /**
     * Blocking form of the same POST, returning the parsed Result directly.
     */
    @POST("/tasks/sync")
    Result<TaskSyncResponseInfo> sync(@QueryMap Map<String, Object> params, @Body TaskSyncRequestInfo taskSyncInfo);

    /**
     * GET form: the ids go as one task_ids query string, unlike the POST form below, which sends a
     * TaskRequestInfo body.
     */
    @GET("/tasks/query")
    Result<ArrayList<TaskSyncInfo>> query(@QueryMap Map<String, Object> params,
                                          @Query("task_ids") String task_id);


    /**
     * POST form of the task query, with the request in the body and the result delivered to the
     * callback.
     */
    @POST("/tasks/query")
    void query(@QueryMap Map<String, Object> params,
               @Body TaskRequestInfo requestInfo,
               Callback<Result<ArrayList<TaskSyncInfo>>> callback);


    /**
     * Asynchronous holiday fetch; its params map is typed String to String, unlike the blocking
     * form's String to Object.
     */
    @GET("/weekends/")
    void getHolidays(@QueryMap Map<String, String> params,
                     @Query("sync_time") long sync_time,
                     @Query("token") String token,
                     Callback<Result<HolidayInfo[]>> callback);

    /**
     * Blocking holiday fetch with sync_time and token as separate query values.
     */
    @GET("/weekends/")
    Result<HolidayInfo[]> getHolidays(@QueryMap Map<String, Object> params,
                                      @Query("sync_time") long sync_time,
                                      @Query("token") String token);

    @GET("/attachments/download")
    @Streaming
    Response downloadAttachment(@QueryMap Map<String, Object> params,
                                @Query("token") String token,
                                @Query("task_id") String task_id,
                                @Query("attachment_id") String attachmentId);

    /**
     * Multipart upload: task_id, file and type are sent as parts, and only token and the params
     * map go in the query.
     */
    @Multipart
    @POST("/attachments/upload")
    Result<AttachmentInfo> uploadAttachment(@QueryMap Map<String, Object> params,
                                            @Query("token") String token,
                                            @Part("task_id") String task_id,
                                            @Part("file") TypedFile file,
                                            @Part("type") TypedString type);

    /**
     * DELETE carries all values in the query string and has no body.
     */
    @DELETE("/attachments/delete")
    Result<AttachmentDeleteResponse> deleteAttachment(@QueryMap Map<String, Object> params,
                                                      @Query("token") String token,
                                                      @Query("task_id") String task_id,
                                                      @Query("attachment_id") String attachment_id);

    /**
     * 根据手机号获取用户id
     */
    @FormUrlEncoded
    @POST("/users/fetch_ids")
    Result<Map<String, String>> fetchUserIDByPhoneNumbers(@QueryMap Map<String, Object> params,
                                                          @Query("token") String token,
                                                          @FieldMap Map<String, String> phoneNumbers);

    /**
     * 可以通过用户id获取用户数据
     */
    @POST("/users/query")
    Result<UserInfo[]> getUsersByIDs(@QueryMap Map<String, Object> params,
                                     @Query("token") String token,
                                     @Query("ids") String ids,
                                     @Body String sigTemp);

    /**
     * 获取目前同事的用户信息
     */
    @POST("/users/relation/get")
    Result<RelationInfo> getRelations(@QueryMap Map<String, Object> params,
                                      @Query("token") String token,
                                      @Query("relation_version") long relation_version,
                                      @Body String sigTemp);

    /**
     * 获取附近的用户
     */
    @POST("/users/neighbour")
    Result<NearByUserInfo> getUsersNearBy(@QueryMap Map<String, Object> params,
                                          @Query("lon") double lon,
                                          @Query("lat") double lat,
                                          @Query("ap_info") String ap_info,
                                          @Query("cursor") String cursor,
                                          @Query("type") String type,
                                          @Query("user_id") String userId,
                                          @Body String sigTemp);

    /**
     * 同步
     */
    @POST("/sync/{sync_code}")
    Result sync(@QueryMap Map<String, Object> params,
                @Query("token") String token,
                @Path("sync_code") String sync_code,
                @Body String sigTemp);

    /**
     * 绑定设备
     */
    @POST("/notify/bind")
    Result<DeviceBindInfo> bindDevice(@QueryMap Map<String, Object> params,
                                      @Body Map<String, Object> deviceBindRequest);

    /**
     * 通知
     */
    @POST("/notify/create")
    Result<String> notify(@QueryMap Map<String, Object> params,
                          @Body Map<String, Object> notifyRequest);


    /**
     * Asynchronous token refresh; every input comes from the params map.
     */
    @GET("/login/token/refresh")
    void refreshToken(@QueryMap Map<String, Object> params, Callback<Result<String>> callback);

    /**
     * Blocking token refresh.
     */
    @GET("/login/token/refresh")
    Result<String> refreshToken(@QueryMap Map<String, Object> params);

    /**
     * 拉取用推荐的关怀标签
     */
    @GET("/tasks/care/contents")
    Result<ArrayList<String>> pullCareTaskPresetContents(@QueryMap Map<String, Object> params);


    /**
     * 添加评论
     */
    @POST("/tasks/comments/add")
    Result<CommentAddResponse> addComments(@QueryMap Map<String, Object> params,
                                           @Body CommentAddRequest commentAddRequest);

    /**
     * As the blocking multipart form: task_id and content go in params, the file is the part.
     */
    @Multipart
    @POST("/tasks/comments/add")
    void addComments(@QueryMap Map<String, Object> params,
                     @Part("file") TypedFile file,
                     Callback<Result<CommentAddResponse>> callback);

    /**
     * Blocking multipart form: the file part is named "file_1", while the asynchronous multipart
     * form names it "file".
     */
    @Multipart
    @POST("/tasks/comments/add")
    Result<CommentAddResponse> addComments(@QueryMap Map<String, Object> params,
                                           @Part("file_1") TypedFile file);

    /**
     * Blocking comment query; task id, timestamp and type all travel in the params map.
     */
    @GET("/tasks/comments/query")
    Result<CommentQueryResponse> queryComments(@QueryMap Map<String, Object> params);

    /**
     * Asynchronous comment query with the same parameters.
     */
    @GET("/tasks/comments/query")
    void queryComments(@QueryMap Map<String, Object> params, Callback<Result<CommentQueryResponse>> callback);
}
