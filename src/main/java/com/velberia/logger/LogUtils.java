package com.velberia.logger;

import android.util.Log;

/**
 * Logging helpers over android.util.Log. The three-argument d formats its message with
 * String.format, e.g. d(TAG, "size:%s", 3).
 */
public class LogUtils {

    public static final String TAG = "Lighting";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
