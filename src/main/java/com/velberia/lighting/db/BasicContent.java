/*
 * Base class for rows stored through the app's content provider. A subclass supplies
 * toContentValues and restore and sets mBaseUri to its table. The local id stays NOT_SAVED until
 * save parses it from the inserted URI. The instance and static helpers insert, update and delete
 * through the ContentResolver, and the generic restore methods build a subclass by reflection from
 * a cursor whose first column is the id.
 */
package com.velberia.lighting.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class BasicContent {
    /**
     * Marks an object with no row yet; isSaved compares against it.
     */
    public static final int NOT_SAVED = -1;

    public static final int TYPE_OPERATION_NORMAL = 0;
    public static final int TYPE_OPERATION_ADD = 1;
    public static final int TYPE_OPERATION_UPDATE = 2;
    public static final int TYPE_OPERATION_DEL = 3;

    public static final int SYNC_DRAFT = -1;
    public static final int SYNC_NORMAL = 0;
    public static final int SYNC_ADD = 1;
    public static final int SYNC_UPDATE = 2;
    public static final int SYNC_DEL = 3;

    public long mId = NOT_SAVED;

    public Uri mBaseUri;

    /**
     * Cached by getUri and never recomputed, so getUri must not be called before mId holds the row
     * id.
     */
    private  Uri mUri;

    private static String LIGHTING_PACKAGE_NAME = "com.velberia.lighting";
    public static String AUTHORITY = LIGHTING_PACKAGE_NAME + ".provider";
    public static Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public abstract ContentValues toContentValues();

    public abstract void restore(Cursor cursor);

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    public Uri save(Context context, Uri uri) {
        if (isSaved()) {
            // Saving twice is rejected. Use update or saveOrUpdate for an existing row.
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(uri, toContentValues());
        if (res != null) {
            mId = Long.parseLong(res.getPathSegments().get(1));
        }
        return res;
    }

    /**
     * update or insert
     * @param context
     * @param cv
     * @return false for insert failure or update none
     */
    public boolean saveOrUpdate(Context context, ContentValues cv) {
        // The insert branch saves to mBaseUri, which assigns mId. The update branch writes only cv,
        // not the full toContentValues().
        boolean ret = false;
        if (isSaved()) {
            // Updates the single row addressed by getUri with no selection. The method returns
            // true only if the provider reports at least one changed row.
            int c = context.getContentResolver().update(getUri(), cv, null, null);
            if (c != 0) {
                ret = true;
            }
        } else {
            if (save(context, mBaseUri) != null) {
                ret = true;
            }
        }
        return ret;
    }

    public int update(Context context, ContentValues cv) {
        // Only a saved row can be updated; the provider's affected-row count is returned.
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }

        return context.getContentResolver().update(getUri(), cv, null, null);
    }

    /**
     * Static forms address a row by id without an instance by appending mId to the given table
     * URI.
     */
    public static int update(Context context, Uri uri, long mId,  ContentValues cv) {
        return context.getContentResolver().update(
                ContentUris.withAppendedId(uri, mId),
                cv, null, null);
    }

    public static int delete(Context context, Uri uri, long mId) {
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(uri, mId),
                null, null);
    }

    public Uri getUri() {
        if (mUri == null) {
            mUri = ContentUris.withAppendedId(mBaseUri, mId);
        }
        return mUri;
    }

    public static <T extends BasicContent> T restoreContentWithId(Context context, Class<T> klass,
                                                                Uri uri,
                                                                String[] projection,
                                                                long id) {
        T content = null;
        // Appends the id to the table URI and returns the first row, or null when nothing matches.
        Uri u = ContentUris.withAppendedId(uri, id);
        Cursor c = context.getContentResolver().query(u, projection, null, null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    content = getContent(c, klass);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return content;
    }

    public static <T extends BasicContent> T restoreContentWithUri(Context context, Class<T> klass,
                                                                Uri uriWithPath,
                                                                String[] projection) {
        T content = null;

        // The URI must already address the wanted row; only the first row is restored.
        Cursor c = context.getContentResolver().query(uriWithPath, projection, null, null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    content = getContent(c, klass);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return content;
    }

    public static <T extends BasicContent> T getContent(Cursor cursor, Class<T> klass) {
        T content = null;
        try {
            // Needs an accessible no-argument constructor. mId is set from column 0 before
            // restore, so the projection must put the id first. Reflection failures print a stack
            // trace and return null.
            content = klass.newInstance();
            content.mId = cursor.getLong(0);
            content.restore(cursor);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return content;
    }
}
