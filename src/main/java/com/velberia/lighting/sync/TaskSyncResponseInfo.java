/*
 * Holds the server's reply to a task sync as six lists. Tasks accepted for insert and update come
 * back as TaskSyncInfo, and the Long lists report insert errors, update errors, deleted task ids
 * and delete errors. Each getter and setter stores or returns the list reference as is, with no
 * copy and no null check, so a list the reply never set stays null.
 */
package com.velberia.lighting.sync;

import java.util.List;

public class TaskSyncResponseInfo {
    /**任务同步服务器端响应转换类*/
    private List<TaskSyncInfo> insertTasks;
    private List<Long> insertErrorTimes;
    private List<TaskSyncInfo> updateTasks;
    private List<Long> updateErrorIds;
    private List<Long> deleteTaskIds;
    private List<Long> deleteErrorIds;

    public List<TaskSyncInfo> getInsertTasks() {
        return insertTasks;
    }

    public void setInsertTasks(List<TaskSyncInfo> insertTasks) {
        this.insertTasks = insertTasks;
    }

    public List<Long> getInsertErrorTimes() {
        return insertErrorTimes;
    }

    public void setInsertErrorTimes(List<Long> insertErrorTimes) {
        this.insertErrorTimes = insertErrorTimes;
    }

    public List<TaskSyncInfo> getUpdateTasks() {
        return updateTasks;
    }

    public void setUpdateTasks(List<TaskSyncInfo> updateTasks) {
        this.updateTasks = updateTasks;
    }

    public List<Long> getUpdateErrorIds() {
        return updateErrorIds;
    }

    public void setUpdateErrorIds(List<Long> updateErrorIds) {
        this.updateErrorIds = updateErrorIds;
    }

    /**
     * The getter and setter pair is named DeleteTasks, but it reads and writes the deleteTaskIds
     * field.
     */
    public List<Long> getDeleteTasks() {
        return deleteTaskIds;
    }

    public void setDeleteTasks(List<Long> deleteTaskIds) {
        this.deleteTaskIds = deleteTaskIds;
    }

    public List<Long> getDeleteErrorIds() {
        return deleteErrorIds;
    }

    public void setDeleteErrorIds(List<Long> deleteErrorIds) {
        this.deleteErrorIds = deleteErrorIds;
    }
}
