// Stand-in for the speech SDK's RecognizerResult (a cloud service that can't be had): one JSON
// result of dictation.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mResult;

    public RecognizerResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
