/*
 * Maps rows of the task_user table, reached through CONTENT_URI, to TaskUser objects that tie a
 * task id to a user id or a contact string, together with a reminder count, a reply flag and a
 * last reminder time. toContentValues and restore are the two directions of that mapping. restore
 * reads by the fixed positions of CONTENT_PROJECTION, so any cursor handed to it must come from a
 * query with that projection. The static helpers build selections on task_id, user_id and
 * temp_user and run them through the context's ContentResolver. Queries turn each returned row
 * into a new TaskUser through restore, and Gson annotations give the fields JSON names that differ
 * from the column names.
 */
package com.velberia.lighting.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * table task_user
 */
public class TaskUser extends BasicContent {
    private static final String TAG = "TaskUser";
    /**
     * Address of the table under the provider's base URI; the default constructor stores it as
     * mBaseUri, and every query, update and delete in this class targets it.
     */
    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/task_user");
    public static String TABLE_NAME = "task_user";
    /**
     * The order of this array fixes the *_INDEX constants below, because restore reads by
     * position; adding or reordering a column means renumbering those constants to match.
     */
    public static final String[] CONTENT_PROJECTION = {/* 0 */TaskUser.Columns.ID,
            /* 1 */TaskUser.Columns.TASK_ID,
            /* 2 */TaskUser.Columns.USER_ID,
            /* 3 */TaskUser.Columns.TEMP_USER,
            /* 4 */TaskUser.Columns.URGE_COUNT,
            /* 5 */TaskUser.Columns.REPLAY,
            /* 6 */TaskUser.Columns.LAST_URGE_TIME};

    public static final int ID_INDEX = 0;
    public static final int TASK_ID_INDEX = 1;
    public static final int USER_ID_INDEX = 2;
    public static final int TEMP_USER_INDEX = 3;
    public static final int URGE_COUNT_INDEX = 4;
    public static final int REPLAY_INDEX = 5;
    public static final int LAST_URGE_TIME_INDEX = 6;

    public long mTaskId;
    @SerializedName("user_id")
    public String mUserId;
    /**
     * Written to the temp_user column, not to a column named contact; the contact argument of
     * getTaskUsers is matched against that column.
     */
    @SerializedName("contact")
    public String mContact;
    /**
     * JSON remind_count maps to the urge_count column; confirmRemindByTaskIdAndUserID sets it back
     * to 0.
     */
    @SerializedName("remind_count")
    public int mRemindCount;
    /**
     * Reply flag kept in the reply column; confirmRemindByTaskIdAndUserID sets it to 1.
     */
    @SerializedName("reply")
    public int mReply;
    @SerializedName("last_remind_time")
    public long mLastRemindTime;

    /**
     * Points the inherited mBaseUri at this table so the base-class operations act on task_user
     * rows.
     */
    public TaskUser() {
        mBaseUri = CONTENT_URI;
    }

