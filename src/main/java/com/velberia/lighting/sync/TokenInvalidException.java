package com.velberia.lighting.sync;

/**
 * Thrown by SyncService when the server answers with a code that means the token is no longer
 * valid (80003 to 80010).
 */
public class TokenInvalidException extends Exception {
    private final int mErrCode;

    public TokenInvalidException(int errCode) {
        super("token invalid, code: " + errCode);
        mErrCode = errCode;
    }

    public int getErrCode() {
        return mErrCode;
    }
}
