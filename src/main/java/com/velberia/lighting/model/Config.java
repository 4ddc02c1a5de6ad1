/*
 * Builds server URLs and client identity values. Each host getter picks the test or production
 * base with Utility.isDebug and passes it through server, so the lighting.server system property,
 * when set, replaces it. QR, operation and share URLs add fixed paths to those bases. Client type,
 * device id and app version come from the screen configuration, Device and AppDeviceInfo.
 */
package com.velberia.lighting.model;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.velberia.KSO.stat.Utils.AppDeviceInfo;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.Device;
import com.velberia.lighting.utils.Utility;

import java.io.IOException;

public class Config {

	public static final String HOST = "https://app.example";
	public static final String HOST_TEST = "https://app-test.example";
	public static boolean HAS_NEW_VERSION = false;

    public static final String HTTP_HOST = "http://app.example";
    public static final String HTTP_HOST_TEST = "http://app-test.example";

	/** A base URL such as http://127.0.0.1:8080 in this system property points every server host there. */
	public static final String SERVER_PROPERTY = "lighting.server";

	/**
	 * Returns the property when it is set and otherwise returns host unchanged. Callers append
	 * paths that start with a slash.
	 */
	public static String server(String host) {
		return System.getProperty(SERVER_PROPERTY, host);
	}

	public static String getHost(Context context) {
		if (Utility.isDebug(context)) {
			return server(HOST_TEST);
		}
		return server(HOST);
	}

	public static String getHttpHost(Context context) {
		if (Utility.isDebug(context)) {
			return server(HTTP_HOST_TEST);
		}
		return server(HTTP_HOST);
	}

	public static final String CLIENT_UNKNOWN = "0";
	public static final String CLIENT_ANDROID_PHONE = "1";
	public static final String CLIENT_ANDROID_PAD = "2";
	public static final String CLIENT_IOS = "3";
	public static final String CLIENT_IPAD = "4";
	public static final String CLIENT_WEB = "5";
	public static final String CLIENT_PC = "6";

	private String client;

	private String uuid;
	private String clientVersion;

	private static boolean isTablet(Context ctx) {
		// Masks the size bits of screenLayout; both LARGE and XLARGE pass the check, so
		// large-screen devices report as pads.
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE; // 3
		// =
		// Configuration.SCREENLAYOUT_SIZE_LARGE
	}

	/**
	 * The id is the latest user's server id from MailPrefs.
	 */
	public final static String getQRCodeString(Context context) {
		return getHost(context) + "/app/detail.html?id="
				+ MailPrefs.get(context).getLatestUserServerID();
	}

    public final static String getOperationUrl(Context context) {
        return getHttpHost(context) + "/operations/index.html";
    }

    public final static String getShareUrl(Context context,String shareId) {
        String URL = getHttpHost(context) + "/operations/share/share.html";
        // A null or empty shareId gives the bare share page URL with no query string.
        if (!TextUtils.isEmpty(shareId)) {
            URL = URL + "?shareId=" + shareId;
        }
        return URL;
    }

	/**
	 * A null context gives CLIENT_UNKNOWN instead of checking the screen.
	 */
	public static String getClient(Context context) {
		if (context == null) {
			return CLIENT_UNKNOWN;
		}
		return isTablet(context) ? CLIENT_ANDROID_PAD : CLIENT_ANDROID_PHONE;
	}

	/**
	 * Returns null for a null context or when Device.getDeviceId throws IOException, so callers
	 * can receive null.
	 */
	public static String getUuid(Context context) {
		if (context == null) {
			return null;
		}

		String deviceID = null;
		try {
			deviceID = Device.getDeviceId(context);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return deviceID;
	}

	public static String getClientVersion(Context context) {
		return AppDeviceInfo.getInstance(context).getAppVersionName();
	}

	public static Boolean isPortraitScanQR() {
		return true;
	}

}
