package com.velberia.lighting.sync;

/**
 * A shared task shown on the all-tasks list, as /share/display sends it.
 */
public class ShareTask {
    private long shareId;
    private String coverImage;
    private String content;

    public long getShareId() {
        return shareId;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getContent() {
        return content;
    }
}
