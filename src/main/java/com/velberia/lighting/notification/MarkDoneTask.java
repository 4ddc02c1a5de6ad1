/*
 * Marks a task finished in the background once nothing about it is still pending. The caller
 * passes the task id as params[0] and the current time as params[1]. The task and its reminder
 * times are reloaded, and CommonUtil.finishTask runs only when isTaskDone agrees. setContext must
 * be called before execute; with no context the result is false.
 */
package com.velberia.lighting.notification;

import android.content.Context;
import android.os.AsyncTask;

import com.velberia.lighting.db.ReminderTime;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

public class MarkDoneTask extends AsyncTask<Long, Integer, Boolean> {
    Context mContext = null;
    @Override
    protected Boolean doInBackground(Long... params) {
        Boolean fail = false, success = true;
        if (mContext != null) {
            Task task = Task.restoreContentWithId(mContext, params[0]);
            if (task == null) {
                LogUtils.w(LogUtils.TAG, "MarkDoneTask task is missing");
                return fail;
            }
            // The reminder times must be loaded here because isTaskDone reads them.
            task.mReminderTimes = ReminderTime.restoreAllReminderByTaskId(mContext, task.mId);
            long currentTime = params[1];
            if (!isTaskDone(task, currentTime)) {
                return fail;
            }
            CommonUtil.finishTask(mContext, task);
            return success;
        }
        return fail;
    }

    /**
     * A task counts as done only if it does not repeat, its main remind time is not after
     * currentTime, and no reminder time is after currentTime. For example, with currentTime 1000,
     * remind time 900 and reminders [800, 1200], the task is not done because of 1200.
     */
    private static boolean isTaskDone(Task task, long currentTime) {
        boolean isDone = true;
        if (task == null) {
            return isDone;
        }
        // repeat block
        if (task.mRepeat != null && ! RepeatModel.no.toString().equals(task.mRepeat)) {
            isDone = false;
            return isDone;
        }
        // timenow block
        if  (task.mRemindTime > currentTime) {
            isDone = false;
            return isDone;
        }
        // With no reminder times, the main remind time alone decides.
        if ( task.mReminderTimes == null || task.mReminderTimes.isEmpty()) {
            return isDone;
        }
        // notification block
        for (long time : task.mReminderTimes) {
            if (time > currentTime) {
                isDone = false;//some reminder is not triggered yet
                break;
            }
        }
        return isDone;
    }
    
    public void setContext(Context context) {
        this.mContext = context;
    }
    @Override
    protected void onPostExecute(Boolean result) {
        // The result is not used beyond the superclass call.
        super.onPostExecute(result);
    }
}
