/*
 * Represents a user as seen by one owner: a user record extended with that owner's note name,
 * version, invalid and sync flags, group and owner id, read through CONTENT_URI. restore lets the
 * parent fill the user columns and then reads the relation columns at indices 20 to 25, which
 * works only with a cursor built from CONTENT_PROJECTION. mergerRelationUser builds the same
 * combination in memory from a separate Relation and User, and nameForDisplay prefers the note
 * name.
 */
package com.velberia.lighting.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class RelationUser extends User {

    public interface Columns extends User.Columns {
        public static final String NOTE_NAME = "note_name";
        public static final String VERSION = "version";
        public static final String INVALID = "invalid";
        public static final String SYNC_FLAG = "sync_flag";
        public static final String GROUP_ID = "group_id";
        public static final String OWNER_ID = "owner_id";
    }

    /**
     * Positions 20 to 25 follow the twenty user columns at positions 0 to 19 at the start of
     * CONTENT_PROJECTION; adding a user column there shifts every one of these.
     */
    public static final int NOTE_NAME_INDEX = 20;
    public static final int VERSION_INDEX = 21;
    public static final int INVALID_INDEX = 22;
    public static final int SYNC_FLAG_INDEX = 23;
    public static final int GROUP_ID_INDEX = 24;
    public static final int OWNER_ID_INDEX = 25;

    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/relationUser");

    public static Uri SINGLE_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/relationUser/single");

    public static String VIEW_NAME = "relationUserView";

    public long mGroupId;
    public String mNoteName;
    public int mVersion;
    public int mInvalid;
    public int mSyncFlag;
    public long mOwnerId;

    public static final String[] CONTENT_PROJECTION = new String[]{
            "_id",
            "server_id",
            "country",
            "province",
            "avatar",
            "email",
            "first_name",
            "last_name",
            "name",
            "sex",
            "phone",
            "postal",
            "address",
            "signature",
            "easemob_id",
            "easemob_psw",
            "sync_key",
            "token",
            "city",
            "relation_version",
            Columns.NOTE_NAME,
            Columns.VERSION,
            Columns.INVALID,
            Columns.SYNC_FLAG,
            Columns.GROUP_ID,
            Columns.OWNER_ID,
    };

    public RelationUser(){
        mBaseUri = CONTENT_URI;
    }

    @Override
    public void restore(Cursor cursor) {
        // The parent reads the user part first; the relation fields below come from the tail of
        // the projection.
        super.restore(cursor);
        mNoteName = cursor.getString(NOTE_NAME_INDEX);
        mVersion = cursor.getInt(VERSION_INDEX);
        mInvalid = cursor.getInt(INVALID_INDEX);
        mSyncFlag = cursor.getInt(SYNC_FLAG_INDEX);
        mGroupId = cursor.getLong(GROUP_ID_INDEX);
        mOwnerId = cursor.getLong(OWNER_ID_INDEX);
    }

    /**
     * Combines a relation and its user into one object without touching the database, and returns
     * null if either is missing. The row id and base URI come from the user, so the result points
     * at the user's record rather than at the relation row.
     */
    public static RelationUser mergerRelationUser(Relation relation, User user){
        if(relation == null || user == null){
            return null;
        }
        RelationUser relationUser = new RelationUser();
        relationUser.mNoteName = relation.mNoteName;
        relationUser.mVersion = relation.mVersion;
        relationUser.mInvalid = relation.mInvalid;
        relationUser.mSyncFlag = relation.mSyncFlag;
        relationUser.mGroupId = relation.mGroupId;
        relationUser.mOwnerId = relation.mOwnerId;

        relationUser.mId = user.mId;
        relationUser.mBaseUri = user.mBaseUri;
        relationUser.mServerId = user.mServerId;
        relationUser.mCountry = user.mCountry;
        relationUser.mProvince = user.mProvince;
        relationUser.mAvatar = user.mAvatar;
        relationUser.mCity = user.mCity;
        relationUser.mEmail = user.mEmail;
        relationUser.mFirstName = user.mFirstName;
        relationUser.mLastName = user.mLastName;
        relationUser.mNickName = user.mNickName;
        relationUser.mGender = user.mGender;
        relationUser.mPhone = user.mPhone;
        relationUser.mPostal = user.mPostal;
        relationUser.mAddress = user.mAddress;
        relationUser.mSignature = user.mSignature;
        relationUser.mSyncKey = user.mSyncKey;
        relationUser.mToken = user.mToken;
        relationUser.mOperation = user.mOperation;
        relationUser.mRelationVersion = user.mRelationVersion;
        return relationUser;
    }

    public static RelationUser restoreContentWithId(Context context,long id){
        return BasicContent.restoreContentWithId(context, RelationUser.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /**
     * Finds the user with the given server id as seen by owner userId, taking the first row when
     * several match; returns null when none match or the cursor is null.
     */
    public static RelationUser restoreContentWithServerId(Context context,  String serverId ,String userId) {
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                "server_id= ? AND "
                        +Columns.OWNER_ID+"=?",
                new String[]{serverId,userId}, null);
        RelationUser content = null;
        try {
            // Checking getCount before moveToFirst makes an empty cursor yield null instead of
            // reading a row that does not exist.
            if (cursor != null && cursor.getCount() >0) {
                content = new RelationUser();
                cursor.moveToFirst();
                content.restore(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return content;
    }

    @Override
    public String nameForDisplay() {
        return !TextUtils.isEmpty(mNoteName) ? mNoteName : super.nameForDisplay();
    }

}
