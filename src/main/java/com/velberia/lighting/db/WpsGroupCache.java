/*
 * Loads the current user's groups and their members on a background thread and keeps them in
 * static collections shared through the singleton. It also maps each member's WPS user id to the
 * user id returned by UserService. A reload fetches the group list, then each group's members one
 * group at a time, then resolves the collected WPS ids in one asynchronous UserService request.
 * Readers use the synchronized getters, which take the same instance lock the loader holds around
 * each write. If the group request gives no answer or not ok, a login check dialog is shown on the
 * main thread instead.
 */
package com.velberia.lighting.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserInfo;
import com.velberia.lighting.model.login.UserResponse;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.GroupInfo;
import com.velberia.lighting.sync.GroupUserInfo;
import com.velberia.lighting.sync.WpsAccountService;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class contain company virtual group data
 */

public class WpsGroupCache {
    private static WpsGroupCache instance;
    private final String OK = "ok";
    /**
     * The static collections are created by the first getInstance call, so every method relies on
     * getInstance having run.
     */
    private static List<WpsGroup> mGroups;
    /**
     * Member lists keyed by numeric group id; a group whose member request returned nothing has no
     * entry.
     */
    private static SparseArray<List<WpsGroupUser>> mUsersInGroup;

    /**
     * Every loaded member keyed by numeric userid; a member of several groups keeps the copy
     * stored last.
     */
    private static SparseArray<WpsGroupUser> mUsers;

    /**
     * Serializes whole reloads so two reloads never interleave their clear and refill steps. It is
     * separate from the instance lock, so getters are not blocked during network calls.
     */
    private static final Object sLoadLock = new Object();

    private WpsGroupCache(Context context) {

    }


    /**
     * The context is not kept. The first call creates the instance and the static collections;
     * later calls only return them.
     */
    public synchronized static WpsGroupCache getInstance(Context context) {
        if (instance == null) {
            mGroups = new ArrayList<>();
            mUsersInGroup = new SparseArray<>();
            instance = new WpsGroupCache(context);
            mUsers = new SparseArray<>();
            mWpsUserToLightingUser = new HashMap<>();

        }
        return instance;
    }


