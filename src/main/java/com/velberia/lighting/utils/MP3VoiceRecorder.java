/*
 * Records microphone audio on a background thread and encodes it to an MP3 file through the
 * SimpleLame encoder. startRecording prepares the target file, sets the shared recording flag and
 * starts a worker that reads 16-bit mono PCM, encodes each block and appends the bytes until the
 * flag is cleared. stopRecoding and discardRecording end that loop by clearing the flag from the
 * caller's thread. The worker then flushes the encoder, closes the file, releases the recorder and
 * posts MSG_REC_STOPPED. Progress and failures reach the handler as length and error messages,
 * with a separate code for each failure point.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.velberia.lighting.utils.speech.VoiceRecorder;
import com.velberia.logger.LogUtils;
import com.thirdparty.lame.SimpleLame;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class MP3VoiceRecorder extends VoiceRecorder {
    static final String EXTENSION = ".mp3";

    // No System.loadLibrary("mp3lame") here: loading the encoder is SimpleLame's own concern.

    public MP3VoiceRecorder(Handler handler) {
        super(handler);
    }

    @Override
    public String startRecording(Context context, String dateStr) {
        String fileName = null;
        // A second call while recording starts nothing and returns the path already in use.
        if (isRecording()) {
            fileName = mVoiceFilePath;
        } else {
            mFile = null;
            setupRecordFile(context, dateStr);
            mIsRecording = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // A negative size is an AudioRecord error result for this rate and format. The
                    // worker then ends with code 12 before any recorder or file exists.
                    int irecBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);

                    if (irecBufferSize < 0) {
                        mIsRecording = false;
                        sendErrorMessage(12);
                        return;
                    }

                    // The recorder's internal buffer is twice the minimum size, while each read
                    // below asks for at most irecBufferSize samples.
                    AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, irecBufferSize * 2);
                    // Holds five seconds of 16-bit mono samples: at a rate of 8000 this is
                    // 8000*2*1*5 = 80000 shorts, and the MP3 buffer below becomes 7200 +
                    // 80000*2*1.25 = 207200 bytes.
                    short[] buffer = new short[mSampleRate * (16 / 8) * 1 * 5];
                    // worst-case MP3 output size: 1.25 * samples + 7200
                    byte[] mp3buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];
                    FileOutputStream output = null;

                    try {
                        // A missing or unwritable file releases the recorder and ends with code
                        // 13. The encoder is not initialised yet, so nothing else needs closing.
                        output = new FileOutputStream(mFile);
                    } catch (FileNotFoundException e) {
                        audioRecord.release();
                        mIsRecording = false;
                        sendErrorMessage(13);
                        return;
                    }

                    // The encoder is set up only after the file has opened, and every path from
                    // here runs SimpleLame.close in the outer finally.
                    SimpleLame.init(mSampleRate, 1, mSampleRate, 32);

                    // Set before the thread starts; the early returns above clear it again.
                    // stopRecoding and discardRecording clear it to end the loop below.
                    try {
                        try {
                            // If the start fails, the method returns from inside the outer try.
                            // The encoder is still closed and the flag cleared, but no
                            // MSG_REC_STOPPED is posted.
                            audioRecord.startRecording();
                        } catch (IllegalStateException e) {
                            audioRecord.release();
                            try {
                                output.close();
                            } catch (IOException ignored) {
                            }
                            sendErrorMessage(14);
                            return;
                        }

                        try {
                            // AudioRecord.SUCCESS goes through the error channel to report that
                            // capture has begun.
                            sendErrorMessage(AudioRecord.SUCCESS);

                            // The flag is read once per block, so a stop request takes effect only
                            // after the current read, encode and write finish.
                            while (mIsRecording) {
                                int readSize = audioRecord.read(buffer, 0, irecBufferSize);
                                if (readSize < 0) {
                                    sendErrorMessage(15);
                                    break;
                                } else if (readSize == 0) {
                                    sendRecordLengthMessage();
                                    continue;
                                } else {
                                    // readSize counts shorts, and only that many samples are
                                    // handed to the encoder.
                                    int encResult = SimpleLame.encode(buffer, buffer, readSize, mp3buffer);
                                    if (encResult < 0) {
                                        sendErrorMessage(16);
                                        break;
                                    }

                                    if (encResult != 0) {
                                        try {
                                            output.write(mp3buffer, 0, encResult);
                                            sendRecordLengthMessage();
                                        } catch (IOException e) {
                                            sendErrorMessage(17);
                                            break;
                                        }
                                    } else {
                                        sendRecordLengthMessage();
                                        continue;
                                    }
                                }
                            }

                            // Flushing after the loop writes out the samples the encoder still
                            // holds, so the file ends with the last audio that was read.
                            final int flushResult = SimpleLame.flush(mp3buffer);
                            if (flushResult < 0) {
                                sendErrorMessage(16);
                            }

                            if (flushResult != 0) {
                                try {
                                    output.write(mp3buffer, 0, flushResult);
                                } catch (Exception e) {
                                    sendErrorMessage(17);
                                }
                            }

                            try {
                                output.close();
                            } catch (IOException e) {
                                sendErrorMessage(18);
                            }
                        } finally {
                            audioRecord.stop();
                            audioRecord.release();
                        }
                    } finally {
                        SimpleLame.close();
                        mIsRecording = false;
                    }

                    // Reached only when the loop ran. The early returns above post no stop
                    // message.
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_REC_STOPPED);
                    }
                }
            }).start();
            // The start time is taken on the caller thread right after the worker starts, and
            // stopRecoding measures the length from it.
            mStartTime = new Date().getTime();
            LogUtils.d("voice", "start voice recording to file:" + mFile.getAbsolutePath());
            if (mFile != null) {
                fileName = mFile.getAbsolutePath();
            }
        }

        return fileName;
    }

    @Override
    public void discardRecording() {
        try {
            // Clearing the flag ends the worker loop, and zeroing mStartTime makes a later
            // stopRecoding return 0.
            mIsRecording = false;
            mStartTime = 0;
            // Only a regular file is deleted. A missing file or a directory is left alone.
            if (mFile != null && mFile.exists() && !mFile.isDirectory()) {
                mFile.delete();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int stopRecoding() {
        int seconds = 0;

        // A zero start time means nothing is running or it was already stopped or discarded, so
        // the flag is left as is and 0 is returned.
        if (mStartTime != 0) {
            mIsRecording = false;
            // Elapsed time is rounded up to whole seconds: 2300 ms gives 3, and exactly 2000 ms
            // gives 2.
            seconds = (int) Math.ceil((double) (new Date().getTime() - mStartTime) / 1000);
            mStartTime = 0;
        }
        return seconds;
    }

    @Override
    public String getExtention() {
        return EXTENSION;
    }
}
