package com.velberia.lighting.db;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.velberia.lighting.db.helper.LocalPhoneInfoHelper;
import com.velberia.lighting.utils.ToDoSharedPreference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * this cache used for storage the mapping of phone_number:note_name
 */
public class ContactNoteNameCache extends LruCache<String, String> {

    /**
     * Maps phone number to note name in memory. The shared preference holds the full mapping as a
     * brace-wrapped, comma-separated list of phone:name pairs.
     */
    private static ContactNoteNameCache instance;

    /**
     * This is an entry count, since sizeOf is not overridden. Past 2000 entries the least recently
     * used are dropped from memory only, not from the preference.
     */
    private static int CACHE_SIZE = 2000;

    private String TAG = "ContactNameCache";

    private ContactNoteNameCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public synchronized static ContactNoteNameCache getInstance() {
        if (instance == null) {
            instance = new ContactNoteNameCache(CACHE_SIZE);
        }
        return instance;
    }

    /**
     * @param phone
     * @return null if noteName isn't in the cache
     */
    public String getNoteNameByPhoneNumber(String phone) {
        // An empty phone returns null before lookup, because LruCache.get throws on a null key.
        return TextUtils.isEmpty(phone) ? null : get(phone);
    }

    /**
     * reset cache
     *
     * @param context
     */
    public void resetCache(Context context) {
        // Clears memory first, so entries that are no longer in the preference do not survive the
        // reload.
        evictAll();
        initCache(context);
    }

    /**
     * remove the mapping from current cache and preference by phone number
     *
     * @param context
     * @param phoneNumber
     */
    public boolean deleteByPhone(Context context, String phoneNumber) {
        boolean result = false;
        if (!TextUtils.isEmpty(phoneNumber)) {
            remove(phoneNumber);
            ToDoSharedPreference share = ToDoSharedPreference.getInstance(context);
            String contentNames = share.getContactNoteNames(context);
            try {
                Map<String, String> mappings = new HashMap<>();
                if (!TextUtils.isEmpty(contentNames)) {
                    mappings = contentToMap(contentNames);
                }
                if (mappings == null) {
                    mappings = new HashMap<>();
                }
                mappings.remove(phoneNumber);
                // Written as phone:name pairs without quotes, each part URI-encoded so that a ","
                // or ":" in a name survives contentToMap. For example, 111 -> Tom is stored as
                // {111:Tom}.
                String json = toContent(mappings);
                ToDoSharedPreference.getInstance(context).setContactNoteNames(context, json);
                result = true;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * add new phoneNumber-noteName mapping to current cache and persist in to preference
     *
     * @param phoneNumber
     * @param noteName
     * @param context     use it to get share reference
     * @return return true if put successfully,vice versa
     */
    public boolean add(String phoneNumber, String noteName, Context context) {
        boolean result = false;
        if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(noteName)) {
            //first update note name to contact info database
            LocalPhoneInfoHelper.updateNoteName(context, phoneNumber, noteName);
            put(phoneNumber, noteName); // put into current cache
            ToDoSharedPreference share = ToDoSharedPreference.getInstance(context);
            String contentNames = share.getContactNoteNames(context);
            try {
                Map<String, String> mappings = new HashMap<>();
                if (!TextUtils.isEmpty(contentNames)) {
                    mappings = contentToMap(contentNames);
                }
                if (mappings == null) {
                    mappings = new HashMap<>();
                }
                mappings.put(phoneNumber, noteName);
                String json = toContent(mappings);
                ToDoSharedPreference.getInstance(context).setContactNoteNames(context, json);
                result = true;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * parser phone_number-note_name mapping from shared preference into current cache
     *
     * @param context it's used to obtain shared preference
     */
    public void initCache(Context context) {
        ToDoSharedPreference share = ToDoSharedPreference.getInstance(context);
        String content = share.getContactNoteNames(context);
        if (!TextUtils.isEmpty(content)) {
            try {
                Map<String, String> mapping = contentToMap(content);
                if (mapping != null) {
                    Set<Map.Entry<String, String>> entries = mapping.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the outer braces, splits on ",", then on ":", and decodes each part as toContent
     * encoded it. Items with fewer than two parts are skipped, and only the first two parts are
     * kept. For example, "{111:Tom,222:Ann%2C%20Jr}" gives {111=Tom, 222=Ann, Jr}. Returns null for
     * "{}" or empty input.
     */
    private Map<String, String> contentToMap(String textContent) {
        Map<String, String> mappings = null;
        if (!TextUtils.isEmpty(textContent)) {
            String content = textContent;
            if (content.length() >= 2 && content.startsWith("{") && content.endsWith("}")) {
                content = content.substring(1, content.length() - 1);
            }
            if (!TextUtils.isEmpty(content)) { //contain valid content
                mappings = new HashMap<>();
                String[] mappingPairs = content.split(",");
                for (String item : mappingPairs) {
                    String[] pairs = item.split(":");
                    if (pairs.length >= 2) {
                        mappings.put(Uri.decode(pairs[0]), Uri.decode(pairs[1]));
                    }
                }
            }
        }
        return mappings;
    }

    private static String toContent(Map<String, String> mappings) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(Uri.encode(entry.getKey())).append(':').append(Uri.encode(entry.getValue()));
        }
        return sb.append('}').toString();
    }
}
