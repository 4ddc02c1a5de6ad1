package com.velberia.lighting.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.LruCache;

/**
 * Keyed by server id. It keeps at most 30 users, and the least recently used one is dropped first.
 */
public class UserCache extends LruCache<String, User> {
    private static int CACHE_SIZE = 30;
    private static UserCache instance;

    private UserCache(int maxSize) {
        super(maxSize);
    }

    public static synchronized UserCache getInstance() {
        if (null == instance) {
            instance = new UserCache(CACHE_SIZE);
        }
        return instance;
    }

    /**
     * get a user by id from cache
     *
     * @param context
     * @param id if not in cache, query from db
     * @return
     */
    public User getUser(Context context, String id) {
        User user = null;
        if (TextUtils.isEmpty(id)) {
            return user;
        }
        user = get(id);
        // A miss reads from the database. A null result is not cached, so an unknown id queries
        // again on every call.
        if (null == user) {
            user = User.restoreContentWithServerId(context, id);
            if (null != user) {
                put(id, user);
            }
        }
        return user;
    }
}