    public interface Columns {
        public static final String ID = "_id";
        public static final String TASK_ID = "task_id";
        public static final String USER_ID = "user_id";
        public static final String TEMP_USER = "temp_user";
        public static final String URGE_COUNT = "urge_count";
        /**
         * The constant is named REPLAY, but the column it names is reply, the same key Gson uses
         * for mReply.
         */
        public static final String REPLAY = "reply";
        public static final String LAST_URGE_TIME = "last_urge_time";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Columns.TASK_ID, mTaskId);
        values.put(Columns.USER_ID, mUserId);
        values.put(Columns.TEMP_USER, mContact);
        values.put(Columns.URGE_COUNT, mRemindCount);
        values.put(Columns.REPLAY, mReply);
        values.put(Columns.LAST_URGE_TIME, mLastRemindTime);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getInt(ID_INDEX);
        mTaskId = cursor.getLong(TASK_ID_INDEX);
        mUserId = cursor.getString(USER_ID_INDEX);
        mContact = cursor.getString(TEMP_USER_INDEX);
        mRemindCount = cursor.getInt(URGE_COUNT_INDEX);
        mReply = cursor.getInt(REPLAY_INDEX);
        mLastRemindTime = cursor.getLong(LAST_URGE_TIME_INDEX);
    }

    /**
     * The selection is concatenated as task_user._id=<id>, qualified with the table name, and no
     * bound arguments are used; the method returns the resolver's count of deleted rows.
     */
    public static int deleteById(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(CONTENT_URI, TABLE_NAME + "." + Columns.ID + "=" + String.valueOf(id),
                null);
    }

    /**
     * Removes every user row of one task; for example, taskId 7 gives the selection task_id=7.
     */
    public static int deleteByTaskId(Context context, long taskId) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(CONTENT_URI, Columns.TASK_ID + "=" + String.valueOf(taskId), null);
    }

    /**
     * Removes only the rows that pair this task with this user, with both values passed as bound
     * arguments.
     */
    public static int deleteByTaskIdAndUserId(Context context, long taskId, String userId) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(CONTENT_URI, Columns.TASK_ID + "=? and " + Columns.USER_ID + "=?",
                new String[] {
                        String.valueOf(taskId), userId
                });
    }

    /**
     * Returns null when context is null, taskId is negative or the query gives no cursor; a task
     * with no rows gives an empty list, not null.
     */
    public static ArrayList<TaskUser> getAllTaskUserByTaskId(Context context, long taskId) {
        if (context == null || taskId < 0) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, CONTENT_PROJECTION, Columns.TASK_ID
                + "=?", new String[] {
                String.valueOf(taskId)
        }, null);
        if (cursor != null) {
            ArrayList<TaskUser> taskUsers = new ArrayList<TaskUser>();
            while (cursor.moveToNext()) {
                TaskUser obj = new TaskUser();
                obj.restore(cursor);

                taskUsers.add(obj);
            }
            cursor.close();

            return taskUsers;
        }

        return null;
    }

    /**
     * Stamps last_urge_time with the given time on every row of the task and returns how many rows
     * were updated; urge_count is left unchanged.
     */
    public static int remindAllUserByTaskId(Context context, long taskId, long time) {
        ContentValues values = new ContentValues();
        values.put(Columns.LAST_URGE_TIME, time);

        ContentResolver resolver = context.getContentResolver();
        return resolver.update(CONTENT_URI, values, Columns.TASK_ID + "=?", new String[] {
                String.valueOf(taskId)
        });
    }

    /**
     * when a user confirm the task, update the database
     * 
     * @param context
     * @param userSID
     * @param TaskID
     * @return
     */
    public static int confirmRemindByTaskIdAndUserID(Context context, String userSID, long TaskID) {
        // One update marks the user as replied and clears the reminder count, limited to the rows
        // matching both this task id and this user id.
        ContentValues args = new ContentValues();
        args.put(Columns.REPLAY, 1);
        args.put(Columns.URGE_COUNT, 0);

        ContentResolver resolver = context.getContentResolver();
        return resolver.update(CONTENT_URI, args, Columns.TASK_ID + "=? AND " + Columns.USER_ID
                + "=?", new String[] {
                String.valueOf(TaskID), userSID
        });
    }

    /**
     * Only -1 is refused as a task id, so other negative values still run the query. Returns null
     * only for a null context or -1; in every other case it returns a list, which may be empty.
     */
    public static List<TaskUser> getTaskUsers(Context context, long taskId) {
        List<TaskUser> taskUsers = null;
        if (context == null || taskId == -1l) {
            return taskUsers;
        }

        taskUsers = Lists.newArrayList();
        Cursor cursor = context.getContentResolver().query(
                CONTENT_URI,
                CONTENT_PROJECTION,
                Columns.TASK_ID + "=?",
                new String[] {
                    String.valueOf(taskId)
                }, null);

        if (cursor != null) {
            // The finally block closes the cursor whether the loop completes or restore throws;
            // the exception is only printed, and the rows read before it stay in the list.
            try {
                while (cursor.moveToNext()) {
                    TaskUser tu = new TaskUser();
                    tu.restore(cursor);

                    taskUsers.add(tu);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                cursor = null;
            }
        }

        return taskUsers;
    }

    /**
     * Matches rows of one task by contact, by user id, or by either one when both are given; if
     * both are empty, or context is null, it returns an empty list without querying.
     */
    public static List<TaskUser> getTaskUsers(Context context, String contact, String userId,
            long taskId) {
        List<TaskUser> taskUsers = Lists.newArrayList();

        if (context == null
                || (TextUtils.isEmpty(contact) && TextUtils.isEmpty(userId))) {
            return taskUsers;
        }

        String where;
        String[] args;

        // Example: contact "c", userId "u" and taskId 5 give (temp_user=? or user_id=?) and
        // task_id=? with args {c, u, 5}; with userId empty it becomes temp_user=? and task_id=?
        // with {c, 5}.
        if (!TextUtils.isEmpty(contact) && !TextUtils.isEmpty(userId)) {
            where = "(" + Columns.TEMP_USER + "=? or " + Columns.USER_ID + "=?) and "
                    + Columns.TASK_ID + "=? ";
            args = new String[] {
                    contact, userId, String.valueOf(taskId)
            };
        } else if (!TextUtils.isEmpty(contact)) {
            where = Columns.TEMP_USER + "=? and " + Columns.TASK_ID + "=? ";
            args = new String[] {
                    contact, String.valueOf(taskId)
            };
        } else {
            where = Columns.USER_ID + "=? and " + Columns.TASK_ID + "=? ";
            args = new String[] {
                    userId, String.valueOf(taskId)
            };
        }

        Cursor cursor = context.getContentResolver().query(
                CONTENT_URI,
                CONTENT_PROJECTION,
                where,
                args, null);

        if (cursor != null) {
            // As in the other getTaskUsers, a failure while reading keeps the partial list and the
            // cursor is still closed in finally.
            try {
                while (cursor.moveToNext()) {
                    TaskUser tu = new TaskUser();
                    tu.restore(cursor);

                    taskUsers.add(tu);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                cursor = null;
            }
        }

        return taskUsers;
    }

    /**
     * add a taskuser by values to database
     *
     * @param context
     * @param values
     */
    public static void insertTaskUsers(Context context, ContentValues values) {
        // A null or empty values set is logged and dropped; context itself is not checked, so it
        // must be non-null for the insert to run.
        if (values == null || values.size() == 0) {
            LogUtils.w(TAG,
                    "Invalid context or task user value!");
            return;
        }
        context.getContentResolver().insert(CONTENT_URI, values);
    }

    /**
     * Instance method that forwards to the base-class lookup by id, supplying this table's URI,
     * projection and class; the long argument is passed on as that id.
     */
    public TaskUser restoreContentWithID(Context context, long userId) {
        return restoreContentWithId(context, TaskUser.class, CONTENT_URI, CONTENT_PROJECTION, userId);
    }
}
