package com.velberia.lighting;

import com.velberia.lighting.model.Config;
import com.velberia.server.LightingServer;

/** The replacement server for tests: one per test JVM, on a free loopback port, named by the host setting. */
public final class TestServer {
    private static LightingServer server;

    private TestServer() {
    }

    public static synchronized LightingServer get() {
        if (server == null) {
            try {
                server = LightingServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(Config.SERVER_PROPERTY, server.url());
        }
        return server;
    }
}
