/*
 * Base for audio recorders: subclasses do the recording, stopping and discarding, while this class
 * names the output file and reports progress to a Handler. setupRecordFile must run before the
 * path is used, since getVoiceFilePath reads the mVoiceFileName it sets. Status codes 0 to 3 and
 * error codes 11 to 18 share the Handler message's what field without overlapping.
 */
package com.velberia.lighting.utils.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;

import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

import java.io.File;

public abstract class VoiceRecorder {

    public static final int MSG_REC_STARTED = 0;
    public static final int MSG_REC_STOPPED = 1;
    public static final int MSG_REC_ERROR = 2;

    /**
     * Carries the elapsed whole seconds in arg1.
     */
    public static final int MSG_REC_LENGTH = 3;

    public static final int MSG_ERROR_NO_ERROR = 11;
    public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 12;
    public static final int MSG_ERROR_CREATE_FILE = 13;
    public static final int MSG_ERROR_REC_START = 14;
    public static final int MSG_ERROR_AUDIO_RECORD = 15;
    public static final int MSG_ERROR_AUDIO_ENCODE = 16;
    public static final int MSG_ERROR_WRITE_FILE = 17;
    public static final int MSG_ERROR_CLOSE_FILE = 18;

    protected boolean mIsRecording = false;
    protected long mStartTime;
    protected String mVoiceFilePath = null;
    protected String mVoiceFileName = null;
    protected File mFile;
    protected Handler mHandler;
    protected int mSampleRate;
    protected int mError = MSG_ERROR_NO_ERROR;

    public abstract String startRecording(Context context, String fileName);

    public abstract int stopRecoding();

    public abstract void discardRecording();

    public abstract String getExtention();

    public VoiceRecorder(Handler callBack, int sampleRate) {
        mHandler = callBack;
        mSampleRate = sampleRate;
        mStartTime = 0L;
    }

    public VoiceRecorder(Handler callBack) {
        // Uses a default sample rate of 8000.
        this(callBack, 8000);
    }

    /*
     *    <prefix>YYYYMMDDTHHMMSS<extension>
     */
    public String getVoiceFileName(String voiceDir) {
        Time time = new Time();
        time.setToNow();
        // The argument is prepended as given, with no separator; setupRecordFile passes a file
        // name prefix here, not a directory.
        return voiceDir + time.toString().substring(0, 15)
                + getExtention();
    }

    public boolean isRecording() {
        return this.mIsRecording;
    }

    public String getVoiceFilePath(Context context) {
        return CommonUtil.getVoicePath(context) + mVoiceFileName;
    }

    protected void sendRecordLengthMessage() {
        try {
            Message msg = new Message();
            msg.what = MSG_REC_LENGTH;
            // Integer division truncates, so 2999 ms after mStartTime reports 2.
            msg.arg1 = (int) ((System.currentTimeMillis() - mStartTime) / 1000L);
            mHandler.sendMessage(msg);
            // Sleeps the calling thread 100 ms, pacing a recording loop to about ten updates a
            // second; a null Handler throws here, and that is only logged.
            SystemClock.sleep(100);
        } catch (Exception e) {
            LogUtils.e("voice", e.toString());
        }
    }

    protected void setupRecordFile(Context context, String fileName) {
        mVoiceFileName = getVoiceFileName(fileName);
        mVoiceFilePath = getVoiceFilePath(context);
        mFile = new File(mVoiceFilePath);
    }

    protected void sendErrorMessage(int errorCode) {
        // The code is kept in mError and also sent as the message's what, with no arguments.
        mError = errorCode;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(errorCode);
        }
    }
}
