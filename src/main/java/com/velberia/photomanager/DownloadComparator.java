package com.velberia.photomanager;

import java.util.Comparator;

/**
 * Orders by priority, then by creation time, then by photo id, so only requests for the same
 * photo compare as 0 and a TreeSet keeps every photo's request.
 */
public class DownloadComparator implements Comparator<DownloadRequest> {
    @Override
    public int compare(DownloadRequest req1, DownloadRequest req2) {
        int ret;
        if (req1.priority != req2.priority) {
            ret = req1.priority < req2.priority ? -1 : 1;
        } else if (req1.time == req2.time) {
            ret = req1.photoId == req2.photoId ? 0 : req1.photoId < req2.photoId ? -1 : 1;
        } else {
            // Earlier requests sort higher, so they come first in a descending walk.
            ret = req1.time <= req2.time ? 1 : -1;
        }
        return ret;
    }
}
