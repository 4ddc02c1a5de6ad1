/*
 * Tests push message handling against the server from TestServer. It covers registration with
 * alias, topic and device binding, registering from a screen across a recreation, messages that
 * sync tasks down and post notifications, the user-changed broadcast updating the avatar, and a
 * reply to a shared task reaching the server. Ann exists only on the server, and her token lets
 * the http helper act as her. Bo is signed in on this phone. The push helper hands messages to
 * MiPushClient.deliver, and waitFor polls with looper idling while the app's threads work.
 */
package com.velberia.lighting.mipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.velberia.email.statistics.AppDeviceInfo;
import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.Notify;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.SyncService;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.ui.fragment.TaskDetailContainerFragment;
import com.velberia.lighting.ui.view.TaskItemView;
import com.velberia.lighting.utils.Device;
import com.velberia.server.LightingServer;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Push messages through the push stand-in, the notifications they post, the user-changed broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LightingServer server = TestServer.get();
    /**
     * Ids come from nanoTime so that runs sharing the one server don't reuse users. The 3 and 4
     * prefixes keep Ann and Bo apart; a nanoTime ending in 12345 gives "312345".
     */
    private final String ann = "3" + System.nanoTime() % 100000, bo = "4" + System.nanoTime() % 100000;
    private final String annToken = server.putUser(ann, "137" + ann, "Ann");

    @After
    public void signOut() {
        MailPrefs.get(app).setLastestUser(null);
    }

    private User signIn(String userId) {
        return TestServer.signIn(app, userId, "139" + userId, "User " + userId);
    }

    /**
     * Returns the whole response body, because the \A delimiter makes the stream one token. A
     * non-2xx reply makes getInputStream throw, which fails the test.
     */
    private String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** Ann shares a new task with Bo on the server; returns its server id. */
    private String annSharesTaskWithBo(String title) throws Exception {
        // The body is built by string concatenation, so the title must hold no quote or backslash.
        String reply = http("POST", "/tasks/sync?token=" + annToken, "{\"insertTasks\":[{\"title\":\"" + title
                + "\",\"content\":\"" + title + "\",\"taskUsers\":[{\"user_id\":\"" + bo + "\"}]}]}");
        // The new task's server id is read from data.insertTasks[0].taskId in the reply.
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data")
                .getAsJsonArray("insertTasks").get(0).getAsJsonObject().get("taskId").getAsString();
    }

    /** The push server hands Ann's pass-through message about the task to this phone. */
    private void push(String taskId, String event) {
        MiPushMessage message = new MiPushMessage();
        message.setPassThrough(1);
        message.setTitle("Ann: " + event);
        message.setDescription("task " + taskId);
        message.setContent("{\"task_id\":\"" + taskId + "\",\"event_type\":\"" + event + "\",\"from_user\":\"" + ann + "\"}");
        // The message is delivered again through waitFor until deliver reports true.
        waitFor(() -> MiPushClient.deliver(app, message));
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Makes up to 50 rounds of idling one second of looper time and sleeping 100 ms. An
            // exception from the condition ends the wait at once as an assertion error.
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                if (condition.call()) {
                    return;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time");
    }

    private Notification onlyNotification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Exactly one notification must be posted; a second one would fail here.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void appStartRegistersSetsAliasAndTopicsAndBindsDevice() throws Exception {
        MiPushMessage toAlias = new MiPushMessage();
        toAlias.setAlias(Device.getDeviceId(app));
        // The alias message is retried until the app has set the alias. Once it has, the topic
        // message must go through on the first try.
        waitFor(() -> MiPushClient.deliver(app, toAlias));
        MiPushMessage toTopic = new MiPushMessage();
        // The topic name is a fixed prefix followed by the app's version name.
        toTopic.setTopic("wpsToDo_v_" + AppDeviceInfo.getTheAppDeviceInfo(app).getAppVersionName());
        assertTrue(MiPushClient.deliver(app, toTopic));
        String regId = MailPrefs.get(app).getMipushRegisterId();
        // The server learns the register id later, so the test polls its bind list.
        waitFor(() -> http("GET", "/notify/bind", null).contains("\"reg_id\":\"" + regId + "\""));
    }

    @Test
    public void registeringFromAScreenWaitsThroughARotationAndHandsBackItsValues() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MailPrefs.get(app).setMipushRegisterId(null);
        final String[] reported = new String[1];
        LightingPushMessageReceiver.regeisterMiPush(main.get(), "remind", "on", 7, new RegeisterMipushInterface() {
            @Override
            public void onRegeisterSuccess(String summary, String value, Object newValue) {
                reported[0] = summary + "=" + value + "," + newValue;
            }

            @Override
            public void onRegeisterFailed(int type) {
                reported[0] = "failed " + type;
            }
        });
        Bundle state = new Bundle();
        // Registration is still pending when the screen saves its state and is recreated, as on a
        // rotation. The callback must still arrive with the values passed in.
        main.saveInstanceState(state);
        main.recreate();
        waitFor(() -> reported[0] != null);
        assertEquals("remind=on,7", reported[0]);
        // After success the "waiting" fragment must be gone from the recreated screen.
        assertNull(main.get().getFragmentManager().findFragmentByTag("waiting"));

        // Restored in a new process, the screen drops the wait that went with the old one.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        ShadowLooper.idleMainLooper();
        assertNull(restored.getFragmentManager().findFragmentByTag("waiting"));
    }

    @Test
    public void messageAboutHeldTaskBringsItDownAndNotificationOpensIt() throws Exception {
        signIn(bo);
        String taskId = annSharesTaskWithBo("Check the invoices");
        push(taskId, "NEW_TASK");
        // The NEW_TASK message queues a sync, and running it brings Ann's task down into the local
        // database.
        TestServer.runStartedSync(app);
        Task task = Task.restoreContentWithServerId(app, taskId);
        assertEquals("Check the invoices", task.mTitle);

        // getSavedIntent takes the intent out of the notification's PendingIntent. MainActivity
        // must forward it to TaskDetailActivity with the local row id.
        Intent tap = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(task.mId, started.getLongExtra(TaskDetailContainerFragment.TASK_ID, -1));
    }

    @Test
    public void messageForMissingTaskStillSyncsAndPosts() {
        signIn(bo);
        // No local task has server id 987654, yet the message must still start a download sync and
        // post a notification carrying that id.
        push("987654", "TASK_MODIFY");
        boolean synced = false;
        // Drains every started service, and the check passes if any of them is a download sync.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            synced |= intent.getIntExtra(SyncService.SYNC_TYPE, -1) == SyncService.MSG_DOWNLOAD_SYNC;
        }
        assertTrue(synced);
        assertEquals("987654", shadowOf(onlyNotification().contentIntent).getSavedIntent()
                .getStringExtra(MainActivity.TASK_ID));
    }

    @Test
    public void changingLatestUserBroadcastsAndAvatarFollows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The avatar URL points at a file served by the test server, so the image loader really
        // fetches it.
        String url = server.url() + "/attachments/download?attachment_id=banner.png";
        User user = signIn(bo);
        user.mAvatar = url;
        user.saveOrUpdate(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Saving the user with a new avatar must send the user-changed broadcast as the latest
        // broadcast.
        assertEquals("com.velberia.lighting.user.changed", sent.get(sent.size() - 1).getAction());
        ImageView avatar = main.findViewById(R.id.toolbar_navigator);
        // The drawable must be a bitmap that the loader's memory cache holds for this URL, so a
        // placeholder image does not pass.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(
                url, ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) avatar.getDrawable()).getBitmap()));
    }

    @Test
    public void receiverReplyOnSharedTaskReachesServerAndMarksRow() throws Exception {
        signIn(bo);
        String taskId = annSharesTaskWithBo("Sign the lease");
        // A REMIND message about the shared task, followed by a sync, puts the task into Bo's
        // list.
        push(taskId, "REMIND");
        TestServer.runStartedSync(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TaskItemView row = row(main.findViewById(R.id.main_fragment_container), "Sign the lease");
        assertNotNull(row);
        // The confirm button appears on the row later, so the test waits until it is shown before
        // clicking it.
        waitFor(() -> row.findViewById(R.id.item_confirm).isShown());
        row.findViewById(R.id.item_confirm).performClick();
        // The reply is sent in the background, so the test waits until the server's notify list
        // mentions the task.
        waitFor(() -> server.notifies().toString().contains(taskId));
        JsonArray sent = server.notifies();
        JsonObject reply = sent.get(sent.size() - 1).getAsJsonObject();
        assertEquals("REPLY", reply.get("event_type").getAsString());
        assertEquals(ann, reply.get("to_user").getAsString());
        assertEquals(bo, reply.get("from_user").getAsString());
        // The Notify row is looked up by task server id, sender and receiver. After the reply it
        // must have mReply set to 1 and a remind count of 0.
        waitFor(() -> Notify.restoreContentWithServerId(app, taskId, ann, bo).mReply == 1);
        assertEquals(0, Notify.restoreContentWithServerId(app, taskId, ann, bo).mRemindCount);
    }

    private static TaskItemView row(View v, String title) {
        if (v instanceof TaskItemView && title.equals(((TaskItemView) v).getTask().getTitle())) {
            return (TaskItemView) v;
        }
        // A non-group view fails the loop condition at once, so leaves return null here.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TaskItemView found = row(((ViewGroup) v).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

