package com.velberia.lighting.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.velberia.logger.LogUtils;

import java.lang.reflect.Field;

/**
 * Intent, version and ConnectivityManager helpers.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Like Intent.setDataAndTypeAndNormalize, but a null type sets the data alone.
     */
    public static void setIntentDataAndTypeAndNormalize(Intent intent, Uri data, String type) {
        if (type == null) {
            intent.setDataAndNormalize(data);
        } else {
            intent.setDataAndTypeAndNormalize(data, type);
        }
    }

    /**
     * Drops the static instance that some platform versions keep in ConnectivityManager, which
     * holds on to the first Context that asked for the service. Called when the main activity
     * is destroyed; where the field does not exist nothing happens.
     */
    public static void unregistConnectManager() {
        try {
            Field field = ConnectivityManager.class.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Exception e) {
            LogUtils.d(TAG, "ConnectivityManager keeps no instance: " + e);
        }
    }

    /**
     * The app's versionName from its manifest, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
