/*
 * Shows the calendar task layout and, on each creation, reports an open event tagged with the
 * latest user server ID. Its only click handling is the back container, which finishes the screen.
 */
package com.velberia.lighting.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.preferences.MailPrefs;

public class TaskCalendarActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_calendar);

        // This also runs on recreation, such as after rotation, so each recreation reports another
        // event.
        KSOStat.onEventHappened("LIGHTING_BASIC_OPEN_CALENDAR_TASK",
                MailPrefs.get(this).getLatestUserServerID());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navigation_back_container:
            finish();
            break;
        }
    }
}
