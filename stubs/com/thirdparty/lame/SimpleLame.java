// Stand-in for the SimpleLame JNI wrapper of the native LAME encoder (not available): the same calls,
// handed on to jump3r, LAME ported to Java, so real MP3 bytes come out of the PCM. The MP3 keeps the
// input's sample rate.
package com.thirdparty.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class SimpleLame {
    private static LameEncoder sEncoder;
    private static int sChannels;

    public static synchronized void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
        close();
        sChannels = outChannel == 1 ? 1 : 2;
        AudioFormat pcm = new AudioFormat(inSampleRate, 16, sChannels, true, false);
        sEncoder = new LameEncoder(pcm, outBitrate, sChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO
                : LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
    }

    /** Encodes samples frames of 16-bit PCM; returns the MP3 bytes written to mp3buf, or -1. */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (sEncoder == null) {
            return -1;
        }
        byte[] pcm = new byte[samples * sChannels * 2];
        int i = 0;
        for (int s = 0; s < samples; s++) {
            i = putSample(pcm, i, bufferLeft[s]);
            if (sChannels == 2) {
                i = putSample(pcm, i, bufferRight[s]);
            }
        }
        try {
            return sEncoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static synchronized int flush(byte[] mp3buf) {
        return sEncoder == null ? -1 : sEncoder.encodeFinish(mp3buf);
    }

    public static synchronized void close() {
        if (sEncoder != null) {
            sEncoder.close();
            sEncoder = null;
        }
    }

    private static int putSample(byte[] pcm, int i, short sample) {
        pcm[i] = (byte) sample;
        pcm[i + 1] = (byte) (sample >> 8);
        return i + 2;
    }
}
