/*
 * Loads ringtone sounds from the app's Sound table and from the device media store, and checks
 * that a stored sound still exists. getLocalDBSounds splits the table rows into built-in asset
 * sounds and imported local ones, and indexes them all by URL in a SoundInfoListHolder.
 * checkSoundExistance deletes the row of a sound whose asset or file is gone.
 */
package com.velberia.lighting.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velberia.lighting.db.Sound;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SoundProvider {

    public static SoundInfoListHolder getLocalDBSounds(Context context) {

        SoundInfoListHolder holder = new SoundInfoListHolder();

        ContentResolver cr = context.getContentResolver();
        // A null cursor yields an empty holder.
        Cursor cursor = cr.query(Sound.CONTENT_URI, Sound.CONTENT_PROJECTION,
                null, null, null);
        if (cursor != null) {
            Sound sound;
            while (cursor.moveToNext()){
                sound = new Sound();
                sound.restore(cursor);

                // Rows that share a URL keep only the last one in the map, but every row is added
                // to a list.
                holder.mInfoMap.put(sound.mUrl, sound);
                // Rows with a non-empty asset name are built-in sounds; all others are imported.
                if (!TextUtils.isEmpty(sound.mAssetName)) {
                    holder.mAssetSounds.add(sound);
                } else {
                    holder.mLocalSounds.add(sound);
                }
            }
            cursor.close();
        }
        return holder;
    }
	public static ArrayList<Sound> queryLocalSounds(Context context) {
		ArrayList<Sound> localSoundList = new ArrayList<Sound>();
		ContentResolver cr = context.getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Sound sound = null;
		// Rows are sorted by title_key. getColumnIndexOrThrow throws IllegalArgumentException if
		// the title or data column is absent.
		Cursor cursor = cr.query(uri, null, null, null, "title_key");
		if (cursor != null) {
			String title, path;

			while (cursor.moveToNext()) {

				title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                sound = Sound.newLocalSound(title, path);
				localSoundList.add(sound);
			}
			cursor.close();
		}
		return localSoundList;
	}

	/**
	 * Null gives false. Asset sounds are probed by opening and closing the asset, and others by
	 * File.exists on mUrl. Either failure deletes the database row before false is returned.
	 */
	public static boolean checkSoundExistance(Context context, Sound curSound) {
		boolean isExist = curSound != null;

		if (curSound != null) {
			if (curSound.isAssetSound()) {
				AssetManager assetManager = context.getAssets();
				try {
					assetManager.open(curSound.mAssetName).close();
				} catch (Exception ex) {
					removeSound(context, curSound);
					isExist = false;
				}
			} else {
				File file = new File(curSound.mUrl);
				if (!file.exists()) {
					removeSound(context, curSound);
					isExist = false;
				}
			}
		}
		return isExist;
	}

	public static void removeSound(Context context, Sound curSound) {
        // Deletes only the table row by mId; no SoundInfoListHolder is updated.
        Sound.delete(context, Sound.CONTENT_URI, curSound.mId);
	}

    public static class SoundInfoListHolder {

        public Map<String, Sound> mInfoMap = new HashMap<String, Sound>();

        /**
         * 内置铃声列表
         */
        public ArrayList<Sound> mAssetSounds = new ArrayList<Sound>();

        /**
         * 本地导入到铃声列表
         */
        public ArrayList<Sound> mLocalSounds = new ArrayList<Sound>();

        /**
         * Null is ignored. Removes the sound from the map by URL and from the list chosen by
         * isAssetSound.
         */
        public void removeSound(Sound sound) {
            if (sound == null) {
                return;
            }
            mInfoMap.remove(sound.mUrl);
            if (sound.isAssetSound()) {
                mAssetSounds.remove(sound);
            } else {
                mLocalSounds.remove(sound);
            }
        }
    }
}
