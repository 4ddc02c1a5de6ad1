/*
 * Plays one audio file at a time through a single shared MediaPlayer. The MediaPlayer is kept in a
 * lazily created static instance. play stops and frees any current player, then builds a fresh one
 * wired to the listeners set beforehand, so the setters must run before play to affect it.
 * Finishing, a playback error and a failed open all free the player and then forward to those
 * listeners. mPlayer is cleared only while it still points to the player being freed, so a late
 * callback from a replaced player never drops the newer one.
 */
package com.velberia.lighting.controller;

import android.content.Context;
import android.media.MediaPlayer;

import com.velberia.logger.LogUtils;

import java.io.IOException;

/**
 * Plays the voice of a care task. There is one player for the whole app, so starting a voice
 * stops the one playing before.
 */
public class CareVoicePlayer {

    private static final String TAG = "CareVoicePlayer";
    /**
     * Created on the first getInstance call and then kept; the Context argument is neither stored
     * nor used.
     */
    private static CareVoicePlayer sInstance;

    /**
     * The player now in use, or null once it has finished, failed or been stopped; isPlaying and
     * stop read it.
     */
    private MediaPlayer mPlayer;
    private MediaPlayer.OnCompletionListener mCompletionListener;
    private MediaPlayer.OnErrorListener mErrorListener;

    private CareVoicePlayer() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized CareVoicePlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CareVoicePlayer();
        }
        return sInstance;
    }

    /**
     * Used by the next play().
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    /**
     * Used by the next play(); also told when the file cannot be opened.
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void play(String path) {
        stop();
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        // The listeners are copied into locals here, so a setter called later changes only later
        // plays, never the callbacks of this player.
        final MediaPlayer.OnCompletionListener completionListener = mCompletionListener;
        final MediaPlayer.OnErrorListener errorListener = mErrorListener;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Freed before forwarding, so isPlaying already reads false inside the caller's
                // completion listener.
                release(player);
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                release(player);
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        try {
            player.setDataSource(path);
            // prepare is synchronous, so play blocks the calling thread while the file is opened.
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException e) {
            LogUtils.w(TAG, "can't play " + path + ": " + e);
            release(player);
            if (errorListener != null) {
                // A failed open reaches the caller's error listener the same way a playback error
                // would, with MEDIA_ERROR_UNKNOWN and extra 0.
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void stop() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            release(mPlayer);
        }
    }

    private void release(MediaPlayer player) {
        player.release();
        if (mPlayer == player) {
            mPlayer = null;
        }
    }
}
