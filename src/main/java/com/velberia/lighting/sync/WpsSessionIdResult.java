package com.velberia.lighting.sync;

/**
 * Reply of the account host's session exchange and third-party sign-in: "ok" in result, the
 * WPS session id and user id, and for a first third-party sign-in the token to create the
 * account with.
 */
public class WpsSessionIdResult {
    public String result;
    public String wps_sid;
    public String userid;
    public boolean firstlogin;
    public String token;

    public String getWps_sid() {
        return wps_sid;
    }

    public String getUserid() {
        return userid;
    }
}
