/*
 * Records a voice note on the task detail screen from synthesized microphone input. It then checks
 * that the note becomes an MP3 attachment whose frame header and length match what was read, and
 * that tapping it plays it. The AudioRecord source writes a sine wave and counts the samples
 * handed out. The MediaPlayer create listener collects every player's shadow, so the newest one
 * can be checked after the tap.
 */
package com.velberia.lighting.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.utils.UiUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordedVoiceNoteBecomesMp3AttachmentAndPlaysBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // samplesRead is shared between the recording thread that calls the source and the test
        // thread that polls it, hence the atomic.
        final AtomicInteger samplesRead = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // Each read continues the wave from the running sample count, so it stays
                    // continuous across reads; a second read of 160 shorts starts at index 160.
                    // The amplitude is 8000, and the full size is always returned.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin((samplesRead.get() + i) * 0.3));
                }
                samplesRead.addAndGet(sizeInShorts);
                return sizeInShorts;
            }
        });
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every media source reports 2000 ms here, replacing the 1000 ms that
        // TestLightingApplication sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class,
                UiUtilities.getNewTaskIntent(context, -1, null)).setup().get();
        AttachmentTest.settle();
        activity.findViewById(R.id.attachments_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recorder).performClick();
        View record = activity.findViewById(R.id.common_task_recorder_view).findViewById(R.id.long_press_for_record);
        // Touch down on the long-press view starts recording, and the matching touch up below ends
        // it.
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Waits until 16000 samples are read, two seconds at 8 kHz, or until about 2 s of sleeping
        // has passed.
        for (int i = 0; i < 100 && samplesRead.get() < 16000; i++) {
            Thread.sleep(20);
        }
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        GridView grid = (GridView) activity.findViewById(R.id.attachment_gridView);
        // Encoding and adding the attachment finish off the main thread. The loop polls up to 100
        // times at 20 ms, idling the main looper so the grid update lands.
        for (int i = 0; i < 100 && grid.getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        Attachment voice = (Attachment) grid.getItemAtPosition(0);
        // A voice note is stored with the MUSIC type and an .mp3 path.
        assertEquals(Attachment.TYPE.MUSIC.toString(), voice.type);
        assertTrue(voice.path.endsWith(".mp3"));
        byte[] mp3 = Files.readAllBytes(new File(voice.path).toPath());
        // An MPEG 2.5 layer III frame header: 8000 Hz, mono, as the PCM was read.
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE2, mp3[1] & 0xFE);
        assertEquals(0x08, mp3[2] & 0x0C);
        assertEquals(0xC0, mp3[3] & 0xC0);
        // At 32 kbit/s an 8 kHz sample takes half a byte: the file holds what was read.
        assertEquals(samplesRead.get() / 2, mp3.length, samplesRead.get() / 8);

        // A tap on the voice cell must create a player, so the last shadow in the list belongs to
        // it.
        grid.getAdapter().getView(0, null, grid).performClick();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The player must be playing the note's own file, not just any source.
        assertEquals(DataSource.toDataSource(voice.path), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
