/*
 * Maps rows of the user table to User objects and back, and lets a User be passed between Android
 * components as a Parcelable. restore reads a cursor by the fixed positions of CONTENT_PROJECTION,
 * and toContentValues writes the fields back by column name. The static lookups query by server
 * id, WPS user id or phone through the ContentResolver and keep the first matching row.
 * saveOrUpdate and delete go through the inherited save, update and delete helpers using mBaseUri
 * and mId. Two display-name helpers choose among a note name cached for the phone number, the
 * nickname, the phone, the server id and the row id.
 */
package com.velberia.lighting.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户table
 */
public class User extends BasicContent implements Parcelable {
    /**
     * Table address under the provider's base URI; the default constructor stores it as mBaseUri,
     * and the static lookups query it directly.
     */
    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/user");
    public static String TABLE_NAME = "user";
    /**
     * Positions 14 and 15 (the easemob columns) are read by neither restore nor toContentValues,
     * but they must stay in the array so that the later indices, 16 to 21, still line up with the
     * constants below.
     */
    public static final String[] CONTENT_PROJECTION = {/* 0 */Columns.ID,
            /* 1 */Columns.SERVER_ID,
            /* 2 */Columns.COUNTRY,
            /* 3 */Columns.PROVINCE,
            /* 4 */Columns.AVATAR,
            /* 5 */Columns.EMAIL,
            /* 6 */Columns.FIRST_NAME,
            /* 7 */Columns.LAST_NAME,
            /* 8 */Columns.NICK_NAME,
            /* 9 */Columns.SEX,
            /* 10 */Columns.PHONE,
            /* 11 */Columns.POSTAL,
            /* 12 */Columns.ADDRESS,
            /* 13 */Columns.SIGNATURE,
            /* 14 */Columns.EASEMOB_ID,
            /* 15 */Columns.EASEMOB_PSW,
            /* 16 */Columns.SYNC_KEY,
            /* 17 */Columns.TOKEN,
            /* 18 */Columns.CITY,
            /* 19 */Columns.RELATION_VERSION,
            /* 20 */Columns.WPS_USER_ID,
            /* 21 */Columns.WPS_SESSION_ID,
                };

    public static final int ID_INDEX = 0;
    public static final int SERVER_ID_INDEX = 1;
    public static final int COUNTRY_INDEX = 2;
    public static final int PROVINCE_INDEX = 3;
    public static final int AVATAR_INDEX = 4;
    public static final int EMAIL_INDEX = 5;
    public static final int FIRST_NAME_INDEX = 6;
    public static final int LAST_NAME_INDEX = 7;
    public static final int NICK_NAME_INDEX = 8;
    public static final int SEX_INDEX = 9;
    public static final int PHONE_INDEX = 10;
    public static final int POSTAL_INDEX = 11;
    public static final int ADDRESS_INDEX = 12;
    public static final int SIGNATURE_INDEX = 13;
    public static final int EASEMOB_ID_INDEX = 14;
    public static final int EASEMOB_PSW_INDEX = 15;
    public static final int SYNC_KEY_INDEX = 16;
    public static final int TOKEN_INDEX = 17;
    public static final int CITY_INDEX = 18;
    public static final int RELATION_VERSION_INDEX = 19;
    public static final int WPS_USER_ID_INDEX = 20;
    public static final int WPS_SESSION_ID_INDEX = 21;

    public String mServerId;
    public String mCountry;
    public String mProvince;
    public String mCity;
    public String mAvatar;
    public String mEmail;
    public String mFirstName;
    public String mLastName;
    public String mNickName;
    /**
     * Filled from and written to the sex column as an int.
     */
    public int mGender;
    public String mPhone;
    public String mPostal;
    public String mAddress;
    public String mSignature;
    public String mSyncKey;
    public String mToken;
    /**
     * Travels only through the Parcel; no column holds it, so its value does not survive a round
     * trip through the database.
     */
    public int mOperation;
    public int mRelationVersion;
    public String mWpsUserId;
    public String mWpsSessionId;

