/*
 * Robolectric tests for task reminders: each test saves a Task, has an alarm scheduled in the
 * shadow AlarmManager (through NotificationUtils or the boot broadcast), and checks what follows,
 * whether that is the ReminderActivity, the posted notification or the alarms left standing. An
 * alarm belongs to a task when the intent saved in its PendingIntent carries the task's mId as the
 * "_id" long extra. A test must save the task before fire, and must call click only after fire,
 * because click acts on the latest dialog shown.
 */
package com.velberia.lighting.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.TaskUser;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * One hour in milliseconds (3,600,000). One-off reminders are set an hour ahead so they lie in
     * the future, and the daily checks add 24 of these.
     */
    private static final long HOUR = 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * alarmOf and alarmCount read this shadow, so the tests see every alarm the app has set in the
     * test's application.
     */
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

    /**
     * Puts the same text in title and content, stamps the creation time as now and saves through
     * Task.CONTENT_URI. The tests then match alarms against task.mId. A null repeat gives a
     * one-off reminder, and "everyDay" gives a daily one.
     */
    static Task saveTask(String title, long remindTime, String repeat) {
        Task task = new Task();
        task.mTitle = title;
        task.mContent = title;
        task.mRemindTime = remindTime;
        task.mRepeat = repeat;
        task.mCreateTime = System.currentTimeMillis();
        task.save(RuntimeEnvironment.getApplication(), Task.CONTENT_URI);
        return task;
    }

    /** The task's first alarm, or null. */
    private ScheduledAlarm alarmOf(Task task) {
        // Returns the first match in scheduling order. An intent without "_id" reads as -1.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", -1) == task.mId) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Counts matches rather than finding one, so a test can tell zero alarms from one and would
     * also see a duplicate left by repeated scheduling.
     */
    private int alarmCount(Task task) {
        int count = 0;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            count += shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", -1) == task.mId ? 1 : 0;
        }
        return count;
    }

    /** Fires the task's alarm and returns the ReminderActivity that AlarmReceiver started. */
    private ReminderActivity fire(Task task) {
        // Schedules first, because fireAlarm needs a non-null alarm. Idling the main looper lets
        // the receiver run and start the activity, and the activity is built from that very intent
        // so its extras reach it.
        NotificationUtils.setAlarmService(app, task);
        alarms.fireAlarm(alarmOf(task));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ReminderActivity.class, started).setup().get();
    }

    private void click(ReminderActivity activity, int id) {
        // Acts on the latest dialog, not on the activity's own view tree. The idle afterwards runs
        // whatever the click handler posted.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firedAlarmPostsNotificationAndOpensReminderScreen() {
        Task task = saveTask("Call the dentist", System.currentTimeMillis() + HOUR, null);
        // One firing must both start the sound in ReminderActivity and post exactly one
        // notification.
        assertTrue(fire(task).mediaplayer.isPlaying());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void closeButtonClosesReminderScreen() {
        ReminderActivity activity = fire(saveTask("Water plants", System.currentTimeMillis() + HOUR, null));
        click(activity, com.velberia.lighting.R.id.close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishButtonCompletesTaskAndCancelsItsAlarm() {
        Task task = saveTask("Pay rent", System.currentTimeMillis() + HOUR, null);
        ReminderActivity activity = fire(task);
        // Schedules the alarm again before tapping finish. The zero count afterwards then shows
        // that finishing removes a standing alarm, not merely that none was set.
        NotificationUtils.setAlarmService(app, task);
        click(activity, com.velberia.lighting.R.id.finish_button);
        // The status is polled up to 100 times at 20 ms (about 2 s) instead of being read once
        // right after the click.
        for (int i = 0; i < 100 && Task.restoreContentWithId(app, task.mId).mStatus != Task.STATUS_DONE; i++) {
            SystemClock.sleep(20);
        }
        assertEquals(Task.STATUS_DONE, Task.restoreContentWithId(app, task.mId).mStatus);
        assertEquals(0, alarmCount(task));
    }

    @Test
    public void deferButtonSetsAlarmFifteenMinutesLater() {
        Task task = saveTask("Stretch", System.currentTimeMillis() + HOUR, null);
        ReminderActivity activity = fire(task);
        // The window runs from before + 15 min to now + 15 min, which accepts whatever clock
        // reading the deferral used. For example, with before = T and the click ending at T+3 ms,
        // the trigger must fall within [T+900,000, T+900,003].
        long before = System.currentTimeMillis();
        click(activity, com.velberia.lighting.R.id.defer_button);
        assertEquals(1, alarmCount(task));
        long at = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 15 * 60 * 1000L && at <= System.currentTimeMillis() + 15 * 60 * 1000L);
    }

    @Test
    public void repeatingTaskGetsItsNextAlarm() {
        // the daily reminder that just fired, a minute ago
        Task task = saveTask("Daily standup", System.currentTimeMillis() - 60 * 1000L, "everyDay");
        ReminderActivity activity = fire(task);
        assertEquals(null, alarmOf(task));
        click(activity, com.velberia.lighting.R.id.iKnow_button);
        assertEquals(task.mRemindTime + 24 * HOUR + 5000, alarmOf(task).triggerAtTime);
    }

    @Test
    public void deletedTaskLosesItsAlarm() {
        Task task = saveTask("Old errand", System.currentTimeMillis() + HOUR, null);
        NotificationUtils.setAlarmService(app, task);
        assertEquals(1, alarmCount(task));
        // Deleting the task must take away the one alarm set just before.
        CommonUtil.deleteTaskAndSync(app, task);
        assertEquals(0, alarmCount(task));
    }

    @Test
    public void deletedRepeatingTaskLosesItsRolledForwardAlarm() {
        // the daily reminder passed a minute ago, so its alarm is set for tomorrow
        Task task = saveTask("Daily walk", System.currentTimeMillis() - 60 * 1000L, "everyDay");
        NotificationUtils.setAlarmService(app, task);
        // Scheduling a daily reminder whose time has passed rolls it a day forward. With R = now −
        // 60,000 ms, the trigger is R + 86,400,000 + 5,000, the same value the fired path gives.
        assertEquals(task.mRemindTime + 24 * HOUR + 5000, alarmOf(task).triggerAtTime);
        // Deletes the row as reloaded from the database, and the rolled-forward alarm must still
        // be cancelled.
        CommonUtil.deleteTaskAndSync(app, Task.restoreContentWithId(app, task.mId));
        assertEquals(0, alarmCount(task));
    }

    @Test
    public void nudgeAlarmPostsItsNotification() {
        // Signs in user 501, saves friend 502 locally as "Mia" and links 502 to task 77 through a
        // TaskUser row. The single notification's ticker must then name the friend by that
        // nickname, not by id.
        MailPrefs.get(app).setLatestUserServerID("501");
        User friend = new User();
        friend.mServerId = "502";
        friend.mNickName = "Mia";
        friend.save(app);
        Task task = new Task();
        task.mTitle = "Send the slides";
        task.mServerId = "77";
        task.mCreator = "501";
        task.mOwner = "501";
        task.save(app, Task.CONTENT_URI);
        TaskUser user = new TaskUser();
        user.mTaskId = task.mId;
        user.mUserId = "502";
        user.save(app, TaskUser.CONTENT_URI);

        NotificationUtils.setUrgeAlarmService(app, task);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<android.app.Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(String.valueOf(posted.get(0).tickerText).contains("Mia"));
    }

    @Test
    public void bootCompletedSetsTheAlarmsAgain() {
        Task task = saveTask("Renew passport", System.currentTimeMillis() + HOUR, null);
        // No alarm exists before boot. The package-scoped boot broadcast must set one at
        // mRemindTime + 5000 ms.
        assertEquals(0, alarmCount(task));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(task.mRemindTime + 5000, alarmOf(task).triggerAtTime);
    }
}
