/*
 * Keeps the feedback messages in one SQLite table. Each field of FeedbackMessage maps to a column,
 * and enums are stored by ordinal. One open helper is shared by every instance, while each
 * instance holds its own writable database handle. Server ids are unique, which lets a message
 * fetched twice be stored only once.
 */
package com.velberia.feedback;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The feedback messages in their own SQLite table.
 */
public class FeedbackDBOperator {
    private static final String DB_NAME = "feedback.db";
    private static final String TABLE = "feedback_message";
    /**
     * Column names are package-visible so that FeedbackMessage can read them back out of a cursor.
     */
    static final String COLUMN_ID = "_id";
    static final String COLUMN_SERVER_ID = "server_id";
    static final String COLUMN_ROLE = "role";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_CONTENT = "content";
    static final String COLUMN_RAW_PATH = "raw_path";
    static final String COLUMN_PREVIEW_PATH = "preview_path";
    static final String COLUMN_IMAGE_URL = "image_url";
    static final String COLUMN_SEND_STATE = "send_state";
    static final String COLUMN_PRAISE_STATE = "praise_state";
    static final String COLUMN_DATELINE = "dateline";
    static final String COLUMN_READ = "read";

    /**
     * Made once, from the application context, under the class lock in the constructor.
     */
    private static DBHelper sHelper;

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            // Schema version 1; onUpgrade does nothing, so a higher version would not change the
            // table.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // server_id is TEXT UNIQUE. SQLite allows any number of NULLs in a unique column, so
            // client messages that have not been sent yet never clash with each other.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_SERVER_ID + " TEXT UNIQUE, " + COLUMN_ROLE + " INTEGER, " + COLUMN_TYPE + " INTEGER, "
                    + COLUMN_CONTENT + " TEXT, " + COLUMN_RAW_PATH + " TEXT, " + COLUMN_PREVIEW_PATH + " TEXT, "
                    + COLUMN_IMAGE_URL + " TEXT, " + COLUMN_SEND_STATE + " INTEGER, " + COLUMN_PRAISE_STATE
                    + " INTEGER, " + COLUMN_DATELINE + " INTEGER, " + COLUMN_READ + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final SQLiteDatabase mDb;

    public FeedbackDBOperator(Context context) {
        synchronized (FeedbackDBOperator.class) {
            if (sHelper == null) {
                sHelper = new DBHelper(context.getApplicationContext());
            }
        }
        // Opens the database, or creates it on first use, on the calling thread.
        mDb = sHelper.getWritableDatabase();
    }

    /**
     * Writes every column except _id. Enum fields become their ordinals, and the date becomes
     * milliseconds since the epoch.
     */
    private static ContentValues toValues(FeedbackMessage message) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SERVER_ID, message.serverId);
        values.put(COLUMN_ROLE, message.role.ordinal());
        values.put(COLUMN_TYPE, message.type.ordinal());
        values.put(COLUMN_CONTENT, message.content);
        values.put(COLUMN_RAW_PATH, message.rawImagePath);
        values.put(COLUMN_PREVIEW_PATH, message.previewImagePath);
        values.put(COLUMN_IMAGE_URL, message.imageUrl);
        values.put(COLUMN_SEND_STATE, message.sendstate.ordinal());
        values.put(COLUMN_PRAISE_STATE, message.praiseState.ordinal());
        values.put(COLUMN_DATELINE, message.dateline.getTime());
        values.put(COLUMN_READ, message.read ? 1 : 0);
        return values;
    }

    /**
     * Stores a new message and sets its id; a server message that is already kept is skipped
     * (returns false).
     */
    public boolean insert(FeedbackMessage message) {
        // With CONFLICT_IGNORE, a row whose server_id is already stored is not inserted, and the
        // call returns -1 instead of throwing.
        long id = mDb.insertWithOnConflict(TABLE, null, toValues(message), SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            return false;
        }
        // The row id is written back into the message, so that later update calls and the image
        // file name can refer to this row.
        message.id = id;
        return true;
    }

    public void update(FeedbackMessage message) {
        // Rewrites all columns of the row whose _id equals message.id; with the default id of -1
        // no row matches.
        mDb.update(TABLE, toValues(message), COLUMN_ID + "=?", new String[]{String.valueOf(message.id)});
    }

    public Cursor queryAll() {
        // Oldest first; messages sent in the same millisecond keep their insert order through _id.
        return mDb.query(TABLE, null, null, null, null, null, COLUMN_DATELINE + " ASC, " + COLUMN_ID + " ASC");
    }

    public void deleteAll() {
        mDb.delete(TABLE, null, null);
    }

    public boolean hasUnread() {
        // Counts the rows with read = 0, which fetchMessages writes for new server messages.
        return DatabaseUtils.queryNumEntries(mDb, TABLE, COLUMN_READ + "=?", new String[]{"0"}) > 0;
    }

    public void markAllRead() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_READ, 1);
        mDb.update(TABLE, values, COLUMN_READ + "=?", new String[]{"0"});
    }
}
