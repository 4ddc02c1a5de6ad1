/*
 * Each test builds MainActivity from an intent through start, which runs setup and drains the main
 * looper once. Views are found by walking only the visible view tree with views and texts. Results
 * that arrive asynchronously are awaited with waitFor, which alternates main-looper idling with
 * real sleeps. The tests rely on the seeded tasks present at first start, such as the one titled
 * SWIPE_TIP, and on a task with id 1.
 */
package com.velberia.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.Config;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.ui.fragment.TaskDetailContainerFragment;
import com.velberia.lighting.ui.view.TaskItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The main screen, started by its intents: the task lists, their row actions and the links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Title of a seeded task that the row tests act on.
     */
    private static final String SWIPE_TIP = "Tick the box to finish a task, swipe it to star or delete it";
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startWithoutServerShowsToolBarBottomBarAndSeededTasks() throws Exception {
        // The previous server property is kept so the finally block can restore it for other
        // tests.
        String server = System.getProperty(Config.SERVER_PROPERTY);
        int port;
        // Binds a free port and releases it at once, so the server URL points at a port where
        // nothing is expected to listen.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty(Config.SERVER_PROPERTY, "http://127.0.0.1:" + port);
        try {
            MainActivity activity = start(launcher());
            // Waits up to 5 s for the update check thread from KingsoftUpgrade, so its failed
            // request has ended before the dialog assertion.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("upgrade check".equals(t.getName())) t.join(5000);
            }
            ShadowLooper.idleMainLooper();
            // KingsoftUpgrade adds its dialogs with the tag "KingsoftUpgrade"; none present shows
            // the failed check offered nothing.
            assertNull(activity.getFragmentManager().findFragmentByTag("KingsoftUpgrade"));
            List<String> texts = texts(activity.getWindow().getDecorView());
            // texts drops empty strings, so the first entry is the first visible non-empty text,
            // expected to be the app name.
            assertEquals(app.getString(R.string.app_name), texts.get(0));
            assertTrue(texts.containsAll(Arrays.asList("Welcome to Lighting", SWIPE_TIP,
                    "Share a task with a contact", app.getString(R.string.init_care_task_content))));
            assertTrue(texts.contains(app.getString(R.string.all)));
            assertTrue(activity.findViewById(R.id.bottom_tab_need_do).isSelected());
        } finally {
            if (server == null) System.clearProperty(Config.SERVER_PROPERTY);
            else System.setProperty(Config.SERVER_PROPERTY, server);
        }
    }

    @Test
    public void tabsSwitchBetweenAllTasksInTimeGroupsAndToDoList() {
        MainActivity activity = start(launcher());
        activity.findViewById(R.id.bottom_tab_all).performClick();
        View container = activity.findViewById(R.id.main_fragment_container);
        waitFor(() -> texts(container).contains(app.getString(R.string.no_date)));
        assertTrue(texts(container).contains("Welcome to Lighting"));
        assertTrue(activity.findViewById(R.id.bottom_tab_all).isSelected());

        activity.findViewById(R.id.bottom_tab_need_do).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(texts(container).contains(app.getString(R.string.no_date)));
        assertTrue(texts(container).contains(SWIPE_TIP));
    }

    @Test
    public void doneCompletesTaskAndRowLeavesOpenList() {
        MainActivity activity = start(launcher());
        TaskItemView row = row(activity, SWIPE_TIP);
        long id = row.getTask().mId;
        // item_choose is the row's tick box. A finished task is expected to leave the open list
        // and be stored as STATUS_DONE.
        row.findViewById(R.id.item_choose).performClick();
        waitFor(() -> !texts(activity.findViewById(R.id.main_fragment_container)).contains(SWIPE_TIP));
        assertEquals(Task.STATUS_DONE, Task.restoreContentWithId(app, id).mStatus);
    }

    @Test
    public void deleteRemovesTask() {
        MainActivity activity = start(launcher());
        TaskItemView row = row(activity, SWIPE_TIP);
        long id = row.getTask().mId;
        row.findViewById(R.id.delete_menu).performClick();
        waitFor(() -> !texts(activity.findViewById(R.id.main_fragment_container)).contains(SWIPE_TIP));
        // restoreContentWithId gives null once the task row is deleted.
        assertNull(Task.restoreContentWithId(app, id));
    }

    @Test
    public void starMarksTask() {
        MainActivity activity = start(launcher());
        TaskItemView row = row(activity, SWIPE_TIP);
        long id = row.getTask().mId;
        row.findViewById(R.id.star_button).performClick();
        // The row is looked up again on each poll rather than reusing the old view.
        waitFor(() -> row(activity, SWIPE_TIP).findViewById(R.id.star_marked_image).getVisibility()
                == View.VISIBLE);
        assertTrue(Task.restoreContentWithId(app, id).isEmergency());
    }

    @Test
    public void bubbleMenuNewTaskOpensTaskDetail() {
        MainActivity activity = start(launcher());
        activity.findViewById(R.id.bottom_bubble_toggle).performClick();
        // Advances one second of looper time so the bubble menu can open before its items are
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View menu = activity.findViewById(R.id.bottom_bubble_menu);
        List<View> items = new ArrayList<>();
        views(menu, TextView.class, items);
        // Index 1 of bubble_menu_texts is the new-task label. The click goes to the label's
        // parent, the menu item.
        String taskLabel = app.getResources().getStringArray(R.array.bubble_menu_texts)[1];
        for (View item : items) {
            if (taskLabel.equals(((TextView) item).getText().toString())) ((View) item.getParent()).performClick();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), started.getComponent().getClassName());
        // Choosing an item is expected to close the bubble menu.
        assertFalse(menu.isShown());
    }

    @Test
    public void newTaskLinkCreatesTaskWithItsAlarm() {
        // Remind time two hours ahead, so the alarm the link creates lies in the future.
        long time = System.currentTimeMillis() + 2 * 3600 * 1000L;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("app://lighting?action=newTask&data="
                + Uri.encode("{\"title\":\"Water the garden\",\"remind_time\":" + time + "}")));
        // resolveActivity checks that the manifest routes this link to MainActivity.
        ActivityInfo info = app.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        // standard: a link or a notification's tap while the main screen is open reaches onCreate
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);
        MainActivity activity = start(link);
        waitFor(() -> texts(activity.findViewById(R.id.main_fragment_container)).contains("Water the garden"));
        Cursor c = app.getContentResolver().query(Task.CONTENT_URI, new String[] {"_id"},
                "title=?", new String[] {"Water the garden"}, null);
        // Exactly one task with that title, so handling the link created no duplicate.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm
                    : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                // An alarm is matched by the "_id" long extra in its PendingIntent's saved intent;
                // the default −1 never equals a real row id.
                if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", -1) == id) return true;
            }
            return false;
        });
    }

    @Test
    public void notificationWithTaskIdOpensThatTask() {
        // Task 1 gets a server id, so the notification can refer to it as "srv-1". The detail
        // screen must then receive local id 1.
        Task task = Task.restoreContentWithId(app, 1);
        task.mServerId = "srv-1";
        task.saveOrUpdate(app);
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.OPEN_FROM_NOTIFICATION, true)
                .putExtra(MainActivity.TASK_ID, "srv-1");
        MainActivity activity = start(intent);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1L, started.getLongExtra(TaskDetailContainerFragment.TASK_ID, -1));
    }

    @Test
    public void recentCopyWithoutTextOffersNoTask() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip holding only a URI and no text, stamped one minute ago so it counts as a recent
        // copy.
        clipboard.setPrimaryClip(ClipData.newRawUri(null, Uri.parse("content://media/external/images/1")));
        MailPrefs.get(app).setLastCopyTimeStamp(System.currentTimeMillis() - 60 * 1000);
        start(launcher());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Starting the app is expected to clear the copy time stamp even though it offered no
        // task.
        assertEquals(0, MailPrefs.get(app).getLastCopyTimeStamp());
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // One drain runs the work posted during setup before the test looks at views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Intent launcher() {
        // The launcher intent points at the activity the manifest marks as the app's entry point.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static TaskItemView row(MainActivity activity, String title) {
        List<View> rows = new ArrayList<>();
        views(activity.findViewById(R.id.main_fragment_container), TaskItemView.class, rows);
        for (View v : rows) {
            if (title.equals(((TaskItemView) v).getTask().getTitle())) return (TaskItemView) v;
        }
        // Thrown when no visible TaskItemView holds a task with that title.
        throw new AssertionError("no row " + title);
    }

    /** Runs the main looper (animations included) and lets the worker threads go on, for up to 5 s. */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Up to 50 rounds. Each round idles one second of looper time, so animations finish,
            // then sleeps 100 ms of real time for worker threads. An exception from the condition
            // fails the test as an AssertionError.
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                if (condition.call()) return;
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time");
    }

    private static List<String> texts(View v) {
        List<View> views = new ArrayList<>();
        views(v, TextView.class, views);
        List<String> out = new ArrayList<>();
        for (View t : views) {
            if (((TextView) t).getText().length() > 0) out.add(((TextView) t).getText().toString());
        }
        return out;
    }

    private static void views(View v, Class<?> type, List<View> out) {
        // A hidden or gone view is skipped with its whole subtree. This is why texts omits closed
        // menus and other tabs' content.
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
    }
}
