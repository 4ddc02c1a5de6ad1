/*
 * Reads the app's version, device id, package name, carrier and language on demand from the
 * platform, each time it is asked. It adds nothing to the channel lookup it inherits. A missing
 * package entry or device id turns into an empty or zero value instead of an error. Only the
 * carrier lookup can return null.
 */
package com.velberia.email.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's version, ids and the device's carrier and language, as sent to the statistics and
 * upgrade servers.
 */
public class AppDeviceInfo extends AppDeviceInfoBasic {
    /**
     * Separate from AppDeviceInfoBasic's own instance, so the two getters hand out different
     * objects, each with its own channel cache.
     */
    private static AppDeviceInfo sInstance;

    /**
     * Protected so that a subclass can build its own object on top of this one.
     */
    protected AppDeviceInfo(Context context) {
        super(context);
    }

    public static synchronized AppDeviceInfo getTheAppDeviceInfo(Context context) {
        if (sInstance == null) {
            sInstance = new AppDeviceInfo(context);
        }
        return sInstance;
    }

    /**
     * Null when the package manager can't find this app's own package; both version getters treat
     * that as "unknown".
     */
    private PackageInfo getPackageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        // An empty string, never null, when the package entry or its version name is missing.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public long getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // versionCode is an int, widened to long; 0 stands for "unknown".
        return info == null ? 0 : info.versionCode;
    }

    public String getDeviceID() {
        // ANDROID_ID from the secure settings; an empty string when the platform has none.
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The application id, which on Android is the package name.
     */
    public String getAppID() {
        return mContext.getPackageName();
    }

    public String getAppPackageName() {
        return mContext.getPackageName();
    }

    /**
     * Null when the network operator is unknown.
     */
    public String getCarriers() {
        // The service lookup can return null, and the operator name can be empty; both cases end
        // in null below.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return TextUtils.isEmpty(name) ? null : name;
    }

    public String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
