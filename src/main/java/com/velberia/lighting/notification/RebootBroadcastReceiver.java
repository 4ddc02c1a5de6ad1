/*
 * Whatever broadcast it receives, without checking the action, it logs the event, re-registers the
 * current user's reminders and then runs the app start-up handling.
 */
package com.velberia.lighting.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

public class RebootBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = "RebootBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d(TAG, "reboot event received");
        CommonUtil.registerCurrentUserReminder(context);
        CommonUtil.onAppStart(context);
    }

}
