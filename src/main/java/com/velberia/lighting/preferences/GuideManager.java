/*
 * Keeps first-run guide state: an in-memory show level on one shared instance, and per-guide
 * "already shown" flags saved with SharedPreferences. The put and get methods use one string as
 * both the preferences file name and the key, so each guide's flag sits in its own private file. A
 * flag that was never set reads as 0; a set flag reads as OUT_OF_DATE (1).
 */
package com.velberia.lighting.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.velberia.lighting.R;

/**
 * 新用户引导页
 */
public class GuideManager {
    public static final int INVALID_RESOURCE_ID = -1;

    public static final int SHOW_LEVEL_EMPTY = 0;
    public static final int SHOW_LEVEL_RADAR = 1;

    public static final int SHOW_LEVEL_GUIDE = 2;

    public static final int OUT_OF_DATE = 1;

    /**
     * Created by the first instance call and kept after that, so the Context passed then is the
     * one every later read and write uses.
     */
    private static GuideManager sInstance;

    private Context mContext;

    /**
     * Lives only in memory and is never passed to put, so it goes back to SHOW_LEVEL_EMPTY
     * whenever a new instance is created.
     */
    private int mShowLevel = SHOW_LEVEL_EMPTY;

    private static final String GUIDE_TASK_LIST = "task_list";
    private static final String GUIDE_TASK_EDIT = "task_edit";
    private static final String GUIDE_XIAOMI_SECURITY = "xiaomi_security";

    private GuideManager(Context context) {
        if (context == null) {
            // this should not happen
            throw new RuntimeException("Illegal context!");
        } else {
            mContext = context;
        }
    }

    /**
     * Once the instance exists, the context argument is ignored; if the first call passes null,
     * the constructor throws.
     */
    public static GuideManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new GuideManager(context);
        }

        return sInstance;
    }

    public void setShowLevel(int showLevel) {
        mShowLevel = showLevel;
    }

    public int getShowLevel() {
        return mShowLevel;
    }

    /**
     * apply() updates the in-memory value at once, so get sees it straight away, but the write
     * reaches disk later.
     */
    public void put(String key, int value) {
        if (mContext != null) {
            SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
            pref.edit().putInt(key, value).apply();
        }
    }

    /**
     * Returns 0 if the key was never put, for example getTaskListFlag before setTaskListFlag.
     */
    public int get(String key) {
        if (mContext == null) {
            throw new RuntimeException("Illegal context!");
        } else {
            SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
            return pref.getInt(key, SHOW_LEVEL_EMPTY);
        }
    }

    public void setTaskListFlag() {
        put(GUIDE_TASK_LIST, OUT_OF_DATE);
    }

    public int getTaskListFlag() {
        return get(GUIDE_TASK_LIST);
    }

    public void setTaskEditFlag() {
        put(GUIDE_TASK_EDIT, OUT_OF_DATE);
    }

    public int getTaskEditFlag() {
        return get(GUIDE_TASK_EDIT);
    }

    public int getTaskListGuide() {
        return 0;
    }

    public int getTaskEditGuide() {
        return 0;
    }

    public int getXiaomiSecurityGuide() {
        return R.drawable.guide_xiaomi_security;
    }

    public void setXiaomiSecurityFlag() {
        put(GUIDE_XIAOMI_SECURITY, OUT_OF_DATE);
    }

    public int getXiaomiSecurityFlag() {
        return get(GUIDE_XIAOMI_SECURITY);
    }

}
