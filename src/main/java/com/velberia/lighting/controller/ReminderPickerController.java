/*
 * Reads the reminder times and repeat setting from a Task. With no task, the times are null and
 * the repeat is RepeatModel.no.
 */
package com.velberia.lighting.controller;

import android.content.Context;
import android.view.View;

import com.google.common.collect.Lists;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.RepeatModel;

import java.util.List;

public class ReminderPickerController {
    private Context mContext;
    private Task mTask;
    private View mRoot;

    public ReminderPickerController(Context context, Task task, View root) {
        mContext = context;
        mTask = task;
        mRoot = root;
    }

    /**
     * The main remind time comes first, then any extra times in stored order; a remind time of
     * 1000 with extras [2000, 3000], for example, yields [1000, 2000, 3000].
     */
    public List<Long> getReminderTimes() {
        List<Long> reminderTimes = mTask == null ? null : Lists.<Long>newArrayList();

        if (reminderTimes != null) {
            reminderTimes.add(Long.valueOf(mTask.mRemindTime));

            if (mTask.mReminderTimes != null && !mTask.mReminderTimes.isEmpty()) {
                for (Long reminderTime : mTask.mReminderTimes) {
                    reminderTimes.add(reminderTime);
                }
            }
        }
        return reminderTimes;
    }

    public String getRepeat() {
        return mTask == null ? RepeatModel.no.toString() : mTask.mRepeat.toString();
    }

    public void onResume() {

    }
}
