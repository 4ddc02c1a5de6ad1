// Stand-in for the speech SDK's cloud TextUnderstander (a cloud service that can't be had). It
// understands nothing: every text is answered on the main looper with {"rc":4,"text":text}, a
// non-zero rc meaning "not understood", so the caller's plain-text path runs.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class TextUnderstander {
    /** The answer code for a text that was not understood. */
    public static final int RC_NOT_UNDERSTOOD = 4;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static TextUnderstander createTextUnderstander(Context context, final InitListener listener) {
        TextUnderstander understander = new TextUnderstander();
        if (listener != null) {
            understander.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return understander;
    }

    public int understandText(final String text, final TextUnderstanderListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String answer = new JSONObject().put("rc", RC_NOT_UNDERSTOOD)
                            .put("text", text == null ? "" : text).toString();
                    listener.onResult(new UnderstanderResult(answer));
                } catch (JSONException e) {
                    listener.onError(new SpeechError(-1, e.getMessage()));
                }
            }
        });
        return 0;
    }

    public void destroy() {
    }
}
