// Stand-in for the IM SDK's EMMessage (the SDK is not served): a chat message that carries what it
// is given.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {
    public enum Type {
        TXT, IMAGE, VOICE, LOCATION, VIDEO, FILE
    }

    public enum ChatType {
        Chat, GroupChat
    }

    private final Type mType;
    private ChatType mChatType = ChatType.Chat;
    private String mFrom;
    private String mTo;
    private Object mBody;
    private final Map<String, Boolean> mAttributes = new HashMap<String, Boolean>();

    public EMMessage(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    public ChatType getChatType() {
        return mChatType;
    }

    public void setChatType(ChatType chatType) {
        mChatType = chatType;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    /** The other party of a received single chat: its sender. */
    public String getUserName() {
        return mFrom;
    }

    public Object getBody() {
        return mBody;
    }

    public void addBody(Object body) {
        mBody = body;
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        Boolean value = mAttributes.get(name);
        return value != null ? value : defaultValue;
    }

    public void setAttribute(String name, boolean value) {
        mAttributes.put(name, value);
    }
}
