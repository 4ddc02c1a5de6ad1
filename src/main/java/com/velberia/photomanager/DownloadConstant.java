/*
 * Integer codes for the stages of a photo download; DOWNLOADED is also written to a photo's status
 * column by DownloadSet.
 */
package com.velberia.photomanager;

public class DownloadConstant {
    // Progress status for downloading
    public static final int DOWNLOAD_STATUS_NOT_START = 0;
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
    public static final int DOWNLOAD_STATUS_DOWNLOADED = 2;
    public static final int DOWNLOAD_STATUS_FAILED = 3;
}
