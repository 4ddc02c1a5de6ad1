/*
 * Sends device-binding and task-notification requests to the server through SyncServiceProxy, each
 * on a new thread so the caller does not wait for the network call. postBindInfo gathers the push
 * registration id, latest user id and device id and posts them. sendNotify runs only when the
 * network is connected: it picks a recipient from the task and event type, posts the notification,
 * and on success records it either in preferences or through Notify.
 */
package com.velberia.lighting.utils;

import android.content.Context;

import com.velberia.email.statistics.AppDeviceInfo;
import com.velberia.lighting.db.Notify;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.Config;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.notify.DeviceBindInfo;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.SyncServiceProxy;
import com.velberia.mail.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class HttpHelper {

    private static final String TAG = "HttpHelper";

    public static void postBindInfo(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The parameters are read when the thread runs, not when postBindInfo is called;
                // the result is only logged, and nothing here retries a failed bind.
                Map<String, Object> params = new HashMap<>();
                params.put("reg_id",MailPrefs.get(context).getMipushRegisterId());
                params.put("user_id", MailPrefs.get(context).getLatestUserServerID());
                params.put("device_id", AppDeviceInfo.getTheAppDeviceInfo(context).getDeviceID());
                Result<DeviceBindInfo> result = new SyncServiceProxy(context, Config.getHost(context)).bindDevice(params);
                if (result != null) {
                    LogUtils.i("bindRegInfo", "result:" + result.toString());
                } else {
                    LogUtils.i("bindRegInfo", "result is null");
                }
            }
        },"thread-postBindInfo ").start();
    }

    public static void sendNotify(final Context context, final Task task, final Notify.NOTIFY_EVENT_TYPE event_type) {
        // Without a network connection the method returns at once, so nothing is sent or recorded.
        if (CommonUtil.isNetworkConnected(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The request token comes from the stored user whose server id matches the
                    // latest user server id in preferences.
                    User user = User.restoreContentWithServerId(context, MailPrefs.get(context).getLatestUserServerID());
                    Map<String, Object> params = new HashMap<>();
                    params.put("token", user.mToken);
                    params.put("task_id", task.mServerId);
                    String r_user_id = "";
                    // REMIND goes to the first receiver unless the task is a conference, in which
                    // case to_user stays empty; REPLY, RESPONSE and every other type go to the
                    // task creator.
                    if (event_type.equals(Notify.NOTIFY_EVENT_TYPE.REMIND)) {
                        if (task.mType != Task.TaskType.TASK_TYPE_CONFERENCE) {
                            r_user_id = task.getAllReceivers(context).get(0).mServerId;
                        }
                    } else if (event_type.equals(Notify.NOTIFY_EVENT_TYPE.REPLY)) {
                        r_user_id = task.mCreator;
                    } else if (event_type.equals(Notify.NOTIFY_EVENT_TYPE.RESPONSE)) {
                        r_user_id = task.mCreator;
                    } else {
                        // TODO:send other notify to creator
                        r_user_id = task.mCreator;
                    }
                    params.put("to_user", r_user_id);
                    params.put("event_type", event_type.toString());

                    Result<String> result = new SyncServiceProxy(context, Config.getHost(context)).notify(params);
                    LogUtils.d(TAG, "sendNotify result:" + result);
                    // A result code of 0 counts as success: RESPONSE sets a flag keyed by user and
                    // task, while REMIND and REPLY record the notification through
                    // Notify.onNotifyTask with the chosen recipient.
                    if (result != null && result.getCode() == 0) {
                        if (event_type.equals(Notify.NOTIFY_EVENT_TYPE.RESPONSE)) {
                            MailPrefs.get(context).setResponseFlag(user.mServerId, task.mServerId);
                        } else if (event_type.equals(Notify.NOTIFY_EVENT_TYPE.REMIND)
                                || event_type.equals(Notify.NOTIFY_EVENT_TYPE.REPLY)) {
                            Notify.onNotifyTask(context, task.mServerId, r_user_id, event_type.toString());
                        }
                    } else {
                        String tips = "sendNotify failed, ";
                        if (result != null) {
                            tips += "result:" + result.toString();
                        } else {
                            tips += "result is null";
                        }
                        // A failure is shown as a toast when Utility.isDebug returns true and is
                        // logged as an error otherwise.
                        if (Utility.isDebug(context)) {
                            Utility.showToast(context, tips);
                        } else {
                            LogUtils.e(TAG, tips);
                        }
                    }
                }
            },"sendNotify").start();
        }
    }
}
