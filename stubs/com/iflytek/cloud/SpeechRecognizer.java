// Stand-in for the speech SDK's cloud SpeechRecognizer (a cloud service that can't be had). The
// microphone is a device: what it heard is the text set by setHeardText. startListening hands that
// text to the listener on the main looper as one final dictation result
// {"sn":1,"ls":true,"ws":[{"cw":[{"w":text}]}]}; with no text it reports a no-speech error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
    private static volatile String sHeardText;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Sets the text that stands for what the microphone hears next; null or empty means silence. */
    public static void setHeardText(String text) {
        sHeardText = text;
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    /** The stand-in has no engine to tune: parameters are accepted and change nothing. */
    public void setParameter(String key, String value) {
    }

    public int startListening(final RecognizerListener listener) {
        final String text = sHeardText;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
                if (TextUtils.isEmpty(text)) {
                    listener.onError(new SpeechError(SpeechError.ERROR_NO_SPEECH, "no speech"));
                    return;
                }
                listener.onEndOfSpeech();
                listener.onResult(new RecognizerResult(buildResult(text)), true);
            }
        });
        return 0;
    }

    /** Ends the input; the result of what was heard still arrives. */
    public void stopListening() {
    }

    /** Abandons the session: nothing more reaches the listener. */
    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        cancel();
    }

    private static String buildResult(String text) {
        try {
            JSONObject word = new JSONObject().put("w", text);
            JSONObject ws = new JSONObject().put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
