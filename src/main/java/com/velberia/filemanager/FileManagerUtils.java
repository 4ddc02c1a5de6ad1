package com.velberia.filemanager;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * File helpers of the file picker.
 */
public class FileManagerUtils {

    /**
     * The MIME type that the file name's extension names, or defaultType when it names none.
     */
    public static String inferMimeType(String fileName, String defaultType) {
        if (!TextUtils.isEmpty(fileName)) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot > fileName.lastIndexOf('/')) {
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileName.substring(dot + 1).toLowerCase(Locale.US));
                if (type != null) {
                    return type;
                }
            }
        }
        return defaultType;
    }
}
