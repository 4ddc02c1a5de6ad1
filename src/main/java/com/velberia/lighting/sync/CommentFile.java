/*
 * Has only getters, so every value comes from whatever builds the object from the reply; unset
 * numbers read 0 and unset strings null.
 */
package com.velberia.lighting.sync;

/**
 * A file (voice, picture) of a comment as /tasks/comments/query sends it.
 */
public class CommentFile {
    private long id;
    private String name;
    private String type;
    private long length;
    private String url;
    private String thumbnailUrl;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public long getLength() {
        return length;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
