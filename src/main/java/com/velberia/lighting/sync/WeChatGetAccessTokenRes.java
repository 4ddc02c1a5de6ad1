package com.velberia.lighting.sync;

/**
 * Reply of /wps/wechat/access_token: what the WPS third-party sign-in needs.
 */
public class WeChatGetAccessTokenRes {
    public String accessToken;
    public String unionid;
}
