/*
 * Maps a photo to a download priority: only a non-null photo whose status is 1 gets
 * PRIORITY_DOWNLOAD; anything else gets PRIORITY_NONE, which DownloadSet treats as a removal.
 */
package com.velberia.photomanager;

import com.velberia.lighting.db.Photo;

public class DownloadUtils {
    public static final int PRIORITY_NONE = 0;
    public static final int PRIORITY_DOWNLOAD = 1;
    
    public static int getPriority(Photo photo) {
        int ret;
        if (photo == null) {
            ret = PRIORITY_NONE;
        }
        else if (photo.status == 1) {
            ret = PRIORITY_DOWNLOAD;
        }
        else {
            ret = PRIORITY_NONE;
        }
        return ret;
    }
}
