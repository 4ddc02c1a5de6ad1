/*
 * Robolectric end-to-end test of creating a care task in TaskDetailActivity. It waits for the care
 * presets fetched by SyncService, picks one, receives two reminder times from the picker, records
 * a voice note from a synthetic audio source, and leaves the screen. It then queries the saved
 * task and checks its type, reminder times, voice attachment and the alarms scheduled for it, and
 * finally deletes the task and checks that its alarms are gone. Real sleeps are mixed with main
 * looper idling because part of the work runs on other threads.
 */
package com.velberia.lighting.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.ReminderTime;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.sync.SyncService;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CareTaskTest {
    /**
     * Two reminder instants one hour apart: SECOND is FIRST plus 3,600,000 ms.
     */
    private static final long FIRST = 1_900_000_000_000L, SECOND = FIRST + 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void presetCareTaskWithTwoRemindersAndVoiceIsSavedWithAlarmsAndVoice() throws Exception {
        SyncService.pullCareTaskPresetContents(app);
        // Polls for the fetched presets for at most 100 × 20 ms, about two seconds, and goes on
        // even if they never arrive, which leaves the preset assertion below to fail.
        for (int i = 0; i < 100 && ToDoSharedPreference.getInstance(app).getCareTaskPresetContents().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Storage is reported as mounted, and every AudioRecord read is filled with a sine wave of
        // amplitude 8000 for the full requested size, so the recording receives non-silent
        // samples.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(i * 0.3));
                }
                return size;
            }
        });
        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent(app, TaskDetailActivity.class).putExtra("task_type", Task.TaskType.TASK_TYPE_CARE.value()))
                .setup();
        TaskDetailActivity activity = detail.get();
        settle();

        // The preset chooser offers the server's care contents.
        activity.findViewById(R.id.task_detail_care_text_more).performClick();
        // The preset list lives in the latest popup window, not in the activity. Position 1 is
        // expected to hold the server's preset, and clicking it with a null view copies it into
        // the content field.
        ListView presets = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.preset_text_lv);
        assertEquals("Take a short walk", presets.getItemAtPosition(1));
        presets.performItemClick(null, 1, 1);
        assertEquals("Take a short walk",
                ((EditText) activity.findViewById(R.id.task_detail_care_text_content)).getText().toString());

        // Two reminder times come back from the picker.
        activity.findViewById(R.id.reminder_layout).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker's own task_item is edited and sent back as the result, with FIRST as the main
        // reminder, SECOND as the only extra one, and task_changed set.
        Task picked = picker.intent.getParcelableExtra("task_item");
        picked.mRemindTime = FIRST;
        picked.mReminderTimes = Arrays.asList(SECOND);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("task_item", picked).putExtra("task_changed", true));

        // The voice row opens the recorder; a long press records.
        activity.findViewById(R.id.task_detail_care_recorder_container).performClick();
        View record = activity.findViewById(R.id.common_task_recorder_view).findViewById(R.id.long_press_for_record);
        // A real 1.5-second sleep between a down and an up event at the same point forms a long
        // press and gives the recorder time to read samples; settle then lets its results reach
        // the UI.
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(1500);
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        settle();

        activity.findViewById(R.id.detail_back_button).performClick();
        // Waits up to 250 × 20 ms, about five seconds, while any live thread's name contains
        // FastUserAction, so background work started by the back press can end before the database
        // is read.
        for (int i = 0; i < 250 && Thread.getAllStackTraces().keySet().toString().contains("FastUserAction"); i++) {
            Thread.sleep(20);
        }
        detail.pause().stop().destroy();
        Task task = find("content=?", "Take a short walk");
        assertEquals(Task.TaskType.TASK_TYPE_CARE, task.mType);
        assertEquals(FIRST, task.mRemindTime);
        assertEquals(Arrays.asList(SECOND), ReminderTime.restoreAllReminderByTaskId(app, task.mId));
        Attachment voice = Attachment.restoreAttachmentsWithTaskId(app, String.valueOf(task.mId)).get(0);
        // More than 1000 bytes shows that the recording kept audio data rather than leaving an
        // empty file.
        assertTrue(new File(voice.path).length() > 1000);
        // Each of the two reminder times is expected to have its own alarm for this task.
        assertEquals(new HashSet<>(Arrays.asList(FIRST, SECOND)), alarmTimes(task));

        // Deleted, the task loses the alarms of both its times.
        CommonUtil.deleteTaskAndSync(app, task);
        assertEquals(new HashSet<Long>(), alarmTimes(task));
    }

    /**
     * Collects the reminder_time extra of each scheduled alarm whose saved intent carries this
     * task's id under _id. Alarms without _id read as -1 and are skipped, and two alarms at the
     * same time collapse into one entry.
     */
    private Set<Long> alarmTimes(Task task) {
        Set<Long> alarmTimes = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", -1) == task.mId) {
                alarmTimes.add(shadowOf(alarm.operation).getSavedIntent().getLongExtra("reminder_time", 0));
            }
        }
        return alarmTimes;
    }

    /**
     * Returns the first row matching the selection, or null when none match; the cursor is closed
     * in finally on both paths.
     */
    private Task find(String selection, String... args) {
        Cursor c = app.getContentResolver().query(Task.CONTENT_URI, Task.CONTENT_PROJECTION, selection, args, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Task t = new Task();
            t.restore(c);
            return t;
        } finally {
            c.close();
        }
    }

    /**
     * Ten rounds of a 20 ms sleep, each followed by running the main looper's due tasks, about 200
     * ms in all, so that work posted back from other threads has time to arrive and run.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
