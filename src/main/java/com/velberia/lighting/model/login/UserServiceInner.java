/*
 * Declares the Retrofit 1 HTTP contract for the sign-in, user profile, contact relation, group and
 * sync endpoints, which a RestAdapter turns into a runtime proxy. Most endpoints come in pairs.
 * The variant whose last parameter is a Callback returns void, runs asynchronously and delivers
 * the Result or a failure to that callback. The variant returning a value blocks the calling
 * thread and throws a RetrofitError on network or HTTP failure. Shared values such as the token
 * travel in a QueryMap, while multipart endpoints put each payload field in its own named part.
 */
package com.velberia.lighting.model.login;

import com.velberia.lighting.sync.Operation;
import com.velberia.lighting.sync.ShareTaskResponse;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

/**
 * Interface for login / logout / user info
 */
public interface UserServiceInner {
    /**
     * The code goes in the query string; the body argument carries no data and only gives the POST
     * a request body.
     */
    @POST("/login")
    public Result<LoginInfo> getLoginInfo(@Query(value = "code") String code,
            @Body String body /* dummy */);

    /**
     * The {server_id} segment is replaced by the server_id argument, so server_id "42" requests
     * /users/42 with the token as a query parameter.
     */
    @GET("/users/{server_id}")
    public Result<UserInfo> getLoginUserInfo(@Query(value = "token") String token,
            @Path("server_id") String server_id);

    /**
     * This blocking variant takes only a phone number and calls /verify_code/get, not the
     * /login/verify_code/get path used by the asynchronous overload below.
     */
    @GET("/verify_code/get")
    public Result<Object> getVerifyCode(@Query(value = "phone") String phone);

    @GET("/login/verify_code/get")
    public void getVerifyCode(@QueryMap Map<String, Object> parameters,
            final Callback<Result<Object>> cb);

    /**
     * The blocking login takes String values while the asynchronous overload takes Object values;
     * each map entry becomes one query parameter of the GET.
     */
    @GET("/login/login")
    public Result<LoginInfo> login(@QueryMap Map<String, String> parameters);

    @GET("/login/login")
    public void login(@QueryMap Map<String, Object> parameters,
            final Callback<Result<LoginInfo>> cb);

    /**
     * The query map carries the shared parameters, and wps_sid is sent as its own form part of a
     * multipart POST.
     */
    @POST("/wps/login")
    @Multipart
    public void loginWithWpsAccount(@QueryMap Map<String, Object> parameters,
            @Part("wps_sid") String wpsSid, Callback<Result<LoginInfo>> cb);

    @POST("/wps/login")
    @Multipart
    public Result<LoginInfo> loginWithWpsAccount(@QueryMap Map<String, Object> parameters,
            @Part("wps_sid") String wpsSid);

    @GET("/login/logout")
    public void logout(@Query(value = "token") String token,
            final Callback<Result<Object>> cb);

    @GET("/login/logout")
    public Result<Object> logout(@Query(value = "token") String token);

    @GET("/users/get")
    public void getUserInfo(@QueryMap Map<String, Object> options, Callback<Result<UserInfo>> cb);

    @GET("/users/get")
    public Result<UserInfo> getUserInfo(@QueryMap Map<String, String> options);

    @GET("/users/update")
    public void updateUserInfo(@QueryMap Map<String, String> options, Callback<Result<String>> cb);

    @GET("/users/update")
    public Result<String> updateUserInfo(@QueryMap Map<String, String> options);

    @GET("/attachments/download")
    @Streaming
    public Response downloadAvatar(@Query(value = "token") String token,
            @Query(value = "attachment_id") String attachment_id);

    /**
     * The file is sent as the "avatar" part, and the reply carries the updated UserInfo.
     */
    @Multipart
    @POST("/users/avatar")
    public void uploadAvatar(@QueryMap Map<String, Object> options,
            @Part("avatar") TypedFile avatar,
            Callback<Result<UserInfo>> cb);

    /**
     * updateUserInfo sends its fields as query parameters on a GET to the same path. This method
     * instead POSTs the whole UserInfo as the request body, serialized by the adapter's converter.
     */
    @POST("/users/update")
    public void updateUser(@QueryMap Map<String, Object> options,
            @Body UserInfo userInfo, Callback<Result<UserInfo>> cb);

    @GET("/users/query")
    public void getUserByIds(
            @QueryMap Map<String, Object> params, Callback<Result<UserResponse>> cb);
    
    @GET("/users/query")
    public Result<UserResponse> getUserByIds(
            @QueryMap Map<String, Object> params);

    /**
     * ids and phones are sent as two separate parts, so one call can add relations by user id and
     * by phone number together.
     */
    @Multipart
    @POST("/users/relation/add")
    public void addRelation(@QueryMap Map<String, Object> params,
            @Part("ids") List<Long> ids, @Part("phones") List<String> phones,
            Callback<Result<RelationAddResponse>> cb);

    @Multipart
    @POST("/users/relation/add")
    public Result<RelationAddResponse> addRelation(@QueryMap Map<String, Object> params,
            @Part("ids") List<Long> ids, @Part("phones") List<String> phones);

    @Multipart
    @POST("/users/relation/update")
    public void updateRelation(@QueryMap Map<String, Object> params,
            @Part("id") long id, @Part("note_name") String noteName,
            Callback<Result<RelationUpdateResponse>> cb);

