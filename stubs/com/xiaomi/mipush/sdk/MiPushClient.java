// Stand-in for the push SDK's MiPushClient (the SDK is not served): a small working replacement.
// registerPush makes a registration id; setAlias and subscribe are kept; each is answered as a
// command result to the app's PushMessageReceiver subclasses (the receivers of the manifest), on
// the main looper. unregisterPush ends it. deliver hands a message in as the push server would.
package com.xiaomi.mipush.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";

    private static final String PREFS = "mipush_stand_in";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_TOPICS = "topics";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /** Registers this app; a registration made before is answered again with the same id. */
    public static void registerPush(Context context, String appId, String appKey) {
        String regId = prefs(context).getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs(context).edit().putString(KEY_REG_ID, regId).apply();
        }
        Logger.log("registerPush " + appId + " -> " + regId);
        sendCommand(context, COMMAND_REGISTER, regId);
    }

    public static void setAlias(Context context, String alias, String category) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        sendCommand(context, COMMAND_SET_ALIAS, alias);
    }

    public static void subscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<String>(prefs(context).getStringSet(KEY_TOPICS,
                Collections.<String>emptySet()));
        topics.add(topic);
        prefs(context).edit().putStringSet(KEY_TOPICS, topics).apply();
        sendCommand(context, COMMAND_SUBSCRIBE_TOPIC, topic);
    }

    /** Ends the registration with its alias and topics: no message reaches the app after it. */
    public static void unregisterPush(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Test hook: hands a message to the app's receivers as the push server would. It reaches them
     * only while the app is registered, and when it names a topic or an alias, only if that topic
     * is subscribed or that alias set. Returns whether it was handed on.
     */
    public static boolean deliver(Context context, MiPushMessage message) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_REG_ID, null) == null
                || !TextUtils.isEmpty(message.getTopic())
                && !prefs.getStringSet(KEY_TOPICS, Collections.<String>emptySet()).contains(message.getTopic())
                || !TextUtils.isEmpty(message.getAlias())
                && !message.getAlias().equals(prefs.getString(KEY_ALIAS, null))) {
            return false;
        }
        send(context, PushMessageReceiver.EXTRA_MESSAGE, message);
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void sendCommand(Context context, String command, String argument) {
        send(context, PushMessageReceiver.EXTRA_COMMAND, new MiPushCommandMessage(command,
                Collections.singletonList(argument), 0, null));
    }

    private static void send(Context context, String key, Serializable value) {
        final Context app = context.getApplicationContext();
        ActivityInfo[] receivers;
        try {
            receivers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_RECEIVERS).receivers;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (receivers == null) {
            return;
        }
        for (ActivityInfo info : receivers) {
            final PushMessageReceiver receiver;
            try {
                Class<?> cls = Class.forName(info.name, false, app.getClassLoader());
                if (!PushMessageReceiver.class.isAssignableFrom(cls)) {
                    continue;
                }
                receiver = (PushMessageReceiver) cls.newInstance();
            } catch (ReflectiveOperationException e) {
                continue;
            }
            final Intent intent = new Intent().setComponent(new ComponentName(app, info.name))
                    .putExtra(key, value);
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceive(app, intent);
                }
            });
        }
    }
}
