package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.view.CloseableLayout;
import com.velberia.lighting.ui.view.TaskItemView;
import com.velberia.lighting.ui.view.TaskListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskListsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Object server = TestServer.get();

    /**
     * Inserts one task row whose creator equals its owner and whose creation time is the current
     * time; a null owner leaves both fields null, which the completed-list tests use.
     */
    private void saveTask(String title, int status, String owner) {
        Task task = new Task();
        task.mTitle = title;
        task.mStatus = status;
        task.mOwner = owner;
        task.mCreator = owner;
        task.mCreateTime = System.currentTimeMillis();
        task.save(app, Task.CONTENT_URI);
    }

    /**
     * Idles the main looper first so queued list loads reach the adapter, then restores a ListTask
     * from each data row's cursor and collects its title. Footer views are subtracted from the
     * count so they are never read as tasks: one task plus one footer gives a count of 2 and a
     * single pass.
     */
    private static List<String> titles(Activity activity) {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.archived_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            ListTask task = new ListTask();
            task.restore((Cursor) list.getItemAtPosition(i));
            titles.add(task.getTitle());
        }
        return titles;
    }

    @Test
    public void completedListFromTheMeScreenShowsDoneTasksOnly() {
        // The normal task is there to show that the list filters by status; only the done one is
        // expected.
        saveTask("Filed the taxes", Task.STATUS_DONE, null);
        saveTask("Call the bank", Task.STATUS_NORMAL, null);
        Activity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.findViewById(R.id.todo_record).performClick();
        // Under Robolectric the click only records the started intent, so the test builds
        // TaskCompletedActivity itself from that intent.
        Intent intent = shadowOf(me).getNextStartedActivity();
        Activity completed = Robolectric.buildActivity(TaskCompletedActivity.class, intent).setup().get();
        assertEquals(java.util.Collections.singletonList("Filed the taxes"), titles(completed));
    }

    @Test
    public void tappingTheCompletedListFooterOpensNothing() {
        saveTask("Filed the taxes", Task.STATUS_DONE, null);
        Activity completed = Robolectric.buildActivity(TaskCompletedActivity.class,
                new Intent(app, TaskCompletedActivity.class)).setup().get();
        assertEquals(java.util.Collections.singletonList("Filed the taxes"), titles(completed));
        ListView list = (ListView) completed.findViewById(R.id.archived_list);
        // The footer is taken to be the last adapter position, one past the single task row.
        int footer = list.getCount() - 1;
        // The footer's own view and id are passed so the list's item click listener runs as it
        // would for a real tap.
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, list.getItemIdAtPosition(footer));
        ShadowLooper.idleMainLooper();
        // Nothing started and the activity not finishing together show that the tap was ignored.
        assertNull(shadowOf(completed).getNextStartedActivity());
        assertFalse(completed.isFinishing());
    }

    @Test
    public void rowConfirmButtonDrawsItsBackgroundAndRunsOneAnimationAtATime() {
        saveTask("Filed the taxes", Task.STATUS_DONE, null);
        Activity completed = Robolectric.buildActivity(TaskCompletedActivity.class,
                new Intent(app, TaskCompletedActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // getItem(0) yields the row view for the only saved task, and its title is checked before
        // the confirm layout is probed.
        TaskItemView row = ((TaskListView) completed.findViewById(R.id.archived_list)).getItem(0);
        assertEquals("Filed the taxes", row.getTask().getTitle());
        CloseableLayout confirm = (CloseableLayout) row.findViewById(R.id.item_confirm);
        // willNotDraw being false means the layout's onDraw is called, so its background gets
        // painted.
        assertFalse(confirm.willNotDraw());
        final List<Boolean> ends = new ArrayList<>();
        confirm.setAnimListener(new CloseableLayout.AnimListener() {
            @Override
            public void onAnimEnd(boolean isOpen) {
                ends.add(isOpen);
            }

            @Override
            public void onAnimStart(boolean isOpen) {
            }

            @Override
            public void onAllAnimEnd() {
            }
        });
        // The second animOpen arrives while the first animation is still running; with one second
        // of looper time, exactly one onAnimEnd(true) is expected, not two.
        confirm.animOpen();
        confirm.animOpen();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(java.util.Collections.singletonList(true), ends);
        assertEquals(CloseableLayout.STATUS_HIDE, confirm.getStatus());
    }

    @Test
    public void archivedListShowsTheArchivedTasks() {
        User user = new User();
        user.mServerId = "900";
        user.save(app);
        // User 900 is saved and made the latest user, so the three tasks below, all owned by 900,
        // belong to the current user.
        MailPrefs.get(app).setLatestUserServerID("900");
        // Of the three statuses saved here, only the archived task should appear.
        saveTask("Old project", Task.STATUS_ARCHIVED, "900");
        saveTask("Done yesterday", Task.STATUS_DONE, "900");
        saveTask("Still open", Task.STATUS_NORMAL, "900");
        Activity archived = Robolectric.buildActivity(TaskArchivedActivity.class,
                new Intent(app, TaskArchivedActivity.class)).setup().get();
        assertEquals(java.util.Collections.singletonList("Old project"), titles(archived));
    }
}
