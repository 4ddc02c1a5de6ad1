/*
 * Gson model of one group member; WpsGroupCache parses userid as int and long, so it must be
 * numeric.
 */
package com.velberia.lighting.db;

import com.google.gson.annotations.SerializedName;

public class WpsGroupUser {
    public String userid;
    public String nickname;
    public String pic;
    @SerializedName("has_custom_avatar")
    public String hasCustomAvatar;
    public String utype;
    public String role;
    public long regtime;
}