    /** not in db */
    public String mPhoneBookName;

    public interface Columns {
        public static final String ID = "_id";
        public static final String SERVER_ID = "server_id";
        public static final String COUNTRY = "country";
        public static final String PROVINCE = "province";
        public static final String CITY = "city";
        public static final String AVATAR = "avatar";
        public static final String EMAIL = "email";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        /**
         * The nickname is stored in the column called name.
         */
        public static final String NICK_NAME = "name";
        public static final String SEX = "sex";
        public static final String PHONE = "phone";
        public static final String POSTAL = "postal";
        public static final String ADDRESS = "address";
        public static final String SIGNATURE = "signature";
        public static final String EASEMOB_ID = "easemob_id";
        public static final String EASEMOB_PSW = "easemob_psw";
        public static final String SYNC_KEY = "sync_key";
        public static final String TOKEN = "token";
        public static final String RELATION_VERSION = "relation_version";
        public static final String WPS_USER_ID = "wps_user_id";
        public static final String WPS_SESSION_ID = "wps_session_id";
    }

    public User() {
        // writeToParcel calls mBaseUri.toString(), so this default is what lets a freshly built
        // User be written to a Parcel.
        mBaseUri = CONTENT_URI;
    }
    
    /**
     * Reads the values in exactly the order writeToParcel writes them: mId first, then the base
     * URI string, with avatar before city. A change on one side must be mirrored on the other, or
     * every later field is read into the wrong member.
     */
    public User(Parcel in) {
        mId = in.readLong();
        mBaseUri=Uri.parse(in.readString());
        mServerId=in.readString();
        mCountry=in.readString();
        mProvince=in.readString();
        mAvatar=in.readString();
        mCity=in.readString();
        mEmail=in.readString();
        mFirstName=in.readString();
        mLastName=in.readString();
        mNickName=in.readString();
        mGender=in.readInt();
        mPhone=in.readString();
        mPostal=in.readString();
        mAddress=in.readString();
        mSignature=in.readString();
        mSyncKey=in.readString();
        mToken=in.readString();
        mOperation=in.readInt();
        mRelationVersion=in.readInt();
        mWpsUserId=in.readString();
        mWpsSessionId=in.readString();
    }

