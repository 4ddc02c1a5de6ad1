/*
 * Extends the list-task row with a receiver id and two note names, read from the
 * listTaskWithReceiver URI. Its projection repeats ListTask's 29 columns and appends three more.
 * That lets ListTask.restore read positions 0 to 28 unchanged before this class reads 29 to 31.
 * The static URIs, projection and restoreContentWithId hide ListTask's, so callers must name this
 * class to get them.
 */
package com.velberia.lighting.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ListTaskWithReceiver extends ListTask {
    public interface Columns extends ListTask.Columns {
        String RECEIVER_ID = "receiverId";
        String NOTE_NAME = "note_name";
        String PHONE_NOTE_NAME = "phone_note_name";
    }

    public static Uri CONTENT_URI = Uri
            .parse(BasicContent.BASE_CONTENT_URI
                    + "/listTaskWithReceiver");
    public static Uri SINGLE_URI = Uri.parse(BasicContent.BASE_CONTENT_URI
            + "/listTaskWithReceiver/single");
    public static String VIEW_NAME = "listTaskWithReceiver";

    /**
     * Same value as RECEIVER_ID_INDEX: the first column beyond ListTask's positions 0 to 28.
     */
    public static final int INDEX_BASE = 29;

    public static final int RECEIVER_ID_INDEX = 29;

    public static final int NOTE_NAME_INDEX = 30;
    public static final int PHONE_NOTE_NAME_INDEX = 31;

    public long mReceiverId;
    public String mNoteName;
    public String mPhoneNoteName;

    public static final String[] CONTENT_PROJECTION = { "_id",
            "server_id", "creator", "title",
            "content", "reminder_time", "version",
            "status", "repeat", "create_time",
            "sync_flag", "owner", "attachment_count",
            "type", "emergency", "calendar_type",
            "unread_mark", "end_time", "complete_time",
            "sound_id", "last_update_time", "notify_type",
            "parent_id", "localParentId", Columns.RECEIVER_COUNT,
            Columns.REMIND_COUNT, Columns.REPLY, Columns.LAST_REMIND_TIME,
            Columns.R_USER_ID, Columns.RECEIVER_ID,
            Columns.NOTE_NAME,Columns.PHONE_NOTE_NAME};

    /**
     * Positions 0 to 31 in order, one per entry of CONTENT_PROJECTION.
     */
    public static final int[] ID_INDEX_PROJECTION = { 0,
            1, 2, 3, 4,
            5, 6, 7, 8,
            9, 10, 11,
            12, 13, 14,
            15, 16, 17,
            18, 19, 20,
            21, 22, 23,
            ListTask.RECEIVER_COUNT_INDEX, ListTask.REMIND_COUNT_INDEX, ListTask.REPLY_INDEX,
            ListTask.LAST_REMIND_TIME_INDEX, ListTask.R_USER_ID_INDEX, RECEIVER_ID_INDEX, NOTE_NAME_INDEX,
            PHONE_NOTE_NAME_INDEX };

    public ListTaskWithReceiver() {
        // Runs after ListTask's constructor has set mBaseUri to ListTask's URI, so this assignment
        // is what makes delete target the receiver URI.
        mBaseUri = CONTENT_URI;
    }

    @Override
    public void restore(Cursor cursor) {
        super.restore(cursor);
        // Only valid for cursors built with this class's projection; ListTask's 29-column
        // projection has no position 29.
        mReceiverId = cursor.getLong(RECEIVER_ID_INDEX);
        mNoteName = cursor.getString(NOTE_NAME_INDEX);
        mPhoneNoteName = cursor.getString(PHONE_NOTE_NAME_INDEX);
    }

    public static ListTaskWithReceiver restoreContentWithId(Context context, long id) {
        return BasicContent.restoreContentWithId(context, ListTaskWithReceiver.class,
                CONTENT_URI, CONTENT_PROJECTION, id);
    }

    @Override
    public int delete(Context context) {
        int ret = delete(context, mBaseUri, mId);
        return ret;
    }

}
