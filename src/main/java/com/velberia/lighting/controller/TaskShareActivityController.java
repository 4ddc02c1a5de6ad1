/*
 * Callbacks for sharing a task: give the task, take a new reminder time, and show the share or
 * date-picker fragments.
 */
package com.velberia.lighting.controller;

import com.velberia.lighting.db.Task;

public interface TaskShareActivityController {

    public Task getTask();

    public void onRemindTimeChange(Long remindTime);

    public void showTaskShareFragment();

    public void showTaskShareDatePickerFragment();

}
