package com.velberia.lighting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

/**
 * Reminder and reply state for one task, one sender and one owner. It is looked up by all three
 * together.
 */
public class Notify extends BasicContent {
    private static final String TAG = "Notify";

    public static String TABLE_NAME = "notify";

    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI
            + "/" + TABLE_NAME);

    public static final int ID_INDEX = 0;
    public static final int TASK_ID_INDEX = 1;
    public static final int FROM_USER_INDEX = 2;
    public static final int TO_USER_INDEX = 3;
    public static final int REMIND_COUNT_INDEX = 4;
    public static final int LAST_REMIND_TIME_INDEX = 5;
    public static final int REPLY_INDEX = 6;
    public static final int LAST_REPLY_TIME_INDEX = 7;
    public static final int OWNER_INDEX = 8;

    public static final String[] CONTENT_PROJECTION = { Columns.ID,
            Columns.TASK_ID, Columns.FROM_USER, Columns.TO_USER,
            Columns.REMIND_COUNT, Columns.LAST_REMIND_TIME, Columns.REPLY,
            Columns.LAST_REPLY_TIME, Columns.OWNER };

    public interface Columns {
        String ID = "_id";
        String TASK_ID = "task_id";
        String FROM_USER = "from_user";
        String TO_USER = "to_user";
        String REMIND_COUNT = "remind_count";
        String LAST_REMIND_TIME = "last_remind_time";
        String REPLY = "reply";
        String LAST_REPLY_TIME = "last_reply_time";
        String OWNER = "owner";
    }

    /**
     * Incoming notifyType strings must equal these names exactly, because valueOf is
     * case-sensitive. Unknown names are logged and the event is dropped.
     */
    public enum NOTIFY_EVENT_TYPE {
        NEW_TASK, REMIND, TASK_MODIFY, STATUS_CHANGE, NO_RESPONSE_RECEIVED, TASK_COMPLETE, RESPONSE, REPLY
    }

    @SerializedName("task_id")
    public String mTaskId;

    @SerializedName("from_user")
    public String mFromUser;

    @SerializedName("to_user")
    public String mToUser;

    @SerializedName("remind_count")
    public int mRemindCount;

    @SerializedName("last_remind_time")
    public long mLastRemindTime;

    @SerializedName("reply")
    public int mReply;

    @SerializedName("last_reply_time")
    public long mLastReplyTime;

    @SerializedName("owner")
    public String mOwner;

    @Override
    public ContentValues toContentValues() {
        ContentValues value = new ContentValues();
        value.put(Columns.TASK_ID, mTaskId);
        value.put(Columns.FROM_USER, mFromUser);
        value.put(Columns.TO_USER, mToUser);
        value.put(Columns.REMIND_COUNT, mRemindCount);
        value.put(Columns.LAST_REMIND_TIME, mLastRemindTime);
        value.put(Columns.REPLY, mReply);
        value.put(Columns.LAST_REPLY_TIME, mLastReplyTime);
        value.put(Columns.OWNER, mOwner);
        return value;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getInt(ID_INDEX);
        mTaskId = cursor.getString(TASK_ID_INDEX);
        mFromUser = cursor.getString(FROM_USER_INDEX);
        mToUser = cursor.getString(TO_USER_INDEX);
        mRemindCount = cursor.getInt(REMIND_COUNT_INDEX);
        mLastRemindTime = cursor.getLong(LAST_REMIND_TIME_INDEX);
        mReply = cursor.getInt(REPLY_INDEX);
        mLastReplyTime = cursor.getLong(LAST_REPLY_TIME_INDEX);
        mOwner = cursor.getString(OWNER_INDEX);
    }

    public Notify() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * serverId is matched against the task_id column. Returns the first matching row or null, and
     * any cursor that was obtained is always closed.
     */
    public static Notify restoreContentWithServerId(Context context,
            String serverId, String fromUser, String owner) {
        Notify notify = null;
        String selection = Columns.TASK_ID + " = ? and " + Columns.FROM_USER
                + " =? and " + Columns.OWNER + " = ?";
        String[] selectionArg = { serverId, fromUser, owner };
        Cursor c = context.getContentResolver().query(CONTENT_URI,
                CONTENT_PROJECTION, selection, selectionArg, null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    notify = new Notify();
                    notify.restore(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return notify;
    }

    /**
     * For every known event type, comments are downloaded when a user id is stored and the task id
     * is present. Nothing else is changed here.
     */
    public static void notifyCommentList(Context context, String taskServerId,
            String notifyType) {
        String userId = MailPrefs.get(context).getLatestUserServerID();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(taskServerId)) {
            LogUtils.w(TAG, "Invalid user");
            return;
        }

        NOTIFY_EVENT_TYPE eventType;
        try {
            eventType = NOTIFY_EVENT_TYPE.valueOf(notifyType);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unknown notifyType:" + notifyType);
            return;
        }
        switch (eventType) {
        case RESPONSE:
        case NEW_TASK:
        case REMIND:
        case REPLY:
        case NO_RESPONSE_RECEIVED:
        case TASK_MODIFY:
        case TASK_COMPLETE:
        case STATUS_CHANGE:
            try {
                // Accepts only a decimal long such as "1024". Text like "abc" throws
                // NumberFormatException, which is logged, and no download is started.
                long taskServerIdLong = Long.valueOf(taskServerId);
                CommonUtil.downloadComment(context, taskServerIdLong);
            } catch (NumberFormatException e) {
                LogUtils.w(TAG, e.getMessage());
            }
        default:
            break;
        }

    }

    /**
     * Applies one push event to the Notify row for this task and sender, creating that row if
     * needed. All four arguments must be non-empty, and notifyType must be a known event name.
     */
    public static void onNotifyTask(Context context, String taskServerId,
            String fromUser, String notifyType) {
        String userId = MailPrefs.get(context).getLatestUserServerID();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(taskServerId)
                || TextUtils.isEmpty(fromUser)
                || TextUtils.isEmpty(notifyType)) {
            return;
        }

        NOTIFY_EVENT_TYPE eventType;
        try {
            eventType = NOTIFY_EVENT_TYPE.valueOf(notifyType);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unknown notifyType:" + notifyType);
            return;
        }

        Notify notify;

        notify = Notify.restoreContentWithServerId(context, taskServerId,
                fromUser, userId);
        // A new record uses the current user as both owner and receiver. It is stored only by the
        // save at the end.
        if (notify == null) {
            notify = new Notify();
            notify.mTaskId = taskServerId;
            notify.mFromUser = fromUser;
            notify.mOwner = userId;
            notify.mToUser = userId;
        }

        boolean toUpdateView = false;
        // notify is not null and save notify;
        switch (eventType) {
        // 催了，或者再次催一次的时候，set回应0，更新最后催时间，并累加催的次数
        case REMIND:
            notify.mRemindCount++;
            notify.mReply = 0;
            notify.mLastRemindTime = System.currentTimeMillis();
            toUpdateView = true;
            break;
        // 回应了，将催的次数置0，设置回应为1，更新最后回应时间
        case REPLY:
            notify.mRemindCount = 0;
            notify.mReply = 1;
            notify.mLastReplyTime = System.currentTimeMillis();
            toUpdateView = true;
            break;
        // Changes no counters and does not mark the task unread.
        case RESPONSE:
            // 用户回应时，要取消读秒的提示框
            Task task = Task.restoreContentWithServerId(context, taskServerId);
            NotificationUtils.cancelUrgeAlarmService(context, task);
            break;
        case NEW_TASK:
        case TASK_MODIFY:
        case STATUS_CHANGE:
            toUpdateView = true;
            break;
        default:
            break;
        }

        // Only REMIND, REPLY, NEW_TASK, TASK_MODIFY and STATUS_CHANGE mark the task unread. A task
        // that is not stored locally is skipped.
        if (toUpdateView) {
            Task task = Task.restoreContentWithServerId(context, taskServerId);
            if (task != null) {
                task.mUnreadMark = 1;
                task.saveOrUpdate(context);
            }
        }
        // Runs for every known event type, including ones that changed nothing. So the first event
        // from a sender always creates the row.
        notify.saveOrUpdate(context, notify.toContentValues());
    }
}
