/*
 * Links tasks to event ids in the task_event table, one row per pair, and can be passed between
 * components as a Parcelable. restore reads columns by their positions in CONTENT_PROJECTION, and
 * the parcel constructor reads the two ids in the order that writeToParcel writes them. The static
 * helpers either list a task's event ids in ascending order or delete all of that task's links.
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

public class TaskEvent extends BasicContent implements Parcelable{
  public static final int ID_INDEX = 0;
  public static final int TASK_ID_INDEX = 1;
  public static final int EVENT_ID_INDEX = 2;

  public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/task_event");
  public static String TABLE_NAME = "task_event";

  public interface Columns {
    public static final String ID = "_id";
    public static final String TASK_ID = "taskId";
    public static final String EVENT_ID = "eventId";
  }

  public static final String[] CONTENT_PROJECTION = {
      Columns.ID,
      Columns.TASK_ID,
      Columns.EVENT_ID,
  };

  public long mTaskId;
  public long mEventId;

  public TaskEvent() {

  }

  @Override
  public ContentValues toContentValues() {
    // Only the two ids are written; _id is left out.
    ContentValues values = new ContentValues();
    values.put(Columns.TASK_ID, mTaskId);
    values.put(Columns.EVENT_ID, mEventId);
    return values;
  }

  @Override
  public void restore(Cursor cursor) {
    mId = cursor.getLong(ID_INDEX);
    mTaskId = cursor.getLong(TASK_ID_INDEX);
    mEventId = cursor.getLong(EVENT_ID_INDEX);
  }

  /**
   * Reads the task id and then the event id, matching writeToParcel; mId is not carried across.
   */
  protected TaskEvent(Parcel in) {
    mTaskId = in.readLong();
    mEventId = in.readLong();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(mTaskId);
    dest.writeLong(mEventId);
  }

  public static final Creator<TaskEvent> CREATOR = new Creator<TaskEvent>() {
    @Override
    public TaskEvent createFromParcel(Parcel in) {
      return new TaskEvent(in);
    }

    @Override
    public TaskEvent[] newArray(int size) {
      return new TaskEvent[size];
    }
  };

  /**
   * Returns only the event ids linked to the task, sorted ascending. The result is an empty list,
   * never null, when none match or the cursor is null, and the cursor is closed in the finally
   * block.
   */
  public static List<Long> restoreAllEventsByTaskId(Context context, long taskId) {
    List<Long> events = Lists.newArrayList();
    Cursor c = context.getContentResolver().query(
            TaskEvent.CONTENT_URI, TaskEvent.CONTENT_PROJECTION,
            TaskEvent.Columns.TASK_ID + " = ? ", new String[]{String.valueOf(taskId)}, TaskEvent.Columns.EVENT_ID + " ASC");
    if (c != null) {
      try {
        while (c.moveToNext()) {
          TaskEvent rt = new TaskEvent();
          rt.restore(c);
          events.add(rt.mEventId);
        }
      } finally {
        c.close();
      }
    }
    return events;
  }

  public static void deleteAllEventsByTaskId(Context context, long taskId) {
    // Does nothing for a null context or a task id of -1; otherwise removes every link row of that
    // task.
    if(context != null && taskId != -1) {
      context.getContentResolver().delete(
              TaskEvent.CONTENT_URI,
              TaskEvent.Columns.TASK_ID + " = ? ",
              new String[]{String.valueOf(taskId)});
    }
  }
}
