/*
 * An Android LruCache of User objects keyed by username, holding at most maxSize entries.
 */
package com.easemob.chatui.utils;

import android.util.LruCache;

import com.easemob.chatui.domain.User;

public class UserLRUCache extends LruCache<String, User> {
    public UserLRUCache(int maxSize) {
        super(maxSize);
    }
}
