/*
 * Nests the reply's comments as Comment objects, each of which nests its own CommentFile list, so
 * one parsed reply gives the whole tree. None of the three classes has setters.
 */
package com.velberia.lighting.sync;

import java.util.List;

/**
 * Reply of /tasks/comments/query: the comments of one task changed since the given timestamp.
 */
public class CommentQueryResponse {
    /**
     * Null unless filled in from the reply, so callers must check before iterating.
     */
    private List<Comment> comments;

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Static, so instances exist without an enclosing CommentQueryResponse.
     */
    public static class Comment {
        private long commentId;
        private long taskId;
        private long authorId;
        private String content;
        private long createTime;
        private int type;
        private List<CommentFile> files;

        public long getCommentId() {
            return commentId;
        }

        public long getTaskId() {
            return taskId;
        }

        public long getAuthorId() {
            return authorId;
        }

        public String getContent() {
            return content;
        }

        public long getCreateTime() {
            return createTime;
        }

        public int getType() {
            return type;
        }

        public List<CommentFile> getFiles() {
            return files;
        }
    }
}
