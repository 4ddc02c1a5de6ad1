/*
 * Applies user add, update and delete actions to the local User table through the content
 * provider, reporting to the action's callback where add or update reaches a result.
 */
package com.velberia.lighting.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velberia.lighting.db.User;

public class UserModel {

    public static void addUser(Context ctx, ActionManager.UserAction action) {

        if (action == null || action.data == null) return;

        User user = (User) action.data;

        // A user whose server id already has a row is not inserted again, and the method returns
        // without any callback. The finally block closes the cursor on that early return too.
        String selection = "server_id= ?";
        Cursor user_cursor = null;
        try {
            user_cursor = ctx.getContentResolver().query(User.CONTENT_URI, User.CONTENT_PROJECTION, selection, new String[]{user.mServerId}, null);
            if (user_cursor != null && user_cursor.getCount() > 0) {
                return;
            }
        } finally {
            if (user_cursor != null) user_cursor.close();
        }

        // A null Uri from save means the insert failed.
        Uri uri = user.save(ctx);

        if (uri != null) {
            if (action.callback != null) action.callback.onActionSuccess(action);
        } else if (action.callback != null) action.callback.onActionFailed(action);
    }

    public static void updateUser(Context ctx, ActionManager.UserAction action) {

        if (action == null || action.data == null) return;

        User user = new User();
        // action.data must be ContentValues carrying the row's "_id"; any exception from the
        // update reports failure.
        user.mId = ((ContentValues) action.data).getAsLong("_id");
        try {
            user.update(ctx, (ContentValues) action.data);
            if (action.callback != null) action.callback.onActionSuccess(action);
        } catch (Exception e) {
            if (action.callback != null) action.callback.onActionFailed(action);
        }
    }

    public static void deleteUser(Context context, ActionManager.UserAction action) {
        if (context == null || action == null || action.data == null) return;

        User user = (User) action.data;
        // Deletes by local row id; no callback is invoked.
        User.delete(context, User.CONTENT_URI, user.mId);
    }

}
