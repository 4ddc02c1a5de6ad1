package com.velberia.lighting;

/**
 * Robolectric takes this "Test" application in place of LightingApplication: the phone of the tests
 * has the replacement server set as the app's host before the app starts.
 */
public class TestLightingApplication extends LightingApplication {
    @Override
    public void onCreate() {
        TestServer.get();
        super.onCreate();
    }
}
