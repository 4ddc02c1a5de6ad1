/*
 * Stores app settings and per-user state as preferences through one shared instance returned by
 * get. Most accessors read through getSharedPreferences and write through getEditor().apply().
 * Per-user keys are built by adding a user id, and sometimes a server id, to a prefix from
 * PreferenceKeys. cacheWpsFileList writes into a separate preferences file instead: it stores a
 * JSON snapshot of file paths passed through DESUtil.encode. setLoginMode and setLastestUser also
 * do more than write a value.
 */
package com.velberia.lighting.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velberia.email.jni.DESUtil;
import com.velberia.filemanager.FileEntry;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages shared preferences for the Mail application.
 */
public final class MailPrefs extends VersionedPrefs {

    /**
     * In the accessors below, a key ending in '_' or '-' has a user id appended, giving each user
     * separate entries; for example LAST_UPDATE_TIME with user "bob" becomes
     * "last_update_time_bob".
     */
    public static final class PreferenceKeys {

        private static final String HIDE_DONE_ITEMS = "hide-done-items-";
        private static final String LATEST_USER = "latest_user";

        public static final String ATTACHMENT_ROOT = "attachment_root";

        /**
         * Used as field names inside the JSON object built by cacheWpsFileList, not as preference
         * keys.
         */
        public static final String WPS_LAST_CACHE_TIME = "cache_time";

        public static final String WPS_LIST = "wps_list";

        /**
         * cacheWpsFileList uses this twice: as the name of its preferences file and as the key of
         * the encoded string inside it.
         */
        public static final String WPS_ALL_DOCUMENT = "wps_all_documents";

        public static final String LAST_SYNC_TIMESTAMP = "last_sync_timestamp_user_";

        public static final String LAST_COMMENT_UPDATE = "last_comment_update_time_";

        public static final String LAST_UPDATE_TIME = "last_update_time_";

        public static final String RESPONSE_FLAG = "response_flag_";

        public static final String KEEP_SILENCE = "keep_silence_";

        public static final String KEEP_SILENCE_LAST_TIME = "keep_silence_last_time_";

        public static final String MR_MAIL_HAS_NEW_MESSAGE = "new_message_pushed";

        public static final String MIPUSH_REGEISTER_ID = "mipush_regeister_id";
        public static final String MIPUSH_REGEISTER_ALIAS = "mipush_regeister_alias";
        public static final String MIPUSH_WAIT_UNREGISTER = "mipush_wait_unregister";

        private static final String LATEST_USER_SERVER_ID = "latest_user_server_id";

        /* 通用设置相关 */
        public static final String GENERAL_SETTINGS_CHENGED_FLAG = "general_settings_chenged_flag";//通用设置是否改变

        public static final String GENERAL_SETTINGS_LISTEN_CLIPBOARD_FLAG = "general_settings_listen_clipboard_flag";//打开通知后，是否开启监听剪贴板

        public static final String GENERAL_SETTINGS_HOLDING_IN_NOTIFY_CENTER_FLAG = "general_settings_hold_in_notify_flag";//打开通知后，是否开启保持在通知中心

        public static final String GENERAL_SETTINGS_LAST_COPY_TIMESTAMP = "general_settings_last_copy_timestamp";//最后一次从剪贴板copy时的时间戳

        public static final String AUTO_REFRESH_TOKEN_TIME = "auto_refresh_token_time_";

    }

    private static MailPrefs sInstance;

    private static final String PREFS_NAME = "Lighting";

    /**
     * These are the values setLoginMode stores under KEEP_SILENCE + user; an unset entry reads as
     * 0, which equals LOGIN_MODE_RE_LOGIN.
     */
    public static final int LOGIN_MODE_KEEP_SILENCE = 1;

    public static final int LOGIN_MODE_RE_LOGIN = 0;

