// Stand-in for the WeChat SDK's IWXAPI (the old SDK is not served): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendAuth.Req req);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();
}
