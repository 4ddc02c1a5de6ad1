// Stand-in for the speech SDK's UnderstanderResult (a cloud service that can't be had): the JSON
// answer of the text understander.
package com.iflytek.cloud;

public class UnderstanderResult {
    private final String mResult;

    public UnderstanderResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }

    @Override
    public String toString() {
        return mResult;
    }
}
