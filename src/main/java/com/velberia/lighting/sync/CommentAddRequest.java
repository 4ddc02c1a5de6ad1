package com.velberia.lighting.sync;

/**
 * Body of a text comment sent to /tasks/comments/add.
 */
public class CommentAddRequest {
    private long taskId;
    private String content;

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
