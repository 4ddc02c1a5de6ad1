/*
 * Turns a task's stored fields and the current user's server ID into a reminder label and into
 * flags that decide which task actions to show. isSent and isRecv sort a task by whether the user
 * created it or someone else did. The shouldShow checks build on them with status, reply and
 * reminder fields, and the isNewShow checks run them on an old and a new snapshot of one task to
 * catch a flag that has just turned on.
 */
package com.easemob.chatui.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.RepeatModel;

import java.util.Date;

public class TaskUtils {

    /**
     * Returns an empty string for a zero or negative mRemindTime. A repeating reminder gives
     * "MM/dd ", then the time in the device's hour format, then the repeat name in brackets. Any
     * other reminder uses the full timestamp string.
     */
    public static String getRemindTime(Context context, Task task) {
        String showRemind = "";
        if (task.mRemindTime <= 0) {
            return showRemind;
        }
        if (task.mRepeat != null && RepeatModel.valueOf(task.mRepeat) != RepeatModel.no) {
            showRemind = DateUtils.getDate("MM/dd ", task.mRemindTime);
            showRemind += DateUtils.getAutoHourFormatString(context, new Date(task.mRemindTime));
            showRemind += "(" + RepeatModel.getDisplayName(context, task.mRepeat) + ")";
        } else {
            showRemind = DateUtils.getTimestampString(context, new Date(task.mRemindTime));
        }

        return showRemind;
    }

    /**
     * The remind action needs a task the user sent, status still normal, and a last reminder more
     * than 60 seconds (1000 * 60 ms) ago. For example, a last reminder at now minus 30000 ms gives
     * false, and at now minus 90000 ms gives true.
     */
    public static boolean shouldShowRemind(ListTask mTask, String currentUserSID) {
        return isSent(mTask, currentUserSID)
                && mTask.mLastRemindTime < (System.currentTimeMillis() - 1000 * 60)
                && mTask.mStatus == Task.STATUS_NORMAL;
    }

    public static boolean shouldShowArchive(ListTask mTask, String currentUserSID) {
        // Archive needs a status above normal on a task the user did not receive, so a task with
        // no receivers also qualifies.
        return mTask.mStatus > Task.STATUS_NORMAL && !isRecv(mTask, currentUserSID);
    }

    /**
     * isSent and isRecv both require at least one receiver and a non-empty creator, so a task with
     * no receivers is neither sent nor received; the creator is compared ignoring case.
     */
    public static boolean isSent(ListTask mTask, String currentUserSID) {
        return mTask != null && mTask.mReceiverCount > 0 && !TextUtils.isEmpty(mTask.mCreator)
                && mTask.mCreator.equalsIgnoreCase(currentUserSID);
    }

    public static boolean isRecv(ListTask mTask, String currentUserSID) {
        return mTask != null && mTask.mReceiverCount > 0 && !TextUtils.isEmpty(mTask.mCreator)
                && !mTask.mCreator.equalsIgnoreCase(currentUserSID);
    }

    public static boolean shouldShowConfirm(ListTask mTask, String currentUserSID) {
        // Confirm is offered to a receiver only after at least one reminder, while mReply is not 1
        // and the status is still normal.
        return mTask != null && isRecv(mTask, currentUserSID) && mTask.mRemindCount > 0
                && mTask.mReply != 1 && mTask.mStatus == Task.STATUS_NORMAL;
    }

    public static boolean isNewShowConfirm(ListTask oldTask, ListTask newTask,
                                            String currentUserServerId) {
        // This and the two methods below are true only when the flag changes: same mId, flag off
        // for the old snapshot and on for the new one. A flag already on in both snapshots gives
        // false.
        return oldTask != null && newTask != null
                && oldTask.mId == newTask.mId
                && !shouldShowConfirm(oldTask, currentUserServerId)
                && shouldShowConfirm(newTask, currentUserServerId);
    }

    public static boolean isNewShowArchive(ListTask oldTask, ListTask newTask,
                                          String currentUserServerId) {
        return oldTask != null && newTask != null
                && oldTask.mId == newTask.mId
                && !shouldShowArchive(oldTask, currentUserServerId)
                && shouldShowArchive(newTask, currentUserServerId);
    }

    public static boolean isNewShowRemind(ListTask oldTask, ListTask newTask,
                                              String currentUserServerId) {
        return oldTask != null && newTask != null
                && oldTask.mId == newTask.mId
                && !shouldShowRemind(oldTask, currentUserServerId)
                && shouldShowRemind(newTask, currentUserServerId);
    }
}
