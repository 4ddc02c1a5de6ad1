/*
 * Holds a user's profile read from a JSON object (ids, nickname, picture, type) plus storage-usage
 * fields, exposed through plain getters and setters.
 */
package com.velberia.lighting.model;

import org.json.JSONObject;

public class UserInfo {

    public static final String USER_INFO_QING_ID_JSONKEY = "userid";
    public static final String USER_INFO_THIRDID_JSONKEY = "thirdid";
    public static final String USER_INFO_NICKNAME_JSONKEY = "nickname";
    public static final String USER_INFO_PIC_JSONKEY = "pic";
    public static final String USER_INFO_UTYPE_JSONKEY = "utype";

    /**
     * Stays null after fromJsonObject; only setUserId fills it.
     */
    private String mUserId;
    private String mQingId;
    private String mThirdId;
    private String nickname;
    private String pic;
    private String utype;
    /**
     * Both are boxed, so null means not yet set; fromJsonObject never fills them.
     */
    private Integer usedSpace;
    private Long totalSpace;

    public UserInfo() {
        super();
    }

    /**
     * Reads each of the five keys with getString, which throws JSONException when a key is
     * missing, so a partial object yields no UserInfo at all. The local user id is explicitly set
     * to null.
     */
    public static UserInfo fromJsonObject(JSONObject joUser) throws Exception {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(null);
        userInfo.setQingId(joUser.getString(USER_INFO_QING_ID_JSONKEY));
        userInfo.setThirdId(joUser.getString(USER_INFO_THIRDID_JSONKEY));
        userInfo.setNickname(joUser.getString(USER_INFO_NICKNAME_JSONKEY));
        userInfo.setPic(joUser.getString(USER_INFO_PIC_JSONKEY));
        userInfo.setUtype(joUser.getString(USER_INFO_UTYPE_JSONKEY));

        return userInfo;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getThirdId() {
        return mThirdId;
    }

    public void setThirdId(String thirdId) {
        this.mThirdId = thirdId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public Integer getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(Integer usedSpace) {
        this.usedSpace = usedSpace;
    }

    public Long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(Long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public String getUtype() {
        return utype;
    }

    public void setUtype(String utype) {
        this.utype = utype;
    }

    public String getQingId() {
        return mQingId;
    }

    public void setQingId(String qingId) {
        this.mQingId = qingId;
    }

}
