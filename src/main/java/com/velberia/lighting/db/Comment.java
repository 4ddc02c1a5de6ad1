/*
 * Maps one comment row to fields and back for a content provider, and offers static helpers that
 * query, delete and flag comments by local id, comment server id or task server id. restore reads
 * columns by the position constants, so cursors must be built with CONTENT_PROJECTION. The delete
 * helpers split comments in two groups. Rows whose commentServerId is 0 are removed outright. Rows
 * that have a server id are kept and their state column is set to STATUS_DELETED. The parcel form
 * carries the id, the base URI and the scalar fields.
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

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.velberia.logger.LogUtils;

import java.util.List;

public class Comment extends BasicContent implements Parcelable {

    private static final String TAG = "Comment";

    public static enum TYPE {
        IMAGE, FILE, VIDEO, MUSIC, DOC, PDF, XLS, PPT;
    };

    public static String TABLE_NAME = "comment";

    /**
     * Addresses the whole comment table; single-row calls append the local id with ContentUris,
     * e.g. id 42 gives this URI followed by "/42".
     */
    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/" + TABLE_NAME);

    /**
     * A content:// style uri to the comment list.
     */
    public static Uri LIST_CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/"
            + "comment_list");

    public static String LIST_VIEW = "comment_list_view";

    public interface Columns {
        String ID = "_id";

        String COMMENT_SERVER_ID = "comment_server_id";

        String TASK_SERVER_ID = "task_server_id";

        String CONTENT = "content";

        String AUTHOR_ID = "authorId";

        String CREATE_TIME = "create_time";

        String STATUS = "state";

        String TYPE = "file_type";

        String READ_FLAG = "read_flag";
    }

    /**
     * Values stored in the state column; UIDelete and UIDeletes write STATUS_DELETED (7) for
     * comments that already have a server id instead of removing their row.
     */
    public static final int STATUS_NOT_SAVED = 0;

    public static final int STATUS_UPLOADING = 1;

    public static final int STATUS_UPLOADED = 2;

    public static final int STATUS_DOWNLOADING = 3;

    public static final int STATUS_DOWNLOADED = 4;

    public static final int STATUS_UPLOAD_FAILED = 5;

    public static final int STATUS_DOWNLOAD_FAILED = 6;

    public static final int STATUS_DELETED = 7;

    public static final int STATUS_NOT_UPLOADED = 8;

    /**
     * This order is tied to the index constants below: restore reads column 6 as status, 7 as file
     * type and 8 as read flag, so reordering the array without them shifts every field it reads.
     */
    public static final String[] CONTENT_PROJECTION = {
            Columns.ID, Columns.COMMENT_SERVER_ID, Columns.TASK_SERVER_ID, Columns.CONTENT,
            Columns.AUTHOR_ID, Columns.CREATE_TIME, Columns.STATUS, Columns.TYPE, Columns.READ_FLAG
    };

    public static final int ID_INDEX = 0;

    public static final int COMMENT_SERVER_ID_INDEX = 1;

    public static final int TASK_SERVER_ID_INDEX = 2;

    public static final int CONTENT_INDEX = 3;

    public static final int AUTHOR_ID_INDEX = 4;

    public static final int CREATE_TIME_INDEX = 5;

    public static final int STATUS_INDEX = 6;

    public static final int FILE_TYPE_INDEX = 7;

    /**
     * Position of read_flag in CONTENT_PROJECTION; the column holds READ_FLAG_READ (1) or
     * READ_FLAG_UNREAD (0).
     */
    public static final int READ_FLAG = 8;

    public static final int READ_FLAG_READ = 1;

    public static final int READ_FLAG_UNREAD = 0;

    /**
     * 0 means the comment has no server id; the delete helpers then remove the row instead of
     * marking it deleted.
     */
    public long commentServerId;

    public long taskServerId;

    public String content;

    public long authorId;

    public long createTime;

    public int status;

    public int type;

    /**
     * Not part of toContentValues, restore or the parcel, so it holds only what a caller assigns.
     */
    public List<DBCommentFile> files;

    public int readFlag;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Comment(Parcel): id, base URI string, the
        // two server ids, content, author, time, status, type.
        dest.writeLong(mId);
        // toString is called on mBaseUri, so it must be non-null; both constructors shown set it,
        // from CONTENT_URI or from the parcel.
        dest.writeString(mBaseUri.toString());

        dest.writeLong(commentServerId);
        dest.writeLong(taskServerId);
        dest.writeString(content);
        dest.writeLong(authorId);
        dest.writeLong(createTime);
        dest.writeInt(status);
        dest.writeInt(type);
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * readFlag and files are not in the parcel, so after this constructor they keep their
     * defaults, 0 and null.
     */
    public Comment(Parcel in) {
        mId = in.readLong();
        mBaseUri = Uri.parse(in.readString());

        commentServerId = in.readLong();
        taskServerId = in.readLong();
        content = in.readString();
        authorId = in.readLong();
        createTime = in.readLong();
        status = in.readInt();
        type = in.readInt();
    }

    /**
     * Sets the base URI to the comment table; every other field keeps its Java default.
     */
    public Comment() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Columns.COMMENT_SERVER_ID, commentServerId);
        values.put(Columns.TASK_SERVER_ID, taskServerId);
        values.put(Columns.CONTENT, content);
        values.put(Columns.AUTHOR_ID, authorId);
        values.put(Columns.CREATE_TIME, createTime);
        values.put(Columns.STATUS, status);
        values.put(Columns.TYPE, type);
        values.put(Columns.READ_FLAG, readFlag);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getInt(ID_INDEX);
        commentServerId = cursor.getLong(COMMENT_SERVER_ID_INDEX);
        taskServerId = cursor.getLong(TASK_SERVER_ID_INDEX);
        content = cursor.getString(CONTENT_INDEX);
        authorId = cursor.getLong(AUTHOR_ID_INDEX);
        createTime = cursor.getLong(CREATE_TIME_INDEX);
        status = cursor.getInt(STATUS_INDEX);
        type = cursor.getInt(FILE_TYPE_INDEX);
        readFlag = cursor.getInt(READ_FLAG);
    }

    /**
     * Returns the affected row count: 0 for an unsaved comment, else the provider's count from the
     * delete (no server id) or from the status update (has a server id). For example, mId 5 with
     * commentServerId 0 deletes the row at CONTENT_URI/5.
     */
    public static int UIDelete(Context context, Comment comment) {
        int count = 0;
        if (comment.mId == -1) {
            // Never saved, nothing to delete.
        } else {
            if (comment.commentServerId == 0) {
                Uri uri = ContentUris.withAppendedId(Comment.CONTENT_URI, comment.mId);
                count = context.getContentResolver().delete(uri, null, null);
            } else {
                ContentValues cv = new ContentValues();
                cv.put(Comment.Columns.STATUS, Comment.STATUS_DELETED);
                Uri uri = ContentUris.withAppendedId(Comment.CONTENT_URI, comment.mId);
                count = context.getContentResolver().update(uri, cv, null, null);
            }
        }

        return count;
    }

    /**
     * Batch form of UIDelete that issues at most one delete and one update. Each call uses an _id
     * IN clause built from the joined local ids, e.g. ids 3 and 9 give "_id IN (3,9)". A null or
     * empty list returns at once. mId is not checked here, so a comment with mId -1 is joined into
     * its group as -1.
     */
    public static void UIDeletes(Context context, List<Comment> comments) {
        if (comments == null || comments.isEmpty()) {
            return;
        }

        List<Long> remoteCommentsIds = Lists.newArrayList();
        List<Long> localCommentsIds = Lists.newArrayList();

        for (Comment comment : comments) {
            if (comment.commentServerId != 0) {
                remoteCommentsIds.add(comment.mId);
            } else {
                localCommentsIds.add(comment.mId);
            }
        }

        String remoteIds = Joiner.on(",").join(remoteCommentsIds);
        String localIds = Joiner.on(",").join(localCommentsIds);

        // An empty join means the group has no comments, so no provider call is made for it.
        if (!localIds.isEmpty()) {
            context.getContentResolver().delete(Comment.CONTENT_URI,
                    Comment.Columns.ID + " IN (" + localIds + ")", null);
        }
        if (!remoteIds.isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put(Comment.Columns.STATUS, Comment.STATUS_DELETED);
            context.getContentResolver().update(Comment.CONTENT_URI, cv,
                    Comment.Columns.ID + " IN (" + remoteIds + ")", null);
        }
    }

    /**
     * Only a saved comment (mId not -1) is deleted, and its row is removed whatever its server id,
     * unlike UIDelete.
     */
    public void delete(Context context) {
        if (mId != -1) {
            super.delete(context, CONTENT_URI, mId);
        }
    }

    /**
     * Returns 0 without deleting when no task has that server id. The match uses the task's server
     * id.
     */
    public static int deleteByTaskServerId(Context context, String serverId) {
        Task task = Task.restoreContentWithServerId(context, serverId);
        if (task == null) {
            return 0;
        }
        // Removes every comment whose task_server_id equals the argument and returns the
        // provider's delete count.
        return context.getContentResolver().delete(Comment.CONTENT_URI, Columns.TASK_SERVER_ID
                + "= ?", new String[] {
                serverId
        });

    }

    /**
     * Returns the first comment whose comment_server_id matches, or null when there is no match or
     * no cursor; the finally block closes the cursor on both return paths.
     */
    public static Comment restoreCommentWithServerId(Context context, String serverId) {
        String selection = Comment.Columns.COMMENT_SERVER_ID + " = ?";
        String[] selectionArg = new String[] {
                serverId
        };

        Cursor c = context.getContentResolver().query(Comment.CONTENT_URI,
                Comment.CONTENT_PROJECTION, selection, selectionArg, null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    Comment comment = new Comment();
                    comment.restore(c);
                    return comment;
                }
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return null;
    }

    /**
     * Same lookup as restoreCommentWithServerId, keyed on the local _id passed as a string
     * selection argument.
     */
    public static Comment restoreCommentWithId(Context context, long id) {
        String selection = Comment.Columns.ID + " = ?";
        String[] selectionArg = new String[] {
                String.valueOf(id)
        };

        Cursor c = context.getContentResolver().query(Comment.CONTENT_URI,
                Comment.CONTENT_PROJECTION, selection, selectionArg, null);

        if (c != null) {
            try {
                if (c.moveToNext()) {
                    Comment comment = new Comment();
                    comment.restore(c);
                    return comment;
                }
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return null;
    }

    /**
     * @param serverId task serverId
     */
    public static List<Comment> restoreCommentsWithTaskServerId(Context context, String serverId) {
        List<Comment> mComments = Lists.newArrayList();
        String selection = Comment.Columns.TASK_SERVER_ID + "= ? ";
        String[] selectionArgs = new String[] {
                serverId
        };

        Cursor c = context.getContentResolver().query(Comment.CONTENT_URI,
                Comment.CONTENT_PROJECTION,
                selection, selectionArgs, null);
        if (c != null) {
            try {
                // Rows are collected in the provider's order, since no sort order is passed. An
                // SQLiteException while iterating is logged, and the comments read so far are
                // still returned. The result is an empty list when nothing matches or no cursor
                // comes back.
                while (c.moveToNext()) {
                    Comment comment = new Comment();
                    comment.restore(c);
                    mComments.add(comment);
                }
            } catch (SQLiteException e) {

                LogUtils.e(TAG, e.getMessage());
            } finally {
                c.close();
            }
        }
        return mComments;
    }

    /**
     * Gets the newest create_time among the task's comments: the MAX aggregate is aliased back to
     * create_time and read from column 0. Returns 0 when context is null, no cursor comes back or
     * no row is read.
     */
    public static long getLastSyncTimeWithTaskServerId(Context context, String serverId) {
        long result = 0;
        if (context != null) {
            Cursor c = context.getContentResolver().query(Comment.CONTENT_URI,
                    new String[] {
                        "MAX(" + Comment.Columns.CREATE_TIME + ") AS " + Comment.Columns.CREATE_TIME
                    },
                    Comment.Columns.TASK_SERVER_ID + " = ? ", new String[] {
                        serverId
                    }, null);
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        result = c.getLong(0);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the create_time of the first comment whose comment_server_id matches. It returns 0
     * when context is null or nothing is found; an SQLiteException is printed and leaves result
     * unchanged.
     */
    public static long getLastSyncTimeWithCommentServerId(Context context, String serverId) {
        long result = 0;
        if (context != null) {
            Cursor c = context.getContentResolver().query(Comment.CONTENT_URI,
                    CONTENT_PROJECTION, Comment.Columns.COMMENT_SERVER_ID + " = ? ", new String[] {
                        serverId
                    }, null);
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        result = c.getLong(CREATE_TIME_INDEX);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    c.close();
                }
            }
        }
        return result;
    }

    public static void setReadFlag(Context context, long commentId, int readFlag) {
        if (context != null) {
            // commentId is looked up as a comment server id, not as a local _id: it is turned into
            // a string and passed to restoreCommentWithServerId. Nothing happens without a match,
            // and the update sends the whole row from toContentValues, not just read_flag.
            Comment comment = restoreCommentWithServerId(context, String.valueOf(commentId));
            if (comment != null) {
                comment.readFlag = readFlag;
                comment.update(context, comment.toContentValues());
            }
        }
    }
}
