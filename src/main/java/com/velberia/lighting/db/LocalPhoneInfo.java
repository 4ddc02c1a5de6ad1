/*
 * Holds one entry of the local_pb table: a phone number with its name, note name, server id and
 * last update time. The fields convert to ContentValues for writing and restore from a cursor for
 * reading. They carry Gson names equal to the column names, so JSON keys and table columns match.
 * restoreContentWithPhoneNumber is the lookup by number, built on restore.
 */
package com.velberia.lighting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

public class LocalPhoneInfo extends BasicContent {

    public interface Columns {
        String ID = "_id";
        String PHONE = "phone";
        String NAME = "name";
        String SERVER_ID = "server_id";
        String LAST_UPDATE_TIME = "last_update_time";
        String NOTE_NAME = "note_name";
    }

    public static final int ID_INDEX = 0;
    public static final int PHONE_INDEX = 1;
    public static final int NAME_INDEX = 2;
    /**
     * Indices follow CONTENT_PROJECTION, not the Columns declaration order: note_name is fourth in
     * the projection though last in Columns.
     */
    public static final int NOTE_NAME_INDEX = 3;
    public static final int SERVER_ID_INDEX = 4;
    public static final int LAST_UPDATE_TIME_INDEX = 5;
    public static Uri CONTENT_URI = Uri
            .parse(BasicContent.BASE_CONTENT_URI + "/local_pb");
    public static String TABLE_NAME = "local_pb";

    public static final String[] CONTENT_PROJECTION = { Columns.ID,
            Columns.PHONE, Columns.NAME, Columns.NOTE_NAME, Columns.SERVER_ID,
            Columns.LAST_UPDATE_TIME };

    @SerializedName("phone")
    public String mPhone;

    @SerializedName("name")
    public String mName;

    @SerializedName("note_name")
    public String mNoteName;

    @SerializedName("server_id")
    public String mServerId;

    @SerializedName("last_update_time")
    public long lastUpdateTime;

    @Override
    public ContentValues toContentValues() {
        ContentValues value = new ContentValues();
        // Includes _id, so the row id held in mId is written along with the data columns.
        value.put(Columns.ID, mId);
        value.put(Columns.PHONE, mPhone);
        value.put(Columns.NAME, mName);
        value.put(Columns.NOTE_NAME, mNoteName);
        value.put(Columns.SERVER_ID, mServerId);
        value.put(Columns.LAST_UPDATE_TIME, lastUpdateTime);
        return value;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(ID_INDEX);
        mPhone = cursor.getString(PHONE_INDEX);
        mName = cursor.getString(NAME_INDEX);
        mNoteName = cursor.getString(NOTE_NAME_INDEX);
        mServerId = cursor.getString(SERVER_ID_INDEX);
        lastUpdateTime = cursor.getLong(LAST_UPDATE_TIME_INDEX);
    }

    public static LocalPhoneInfo restoreContentWithPhoneNumber(Context context, String phone) {
        LocalPhoneInfo info = null;
        // Exact match on the phone column, with the number passed as a bound argument rather than
        // placed into the SQL text.
        Cursor c = context.getContentResolver().query(CONTENT_URI,
                CONTENT_PROJECTION, Columns.PHONE + "= ? ", new String[] {
                        phone }, null);
        // When several rows share the number, only the first row the cursor returns is used; with
        // no rows or a null cursor the result stays null.
        if (c != null && c.getCount() > 0) {
            info = new LocalPhoneInfo();
            c.moveToFirst();
            info.restore(c);
            c.close();
        } else if (c != null) {
            c.close();
        }
        return info;
    }

    @Override
    public Uri save(Context context, Uri uri) {
        return super.save(context, uri);
    }

    public LocalPhoneInfo() {
        mBaseUri = CONTENT_URI;
    }

}
