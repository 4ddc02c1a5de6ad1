/*
 * Tests the sound list: which sounds it shows on each segment, and that a picked sound goes back
 * to its caller, becoming the default in settings or the task's sound in the detail screen.
 * DeviceAudio answers MediaStore queries with one fixed song. The pick helper opens the list from
 * the caller's pending result request, taps a row, backs out and hands the list's result to the
 * caller. Saved sound and task rows are polled every 20 ms because they are written off the test
 * thread.
 */
package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.Sound;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.sync.SyncService;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.UiUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RingToneActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Object server = TestServer.get();

    /** The device's audio as MediaStore serves it: one song. */
    public static class DeviceAudio extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, projection, selection and order, and answers every query with the same
         * single row of title and file path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA});
            cursor.addRow(new Object[] {"Morning Song", "/sdcard/Music/morning.mp3"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Footer views are part of the adapter's count, so they are subtracted to leave only sound
     * rows.
     */
    private static int count(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Opens the sound list as the caller started it, taps the sound at position and goes back. */
    private Activity pick(Activity caller, int position) {
        // The caller must already have started the list for a result; that request supplies both
        // the list's intent and the one the answer is returned to.
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        RingToneActivity ringtones = Robolectric.buildActivity(RingToneActivity.class, started.intent)
                .setup().get();
        ListView list = (ListView) ringtones.findViewById(R.id.list_view);
        // The position doubles as the row id passed with the click.
        list.performItemClick(list.getChildAt(position), position, position);
        // Tapping a row must start playing that sound.
        assertTrue(ringtones.mMediaPlayer.isPlaying());
        // Pressing back sets the list's result, which is then delivered to the caller.
        ringtones.onBackPressed();
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK,
                shadowOf(ringtones).getResultIntent());
        return ringtones;
    }

    @Test
    public void listsTheAppSoundsAndTheDeviceSounds() {
        // The provider must be registered under the MediaStore authority before the import runs,
        // so the import reads this song.
        Robolectric.setupContentProvider(DeviceAudio.class, MediaStore.AUTHORITY);
        SyncService.importLocalSound(app);
        // Waits up to 250 times 20 ms, about 5 seconds, for a Sound row with id 6 before building
        // the list.
        for (int i = 0; i < 250 && Sound.restoreContentWithId(app, 6) == null; i++) {
            SystemClock.sleep(20);
        }
        RingToneActivity ringtones = Robolectric.buildActivity(RingToneActivity.class).setup().get();
        ListView list = (ListView) ringtones.findViewById(R.id.list_view);
        // The default segment lists 5 sounds.
        assertEquals(5, count(list));
        ringtones.findViewById(R.id.sound_local_segment).performClick();
        ShadowLooper.idleMainLooper();
        // The local segment lists only the one song DeviceAudio returned.
        assertEquals(1, count(list));
        assertEquals("Morning Song", ((Sound) list.getItemAtPosition(0)).mTitle);
    }

    @Test
    public void pickedSoundBecomesTheDefault() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.action_default_sound).performClick();
        // Picking position 2 must make sound id 3 the default, one more than the position.
        pick(setting, 2);
        Sound third = Sound.restoreContentWithId(app, 3);
        assertEquals(3, ToDoSharedPreference.getInstance(app).getDefaultSound(app).mId);
        // The settings screen must show the new default's title once the result arrives.
        assertEquals(third.mTitle,
                ((TextView) setting.findViewById(R.id.current_default_sound)).getText().toString());
    }

    @Test
    public void pickedSoundIsSavedForTheTask() {
        Task task = new Task();
        task.mTitle = "Wake up";
        task.mCreateTime = System.currentTimeMillis();
        task.save(app, Task.CONTENT_URI);
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class,
                UiUtilities.getNewTaskIntent(app, task.mId, null)).setup().get();
        ShadowLooper.idleMainLooper();
        detail.findViewById(R.id.sound_layout).performClick();
        // Position 3 maps to sound id 4, again one more than the position.
        pick(detail, 3);
        // Leaving the detail screen saves the task with the chosen sound.
        detail.onBackPressed();
        for (int i = 0; i < 250 && Task.restoreContentWithId(app, task.mId).mSoundId != 4; i++) {
            SystemClock.sleep(20);
        }
        assertEquals(4, Task.restoreContentWithId(app, task.mId).mSoundId);
    }
}
