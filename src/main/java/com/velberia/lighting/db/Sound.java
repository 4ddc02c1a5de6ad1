/*
 * Describes a selectable sound stored in the local_sound table, which is either bundled in the
 * app's assets or a local entry given by title and URL. The two factory methods fill the fields
 * for each kind, and isAssetSound tells the kinds apart by whether an asset name is set.
 * toContentValues and restore map the fields to the columns in CONTENT_PROJECTION order.
 */
package com.velberia.lighting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.velberia.lighting.utils.CommonUtil;

/**
 * 声音
 */
public class Sound extends BasicContent {

    public static final int ID_INDEX = 0;
    public static final int ASSET_NAME_INDEX = 1;
    public static final int TITLE_INDEX = 2;
    public static final int URL_INDEX = 3;

    public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/local_sound");
    public static String TABLE_NAME = "local_sound";

    private static final String ASSET_URL_PREFIX = "file:///android_asset/";

    public interface Columns {
        public static final String ID = "_id";
        public static final String ASSET_NAME = "asset_name";
        public static final String TITLE = "title";
        public static final String URL = "url";
    }

    public static final String[] CONTENT_PROJECTION = {
            Columns.ID,
            Columns.ASSET_NAME,
            Columns.TITLE,
            Columns.URL,
    };

    @SerializedName("asset_name")
    public String mAssetName;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("url")
    public String mUrl;

    public Sound() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Leaves mAssetName null, so isAssetSound reports false for this sound.
     */
    public static Sound newLocalSound(String title, String url) {
        Sound sound = new Sound();
        sound.mTitle = title;
        sound.mUrl = url;
        return sound;
    }

    public static Sound newAssetSound(String assetName) {
        Sound sound = new Sound();
        sound.mAssetName = assetName;
        sound.mTitle = CommonUtil.getFileNameNoExtension(assetName);
        sound.mUrl = getAssetSoundURL(assetName);
        return sound;
    }

    @Override
    public ContentValues toContentValues() {
        // The _id column is not written; only the asset name, title and URL are.
        ContentValues values = new ContentValues();
        values.put(Columns.ASSET_NAME, mAssetName);
        values.put(Columns.TITLE, mTitle);
        values.put(Columns.URL, mUrl);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(ID_INDEX);
        mAssetName = cursor.getString(ASSET_NAME_INDEX);
        mTitle = cursor.getString(TITLE_INDEX);
        mUrl = cursor.getString(URL_INDEX);
    }

    /**
     * True for any non-null, non-empty asset name, regardless of what the URL holds.
     */
    public boolean isAssetSound() {
        return !TextUtils.isEmpty(mAssetName);
    }


    public static Sound restoreContentWithId(Context context, long id) {
        return BasicContent.restoreContentWithId(context, Sound.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /**
     * Prepends the Android asset scheme by plain concatenation, with no encoding of the name.
     */
    public static String getAssetSoundURL(String assetName) {
        return ASSET_URL_PREFIX + assetName;
    }

}
