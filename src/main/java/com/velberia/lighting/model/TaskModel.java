/*
 * Persists tasks and their related rows (receivers, attachments, task users and reminder times) in
 * local content-provider tables, then keeps the system calendar in step with each task. Public
 * entry points take an ActionManager.UserAction whose data holds a task, a list of tasks or a
 * conference, run the private save or update routine, and report to the action's callback when one
 * is set. Saving writes the task row first and then writes each related row under its id. Updating
 * instead reconciles related rows against what is stored, inserting, updating or deleting each
 * one. deleteTask removes attachments and task users only after the task row itself is deleted.
 */
package com.velberia.lighting.model;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.velberia.lighting.calendar.SystemCalendarHelper;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.ReminderTime;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.TaskUser;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.login.UserService;
import com.velberia.logger.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskModel {
    /**
     * Returns whether the task row itself was written; failures in receiver, attachment, task-user
     * or reminder writes do not change the result. A new task (mId -1) is inserted, any other goes
     * through saveOrUpdate.
     */
    private static boolean saveSingleTask(Context context, Task task) {
        boolean saved = false;
        if (task.mId == -1) {
            // save puts the new id on the task, which the loops below need, because every related
            // row is keyed by task.mId. A failed insert leaves it at -1.
            task.save(context);
            if (task.mId > 0) {
                saved = true;
            }
        } else {
            saved = task.saveOrUpdate(context);
        }

        // Each receiver becomes one new TaskUser row holding either a server user id or a phone
        // contact, never both: a non-empty mServerId wins, an unsaved user (mId -1 or 0) falls
        // back to its phone, and a stored user is reloaded to take its server id, or its phone
        // when the reload finds nothing.
        List<User> userlist = task.mReceivers;
        if (userlist != null && userlist.size() > 0) {
            for (User user : userlist) {
                // operation 3 marks a deleted receiver
                if ( user.mOperation == User.TYPE_OPERATION_DEL
                        ) continue;
                TaskUser tu = new TaskUser();
                tu.mTaskId = task.mId;
                if (!TextUtils.isEmpty(user.mServerId)) {
                    tu.mUserId = user.mServerId;
                } else if (user.mId == -1 || user.mId == 0) {
                    // here is the receiver picked from contact
                    tu.mContact = user.mPhone;
                } else {
                    User u = User.restoreContentWithId(context, user.mId);
                    if (u != null) {
                        tu.mUserId = u.mServerId;
                    } else {
                        tu.mContact = user.mPhone;
                    }
                }
                tu.save(context, TaskUser.CONTENT_URI);
            }
        }
        List<Attachment> attachList = task.mAttachments;
        if (attachList != null && attachList.size() > 0) {
            for (Attachment att : attachList) {
                att.taskID = task.mId;
                // Only unsaved attachments are inserted; attachments already stored get the task
                // id only on this in-memory object, with no write.
                if (att.mId == -1) {
                    att.save(context, Attachment.CONTENT_URI);
                }
            }
        }
        List<TaskUser> taskUsers = task.mTaskUser;
        if (taskUsers != null && taskUsers.size() > 0) {
            for (TaskUser taskuser : taskUsers) {
                taskuser.mTaskId = task.mId;
                taskuser.save(context, TaskUser.CONTENT_URI);
                List<String> userlist_ = new ArrayList<String>();
                userlist_.add(taskuser.mUserId);
                // User info is requested one id at a time, once for each task user saved.
                UserService.getInstance(context).getUsersInfo(userlist_);
            }
        }

        List<Long> reminderTimes = task.mReminderTimes;
        if (reminderTimes != null && !reminderTimes.isEmpty()) {
            // Each time is inserted as a fresh ReminderTime row keyed by task.mId.
            for (Long rem_time : reminderTimes) {
                ReminderTime rt = new ReminderTime();
                rt.mTaskId = task.mId;
                rt.mReminderTime = rem_time;
                rt.save(context, ReminderTime.CONTENT_URI);
            }
        }

        // Calendar sync runs after all related rows are written, for new and existing tasks alike,
        // whatever the value of saved.
        SystemCalendarHelper.syncCalenderWithTask(context, task);
        return saved;
    }

    public static void saveTask(Context context, ActionManager.UserAction action) {
        if (context != null && action != null && action.data != null) {

            boolean saved = true;
            if (action.data instanceof List<?>) {
                // Unchecked cast: elements are used as Task, so a list holding other types throws
                // ClassCastException inside the loop.
                List<Task> taskList = (List<Task>) action.data;
                for (Task task : taskList) {
                    // &= evaluates its right side every time, so every task is saved even after a
                    // failure, and the result is false if any one failed. Example: three tasks
                    // where the second fails give true, then false, then false, and onActionFailed
                    // is called. An empty list, or data that is neither a List nor a Task, leaves
                    // saved true and reports success.
                    saved &= saveSingleTask(context, task);
                }
            } else if (action.data instanceof Task) {
                Task task = (Task) action.data;
                saved = saveSingleTask(context, task);
            }
            if (action.callback != null) {
                if (saved) {
                    action.callback.onActionSuccess(action);
                } else {
                    action.callback.onActionFailed(action);
                }
            }
        }
    }

    /**
     * Saves the parent first so each child can record parent.mId as mLocalParentId; children are
     * skipped when the parent save fails. No callback is invoked here.
     */
    public static void saveConference(Context context, ActionManager.UserAction action) {
        if (context == null || action == null || action.data == null) {
            LogUtils.w(LogUtils.TAG, "invalid parameter while saveTask");
            return;
        }
        if (!(action.data instanceof Conference)) {
            LogUtils.w(LogUtils.TAG, "Invalid conference task!");
            return;
        }
        Conference conferenceTask = (Conference) action.data;
        Task parent = conferenceTask.getParent();
        if (parent == null) {
            LogUtils.w(LogUtils.TAG, "There must be a parent task in conference task!");
            return;
        }
        List<Task> children = conferenceTask.getChildren();
        boolean saved = saveSingleTask(context, parent); // save parent
        if (saved && children != null) {
            for (Task childTask : children) {
                childTask.mLocalParentId = parent.mId;
                saved = saveSingleTask(context, childTask);
            }
        }
    }

    /**
     * Writes the task through saveOrUpdate rather than deleting its row, so whatever state the
     * caller set on it is persisted, then removes its calendar events; no callback is invoked.
     */
    public static void uiDeleteTask(Context context, ActionManager.UserAction action) {
        if (context != null && action != null && action.data != null) {
            Task task = (Task) action.data;
            task.saveOrUpdate(context);
            SystemCalendarHelper.removeEventsWithTask(context, task);
        }
    }

    public static void deleteTask(Context context, ActionManager.UserAction action) {
        if (context != null && action != null && action.data != null) {
            Task task = (Task) action.data;
            // effectRows counts deleted task rows; 0 skips the child cleanup and reports failure.
            int effectRows = task.delete(context);
            if (effectRows > 0) {
                Attachment.deleteByTaskId(context, task.mId);
                TaskUser.deleteByTaskId(context, task.mId);
                SystemCalendarHelper.removeEventsWithTask(context, task);
            }
            if (action.callback != null) {
                if (effectRows > 0) {
                    action.callback.onActionSuccess(action);
                } else {
                    action.callback.onActionFailed(action);
                }
            }
        }
    }

    /**
     * Writes the task with saveOrUpdate and reconciles each related table against stored rows; the
     * returned flag reflects only the task write. A null task logs a warning and returns false
     * without touching anything.
     */
    private static boolean updateTask(Context context, Task task) {
        boolean updated = false;
        if (task == null) {
            LogUtils.w(LogUtils.TAG, "invalid task!");
        } else {
            updated = task.saveOrUpdate(context);

            List<Attachment> attachments = task.mAttachments;
            if (attachments != null && attachments.size() > 0) {
                for (Attachment attachment : attachments) {
                    // Each attachment is matched to a stored row by serverId: operation 3 deletes
                    // the row with the attachment's local mId; with no stored match it is inserted
                    // when new (mId -1) or operation 1; with a stored match it is updated in
                    // place. An unmatched attachment that is neither new nor operation 1 is left
                    // alone.
                    Attachment restoreAttachmentWithServerId = Attachment.restoreAttachmentWithServerId(context, attachment.serverId);
                    if (attachment.operation == 3) {
                        Attachment.delete(context, Attachment.CONTENT_URI, attachment.mId);
                    } else if (restoreAttachmentWithServerId==null&&(attachment.mId==-1||attachment.operation== 1)) {
                        attachment.taskID=task.mId;
                        attachment.save(context,Attachment.CONTENT_URI);
                    } else if (restoreAttachmentWithServerId!=null){
                        // The stored row's local id is adopted so the update targets it. Its path
                        // is kept only while that file exists: nullToEmpty turns a null path into
                        // "", and new File("").exists() is false, so a null stored path never
                        // overrides the incoming one.
                        attachment.mId=restoreAttachmentWithServerId.mId;
                        ContentValues contentValues = attachment.toContentValues();
                        File file = new File(Strings.nullToEmpty(restoreAttachmentWithServerId.path));
                        if (file.exists()){
                            contentValues.put("path",restoreAttachmentWithServerId.path);
                        }
                        attachment.update(context,contentValues);
                    }
                }
            }
            // Reminder rows for the task are cleared and rebuilt from mReminderTimes, so the
            // stored set ends up equal to the list; a null or empty list leaves none.
            ReminderTime.deleteAllReminderTimeByTaskId(context,task.mId);
            List<Long> reminderTimes = task.mReminderTimes;
            if (reminderTimes!=null&&!reminderTimes.isEmpty()){
                for (Long rem_time:reminderTimes){
                    ReminderTime rt =new ReminderTime();
                    rt.mTaskId=task.mId;
                    rt.mReminderTime=rem_time;
                rt.save(context,ReminderTime.CONTENT_URI);
                }
            }else {
                ReminderTime.deleteAllReminderTimeByTaskId(context,task.mId);
            }

            List<User> userlist = task.mReceivers;
            if (userlist != null && userlist.size() > 0) {
                for (User user : userlist) {
                    // A receiver marked for deletion removes every TaskUser row matching its
                    // phone, server id and task id, then is skipped.
                    if (user.mOperation == User.TYPE_OPERATION_DEL){
                        List<TaskUser> tu = TaskUser.getTaskUsers(context, user.mPhone, user.mServerId, task.mId);

                        if (tu != null&&tu.size()>0) for (TaskUser taskUser:tu){
                            TaskUser.deleteById(context,taskUser.mId);
                        }
                        continue;
                    }
                    // Only receivers whose operation is ADD or NORMAL reach the insert below;
                    // UPDATE is always skipped.
                    if ((user.mOperation!= User.TYPE_OPERATION_ADD&&user.mOperation!= User.TYPE_OPERATION_NORMAL)||(user.mOperation== User.TYPE_OPERATION_UPDATE)){
                        continue;
                    }
                        TaskUser taskUser = new TaskUser();
                        taskUser.mTaskId = task.mId;
                        if (!TextUtils.isEmpty(user.mServerId)) {
                            taskUser.mUserId = user.mServerId;
                        } else {
                            taskUser.mContact = user.mPhone;
                        }
                        // A row is written only when none already matches the same contact, user
                        // id and task, so a receiver is not stored twice.
                        List<TaskUser> tu = TaskUser.getTaskUsers(context, taskUser.mContact, taskUser.mUserId, taskUser.mTaskId);
                        if (tu==null||tu.size()==0){
                            taskUser.save(context, TaskUser.CONTENT_URI);}

                }
            }


            List<TaskUser> taskUsers = task.mTaskUser;

            if(taskUsers != null && taskUsers.size() > 0){
                // Task users are reconciled by user id: an incoming entry matching a stored row
                // takes over its id, is updated, and the match is removed from oldTaskUsers;
                // unmatched entries are inserted and their user info fetched; stored rows left
                // over are deleted. Example: stored "u1" and "u2" with incoming "u1" and "u3"
                // gives update u1, insert u3, delete u2.
                List<TaskUser> oldTaskUsers = TaskUser.getTaskUsers(context, task.mId);
                for(TaskUser taskUser : taskUsers) {

                    // A task still at -1 skips matching and inserts each entry as it is.
                    if(task.mId == -1) {
                        taskUser.save(context, TaskUser.CONTENT_URI);
                        List<String> userids = new ArrayList<String>();
                        userids.add(taskUser.mUserId);
                        UserService.getInstance(context).getUsersInfo(userids);

                    } else {
                        int index = findTaskUserIndex(taskUser.mUserId, oldTaskUsers);
                        taskUser.mTaskId = task.mId;
                        if(index != -1){
                            TaskUser u = oldTaskUsers.get(index);
                            taskUser.mId = u.mId;
                            taskUser.update(context,taskUser.toContentValues());
                            oldTaskUsers.remove(index);
                        } else{
                            taskUser.save(context, TaskUser.CONTENT_URI);
                            List<String> userids = new ArrayList<String>();
                            userids.add(taskUser.mUserId);
                            UserService.getInstance(context).getUsersInfo(userids);
                        }
                    }
                }
                if(oldTaskUsers != null && oldTaskUsers.size() > 0){
                    for(TaskUser taskUser : oldTaskUsers){
                        TaskUser.deleteById(context, taskUser.mId);
                    }
                }

            }
            SystemCalendarHelper.syncCalenderWithTask(context, task);
        }
        return updated;
    }

    /**
     * Casts data to Task and reports success or failure from the task-row write alone; related-row
     * writes do not affect the callback.
     */
    public static void updateTask(Context context, ActionManager.UserAction action) {
        if (context != null && action != null && action.data != null) {
            Task task = (Task) action.data;
            boolean updated = updateTask(context, task);
            if (action.callback != null) {
                if (updated) {
                    action.callback.onActionSuccess(action);
                } else {
                    action.callback.onActionFailed(action);
                }
            }
        }
    }

    /**
     * Returns the position of the first entry whose non-empty mUserId or mContact equals userid
     * ignoring case, or -1 for a null or empty list or no match. Example: for [{contact "abc"},
     * {userId "X"}] and userid "x", the first entry fails both tests and the second matches,
     * giving 1. A null userid matches nothing, as equalsIgnoreCase(null) is false.
     */
    public static int findTaskUserIndex(String userid, List<TaskUser> taskUser) {
        int index = 0;
        if (taskUser == null || taskUser.size() == 0) {
            return -1;
        }
        for (TaskUser user : taskUser) {
            if (!TextUtils.isEmpty(user.mUserId) && user.mUserId.equalsIgnoreCase(userid) ||
                    !TextUtils.isEmpty(user.mContact) && user.mContact.equalsIgnoreCase(userid)) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
