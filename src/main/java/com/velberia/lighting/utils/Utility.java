package com.velberia.lighting.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Small UI and file helpers: toasts that may be shown from any thread, the main thread handler,
 * the debug flag and unique file names.
 */
public class Utility {

    private static Handler sMainThreadHandler;

    public static synchronized Handler getMainThreadHandler() {
        if (sMainThreadHandler == null) {
            sMainThreadHandler = new Handler(Looper.getMainLooper());
        }
        return sMainThreadHandler;
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Shows at once on the main thread; from another thread the toast is posted to it.
     */
    public static void showToast(Context context, final String message, final int duration) {
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, duration).show();
        } else {
            getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, message, duration).show();
                }
            });
        }
    }

    /**
     * True for a debuggable build of the app.
     */
    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Creates a new empty file in directory named filename, or, when taken, "name-2.ext",
     * "name-3.ext" and so on. The directory is created when missing.
     */
    public static File createUniqueFile(File directory, String filename) throws IOException {
        if (directory == null) {
            throw new IOException("No directory for " + filename);
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        if (TextUtils.isEmpty(filename)) {
            filename = "file";
        }
        File file = new File(directory, filename);
        if (file.createNewFile()) {
            return file;
        }
        int dot = filename.lastIndexOf('.');
        String name = dot > 0 ? filename.substring(0, dot) : filename;
        String extension = dot > 0 ? filename.substring(dot) : "";
        for (int i = 2; i < Integer.MAX_VALUE; i++) {
            file = new File(directory, name + "-" + i + extension);
            if (file.createNewFile()) {
                return file;
            }
        }
        throw new IOException("Cannot create a unique file for " + filename);
    }

    /**
     * Runs the animation resource on the view and detaches it when done, so a later
     * getAnimation() returns null again.
     */
    public static void setCoverAnim(final TextView view, int animResId) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animResId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.clearAnimation();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
