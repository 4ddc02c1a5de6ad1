/*
 * Holds the result of the nearby-users request made by SyncServiceProxy.getUsersNearBy: a page
 * cursor string and the users found, each with display and id fields. The public fields and the
 * accessors expose the same values.
 */
package com.velberia.lighting.sync;

import java.util.List;

public class NearByUserInfo {
    public String cursor;
    public List<UserInner> users;

    public static class UserInner {
        public String avatar;
        public int gender;
        public String nickname;
        public long user_id;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public List<UserInner> getUsers() {
        return users;
    }

    public void setUsers(List<UserInner> users) {
        this.users = users;
    }
}
