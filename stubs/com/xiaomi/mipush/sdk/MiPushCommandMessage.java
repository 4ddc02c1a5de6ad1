// Stand-in for the push SDK's MiPushCommandMessage (the SDK is not served): the answer to a command
// such as register or set-alias.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private final String mCommand;
    private final ArrayList<String> mArguments;
    private final long mResultCode;
    private final String mReason;

    public MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason) {
        mCommand = command;
        mArguments = new ArrayList<String>(arguments);
        mResultCode = resultCode;
        mReason = reason;
    }

    public String getCommand() {
        return mCommand;
    }

    public List<String> getCommandArguments() {
        return mArguments;
    }

    /** 0 for success. */
    public long getResultCode() {
        return mResultCode;
    }

    public String getReason() {
        return mReason;
    }
}
