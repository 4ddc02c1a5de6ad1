/*
 * Drives SettingActivity under Robolectric through its version check, cache clearing and two
 * preference switches, and checks the resulting toasts, dialogs, files and saved preferences. Each
 * test builds an activity, clicks a view by id, and then polls. A poll round sleeps 50 ms and
 * usually idles the main looper so that work posted back from other threads can run. Polling stops
 * after 100 rounds, about five seconds, and the assertion that follows reports any timeout.
 * TestServer is set up before any click whose result depends on it.
 */
package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.os.Environment;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.statistics.DialogFragmentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The Robolectric application, used for cache folders and string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, resume and makes the activity visible, so its views can be found
     * and clicked straight away.
     */
    private Activity start() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void versionCheckWithNoNewerVersionSaysSo() throws Exception {
        // Version 0 with an empty name and link is the case that must produce the already-latest
        // toast.
        TestServer.get().setUpgrade(0, "", "");
        start().findViewById(R.id.action_check_version).performClick();
        // Stops at the first toast of any text. The main looper is idled each round because the
        // toast is posted back to it once the check's reply arrives.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Already the latest version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionCheckWithNewerVersionOffersDownload() throws Exception {
        // Version 999, named 9.9.9, with a download link under the test server's address; the
        // dialog's text must later contain that name.
        TestServer.get().setUpgrade(999, "9.9.9", TestServer.get().url() + "/lighting-9.9.9.apk");
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        Activity setting = controller.get();
        setting.findViewById(R.id.action_check_version).performClick();
        DialogFragment offer = null;
        for (int i = 0; i < 100 && offer == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // The lookup is repeated every round because the fragment only exists once the
            // server's reply has been handled.
            offer = (DialogFragment) setting.getFragmentManager().findFragmentByTag("KingsoftUpgrade");
        }
        // The instanceof check also fails when polling timed out and offer is still null.
        assertTrue(offer instanceof DialogFragmentFactory.UpgradeDialogFragment);
        String notes = ((TextView) offer.getDialog().findViewById(R.id.now_version)).getText().toString();
        // The shown text is passed as the failure message so a mismatch shows what the dialog
        // said.
        assertTrue(notes, notes.contains("9.9.9"));

        // Recreated (turned) while the offer shows, the screen comes back without it.
        controller.recreate();
        // recreate() builds a new activity instance; idling lets any posted fragment transactions
        // run before the new fragment manager is checked.
        ShadowLooper.idleMainLooper();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("KingsoftUpgrade"));
    }

    @Test
    public void clearCacheEmptiesCacheFolders() throws Exception {
        // Storage is marked mounted before the external cache folder is first requested, here and
        // in the activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : new File[] {app.getCacheDir(), app.getExternalCacheDir()}) {
            new File(dir, "pictures").mkdirs();
            // Each file is 4096 bytes inside a subfolder, so the clearing has to remove nested
            // content and the cache size starts above zero.
            new FileOutputStream(new File(dir, "pictures/a.jpg")).write(new byte[4096]);
        }
        Activity setting = start();
        setting.findViewById(R.id.action_clear_cache).performClick();
        // Polls only the external folder's listing, without idling the looper, because the
        // deletion itself does not run on the main looper.
        for (int i = 0; i < 100 && app.getExternalCacheDir().list().length > 0; i++) {
            Thread.sleep(50);
        }
        // Advances the main looper by 1.3 s so that main-thread tasks due in that window run,
        // including the toast and the size label update.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertEquals(0, app.getCacheDir().list().length);
        assertEquals(0, app.getExternalCacheDir().list().length);
        assertEquals(app.getString(R.string.clear_cache_done), ShadowToast.getTextOfLatestToast());
        assertEquals("0 B", ((TextView) setting.findViewById(R.id.cache_volumn)).getText().toString());
    }

    @Test
    public void soundAndCalendarSwitchesAreKept() {
        // The starting values are read first so the test holds whichever defaults are stored.
        ToDoSharedPreference prefs = ToDoSharedPreference.getInstance(app);
        boolean sound = prefs.getSoundControl(), calendar = prefs.getSyncCalendarControl();
        Activity setting = start();
        // Each click flips the stored value once.
        setting.findViewById(R.id.sound_control).performClick();
        setting.findViewById(R.id.sync_system_calendar_control).performClick();
        assertEquals(!sound, prefs.getSoundControl());
        assertEquals(!calendar, prefs.getSyncCalendarControl());
        // A second, freshly built activity must show the flipped values as the switches' selected
        // state, which proves they were read back from storage.
        Activity again = start();
        assertEquals(!sound, again.findViewById(R.id.sound_control).isSelected());
        assertEquals(!calendar, again.findViewById(R.id.sync_system_calendar_control).isSelected());
    }
}
