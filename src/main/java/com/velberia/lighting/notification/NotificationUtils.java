/*
 * Builds status-bar notifications and schedules or cancels the AlarmManager broadcasts that drive
 * task reminders. setAlarmService(Context, Task, int) expands a task into its reminder times,
 * rolls past ones forward with computeNextReminderTime, writes end_time and reminder_time back
 * through Task.update, and posts one exact alarm per time to AlarmReceiver. cancelAlarmService
 * rebuilds matching PendingIntents to remove those alarms, so both must agree on receiver, action
 * and request code. registerAllReminder and unRegisterAllReminder apply this to every task a
 * creator filter selects. The urge methods do the same for one-hour UrgeInfoAlarmReceiver alarms
 * keyed by server id.
 */
package com.velberia.lighting.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.calendar.SystemCalendarHelper;
import com.velberia.lighting.db.Holiday;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.ReminderTime;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.logger.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NotificationUtils {

    /**
     * Urge filters select tasks with remind_count above zero, reply not 1 and status 0; the
     * creator id goes in unquoted through %s.
     */
    public static final String URGE_WHERE_WITH_USER = "(remind_count > 0  AND reply <> 1 AND status= 0) AND creator=%s";
    public static final String URGE_WHERE_WITHOUT_USER = "(remind_count > 0  AND reply <> 1 AND status= 0) AND creator is NULL ";
    /**
     * Reminder filters select tasks whose reminder_time is after the %d timestamp or that repeat
     * at all, so a one-off task already past is left out.
     */
    public static final String WHERE_WITHOUT_USER = "(reminder_time > %d  or repeat is NOT NULL) and creator is NULL ";
    public static final String WHERE_WITH_USER = "(reminder_time > %d  or repeat is NOT NULL) and creator=%s";
    /**
     * Distinct fixed ids let the clipboard and holding notifications show side by side and be
     * cancelled one at a time.
     */
    public static final int COPY_NOTIFICATION_ID = 101;
    public static final int HOLD_NOTIFICATION_ID = 102;
    public static final String ACTION_BUTTON = "com.velberia.lighting.notifications.ButtonClick";
    public static final String INTENT_BUTTON_ID_TAG = "ButtonId";
    public static final int BUTTON_EDIT_ID = 1;
    public static final int BUTTON_SAVE_ID = 2;
    /**
     * Durations are in milliseconds: ONE_HOUR is 3,600,000 and ONE_DAY is 86,400,000.
     */
    public static final int ONE_HOUR = 3600 * 1000;
    public static final int FIFTEEN_MINUTES = ONE_HOUR / 4;
    public static final int ONE_DAY = ONE_HOUR * 24;
    public static final int ONE_WEEK = ONE_DAY * 7;
    // int overflow is kept on purpose: the stored values are the wrapped ones
    public static final int ONE_MONTH = ONE_DAY * 30;
    public static final int ONE_YEAR = ONE_DAY * 365;
    public static final String NOTIFICATION_ENABLE = "notification_enable";
    public static final String WIDGET_ENABLE = "widget_enable";
    public static final String OPEN_FROM_NOTIFICATION = "openFromNotification";
    /**
     * Not final, and read at call time by both setAlarmService(Context, Task) and
     * cancelAlarmService, so changing it between scheduling and cancelling makes their request
     * codes disagree.
     */
    public static int DEFER_TIME_AVOID_SYSTEM_ALERT = 5 * 1000;

    /**
     * Delegates with an empty task id, so the default intent carries no task_id extra.
     */
    public static void sendNotificationNow(Context ctx, int stringId,
            String msg, String title, String text, Intent inIntent) {
        sendNotificationNow(ctx, stringId, msg, title, text, inIntent, "");
    }

    /**
     * Shows one auto-cancelling notification under id R.string.app_name, so each call replaces the
     * previous one; stringId is the small icon and msg the ticker text. A null inIntent is
     * replaced by an intent for MainActivity with openFromNotification set and, for a non-empty
     * taskID, task_id.
     */
    public static void sendNotificationNow(Context ctx, int stringId,
            String msg, String title, String text, Intent inIntent, String taskID) {
        NotificationManager nm = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification notification = new Notification(stringId, msg,
                System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent;
        if (inIntent == null) {
            notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra(OPEN_FROM_NOTIFICATION, true);
            if (!TextUtils.isEmpty(taskID)) {
                notificationIntent.putExtra("task_id", taskID);
            }
            notificationIntent.setPackage(ctx.getPackageName());
        } else {
            notificationIntent = inIntent;
        }

        // Every call uses request code R.string.app_name, so when the intent matches an earlier
        // one FLAG_UPDATE_CURRENT swaps in the new extras rather than creating a second pending
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx,
                R.string.app_name, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.setLatestEventInfo(ctx, title, text, contentIntent);
        nm.notify(R.string.app_name, notification);
        // Records the shown notification against the latest signed-in user's server id.
        KSOStat.onEventHappened("LIGHTING_BASIC_SHOW_NOTIFICATION_BAR", MailPrefs.get(ctx).getLatestUserServerID());
    }

    public void setUrgeNotificationNow() {

    }

    /**
     * Shows the copied text in a custom layout under COPY_NOTIFICATION_ID. Above API level 9 its
     * edit and save buttons each send an ACTION_BUTTON broadcast carrying the text and their
     * button id; at 9 and below a tap on the whole notification opens the new-task screen with the
     * text instead.
     */
    public static void sendClipboardNotify(Context ctx, String clipboardTxt) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                ctx);

        RemoteViews mRemoteViews = new RemoteViews(ctx.getPackageName(),
                R.layout.view_custom_notification);
        mRemoteViews.setTextViewText(R.id.notification_view_text, clipboardTxt);

        if (Build.VERSION.SDK_INT > 9) {
            Intent buttonIntent = new Intent(ACTION_BUTTON);
            /* 按钮1 对应的Intent */
            buttonIntent.putExtra(INTENT_BUTTON_ID_TAG, BUTTON_EDIT_ID);
            buttonIntent.putExtra("task_content", clipboardTxt);
            // Distinct request codes BUTTON_EDIT_ID and BUTTON_SAVE_ID keep the two broadcasts as
            // separate pending intents; sharing one code, FLAG_UPDATE_CURRENT would leave both
            // buttons sending the save id.
            PendingIntent intent_edit = PendingIntent.getBroadcast(ctx,
                    BUTTON_EDIT_ID, buttonIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mRemoteViews.setOnClickPendingIntent(
                    R.id.notification_view_edit_btn, intent_edit);

            // A copy takes the save extras: a host that keeps the given intent (Robolectric)
            // would otherwise hand the edit button the save extras too.
            buttonIntent = new Intent(buttonIntent);
            buttonIntent.putExtra(INTENT_BUTTON_ID_TAG, BUTTON_SAVE_ID);
            PendingIntent intent_save = PendingIntent.getBroadcast(ctx,
                    BUTTON_SAVE_ID, buttonIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mRemoteViews.setOnClickPendingIntent(
                    R.id.notification_view_save_btn, intent_save);
        } else {
            mBuilder.setContentIntent(getNewTaskIntent(ctx,
                    PendingIntent.FLAG_UPDATE_CURRENT, clipboardTxt));
        }

        // The vibration pattern waits 100 ms, vibrates 100 ms, pauses 100 ms and vibrates 100 ms
        // more.
        mBuilder.setContent(mRemoteViews).setWhen(System.currentTimeMillis())
                .setTicker(clipboardTxt)
                .setVibrate(new long[] { 100, 100, 100, 100 })
                .setSmallIcon(R.drawable.ic_launcher);
        Notification notification = mBuilder.build();
        // OR-ing adds auto-cancel while keeping whatever flags the builder already set.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(COPY_NOTIFICATION_ID, notification);
    }

    public static void cancelClipboardNotify(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(COPY_NOTIFICATION_ID);
    }

    /**
     * Send holding notification.
     */
    public static void sendHoldingNotify(Context ctx) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                ctx);

        RemoteViews mRemoteViews = new RemoteViews(ctx.getPackageName(),
                R.layout.view_custom_holding_notification);

        // Ongoing, so the user cannot swipe it away; cancelHoldingNotify removes it by id. A tap
        // opens the new-task screen with empty content.
        mBuilder.setContent(mRemoteViews)
                .setContentIntent(getNewTaskIntent(ctx,
                        PendingIntent.FLAG_UPDATE_CURRENT, ""))
                .setWhen(System.currentTimeMillis()).setTicker("创建轻醒条目")
                .setOngoing(true).setSmallIcon(R.drawable.ic_launcher);
        Notification notification = mBuilder.build();
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(HOLD_NOTIFICATION_ID, notification);
    }

    public static void cancelHoldingNotify(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(HOLD_NOTIFICATION_ID);
    }

    public static PendingIntent getNewTaskIntent(Context ctx, int flag,
            String content) {
        // Request code 1 is shared by the clipboard and holding notifications, so with
        // FLAG_UPDATE_CURRENT a later call replaces the content extra of an earlier matching
        // intent; -1L is passed to UiUtilities unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 1,
                UiUtilities.getNewTaskIntent(ctx, -1L, content), flag | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

    /**
     * Posts an RTC_WAKEUP broadcast to AlarmReceiver with action notification and the given
     * extras. The request code is time cast to int and is the only thing telling two such alarms
     * apart, so a later call with the same code replaces the earlier alarm and its extras.
     */
    public static void setAlarmService(Context context, long time,
            boolean isRepeating, long interval, Bundle b) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtras(b);
        intent.setAction("notification");
        PendingIntent sender = PendingIntent
                .getBroadcast(context, (int) time, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // interval is used only for repeating alarms; the one-shot paths ignore it.
        if (isRepeating) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, interval,
                    sender);
        } else {
            // From API 19 plain set() may be batched and delivered late, so setExact keeps the
            // reminder on time there.
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, sender);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
            }

        }
    }

    public static void setAlarmService(Context context, Task task) {
        setAlarmService(context, task, DEFER_TIME_AVOID_SYSTEM_ALERT);
    }

    /**
     * Schedules one exact alarm per reminder time of the task, each firing deferTime ms after that
     * time, and rewrites end_time in the database as it goes. The first time of the list, rolled
     * forward for repeating tasks, is then stored as reminder_time; the task object keeps its
     * mRemindTime. A null task does nothing.
     */
    public static void setAlarmService(Context context, Task task, int deferTime) {

        if (task == null) {
            return;
        }

        List<Long> reminderTimeList = Lists.newArrayList();
        // Index 0 is always the task's own reminder time; writing reminder_time and the care-task
        // rows after the loop relies on that order.
        reminderTimeList.add(task.mRemindTime);
        // A null repeat counts as no repeat; any other value goes through RepeatModel.getEnum.
        RepeatModel repeatModel = task.mRepeat == null ? RepeatModel.no
                : RepeatModel.getEnum(task.mRepeat);

        // sub-conference tasks only alarm for their creator or their receivers
        if (task.mType == Task.TaskType.TASK_TYPE_SUB_CONFERENCE) {
            // Null ids compare as empty strings, so a null user id matches a null creator.
            String userID = Strings.nullToEmpty(MailPrefs.get(context).getLatestUserServerID());
            // The alarm goes ahead when the current user created the task and it has no receivers,
            // or when the user is among the receivers; otherwise nothing is scheduled or written.
            boolean shouldAddSystemCalendar = false;
            List<User> sendByList = task.getAllReceivers(context);
            if (userID.equalsIgnoreCase(Strings.nullToEmpty(task.mCreator))
                    && (sendByList == null || sendByList.size() == 0)) {
                shouldAddSystemCalendar = true;
            }
            if (sendByList != null) {
                Iterator<User> iter = sendByList.iterator();
                while (iter.hasNext()) {
                    User user = iter.next();
                    if (Strings.nullToEmpty(user.mServerId).equalsIgnoreCase(userID)) {
                        shouldAddSystemCalendar = true;
                        break;
                    }
                }
            }
            if (!shouldAddSystemCalendar) {
                return;
            }
        }        

        if (task.mType == Task.TaskType.TASK_TYPE_CARE) {
            if (task.mReminderTimes != null && !task.mReminderTimes.isEmpty()) {
                for (Long reminderTime : task.mReminderTimes) {
                    if (reminderTime > 0) {
                        reminderTimeList.add(reminderTime);
                    }
                }
            }
        } else if (task.isMemoryMode() && task.mEndTime > 0) {
            // Memory-mode tasks add three review times measured from the end time as it stands
            // before the loop below changes it.
            reminderTimeList.add(task.mEndTime + RepeatModel.MEMORY_MODE_TIME_1);//完成后的3天
            reminderTimeList.add(task.mEndTime + RepeatModel.MEMORY_MODE_TIME_2);//完成后的1周
            reminderTimeList.add(task.mEndTime + RepeatModel.MEMORY_MODE_TIME_3);//完成后的15天
        }

        List<Long> newReminderTimeList = Lists.newArrayList();

        for (long reminderTime : reminderTimeList) {
            long endTime = task.mEndTime;
            // A past time takes one of three paths: memory mode defers to task.isOutdated, a
            // repeating model is rolled forward past now, and no repeat marks the entry outdated
            // so it gets no alarm.
            boolean isOutdated = false;
            // 如果提醒时间小于当前时间
            if (reminderTime <= System.currentTimeMillis()) {
                // 没有重复的提醒只有意义一次，过期的outdated掉
                if (repeatModel == RepeatModel.memoryMode) {
                    // 如果是记忆模式的话
                    isOutdated = task.isOutdated();
                } else if (repeatModel != RepeatModel.no) {
                    // 获得最新的一个提醒时间
                    while (reminderTime <= System.currentTimeMillis()) {
                        // computeNextReminderTime already loops until the time is after now, so
                        // this loop runs once per entry. Example: daily repeat, entry yesterday
                        // 09:00, now today 10:00; it steps to today 09:00, still past, and returns
                        // tomorrow 09:00.
                        reminderTime = computeNextReminderTime(context,
                                task.mRepeat, reminderTime);
                    }
                } else {
                    isOutdated = true;
                }
            }

            // For repeating models the end time is rolled past now on its own; otherwise it
            // becomes this entry's time, so after the loop a non-repeating task stores the last
            // entry of the list as end_time.
            if ((repeatModel != RepeatModel.no) && (repeatModel != RepeatModel.memoryMode)) {
                // 刷新结束时间
                while (endTime <= System.currentTimeMillis()) {
                    endTime = computeNextReminderTime(context,
                            task.mRepeat, endTime);
                }
            } else {
                endTime = reminderTime;
            }
            task.mEndTime = endTime;
            ContentValues values = new ContentValues();
            values.put("end_time", task.mEndTime);
            // end_time is written to the database once per entry, not once per task.
            task.update(context, values);

            // Outdated entries are still added, so positions match reminderTimeList and index 0
            // stays the task's own time.
            newReminderTimeList.add(reminderTime);

            if (isOutdated) {
                continue;
            }

            // reminder_time in the extras is the undeferred time; the alarm itself fires deferTime
            // later.
            Bundle b = new Bundle();
            b.putLong("_id", task.mId);
            b.putString("title", task.getTitle());
            b.putString("content", task.mContent);
            b.putString("repeat", task.mRepeat);
            b.putBoolean(NOTIFICATION_ENABLE, true);
            b.putBoolean(WIDGET_ENABLE, true);

            b.putLong("reminder_time", reminderTime);
            b.putLong("sound_id", task.mSoundId);
            // The request code becomes (int) (reminderTime + deferTime); with the default defer, a
            // reminder at 09:00:00 fires at 09:00:05, and cancelAlarmService rebuilds that code
            // only when deferTime was the default.
            setAlarmService(context,
                    reminderTime + deferTime, false, 0, b);
        }

        if (newReminderTimeList.isEmpty()) {
            LogUtils.w(LogUtils.TAG, "No reminder time to update");
        } else {
            if (newReminderTimeList.size() > 0) {
                ContentValues values = new ContentValues();
                // reminder_time becomes the first entry, the task's own time after any rolling
                // forward; a past one-off time is stored unchanged.
                values.put("reminder_time",
                        newReminderTimeList.get(0));
                task.update(context, values);
                if (task.mType == Task.TaskType.TASK_TYPE_CARE
                        && newReminderTimeList.size() > 1) {
                    // Index 0 is the task's own time. For care tasks, later entries replace the
                    // task's ReminderTime rows and the list is then reloaded from the database.
                    ReminderTime.deleteAllReminderTimeByTaskId(context, task.mId);
                    for (int i = 1; i < newReminderTimeList.size(); i++) {
                        long reminderTime = newReminderTimeList.get(i);
                        ReminderTime localReminder = new ReminderTime();
                        localReminder.mTaskId = task.mId;
                        localReminder.mReminderTime = reminderTime;
                        localReminder.save(context,
                                ReminderTime.CONTENT_URI);
                    }
                    // Reloading keeps the in-memory list equal to the stored rows, which
                    // cancelAlarmService later reads for care tasks.
                    task.mReminderTimes = task.getReminderList(context);
                }
            }
        }
    }

    /**
     * 延迟reminder
     * @param deferTime 单位是毫秒 
     */
    public static void deferAlarm(Context context, Task task, int deferTime) {
        
        // The snoozed alarm fires deferTime ms from now; its extras lack reminder_time and
        // sound_id, and its request code (int) (now + deferTime) is not one cancelAlarmService
        // rebuilds.
        long reminderTime = System.currentTimeMillis();

        Bundle b = new Bundle();
        b.putLong("_id", task.mId);
        b.putString("title", task.getTitle());
        b.putString("content", task.mContent);
        b.putString("repeat", task.mRepeat);
        b.putBoolean(NOTIFICATION_ENABLE, true);
        b.putBoolean(WIDGET_ENABLE, true);

        setAlarmService(context, reminderTime + deferTime, false, 0, b);
    }
    
    /**
     * Cancels the alarms setAlarmService(Context, Task) posted with the default defer: the task's
     * own time plus, for care tasks, the times in its ReminderTime rows.
     */
    public static void cancelAlarmService(Context context, Bundle b, Task task) {
        List<Long> reminderTimes = Lists.newArrayList(task.mRemindTime);
        if (task.mType == Task.TaskType.TASK_TYPE_CARE) {
            // A care task's extra times, as setAlarmService stored them, have alarms of their own.
            List<Long> careTimes = task.getReminderList(context);
            if (careTimes != null) {
                reminderTimes.addAll(careTimes);
            }
        }
        for (long reminderTime : reminderTimes) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtras(b);
            intent.setAction("notification");
            // The request code is the one setAlarmService gives the default alarm, (int) (time +
            // the default defer); the extras play no part in matching.
            PendingIntent sender = PendingIntent.getBroadcast(context,
                    (int) (reminderTime + DEFER_TIME_AVOID_SYSTEM_ALERT), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            // Besides removing the alarm, cancelling the PendingIntent discards the pending intent
            // itself.
            sender.cancel();
        }
    }

    /**
     * Fills the same extras as scheduling, minus repeat, reminder_time and sound_id, then
     * delegates.
     */
    public static void cancelAlarmService(Context context, Task task) {
        Bundle b = new Bundle();
        b.putLong("_id", task.mId);
        b.putString("title", task.getTitle());
        b.putString("content", task.mContent);
        b.putBoolean(NOTIFICATION_ENABLE, true);
        b.putBoolean(WIDGET_ENABLE, true);
        cancelAlarmService(context, b, task);
    }

    /**
     * Steps forward ONE_DAY ms at a time, at least once, until isWorkDay accepts the date.
     * Example: from Friday 09:00 with no Holiday rows it skips Saturday and Sunday and returns
     * Monday 09:00.
     */
    public static long nextWorkDay(Context context, long reminderTime) {

        Date nextWorkDay;
        do {
            reminderTime += ONE_DAY;
            nextWorkDay = new Date(reminderTime);
        } while (!isWorkDay(context, nextWorkDay));
        return nextWorkDay.getTime();
    }

    /**
     * A Holiday row for the date, looked up by its yyyy/MM/dd string, decides alone: only
     * STATE_WORK_DAY counts as work, so a weekend can be made a work day and a weekday a day off.
     * Without a row, Saturday and Sunday are off and other days work; a null date is never a work
     * day.
     */
    public static boolean isWorkDay(Context context, Date date) {
        if (date == null) {
            return false;
        }
        boolean isWork = true;

        SimpleDateFormat oFormatter = new SimpleDateFormat("yyyy/MM/dd");
        String timeString = oFormatter.format(date);
        Holiday holiday = Holiday.restoreContentWithTimeString(context,
                timeString);
        if (holiday == null) {
            if (isWeekend(date)) {
                isWork = false;
            }
        } else {
            if (holiday.mState != Holiday.STATE_WORK_DAY) {
                isWork = false;
            }
        }
        return isWork;
    }

    /**
     * 判断是否是周末
     */
    public static boolean isWeekend(Date date) {
        Calendar cal = CommonUtil.getDateInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * 获取下一次提醒时间
     * 
     * @throws RuntimeException
     */
    public static long computeNextReminderTime(Context context, String repeat,
            long reminderTime) throws RuntimeException {
        // Returns the first occurrence after now; no and memoryMode return 0. Each other model is
        // stepped by its own rule inside the loop, so days of delay are caught up in one call. For
        // a repeating model reminderTime must not already be after now, or the loop never runs,
        // result stays false and the RuntimeException is thrown.
        if (TextUtils.isEmpty(repeat)) {
            throw new RuntimeException("repeat flag is error");
        }
        boolean result = false;
        RepeatModel repeatModel = RepeatModel.getEnum(repeat);
        if (repeatModel == RepeatModel.no || repeatModel == RepeatModel.memoryMode) {
            reminderTime = 0;
            result = true;
        } else {
            // 考虑到可能间隔n天才调用一次此函数所以循环返回
            while (reminderTime <= System.currentTimeMillis()) {
                if (repeatModel == RepeatModel.everyDay) {
                    // Daily and weekly steps add fixed milliseconds, while monthly and yearly go
                    // through Calendar so month lengths and leap years count.
                    reminderTime += ONE_DAY;
                    result = true;
                }
                if (repeatModel == RepeatModel.everyWeek) {
                    reminderTime += ONE_WEEK;
                    result = true;
                }
                if (repeatModel == RepeatModel.everyMonth) {
                    reminderTime = nextMonth(reminderTime);
                    result = true;
                }
                if (repeatModel == RepeatModel.everyYear) {
                    reminderTime = nextYear(reminderTime);
                    result = true;
                }
                if (repeatModel == RepeatModel.everyWorkDay) {
                    reminderTime = nextWorkDay(context, reminderTime);
                    result = true;
                }
            }
        }
        if (!result) {
            throw new RuntimeException("repeat flag is error");
        }
        return reminderTime;
    }

    /**
     * 下一个月
     */
    private static long nextMonth(long time) {
        Calendar calendar = CommonUtil.getDateInstance();
        calendar.setTimeInMillis(time);
        // Calendar.add clamps to the month's last day, so Jan 31 gives Feb 28 or 29, and the next
        // step starts from that clamped day.
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * 下一年
     */
    private static long nextYear(long time) {
        Calendar calendar = CommonUtil.getDateInstance();
        calendar.setTimeInMillis(time);
        // Feb 29 plus one year clamps to Feb 28.
        calendar.add(Calendar.YEAR, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * A convenience function to get all task that having reminders and then
     * cancel their alarms.
     */
    public static void unRegisterAllReminder(Context context, String userID) {

        // remove defered calendar
        SystemCalendarHelper.removeCalendarByAccount(context, userID);

        // After removing the user's system calendar entries, cancels alarms for tasks whose
        // reminder_time is after now or that repeat, filtered to the given creator or, for an
        // empty id, to tasks with no creator.
        final String where;
        if (TextUtils.isEmpty(userID)) {
            where = String.format(WHERE_WITHOUT_USER,
                    System.currentTimeMillis());
        } else {
            where = String.format(WHERE_WITH_USER,
                    System.currentTimeMillis(), userID);
        }
        Cursor cursor = context.getContentResolver().query(Task.CONTENT_URI,
                Task.CONTENT_PROJECTION, where, null,
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Task task = new Task();
                    task.restore(cursor);
                    cancelAlarmService(context, task);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A convenience function to get all task that having reminders and then
     * register them again based on next reminder time.
     */
    public static void registerAllReminder(Context context, String userID) {

        final String where;
        if (TextUtils.isEmpty(userID)) {
            where = String.format(WHERE_WITHOUT_USER,
                    System.currentTimeMillis());
        } else {
            where = String.format(WHERE_WITH_USER,
                    System.currentTimeMillis(), userID);
        }

        // Each selected task is rescheduled with the default defer and synced to the system
        // calendar; setAlarmService also rewrites its reminder_time and end_time as it goes.
        Cursor cursor = context.getContentResolver().query(Task.CONTENT_URI,
                Task.CONTENT_PROJECTION, where, null,
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Task task = new Task();
                    task.restore(cursor);
                    setAlarmService(context, task);
                    SystemCalendarHelper.syncCalenderWithTask(context, task);
                }
            } finally {
                cursor.close();
            }
        }

    }

    /**
     * 仅关闭轻点提醒
     */
    public static void unRegisterAllUrge(Context context, String userID) {

        final String where;
        // The no-creator urge filter has no format specifiers, so it is used as is.
        if (TextUtils.isEmpty(userID)) {
            where = URGE_WHERE_WITHOUT_USER;
        } else {
            where = String.format(URGE_WHERE_WITH_USER, userID);
        }
        // Rows come from ListTask's uri and projection but are restored with Task.restore.
        Cursor cursor = context.getContentResolver().query(
                ListTask.CONTENT_URI, ListTask.CONTENT_PROJECTION, where, null,
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Task task = new Task();
                    task.restore(cursor);
                    cancelUrgeAlarmService(context, task);
                }
            } finally {
                cursor.close();
            }
        }
    }

    public static void setUrgeAlarmService(Context context, Task task) {

        // One inexact alarm an hour from now; calling again with the same server id replaces it,
        // which pushes the hour forward.
        Intent i = new Intent(context, UrgeInfoAlarmReceiver.class);
        i.putExtra("_id", task.mId);
        i.setAction("UrgeAlarmService");

        // The request code is the server id parsed as an int, so a null or non-numeric mServerId
        // makes Integer.valueOf throw NumberFormatException.
        PendingIntent sender = PendingIntent.getBroadcast(context,
                Integer.valueOf(task.mServerId), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ONE_HOUR,
                sender);
    }

    public static void cancelUrgeAlarmService(Context context, Task task) {

        Intent i = new Intent(context, UrgeInfoAlarmReceiver.class);
        i.putExtra("_id", task.mId);
        i.setAction("UrgeAlarmService");

        // Matches the scheduled alarm through the same receiver, action and server-id request
        // code.
        PendingIntent sender = PendingIntent.getBroadcast(context,
                Integer.valueOf(task.mServerId), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        sender.cancel();
    }

    public static void setNextNotification(final Context context,
            final long taskID) {
        Thread nf = new Thread(new Runnable() {
            @Override
            public void run() {
                Task task = Task.restoreContentWithId(context, taskID);

                if (task == null) {
                    LogUtils.w("setNextNotification",
                            "Task " + taskID + " is gone!");
                } else
                {
                    long reminderTime = task.mRemindTime;
                    // Only repeating, non-memory tasks get a next alarm. mRemindTime is advanced
                    // here and setAlarmService stores it as reminder_time.
                    if (!TextUtils.isEmpty(task.mRepeat)
                            && !task.mRepeat.equalsIgnoreCase(RepeatModel.no
                                    .toString()) && !task.isMemoryMode()) {
                        while (reminderTime <= System.currentTimeMillis()) {
                            reminderTime = computeNextReminderTime(context,
                                    task.mRepeat, reminderTime);
                        }
                        task.mRemindTime = reminderTime;
                        // mRemindTime is now after now, so setAlarmService schedules it without
                        // rolling it forward.
                        setAlarmService(context, task);
                    }
                }
            }
        });
        // run() executes the Runnable on the calling thread; no new thread starts, so the database
        // reads and writes finish before this method returns.
        nf.run();
    }
}
