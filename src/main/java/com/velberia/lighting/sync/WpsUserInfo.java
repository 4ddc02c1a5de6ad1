package com.velberia.lighting.sync;

/**
 * A WPS account's profile from the account host's /api/user/{userid}.
 */
public class WpsUserInfo {
    public String result;
    public String userid;
    public String nickname;
    public String pic;
}
