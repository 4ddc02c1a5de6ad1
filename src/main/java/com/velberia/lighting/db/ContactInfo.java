/*
 * Holds one contact with several names, phone, avatar, server id and sex, and converts it to and
 * from provider rows and parcels. The display name takes the note name, then the name, then the
 * phonebook name, then the phone. Search keywords pair each name with its pinyin. updateSectionTag
 * files the contact under an uppercase initial or a special tag, and it runs after every cursor or
 * parcel load. Two contacts are equal when their phone or server id matches.
 */
package com.velberia.lighting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velberia.lighting.utils.HanziToPinyin;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人信息
 */
public class ContactInfo extends BasicContent implements Parcelable {

    public interface Columns {
        String ID = "_id";

        String NAME = "name";

        String NOTE_NAME = "note_name";

        String PB_NAME = "pb_name";

        String PHONE = "phone";

        String EASEMOB_ID = "easemob_id";

        String AVATAR = "avatar";

        String SERVER_ID = "server_id";

        String SEX = "sex";
    }

    /**
     * Section tags used in place of a letter: these three mark unnamed contacts, names that do not
     * start with A–Z, and TYPE_WPS_DEPARTMENT contacts, and GROUP_CONTACT_TAG marks TYPE_WPS_GROUP
     * contacts.
     */
    public static final String UNNAMED_CONTACT_TAG = "~u";

    public static final String NONE_LETTER_CONTACT_TAG = "~#";

    public static final String GROUP_CONTACT_TAG = "圈";

    public static final String WPS_COMPANY_DEP_TAG = "~c";

    public static Uri CONTENT_URI = Uri
            .parse(BasicContent.BASE_CONTENT_URI + "/contact_info");

    /**
     * Positions in CONTENT_PROJECTION; the cursor constructor and restore read by these numbers,
     * so they must change together with the array.
     */
    public static final int ID_INDEX = 0;

    public static final int NAME_INDEX = 1;

    public static final int NOTE_NAME_INDEX = 2;

    public static final int PB_NAME_INDEX = 3;

    public static final int PHONE_INDEX = 4;

    public static final int EASEMOB_ID_INDEX = 5;

    public static final int AVATAR_INDEX = 6;

    public static final int SERVER_ID_INDEX = 7;

    public static final int SEX_INDEX = 8;

    public static String VIEW_NAME = "contact_info_view";

    public static final String[] CONTENT_PROJECTION = {
            Columns.ID, Columns.NAME, Columns.NOTE_NAME, Columns.PB_NAME, Columns.PHONE,
            Columns.EASEMOB_ID, Columns.AVATAR, Columns.SERVER_ID, Columns.SEX
    };

    /**
     * Values for type; only TYPE_WPS_GROUP and TYPE_WPS_DEPARTMENT change section tagging, and
     * every other value falls through to the name rules.
     */
    public static int TYPE_USER = 0;

    public static int TYPE_WPS_GROUP = 1;

    public static int TYPE_WPS_USER = 2;

    public static int TYPE_WPS_DEPARTMENT = 3;

    public static int TYPE_WPS_COMPANY_USER = 4;

    public String mName;

    public String mNoteName;

    public String mPBName;

    public String mPhone;

    public String mAvatar;

    public String mServerId;

    public int mSex;

    public String mWpsId;

    /**
     * No cursor column sets this; it is carried only by the parcel, so a contact loaded from a
     * cursor keeps the value it already had, TYPE_USER for a new object.
     */
    public int type = TYPE_USER;

    /**
     * Result of updateSectionTag; getSectionTag recomputes it only while it is empty.
     */
    private String mSectionTag;

    public String mDepName;

    public ContactInfo() {

    }

