/*
 * Plain data holder for one attachment, with a getter and a setter for each field and no checks on
 * the values stored. The string fields default to null and the two long fields to 0 when never
 * set.
 */
package com.velberia.lighting.sync;

/**
 * A task attachment as the server knows it: the reply of /attachments/upload and the
 * attachments of a TaskSyncInfo.
 */
public class AttachmentInfo {
    private String attachmentId;
    private String name;
    private String url;
    private String type;
    private String tag;
    private long size;
    /**
     * The user id is a long here, while UserInfo holds a user id as a String.
     */
    private long userId;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
