/*
 * Tests that the reminder picker's time, repeat and reminder offset return to the task detail
 * screen, are saved on the task, and replace the task's alarm. Each test stores a task due
 * tomorrow at 9:00, then pickAndSave runs the round trip: open the detail, tap the reminder row,
 * set 10:30 in the picker, choose repeat and remind type by enum ordinal, confirm, hand the
 * picker's result back to the detail and press back to save. Saving happens off the test thread,
 * so the stored row is polled every 20 ms until its remind time changes.
 */
package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.RemindTypeModel;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.ui.view.calendar.TimePickerView;
import com.velberia.lighting.utils.UiUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderPickerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Object server = TestServer.get();

    /**
     * Saves the task first, so task.mId can be used later to open and reload it.
     */
    private Task savedTask(long remindTime) {
        Task task = new Task();
        task.mTitle = "Book the hall";
        task.mContent = "Book the hall";
        task.mRemindTime = remindTime;
        task.mCreateTime = System.currentTimeMillis();
        task.save(app, Task.CONTENT_URI);
        return task;
    }

    /**
     * Taps the child at index inside a selector's container; callers pass enum ordinals, so the
     * children must be laid out in enum order.
     */
    private static void clickItem(Activity activity, int selectorId, int index) {
        ViewGroup items = (ViewGroup) activity.findViewById(selectorId)
                .findViewById(R.id.horizontal_type_selector_container);
        items.getChildAt(index).performClick();
    }

    /**
     * Opens the task in the detail screen, taps its reminder row, sets 10:30 in the picker, applies
     * the picker's result to the detail and leaves it, which saves. Returns the stored task.
     */
    private Task pickAndSave(Task task, RepeatModel repeat, RemindTypeModel remindType) {
        // The intent carries the saved task's id, so the detail screen opens that task.
        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(
                TaskDetailActivity.class, UiUtilities.getNewTaskIntent(app, task.mId, null)).setup();
        // Idles the main looper so the detail screen has shown the task before its rows are
        // tapped.
        ShadowLooper.idleMainLooper();
        detail.get().findViewById(R.id.reminder_layout).performClick();
        // This intent is reused below as the request the picker's result answers.
        Intent pickerIntent = shadowOf(detail.get()).getNextStartedActivityForResult().intent;

        ReminderPickerActivity picker = Robolectric.buildActivity(ReminderPickerActivity.class,
                pickerIntent).setup().get();
        TimePickerView time = (TimePickerView) picker.findViewById(R.id.time_picker);
        time.setCurrentHour(10);
        time.setCurrentMinute(30);
        clickItem(picker, R.id.loop_type_selector, repeat.ordinal());
        clickItem(picker, R.id.reminder_type_selector, remindType.ordinal());
        // The right button confirms the choice, and the picker must then be finishing.
        picker.findViewById(R.id.right_button).performClick();
        assertTrue(picker.isFinishing());

        shadowOf(detail.get()).receiveResult(pickerIntent, Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());
        // Leaving the detail screen is what saves the task.
        detail.get().onBackPressed();
        // Polls up to 250 times 20 ms, about 5 seconds, until the stored remind time differs from
        // the original; if it never changes, the unchanged row is returned and the caller's
        // assertions fail.
        for (int i = 0; i < 250 && Task.restoreContentWithId(app, task.mId).mRemindTime == task.mRemindTime; i++) {
            SystemClock.sleep(20);
        }
        return Task.restoreContentWithId(app, task.mId);
    }

    /**
     * Tomorrow in local time at hour:minute with seconds and milliseconds zeroed; tomorrowAt(9, 0)
     * is next day 09:00:00.000.
     */
    private static long tomorrowAt(int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    @Test
    public void pickedTimeRepeatAndOffsetComeBackToDetailAndAreSaved() {
        Task stored = pickAndSave(savedTask(tomorrowAt(9, 0)), RepeatModel.everyWeek,
                RemindTypeModel.early30Minute);
        // the picker keeps the milliseconds of the clock
        assertEquals(tomorrowAt(10, 0) / 1000, stored.mRemindTime / 1000);
        // The picked 10:30 lands in mEndTime, and with early30Minute the reminder is 30 minutes
        // before it, at 10:00; both are compared in whole seconds.
        assertEquals(tomorrowAt(10, 30) / 1000, stored.mEndTime / 1000);
        // The repeat choice is stored as the enum constant's name.
        assertEquals("everyWeek", stored.mRepeat);
    }

    /**
     * Keeps the trigger times, in seconds, of alarms whose saved intent's _id extra equals the
     * task id; a missing extra reads as -1 and matches no saved task.
     */
    private static List<Long> alarmTimes(ShadowAlarmManager alarms, Task task) {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", -1) == task.mId) {
                times.add(alarm.triggerAtTime / 1000);
            }
        }
        return times;
    }

    @Test
    public void aTaskWhoseTimeWasChangedNoLongerRemindsAtItsOldTime() {
        Task task = savedTask(tomorrowAt(9, 0));
        // Schedules the alarm for the old 9:00 time before the change.
        NotificationUtils.setAlarmService(app, task);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        pickAndSave(task, RepeatModel.no, RemindTypeModel.inTime);
        // the new alarm is set by the save worker just after it stored the task
        List<Long> expected = Collections.singletonList((tomorrowAt(10, 30) + 5000) / 1000);
        // Polls up to 500 times 20 ms, about 10 seconds, for the new alarm.
        for (int i = 0; i < 500 && !alarmTimes(alarms, task).contains(expected.get(0)); i++) {
            SystemClock.sleep(20);
        }
        // Comparing with a one-element list checks that the old 9:00 alarm is gone and only the
        // new one remains for this task.
        assertEquals(expected, alarmTimes(alarms, task));
    }
}
