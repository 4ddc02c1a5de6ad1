package com.velberia.lighting.sync;

/**
 * Reply of /tasks/comments/add: the comment's server id and the server time of the change.
 */
public class CommentAddResponse {
    private long commentId;
    private long timestamp;

    public long getCommentId() {
        return commentId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
