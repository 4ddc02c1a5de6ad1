package com.velberia.lighting.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file that records its format version. On creation, a stored version
 * that differs from CURRENT_VERSION is handed to performUpgrade, then replaced by the current one.
 */
public abstract class VersionedPrefs {

    private static final String PREFS_VERSION_KEY = "prefs-version-number";

    private static final int CURRENT_VERSION = 1;

    protected final Context mContext;

    private final SharedPreferences mPrefs;

    protected VersionedPrefs(Context context, String sharedPrefsName) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        final int oldVersion = mPrefs.getInt(PREFS_VERSION_KEY, 0);
        if (oldVersion != CURRENT_VERSION) {
            performUpgrade(oldVersion, CURRENT_VERSION);
            mPrefs.edit().putInt(PREFS_VERSION_KEY, CURRENT_VERSION).apply();
        }
    }

    protected abstract void performUpgrade(int oldVersion, int newVersion);

    protected SharedPreferences getSharedPreferences() {
        return mPrefs;
    }

    protected SharedPreferences.Editor getEditor() {
        return mPrefs.edit();
    }
}
