/*
 * Reads every row of the ContactInfo provider into one holder, restoring each cursor row into a
 * ContactInfo. The list keeps the rows in cursor order. Three maps give lookup by phone, from
 * phone to server id and from server id to phone.
 */
package com.velberia.lighting.db.helper;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.velberia.lighting.db.ContactInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactInfoHelper {

    private static final String TAG = "ContactInfoHelper";

    /**
     * A row whose phone repeats an earlier one stays in mInfoList twice, but each map keeps only
     * the later row's entry.
     */
    public static class ContactInfoListHolder {

        public List<ContactInfo> mInfoList;

        // phone - ContactInfo
        public Map<String, ContactInfo> mInfoMap;

        // serverId - phone
        public Map<String, String> mServerIdToPhoneMap;

        // phone - serverId
        public Map<String, String> mPhoneToServerIdMap;

        public ContactInfoListHolder() {
            mInfoList = new LinkedList<>();
            mInfoMap = new HashMap<>();
            mServerIdToPhoneMap = new HashMap<>();
            mPhoneToServerIdMap = new HashMap<>();
        }
    }

    /**
     * A null cursor yields an empty holder rather than null, so callers can read its list and maps
     * without checks.
     */
    public static ContactInfoListHolder getLocalContacts(Context context) {
        ContactInfoListHolder infos = new ContactInfoListHolder();
        Cursor c = context.getContentResolver().query(ContactInfo.CONTENT_URI,
                ContactInfo.CONTENT_PROJECTION,
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                ContactInfo info = new ContactInfo();
                info.restore(c);

                infos.mInfoList.add(info);
                infos.mInfoMap.put(info.mPhone, info);
                // Rows with an empty or null server id appear only in mInfoList and mInfoMap,
                // never in the two id maps.
                if (!TextUtils.isEmpty(info.mServerId)) {
                    infos.mPhoneToServerIdMap.put(info.mPhone, info.mServerId);
                    infos.mServerIdToPhoneMap.put(info.mServerId, info.mPhone);
                }
            }
            c.close();
        }
        return infos;
    }
}