    /**
     * The tag is computed last because it depends on the names just read and on type.
     */
    public ContactInfo(Cursor cursor) {
        mId = cursor.getLong(ID_INDEX);
        mName = cursor.getString(NAME_INDEX);
        mNoteName = cursor.getString(NOTE_NAME_INDEX);
        mPBName = cursor.getString(PB_NAME_INDEX);
        mPhone = cursor.getString(PHONE_INDEX);
        mAvatar = cursor.getString(AVATAR_INDEX);
        mServerId = cursor.getString(SERVER_ID_INDEX);
        mSex = cursor.getInt(SEX_INDEX);
        updateSectionTag();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The _id is put here, so an insert with these values carries the current mId; type,
        // mWpsId and mDepName are not stored.
        values.put(Columns.ID, mId);
        values.put(Columns.NAME, mName);
        values.put(Columns.NOTE_NAME, mNoteName);
        values.put(Columns.PB_NAME, mPBName);
        values.put(Columns.PHONE, mPhone);
        values.put(Columns.AVATAR, mAvatar);
        values.put(Columns.SERVER_ID, mServerId);
        values.put(Columns.SEX, mSex);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(ID_INDEX);
        mName = cursor.getString(NAME_INDEX);
        mNoteName = cursor.getString(NOTE_NAME_INDEX);
        mPBName = cursor.getString(PB_NAME_INDEX);
        mPhone = cursor.getString(PHONE_INDEX);
        mAvatar = cursor.getString(AVATAR_INDEX);
        mServerId = cursor.getString(SERVER_ID_INDEX);
        mSex = cursor.getInt(SEX_INDEX);
        updateSectionTag();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Picks the first non-empty of note name, name, phonebook name and phone, else "". For
     * example, with an empty note name and name "Li", it returns "Li".
     */
    public String getNameForDisplay() {
        if (!TextUtils.isEmpty(mNoteName)) {
            return mNoteName;
        }

        if (!TextUtils.isEmpty(mName)) {
            return mName;
        }

        if (!TextUtils.isEmpty(mPBName)) {
            return mPBName;
        }

        if (!TextUtils.isEmpty(mPhone)) {
            return mPhone;
        }

        return "";
    }

    /**
     * Adds one entry for each non-empty name, in the order note name, phonebook name, name. Each
     * entry is the lowercased name, a space, then its lowercased pinyin. For example, a name whose
     * tokens have targets ZHANG and SAN gives the lowercased name followed by " zhangsan". The
     * phone is added unchanged, last.
     */
    public List<String> getKeywords() {
        List<String> keywords = new ArrayList<String>();
        HanziToPinyin hanziToPinyins = HanziToPinyin.getInstance();
        addKeywordItemToList(keywords, mNoteName, hanziToPinyins);
        addKeywordItemToList(keywords, mPBName, hanziToPinyins);
        addKeywordItemToList(keywords, mName, hanziToPinyins);

        if (!TextUtils.isEmpty(mPhone)) {
            keywords.add(mPhone);
        }
        return keywords;
    }

    private void addKeywordItemToList(List<String> list, String item,
            HanziToPinyin hanziToPinyins) {
        if (list != null && !TextUtils.isEmpty(item)) {
            list.add(item.toLowerCase() + " " + getPinyin(item, hanziToPinyins, true));
        }
    }

    /**
     * Joins the target of each token with no separator, lowercasing the result when signle is
     * true; a null converter is replaced by the shared instance.
     */
    private String getPinyin(String input, HanziToPinyin hanziToPinyin, boolean signle) {
        if (hanziToPinyin == null) {
            hanziToPinyin = HanziToPinyin.getInstance();
        }
        ArrayList<HanziToPinyin.Token> tokens = hanziToPinyin.get(input);
        StringBuffer sb = new StringBuffer();

        for (HanziToPinyin.Token token : tokens) {
            sb.append(token.target);
        }

        return signle ? sb.toString().toLowerCase() : sb.toString();
    }

    /**
     * A tag that is already set is returned unchanged even if the names changed since, so code
     * that edits names calls updateSectionTag to refresh it.
     */
    public String getSectionTag() {
        if (TextUtils.isEmpty(mSectionTag)) {
            updateSectionTag();
        }
        return mSectionTag;
    }

    /**
     * Type checks come first, so groups and departments ignore their names. If all three names are
     * empty the tag is UNNAMED_CONTACT_TAG; a display name that starts with a digit gets
     * NONE_LETTER_CONTACT_TAG. Otherwise only the first character is converted, and the first
     * letter of its first token, uppercased, is used: token ZHANG gives "Z".
     */
    public void updateSectionTag() {
        if (type == TYPE_WPS_GROUP) {
            mSectionTag = GROUP_CONTACT_TAG;
            return;
        }
        if (type == TYPE_WPS_DEPARTMENT) {
            mSectionTag = WPS_COMPANY_DEP_TAG;
            return;
        }
        if (TextUtils.isEmpty(mPBName) && TextUtils.isEmpty(mNoteName) && TextUtils.isEmpty(mName)) {
            mSectionTag = UNNAMED_CONTACT_TAG;
        } else {
            String target = getNameForDisplay();
            if (target.length() == 0 || Character.isDigit(target.charAt(0))) {
                mSectionTag = NONE_LETTER_CONTACT_TAG;
            } else {
                ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(
                        target.substring(0, 1));
                if (tokens == null || tokens.isEmpty()) {
                    mSectionTag = NONE_LETTER_CONTACT_TAG;
                } else {
                    HanziToPinyin.Token token = tokens.get(0);
                    if (token != null && token.target != null && !token.target.isEmpty()) {
                        mSectionTag = token.target.substring(0, 1).toUpperCase();
                        char firstChar = mSectionTag.charAt(0);

                        // Only ASCII capitals are kept; punctuation or an accented initial falls
                        // back to NONE_LETTER_CONTACT_TAG.
                        if (firstChar < 'A' || firstChar > 'Z') {
                            mSectionTag = NONE_LETTER_CONTACT_TAG;
                        }
                    } else {
                        mSectionTag = NONE_LETTER_CONTACT_TAG;
                    }
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match ContactInfo(Parcel). Unlike the cursor path, type, mWpsId and
        // mDepName travel too; the section tag is not written and is rebuilt on read.
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeString(mNoteName);
        dest.writeString(mPBName);
        dest.writeString(mPhone);
        dest.writeString(mAvatar);
        dest.writeString(mServerId);
        dest.writeInt(mSex);
        dest.writeInt(type);
        dest.writeString(mWpsId);
        dest.writeString(mDepName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactInfo)) {
            return false;
        }
        ContactInfo other = (ContactInfo) o;
        // Either match is enough, and each check runs only when this object's value is non-null;
        // two contacts with the same phone are equal even if their server ids differ.
        return (this.mPhone != null && this.mPhone.equals(other.mPhone))
                || (this.mServerId != null && this.mServerId.equals(other.mServerId));
    }

    @Override
    public int hashCode() {
        // equals matches on phone or server id alone, so two equal contacts may differ in any
        // single field; only a constant hash stays consistent with it.
        return 0;
    }

    public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    /**
     * After the fields are read in writeToParcel's order, the tag is rebuilt, with type already
     * known.
     */
    public ContactInfo(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        mNoteName = in.readString();
        mPBName = in.readString();
        mPhone = in.readString();
        mAvatar = in.readString();
        mServerId = in.readString();
        mSex = in.readInt();
        type = in.readInt();
        mWpsId = in.readString();
        mDepName = in.readString();
        updateSectionTag();
    }

    /**
     * Returns null for a null context or an empty id, when no row matches, or when no cursor comes
     * back. The query goes to the "full" sub-path of CONTENT_URI and uses the first matching row.
     * An SQLiteException is logged as a warning, and null is returned unless a row was already
     * read.
     */
    public static ContactInfo restoreWithServerId(Context context, String serverId) {
        if (context == null || TextUtils.isEmpty(serverId)) {
            return null;
        }
        ContactInfo uinfo = null;
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(CONTENT_URI, "full"),
                CONTENT_PROJECTION,
                ContactInfo.Columns.SERVER_ID + " = ? ", new String[] {
                        serverId
                }, null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    uinfo = new ContactInfo(c);
                }
            } catch (SQLiteException e) {
                LogUtils.w(LogUtils.TAG, e.getMessage());
            } finally {
                c.close();
            }
        }
        return uinfo;
    }

}
