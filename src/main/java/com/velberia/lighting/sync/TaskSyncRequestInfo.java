/*
 * Request body for SyncServiceProxy.sync, grouping local task changes into three lists by
 * operation. Inserts and updates carry full TaskSyncInfo records.
 */
package com.velberia.lighting.sync;

import java.util.List;

/**
 * 同步数据
 */
public class TaskSyncRequestInfo {
    private List<TaskSyncInfo> insertTasks;

    private List<TaskSyncInfo>  updateTasks;

    /**
     * Deletions are sent as task ids only, with no task data.
     */
    private List<Long>  deleteTasks;

    public List<TaskSyncInfo> getInsertTasks() {
        return insertTasks;
    }

    public void setInsertTasks(List<TaskSyncInfo> insertTasks) {
        this.insertTasks = insertTasks;
    }

    public List<TaskSyncInfo> getUpdateTasks() {
        return updateTasks;
    }

    public void setUpdateTasks(List<TaskSyncInfo> updateTasks) {
        this.updateTasks = updateTasks;
    }

    public List<Long> getDeleteTasks() {
        return deleteTasks;
    }

    public void setDeleteTasks(List<Long> deleteTasks) {
        this.deleteTasks = deleteTasks;
    }
}
