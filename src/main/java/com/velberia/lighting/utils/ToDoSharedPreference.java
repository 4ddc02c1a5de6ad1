/*
 * Wraps one private SharedPreferences file behind a single shared instance. Scalar settings are
 * read with fixed defaults and written with apply(), while lists are turned into JSON with Gson
 * and parsed back. Keys ending in "_" get a suffix appended: either a user id the caller passes,
 * or the current user read from MailPrefs on every call, so each account keeps its own values. A
 * missing key never fails; the getter falls back to its default. The constructor is private, so
 * callers go through getInstance.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Sound;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.ShareTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings and small caches in the "todo_preference" file. Lists are stored as JSON.
 * Recent contacts and contact note names are kept per signed-in user.
 */
public class ToDoSharedPreference {

    /**
     * Name of the backing file; changing it opens a different file, and every value stored so far
     * becomes unreachable.
     */
    private static final String PREFS_NAME = "todo_preference";

    private static final String HOLIDAY_SYNC_TIME = "holiday_sync_time";
    /**
     * These key strings are what sits on disk, so renaming one loses its stored value; the
     * prefixes ending in "_" are completed with a user id at call time.
     */
    private static final String USER_FIRST_LOGIN = "user_first_login_";
    private static final String LAST_UPLOAD_LOCATION_TIME = "last_upload_location_time";
    private static final String SYNC_CALENDAR_CONTROL = "sync_calendar_control";
    private static final String SOUND_CONTROL = "sound_control";
    private static final String HIDE_DONE = "hide_done";
    private static final String GROUP_OPEN_STATUS = "group_open_status_";
    private static final String GROUP_TOP_ELEMENTS = "group_top_elements";
    private static final String CONTACT_NOTE_NAMES = "contact_note_names_";
    private static final String LATEST_SHARE_TASKS = "latest_share_tasks";
    private static final String DEFAULT_SOUND_ID = "default_sound_id";
    private static final String RECENT_CONTACTS = "recent_contacts_";
    private static final String CARE_TASK_PRESET_CONTENTS = "care_task_preset_contents";
    private static final String CREATED_TASK_COUNT = "created_task_count";
    private static final String FIRST_LOGIN = "first_login";

    /**
     * Asset file used when no stored sound can be found.
     */
    private static final String DEFAULT_ASSET_SOUND = "ringtone_1.ogg";

    /**
     * The recent contacts list keeps this many server ids, the latest first.
     */
    private static final int MAX_RECENT_CONTACTS = 5;

    /**
     * Cached instance, read and replaced only inside the synchronized getInstance.
     */
    private static ToDoSharedPreference sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();

    private ToDoSharedPreference(Context context) {
        // Holding the application context keeps the singleton from keeping an Activity alive; the
        // passed context is used only when getApplicationContext() returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context, so a new Application gets fresh preferences.
     */
    public static synchronized ToDoSharedPreference getInstance(Context context) {
        // Compared by reference, so a different application context (for example after the process
        // restarts) builds a new instance instead of keeping the one tied to the old context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new ToDoSharedPreference(context);
        }
        return sInstance;
    }

    /**
     * Read on every call, so switching accounts changes the per-user keys at once; with no user
     * the id becomes "", and all values then share the bare key, e.g. "recent_contacts_".
     */
    private String currentUser() {
        String user = MailPrefs.get(mContext).getLatestUserServerID();
        return user == null ? "" : user;
    }

    public long getHolidaySyncTime() {
        return mPrefs.getLong(HOLIDAY_SYNC_TIME, 0L);
    }

    public void setHolidaySyncTime(long time) {
        mPrefs.edit().putLong(HOLIDAY_SYNC_TIME, time).apply();
    }

    /**
     * True the first time it is asked for a user; that first answer is recorded, so later calls
     * for the same user return false.
     */
    public boolean getUserFirstLogin(String userId) {
        // A null id is stored under the bare prefix "user_first_login_", shared by every null
        // caller.
        String key = USER_FIRST_LOGIN + (userId == null ? "" : userId);
        boolean first = mPrefs.getBoolean(key, true);
        if (first) {
            // apply() updates the in-memory map right away, so a second call in the same process
            // already sees false even before the disk write finishes.
            mPrefs.edit().putBoolean(key, false).apply();
        }
        return first;
    }

    public long getLastUploadLocationTime() {
        return mPrefs.getLong(LAST_UPLOAD_LOCATION_TIME, 0L);
    }

    public void setLastUploadLocationTime(long time) {
        mPrefs.edit().putLong(LAST_UPLOAD_LOCATION_TIME, time).apply();
    }

    public boolean getSyncCalendarControl() {
        return mPrefs.getBoolean(SYNC_CALENDAR_CONTROL, false);
    }

    public void setSyncCalendarControl(boolean sync) {
        mPrefs.edit().putBoolean(SYNC_CALENDAR_CONTROL, sync).apply();
    }

    public boolean getSoundControl() {
        return mPrefs.getBoolean(SOUND_CONTROL, true);
    }

    public void setSoundControl(boolean on) {
        mPrefs.edit().putBoolean(SOUND_CONTROL, on).apply();
    }

    public boolean getHideDone() {
        return mPrefs.getBoolean(HIDE_DONE, false);
    }

    /**
     * 1 when the list group is open, 0 when closed; groups start open.
     */
    public int getGroupOpenStatus(String userId, String group) {
        // Key example: userId "u1" and group "today" give "group_open_status_u1_today"; a null
        // part appears as the text "null".
        return mPrefs.getInt(GROUP_OPEN_STATUS + userId + "_" + group, 1);
    }

