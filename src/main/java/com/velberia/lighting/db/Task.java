/*
 * Maps one row of the task table of a content provider to a Task object and back, and holds static
 * helpers that query, update and delete task rows through the ContentResolver. A row comes in
 * through restore, which reads a Cursor by column position, so any cursor given to it must be
 * built with CONTENT_PROJECTION. Changes go out through toContentValues, which save and
 * saveOrUpdate use, while Parcelable support moves a Task between components by writing and
 * reading fields in one fixed order. Conference subtasks are tied to their parent through the
 * parent_id column, which the subtask helpers match and delete on.
 */
package com.velberia.lighting.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserInfo;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A task row with its lists of attachments, receivers and reminder times; the public fields are
 * read and written directly by callers, and mId and mBaseUri come from BasicContent.
 */
public class Task extends BasicContent implements Parcelable {
    /** 创建类型: 普通 */
    public static final int NOTIFY_TYPE_NORMAL = 0;
    /** 创建类型: 短信通知 */
    public static final int NOTIFY_TYPE_SMS = 1;
    /** 创建类型: 电话通知 */
    public static final int NOTIFY_TYPE_CALL = 2;
    
    public static Uri CONTENT_URI = Uri.parse(BASE_CONTENT_URI + "/task");
    public static Uri SINGLE_URI = Uri.parse(BASE_CONTENT_URI + "/task/single");

    public static String TABLE_NAME = "task";
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_DONE = 1;
    public static final int STATUS_DONE_PENDING = -1;
    public static final int STATUS_ARCHIVED = 2;

    public static final int UNREAD_MARK_NONE = 0;

    /**
     * Each index is a position in CONTENT_PROJECTION, used by restore to read the cursor.
     */
    public static final int ID_INDEX = 0;
    public static final int SERVER_ID_INDEX = 1;
    public static final int CREATOR_ID_INDEX = 2;
    public static final int TITLE_INDEX = 3;
    public static final int CONTENT_INDEX = 4;
    public static final int REMINDER_TIME_INDEX = 5;
    public static final int VERSION_INDEX = 6;
    public static final int STATUS_INDEX = 7;
    public static final int REPEAT_INDEX = 8;
    public static final int CREATE_TIME_INDEX = 9;
    public static final int SYNC_FLAG_INDEX = 10;
    public static final int OWNER_INDEX = 11;
    public static final int ATTACHMENT_COUNT_INDEX = 12;

    /**
     * These indexes are not declared in numeric order; each still follows its column's position,
     * for example END_TIME_INDEX is 17, between UNREAD_MARK_INDEX 16 and COMPLETE_TIME_INDEX 18.
     */
    public static final int TYPE_INDEX = 13;
    public static final int UNREAD_MARK_INDEX = 16;
    public static final int COMPLETE_TIME_INDEX = 18;
    public static final int SOUND_ID_INDEX = 19;
    public static final int LAST_UPDATE_TIME_INDEX = 20;
    public static final int NOTIFY_TYPE_INDEX = 21;
    public static final int PARENT_ID_INDEX = 22;
    public static final int LOCAL_PARENT_ID_INDEX = 23;

    public static final int EMERGENCY_TYPE_COMMON = 0;
    public static final int EMERGENCY_TYPE_EMERGENCY = 1;
    public static final int EMERGENCY_INDEX = 14;

    public static final int CALENDAR_TYPE_COMMON = 0;
    public static final int CALENDAR_TYPE_LUNAR = 1;
    public static final int CALENDAR_TYPE_INDEX = 15;

    public static final int END_TIME_INDEX = 17;

    public static enum TaskType {
    	TASK_TYPE_COMMON(0), /*普通任务*/ 
    	TASK_TYPE_CARE(1),   /*关怀*/
    	TASK_TYPE_CONFERENCE(2),   /*会议*/
    	TASK_TYPE_SUB_CONFERENCE(3),   /*会议子任务*/
    	TASK_TYPE_CREDIT_CARD(4),   /*信用卡*/
    	TASK_TYPE_BIRTHDAY(5);   /*生日*/
        /**
         * The number stored in the type column and in a parcel; valueOf turns it back into a
         * constant.
         */
        private int value = 0;

        private TaskType(int value) {
            this.value = value;
        }

