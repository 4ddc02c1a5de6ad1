/*
 * Listener for playback events: completion, general or per-id audio errors, and playing states.
 */
package com.velberia.lighting.ui;

public interface PlayStateCallback {
    void onComplete();

    void onError();

    void onAudioError(long id);

    void onPlayed();

    void onPlaying();
}
