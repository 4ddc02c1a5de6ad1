package com.easemob.applib.controller;

import com.easemob.chatui.LightingHXSDKHelper;

/**
 * The one helper of the chat side; this app's is {@link LightingHXSDKHelper}, made on first use.
 */
public class HXSDKHelper {
    private static HXSDKHelper sInstance;

    protected HXSDKHelper() {
    }

    public static synchronized HXSDKHelper getInstance() {
        if (sInstance == null) {
            sInstance = new LightingHXSDKHelper();
        }
        return sInstance;
    }
}
