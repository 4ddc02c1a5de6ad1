package com.velberia.KSO.stat.Utils;

import android.content.Context;

/**
 * The statistics library's view of the app's version; the values come from
 * {@link com.velberia.email.statistics.AppDeviceInfo}.
 */
public class AppDeviceInfo extends com.velberia.email.statistics.AppDeviceInfo {
    private static AppDeviceInfo sInstance;

    private AppDeviceInfo(Context context) {
        super(context);
    }

    public static synchronized AppDeviceInfo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppDeviceInfo(context);
        }
        return sInstance;
    }
}
