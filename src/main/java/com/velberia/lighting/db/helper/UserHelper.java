/*
 * Loads every row of the User provider into a holder, restoring each cursor row into a User. The
 * holder keeps a list in cursor order and a map keyed by server id. A null cursor yields an empty
 * holder.
 */
package com.velberia.lighting.db.helper;

import android.content.Context;
import android.database.Cursor;

import com.velberia.lighting.db.User;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserHelper {
    private static final String TAG = "UserHelper";

    public static class UserListHolder {

        public List<User> mInfoList;

        // serverId - User
        public Map<String, User> mInfoMap;

        public UserListHolder() {
            mInfoList = new LinkedList<>();
            mInfoMap = new HashMap<>();
        }
    }

    public static UserListHolder getLocalUsers(Context context) {
        UserListHolder infos = new UserListHolder();
        Cursor c = context.getContentResolver().query(User.CONTENT_URI,
                User.CONTENT_PROJECTION,
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                User user = new User();
                user.restore(c);

                infos.mInfoList.add(user);
                // Two rows with the same server id both stay in the list, while the map keeps the
                // later one. A null mServerId becomes the HashMap's null key.
                infos.mInfoMap.put(user.mServerId, user);
            }
            c.close();
        }
        return infos;
    }
}
