/*
 * Robolectric tests of conference tasks, a parent task with sub-tasks, run against the shared
 * TestServer. The main test builds a conference from the home screen, fills three sub-task rows
 * through their edit dialog and "more" menu, and saves it. It then follows the conference into the
 * database, the server upload, the home list and a second phone's download. The other two tests
 * create a conference directly through ActionManager and check a dialog edit and a server-side
 * deletion. Helpers swap the provider behind BasicContent.AUTHORITY and the signed-in user to act
 * as one phone or the other, while settle and awaitActions wait for background work before the
 * database is read.
 */
package com.velberia.lighting.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.BasicContent;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.LightingProvider;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.TaskUser;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.model.Conference;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.server.LightingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTaskTest {
    /**
     * Base reminder time; sub-task i gets TIME + i so each stored child can be matched to its row.
     */
    private static final long TIME = 1_900_000_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final LightingServer server = TestServer.get();

    @Test
    public void conferenceWithThreeSubTasksIsSavedListedUploadedAndArrivesOnAnotherPhone() throws Exception {
        // The provider already registered for tasks serves as the first phone's database.
        ContentProvider phone1 = ShadowContentResolver.getProvider(Task.CONTENT_URI);
        use(phone1, "1001", "13800000001");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        main.findViewById(R.id.bottom_bubble_toggle).performClick();
        // Each click is followed by a second of looper time so that delayed UI work runs before
        // the next view is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((ViewGroup) main.findViewById(R.id.menu_item_container)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Home is paused and stopped once the detail screen is built, as it would be when the new
        // screen covers it.
        home.pause().stop();
        TaskDetailActivity activity = detail.get();
        settle();
        // nanoTime keeps the title distinct from any other row, so the title query below finds
        // only this conference.
        String title = "Team meeting " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.conference_subject)).setText(title);
        for (int i = 0; i < 3; i++) {
            editContent(activity, i, "Point " + i);
            more(activity, i, R.id.assign_task);
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            ContactInfo contact = new ContactInfo();
            // Row i is assigned the number 1380000000 followed by i + 2, so row 0 gets
            // 13800000002.
            contact.mPhone = "1380000000" + (i + 2);
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().putParcelableArrayListExtra("contacts", new ArrayList<>(Arrays.asList(contact))));
            more(activity, i, R.id.set_time);
            pick = shadowOf(activity).getNextStartedActivityForResult();
            Task picked = pick.intent.getParcelableExtra("task_item");
            // Remind and end time are both set so that each child's stored reminder can be
            // compared with TIME + i.
            picked.mRemindTime = picked.mEndTime = TIME + i;
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().putExtra("task_item", picked).putExtra("task_changed", true));
        }
        save(detail);

        Task parent = find("title=?", title).get(0);
        assertEquals(Task.TaskType.TASK_TYPE_CONFERENCE, parent.mType);
        // find sorts by _id, so children come back in insertion order and index i matches row i.
        List<Task> children = find("localParentId=?", String.valueOf(parent.mId));
        assertEquals(3, children.size());
        for (int i = 0; i < 3; i++) {
            Task child = children.get(i);
            assertEquals("Point " + i, child.mContent);
            assertEquals(Task.TaskType.TASK_TYPE_SUB_CONFERENCE, child.mType);
            assertEquals(TIME + i, child.mRemindTime);
            assertEquals("1380000000" + (i + 2), TaskUser.getTaskUsers(app, child.mId).get(0).mContact);
        }

        TestServer.runStartedSync(app);
        long parentId = Long.parseLong(Task.restoreContentWithId(app, parent.mId).mServerId);
        int sent = 0;
        for (JsonObject t : server.tasks()) {
            // Server tasks with ids above the parent's are taken to be the ones uploaded after it,
            // and each must name the parent; exactly three such tasks are expected.
            if (t.get("taskId").getAsLong() > parentId) {
                assertEquals(parentId, t.get("parentId").getAsLong());
                sent++;
            }
        }
        assertEquals(3, sent);
        // The To do list, the first screen, shows the conference with the progress of its
        // sub-tasks, and each sub-task of its creator under its own text.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        View list = home.get().getWindow().getDecorView();
        assertNotNull(findText(list, title));
        // "0/3" is the progress shown for three sub-tasks, none of them done.
        assertNotNull(findText(list, "0/3"));
        assertNotNull(findText(list, "Point 0"));
        home.pause().stop();

        // From here the second phone's provider and user 1002 are in use; 13800000002 is the
        // number assigned to row 0.
        use(otherPhone(), "1002", "13800000002");
        CommonUtil.syncTasks(app);
        TestServer.runStartedSync(app);
        // The parent is looked up by server id because local ids differ between the two databases.
        Task arrived = Task.restoreContentWithServerId(app, String.valueOf(parentId));
        assertEquals(title, arrived.getTitle());
        List<Task> arrivedChildren = Task.restoreContentWithParentServerId(app, String.valueOf(parentId));
        assertEquals(3, arrivedChildren.size());
        for (Task child : arrivedChildren) {
            // On the receiving phone, each sub-task's title is expected to equal its content.
            assertEquals(child.mContent, child.getTitle());
        }
    }

    @Test
    public void subTaskContentEditedInDialogIsSaved() throws Exception {
        Task parent = conference("Review", "Slides", "Budget");
        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class,
                UiUtilities.getNewTaskIntent(app, parent.mId, null)).setup();
        settle();
        editContent(detail.get(), 0, "Slides and notes");
        save(detail);
        // Exactly one child of this parent must carry the edited text.
        assertEquals(1, find("localParentId=? AND content=?", String.valueOf(parent.mId), "Slides and notes").size());
    }

    @Test
    public void subTaskDeletedOnServerIsRemovedByNextDownload() throws Exception {
        Task parent = conference("Retro", "Went well", "To change", "Actions");
        TestServer.runStartedSync(app);
        // The sync above gave this sub-task a server id, which the request below uses.
        Task gone = find("localParentId=? AND content=?", String.valueOf(parent.mId), "To change").get(0);
        // Posts straight to the server's sync endpoint as user 1001, using the token stored at
        // sign-in, with a body that deletes only this sub-task: for server id 42 the body is
        // {"deleteTasks":[42]}.
        HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/tasks/sync?token="
                + User.restoreContentWithServerId(app, "1001").mToken).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"deleteTasks\":[" + gone.mServerId + "]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        // The next download must remove the local row, leaving two of the three children.
        CommonUtil.syncTasks(app);
        TestServer.runStartedSync(app);
        assertEquals(null, Task.restoreContentWithId(app, gone.mId));
        assertEquals(2, find("localParentId=?", String.valueOf(parent.mId)).size());
    }

    /** A conference of these sub-tasks saved by the app's own action, on the first phone. */
    private Task conference(String title, String... contents) throws InterruptedException {
        use(ShadowContentResolver.getProvider(Task.CONTENT_URI), "1001", "13800000001");
        Task parent = new Task();
        parent.mType = Task.TaskType.TASK_TYPE_CONFERENCE;
        parent.setTitle(title);
        parent.mCreator = parent.mOwner = "1001";
        parent.mSyncFlag = Task.SYNC_ADD;
        List<Task> children = new ArrayList<>();
        for (String content : contents) {
            Task child = new Task();
            child.mType = Task.TaskType.TASK_TYPE_SUB_CONFERENCE;
            child.mContent = content;
            child.mCreator = child.mOwner = "1001";
            child.mSyncFlag = Task.SYNC_ADD;
            // nanoTime gives each child a distinct creation time that rises in list order.
            child.mCreateTime = System.nanoTime();
            children.add(child);
        }
        Conference conference = new Conference();
        conference.setParent(parent);
        conference.setChildren(children);
        // The conference is queued as a local-add user action, and awaitActions waits for the
        // queue before the parent is returned.
        ActionManager.getInstance(app).put2FUAQ(new ActionManager.UserAction(
                ActionManager.UserAction.TYPE_ACTION_CONFERENCE_ADD_FROM_LOCAL, conference, -1, "", null));
        TestServer.awaitActions();
        return parent;
    }

    /** Clicks the sub-task row's content and saves this text in ConferenceItemEditDialog. */
    private void editContent(Activity activity, int position, String content) throws InterruptedException {
        // The looper is idled after the click so the dialog's fragment transaction has committed
        // before findFragmentByTag runs.
        row(activity, position).findViewById(R.id.content_inner_layout).performClick();
        ShadowLooper.idleMainLooper();
        ConferenceItemEditDialog dialog = (ConferenceItemEditDialog) activity.getFragmentManager()
                .findFragmentByTag("ConferenceItemEditDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.content_text)).setText(content);
        dialog.getDialog().findViewById(R.id.save_btn).performClick();
    }

    /** Picks this item of the row's "more" menu. */
    private void more(Activity activity, int position, int item) throws InterruptedException {
        row(activity, position).findViewById(R.id.item_more_setting_btn).performClick();
        // The menu opens as a popup window, so the item is looked up in the latest popup's content
        // view rather than in the activity.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    private View row(Activity activity, int position) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.conference_sub_task_list_view);
        // ListView children exist only for visible rows and are indexed from the first visible
        // one, so position 3 with first visible position 1 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The back arrow asks whether to keep the conference; "save" saves it. */
    private void save(ActivityController<TaskDetailActivity> detail) throws InterruptedException {
        detail.get().findViewById(R.id.detail_back_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        assertTrue(detail.get().isFinishing());
        // Destroying the screen and awaiting queued actions lets the save reach the database
        // before the test queries it.
        detail.pause().stop().destroy();
        TestServer.awaitActions();
    }

    private void use(ContentProvider phone, String userId, String phoneNumber) {
        // Swaps the provider that answers BasicContent.AUTHORITY, so every later query goes to
        // this phone's database. A user not yet stored there is signed in on TestServer and saved
        // with its phone number; a known user is only made the latest user.
        ShadowContentResolver.registerProviderInternal(BasicContent.AUTHORITY, phone);
        if (User.restoreContentWithServerId(app, userId) == null) {
            User user = TestServer.signIn(app, userId, phoneNumber, "User " + userId);
            user.mPhone = phoneNumber;
            user.saveOrUpdate(app);
        } else {
            MailPrefs.get(app).setLastestUser(userId);
        }
    }

    /** A fresh install on a second phone. */
    private ContentProvider otherPhone() {
        ContentProviderController<LightingProvider> controller = Robolectric.buildContentProvider(LightingProvider.class);
        // DATABASE_NAME is set to phone2.db before create runs, giving the second provider a
        // database name separate from the first phone's.
        ReflectionHelpers.setField(controller.get(), "DATABASE_NAME", "phone2.db");
        // User 1002's last update time is reset to 0 before its first sync.
        MailPrefs.get(app).setLastUpdateTime("1002", 0L);
        return controller.create(BasicContent.AUTHORITY).get();
    }

    private List<Task> find(String selection, String... args) {
        List<Task> tasks = new ArrayList<>();
        // Sorting by _id returns rows in insertion order.
        Cursor c = app.getContentResolver().query(Task.CONTENT_URI, Task.CONTENT_PROJECTION, selection, args, "_id");
        while (c.moveToNext()) {
            Task t = new Task();
            t.restore(c);
            tasks.add(t);
        }
        c.close();
        return tasks;
    }

    /**
     * Ten 20 ms sleeps, each followed by an idle of the main looper, so work posted from other
     * threads can run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Depth-first search of the view tree for the first shown TextView whose text equals the given
     * string exactly. Hidden views and partial matches do not count, and null is returned when
     * nothing matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
