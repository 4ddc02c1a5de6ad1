/*
 * Maps a list-task row onto a Task subclass that adds receiver count, remind count, reply, last
 * remind time and a user id. CONTENT_PROJECTION fixes the column order. restore relies on that
 * order: it first hands the cursor to Task's restore, then reads the five extra columns at
 * positions 24 to 28. The same values cross process boundaries through writeToParcel and the
 * Parcel constructor, which must read in the exact order written. TaskCursorLoader queries with
 * this projection so its cursors suit restore.
 */
package com.velberia.lighting.db;

import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ListTask extends Task implements Parcelable {
    public interface Columns extends Task.Columns {
        String RECEIVER_COUNT = "receiver_count";
        String REMIND_COUNT = "remind_count";
        String REPLY = "reply";
        String LAST_REMIND_TIME = "last_remind_time";
        String R_USER_ID = "r_user_id";
    }

    public static Uri CONTENT_URI = Uri
            .parse(BasicContent.BASE_CONTENT_URI + "/listTask");
    public static Uri SINGLE_URI = Uri.parse(BasicContent.BASE_CONTENT_URI
            + "/listTask/single");
    public static String VIEW_NAME = "list_task_view";

    /**
     * Equals the position of localParentId, the last column before this class's own columns start
     * at 24.
     */
    public static final int INDEX_BASE = 23;

    public static final int RECEIVER_COUNT_INDEX = 24;
    public static final int REMIND_COUNT_INDEX = 25;
    public static final int REPLY_INDEX = 26;
    public static final int LAST_REMIND_TIME_INDEX = 27;
    public static final int R_USER_ID_INDEX = 28;

    public int mReceiverCount;
    public int mRemindCount;
    public int mReply;
    public long mLastRemindTime;
    public String rUserId;

    /**
     * Positions here must match the index constants: the 29 names occupy indices 0 to 28, so
     * inserting a column in the middle shifts every index after it.
     */
    public static final String[] CONTENT_PROJECTION = { "_id",
            "server_id", "creator", "title",
            "content", "reminder_time", "version",
            "status", "repeat", "create_time",
            "sync_flag", "owner", "attachment_count",
            "type", "emergency", "calendar_type",
            "unread_mark", "end_time", "complete_time",
            "sound_id", "last_update_time", "notify_type",
            "parent_id", "localParentId", Columns.RECEIVER_COUNT,
            Columns.REMIND_COUNT, Columns.REPLY, Columns.LAST_REMIND_TIME, Columns.R_USER_ID };

    /**
     * Lists each position 0 to 28 in order, one per entry of CONTENT_PROJECTION.
     */
    public static final int[] ID_INDEX_PROJECTION = { 0,
            1, 2, 3, 4,
            5, 6, 7, 8,
            9, 10, 11,
            12, 13, 14,
            15, 16, 17,
            18, 19, 20, 21,
            22, 23, RECEIVER_COUNT_INDEX, REMIND_COUNT_INDEX,
            REPLY_INDEX, LAST_REMIND_TIME_INDEX, R_USER_ID_INDEX };

    public ListTask() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public List<User> getReceivers() {
        // Created lazily, so callers always get a list rather than null and can add to it
        // directly.
        if (mReceivers == null) {
            mReceivers = new ArrayList<User>();
        }
        return mReceivers;
    }

    public static ListTask restoreContentWithId(Context context, long id) {
        return BasicContent.restoreContentWithId(context, ListTask.class,
                CONTENT_URI, CONTENT_PROJECTION, id);
    }

    @Override
    public void restore(Cursor cursor) {
        super.restore(cursor);
        // Read after the superclass so the five extra columns come last, matching positions 24 to
        // 28 of CONTENT_PROJECTION.
        mReceiverCount = cursor.getInt(RECEIVER_COUNT_INDEX);
        mRemindCount = cursor.getInt(REMIND_COUNT_INDEX);
        mReply = cursor.getInt(REPLY_INDEX);
        mLastRemindTime = cursor.getLong(LAST_REMIND_TIME_INDEX);
        rUserId = cursor.getString(R_USER_ID_INDEX);
    }

    @Override
    public int delete(Context context) {
        // Uses mBaseUri rather than CONTENT_URI, so a subclass that sets its own base URI in its
        // constructor deletes through its own URI.
        int ret = delete(context, mBaseUri, mId);
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // These writes must stay in step with the reads in ListTask(Parcel); changing one without
        // the other misreads every later field.
        dest.writeString(mOwner);
        dest.writeInt(mReceiverCount);
        dest.writeInt(mRemindCount);
        dest.writeInt(mReply);
        dest.writeLong(mLastRemindTime);
        dest.writeString(rUserId);
    }

    public ListTask(Parcel in) {
        super(in);
        mOwner = in.readString();
        mReceiverCount = in.readInt();
        mRemindCount = in.readInt();
        mReply = in.readInt();
        mLastRemindTime = in.readLong();
        rUserId = in.readString();
    }

    public static final Parcelable.Creator<ListTask> CREATOR = new Parcelable.Creator<ListTask>() {
        @Override
        public ListTask createFromParcel(Parcel source) {
            return new ListTask(source);
        }

        @Override
        public ListTask[] newArray(int size) {
            return new ListTask[size];
        }
    };

    public static class TaskCursorLoader extends CursorLoader {
        public TaskCursorLoader(Context context) {
            // No selection or sort order, so every list-task row is loaded, with columns in
            // CONTENT_PROJECTION order so restore's indices apply.
            super(context, CONTENT_URI, CONTENT_PROJECTION, null, null, null);
        }

        public TaskCursorLoader(Context context, long itemId) {
            // Appends the id to the path; for example, item 42 queries CONTENT_URI followed by
            // /42.
            super(context, ContentUris.withAppendedId(CONTENT_URI, itemId),
                    CONTENT_PROJECTION, null, null, null);
        }
    }
}
