/*
 * Gson-mapped user record. The SerializedName annotations bind the snake_case JSON keys to the
 * camel-case fields, and the other fields use their own names as keys. Only some fields have
 * setters, so userId, email and signature keep whatever the parsed reply gave them.
 */
package com.velberia.lighting.model.login;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the app's server sends it (/users/get, /users/query, /users/contact, ...).
 */
public class UserInfo {
    @SerializedName("user_id")
    private String userId;
    private String nickname;
    private String avatar;
    private String email;
    private String phone;
    private String signature;
    /**
     * The two WPS fields come from the same server reply but also have setters, so code can
     * overwrite them after parsing.
     */
    @SerializedName("wps_user_id")
    private String wpsUserId;
    @SerializedName("wps_session_id")
    private String wpsSessionId;

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSignature() {
        return signature;
    }

    public String getWpsUserId() {
        return wpsUserId;
    }

    public void setWpsUserId(String wpsUserId) {
        this.wpsUserId = wpsUserId;
    }

    public String getWpsSessionId() {
        return wpsSessionId;
    }

    public void setWpsSessionId(String wpsSessionId) {
        this.wpsSessionId = wpsSessionId;
    }
}
