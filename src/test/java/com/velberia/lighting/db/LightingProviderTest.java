/*
 * Checks the task content provider end to end. A Task saved through Task.CONTENT_URI is read back
 * as a ListTask with the same title, content and reminder time and the normal status. The
 * provider's first run must also have seeded one task per tip string, a care task with the care
 * type, and five Sound rows.
 */
package com.velberia.lighting.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velberia.lighting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LightingProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void taskSavedThroughProviderIsReadBackThroughListTaskView() {
        Task task = new Task();
        task.mTitle = "Buy milk";
        task.mContent = "Buy milk\nbefore six";
        // A fixed reminder time lets the read-back value be compared exactly.
        task.mRemindTime = 1_900_000_000_000L;
        task.mCreateTime = System.currentTimeMillis();
        Uri uri = task.save(context, Task.CONTENT_URI);
        long id = Long.parseLong(uri.getLastPathSegment());

        ListTask listTask = ListTask.restoreContentWithId(context, id);
        assertEquals("Buy milk", listTask.getTitle());
        assertEquals("Buy milk\nbefore six", listTask.mContent);
        assertEquals(1_900_000_000_000L, listTask.mRemindTime);
        // mStatus is never set on the saved task, so STATUS_NORMAL comes in as the default.
        assertEquals(Task.STATUS_NORMAL, listTask.mStatus);
    }

    @Test
    public void firstRunSeedsTipTasksCareTaskAndRingtones() {
        String[] tips = context.getResources().getStringArray(R.array.init_task_contents);
        String care = context.getString(R.string.init_care_task_content);
        Cursor tasks = context.getContentResolver().query(Task.CONTENT_URI,
                new String[] {"title", "type"}, null, null, null);
        int tipCount = 0;
        boolean careFound = false;
        while (tasks.moveToNext()) {
            for (String tip : tips) {
                // A tip counts when it begins with a stored title, so titles may be shortened tip
                // texts. A title that begins several tips counts once for each of them.
                if (tip.startsWith(tasks.getString(0))) tipCount++;
            }
            // The care task must match both the care text and the TASK_TYPE_CARE type.
            careFound |= care.equals(tasks.getString(0))
                    && tasks.getInt(1) == Task.TaskType.TASK_TYPE_CARE.value();
        }
        tasks.close();
        assertEquals(tips.length, tipCount);
        assertTrue(careFound);

        Cursor sounds = context.getContentResolver().query(Sound.CONTENT_URI, null, null, null, null);
        assertEquals(5, sounds.getCount());
        sounds.close();
    }
}