    public void setGroupOpenStatus(String userId, String group, int status) {
        mPrefs.edit().putInt(GROUP_OPEN_STATUS + userId + "_" + group, status).apply();
    }

    /**
     * Ids of the groups pinned to the top, as "3,7," (never null).
     */
    public String getGroupTopElements() {
        return mPrefs.getString(GROUP_TOP_ELEMENTS, "");
    }

    public void setGroupTopElements(String elements) {
        mPrefs.edit().putString(GROUP_TOP_ELEMENTS, elements).apply();
    }

    public String getContactNoteNames(Context context) {
        // The key comes from currentUser(), not from the context argument.
        return mPrefs.getString(CONTACT_NOTE_NAMES + currentUser(), "");
    }

    public void setContactNoteNames(Context context, String noteNames) {
        mPrefs.edit().putString(CONTACT_NOTE_NAMES + currentUser(), noteNames).apply();
    }

    public void setLatestShareTasks(List<ShareTask> shareTasks) {
        // A null list is written as the JSON text "null", which the getter parses back to null.
        mPrefs.edit().putString(LATEST_SHARE_TASKS, mGson.toJson(shareTasks)).apply();
    }

    /**
     * The shares last fetched, or null when none were stored.
     */
    public List<ShareTask> getLatestShareTasks() {
        String json = mPrefs.getString(LATEST_SHARE_TASKS, null);
        if (json == null) {
            return null;
        }
        // The anonymous TypeToken subclass carries the full type List<ShareTask>, so Gson builds
        // ShareTask elements instead of generic maps.
        return mGson.fromJson(json, new TypeToken<List<ShareTask>>() {
        }.getType());
    }

    /**
     * The chosen reminder sound; when none is chosen or its row is gone, the first built-in
     * ringtone.
     */
    public Sound getDefaultSound(Context context) {
        // -1 marks "nothing chosen"; any stored id of 0 or more is looked up.
        long id = mPrefs.getLong(DEFAULT_SOUND_ID, -1L);
        // A null result, whether because no id is stored or because the lookup found nothing,
        // falls through to the built-in sound.
        Sound sound = id >= 0 ? Sound.restoreContentWithId(context, id) : null;
        if (sound == null) {
            sound = Sound.newAssetSound(DEFAULT_ASSET_SOUND);
            // The fallback's title comes from the first entry of default_ringtone_names; an empty
            // array leaves the title that newAssetSound gave it.
            String[] names = context.getResources().getStringArray(R.array.default_ringtone_names);
            if (names.length > 0) {
                sound.mTitle = names[0];
            }
        }
        return sound;
    }

    public void setDefaultSound(Sound sound) {
        if (sound == null) {
            // Removing the key, instead of storing -1, makes the next getDefaultSound fall back to
            // the built-in ringtone.
            mPrefs.edit().remove(DEFAULT_SOUND_ID).apply();
        } else {
            mPrefs.edit().putLong(DEFAULT_SOUND_ID, sound.mId).apply();
        }
    }

    /**
     * Moves the contact to the front of the current user's recent list.
     */
    public void addRecentContact(String serverId) {
        // Null or empty ids are ignored, so blank entries never reach the list.
        if (serverId == null || serverId.isEmpty()) {
            return;
        }
        List<String> contacts = getRecentContacts();
        // remove(Object) drops the existing copy, so re-adding moves it instead of duplicating it:
        // [a,b,c,d,e] plus c gives [c,a,b,d,e]; plus f gives [f,a,b,c,d,e], trimmed to
        // [f,a,b,c,d].
        contacts.remove(serverId);
        contacts.add(0, serverId);
        while (contacts.size() > MAX_RECENT_CONTACTS) {
            contacts.remove(contacts.size() - 1);
        }
        // The key is resolved again here, so the list is written to whichever user is current at
        // write time.
        mPrefs.edit().putString(RECENT_CONTACTS + currentUser(), mGson.toJson(contacts)).apply();
    }

    /**
     * Server ids of the current user's recent contacts, the latest first; never null.
     */
    public List<String> getRecentContacts() {
        return readStringList(RECENT_CONTACTS + currentUser());
    }

    public void setCareTaskPresetContents(ArrayList<String> contents) {
        mPrefs.edit().putString(CARE_TASK_PRESET_CONTENTS, mGson.toJson(contents)).apply();
    }

    public List<String> getCareTaskPresetContents() {
        return readStringList(CARE_TASK_PRESET_CONTENTS);
    }

    public void addCreatedTaskCount() {
        // Starts from 0 when the count was never stored.
        mPrefs.edit().putInt(CREATED_TASK_COUNT, getCreatedTaskCount() + 1).apply();
    }

    public int getCreatedTaskCount() {
        return mPrefs.getInt(CREATED_TASK_COUNT, 0);
    }

    public boolean getFirstLogin() {
        // Stays true until setFirstLogin(false) is called; unlike getUserFirstLogin, reading it
        // does not change it.
        return mPrefs.getBoolean(FIRST_LOGIN, true);
    }

    public void setFirstLogin(boolean first) {
        mPrefs.edit().putBoolean(FIRST_LOGIN, first).apply();
    }

    private List<String> readStringList(String key) {
        String json = mPrefs.getString(key, null);
        // Gson returns null for the stored text "null", so the list can still be null after
        // parsing.
        List<String> list = null;
        if (json != null) {
            list = mGson.fromJson(json, new TypeToken<List<String>>() {
            }.getType());
        }
        // A fresh mutable ArrayList, so callers such as addRecentContact can add to and remove
        // from the result.
        return list == null ? new ArrayList<String>() : list;
    }
}
