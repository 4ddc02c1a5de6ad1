// Stand-in for the speech SDK's SpeechError (a cloud service that can't be had): an error code with
// its description.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** No speech was heard. */
    public static final int ERROR_NO_SPEECH = 10118;

    private final int mErrorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "SpeechError " + mErrorCode + ": " + getMessage();
    }
}
