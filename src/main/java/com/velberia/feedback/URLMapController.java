package com.velberia.feedback;

import android.content.Context;

import com.velberia.email.statistics.URLMap;

/**
 * Server addresses that the feedback library's statistics side asks for.
 */
public class URLMapController {

    public static String getSwitchURL(Context context) {
        return URLMap.getSwitchUrl(context);
    }
}
