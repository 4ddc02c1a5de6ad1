/*
 * Retrofit 1 interface declaring every HTTP call the sync layer makes. The one interface is
 * proxied against several hosts, so each method only reaches the right server through the proxy
 * bound to its host. Methods that return a value run synchronously on the caller's thread. Methods
 * that take a Callback return void and run asynchronously, with the result or error delivered to
 * the callback. Account calls carry Authorization, DATE, Content-Md5 and content-type headers, all
 * computed by the caller. Group calls send the session as a cookie header.
 */
package com.velberia.lighting.sync;

import com.velberia.lighting.model.login.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface WpsAccountServiceInner {
    /**
     * WPS 账号相关
     */

    /**
     * 获取 wpssessionid
     */
    @GET("/api/session/exchange/{rand_code}")
    WpsSessionIdResult getWpsSessionId(@Path("rand_code") String randCode,
                                       @Header("Authorization") String Authorization,
                                       @Header("DATE") String dateHeader,
                                       @Header("Content-Md5") String XMd5,
                                       @Header("content-type") String contentType);

    /**
     * 通过第三方方式登录WPS
     */
    @POST("/api/oauth/mobile")
    WpsSessionIdResult getWpsSessionIdThroughThirdParty(@QueryMap Map<String, Object> maps,
                                                        @Header("Authorization") String Authorization,
                                                        @Header("DATE") String dateHeader,
                                                        @Header("Content-Md5") String XMd5,
                                                        @Header("content-type") String contentType);

    /**
     * 获取WPS用户组信息
     */
    @GET("/api/groups")
    GroupInfo getGroups(@Header("cookie") String cookie);

    /**
     * 获取WPS用户组成员
     */
    @GET("/api/groups/{groupid}/members")
    GroupUserInfo getGroupMembers(@Path("groupid") String groupId, @Header("cookie") String cookie);

    /**
     * 更新用户信息
     * The body is the JSON text itself; the content-type header gives its type.
     */
    @PUT("/api/user/{userid}")
    void updateUser(@Body TypedString json,
                    @Path("userid") String userid,
                    @Header("Authorization") String Authorization,
                    @Header("DATE") String dateHeader,
                    @Header("Content-Md5") String XMd5,
                    @Header("content-type") String contentType,
                    Callback<WpsResponse> cb);

    /**
     * Async overload used by WpsAccountService. It hits /api/user/{userid} with the four
     * caller-built headers, while the synchronous overload below hits /api/users/{userid} with a
     * cookie.
     */
    @GET("/api/user/{userid}/avatar/uptoken")
    void getUpAvatarToken(@Path("userid") String userid,
                          @Header("Authorization") String Authorization,
                          @Header("DATE") String dateHeader,
                          @Header("Content-Md5") String XMd5,
                          @Header("content-type") String contentType,
                          Callback<GetWpsAvatarTokenResponse> cb);


    /**
     * 获取用户头像上传七牛token
     */
    @GET("/api/users/{userid}/avatar/uptoken")
    GetWpsAvatarTokenResponse getUpAvatarToken(@Path("userid") String userId, @Header("cookie") String wpsSession);

    /**
     * 上传图片到七牛云
     */
    @Multipart
    @POST("/")
    void uploadPicToQiNiu(@Part("file") TypedFile imageFile,
                                @Part("token") String picToken,
                                Callback<QiniuUploadResponse> callback);

    /**
     * 获取WPS用户信息
     */
    @GET("/api/user/{userid}")
    void getWpsUserInfo(@Path("userid") String userid,
                        @Header("Authorization") String Authorization,
                        @Header("DATE") String dateHeader,
                        @Header("Content-Md5") String XMd5,
                        @Header("content-type") String contentType,
                        Callback<WpsUserInfo> cb);

    /**
     * The code query parameter is appended after the map entries. The reply is wrapped in the
     * app's Result type.
     */
    @GET("/wps/wechat/access_token")
    void getWeChatAccessToken(@QueryMap Map<String, Object> maps,
                              @Query("code") String code,
                              Callback<Result<WeChatGetAccessTokenRes>> cb);

    /**
     * A plain String body goes through the adapter's converter, unlike updateUser's TypedString,
     * which is sent as the raw text.
     */
    @POST("/wps/company_tree/get")
    void getCompanyInfo(@QueryMap Map<String, Object> maps,
                              @Body String body,
                              Callback<Result<WpsCompanyInfo>> cb);
}
