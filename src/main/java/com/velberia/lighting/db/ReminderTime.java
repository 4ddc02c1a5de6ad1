/*
 * Stores reminder timestamps for a task in the reminder_time table, one row per time, and lets
 * them be passed between components as a Parcelable. toContentValues and restore follow the column
 * order of CONTENT_PROJECTION. The parcel constructor reads fields in the same order that
 * writeToParcel writes them. The static helpers either read all of a task's times in ascending
 * order or delete them all.
 */
package com.velberia.lighting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Lists;

import java.util.List;

public class ReminderTime extends BasicContent implements Parcelable {

    /**
     * Positions of each column in CONTENT_PROJECTION, used by restore.
     */
    public static final int ID_INDEX = 0;
    public static final int TASK_ID_INDEX = 1;
    public static final int REMINDER_TIME_INDEX = 2;
    public static final int TIME_FLAG_INDEX = 3;

    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/reminder_time");
    public static String TABLE_NAME = "reminder_time";

    public interface Columns {
        public static final String ID = "_id";
        public static final String TASK_ID = "taskId";
        public static final String REMINDER_TIME = "remindeTime";
        public static final String TIME_FLAG = "time_flag";
    }

    public static final String[] CONTENT_PROJECTION = {
            Columns.ID,
            Columns.TASK_ID,
            Columns.REMINDER_TIME,
            Columns.TIME_FLAG,
    };

    public long mTaskId;
    public long mReminderTime;
    public int mTimeFlag;

    public ReminderTime() {

    }

    @Override
    public ContentValues toContentValues() {
        // Only the task id, time and flag are written; _id is left out.
        ContentValues values = new ContentValues();
        values.put(Columns.TASK_ID, mTaskId);
        values.put(Columns.REMINDER_TIME, mReminderTime);
        values.put(Columns.TIME_FLAG, mTimeFlag);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(ID_INDEX);
        mTaskId = cursor.getLong(TASK_ID_INDEX);
        mReminderTime = cursor.getLong(REMINDER_TIME_INDEX);
        mTimeFlag = cursor.getInt(TIME_FLAG_INDEX);

    }

    /**
     * Reads the task id, time and flag in the exact order writeToParcel writes them; the row id is
     * not parcelled, so the copy keeps its default value.
     */
    protected ReminderTime(Parcel in) {
        mTaskId = in.readLong();
        mReminderTime = in.readLong();
        mTimeFlag = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTaskId);
        dest.writeLong(mReminderTime);
        dest.writeInt(mTimeFlag);
    }

    public static final Parcelable.Creator<ReminderTime> CREATOR = new Parcelable.Creator<ReminderTime>() {
        @Override
        public ReminderTime createFromParcel(Parcel in) {
            return new ReminderTime(in);
        }

        @Override
        public ReminderTime[] newArray(int size) {
            return new ReminderTime[size];
        }
    };

    /**
     * Returns only the time values for the task, sorted ascending. The result is an empty list,
     * never null, when nothing matches or the cursor is null, and the cursor is closed even if
     * restore throws.
     */
    public static List<Long> restoreAllReminderByTaskId(Context context, long taskId) {
        List<Long> reminderTimes = Lists.newArrayList();
        Cursor c = context.getContentResolver().query(
                ReminderTime.CONTENT_URI, ReminderTime.CONTENT_PROJECTION,
                ReminderTime.Columns.TASK_ID + " = ? ", new String[]{String.valueOf(taskId)}, ReminderTime.Columns.REMINDER_TIME + " ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ReminderTime rt = new ReminderTime();
                    rt.restore(c);
                    reminderTimes.add(rt.mReminderTime);
                }
            } finally {
                c.close();
            }
        }
        return reminderTimes;
    }

    public static void deleteAllReminderTimeByTaskId(Context context, long taskId) {
        // Skipped for a null context or a task id of -1; otherwise every reminder row of that task
        // is removed.
        if(context != null && taskId != -1) {
            context.getContentResolver().delete(
                    ReminderTime.CONTENT_URI,
                    ReminderTime.Columns.TASK_ID + " = ? ",
                    new String[]{String.valueOf(taskId)});
        }
    }
}
