package com.velberia.lighting;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app under Robolectric (the phone's part) from a plain main(): see ScreenDump. */
public class Launcher {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(ScreenDump.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println("launcher: " + (r.wasSuccessful() ? "OK" : "FAILED"));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
