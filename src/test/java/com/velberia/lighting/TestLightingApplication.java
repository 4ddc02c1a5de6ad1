package com.velberia.lighting;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric takes this "Test" application in place of LightingApplication: the phone of the tests
 * has the replacement server set as the app's host before the app starts, and its media player takes
 * every sound as a playable one of a second.
 */
public class TestLightingApplication extends LightingApplication {
    @Override
    public void onCreate() {
        TestServer.get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        super.onCreate();
    }

    /** At the end of a test the work the app queued is let finish, as a phone's process would. */
    @Override
    public void onTerminate() {
        TestServer.awaitActions();
        super.onTerminate();
    }
}
