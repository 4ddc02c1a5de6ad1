/*
 * Maps rows of the relation table, each linking an owner user to a friend with a note name,
 * version, invalid and sync flags and a group, to and from Relation objects through the content
 * resolver. toContentValues and restore share the column order fixed by CONTENT_PROJECTION and the
 * index constants, so any cursor handed to restore must come from a query with that projection.
 * The static helpers filter by owner id, optionally together with a friend id, and return lists, a
 * single row, or counts of affected rows.
 */
package com.velberia.lighting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Relation extends BasicContent {

    private static final String TAG = "Relation";
    /**
     * Each index is the position of the matching column in CONTENT_PROJECTION; reordering the
     * projection without updating these makes restore read the wrong columns.
     */
    public static final int ID_INDEX = 0;
    public static final int OWNER_ID_INDEX = 1;
    public static final int FRIEND_ID_INDEX = 2;
    public static final int NOTE_NAME_INDEX = 3;
    public static final int VERSION_INDEX = 4;
    public static final int INVALID_INDEX = 5;
    public static final int SYNC_FLAG_INDEX = 6;
    public static final int GROUP_ID_INDEX = 7;

    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/relation");
    public static String TABLE_NAME = "relation";

    public interface Columns {
        public static final String ID = "_id";
        public static final String OWNER_ID = "owner_id";
        public static final String FRIEND_ID = "friend_id";
        public static final String NOTE_NAME = "note_name";
        public static final String VERSION = "version";
        public static final String INVALID = "invalid";
        public static final String SYNC_FLAG = "sync_flag";
        public static final String GROUP_ID = "group_id";
    }

    public static final String[] CONTENT_PROJECTION = {
            Columns.ID,
            Columns.OWNER_ID,
            Columns.FRIEND_ID,
            Columns.NOTE_NAME,
            Columns.VERSION,
            Columns.INVALID,
            Columns.SYNC_FLAG,
            Columns.GROUP_ID,
    };

    /**
     * The JSON key id maps to the friend id, not the local row id; the unannotated fields below
     * are matched by Gson under their own field names.
     */
    @SerializedName("id")
    public long mFriendId;
    @SerializedName("note_name")
    public String mNoteName;
    public long mOwnerId;
    public int mVersion;
    public int mInvalid;
    public int mSyncFlag;
    @SerializedName("group_id")
    public long mGroupId;

    /**
     * Sets the base URI so the inherited persistence code targets the relation table.
     */
    public Relation() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        // The _id column is not written; only the seven data columns are.
        ContentValues values = new ContentValues();
        values.put(Columns.OWNER_ID, mOwnerId);
        values.put(Columns.FRIEND_ID, mFriendId);
        values.put(Columns.NOTE_NAME, mNoteName);
        values.put(Columns.VERSION, mVersion);
        values.put(Columns.INVALID, mInvalid);
        values.put(Columns.SYNC_FLAG, mSyncFlag);
        values.put(Columns.GROUP_ID, mGroupId);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        // Values are read by fixed position, so the cursor must have been built with
        // CONTENT_PROJECTION.
        mId = cursor.getInt(ID_INDEX);
        mOwnerId = cursor.getLong(OWNER_ID_INDEX);
        mFriendId = cursor.getLong(FRIEND_ID_INDEX);
        mNoteName = cursor.getString(NOTE_NAME_INDEX);
        mVersion = cursor.getInt(VERSION_INDEX);
        mInvalid = cursor.getInt(INVALID_INDEX);
        mSyncFlag = cursor.getInt(SYNC_FLAG_INDEX);
        mGroupId = cursor.getLong(GROUP_ID_INDEX);
    }

    /**
     * Returns every relation owned by userId in provider order: an empty list when none match, and
     * null only when the resolver returns no cursor.
     */
    public static List<Relation> getAllRelationsById(Context context,String userId) {
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                Columns.OWNER_ID+"= ? ",new String[]{String.valueOf(userId)}, null);
        if (cursor != null) {
            List<Relation> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                Relation relation = new Relation();
                relation.restore(cursor);
                list.add(relation);
            }
            cursor.close();
            return list;
        }
        return null;
    }

    /**
     * Runs the same owner query as getAllRelationsById but keeps only the friend ids as decimal
     * strings, so friend 42 becomes "42"; returns null for an empty or null serverId or a null
     * cursor.
     */
    public static List<String> getAllRelationsServerIdById(Context context,String serverId) {
        if(!TextUtils.isEmpty(serverId)){
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    Columns.OWNER_ID+"= ? ",new String[]{String.valueOf(serverId)}, null);
            if (cursor != null) {
                List<String> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Relation relation = new Relation();
                    relation.restore(cursor);
                    list.add(relation.mFriendId + "");
                }
                cursor.close();
                return list;
            }
        }
        return null;
    }

    /**
     * Looks up the relation for one owner and friend pair and takes the first row if several
     * match; returns null when either id is empty, nothing matches, the cursor is null or the
     * query throws.
     */
    public static Relation restoreRelationWithUserIDAndFriendID(Context context, String userID, String friendID){
        if(!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(friendID)){
            Cursor cursor = null;
            try{
                cursor = context.getContentResolver().query(
                        CONTENT_URI,
                        CONTENT_PROJECTION,
                        Columns.OWNER_ID+"= ? AND "
                                + Columns.FRIEND_ID+"=? ",
                        new String[]{userID, friendID},
                        null);
                if(cursor == null){
                    return null;
                }
                Relation relation = null;
                if(cursor.moveToFirst()){
                    relation = new Relation();
                    relation.restore(cursor);
                }
                return relation;
            }catch (Exception ex){
                ex.printStackTrace();
            }finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * Deletes the owner's relations with several friends in one statement and returns the number
     * of rows deleted. The ids are joined into a literal IN list, so [3, 7] becomes "3,7", while
     * the owner id stays a bound argument. The list must hold at least one id, because the
     * trailing comma is removed by index.
     */
    public static int deleteRelation(Context context, String userID, List<Long> friendId){
        StringBuilder action = new StringBuilder();
        for(long id : friendId){
            action.append(id).append(",");
        }
        action.deleteCharAt(action.length()-1);
        return context.getContentResolver().delete(CONTENT_URI, Columns.FRIEND_ID + " IN (" + action.toString() + ") AND "
                        + Columns.OWNER_ID+"=?"
                , new String[]{String.valueOf(userID)});
    }


    /**
     * Changes only the note name of the matching owner and friend relation, leaving its other
     * columns as they are, and returns the number of updated rows.
     */
    public static int updateRelation(Context context, String note, String friendId, String ownerId){
        ContentValues values = new ContentValues();
        values.put(Columns.NOTE_NAME, note);
        return context.getContentResolver().update(
                CONTENT_URI,
                values,
                Columns.OWNER_ID+"=? AND "+Columns.FRIEND_ID+"=?",
                new String[]{ownerId,friendId});
    }
}
