/*
 * Row model for the attachment table behind the app's content provider. It turns its fields into
 * ContentValues for inserts, fills them back from a cursor laid out as CONTENT_PROJECTION, and
 * moves across processes as a Parcelable. The static helpers delete attachments in two ways: rows
 * that already carry a server id are only marked with STATUS_DELETED, while rows without one are
 * removed outright. Other helpers remove every row of a task and look rows up by server id or task
 * id. Saving, updating and the id-based delete come from BasicContent.
 */
package com.velberia.lighting.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.velberia.logger.LogUtils;

import java.util.List;

public class Attachment extends BasicContent implements Parcelable {

    private final static String TAG = "Attachment";

    public static enum TYPE {
        IMAGE,//图片
        FILE,//文件
        VIDEO,//视频
        MUSIC,//音乐
        DOC,//DOC
        PDF,//PDF
        XLS,//XLS
        PPT//PPT
    }

    /**
     * Each index is the position of its column in CONTENT_PROJECTION, for example PATH_INDEX 10
     * for Columns.PATH. restore relies on this match, so reordering either side breaks it.
     */
    public final static int ID_INDEX = 0;
    public final static int NAME_INDEX = 1;
    public final static int TAG_INDEX = 2;
    public final static int TASK_ID_INDEX = 3;
    public final static int TYPE_INDEX = 4;
    public final static int STATUS_INDEX = 5;
    public final static int SERVER_ID_INDEX = 6;
    public final static int SIZE_INDEX = 7;
    public final static int CREATE_TIME_INDEX = 8;
    public final static int URL_INDEX = 9;
    public final static int PATH_INDEX = 10;
    public final static int USER_ID_INDEX = 11;

