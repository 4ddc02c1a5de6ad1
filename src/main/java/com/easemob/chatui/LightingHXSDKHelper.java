package com.easemob.chatui;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatui.domain.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's chat helper: the chat contacts by user name and the signed-in chat user.
 */
public class LightingHXSDKHelper extends HXSDKHelper {

    /**
     * Holds the signed-in chat user; nothing in this version signs in to chat, so it is the user
     * with an empty name.
     */
    public static class UserProfileManager {
        private final User mCurrentUser = new User("");

        public User getCurrentUserInfo() {
            return mCurrentUser;
        }
    }

    private final Map<String, User> mContactList = new ConcurrentHashMap<String, User>();
    private final UserProfileManager mUserProfileManager = new UserProfileManager();

    public Map<String, User> getContactList() {
        return mContactList;
    }

    public void saveContact(User user) {
        mContactList.put(user.getUsername(), user);
    }

    public UserProfileManager getUserProfileManager() {
        return mUserProfileManager;
    }
}
