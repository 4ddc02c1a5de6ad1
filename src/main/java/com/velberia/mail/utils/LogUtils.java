package com.velberia.mail.utils;

import android.util.Log;

/**
 * Logging helpers over android.util.Log, with the same calls as com.velberia.logger.LogUtils plus
 * i, v and a Throwable variant of d.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        com.velberia.logger.LogUtils.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String format, Object... args) {
        com.velberia.logger.LogUtils.d(tag, format, args);
    }

    public static void e(String tag, String msg) {
        com.velberia.logger.LogUtils.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        com.velberia.logger.LogUtils.w(tag, msg);
    }
}
