/*
 * Holds a conference task and its subtask list as one value; both fields are stored and returned
 * by reference and stay null until set.
 */
package com.velberia.lighting.model;

import com.velberia.lighting.db.Task;

import java.util.List;

/**
 * A conference task with its subtasks, saved together by TaskModel.saveConference.
 */
public class Conference {
    private Task mParent;
    private List<Task> mChildren;

    public Task getParent() {
        return mParent;
    }

    public void setParent(Task parent) {
        mParent = parent;
    }

    public List<Task> getChildren() {
        return mChildren;
    }

    public void setChildren(List<Task> children) {
        mChildren = children;
    }
}
