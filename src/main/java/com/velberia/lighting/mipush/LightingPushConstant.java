/*
 * Holds the MiPush app id and key that LightingPushMessageReceiver passes to
 * MiPushClient.registerPush in both of its registration paths. It also holds string constants
 * naming stored values and one event name.
 */
package com.velberia.lighting.mipush;

/**
 * MiPush 基础常量
 */
public class LightingPushConstant {

    /**
     * Read by registMiPush and regeisterMiPush; both values must belong to the same MiPush app.
     */
    public static final String APP_ID     = "YOUR_MIPUSH_APP_ID";
    public static final String APP_KEY    = "YOUR_MIPUSH_APP_KEY";

    /**
     * Each key's text is used as given: DEVICE_ID holds "pushRegId" and PUSH_REGID holds
     * "deviceId".
     */
    public static final String DEVICE_ID = "pushRegId";
    public static final String PUSH_REGID = "deviceId";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "userPassword";
    public static final String PROTOCOL = "protocol";
    public static final String SERVER_HOST = "serverHost";
    public static final String SERVER_PORT = "serverPort";
    public static final String SSL = "useSsl";
    public static final String POLICY_KEY = "policyKey";
    public static final String PROTOCOL_VERSIOIN = "protocolVersion";
    public static final String SYNC_KEY = "syncKey";
    public static final String FOLDER_SYNC_KEY = "folderSyncKey";
    public static final String INBOX_SERVER_ID = "inboxServerId";

    public static final String CLIENT_CERT = "clientCert";
    public static final String PING_INTERVAL = "pingInterval";
    public static final String SERVICE_STATUS = "serviceStatus";

    /**
     * Event name kept as plain text.
     */
    public static final String EVENT_NEW_COMMENT = "NEW_COMMENT";
}
