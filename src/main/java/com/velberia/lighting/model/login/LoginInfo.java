/*
 * Gson-mapped holder for the login response, with plain getters and setters. The token, user id,
 * WPS session id and WPS id are each bound to a snake_case JSON key through SerializedName.
 * UserService.saveLoginInfo reads this holder to build the stored User.
 */
package com.velberia.lighting.model.login;

import com.google.gson.annotations.SerializedName;

public class LoginInfo {
    @SerializedName("token")
    private String token;
    @SerializedName("user_id")
    private String userId;
    /**
     * This field has no SerializedName, so Gson maps it to a JSON key spelled wpsAccount, and
     * saveLoginInfo never reads it.
     */
    private String wpsAccount;
    @SerializedName("wps_sid")
    private String wpsSid;
    @SerializedName("wps_id")
    private String wpsId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWpsAccount() {
        return wpsAccount;
    }

    public void setWpsAccount(String wpsAccount) {
        this.wpsAccount = wpsAccount;
    }

    public String getWpsSid() {
        return wpsSid;
    }

    public void setWpsSid(String wpsSid) {
        this.wpsSid = wpsSid;
    }

    public String getWpsId() {
        return wpsId;
    }

    public void setWpsId(String wpsId) {
        this.wpsId = wpsId;
    }

    @Override
    public String toString() {
        return "LoginInfo{" +
            ", token='" + token + '\'' +
            ", userId=" + userId +
            ", wpsAccount ='" + wpsAccount + '\'' +
            ", wpsId ='" + wpsId + '\'' +
            ", wpsSid ='" + wpsSid + '\'' +
            '}';
    }
}
