/*
 * Covers TaskDetailActivity's create, edit, share and comment flows. It checks the content
 * provider, the alarm manager, MainActivity's list and the shared LightingServer. Screens are
 * driven by setting the content field and pressing the back arrow, which must finish the screen.
 * Storage may lag that click, so results are polled from the provider with awaitTask. Every test
 * ends in awaitActions before teardown. awaitIdle gives posted UI work time to run, and findText
 * then locates views by their visible text.
 */
package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.Comment;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.ui.view.TaskItemView;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.server.LightingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailActivityTest {
    /**
     * 17 March 2030, 17:46 in the local time zone; that is why the row later reads "2030/03/17
     * 05:46 PM" in any zone.
     */
    private static final long REMIND = new GregorianCalendar(2030, Calendar.MARCH, 17, 17, 46).getTimeInMillis();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LightingServer server = TestServer.get();

    /** The app's action thread finishes its work before this test's app is torn down. */
    @After
    public void finishActions() {
        TestServer.awaitActions();
    }

    @Test
    public void newTaskTypedAndSavedIsStoredAndListed() throws Exception {
        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class,
                UiUtilities.getNewTaskIntent(app, -1L, null)).setup();
        TaskDetailActivity activity = detail.get();
        // a new task shows the "New todo | Care task" switcher in place of the title
        assertEquals(View.GONE, activity.findViewById(R.id.title_content).getVisibility());
        // The content has two lines; the saved title must be only the first line.
        type(activity, "Water the plants\nand the herbs");
        // The reminder row opens the picker; its result carries the task with the picked time.
        activity.findViewById(R.id.reminder_layout).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ReminderPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker's intent carries the task, which is sent back with the chosen time and
        // task_changed set.
        Task picked = picker.intent.getParcelableExtra("task_item");
        picked.mRemindTime = REMIND;
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("task_item", picked).putExtra("task_changed", true));
        // An urgent task gets a remind type: SMS.
        activity.findViewById(R.id.emergency_icon).performClick();
        activity.findViewById(R.id.remind_type_layout).performClick();
        // The remind-type choices appear in a popup window, found through the application's
        // shadow.
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.remind_type_selector_SMS).performClick();
        save(detail);

        // Polls by the full content, because the task is stored after the back click returns.
        Task task = awaitTask("content=?", "Water the plants\nand the herbs");
        assertEquals("Water the plants", task.getTitle());
        assertEquals(REMIND, task.mRemindTime);
        assertEquals(Task.NOTIFY_TYPE_SMS, task.mNotifyType);
        assertTrue(task.isEmergency());
        MainActivity main = mainScreen();
        View row = findText(main, "Water the plants");
        while (!(row instanceof TaskItemView)) row = (View) row.getParent();
        assertEquals("2030/03/17 05:46 PM",
                ((TextView) row.findViewById(R.id.item_time_info)).getText().toString());
    }

    @Test
    public void taskOpenedFromItsRowIsEditedAndSaved() throws Exception {
        MainActivity main = mainScreen();
        // A task with this text is expected to be on the main list when the screen first opens.
        View row = findText(main.getWindow().getDecorView(), "Welcome to Lighting");
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent open = shadowOf(main).getNextStartedActivity();
        // The list's click must open the detail with this task's id; -1 means the extra was
        // missing.
        long id = open.getLongExtra("task_id", -1);

        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class, open).setup();
        awaitIdle();
        EditText content = detail.get().findViewById(R.id.text_task_content);
        assertEquals(Task.restoreContentWithId(app, id).mContent, content.getText().toString());
        type(detail.get(), "Welcome back\nedited");
        save(detail);

        Task task = awaitTask("_id=? AND content=?", String.valueOf(id), "Welcome back\nedited");
        assertEquals("Welcome back", task.getTitle());
        // After an edit, the stored sync flag must be 1.
        assertEquals(1, task.mSyncFlag);
    }

    @Test
    public void editingOnlyTheTextKeepsTheReminderAlarm() throws Exception {
        Task task = new Task();
        task.mContent = "Book the flights";
        task.setTitle("Book the flights");
        task.mRemindTime = REMIND;
        task.mCreateTime = System.currentTimeMillis();
        task.save(app, Task.CONTENT_URI);
        // The alarm is set before the edit, so the test can prove that a text-only edit leaves it
        // in place.
        NotificationUtils.setAlarmService(app, task);

        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class,
                UiUtilities.getNewTaskIntent(app, task.mId, null)).setup();
        awaitIdle();
        type(detail.get(), "Book the flights\nand the hotel");
        save(detail);
        TestServer.awaitActions();

        assertEquals("Book the flights\nand the hotel", Task.restoreContentWithId(app, task.mId).mContent);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are matched to the task through the "_id" extra of the intent saved in each
            // PendingIntent.
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", -1) == task.mId) {
                // The expected trigger is 5000 ms after the reminder time, and the assertion pins
                // that offset.
                assertEquals(REMIND + 5000, alarm.triggerAtTime);
                count++;
            }
        }
        // Exactly one match means the edit neither dropped the alarm nor added a second one.
        assertEquals(1, count);
    }

    @Test
    public void sharedTextArrivesAsNewTask() throws Exception {
        // The share intent is made explicit to TaskDetailActivity, so the plain-text extra must
        // end up in the content field.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, TaskDetailActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call the plumber");
        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class, send).setup();
        EditText content = detail.get().findViewById(R.id.text_task_content);
        assertEquals("Call the plumber", content.getText().toString());
        save(detail);
        assertEquals("Call the plumber", awaitTask("content=?", "Call the plumber").getTitle());
    }

    @Test
    public void commentOnSyncedTaskShowsInItsPaneAndReachesServer() throws Exception {
        User me = TestServer.signIn(app, "1001", "13800000001", "Ann Lee");
        Task task = new Task();
        task.setTitle("Plan the trip");
        task.mContent = "Plan the trip";
        task.mCreator = task.mOwner = "1001";
        // Marked with sync flag 1 and queued for a local save. awaitActions and the started sync
        // then upload it, so it gets a server id.
        task.mSyncFlag = 1;
        ActionManager.getInstance(app).put2FUAQ(new ActionManager.UserAction(
                ActionManager.UserAction.TYPE_ACTION_TASK_SAVE_FROM_LOCAL, task, -1, "", null));
        TestServer.awaitActions();
        TestServer.runStartedSync(app);
        String serverId = Task.restoreContentWithId(app, task.mId).mServerId;
        assertNotNull(serverId);

        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class,
                UiUtilities.getNewTaskIntent(app, task.mId, null)).setup();
        awaitIdle();
        TaskDetailActivity activity = detail.get();
        ((EditText) activity.findViewById(R.id.bottom_bar_content)).setText("Bring the map");
        activity.findViewById(R.id.bottom_bar_send).performClick();
        TestServer.awaitActions();
        Cursor c = app.getContentResolver().query(Comment.CONTENT_URI, Comment.CONTENT_PROJECTION,
                "content=?", new String[] {"Bring the map"}, null);
        assertTrue(c.moveToFirst());
        // Checked before any sync runs, so the comment can only be in the local store.
        assertEquals(Comment.STATUS_NOT_UPLOADED, c.getInt(Comment.STATUS_INDEX));
        c.close();
        awaitIdle();
        assertNotNull(findText(activity.findViewById(R.id.chat_fragment), "Bring the map"));

        TestServer.runStartedSync(app);
        // After the sync, the server's comment list for the task, queried with the signed-in
        // token, must contain the text.
        String url = server.url() + "/tasks/comments/query?task_id=" + serverId + "&token=" + me.mToken;
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            assertTrue(in.useDelimiter("\\A").next().contains("Bring the map"));
        }
    }

    private void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.text_task_content)).setText(text);
    }

    /** The back arrow of the detail saves an edited task and closes the screen. */
    private void save(ActivityController<TaskDetailActivity> detail) {
        detail.get().findViewById(R.id.detail_back_button).performClick();
        assertTrue(detail.get().isFinishing());
        // Runs the rest of the lifecycle, so any work tied to pause, stop or destroy also happens
        // before storage is checked.
        detail.pause().stop().destroy();
    }

    private MainActivity mainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitIdle();
        return main;
    }

    private static void awaitIdle() {
        // Five rounds of idling and a 20 ms sleep give about 100 ms in total; an interrupt ends
        // the wait early.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Task awaitTask(String selection, String... args) throws InterruptedException {
        // Up to 100 rounds of 50 ms. The cursor is closed in finally, including the round that
        // returns a task.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Cursor c = app.getContentResolver().query(Task.CONTENT_URI, Task.CONTENT_PROJECTION,
                    selection, args, null);
            try {
                if (c.moveToFirst()) {
                    Task t = new Task();
                    t.restore(c);
                    return t;
                }
            } finally {
                c.close();
            }
            Thread.sleep(50);
        }
        // Reached after about five seconds without a matching row.
        throw new AssertionError("no task where " + selection);
    }

    private static View findText(Object root, String text) {
        // Accepts either an activity, searched from its decor view, or a single view.
        View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        // Only a visible TextView whose text matches exactly counts. The search is depth-first and
        // returns the first match in child order.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