    @Multipart
    @POST("/users/relation/update")
    public Result<RelationUpdateResponse> updateRelation(@QueryMap Map<String, Object> params,
            @Part("id") long id, @Part("note_name") String noteName);

    @Multipart
    @POST("/users/relation/delete")
    public void deleteRelation(@QueryMap Map<String, Object> params,
            @Part("ids") List<Long> ids,
            Callback<Result<RelationDeleteResponse>> cb);

    @Multipart
    @POST("/users/relation/delete")
    public Result<RelationDeleteResponse> deleteRelation(@QueryMap Map<String, Object> params,
            @Part("ids") List<Long> ids);

    /**
     * Looks up accounts for a list of phone numbers; the reply is a String-keyed map of UserInfo.
     */
    @Multipart
    @POST("/users/contact")
    public void contactUsers(@QueryMap Map<String, Object> params,
            @Part("phones") List<String> phones,
            Callback<Result<Map<String, UserInfo>>> cb);
    
    @Multipart
    @POST("/users/contact")
    public Result<Map<String, UserInfo>> contactUsers(@QueryMap Map<String, Object> params,
            @Part("phones") List<String> phones);
    
    // sync operations from server
    @GET("/tasks/operations")
    public void syncOperations(
            @QueryMap Map<String, Object> params,
            final Callback<Result<List<Operation>>> cb);
    
    // pull latest share list from server
    @GET("/share/display")
    public void pullLatestShareList(
            @QueryMap Map<String, Object> params,
            final Callback<Result<ShareTaskResponse>> cb);
    
    /**
     * The params carry the signed-in user's token; the body only fills the POST.
     */
    @POST("/group/get")
    public void getGroupInfoByUserId(
            @QueryMap Map<String, Object> params,
            @Body String body /* dummy */,
            final Callback<Result<GetGroupInfo>> cb);
    
    /**
     * Blocking form of the call above, with the same placeholder body.
     */
    @POST("/group/get")
    public Result<GetGroupInfo> getGroupInfoByUserId(
            @QueryMap Map<String, Object> params,
            @Body String body /* dummy */);
    
    /**
     * The email argument is sent in the part named email_profix; that spelling is the field name
     * on the wire and must match what the server reads.
     */
    @Multipart
    @POST("/group/create")
    public void createGroup(
            @QueryMap Map<String, Object> params,
            @Part("email_profix") String email,
            @Part("name") String name,
            @Part("member") List<Long> member,
            final Callback<Result<String>> cb);
    
    @Multipart
    @POST("/group/create")
    public Result<String> createGroup(
            @QueryMap Map<String, Object> params,
            @Part("email_profix") String email,
            @Part("name") String name,
            @Part("member") List<Long> member);
    
    /**
     * group_id is a long here and in deleteGroup, but updateGroupMember takes it as a String.
     */
    @Multipart
    @POST("/group/rename")
    public void renameGroup(
            @QueryMap Map<String, Object> params,
            @Part("group_id") long groupId,
            @Part("name") String name,
            final Callback<Result<String>> cb);
    
    @Multipart
    @POST("/group/rename")
    public Result<String> renameGroup(
            @QueryMap Map<String, Object> params,
            @Part("group_id") long groupId,
            @Part("name") String name);
        
    @Multipart
    @POST("/group/delete")
    public void deleteGroup(
            @QueryMap Map<String, Object> params,
            @Part("group_id") long groupId,
            final Callback<Result<String>> cb);
    
    @Multipart
    @POST("/group/delete")
    public Result<String> deleteGroup(
            @QueryMap Map<String, Object> params,
            @Part("group_id") long groupId);
    
    @Multipart
    @POST("/group/members/update")
    public void updateGroupMember(
            @QueryMap Map<String, Object> params,
            @Part("group_id") String groupId,
            @Part("member") List<Long> members,
            final Callback<Result<String>> cb);
    
    @Multipart
    @POST("/group/members/update")
    public Result<String> updateGroupMember(
            @QueryMap Map<String, Object> params,
            @Part("group_id") String groupId,
            @Part("member") List<Long> members);
    
    /**
     * This method and authorizeQRCodeLogin take a raw Result callback, so any payload in the reply
     * is not bound to a specific type.
     */
    @Multipart
    @POST("/login/scan")
    public void scanLoginQRCode(@QueryMap Map<String, Object> parameters,
        @Part("rand_code") String randCode,
        Callback<Result> cb);

    /**
     * flag is sent as the int part named authorized, alongside the rand_code taken from the QR
     * code.
     */
    @Multipart
    @POST("/login/authorize")
    public void authorizeQRCodeLogin(@QueryMap Map<String, Object> parameters,
        @Part("rand_code") String randCode,
        @Part("authorized") int flag,
        Callback<Result> cb);

    /**
     * Resolves user records from a list of wps_ids and returns the same UserResponse shape as
     * getUserByIds.
     */
    @Multipart
    @POST("/users/query_from_wpsid")
    public void getUsersThroughWpsId(@QueryMap Map<String, Object> params,
            @Part("wps_ids") List<Long> wpsIds, Callback<Result<UserResponse>> cb);
    
    @Multipart
    @POST("/users/query_from_wpsid")
    public Result<UserResponse> getUsersThroughWpsId(@QueryMap Map<String, Object> params,
            @Part("wps_ids") List<Long> wpsIds);
}