    public static final int LOGIN_MODE_DELAY = 2;
    /**
     * Builds text like {"cache_time":<millis>,"wps_list":["/a.doc","/b.xls"]}, keeping the list
     * order. An empty list still stores the timestamp with an empty array. The whole JSON string
     * goes through DESUtil.encode before it is stored.
     */
    public void cacheWpsFileList(List<FileEntry> wpsInfo) {
        SharedPreferences settings = mContext.getSharedPreferences(PreferenceKeys.WPS_ALL_DOCUMENT, Context.MODE_PRIVATE);
        JSONObject obj = new JSONObject();
        JSONArray js = new JSONArray();
        for(FileEntry f : wpsInfo) {
            js.put(f.mPath);
        }
        // If a put fails, the error is only printed, and whatever fields were added so far are
        // still encoded and saved.
        try {
            obj.put(PreferenceKeys.WPS_LAST_CACHE_TIME, System.currentTimeMillis());
            obj.put(PreferenceKeys.WPS_LIST, js);
        } catch (Exception e) {
            e.printStackTrace();
        }

        settings.edit().putString(PreferenceKeys.WPS_ALL_DOCUMENT, DESUtil.encode(mContext, obj.toString())).apply();
    }

    /**
     * Rejects only a downgrade; an equal or higher version passes with no migration done here.
     */
    @Override
    protected void performUpgrade(int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            // This is bad.
            throw new IllegalStateException("You appear to have downgraded your app. Please clear app data.");
        }
    }

    /**
     * The first call's Context is kept; every later call returns the same instance whatever it
     * passes.
     */
    public static MailPrefs get(Context c) {
        if (sInstance == null) {
            sInstance = new MailPrefs(c);
        }
        return sInstance;
    }

    private MailPrefs(Context c) {
        super(c, PREFS_NAME);
    }

    /**
     * Reads and then writes; an unset value counts as false, so the first toggle stores true.
     */
    public void toggleConfigHideDone(String userId) {
        boolean re = getConfigHideDone(userId);
        setConfigHideDone(userId, !re);
    }

    public Boolean getConfigHideDone(String userId) {
        return getSharedPreferences().getBoolean(
                PreferenceKeys.HIDE_DONE_ITEMS + userId, false);
    }

    public void setConfigHideDone(String userId, Boolean newValue) {
        getEditor().putBoolean(PreferenceKeys.HIDE_DONE_ITEMS + userId, newValue)
                .apply();
    }

    /**
     * Writes the same key as setLatestUserServerID, then sends a broadcast with the new id in the
     * extra "extraNewUserServerId". Listeners only hear about the change through this method.
     */
    public void setLastestUser(String serverId) {
        getEditor().putString(PreferenceKeys.LATEST_USER_SERVER_ID, serverId)
                .apply();
        Intent intent = new Intent("com.velberia.lighting.user.changed");
        intent.putExtra("extraNewUserServerId", serverId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns null until setLastestUser or setLatestUserServerID has run.
     */
    public String getLatestUserServerID() {
        return getSharedPreferences().getString(
                PreferenceKeys.LATEST_USER_SERVER_ID, null);
    }

    public void setLatestUserServerID(String sid) {
        getEditor().putString(PreferenceKeys.LATEST_USER_SERVER_ID, sid).apply();
    }

    /**
     * Defaults to true when never written, as do the clipboard and notification-center flags
     * below.
     */
    public boolean getGeneralSettingsChangedFlag() {
        return getSharedPreferences().getBoolean(
                PreferenceKeys.GENERAL_SETTINGS_CHENGED_FLAG, true);
    }

    public void setGeneralSettingsChangedFlag(boolean changeFlag) {
        getEditor().putBoolean(PreferenceKeys.GENERAL_SETTINGS_CHENGED_FLAG, changeFlag).apply();
    }

    public boolean getListenClipboardFlag() {
        return getSharedPreferences().getBoolean(
                PreferenceKeys.GENERAL_SETTINGS_LISTEN_CLIPBOARD_FLAG, true);
    }

    public void setListenClipboardFlag(boolean changeFlag) {
        getEditor().putBoolean(PreferenceKeys.GENERAL_SETTINGS_LISTEN_CLIPBOARD_FLAG,
                changeFlag).apply();
    }

    public boolean getHoldInNotifyFlag() {
        return getSharedPreferences().getBoolean(
                PreferenceKeys.GENERAL_SETTINGS_HOLDING_IN_NOTIFY_CENTER_FLAG, true);
    }

    public void setHoldInNotifyFlag(boolean changeFlag) {
        getEditor().putBoolean(PreferenceKeys.GENERAL_SETTINGS_HOLDING_IN_NOTIFY_CENTER_FLAG,
                changeFlag).apply();
    }


    public long getLastCopyTimeStamp() {
        return getSharedPreferences().getLong(
                PreferenceKeys.GENERAL_SETTINGS_LAST_COPY_TIMESTAMP, 0);
    }

    public void setLastCopyTimeStamp(long changeFlag) {
        getEditor().putLong(PreferenceKeys.GENERAL_SETTINGS_LAST_COPY_TIMESTAMP,
                changeFlag).apply();
    }

    public void setNewMessageOfMrMail(boolean exist) {
        getEditor().putBoolean(PreferenceKeys.MR_MAIL_HAS_NEW_MESSAGE, exist)
                .apply();
    }

    public void setMipushRegisterId(String id) {
        getEditor().putString(PreferenceKeys.MIPUSH_REGEISTER_ID, id).apply();
    }

    /**
     * Returns an empty string, not null, when nothing is stored; the wait-unregister set below
     * returns null instead.
     */
    public String getMipushRegisterId() {
        return getSharedPreferences().getString(
                PreferenceKeys.MIPUSH_REGEISTER_ID, "");
    }

    public void setMipushRegisterAlias(String id) {
        getEditor().putString(PreferenceKeys.MIPUSH_REGEISTER_ALIAS, id).apply();
    }

    public String getMipushRegisterAlias() {
        return getSharedPreferences().getString(
                PreferenceKeys.MIPUSH_REGEISTER_ALIAS, "");
    }

    public void setMipushWaitUnregister(Set<String> unregisters) {
        getEditor().putStringSet(PreferenceKeys.MIPUSH_WAIT_UNREGISTER,
                unregisters).apply();
    }

    /**
     * Returns null if never set. Copy the returned set before changing it, because
     * SharedPreferences does not support changing the set it hands out.
     */
    public Set<String> getMipushWaitUnregister() {
        return getSharedPreferences().getStringSet(
                PreferenceKeys.MIPUSH_WAIT_UNREGISTER, null);
    }

    public Long getLastUpdateTime(String user) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getLong(PreferenceKeys.LAST_UPDATE_TIME
                + user, 0);
    }

    public void setLastUpdateTime(String user, Long timeStamp) {
        getEditor().putLong(
                PreferenceKeys.LAST_UPDATE_TIME + user, timeStamp).apply();
    }

    /**
     * The key joins user and server id, e.g. user "u1" and server "s9" give "response_flag_u1_s9".
     * It stays false until setResponseFlag runs, and nothing here clears it.
     */
    public boolean getResponseFlag(String user, String serverId) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getBoolean(PreferenceKeys.RESPONSE_FLAG + user + "_"
                + serverId, false);

    }

    public void setResponseFlag(String user, String serverId) {
        getEditor().putBoolean(
                PreferenceKeys.RESPONSE_FLAG + user + "_" + serverId, true).apply();
    }

    /**
     * Reads the KEEP_SILENCE key; an unset entry returns 0, which equals LOGIN_MODE_RE_LOGIN.
     */
    public int getLoginMode(String user) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getInt(PreferenceKeys.KEEP_SILENCE
                + user, 0);
    }

    public void setKeepSilenceLastTime(String user) {
        long now = System.currentTimeMillis();
        getEditor().putLong(
                PreferenceKeys.KEEP_SILENCE_LAST_TIME + user, now).apply();
    }

    public long getKeepSilenceLastTime(String user) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getLong(PreferenceKeys.KEEP_SILENCE_LAST_TIME
                + user, 0);
    }

    /**
     * For LOGIN_MODE_DELAY the timestamp is written before the mode, so a reader that finds mode 2
     * also finds a time. Other modes leave the old timestamp as it was. Values other than the
     * three constants are stored unchanged.
     */
    public void setLoginMode(String user, int mode) {
        switch (mode) {
        case LOGIN_MODE_DELAY:
            setKeepSilenceLastTime(user);
            break;
        default:
            break;
        }
        getEditor().putInt(PreferenceKeys.KEEP_SILENCE + user, mode).apply();
    }

    /**
     * Saves the current time for this user; getAutoRefreshTokenTime returns 0 if it was never set.
     */
    public void setAutoRefreshTokenTime(String user) {
        long now = System.currentTimeMillis();
        getEditor().putLong(
                PreferenceKeys.AUTO_REFRESH_TOKEN_TIME + user, now).apply();
    }

    public long getAutoRefreshTokenTime(String user) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getLong(PreferenceKeys.AUTO_REFRESH_TOKEN_TIME
                + user, 0);
    }
}
