// Stand-in for the maker's KSOStat analytics SDK (not available): records nothing, only logs the
// events it is told of.
package com.velberia.KSO.stat;

import android.content.Context;
import android.util.Log;

public class KSOStat {
    private static final String TAG = "KSOStat";

    public enum UUID_TYPE {
        ANDROID_ID
    }

    public static void KSOStatInit(Context context) {
    }

    public static void KSOStatUploaderInit(boolean enabled, int batchSize, String first, String second,
                                           UUID_TYPE uuidType, String channel) {
    }

    public static void onEventHappened(String event, String value) {
        Log.d(TAG, event + " " + value);
    }
}
