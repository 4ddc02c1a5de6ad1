/*
 * Mutable transfer object for one task, with a getter and a setter for each field and no logic of
 * its own. It can be filled from a local task before sending and read back from a reply. Nested
 * TaskSyncInfo objects in subtasks let one object carry a conference together with its subtasks.
 * Each subtask refers back to its conference through parentId.
 */
package com.velberia.lighting.sync;

import com.velberia.lighting.db.TaskUser;

import java.util.List;

/**
 * A task as /tasks/sync and /tasks/query carry it. type is the Task.TaskType value; a conference
 * carries its subtasks, a subtask its parent's server id; invalid is 1 for a task deleted on the
 * server.
 */
public class TaskSyncInfo {
    /**
     * taskId and localId are separate fields, so one object can carry both the server id and the
     * local id of the same task.
     */
    private long taskId;
    private long localId;
    /**
     * For a subtask, the server id of its conference; as a primitive long it reads 0 when never
     * set.
     */
    private long parentId;
    /**
     * A plain int; nothing here checks that it is a valid Task.TaskType value.
     */
    private int type;
    private String title;
    private String content;
    private String creator;
    private String repeat;
    /**
     * Three separate reminder fields rather than a list; each is a long that stays 0 when not set.
     */
    private long reminderTime;
    private long reminderTime2;
    private long reminderTime3;
    private long endTime;
    private long completeTime;
    private long updateTime;
    /**
     * version and updateTime are independent fields; setting one never changes the other.
     */
    private int version;
    private int status;
    private int emergency;
    private int calendarType;
    private int notifyType;
    private int attachmentCount;
    /**
     * Per the class comment, 1 marks a task deleted on the server; the default when unset is 0.
     */
    private int invalid;
    /**
     * The list setters store the caller's list and the getters return that same list, so a change
     * made through either side shows in this object.
     */
    private List<AttachmentInfo> attachments;
    /**
     * Reuses the database TaskUser type directly rather than a separate transfer type.
     */
    private List<TaskUser> taskUsers;
    /**
     * Null rather than empty unless set, including for tasks that are not conferences.
     */
    private List<TaskSyncInfo> subtasks;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public long getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(long reminderTime) {
        this.reminderTime = reminderTime;
    }

    public long getReminderTime2() {
        return reminderTime2;
    }

    public void setReminderTime2(long reminderTime2) {
        this.reminderTime2 = reminderTime2;
    }

    public long getReminderTime3() {
        return reminderTime3;
    }

    public void setReminderTime3(long reminderTime3) {
        this.reminderTime3 = reminderTime3;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getEmergency() {
        return emergency;
    }

    public void setEmergency(int emergency) {
        this.emergency = emergency;
    }

    public int getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(int calendarType) {
        this.calendarType = calendarType;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public void setAttachmentCount(int attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    public int getInvalid() {
        return invalid;
    }

    public void setInvalid(int invalid) {
        this.invalid = invalid;
    }

    public List<AttachmentInfo> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentInfo> attachments) {
        this.attachments = attachments;
    }

    public List<TaskUser> getTaskUsers() {
        return taskUsers;
    }

    public void setTaskUsers(List<TaskUser> taskUsers) {
        this.taskUsers = taskUsers;
    }

    public List<TaskSyncInfo> getSubtasks() {
        return subtasks;
    }

    public void setSubtasks(List<TaskSyncInfo> subtasks) {
        this.subtasks = subtasks;
    }
}
