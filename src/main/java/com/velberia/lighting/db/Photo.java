/*
 * Describes an image record in the photo table: its names, remote and local locations, type,
 * download status, modification time and size. Records convert to ContentValues and back through
 * restore, both keyed by the column constants. The two static lookups query by id or by name and
 * return the first match. Instances are Parcelable so they can be passed between components, and
 * the parcel layout is separate from the column order.
 */
package com.velberia.lighting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Photo implements Parcelable {

    public static final String TABLE_NAME = "photo";

    /**
     * Values kept in the status field and column; toString prints the number, for example 2 for a
     * downloaded photo.
     */
    public static final int STATUS_NOT_SAVED = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_FAILED = 3;

    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI
            + "/" + TABLE_NAME);

    /**
     * Positions into CONTENT_PROJECTION; since restore reads by position, reordering the
     * projection requires changing these to match.
     */
    public static final int ID_INDEX = 0;
    public static final int NAME_INDEX = 1;
    public static final int REMOTE_URL_INDEX = 2;
    public static final int LOCAL_URL_INDEX = 3;
    public static final int TYPE_INDEX = 4;
    public static final int STATUS_INDEX = 5;
    public static final int LAST_MODIFIED_INDEX = 6;
    public static final int SIZE_INDEX = 7;

    public static final String[] CONTENT_PROJECTION = { Columns.ID,
            Columns.NAME, Columns.REMOTE_URL, Columns.LOCAL_URL, Columns.TYPE,
            Columns.STATUS, Columns.LAST_MODIFIED, Columns.SIZE };

    public interface Columns {
        String ID = "_id"; // 图片的id
        String NAME = "name"; // 本地图片名称
        String REMOTE_URL = "remoteUrl"; // 图片的远程下载地址
        String LOCAL_URL = "localUrl"; // 图片本地地址
        String TYPE = "type"; // 图片后缀
        String STATUS = "status"; // 状态
        /**
         * The field is lastModified, but its column is named date.
         */
        String LAST_MODIFIED = "date"; // 最后修改时间
        String SIZE = "size"; // 图片大小
    }

    private final String TAG = "Photo";

    public long id;
    public String name;
    public String remoteUrl;
    public String localUrl;
    public String type;
    public int status;
    public long lastModified;
    public long size;

    public Photo() {

    }

    public ContentValues toContentValues() {
        ContentValues value = new ContentValues();
        // Includes _id, so writing these values sets the row id as well.
        value.put(Columns.ID, id);
        value.put(Columns.NAME, name);
        value.put(Columns.REMOTE_URL, remoteUrl);
        value.put(Columns.LOCAL_URL, localUrl);
        value.put(Columns.TYPE, type);
        value.put(Columns.STATUS, status);
        value.put(Columns.LAST_MODIFIED, lastModified);
        value.put(Columns.SIZE, size);
        return value;
    }

    public void restore(Cursor cursor) {
        id = cursor.getLong(ID_INDEX);
        name = cursor.getString(NAME_INDEX);
        remoteUrl = cursor.getString(REMOTE_URL_INDEX);
        localUrl = cursor.getString(LOCAL_URL_INDEX);
        type = cursor.getString(TYPE_INDEX);
        status = cursor.getInt(STATUS_INDEX);
        lastModified = cursor.getLong(LAST_MODIFIED_INDEX);
        size = cursor.getLong(SIZE_INDEX);
    }

    /**
     * Returns null when the id is absent, the cursor is null, or reading the row fails.
     */
    public static Photo restoreWithId(Context context, long id) {
        Photo photo = null;
        Cursor c = context.getContentResolver().query(CONTENT_URI,
                CONTENT_PROJECTION, "_id = ?", new String[] { String.valueOf(id) }, null);
        if (c != null) {
            try {
                // On a fresh cursor, moveToNext steps from before the first row onto it; false
                // means no row matched the id.
                if (c.moveToNext()) {
                    photo = new Photo();
                    c.moveToFirst();
                    photo.restore(c);
                }
            } catch (Exception e) {
                // Any failure while reading the row is logged and yields null instead of a partly
                // filled Photo, and the finally block closes the cursor either way.
                Log.e("Photo", "restoreWithId failed for id " + id, e);
                photo = null;
            } finally {
                c.close();
            }
        }
        return photo;
    }

    public static Photo restoreWithName(Context context, String name) {
        Photo photo = null;
        // The name must match exactly; if several rows share it, only the first row the cursor
        // returns is restored.
        Cursor c = context.getContentResolver().query(CONTENT_URI,
                CONTENT_PROJECTION, "name = ?", new String[] {name}, null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    photo = new Photo();
                    c.moveToFirst();
                    photo.restore(c);
                }
            } catch (Exception e) {
                Log.e("Photo", "restoreWithName failed for name " + name, e);
                photo = null;
            } finally {
                c.close();
            }
        }
        return photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Parcel order differs from the column order, with type written last; Photo(Parcel) must
        // read in this exact sequence.
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(remoteUrl);
        parcel.writeString(localUrl);
        parcel.writeInt(status);
        parcel.writeLong(lastModified);
        parcel.writeLong(size);
        parcel.writeString(type);
    }

    protected Photo(Parcel in) {
        id = in.readLong();
        name = in.readString();
        remoteUrl = in.readString();
        localUrl = in.readString();
        status = in.readInt();
        lastModified = in.readLong();
        size = in.readLong();
        type = in.readString();
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public String toString() {
        // Fields are joined by colons; for id 5, name a.jpg, no URLs and status 2, the result is
        // 5:a.jpg:null:null:2.
        return id + ":" + name + ":" + localUrl + ":" + remoteUrl + ":"
                + status;
    }
}
