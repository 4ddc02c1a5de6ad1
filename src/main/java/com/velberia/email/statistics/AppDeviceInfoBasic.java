/*
 * Looks up the channel from the manifest's meta-data once per object and caches it, so later calls
 * skip the package manager. Keeps the application context rather than the one passed in, so the
 * object can live in a static field without holding on to an activity.
 */
package com.velberia.email.statistics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's channel, read once from the "channel" meta-data of the manifest's application.
 */
public class AppDeviceInfoBasic {
    private static AppDeviceInfoBasic sInstance;
    /**
     * The application context, shared with subclasses; it outlives any one activity.
     */
    protected final Context mContext;
    /**
     * Null until the first lookup, then never null again.
     */
    private String mChannel;

    protected AppDeviceInfoBasic(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AppDeviceInfoBasic getTheAppDeviceInfoBasic(Context context) {
        if (sInstance == null) {
            sInstance = new AppDeviceInfoBasic(context);
        }
        return sInstance;
    }

    public String getAppChannelName() {
        // The cache is set to "" before the lookup, so a failed lookup is not tried again and the
        // result stays "".
        if (mChannel == null) {
            mChannel = "";
            try {
                ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(
                        mContext.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.get("channel") != null) {
                    // String.valueOf keeps a number-typed value usable, so a channel written as
                    // 1001 comes back as "1001".
                    mChannel = String.valueOf(info.metaData.get("channel"));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mChannel;
    }
}
