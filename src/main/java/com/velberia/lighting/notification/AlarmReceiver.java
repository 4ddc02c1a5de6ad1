/*
 * Turns an alarm broadcast for a task into a vibration, an optional status-bar notification and an
 * optional full-screen reminder. The intent must carry a task id and a positive reminder time. The
 * task is then reloaded, and nothing happens if it is missing, archived or done. Otherwise the
 * device vibrates and the two flags choose what to show. The task's type and creator are added to
 * the incoming intent so that they reach ReminderActivity along with the original extras.
 */
package com.velberia.lighting.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

public class AlarmReceiver extends BroadcastReceiver {
    private final String TAG = "AlarmReceiver";
    // milliseconds in a day
    public final static int ONE_DAY = 24*3600*1000;
    // milliseconds in a week
    public final static int ONE_WEEK = 7*ONE_DAY;
    // 30 days in milliseconds, overflowed to int
    public final static int ONE_MONTH = -1702967296;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d(TAG, "alarm event received");
        // A missing id extra defaults to -1, so an absent id and an explicit -1 are rejected the
        // same way.
        long id = intent.getLongExtra("_id", -1L);
        if (id == -1L) {
            LogUtils.e(TAG, "AlarmReceiver task id is -1");
        } else {
            long time = intent.getLongExtra("reminder_time", -1L);
            // The reminder time is only checked for being positive here. Zero or negative values
            // stop processing, but a valid value is not otherwise read in this method.
            if (time <= 0L) {
                LogUtils.e(TAG, "AlarmReceiver task reminder time is -1 or 0");
            } else {
                String content = intent.getStringExtra("content");
                String title = intent.getStringExtra("title");
                // If these extras are absent, the notification is shown and the reminder activity
                // is not.
                boolean needNotification = intent.getBooleanExtra("notification_enable", true);
                boolean needShowWidget = intent.getBooleanExtra("widget_enable", false);
                Task task = Task.restoreContentWithId(context, id);
                if (task == null || task.mStatus == Task.STATUS_ARCHIVED
                                 || task.mStatus == Task.STATUS_DONE) {
                    // the task is missing or its status needs no reminder
                } else {

                    intent.putExtra("type", task.mType);
                    intent.putExtra("creator", task.mCreator);
                    // vibrate to alert the user
                    long[] patternVibrate = {500, 400, 500, 400};
                    CommonUtil.startVibrate(context, patternVibrate, -1);
                    if (needNotification) {
                        // An empty or null title falls back by task type. For example, a care task
                        // with no title and no content gets the care string as both title and
                        // content.
                        if (TextUtils.isEmpty(title)) {
                            if (task.mType == Task.TaskType.TASK_TYPE_CARE) {
                                title = context.getString(R.string.care_task_no_content_notification);
                            } else {
                                title = context.getString(R.string.common_task_no_content_notification);
                            }
                        }
                        if (TextUtils.isEmpty(content)) {
                            content = title;
                        }
                        NotificationUtils.sendNotificationNow(context, R.drawable.ic_launcher, title, title, content, null, task.mServerId);
                    }
                    if (needShowWidget) {
                        Intent reFormatIntent = new Intent();
                        reFormatIntent.setClass(context, ReminderActivity.class);
                        // NEW_TASK is needed because the activity is started from a receiver's
                        // context rather than from an activity.
                        reFormatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        reFormatIntent.putExtras(intent.getExtras());
                        context.startActivity(reFormatIntent);
                    }
                }
            }
        }
    }
}
