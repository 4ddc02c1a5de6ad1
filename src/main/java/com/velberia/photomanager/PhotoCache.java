/*
 * Keeps Photo objects keyed by name in a least-recently-used cache backed by the database. get
 * falls back to Photo.restoreWithName on a miss and caches whatever it finds, and put adds a photo
 * directly. getInstance builds one shared instance from the first context passed; contexts passed
 * later are ignored.
 */
package com.velberia.photomanager;

import android.content.Context;
import android.util.LruCache;

import com.velberia.lighting.db.Photo;

public class PhotoCache {
    
    /**
     * With sizeOf not overridden, LruCache counts entries, so this holds up to 100 photos.
     */
    private LruCache<String, Photo> mPhotoCache = 
            new LruCache<String, Photo>(100);
    
    private Context mContext;
    
    private static PhotoCache mInstance;
    
    public PhotoCache(Context context) {
        mContext = context;
    }
    
    public static PhotoCache getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PhotoCache(context);
        }
        
        return mInstance;
    }
    
    /**
     * A null name, or a name missing from both the cache and the database, yields null.
     */
    public Photo get(String name) {
        if (name == null) return null;
        
        Photo photo = mPhotoCache.get(name);
        if (photo == null) {
            photo = Photo.restoreWithName(mContext, name);
        }
        
        if (photo != null) {
            mPhotoCache.put(photo.name, photo);
        }
        
        return photo;
    }
    
    public void put(Photo photo) {
        if (photo == null) return;
        
        mPhotoCache.put(photo.name, photo);
    }
}
