// Stand-in for the push SDK's MiPushMessage (the SDK is not served): a push message that carries
// what it is given.
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.io.Serializable;

/**
 * This stub keeps only six fields, unlike the SDK's MiPushMessage, which also carries others such
 * as a message ID, a message type and an extra map.
 */
public class MiPushMessage implements Serializable {
    private String mContent;
    private int mPassThrough;
    private String mTitle;
    private String mDescription;
    private String mTopic;
    private String mAlias;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    /** 1 for a pass-through message, 0 for a notification message. */
    public int getPassThrough() {
        return mPassThrough;
    }

    public void setPassThrough(int passThrough) {
        mPassThrough = passThrough;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("content", mContent);
        bundle.putInt("passThrough", mPassThrough);
        bundle.putString("title", mTitle);
        bundle.putString("description", mDescription);
        bundle.putString("topic", mTopic);
        bundle.putString("alias", mAlias);
        return bundle;
    }
}