        /**
         * Any value other than 1 to 5 maps to TASK_TYPE_COMMON, so unknown stored types never
         * throw.
         */
        public static TaskType valueOf(int value) {
        	TaskType taskType = TASK_TYPE_COMMON;
            switch (value) {
                case 1:
                	taskType = TASK_TYPE_CARE;
                    break;
                 case 2:
                	taskType = TASK_TYPE_CONFERENCE;
                    break;
                 case 3:
                	taskType = TASK_TYPE_SUB_CONFERENCE;
                    break;
                 case 4:
                	taskType = TASK_TYPE_CREDIT_CARD;
                    break;
                 case 5:
                 	taskType = TASK_TYPE_BIRTHDAY;
                     break;
                default:
                	taskType = TASK_TYPE_COMMON;
                	break;
                        
            }
            return taskType;
        }

        public int value() {
            return this.value;
        }
    }
    public String mServerId;
    public String mCreator;
    public String mTitle;
    public String mContent;
    public long mRemindTime;
    public int mVersion;
    /**
     * Holds one of the STATUS_* values; finishAllDonePending turns STATUS_DONE_PENDING rows into
     * STATUS_DONE.
     */
    public int mStatus;
    public String mRepeat;
    public long mCreateTime;
    /**
     * Compared with SYNC_DEL by uiDelete; switchUser sets it to 1 on the rows it moves to a new
     * user.
     */
    public int mSyncFlag = 0;
    /**
     * Kept apart from mAttachmentCount: restore fills the count from the row but leaves this list
     * alone, and getAllAttachments loads attachments from their own table.
     */
    public List<Attachment> mAttachments;
    public List<User> mReceivers;
    public String mOwner;
    public int mAttachmentCount;
    public TaskType mType;
    /**
     * Marked transient, so Java serialization skips it; it is also not written to a parcel.
     */
    public transient List<TaskUser> mTaskUser;
    public long mCompleteTime;
    public long mLastUpdateTime;
    /**
     * Carried in a parcel but not stored as a task column; getReminderList reads reminder times
     * from the ReminderTime table instead.
     */
    public List<Long> mReminderTimes;

    public int mEmergency = EMERGENCY_TYPE_COMMON;
    public int mCalendarType = CALENDAR_TYPE_COMMON;
    public int mUnreadMark;
    /**
     * -1 is the default when no end time is set; clearReminderTimes sets it to 0 instead.
     */
    public long mEndTime = -1L;
    /**
     * Written to the database only when above 0, so -1 or 0 never overwrites a stored sound.
     */
    public long mSoundId = -1L;
    public int mNotifyType = NOTIFY_TYPE_NORMAL;
    /** Server id of the conference a subtask belongs to; 0 for other tasks. */
    public long mParentId;
    /** Local _id of the conference a subtask belongs to; 0 for other tasks. */
    public long mLocalParentId;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setEmergency(boolean isEmergency) {
        this.mEmergency = (isEmergency ? EMERGENCY_TYPE_EMERGENCY : EMERGENCY_TYPE_COMMON);
    }

    public boolean isEmergency() {
        return mEmergency == EMERGENCY_TYPE_EMERGENCY;
    }

    public boolean isLunarCalendar() {
        return mCalendarType == CALENDAR_TYPE_LUNAR;
    }

    /**
     * Column names of the task table; LOCAL_PARENT_ID is the camel-case name "localParentId",
     * unlike the others, and queries must use it exactly.
     */
    public interface Columns {
        String ID = BaseColumns._ID;
        String SERVER_ID = "server_id";
        String CREATOR = "creator";
        String TITLE = "title";
        String CONTENT = "content";
        String REMINDER_TIME = "reminder_time";
        String VERSION = "version";
        String STATUS = "status";
        String REPEAT = "repeat";
        String CREATE_TIME = "create_time";
        String SYNC_FLAG = "sync_flag";
        String OWNER = "owner";
        String ATTACHMENT_COUNT = "attachment_count";
        String TYPE = "type";
        String UNREAD_MARK = "unread_mark";
        String SOUND_ID = "sound_id";
        String EMERGENCY = "emergency";
        String CALENDAR_TYPE = "calendar_type";
        String END_TIME = "end_time";
        String COMPLETE_TIME = "complete_time";
        String LAST_UPDATE_TIME = "last_update_time";
        String NOTIFY_TYPE = "notify_type";
        String PARENT_ID = "parent_id";
        String LOCAL_PARENT_ID = "localParentId";
    }

