/*
 * Keeps a local phone table in a content provider whose row id is the phone number itself, parsed
 * as a long. Single-field updates set a server id or note name. syncPbInfo updates a number's name
 * and stamp time, or inserts the row when none matched. Batch variants apply the same stamp to
 * many numbers, and removeBefore deletes rows whose stamp is older than a given time. Syncing
 * everything with one time and then calling removeBefore with that time drops every row the sync
 * did not touch.
 */
package com.velberia.lighting.db.helper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.velberia.lighting.db.LocalPhoneInfo;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

import java.util.List;
import java.util.Map;

public class LocalPhoneInfoHelper {
    private static final String TAG = "LocalPhoneInfoHelper";

    /**
     * Returns false only for a null argument or a number CommonUtil.isValidMobile rejects. After
     * that it returns true even when the update matched no row, since the update count is not
     * read.
     */
    public static boolean updateServerId(Context context, String phoneNumber, String serverId) {
        if (context == null ||
                phoneNumber == null ||
                serverId == null ||
                !CommonUtil.isValidMobile(phoneNumber)) {
            return false;
        }

        long phoneLong = Long.valueOf(CommonUtil.extractPhone(phoneNumber));
        ContentValues values = new ContentValues();
        // The server id is stored trimmed, so " abc " is written as "abc".
        values.put("server_id", serverId.trim());
        context.getContentResolver().update(
                ContentUris.withAppendedId(LocalPhoneInfo.CONTENT_URI, phoneLong),
                values, null, null);
        return true;
    }

    public static boolean updateNoteName(Context context, String phoneNumber, String noteName) {
        if (context == null ||
                phoneNumber == null ||
                noteName == null ||
                !CommonUtil.isValidMobile(phoneNumber)) {
            return false;
        }

        long phoneLong = Long.valueOf(CommonUtil.extractPhone(phoneNumber));
        ContentValues values = new ContentValues();
        // The note name is trimmed the same way; no row is created when the number has none.
        values.put("note_name", noteName.trim());
        context.getContentResolver().update(
                ContentUris.withAppendedId(LocalPhoneInfo.CONTENT_URI, phoneLong),
                values, null, null);
        return true;
    }

    /**
     * Works as an upsert keyed on the numeric form of the extracted phone. If the extracted digits
     * are "123", the update targets CONTENT_URI/123, and a missed update inserts a row with _id
     * 123.
     */
    public static boolean syncPbInfo(Context context, String phoneNumber,
            String phoneName, long lastUpdateTime) {
        if (context == null ||
                phoneNumber == null ||
                phoneName == null ||
                !CommonUtil.isValidMobile(phoneNumber)) {
            return false;
        }
        String phone = CommonUtil.extractPhone(phoneNumber);

        ContentValues values = new ContentValues();
        values.put("phone", phone);
        values.put("name", phoneName);
        values.put("last_update_time", lastUpdateTime);

        // The phone was already extracted above, so this second extraction works on the cleaned
        // text.
        long phoneLong = Long.valueOf(CommonUtil.extractPhone(phone));
        int ret = context.getContentResolver().update(
                ContentUris.withAppendedId(LocalPhoneInfo.CONTENT_URI, phoneLong),
                values, null, null);
        // Zero updated rows means no row has this id yet, so the same values plus an explicit _id
        // are inserted.
        if (ret == 0) {// insert
            values.put("_id", Long.valueOf(CommonUtil.extractPhone(phone)));
            context.getContentResolver().insert(LocalPhoneInfo.CONTENT_URI, values);
        }
        return true;
    }

    /**
     * Keys are phone numbers and values are names, each passed to syncPbInfo with the shared
     * stamp. An entry that syncPbInfo rejects is skipped silently. The method still returns true
     * for any non-empty map.
     */
    public static boolean syncPbInfos(Context context, Map<String, String> infos,
            long lastUpdateTime) {
        if (context == null || infos == null || infos.isEmpty()) {
            return false;
        }
        LogUtils.d(TAG, "syncPbInfos infos_len:%s", infos.size());
        for (Map.Entry<String, String> e : infos.entrySet()) {
            syncPbInfo(context, e.getKey(), e.getValue(), lastUpdateTime);
        }
        return true;
    }

    /**
     * Only refreshes last_update_time on rows that already exist; unknown numbers are not
     * inserted. The elements are joined unquoted into the IN clause, so ["1","2"] gives "_id in
     * (1,2) " and each element must already be a numeric row id.
     */
    public static boolean syncPbInfos(Context context, List<String> phoneNumber,
            long lastUpdateTime) {
        if (context == null || phoneNumber == null || phoneNumber.isEmpty()) {
            return false;
        }
        LogUtils.d(TAG, "syncPbInfos phoneNumber_len:%s", phoneNumber.size());

        ContentValues values = new ContentValues();
        values.put("last_update_time", lastUpdateTime);
        context.getContentResolver().update(
                LocalPhoneInfo.CONTENT_URI, values, "_id" +
                        " in (" + TextUtils.join(",", phoneNumber) + ") ",
                null);
        return true;
    }

    /**
     * The comparison is strict, so rows stamped with exactly lastUpdateTime survive. context is
     * not checked, and the method returns true whatever the delete count.
     */
    public static boolean removeBefore(Context context, long lastUpdateTime) {
        context.getContentResolver().delete(LocalPhoneInfo.CONTENT_URI,
                "last_update_time" + "<?",
                new String[] {
                        String.valueOf(lastUpdateTime)
                });
        return true;
    }
}
