/*
 * Drives a voice-to-task screen around an iFlytek SpeechRecognizer. When the TaskVoiceRecorderView
 * reports a recording start, start resets the screen and queues a Handler message that creates the
 * recognizer, sets its parameters and starts listening. Recognizer callbacks run a 20-second
 * countdown, a wave animation and a chronometer, and gather partial JSON results keyed by their sn
 * field. The last result is joined and passed to UnderstanderHelper to create a task. An error
 * shows a no-result message and hides the recorder view after three seconds, and postRecognize
 * returns the widgets to idle on every ending path. One shared instance is made by getInstance and
 * dropped by reset.
 */
package com.velberia.lighting.controller;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.view.TaskVoiceRecorderView;
import com.velberia.lighting.utils.Utility;
import com.velberia.lighting.utils.speech.UnderstanderHelper;
import com.velberia.logger.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizeController implements TaskVoiceRecorderView.RecordUiCallback, RecorderController.RecorderCallBack {
    private final View mRoot;
    private TaskVoiceRecorderView mSpeechView;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mCancel;
    private Chronometer mVoiceDuration;
    private TextView mCountDown;
    private ImageView mFailedView;
    private Context mContext;
    private Handler mHandler;
    /**
     * Keyed by each result's sn; the LinkedHashMap keeps arrival order so joining the values
     * rebuilds the sentence. It is cleared at the start of each recognition.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();
    private static SpeechRecognizeController sInstance;

    private static final int MSG_RECOGNIZING = 1;
    private static final int MSG_AUTO_QUIT = 2;
    /**
     * Delay in milliseconds before MSG_AUTO_QUIT hides the recorder view after an error.
     */
    private static final int AUTO_QUIT_MAX_LENGTH = 3000;
    private static final String TAG = "SpeechRecognizer";

    private CountDownTimer mCountDownTimer;

    // 语音听写对象
    private SpeechRecognizer mIat;
    private View mMicrophoneContainer;

    private View mRecordAnimationLayout;

    private ImageView mLeftWave;
    private ImageView mRightWave;

    private ValueAnimator mRecordingAnimation;

    private SpeechRecognizeController(Context context, View v) {
        mRoot = v;
        mContext = context;
        // The Handler binds to the Looper of the thread running the constructor, so
        // startRecognizer and the auto-quit hide run on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_RECOGNIZING:
                        startRecognizer();
                        break;
                    case MSG_AUTO_QUIT:
                        if (mSpeechView != null) {
                            mSpeechView.hide();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        mSpeechView = (TaskVoiceRecorderView) mRoot.findViewById(R.id.common_task_recorder_view);
        // Registers this controller with the recorder view; recording state then reaches it
        // through the onRecord callbacks below.
        mSpeechView.bindRecord(null, this, RecorderController.RECORD_TYPE_NO);
        mSpeechView.setRecordUiCallback(this);

        mTitle = (TextView) mRoot.findViewById(R.id.title);
        mSubTitle = (TextView) mRoot.findViewById(R.id.speech_subtitle);
        mCancel = (TextView) mRoot.findViewById(R.id.recording_hint);
        mCountDown = (TextView) mRoot.findViewById(R.id.countdown);
        mFailedView = (ImageView) mRoot.findViewById(R.id.failed_view);
        mMicrophoneContainer = mRoot.findViewById(R.id.microphone_container);
        mRecordAnimationLayout = mRoot.findViewById(R.id.recording_animation);
        mLeftWave = (ImageView) mRoot.findViewById(R.id.wave_left);
        mRightWave = (ImageView) mRoot.findViewById(R.id.wave_right);
        mVoiceDuration = (Chronometer) mRoot.findViewById(R.id.voice_duration);
    }

    /**
     * The arguments matter only on the first call; later calls return the existing instance, still
     * bound to the first view, until reset is called.
     */
    public static SpeechRecognizeController getInstance(Context context, View v) {
        if (sInstance == null) {
            sInstance = new SpeechRecognizeController(context, v);
        }
        return sInstance;
    }

    /**
     * Destroys any live recognizer before dropping the instance, so the next getInstance builds
     * fresh view bindings.
     */
    public static void reset() {
        if (sInstance != null) {
            sInstance.destroyRecognizer();
            sInstance = null;
        }
    }

    /**
     * Puts the widgets back into the listening layout: microphone, title and hint shown, subtitle
     * invisible, failed image gone.
     */
    public void init() {
        mRoot.setBackgroundResource(R.color.white);
        mMicrophoneContainer.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.INVISIBLE);
        mCancel.setVisibility(View.VISIBLE);
        mFailedView.setVisibility(View.GONE);
        mSpeechView.setVisibility(View.VISIBLE);
        mRoot.setBackgroundColor(mContext.getResources().getColor(R.color.white));
    }

    /**
     * The wave setup is posted so mRightWave has been measured; before layout getWidth would
     * return 0 and the animation would not move.
     */
    private void startRecordingAnimation() {
        mRecordAnimationLayout.setVisibility(View.VISIBLE);

        mRightWave.post(new Runnable() {
            @Override
            public void run() {
                if (mRecordingAnimation != null) {
                    mRecordingAnimation.cancel();
                }

                // Animates from 0 to the right wave's width over 500 ms and repeats. With both
                // waves 100 px wide, val 50 puts the right wave at +50 and the left wave at -50,
                // so the left one slides in as the right one slides out.
                mRecordingAnimation = new ValueAnimator().ofInt(0, mRightWave.getWidth());
                mRecordingAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer val = (Integer) animation.getAnimatedValue();
                        mRightWave.setTranslationX(val);
                        mLeftWave.setTranslationX(-mLeftWave.getWidth() + val);
                    }
                });
                mRecordingAnimation.setInterpolator(new LinearInterpolator());
                mRecordingAnimation.setDuration(500);
                mRecordingAnimation.setTarget(mRightWave);
                mRecordingAnimation.setRepeatMode(ValueAnimator.RESTART);
                mRecordingAnimation.setRepeatCount(ValueAnimator.INFINITE);
                mRecordingAnimation.start();
            }
        });
    }

    /**
     * Cancelling stops the repeats; the layout is then hidden whatever the animation state.
     */
    private void stopRecordingAnimation() {
        if (mRecordingAnimation != null) {
            mRecordingAnimation.cancel();
        }
        mRecordAnimationLayout.setVisibility(View.GONE);
    }

    @Override
    public void onShowRecorderView() {
        mRoot.setBackgroundResource(R.color.white);
    }

    @Override
    public void onHideRecorderView() {
        mRoot.setBackgroundResource(R.drawable.title_bg_color);
    }

    @Override
    public void onRecordStarted() {
        start();
    }

    /**
     * A pending MSG_RECOGNIZING means no recognizer has started yet, so removing it stops one from
     * ever starting. Otherwise the running recognizer is told to stop listening.
     */
    @Override
    public void onRecordEnded() {
        if (mHandler.hasMessages(MSG_RECOGNIZING)) {
            mHandler.removeMessages(MSG_RECOGNIZING);
            mRoot.setBackgroundResource(R.drawable.title_bg_color);
            postRecognize();
        } else {
            if (mIat != null) {
                mIat.stopListening();
            }
            postRecognize();
        }
    }

    /**
     * Same two cases as onRecordEnded, except a running recognizer is cancelled rather than
     * stopped.
     */
    @Override
    public void onRecordCanceled() {
        if (mHandler.hasMessages(MSG_RECOGNIZING)) {
            mHandler.removeMessages(MSG_RECOGNIZING);
            mRoot.setBackgroundResource(R.drawable.title_bg_color);
            postRecognize();
        } else {
            if (mIat != null) {
                mIat.cancel();
            }

            postRecognize();
        }
    }

    @Override
    public void onRecordError() {
    }

    /**
     * A code of 0 is taken as success; any other code is logged and shown as a long toast.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code != 0) {
                LogUtils.e(TAG, "初始化失败，错误码" + code);
                Utility.showToast(mContext, mContext.getString(R.string.recognizer_init_failed), Toast.LENGTH_LONG);
            }
        }
    };

    /**
     * Runs from MSG_RECOGNIZING. Old results are cleared and any earlier recognizer destroyed
     * before a new one is made. If startListening returns non-zero, the recognizer is destroyed
     * and nulled, so later end and cancel calls see none.
     */
    private void startRecognizer() {
        mTitle.setText(R.string.speak_for_task);

        mIatResults.clear();
        //1.创建SpeechRecognizer对象，第二个参数：本地听写时传InitListener
        destroyRecognizer();
        mIat = SpeechRecognizer.createRecognizer(mContext, mInitListener);
        if (mIat == null) {
            LogUtils.e(TAG, "createRecognizer error");
            Utility.showToast(mContext, R.string.create_recognizer_failed);
        } else {
            setParam();
            int ret = mIat.startListening(mRecognizerListener);
            if (ret != 0) {
                LogUtils.w(TAG, "听写失败,错误码：" + ret);
                Utility.showToast(mContext, mContext.getString(R.string.create_recognizer_failed));
                mIat.destroy();
                mIat = null;
            } else {
                LogUtils.d(TAG, "开始识别" + ret);
            }
        }
    }

    /**
     * Cancels a pending auto-quit so an earlier error's timer cannot hide this new session. Any
     * duplicate recognizing message is dropped, and the recognizer then starts on a later pass of
     * the message loop rather than inline.
     */
    public void start() {
        init();
        mTitle.setText(R.string.preparing_for_recognizing);
        if (mHandler.hasMessages(MSG_AUTO_QUIT)) {
            mHandler.removeMessages(MSG_AUTO_QUIT);
        }
        if (mHandler.hasMessages(MSG_RECOGNIZING)) {
            mHandler.removeMessages(MSG_RECOGNIZING);
        }
        mHandler.sendEmptyMessage(MSG_RECOGNIZING);
    }

    /**
     * 听写监听器。
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            LogUtils.w(TAG, "BOS");

            // A repeated begin-of-speech restarts the countdown and the chronometer instead of
            // running two timers.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mVoiceDuration.stop();
            }
            // Runs 20000 ms and ticks each 1000 ms, matching speech_timeout in setParam. At 4300
            // ms left the tick replaces the microphone with "4"; at 5000 ms or more the microphone
            // shows.
            mCountDownTimer = new CountDownTimer(20000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (millisUntilFinished < 5000) {
                        mMicrophoneContainer.setVisibility(View.GONE);
                        mCountDown.setVisibility(View.VISIBLE);
                        mCountDown.setText(String.valueOf(millisUntilFinished / 1000));
                    } else {
                        mCountDown.setVisibility(View.GONE);
                        mMicrophoneContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFinish() {
                    mCountDown.setVisibility(View.GONE);
                    mVoiceDuration.stop();
                    stopRecordingAnimation();
                }
            };
            mCountDownTimer.start();
            startRecordingAnimation();

            // The chronometer counts from now, so it shows the time since speech began.
            mVoiceDuration.setBase(SystemClock.elapsedRealtime());
            mVoiceDuration.start();
        }

        @Override
        public void onError(SpeechError error) {
            // The recognizer is destroyed first so no further callbacks from it arrive before the
            // error screen is shown.
            destroyRecognizer();
            LogUtils.w(TAG, "onError");
            doError();
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            LogUtils.e(TAG, "EOS");
            // Speech input has ended, so the idle layout returns while the title switches to the
            // recognizing text.
            postRecognize();
            mTitle.setText(R.string.recognizing);
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d(TAG, "onResult: " + isLast + ":" + results.getResultString());
            processResult(results, isLast);
            // Only the final result ends the session: the recognizer is destroyed and the UI reset
            // after processResult has used the joined text.
            if (isLast) {
                destroyRecognizer();
                postRecognize();
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            LogUtils.w(TAG, "onVol: " + volume);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    private void destroyRecognizer() {
        if (mIat != null) {
            mIat.destroy();
            mIat = null;
        }
    }

    /**
     * The subtitle explains the missing result, and MSG_AUTO_QUIT hides the recorder view 3000 ms
     * later unless start runs first.
     */
    private void doError() {
        mTitle.setText(R.string.recognize_no_result);

        mSubTitle.setVisibility(View.VISIBLE);
        mSubTitle.setText(R.string.recognize_no_result_description);
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_QUIT, AUTO_QUIT_MAX_LENGTH);
        postRecognize();
    }

    /**
     * Reached from several ending paths, possibly more than once per session, such as end of
     * speech followed by the last result. The null check on the timer makes repeated calls only
     * redo the same hiding and resetting.
     */
    private void postRecognize() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
            mCountDown.setVisibility(View.GONE);
        }

        mMicrophoneContainer.setVisibility(View.VISIBLE);
        stopRecordingAnimation();
        mVoiceDuration.stop();
        mVoiceDuration.setText("00:00");
    }

    private void processResult(RecognizerResult results, boolean isLast) {
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            // optString gives "" when sn is absent; if parsing throws, sn stays null, which the
            // LinkedHashMap still accepts as a key.
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A repeated sn replaces its text while keeping its first position in the order.
        mIatResults.put(sn, text);

        // Example: results sn "1" → "Call" and sn "2" → " mom" join to "Call mom".
        StringBuilder resultBuffer = new StringBuilder();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }

        if (isLast) {
            // Only an errCode of 0 with a non-null task hides the recorder view and cancels the
            // auto-quit; any other outcome leaves the screen unchanged.
            UnderstanderHelper.createTaskByUnderstander(mContext, resultBuffer.toString(), true, new UnderstanderHelper.TaskCreateListener() {
                @Override
                public void onResult(int errCode, Task task) {
                    if (errCode == 0) {
                        if (task != null) {
                            mSpeechView.setVisibility(View.GONE);
                            if (mHandler.hasMessages(MSG_AUTO_QUIT)) {
                                mHandler.removeMessages(MSG_AUTO_QUIT);
                            }
                            mRoot.setBackgroundResource(R.drawable.title_bg_color);
                        }
                    }
                }
            });
        }
    }

    /**
     * 参数设置
     *
     */
    public void setParam() {
        // Does nothing without a recognizer, so it must run after createRecognizer, as
        // startRecognizer does. Passing null for "params" clears earlier settings before the new
        // ones are set.
        if (null != mIat) {// 清空参数
            mIat.setParameter("params", null);
            // 20000 ms, the same length as the countdown started in onBeginOfSpeech.
            mIat.setParameter("speech_timeout", "20000");

            //设置听写引擎
            mIat.setParameter("engine_type", "cloud");
            //设置返回结果格式
            mIat.setParameter("result_type", "json");

            // 设置语义
            mIat.setParameter("nlp_version", "2.0");

            //设置听写语言
            String language = "mandarin";
            // language is fixed to "mandarin", so the else branch always runs: zh_cn with accent
            // mandarin.
            if (language.equals("en_us")) {
                // 设置语言
                mIat.setParameter("language", "en_us");
            } else {
                // 设置语言
                mIat.setParameter("language", "zh_cn");
                // 设置语言区域
                mIat.setParameter("accent", language);
            }

            // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
            mIat.setParameter("vad_bos", "4000");

            // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
            mIat.setParameter("vad_eos", "1000");

            // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
            mIat.setParameter("asr_ptt", "1");

            // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
            mIat.setParameter("audio_format","wav");
            // The recording path is built from the external storage root on each call.
            mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory()+"/msc/iat.wav");
            //听写音频动态修正模式
            //0：关闭,1：开启
            mIat.setParameter("asr_dwa", "0");
        }
    }
}
