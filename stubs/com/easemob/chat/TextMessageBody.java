// Stand-in for the IM SDK's TextMessageBody (the SDK is not served): a text message's body.
package com.easemob.chat;

public class TextMessageBody {
    private final String mMessage;

    public TextMessageBody(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
