/*
 * Starts a MediaRecorder that writes mono AMR-NB from the microphone at the inherited sample rate
 * to the file set up by setupRecordFile, and keeps it in mRecorder while mIsRecording is true. A
 * background thread sends length messages for as long as that flag stays set. Either stopRecoding,
 * which keeps the file and reports the length, or discardRecording, which deletes it, clears the
 * flag and releases the recorder through releaseRecorder.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.velberia.lighting.utils.speech.VoiceRecorder;
import com.velberia.logger.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to an AMR-NB file with the platform MediaRecorder. Reports through the
 * handler like MP3VoiceRecorder: MSG_REC_STARTED, MSG_REC_LENGTH about ten times a second,
 * MSG_REC_STOPPED, or an error code.
 */
public class AMRVoiceRecorder extends VoiceRecorder {

    private static final String TAG = "voice";

    static final String EXTENSION = ".amr";

    private MediaRecorder mRecorder;

    public AMRVoiceRecorder(Handler handler) {
        super(handler);
    }

    @Override
    public String startRecording(Context context, String fileName) {
        // A second start while recording leaves the running recorder alone and returns
        // mVoiceFilePath.
        if (isRecording()) {
            return mVoiceFilePath;
        }
        mFile = null;
        setupRecordFile(context, fileName);
        File parent = mFile.getParentFile();
        // Missing parent directories are made so the output file can be created there.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        MediaRecorder recorder = new MediaRecorder();
        // The calls keep MediaRecorder's required order: source, then output format, then encoder
        // and other settings, then prepare.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(mSampleRate);
            recorder.setOutputFile(mFile.getAbsolutePath());
            recorder.prepare();
        } catch (IOException e) {
            recorder.release();
            sendErrorMessage(MSG_ERROR_CREATE_FILE);
            return null;
        } catch (RuntimeException e) {
            recorder.release();
            sendErrorMessage(MSG_ERROR_AUDIO_RECORD);
            return null;
        }
        // start has its own try so its failure is reported with its own code.
        try {
            recorder.start();
        } catch (RuntimeException e) {
            recorder.release();
            sendErrorMessage(MSG_ERROR_REC_START);
            return null;
        }

        mRecorder = recorder;
        mIsRecording = true;
        mStartTime = System.currentTimeMillis();
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_REC_STARTED);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Exits once stopRecoding or discardRecording clears mIsRecording.
                while (mIsRecording) {
                    sendRecordLengthMessage();
                }
            }
        }, "amr-record-length").start();
        LogUtils.d(TAG, "start voice recording to file:" + mFile.getAbsolutePath());
        return mFile.getAbsolutePath();
    }

    /**
     * Stops and keeps the file; returns the length in whole seconds, rounded up (0 when nothing
     * was recording).
     */
    @Override
    public int stopRecoding() {
        int seconds = 0;
        // mStartTime is non-zero only after a successful start, so a second stop returns 0 and
        // sends nothing; 2.3 seconds of recording gives 3.
        if (mStartTime != 0) {
            mIsRecording = false;
            seconds = (int) Math.ceil((double) (System.currentTimeMillis() - mStartTime) / 1000);
            mStartTime = 0;
            releaseRecorder();
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_REC_STOPPED);
            }
        }
        return seconds;
    }

    @Override
    public void discardRecording() {
        // Unlike stopRecoding, nothing is sent to the handler.
        mIsRecording = false;
        mStartTime = 0;
        releaseRecorder();
        if (mFile != null && mFile.exists() && !mFile.isDirectory()) {
            mFile.delete();
        }
    }

    private void releaseRecorder() {
        // The field is cleared first, so a repeated release finds null and does nothing.
        MediaRecorder recorder = mRecorder;
        mRecorder = null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no valid audio was captured; the recorder is released anyway
                LogUtils.w(TAG, "stop recorder: " + e);
            }
            recorder.release();
        }
    }

    @Override
    public String getExtention() {
        return EXTENSION;
    }
}