    /**
     * Column order here must equal the *_INDEX constants, 0 through 23, because restore reads by
     * position.
     */
    public static final String[] CONTENT_PROJECTION = {

    BaseColumns._ID, Columns.SERVER_ID, Columns.CREATOR, Columns.TITLE, Columns.CONTENT,
            Columns.REMINDER_TIME, Columns.VERSION, Columns.STATUS, Columns.REPEAT,
            Columns.CREATE_TIME, Columns.SYNC_FLAG, Columns.OWNER, Columns.ATTACHMENT_COUNT,
            Columns.TYPE, Columns.EMERGENCY, Columns.CALENDAR_TYPE, Columns.UNREAD_MARK,
            Columns.END_TIME, Columns.COMPLETE_TIME, Columns.SOUND_ID, Columns.LAST_UPDATE_TIME, Columns.NOTIFY_TYPE,
            Columns.PARENT_ID, Columns.LOCAL_PARENT_ID };

    public static final int[] ID_INDEX_PROJECTION = new int[] { ID_INDEX, SERVER_ID_INDEX,
            CREATOR_ID_INDEX, TITLE_INDEX, CONTENT_INDEX, REMINDER_TIME_INDEX, VERSION_INDEX,
            STATUS_INDEX, REPEAT_INDEX, CREATE_TIME_INDEX, SYNC_FLAG_INDEX, OWNER_INDEX,
            ATTACHMENT_COUNT_INDEX, END_TIME_INDEX, EMERGENCY_INDEX, CALENDAR_TYPE_INDEX, UNREAD_MARK_INDEX, 
            TYPE_INDEX, COMPLETE_TIME_INDEX, SOUND_ID_INDEX, LAST_UPDATE_TIME_INDEX, NOTIFY_TYPE_INDEX,
            PARENT_ID_INDEX, LOCAL_PARENT_ID_INDEX };

    /**
     * Creates the list on first use, so callers and getReceiversCount never see null.
     */
    public List<User> getReceivers() {
        if (mReceivers == null) {
            mReceivers = new ArrayList<User>();
        }

        return mReceivers;
    }
    
    /**
     * Counts receivers not marked for deletion; with three receivers, one of them with mOperation
     * TYPE_OPERATION_DEL, the result is 2.
     */
    public int getReceiversCount() {
        List<User> receivers = getReceivers();
        
        int r_count = receivers.size();
        for (int i = 0; i<receivers.size(); ++i) {
            // 3: 已标记删除的接收人
            if (receivers.get(i).mOperation == User.TYPE_OPERATION_DEL) {
                --r_count;
            }
        }
        
        return r_count;
    }

    /**
     * Resets both times to 0, not to the -1 default that the constructor gives mEndTime.
     */
    public void clearReminderTimes() {
        mReminderTimes = new ArrayList<Long>();
        mRemindTime = 0;
        mEndTime = 0;
    }

