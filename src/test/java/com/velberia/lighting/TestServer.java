package com.velberia.lighting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velberia.lighting.db.User;
import com.velberia.lighting.model.Config;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.SyncService;
import com.velberia.server.LightingServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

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

    /** What sign-in leaves: the server's user, its db.User row with the token, and the latest user. */
    public static User signIn(Context context, String userId, String phone, String nickname) {
        User user = new User();
        user.mServerId = userId;
        user.mToken = get().putUser(userId, phone, nickname);
        user.save(context);
        MailPrefs.get(context).setLastestUser(userId);
        return user;
    }

    /**
     * Runs every SyncService start the app made, as the system would, each until its "SyncThread",
     * the action queue's thread and the main looper are done.
     */
    public static void runStartedSync(Context context) {
        awaitActions();
        Application app = (Application) context.getApplicationContext();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!SyncService.class.getName().equals(intent.getComponent().getClassName())) continue;
            SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            for (int i = 0; i < 3; i++) {
                shadowOf(looper).idle();
                awaitActions();
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** Waits until the app's action queue thread ("FastUserAction") has done its work. */
    public static void awaitActions() {
        for (int i = 0; i < 250 && Thread.getAllStackTraces().keySet().toString().contains("FastUserAction"); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
