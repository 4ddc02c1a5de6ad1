/*
 * Sync tests against the LightingServer obtained from TestServer. Two phones are two
 * LightingProvider instances on separate database files, and use() swaps which one answers
 * BasicContent.AUTHORITY and which user is signed in. act queues a user action, waits for the
 * action queue and runs the sync it started, while syncOnPhone2 switches to the second phone and
 * pulls. twoPhones must run before createOnPhone1 and syncOnPhone2. Other tests cover holidays,
 * the main-screen banner and the daily sync alarms.
 */
package com.velberia.lighting.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.BasicContent;
import com.velberia.lighting.db.Holiday;
import com.velberia.lighting.db.LightingProvider;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.TaskUser;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.server.LightingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LightingServer server = TestServer.get();
    /**
     * Set only by twoPhones, so they are null in tests that never call it.
     */
    private ContentProvider phone1, phone2;

    /** Makes this phone's database the app's and signs its user in as sign-in leaves it. */
    private void use(ContentProvider phone, String userId, String phoneNumber) {
        // Re-registering the provider for the authority sends every content resolver call of the
        // app to this phone's database. A user missing from that database is signed in fully;
        // otherwise only MailPrefs' latest user changes.
        ShadowContentResolver.registerProviderInternal(BasicContent.AUTHORITY, phone);
        if (User.restoreContentWithServerId(app, userId) == null) {
            TestServer.signIn(app, userId, phoneNumber, "User " + userId);
        } else {
            MailPrefs.get(app).setLastestUser(userId);
        }
    }

    /** The latest user outlives the test in MailPrefs' singleton: sign out. */
    @After
    public void signOut() {
        MailPrefs.get(app).setLastestUser(null);
    }

    /** Ann on the first phone, whose database is the app's own; Bo on the second, a fresh install. */
    private void twoPhones() {
        // The first phone is whatever provider is already registered, namely the app's own
        // database.
        phone1 = ShadowContentResolver.getProvider(Task.CONTENT_URI);
        ContentProviderController<LightingProvider> controller = Robolectric.buildContentProvider(LightingProvider.class);
        // The database name is changed by reflection before create, so the second provider opens
        // "phone2.db" instead of the app's file. This must precede create.
        ReflectionHelpers.setField(controller.get(), "DATABASE_NAME", "phone2.db");
        phone2 = controller.create(BasicContent.AUTHORITY).get();
        // Zeroes user 2002's last update time, so the second phone's first sync starts from time
        // 0.
        MailPrefs.get(app).setLastUpdateTime("2002", 0L);
        use(phone2, "2002", "13900000002");
        // Phone 1 is set up last, so Ann on phone 1 is the active phone and user when twoPhones
        // returns.
        use(phone1, "2001", "13900000001");
    }

    /** Waits for the app's action queue (its own thread) to run dry. */
    private void act(int type, Task task) {
        // The extra arguments are -1, "" and null. runStartedSync runs the sync that the action
        // started once the queue has finished.
        ActionManager.getInstance(app).put2FUAQ(new ActionManager.UserAction(type, task, -1, "", null));
        TestServer.awaitActions();
        TestServer.runStartedSync(app);
    }

    /** Ann's new task for Bo, picked from the contacts by his phone number, saved and synced. */
    private Task createOnPhone1() {
        Task task = new Task();
        task.setTitle("Book the room " + System.nanoTime());
        task.mContent = task.mTitle;
        // A fixed remind time that the test later checks on phone 2, to show the field survives
        // the round trip.
        task.mRemindTime = 1_900_000_000_000L;
        task.mCreator = task.mOwner = "2001";
        // SYNC_ADD marks the task for upload. Bo is given only by phone number, so saving must
        // resolve him to user 2002, as the test later asserts.
        task.mSyncFlag = Task.SYNC_ADD;
        User bo = new User();
        bo.mPhone = "13900000002";
        task.mReceivers = Collections.singletonList(bo);
        act(ActionManager.UserAction.TYPE_ACTION_TASK_SAVE_FROM_LOCAL, task);
        // Reloads the row to see what the upload wrote to it, such as the server id and the
        // cleared sync flag.
        return Task.restoreContentWithId(app, task.mId);
    }

    private Task syncOnPhone2(String serverId) {
        // Returns null when no task with that server id reached phone 2.
        use(phone2, "2002", "13900000002");
        CommonUtil.syncTasks(app);
        TestServer.runStartedSync(app);
        return Task.restoreContentWithServerId(app, serverId);
    }

    @Test
    public void taskCreatedOnOnePhoneIsUploadedAndArrivesOnAnother() {
        twoPhones();
        Task task = createOnPhone1();
        // After upload the row must hold a server id, sync flag 0 and exactly one TaskUser row,
        // for 2002.
        assertNotNull(task.mServerId);
        assertEquals(0, task.mSyncFlag);
        assertEquals("2002", TaskUser.getTaskUsers(app, task.mId).get(0).mUserId);
        Cursor bo = app.getContentResolver().query(TaskUser.CONTENT_URI, null, "user_id = ?", new String[] {"2002"}, null);
        assertEquals(1, bo.getCount());
        bo.close();

        Task arrived = syncOnPhone2(task.mServerId);
        assertEquals(task.mTitle, arrived.mTitle);
        assertEquals(1_900_000_000_000L, arrived.mRemindTime);
        assertEquals("2001", arrived.mCreator);
        assertEquals("2002", TaskUser.getTaskUsers(app, arrived.mId).get(0).mUserId);
    }

    @Test
    public void editAndDeleteOnOnePhoneTravelToAnother() {
        twoPhones();
        Task task = createOnPhone1();
        syncOnPhone2(task.mServerId);

        // Back to phone 1. Since 2001 already exists there, use() skips sign-in and the null phone
        // number goes unused.
        use(phone1, "2001", null);
        task.setTitle("Book the big room");
        task.mSyncFlag = Task.SYNC_UPDATE;
        act(ActionManager.UserAction.TYPE_ACTION_TASK_UPDATE_FROM_LOCAL, task);
        assertEquals("Book the big room", syncOnPhone2(task.mServerId).mTitle);

        use(phone1, "2001", null);
        // Deletion goes through the action queue as well: afterwards the row must be gone on phone
        // 1 and must not arrive on phone 2.
        CommonUtil.deleteTaskAndSync(app, task);
        TestServer.awaitActions();
        TestServer.runStartedSync(app);
        assertNull(Task.restoreContentWithServerId(app, task.mServerId));
        assertNull(syncOnPhone2(task.mServerId));
    }

    @Test
    public void holidaysHeldByServerFillHolidayTable() {
        // nanoTime gives each run a fresh holiday id. The row is then found by name and must keep
        // its state.
        server.addHoliday("h-" + System.nanoTime(), "Team day", "2026-06-01", Holiday.STATE_DAY_OFF);
        CommonUtil.syncHoliday(app);
        TestServer.runStartedSync(app);
        Cursor c = app.getContentResolver().query(Holiday.CONTENT_URI, new String[] {"name", "state"},
                "name = ?", new String[] {"Team day"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(Holiday.STATE_DAY_OFF, c.getInt(1));
        c.close();
    }

    @Test
    public void mainScreenBannerShowsServersOperation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = main.findViewById(R.id.banner_container);
        // Polls up to 100 times, idling the main looper and sleeping 50 ms each round (about 5 s),
        // until the banner shows.
        for (int i = 0; i < 100 && banner.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void dailyAlarmsAt10And17And22AllStand() {
        CommonUtil.startSyncService(app);
        TestServer.runStartedSync(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Set<Integer> hours = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only PendingIntents that start a service are counted. Each must repeat every day,
            // and the hours read in the default time zone must be exactly 10, 17 and 22; the set
            // merges two alarms at the same hour.
            if (alarm.operation != null && shadowOf(alarm.operation).isServiceIntent()) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(alarm.getTriggerAtMs());
                hours.add(cal.get(Calendar.HOUR_OF_DAY));
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(10, 17, 22)), hours);
    }
}
