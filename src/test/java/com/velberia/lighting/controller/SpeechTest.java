/*
 * Checks that the voice item in the main screen's bottom bubble menu turns recognized speech into
 * a new task, or shows a no-result message when nothing is heard. Each test sets the recognizer's
 * heard text with SpeechRecognizer.setHeardText before tapVoiceItem opens the menu and taps the
 * item. Every test builds a fresh MainActivity and takes it through pause, stop and destroy
 * afterwards.
 */
package com.velberia.lighting.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.ui.fragment.TaskDetailContainerFragment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Drops any activity starts made during setup, so the checks below see only what the voice
        // item starts.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Opens the bubble menu and taps its voice item, as the user does. */
    private void tapVoiceItem() {
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.bottom_bubble_menu);
        activity.onToggleCenterMenu(menu);
        // Advances the main looper clock by one second, so the delayed work the toggle posts has
        // run before the items are looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup items = (ViewGroup) menu.findViewById(R.id.menu_item_container);
        // The voice item is the third child of the menu's item container.
        items.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void voiceItemTurnsHeardTextIntoNewTask() {
        SpeechRecognizer.setHeardText("buy milk");
        tapVoiceItem();

        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), started.getComponent().getClassName());
        // The new task travels to TaskDetailActivity as a parcelable extra, with its content set
        // to the heard text.
        Task task = started.getParcelableExtra(TaskDetailContainerFragment.TASK_DETAIL);
        assertEquals("buy milk", task.mContent);
    }

    @Test
    public void voiceItemWithoutSpeechShowsNoResult() {
        SpeechRecognizer.setHeardText(null);
        tapVoiceItem();

        TextView title = (TextView) activity.findViewById(R.id.title);
        assertEquals(activity.getString(R.string.recognize_no_result), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speech_subtitle).getVisibility());
        // With no heard text, nothing is started; the screen only changes its title and shows the
        // subtitle.
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
