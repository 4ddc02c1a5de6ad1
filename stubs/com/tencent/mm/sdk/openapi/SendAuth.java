// Stand-in for the WeChat SDK's SendAuth (the old SDK is not served): the sign-in request.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req {
        public String scope;
        public String state;
    }
}
