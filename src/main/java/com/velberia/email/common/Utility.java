package com.velberia.email.common;

import android.content.Context;

/**
 * The mail library's entry to the app's debug check.
 */
public class Utility {

    public static boolean isDebug(Context context) {
        return com.velberia.lighting.utils.Utility.isDebug(context);
    }
}