    /**
     * Values stored in the "state" column; UIDelete and UIDeletes write STATUS_DELETED.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_DELETED = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_DOWNLOADED = 3;
    public static final int STATUS_FAILED = 4;

    /**
     * Both factory methods delegate to the Parcel constructor.
     */
    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel source) {
            return new Attachment(source);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * The order here fixes the *_INDEX constants above.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
            Attachment.Columns.ID,
            Attachment.Columns.NAME,
            Attachment.Columns.TAG,
            Attachment.Columns.TASK_ID,
            Attachment.Columns.TYPE,
            Attachment.Columns.STATUS,
            Attachment.Columns.SERVER_ID,
            Attachment.Columns.SIZE,
            Attachment.Columns.CREATE_TIME,
            Attachment.Columns.URL,
            Attachment.Columns.PATH,
            Attachment.Columns.USER_ID
    };

    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/attachment");
    public static String TABLE_NAME = "attachment";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field.
        // mBaseUri must be non-null because its toString() is written.
        dest.writeLong(mId);
        dest.writeString(mBaseUri.toString());
        dest.writeLong(taskID);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(tag);
        dest.writeString(type);
        dest.writeInt(status);
        dest.writeString(serverId);
        dest.writeLong(size);
        dest.writeLong(createTime);
        // operation is parcelled but never put into ContentValues or read from a cursor, so it
        // survives parcelling but not storage.
        dest.writeInt(operation);
        dest.writeString(url);
        dest.writeLong(userId);
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "taskID=" + taskID +
                ", path='" + path + '\'' +
                ", tag='" + tag + '\'' +
                ", type='" + type + '\'' +
                ", status=" + status +
                ", serverId='" + serverId + '\'' +
                ", size=" + size +
                ", createTime=" + createTime +
                ", operation=" + operation +
                ", url= " + url +
                ", userId = " + userId +
                '}';
    }

    public long taskID;
    public String name;

    //Local path
    public String path;
    public String tag;
    public String type;

    //status: normal, deleting, ...
    public int status;
    public String serverId;
    public long size;

    //create time from server
    public long createTime;

    //url from the server
    public String url;

    //operation in ui
    public int operation;

    public long userId;

    /**
     * Reads fields in the exact order writeToParcel writes them.
     */
    public Attachment(Parcel source) {
        mId = source.readLong();
        mBaseUri = Uri.parse(source.readString());
        taskID = source.readLong();
        name = source.readString();
        path = source.readString();
        tag = source.readString();
        type = source.readString();
        status = source.readInt();
        serverId = source.readString();
        size = source.readLong();
        createTime = source.readLong();
        operation = source.readInt();
        url = source.readString();
        userId = source.readLong();
    }

    /**
     * Points mBaseUri at the attachment table, so save and saveOrUpdate insert there. mId stays
     * NOT_SAVED (-1) until an insert succeeds.
     */
    public Attachment() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        // mId and operation are left out; the provider assigns the row id.
        ContentValues cv = new ContentValues();
        cv.put(Attachment.Columns.NAME, name);
        cv.put(Attachment.Columns.PATH, path);
        cv.put(Attachment.Columns.TAG, tag);
        cv.put(Attachment.Columns.TASK_ID, taskID);
        cv.put(Attachment.Columns.TYPE, type);
        cv.put(Attachment.Columns.STATUS, status);
        cv.put(Attachment.Columns.SERVER_ID, serverId);
        cv.put(Attachment.Columns.SIZE, size);
        cv.put(Attachment.Columns.CREATE_TIME, createTime);
        cv.put(Attachment.Columns.URL, url);
        cv.put(Attachment.Columns.USER_ID, userId);

        return cv;
    }

    @Override
    public void restore(Cursor cursor) {
        // Expects a cursor built from CONTENT_PROJECTION, since every read uses a fixed index.
        mId = cursor.getInt(Attachment.ID_INDEX);
        name = cursor.getString(Attachment.NAME_INDEX);
        path = cursor.getString(Attachment.PATH_INDEX);
        tag = cursor.getString(Attachment.TAG_INDEX);
        taskID = cursor.getLong(Attachment.TASK_ID_INDEX);
        type = cursor.getString(Attachment.TYPE_INDEX);
        status = cursor.getInt(Attachment.STATUS_INDEX);
        serverId = cursor.getString(Attachment.SERVER_ID_INDEX);
        size = cursor.getLong(Attachment.SIZE_INDEX);
        createTime = cursor.getLong(Attachment.CREATE_TIME_INDEX);
        url = cursor.getString(Attachment.URL_INDEX);
        userId = cursor.getLong(Attachment.USER_ID_INDEX);
    }

    public static int UIDelete(Context context, Attachment attachment) {
        // An unsaved attachment has no row, so 0 rows are reported.
        if (attachment.mId == -1) {
            return 0;
        }

        // A row with a server id is kept and its state is set to STATUS_DELETED; a row without one
        // is deleted. Either way the return value is the provider's affected-row count.
        if (!TextUtils.isEmpty(attachment.serverId)) {
            ContentValues cv = new ContentValues();
            cv.put(Attachment.Columns.STATUS, Attachment.STATUS_DELETED);
            return BasicContent.update(context, Attachment.CONTENT_URI,
                    attachment.mId, cv);
        } else {
            return BasicContent.delete(context, Attachment.CONTENT_URI,
                    attachment.mId);
        }
    }

    /**
     * Bulk version of UIDelete. For example, ids 5 (no server id), 7 (server id "s1") and -1 give
     * localIds "5" and remoteIds "7". That leads to one delete with _id IN (5) and one update
     * setting state=1 with _id IN (7), while -1 is skipped.
     */
    public static void UIDeletes(Context context, List<Attachment> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        List<Long> remoteAttachmentsIds = Lists.newArrayList();
        List<Long> localAttachmentIds = Lists.newArrayList();
        for (Attachment attachment : attachments) {
            //Unsaved attachments have no row to touch
            if (attachment.mId == -1) {
                continue;
            }
            if (TextUtils.isEmpty(attachment.serverId)) {
                localAttachmentIds.add(attachment.mId);
            } else {
                remoteAttachmentsIds.add(attachment.mId);
            }
        }

        // Joining an empty list yields an empty string, and the isEmpty checks below then skip the
        // provider call. The IN lists hold only long ids.
        String remoteIds = Joiner.on(",").join(remoteAttachmentsIds);
        String localIds = Joiner.on(",").join(localAttachmentIds);

        //Delete the local attachments first
        if (!localIds.isEmpty()) {
            context.getContentResolver().delete(Attachment.CONTENT_URI,
                    Attachment.Columns.ID + " IN " + "(" + localIds + ")",
                    null);
        }

        if (!remoteIds.isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put(Attachment.Columns.STATUS, Attachment.STATUS_DELETED);
            context.getContentResolver().update(Attachment.CONTENT_URI,
                    cv,
                    Attachment.Columns.ID + " IN " + "(" + remoteIds + ")",
                    null);
        }
    }

    /**
     * Does nothing for an unsaved attachment. Unlike UIDelete, it always removes the row, even one
     * that has a server id.
     */
    public void delete(Context context) {
        if (mId != -1) {
            BasicContent.delete(context, Attachment.CONTENT_URI, mId);
        }
    }

    public static int deleteByTaskServerId(Context context, String serverId) {
        // The task must exist locally, because its mId is used without a null check. The delete
        // then matches the task's local id, not its server id.
        Task task = Task.restoreContentWithServerId(context, serverId);
        return context.getContentResolver().delete(Attachment.CONTENT_URI,
                Attachment.Columns.TASK_ID + "=" + task.mId,
                null);
    }

    public static int deleteByTaskId(Context context, long taskId) {
        // Removes every attachment of the task outright, whatever its server id or status.
        return context.getContentResolver().delete(Attachment.CONTENT_URI,
                Attachment.Columns.TASK_ID + "=" + String.valueOf(taskId),
                null);
    }

    public static Attachment restoreAttachmentWithServerId(Context context, String serverId) {
        // The column is qualified with the table name, and the server id is bound as an argument.
        String whereFragment = Attachment.TABLE_NAME + "." + Attachment.Columns.SERVER_ID + " = ?";
        String[] whereArgs = new String[]{serverId};

        Cursor c = context.getContentResolver().query(Attachment.CONTENT_URI,
                Attachment.CONTENT_PROJECTION,
                whereFragment,
                whereArgs,
                null);
        try {
            if (c != null) {
                // Only the first matching row is restored. The cursor is closed in finally, and
                // null is returned when there is no match or no cursor.
                if (c.moveToNext()) {
                    Attachment attachment = new Attachment();
                    attachment.restore(c);
                    return attachment;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Never returns null. On an SQLiteException the error is logged and the rows restored so far
     * are returned.
     */
    public static List<Attachment> restoreAttachmentsWithTaskId(Context context, String taskId) {
        List<Attachment> attachments = Lists.newArrayList();

        Cursor c = context.getContentResolver().query(Attachment.CONTENT_URI,
                Attachment.CONTENT_PROJECTION,
                Attachment.Columns.TASK_ID + "= ? ",
                new String[]{taskId},
                null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    Attachment attachment = new Attachment();
                    attachment.restore(c);
                    attachments.add(attachment);
                }
            }
        } catch (SQLiteException e) {
            LogUtils.e(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return attachments;
    }

    public static interface Columns {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String PATH = "path";
        public static final String TAG = "tag";
        public static final String TASK_ID = "taskId";
        public static final String TYPE = "type";
        /**
         * The Java name STATUS maps to the column "state".
         */
        public static final String STATUS = "state";
        public static final String SERVER_ID = "server_id";
        public static final String SIZE = "size";
        public static final String CREATE_TIME = "create_time";
        public static final String URL = "url";
        public static final String USER_ID = "user_id";
    }
}