    /**
     * Runs one reload on a new thread. Nothing happens, and finished is not called, when the user
     * has no stored WPS session id. Any exception is printed and also ends the reload without
     * calling finished.
     */
    private void initData(final Context context, final String serverId, final ILoadFinished finished) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sLoadLock) {
                try {
                    User user = User.restoreContentWithServerId(
                            context, serverId);
                    if (user != null && !TextUtils.isEmpty(user.mWpsSessionId)) {
                        WpsAccountService service = WpsAccountService.getInstance(context);
                        // The session id travels as a wps_sid cookie on both the group request and
                        // the member requests.
                        String cookie = "wps_sid=" + user.mWpsSessionId;
                        // Called directly on this thread and returns the parsed answer, unlike the
                        // callback-style requests elsewhere.
                        GroupInfo info = service.getGroups(cookie);
                        if (info != null && info.result.equalsIgnoreCase(OK)) {
                            // An ok answer with no groups leaves the previous data in place, but
                            // the id lookup and finished still run.
                            if (info.groups != null && info.groups.size() > 0) {
                                synchronized (WpsGroupCache.this) {
                                    clearData();
                                    for (WpsGroup group : info.groups) {
                                        mGroups.add(group);
                                    }
                                    // clearData leaves this map alone, so it is cleared here
                                    // explicitly.
                                    mWpsUserToLightingUser.clear();
                                    mUsers.clear();
                                }
                                for (WpsGroup group : info.groups) {
                                    List<WpsGroupUser> uList = new ArrayList<>();
                                    // Member requests run outside the instance lock so getters are
                                    // not held up by the network.
                                    GroupUserInfo gInfo = service.getGroupMembers(group.groupid, cookie);
                                    if (gInfo != null && gInfo.members != null && gInfo.members.size() > 0) {
                                        for (WpsGroupUser userInfo : gInfo.members) {
                                            uList.add(userInfo);
                                            synchronized (WpsGroupCache.this) {
                                                mUsers.put(Integer.valueOf(userInfo.userid), userInfo);
                                                if (mWpsUserToLightingUser.get(userInfo.userid) == null) {
                                                    // "-1" marks a WPS id whose mapping has not been
                                                    // resolved yet; an id already present in this reload
                                                    // keeps its value.
                                                    mWpsUserToLightingUser.put(userInfo.userid, "-1");
                                                }
                                            }
                                        }
                                        synchronized (WpsGroupCache.this) {
                                            mUsersInGroup.put(Integer.valueOf(group.groupid), uList);
                                        }
                                    }
                                }
                            }
                            // The lookup answers later, so finished can run before the mapping is
                            // filled.
                            getLightingUserThroughWpsId(mWpsUserToLightingUser, context);
                            if (finished != null) {
                                // Receives the live collections, not copies, on this background
                                // thread.
                                finished.onLoadFinished(mGroups, mUsersInGroup);
                            }
                        } else {
                            // Asks on the main thread whether to log in again; on yes, the stored
                            // latest user is cleared.
                            Utility.getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    CommonUtil.wpsLoginCheck(context, false, new CommonUtil.ILoginCheck() {
                                        @Override
                                        public void clickYesBtn() {
                                            MailPrefs.get(context).setLastestUser(null);
                                        }

                                        @Override
                                        public void clickNoBtn() {

                                        }
                                    });
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
            }
        }).start();
    }

    /**
     * Does nothing, and never calls loadFinished, for an empty serverId or a null context.
     */
    public void reLoadData(final Context context, final String serverId, final ILoadFinished loadFinished) {
        if (!TextUtils.isEmpty(serverId) && context != null) {
            initData(context, serverId, loadFinished);
        }
    }

    /**
     * Returns a copy, so the caller can iterate it while a reload clears and refills the cache.
     */
    public synchronized List<WpsGroup> getGroups() {
        return new ArrayList<>(mGroups);
    }

    /**
     * Returns the last group whose groupid equals groupId, or null; a null groupId matches
     * nothing.
     */
    public synchronized WpsGroup getGroup(String groupId) {
        WpsGroup group = null;
        if (mGroups != null && mGroups.size() != 0) {
            for (WpsGroup g : mGroups) {
                if (g.groupid.equals(groupId)) {
                    group = g;
                }
            }
        }
        return group;
    }

    /**
     * Returns null when no member lists are loaded or the group has none. When the map is not
     * empty, groupId must be numeric or Integer.valueOf throws.
     */
    public synchronized List<WpsGroupUser> getUsers(String groupId) {
        if (mUsersInGroup != null && mUsersInGroup.size() != 0) {
            int id = Integer.valueOf(groupId);
            return mUsersInGroup.get(id);
        }
        return null;
    }

    public interface ILoadFinished {
        void onLoadFinished(List<WpsGroup> groups, SparseArray<List<WpsGroupUser>> usersInGroup);
    }

    /**
     * Leaves the WPS-to-user map untouched; initData clears it separately.
     */
    public synchronized void clearData() {
        mUsersInGroup.clear();
        mGroups.clear();
        mUsers.clear();
    }


    /**
     * Maps a WPS user id to the user id from UserService, holding "-1" until the lookup answers;
     * created by getInstance.
     */
    private static Map<String, String> mWpsUserToLightingUser;

    /**
     * Copies the keys under the lock, so each must parse as a long, then sends them to UserService
     * in one request. On code 0 it replaces the whole map with the returned pairs, dropping ids
     * the server did not return. It fills each returned user's avatar, WPS id and nickname from
     * the cached group member, then saves the user. Example: WPS id "1001" maps to "-1" while
     * loading and to "55" once the answer lists it with user id 55.
     */
    private void getLightingUserThroughWpsId(Map<String, String> users, final Context context) {
        final List<Long> idList = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, String> entry : users.entrySet()) {
                idList.add(Long.valueOf(entry.getKey()));
            }
        }
        UserService service = UserService.getInstance(context);
        Map<String, Object> map = CommonUtil.getParams(context);
        service.getUsersThroughWpsId(map, idList, new Callback<Result<UserResponse>>() {
            @Override
            public void success(Result<UserResponse> result, Response response) {
                if (result.getCode() == 0) {
                    UserResponse res = result.getData();
                    if (res != null) {
                        List<UserInfo> users = res.getUsers();
                        synchronized (WpsGroupCache.this) {
                        mWpsUserToLightingUser.clear();
                        for (UserInfo info : users) {
                            mWpsUserToLightingUser.put(info.getWpsUserId(), info.getUserId());
                            WpsGroupUser groupUser = mUsers.get(Integer.valueOf(info.getWpsUserId()));
                            if (groupUser != null) {
                                info.setAvatar(groupUser.pic);
                                info.setWpsUserId(groupUser.userid);
                                info.setNickname(groupUser.nickname);
                            }
                            UserService.getInstance(context).saveUserInfo(info, true);
                        }
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        });
    }


    /**
     * Returns the mapped id, or "-1" while the lookup is still pending. Returns null for an empty
     * id, an empty map or an unknown WPS id.
     */
    public synchronized String switchWpsUserAndLightingUser(String wpsId) {
        if (!TextUtils.isEmpty(wpsId) && mWpsUserToLightingUser != null && mWpsUserToLightingUser.size() != 0) {
            return mWpsUserToLightingUser.get(wpsId);
        }
        return null;
    }

}
