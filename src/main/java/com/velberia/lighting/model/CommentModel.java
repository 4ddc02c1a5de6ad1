package com.velberia.lighting.model;

import android.content.Context;

import com.velberia.lighting.db.Comment;
import com.velberia.lighting.db.DBCommentFile;

public class CommentModel {

    /**
     * Does nothing when context, action or data is null. A comment with mId -1 is inserted and
     * takes its id from the last path segment of the returned URI; any other mId is updated in
     * place.
     */
    public static void save(Context context, ActionManager.UserAction action){
        if (context == null || action == null || action.data == null){
            return;
        }
        Comment comment = (Comment) action.data;
        if (comment.mId == -1) {
            // save puts the new id on the comment; a failed insert leaves it at -1.
            comment.save(context, Comment.CONTENT_URI);
        }else{
            comment.update(context, comment.toContentValues());
        }

        if (comment.files != null && !comment.files.isEmpty()){
            for (DBCommentFile commentFile : comment.files) {
                // Only unsaved files are inserted. This runs after the comment is saved so
                // commentId holds the comment's row id.
                if (commentFile.mId == -1) {
                    commentFile.commentId = comment.mId;
                    commentFile.save(context, DBCommentFile.CONTENT_URI);
                }
            }
        }
    }
}
