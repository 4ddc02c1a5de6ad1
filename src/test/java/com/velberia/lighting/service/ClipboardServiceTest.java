/*
 * Tests the clipboard features: copied text raises a notification whose save and edit buttons
 * create a Task or open TaskDetailActivity, and MainActivity offers recently copied text when it
 * starts. copyAndTap runs the ClipboardService the app asked to start, sets the clip, clicks a
 * button inside the notification's inflated content view and requires the notification to be gone.
 * The tests then check either the Task table or the TaskDetailActivity intent and its parcelled
 * Task.
 */
package com.velberia.lighting.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.FrameLayout;

import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.ui.fragment.TaskDetailContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClipboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Runs the clipboard service that the app's start asked for, copies text and taps a button of its notification. */
    private void copyAndTap(String text, int buttonId) {
        // Drains the started-service queue until the ClipboardService request appears. If the
        // queue empties first, the null intent makes the loop throw, so the app must have
        // requested that service.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!ClipboardService.class.getName().equals(intent.getComponent().getClassName()));
        // The service is created and started before the clip is set, so the notification can come
        // only from the clip change that follows.
        Robolectric.buildService(ClipboardService.class, intent).create().startCommand(0, 1);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        ShadowLooper.idleMainLooper();

        Notification notification = shadowOf(nm).getNotification(NotificationUtils.COPY_NOTIFICATION_ID);
        // contentView is RemoteViews; apply inflates it into a real view tree whose buttons can be
        // clicked and fire their intents.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(NotificationUtils.COPY_NOTIFICATION_ID));
    }

    @Test
    public void copiedTextSavedFromNotification() {
        copyAndTap("buy milk", R.id.notification_view_save_btn);

        // Save must store exactly one Task whose content is the copied text and must start no
        // activity.
        Cursor c = app.getContentResolver().query(Task.CONTENT_URI, new String[] {"content"},
                "content = ?", new String[] {"buy milk"}, null);
        assertEquals(1, c.getCount());
        c.close();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void copiedTextEditedFromNotification() {
        copyAndTap("call mom", R.id.notification_view_edit_btn);

        // Edit must open TaskDetailActivity with a Task under TASK_DETAIL carrying the copied text
        // as content.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), started.getComponent().getClassName());
        Task task = started.getParcelableExtra(TaskDetailContainerFragment.TASK_DETAIL);
        assertEquals("call mom", task.mContent);
    }

    @Test
    public void resumeWithinFiveMinutesOffersCopiedText() {
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "pay rent"));
        // Stamps the copy one minute back, inside the five-minute window the test name gives.
        MailPrefs.get(app).setLastCopyTimeStamp(System.currentTimeMillis() - 60 * 1000);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Drops whatever MainActivity started during setup, so the next started activity read
        // below is the one the dialog's positive button opens.
        shadowOf(app).clearNextStartedActivities();

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), started.getComponent().getClassName());
        Task task = started.getParcelableExtra(TaskDetailContainerFragment.TASK_DETAIL);
        assertEquals("pay rent", task.mContent);
        // Accepting the offer must also reset the stored copy timestamp to 0.
        assertEquals(0, MailPrefs.get(app).getLastCopyTimeStamp());
    }
}