    /**
     * Marks each receiver for deletion but keeps it in the list, so getReceiversCount drops to 0
     * while getReceivers still returns every entry.
     */
    public void clearReceivers() {
        List<User> receivers = getReceivers();
        Iterator<User> iterator = receivers.iterator();
        while (iterator.hasNext()) {
            User user = iterator.next();
            user.mOperation = User.TYPE_OPERATION_DEL;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field on one side alone makes every later read take the wrong value.
     */
    public Task(Parcel parcel) {
        this.mId = parcel.readLong();
        this.mBaseUri = Uri.parse(parcel.readString());
        this.mServerId = parcel.readString();
        this.mCreator = parcel.readString();
        this.mTitle = parcel.readString();
        this.mContent = parcel.readString();
        this.mRemindTime = parcel.readLong();
        this.mVersion = parcel.readInt();
        this.mStatus = parcel.readInt();
        this.mRepeat = parcel.readString();
        this.mCreateTime = parcel.readLong();
        this.mSyncFlag = parcel.readInt();
        this.mOwner = parcel.readString();

        // The lists start out null in this constructor, so each is created before readList fills
        // it.
        if (mAttachments == null) {
            mAttachments = new ArrayList<Attachment>();
        }
        mAttachments.clear();
        parcel.readList(mAttachments, getClass().getClassLoader());

        if (mReceivers == null) {
            mReceivers = new ArrayList<User>();
        }
        mReceivers.clear();
        parcel.readList(mReceivers, getClass().getClassLoader());

        this.mAttachmentCount = parcel.readInt();

        if (mReminderTimes == null) {
            mReminderTimes = Lists.newArrayList();
        }
        parcel.readList(mReminderTimes, getClass().getClassLoader());

        // Unknown numbers become TASK_TYPE_COMMON through valueOf.
        this.mType = TaskType.valueOf(parcel.readInt());

        this.mEmergency = parcel.readInt();

        this.mCalendarType = parcel.readInt();
        this.mUnreadMark = parcel.readInt();
        this.mEndTime = parcel.readLong();
        this.mCompleteTime = parcel.readLong();
        this.mSoundId = parcel.readLong();
        this.mLastUpdateTime = parcel.readLong();
        this.mNotifyType = parcel.readInt();
        this.mParentId = parcel.readLong();
        this.mLocalParentId = parcel.readLong();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mBaseUri and mType must be non-null here, since toString and value are called on them
        // directly.
        dest.writeLong(this.mId);
        dest.writeString(this.mBaseUri.toString());
        dest.writeString(this.mServerId);
        dest.writeString(this.mCreator);
        dest.writeString(this.mTitle);
        dest.writeString(this.mContent);
        dest.writeLong(this.mRemindTime);
        dest.writeInt(this.mVersion);
        dest.writeInt(this.mStatus);
        dest.writeString(this.mRepeat);
        dest.writeLong(this.mCreateTime);
        dest.writeInt(this.mSyncFlag);
        dest.writeString(this.mOwner);
        dest.writeList(this.mAttachments);
        dest.writeList(this.mReceivers);
        dest.writeInt(this.mAttachmentCount);
        dest.writeList(this.mReminderTimes);
        dest.writeInt(this.mType.value());

        dest.writeInt(this.mEmergency);
        dest.writeInt(this.mCalendarType);
        dest.writeInt(this.mUnreadMark);
        dest.writeLong(this.mEndTime);
        dest.writeLong(this.mCompleteTime);
        dest.writeLong(this.mSoundId);
        dest.writeLong(this.mLastUpdateTime);
        dest.writeInt(this.mNotifyType);
        dest.writeLong(this.mParentId);
        dest.writeLong(this.mLocalParentId);
    }

    /**
     * Lets Android rebuild a Task, or an array of them, from a parcel.
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {

        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * Points new tasks at CONTENT_URI with the common type and an end time of -1; mId keeps
     * whatever BasicContent gives it.
     */
    public Task() {
        mBaseUri = CONTENT_URI;
        mType = TaskType.TASK_TYPE_COMMON;
        mEndTime = -1L;
    }

    /**
     * Builds values for insert and update without the _id column, so the row id is never changed
     * through these values.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Columns.SERVER_ID, mServerId);
        values.put(Columns.CREATOR, mCreator);
        values.put(Columns.TITLE, mTitle);
        values.put(Columns.CONTENT, mContent);
        values.put(Columns.REMINDER_TIME, mRemindTime);
        values.put(Columns.VERSION, mVersion);
        values.put(Columns.STATUS, mStatus);
        values.put(Columns.REPEAT, mRepeat);
        values.put(Columns.CREATE_TIME, mCreateTime);
        values.put(Columns.SYNC_FLAG, mSyncFlag);
        values.put(Columns.OWNER, mOwner);
        values.put(Columns.ATTACHMENT_COUNT, mAttachmentCount);
        values.put(Columns.TYPE, mType.value());
        values.put(Columns.EMERGENCY, mEmergency);
        values.put(Columns.CALENDAR_TYPE, mCalendarType);
        values.put(Columns.UNREAD_MARK, mUnreadMark);
        values.put(Columns.END_TIME, mEndTime);
        values.put(Columns.COMPLETE_TIME, mCompleteTime);
        // Skipping the column keeps an existing sound id on update when this object has none.
        if (mSoundId > 0) {
            values.put(Columns.SOUND_ID, mSoundId);
        }
        values.put(Columns.LAST_UPDATE_TIME, mLastUpdateTime);
        values.put(Columns.NOTIFY_TYPE, mNotifyType);
        values.put(Columns.PARENT_ID, mParentId);
        values.put(Columns.LOCAL_PARENT_ID, mLocalParentId);
        
        return values;
    }

    /**
     * A null cursor is logged and ignored, leaving every field as it was.
     */
    @Override
    public void restore(Cursor cursor) {
        if (cursor == null) {
            LogUtils.w(LogUtils.TAG, "cursor is null");
            return;
        }
        // The cursor must already be on a row, and its columns must follow CONTENT_PROJECTION,
        // because each field is read by index.
        mId = cursor.getLong(ID_INDEX);
        mServerId = cursor.getString(SERVER_ID_INDEX);
        mCreator = cursor.getString(CREATOR_ID_INDEX);
        mTitle = cursor.getString(TITLE_INDEX);
        mContent = cursor.getString(CONTENT_INDEX);
        mRemindTime = cursor.getLong(REMINDER_TIME_INDEX);

        mVersion = cursor.getInt(VERSION_INDEX);
        mStatus = cursor.getInt(STATUS_INDEX);
        mRepeat = cursor.getString(REPEAT_INDEX);
        mCreateTime = cursor.getLong(CREATE_TIME_INDEX);
        mSyncFlag = cursor.getInt(SYNC_FLAG_INDEX);
        mOwner = cursor.getString(OWNER_INDEX);
        mAttachmentCount = cursor.getInt(ATTACHMENT_COUNT_INDEX);
        mType = TaskType.valueOf(cursor.getInt(TYPE_INDEX));
        mEmergency = cursor.getInt(EMERGENCY_INDEX);
        mCalendarType = cursor.getInt(CALENDAR_TYPE_INDEX);
        mUnreadMark = cursor.getInt(UNREAD_MARK_INDEX);
        mEndTime = cursor.getLong(END_TIME_INDEX);
        mCompleteTime = cursor.getLong(COMPLETE_TIME_INDEX);
        mSoundId = cursor.getLong(SOUND_ID_INDEX);
        mLastUpdateTime = cursor.getLong(LAST_UPDATE_TIME_INDEX);
        mNotifyType = cursor.getInt(NOTIFY_TYPE_INDEX);
        mParentId = cursor.getLong(PARENT_ID_INDEX);
        mLocalParentId = cursor.getLong(LOCAL_PARENT_ID_INDEX);
    }

    /**
     * Copies every stored field from src into des; the attachment, receiver and reminder lists are
     * assigned by reference, so afterwards both tasks share the same list objects.
     */
    public static void copyValue(Task des, Task src) {
        des.mId = src.mId;
        des.mBaseUri = src.mBaseUri;
        des.mServerId = src.mServerId;
        des.mCreator = src.mCreator;
        des.mTitle = src.mTitle;
        des.mContent = src.mContent;
        des.mRemindTime = src.mRemindTime;
        des.mVersion = src.mVersion;
        des.mStatus = src.mStatus;
        des.mRepeat = src.mRepeat;
        des.mCreateTime = src.mCreateTime;
        des.mSyncFlag = src.mSyncFlag;
        des.mAttachments = src.mAttachments;
        des.mReceivers = src.mReceivers;
        des.mOwner = src.mOwner;
        des.mAttachmentCount = src.mAttachmentCount;
        des.mReminderTimes = src.mReminderTimes;
        des.mType = src.mType;
        des.mEndTime = src.mEndTime;
        des.mEmergency = src.mEmergency;
        des.mCalendarType = src.mCalendarType;
        des.mUnreadMark = src.mUnreadMark;
        des.mCompleteTime = src.mCompleteTime;
        // The sound id is copied only when des has none and src has one; des 5 with src 8 stays 5,
        // des -1 with src 8 becomes 8, and des -1 with src 0 stays -1.
        if(des.mSoundId <=0 && src.mSoundId >0) {
            des.mSoundId = src.mSoundId;
        }
        des.mLastUpdateTime = src.mLastUpdateTime;
        des.mNotifyType = src.mNotifyType;
        des.mParentId = src.mParentId;
        des.mLocalParentId = src.mLocalParentId;
    }

    /**
     * Loads the task with this _id through the generic BasicContent loader, using this table's URI
     * and projection.
     */
    public static Task restoreContentWithId(Context context, long taskId) {
        return restoreContentWithId(context, Task.class, Task.CONTENT_URI, Task.CONTENT_PROJECTION,
                taskId);
    }

    public Uri save(Context context) {
        return super.save(context, CONTENT_URI);
    }

    /**
     * Updates when isSaved reports an existing row and inserts otherwise; true means at least one
     * row changed or the insert returned a URI.
     */
    public boolean saveOrUpdate(Context context) {
        boolean ret = false;
        if (isSaved()) {
            ret = update(context, toContentValues()) > 0;
        } else {
            ret = save(context) != null;
        }
        return ret;
    }

    /**
     * Deletes this object's row by mBaseUri and mId and returns the number of rows removed.
     */
    public int delete(Context context) {
        return delete(context, mBaseUri, mId);
    }

    /**
     * Takes a comma-separated list of server ids, each optionally in single quotes, and deletes
     * the matching rows with bound arguments.
     */
    public static void deleteByTaskServerIds(Context context, String sids) {
        if (sids == null) {
            return;
        }
        List<String> args = new ArrayList<String>();
        // For the input "'a1', b2 ,''", the parts become a1, b2 and an empty string, and the empty
        // one is dropped below.
        for (String sid : sids.split(",")) {
            String value = sid.trim();
            // Only a quote at both ends is stripped; a lone quote such as 'x stays part of the
            // value.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            if (!value.isEmpty()) {
                args.add(value);
            }
        }
        // An input with no usable ids makes no delete call, so an empty IN () clause is never
        // sent.
        if (args.isEmpty()) {
            return;
        }
        // One placeholder per id; for a1 and b2 the selection becomes server_id IN (?,?).
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < args.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(CONTENT_URI, Columns.SERVER_ID + " IN (" + placeholders + ")",
                args.toArray(new String[args.size()]));
    }

    /**
     * Counts matching rows by fetching only the _id column; a null cursor gives 0.
     */
    public static int getCount(Context context, String selection, String[] selectionArgs) {
        int result = 0;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, new String[] {
            Columns.ID
        }, selection, selectionArgs, null);
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }

        return result;
    }

    /**
     * Returns null when the query gives no cursor and an empty list when no attachment matches.
     */
    public static ArrayList<Attachment> getAllAttachments(Context context, long taskId) {
        ArrayList<Attachment> attachments = null;

        ContentResolver resolver = context.getContentResolver();
        // Rows whose state column is 1 are left out of the result.
        Cursor cursor = resolver.query(Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION,
                "taskId= ? and state <> 1", new String[] {
                    String.valueOf(taskId)
                }, null);
        if (cursor != null) {
            attachments = new ArrayList<Attachment>();
            while (cursor.moveToNext()) {
                Attachment attachment = new Attachment();
                attachment.restore(cursor);
                attachments.add(attachment);
            }
            cursor.close();
        }
        return attachments;
    }

    /**
     * Moves rows from the old creator to the new user, setting both creator and owner and flagging
     * them for upload; returns the number of rows changed, or 0 when context is null.
     */
    public static int switchUser(Context context, String newUserID, String oldUserId) {
        if (context == null) {
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put(Columns.CREATOR, newUserID);// 当前账号的ID
        values.put(Columns.OWNER, newUserID);
        values.put(Columns.SYNC_FLAG, 1);// 同步上传

        StringBuilder selectWhere = new StringBuilder(Columns.CREATOR);
        String[] selectArgs = null;
        // A null old id matches rows whose creator is NULL and whose version is 0 or more, with no
        // selection arguments.
        if (oldUserId == null) {
            selectWhere.append(" is NULL ");
             selectWhere.append(" and ").append(Columns.VERSION).append(">=0");
        } else {
            selectWhere.append("=?");
            selectArgs = new String[] { oldUserId };
        }
    
        ContentResolver resolver = context.getContentResolver();
        int ret = resolver.update(CONTENT_URI, values, selectWhere.toString(), selectArgs);

        return ret;
    }
    
    /**
     * Returns the first row whose server id equals serverId, or null when none matches.
     */
    public static Task restoreContentWithServerId(Context context, String serverId) {
        // The column is qualified with the table name, task.server_id.
        String selection = "task." + Columns.SERVER_ID + " = ?";
        String[] selectionArgs = {serverId};

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs,
                null);
        // The finally block closes the cursor on both the return path and the fall-through path.
        try {
            if (cursor != null && cursor.moveToNext()) {
                Task task = new Task();
                task.restore(cursor);
                return task;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return null;
    }
    
    /**
     * The conference whose server id is parentId, which is the parent of a subtask; null if none.
     */
    public static Task restoreContentWithParentId(Context context, String parentId) {
        return restoreContentWithServerId(context, parentId);
    }

    /**
     * The subtasks of the conference with this server id; an empty list if it has none.
     */
    public static List<Task> restoreContentWithParentServerId(Context context,
            String parentServerId) {
        // The list is created before the query, so a null cursor or no matching rows still gives
        // an empty list.
        List<Task> tasks = new ArrayList<Task>();
        // The parent server id is bound as a string argument against the parent_id column.
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                Columns.PARENT_ID + " = ?", new String[] {parentServerId}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Task task = new Task();
                    task.restore(cursor);
                    tasks.add(task);
                }
            } finally {
                cursor.close();
            }
        }
        return tasks;
    }

    /**
     * Deletes the local subtasks of the conferences with these server ids.
     */
    public static void deleteSubTaskWithParentIds(Context context, List<Long> parentIds) {
        // A null or empty list returns at once, so an empty IN () clause is never built.
        if (parentIds == null || parentIds.isEmpty()) {
            return;
        }
        // Ids are bound as strings; for the ids 7 and 9 the selection is parent_id IN (?,?) with
        // arguments "7" and "9".
        String[] args = new String[parentIds.size()];
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(parentIds.get(i));
            placeholders.append(i == 0 ? "?" : ",?");
        }
        context.getContentResolver().delete(CONTENT_URI,
                Columns.PARENT_ID + " IN (" + placeholders + ")", args);
    }

    /**
     * Deletes the local subtasks of the conference parentServerId whose server id is not among
     * serverIds, i.e. those removed on the server.
     */
    public static void deleteSubTaskNotInServerIds(Context context, String parentServerId,
            List<String> serverIds) {
        // The parent id is always the first argument, and the server ids follow it in list order
        // to match the placeholders.
        List<String> args = new ArrayList<String>();
        args.add(parentServerId);
        StringBuilder selection = new StringBuilder(Columns.PARENT_ID + " = ?");
        // With a null or empty serverIds the NOT IN part is left out, so every subtask of that
        // parent is deleted; for ids s1 and s2 the selection is parent_id = ? AND server_id NOT IN
        // (?,?).
        if (serverIds != null && !serverIds.isEmpty()) {
            selection.append(" AND " + Columns.SERVER_ID + " NOT IN (");
            for (int i = 0; i < serverIds.size(); i++) {
                selection.append(i == 0 ? "?" : ",?");
                args.add(serverIds.get(i));
            }
            selection.append(")");
        }
        context.getContentResolver().delete(CONTENT_URI, selection.toString(),
                args.toArray(new String[args.size()]));
    }

    /**
     * Returns null when context is null or mId is -1, and otherwise the reminder times that
     * ReminderTime holds for this task.
     */
    public List<Long> getReminderList(Context context) {
        if (context == null || mId == -1) {
            return null;
        }
        
        return ReminderTime.restoreAllReminderByTaskId(context, mId);
    }
    
    /**
     * Same guard as getReminderList, returning the event list that TaskEvent holds for this task.
     */
    public List<Long> getEventList(Context context) {
        if (context == null || mId == -1) {
            return null;
        }
        
        return TaskEvent.restoreAllEventsByTaskId(context, mId);
    }
    
    /**
     * Builds the receiver list from TaskUser rows of this task; returns null when mId is -1 or no
     * row exists.
     */
    public List<User> getAllReceivers(Context context) {
        if (mId == -1) {
            return null;
        }
        
        List<User> receivers = null;
        
        // Reads user id and name by position, columns 2 and 3 of TaskUser.CONTENT_PROJECTION, so
        // that projection's order must keep those two columns there.
        Cursor cursor = context.getContentResolver().query(TaskUser.CONTENT_URI,
                TaskUser.CONTENT_PROJECTION, "task_id=?", new String[] {
                    String.valueOf(mId)
                }, null);
        
        // Rows are only processed when the query returned at least one.
        if (cursor != null && cursor.getCount() > 0) {
            receivers = new ArrayList<User>();
            // A set, so a user id repeated across rows is requested once.
            Set<String> user_sids = new HashSet<String>();
            while (cursor.moveToNext()) {
                String userID = cursor.getString(2);
                String tempUserName = cursor.getString(3);
                
                // A row with no user id becomes a User with only mPhone set from the name column
                // and is not looked up.
                if(TextUtils.isEmpty(userID)) {
                    User tempUser = new User();
                    tempUser.mPhone = tempUserName;
                    receivers.add(tempUser);
                    continue;
                } else {
                    // A user id with no local User gets a placeholder carrying only the phone, and
                    // its id is queued for the server request.
                    User user = User.restoreContentWithServerId(context, userID);
                    
                    if (user == null) {
                        user = new User();
                        user.mPhone = tempUserName;
                        user_sids.add(userID);
                    }
                    receivers.add(user);
                }
            }
           
            // The creator id is always added, so the request is sent even when every receiver was
            // found locally.
            user_sids.add(this.mCreator);
            
            // The request runs asynchronously; this method returns without waiting, so the
            // returned list holds the placeholders, not the fetched user info.
            UserService.getInstance(context).getUsersInfo(
                    new ArrayList<String>(user_sids),
                    new Callback<Result<UserInfo>>() {
                        @Override
                        public void success(Result<UserInfo> result, Response response) {
                            // Only a result with code 20003 and no data is passed on to
                            // CommonUtil.handleErrorCode; every other success is ignored here.
                            if (result.getCode() == 20003 && result.getData() == null) {
                                CommonUtil.handleErrorCode(context, result);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            error.printStackTrace();
                        }

                    });
            
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        
        return receivers;
    }
    
    /**
     * A task with no server id is deleted at once; otherwise the row stays in the table with sync
     * flag SYNC_DEL.
     */
    public static void uiDelete(Task task, Context context) {
        if (TextUtils.isEmpty(task.mServerId)) {
            task.delete(context);
        } else {
            task.mSyncFlag = SYNC_DEL;
            task.saveOrUpdate(context);
        }
    }
    
    /**
     * Clears every unread mark above UNREAD_MARK_NONE back to UNREAD_MARK_NONE and returns the
     * number of rows changed.
     */
    public static int markAllUnread(Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.UNREAD_MARK, UNREAD_MARK_NONE);
        return context.getContentResolver().update(CONTENT_URI, contentValues,
                Columns.UNREAD_MARK + ">" + UNREAD_MARK_NONE, null);

    }
    
    /**
     * Moves each row whose status is STATUS_DONE_PENDING, -1, to STATUS_DONE, 1.
     */
    public static void finishAllDonePending(Context context) {
        ContentValues values = new ContentValues();
        values.put(Columns.STATUS, STATUS_DONE);
        context.getContentResolver().update(CONTENT_URI, values, Columns.STATUS + "="+STATUS_DONE_PENDING, null);
    }
    
    /**
     * Sets the unread mark of rows whose server_id equals the number sid.
     */
    public static void setUnreadMark(Context context, long sid, int unreadMark) {
        ContentValues values = new ContentValues();
        values.put(Columns.UNREAD_MARK, unreadMark);
        context.getContentResolver().update(CONTENT_URI, values, Columns.SERVER_ID +"=" + sid, null);

    }
    
    /**
     * Loads task rows with CONTENT_PROJECTION, so restore can read the cursor; the second
     * constructor loads a single row by appending its _id to CONTENT_URI.
     */
    public static class TaskCursorLoader extends CursorLoader {
        public TaskCursorLoader(Context context) {
            super(context, Task.CONTENT_URI, Task.CONTENT_PROJECTION, null, null, null);
        }

        public TaskCursorLoader(Context context, long id) {
            super(context, ContentUris.withAppendedId(Task.CONTENT_URI, id),
                    Task.CONTENT_PROJECTION, null, null, null);
        }
    }

    /**
     * Returns mEndTime unchanged except for common tasks in memory repeat mode, where the end time
     * is pushed back by the first of three offsets that still ends in the future.
     */
    public long getCalulateEndTime() {
        long calculateEndTime = mEndTime;
        // The repeat text is compared with RepeatModel.memoryMode ignoring case, so any casing of
        // that mode name counts.
        if (mType == TaskType.TASK_TYPE_COMMON
                && (mRepeat != null && mRepeat.equalsIgnoreCase(RepeatModel.memoryMode
                        .toString()))) {
            // 顺延3天
            calculateEndTime = mEndTime + RepeatModel.MEMORY_MODE_TIME_1;
            // The current time is read once, so both checks below compare against the same
            // instant.
            long now = System.currentTimeMillis();
            // If mEndTime plus the first offset has already passed, the second is tried, and then
            // the third; when even the third has passed, mEndTime plus the third offset is still
            // returned.
            if (calculateEndTime < now) {
                // 顺延7天
                calculateEndTime = mEndTime + RepeatModel.MEMORY_MODE_TIME_2;
            }

            if (calculateEndTime < now) {
                // 顺延15天
                calculateEndTime = mEndTime + RepeatModel.MEMORY_MODE_TIME_3;
            }
        }
        return calculateEndTime;
    }

    /**
     * Compares the calculated end time with now; a plain task keeping the default end time of -1
     * counts as outdated, since -1 is below any current time.
     */
    public boolean isOutdated() {
        return getCalulateEndTime() < System.currentTimeMillis();
    }
    
    /**
     * Uses the same type and repeat test as getCalulateEndTime, with TextUtils.isEmpty guarding
     * against null.
     */
    public boolean isMemoryMode() {
        return (mType == TaskType.TASK_TYPE_COMMON
                && (!TextUtils.isEmpty(mRepeat) && mRepeat.equalsIgnoreCase(RepeatModel.memoryMode
                        .toString())));
    }
}
