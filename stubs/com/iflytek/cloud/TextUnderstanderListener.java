// Stand-in for the speech SDK's TextUnderstanderListener (a cloud service that can't be had).
package com.iflytek.cloud;

public interface TextUnderstanderListener {
    void onResult(UnderstanderResult result);

    void onError(SpeechError error);
}
