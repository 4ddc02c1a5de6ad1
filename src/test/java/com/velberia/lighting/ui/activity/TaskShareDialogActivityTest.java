/*
 * Robolectric test of sharing plain text into the app. It resolves an ACTION_SEND intent to the
 * app's own activity and checks that the text lands in the content field. It then sets a reminder
 * date and time through the pickers, saves, and reads the stored Task back through the content
 * provider to check its reminder time and title.
 */
package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TaskShareDialogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharedTextIsSavedAsTaskWithPickedTime() {
        // Called only for its side effect of starting the test server before the activity is
        // built.
        TestServer.get();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Renew the passport\nbring two photos");
        ComponentName target = null;
        // Of all activities that accept text/plain sends, keeps the one declared by this package;
        // if none matches, target stays null and the next assertion throws a NullPointerException.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(send, 0)) {
            if (info.activityInfo.packageName.equals(app.getPackageName()))
                target = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        assertEquals(TaskShareDialogActivity.class.getName(), target.getClassName());
        TaskShareDialogActivity activity = Robolectric.buildActivity(TaskShareDialogActivity.class,
                send.setComponent(target)).setup().get();
        assertEquals("Renew the passport\nbring two photos",
                ((EditText) activity.findViewById(R.id.content)).getText().toString());

        // The looper is idled after the time_set_btn click so the views it brings up exist before
        // the pickers are looked up and set.
        activity.findViewById(R.id.time_set_btn).performClick();
        ShadowLooper.idleMainLooper();
        ((DatePicker) activity.findViewById(R.id.date_picker)).updateDate(2030, Calendar.MARCH, 14);
        TimePicker time = activity.findViewById(R.id.time_picker);
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        activity.findViewById(R.id.save_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The activity is expected to be finishing only after this second press of save_btn, with
        // the looper idled between the two presses.
        activity.findViewById(R.id.save_btn).performClick();
        assertTrue(activity.isFinishing());

        Cursor c = app.getContentResolver().query(Task.CONTENT_URI, Task.CONTENT_PROJECTION,
                "content=?", new String[] {"Renew the passport\nbring two photos"}, null);
        assertTrue(c.moveToFirst());
        Task task = new Task();
        task.restore(c);
        c.close();
        Calendar picked = Calendar.getInstance();
        // Seconds and milliseconds are zeroed because Calendar.getInstance carries the current
        // time, so the expected value matches the minute precision of the pickers.
        picked.set(2030, Calendar.MARCH, 14, 9, 30, 0);
        picked.set(Calendar.MILLISECOND, 0);
        assertEquals(picked.getTimeInMillis(), task.mRemindTime);
        // The title is expected to be the first line of the shared text, the part before the
        // newline.
        assertEquals("Renew the passport", task.getTitle());
    }
}