    /**
     * first return alias，then nickName，then phone
     */
    public String nameForDisplay() {
        String result = "";
        ContactNoteNameCache cache = ContactNoteNameCache.getInstance();
        if (!TextUtils.isEmpty(mPhone) && !TextUtils.isEmpty(cache.getNoteNameByPhoneNumber(mPhone))) {
            result = cache.getNoteNameByPhoneNumber(mPhone); 
        }else {
            if (!TextUtils.isEmpty(mNickName)) {
                result = mNickName;
            }else {
                if (!TextUtils.isEmpty(mPhone)) {
                    result = mPhone;
                }
            }
        }
        return result;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Columns.SERVER_ID, mServerId);
        values.put(Columns.COUNTRY, mCountry);
        values.put(Columns.PROVINCE, mProvince);
        values.put(Columns.CITY, mCity);
        values.put(Columns.AVATAR, mAvatar);
        values.put(Columns.EMAIL, mEmail);
        values.put(Columns.FIRST_NAME, mFirstName);
        values.put(Columns.LAST_NAME, mLastName);
        values.put(Columns.NICK_NAME, mNickName);
        values.put(Columns.SEX, mGender);
        values.put(Columns.PHONE, mPhone);
        values.put(Columns.POSTAL, mPostal);
        values.put(Columns.ADDRESS, mAddress);
        values.put(Columns.SIGNATURE, mSignature);
        values.put(Columns.SYNC_KEY, mSyncKey);
        values.put(Columns.TOKEN, mToken);
        values.put(Columns.RELATION_VERSION, mRelationVersion);
        values.put(Columns.WPS_USER_ID, mWpsUserId);
        values.put(Columns.WPS_SESSION_ID, mWpsSessionId);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getInt(ID_INDEX);
        mServerId = cursor.getString(SERVER_ID_INDEX);
        mCountry = cursor.getString(COUNTRY_INDEX);
        mProvince = cursor.getString(PROVINCE_INDEX);
        mCity = cursor.getString(CITY_INDEX);
        mAvatar = cursor.getString(AVATAR_INDEX);
        mEmail = cursor.getString(EMAIL_INDEX);
        mFirstName = cursor.getString(FIRST_NAME_INDEX);
        mLastName = cursor.getString(LAST_NAME_INDEX);
        mNickName = cursor.getString(NICK_NAME_INDEX);
        mGender = cursor.getInt(SEX_INDEX);
        mPhone = cursor.getString(PHONE_INDEX);
        mPostal = cursor.getString(POSTAL_INDEX);
        mAddress = cursor.getString(ADDRESS_INDEX);
        mSignature = cursor.getString(SIGNATURE_INDEX);
        mSyncKey = cursor.getString(SYNC_KEY_INDEX);
        mToken = cursor.getString(TOKEN_INDEX);
        mRelationVersion = cursor.getInt(RELATION_VERSION_INDEX);
        mWpsUserId = cursor.getString(WPS_USER_ID_INDEX);
        mWpsSessionId = cursor.getString(WPS_SESSION_ID_INDEX);
    }

    /**
     * Forwards the row-id lookup to the base class with this table's class, URI and projection.
     */
    public static User restoreContentWithId(Context context, long userId) {
        return restoreContentWithId(context, User.class, CONTENT_URI, CONTENT_PROJECTION, userId);
    }

    /**
     * A null or empty server id returns null without querying; when several rows share the id, the
     * first row the cursor yields wins. The cursor is closed on both branches, and
     * UserCache.getUser calls this on a cache miss.
     */
    public static User restoreContentWithServerId(Context context, String serverId) {
        User user = null; 
        if (!TextUtils.isEmpty(serverId)) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(CONTENT_URI, CONTENT_PROJECTION, Columns.SERVER_ID
                    + "= ? ", new String[] {
                serverId
            }, null);
            
            if (cursor != null && cursor.getCount() > 0) {
                user = new User();
                cursor.moveToFirst();
                
                user.restore(cursor);
                cursor.close();
                cursor = null;
            }else {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return user;
    }
   
    /**
     * Unlike the server-id lookup, this one does not check the id for emptiness before querying;
     * it returns the first matching row, or null.
     */
    public static User restoreContentWithWpsId(Context context, String wpsId) {
        User user = null; 
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(CONTENT_URI, CONTENT_PROJECTION, Columns.WPS_USER_ID
                    + "= ? ", new String[] {
                wpsId
            }, null);
            
            if (cursor != null && cursor.getCount() > 0) {
                user = new User();
                cursor.moveToFirst();
                
                user.restore(cursor);
                cursor.close();
                cursor = null;
            }else {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        

        return user;
    }

    /**
     * Same first-row pattern keyed on the phone column; findUserByPhone below runs the identical
     * query.
     */
    public static User restoreContentWithPhone(Context context, String phone) {
        User user = null; 
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, CONTENT_PROJECTION, Columns.PHONE
                + "= ? ", new String[] {
            phone
        }, null);
        if (cursor != null && cursor.getCount() > 0) {
            user = new User();
            cursor.moveToFirst();
            user.restore(cursor);
            cursor.close();
            cursor = null;
        } else {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return user;
    }

    /**
     * Loads the row addressed by the given Uri through the base class, using this table's
     * projection.
     */
    public static User restoreContentWithUri(Context context, Uri loadUri) {
        return restoreContentWithUri(context, User.class, loadUri, CONTENT_PROJECTION);
    }

    /**
     * Inserts through the base class at this table's URI; saveOrUpdate treats a null result as
     * failure.
     */
    public Uri save(Context context) {
        return save(context, CONTENT_URI);
    }

    /**
     * Chooses update when isSaved() reports an existing row and insert otherwise. It returns false
     * when the update changes zero rows or the insert gives a null Uri, and true in every other
     * case.
     */
    public boolean saveOrUpdate(Context context) {
        Uri resultUri = null;

        if (isSaved()) {
            int updateValue = update(context, toContentValues());
            if (updateValue == 0) {
                return false;
            }
        } else {
            resultUri = save(context);
            if (null == resultUri) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes by mId at mBaseUri, so it acts on whatever URI the object was built or unparcelled
     * with.
     */
    public int delete(Context context) {
        int ret = delete(context, mBaseUri, mId);
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mBaseUri.toString());
        dest.writeString(mServerId);
        dest.writeString(mCountry);
        dest.writeString(mProvince);
        dest.writeString(mAvatar);
        dest.writeString(mCity);
        dest.writeString(mEmail);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mNickName);
        dest.writeInt(mGender);
        dest.writeString(mPhone);
        dest.writeString(mPostal);
        dest.writeString(mAddress);
        dest.writeString(mSignature);
        dest.writeString(mSyncKey);
        dest.writeString(mToken);
        dest.writeInt(mOperation);
        dest.writeInt(mRelationVersion);
        dest.writeString(mWpsUserId);
        dest.writeString(mWpsSessionId);
    }
    
    /**
     * Never empty: falls back from nickname to phone, then to server id, and finally to the row
     * id. For example, a User with no names and mId 0 gives "0". Unlike nameForDisplay, it does
     * not consult the note-name cache.
     */
    public String getDisplayName() {
        String result = null;
        if (!TextUtils.isEmpty(mNickName)) {
            result = mNickName;
        } else if (!TextUtils.isEmpty(mPhone)) {
            result = mPhone;
        } else if (!TextUtils.isEmpty(mServerId)) {
            result = mServerId;
        } else {
            result = String.valueOf(mId);
        }

        return result;
    }

    /**
     * Lets Android rebuild a User from a Parcel through the Parcel constructor, and size typed
     * arrays.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    
    /**
     * Returns the first user whose phone column equals the argument, or null when there is no
     * match or no cursor.
     */
    public static User findUserByPhone(Context context,String phone){
        User user = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, CONTENT_PROJECTION, Columns.PHONE
                + "= ? ", new String[] {
            phone
        }, null);
        if (cursor != null && cursor.getCount() > 0) {
            user = new User();
            cursor.moveToFirst();
            user.restore(cursor);
            cursor.close();
            cursor = null;
        } else {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        
        return user;
    }
    
    /**
     * Builds one IN selection with a placeholder for each non-null number; for example, ["111",
     * null, "222"] gives phone IN (?, ?) with args {111, 222}. Returns null, never an empty list,
     * when no rows match, the cursor is null or the query throws; finally closes the cursor after
     * the list is built.
     */
    public static List<User> findUsersWithPhone(Context context,List<String> phoneNumbers) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            List<String> args = new ArrayList<String>();
            StringBuilder placeholders = new StringBuilder();
            for (String phone : phoneNumbers) {
                // Skipping nulls keeps the number of placeholders equal to the number of bound
                // arguments.
                if (phone == null) {
                    continue;
                }
                if (placeholders.length() > 0) {
                    placeholders.append(", ");
                }
                placeholders.append("?");
                args.add(phone);
            }
            String where = Columns.PHONE
                    + " IN (" + placeholders.toString() + ") ";
            cursor = resolver.query(CONTENT_URI, CONTENT_PROJECTION, where,
                    args.toArray(new String[args.size()]), null);

            if (cursor != null && cursor.getCount() > 0) {
                List<User> users = new ArrayList<User>();
                while (cursor.moveToNext()) {
                    User user = new User();
                    user.restore(cursor);
                    users.add(user);
                }
                return users;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return null;
    }
}
