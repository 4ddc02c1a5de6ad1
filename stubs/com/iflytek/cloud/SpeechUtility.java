// Stand-in for the speech SDK's SpeechUtility (a cloud service that can't be had): the SDK's
// start-up call, which here has nothing to set up.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
