/*
 * Fetches a per-type on/off reporting switch from a server and caches it in SharedPreferences.
 * getSwitchInfoByType returns a cached reply if it is under 23 hours old. Otherwise it builds POST
 * parameters from device and app info, sends them to the switch URL, stores the reply with an
 * added time field, and parses it. Parsing sets on only when the reply's on field is 1, and for
 * the Event type it also collects offList into the event set.
 */
package com.velberia.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.velberia.email.statistics.AppDeviceInfo;
import com.velberia.email.statistics.KingsoftHttpUtils;
import com.velberia.feedback.URLMapController;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataPushSwitch {
    // 统计开关接口的channel参数
    public static final String PARAMETER_CHANNEL_NAME = "channel";

    // 统计开关接口的versionName参数
    public static final String PARAMETER_VERSION_NAME = "versionName";

    // 统计开关接口的deviceId参数
    public static final String PARAMETER_DEVICE_ID = "deviceId";

    public static final String PARAMETER_VERSION_CODE = "versionCode";

    // 统计开关控制缓存
    public static final String SWITCH_PREFERENCES = "fun_switch";

    public static final String TAG = "DataPushSwitch";

    /**
     * Cache lifetime in milliseconds: 23 × 60 × 60 × 1000 = 82,800,000, which is 23 hours.
     */
    public static long TIMEINTERVAL = 23 * 60 * 60 * 1000;

    /**
     * The default, off with no events, is what callers get whenever the fetch or the parse fails.
     */
    public static class ReportSwitchResult {
        public boolean on = false;

        public Set<String> events = new HashSet<String>();
    }

    /**
     * @param context
     * @param type
     * @return 开关接口返回的Json字符串，url获取失败时返回空字符串
     */
    private static String getSwitchString(Context context, int type) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        AppDeviceInfo deviceInfo =
                AppDeviceInfo.getTheAppDeviceInfo(context);
        String channel = deviceInfo.getAppChannelName();
        String versionName = deviceInfo.getAppVersionName();
        String deviceId = deviceInfo.getDeviceID();
        String versionCode = String.valueOf(deviceInfo.getAppVersionCode());
        params.add(new BasicNameValuePair(PARAMETER_CHANNEL_NAME, channel));
        params.add(new BasicNameValuePair(PARAMETER_VERSION_NAME, versionName));
        params.add(new BasicNameValuePair(PARAMETER_DEVICE_ID, deviceId));
        params.add(new BasicNameValuePair(PARAMETER_VERSION_CODE, versionCode));
        params.add(new BasicNameValuePair("appId", deviceInfo.getAppID()));
        // carriers is sent only when it is known; every other parameter is always added.
        if (deviceInfo.getCarriers() != null)
            params.add(new BasicNameValuePair("carriers", deviceInfo.getCarriers()));
        params.add(new BasicNameValuePair("language", deviceInfo.getSystemLanguage()));
        String UPLOAD_LOG = "upload_log_pref";
        // Defaults to 1; only when the app's package name equals the checked literal is it read
        // from the upload_log_pref secure setting, falling back to 0 if that setting is absent.
        int pref = 1;
        if ("com.android.email".equals(deviceInfo.getAppPackageName())) {
            pref = Settings.Secure.getInt(context.getContentResolver(), UPLOAD_LOG, 0);
        }
        params.add(new BasicNameValuePair("pref", String.valueOf(pref)));

        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        String url = URLMapController.getSwitchURL(context);
        String result;
        // A missing URL yields an empty string, which the caller passes to the same error check
        // used for a failed request.
        if (TextUtils.isEmpty(url)) {
            LogUtils.d(TAG, "url fetch error");
            result = "";
        } else {
            KingsoftHttpUtils httpUtils = KingsoftHttpUtils
                    .getInstance(context.getApplicationContext());
            result = httpUtils.sentHttpPostRequest(url, params);
        }

        return result;
    }

    /**
     * 根据开关类型获取对应开关信息 <br/>
     *
     * @param con
     * @param type
     *            开关类型 <br/>
     *            参考 {@link DataPushSwitch.PushType}
     * @return
     */
    public static ReportSwitchResult getSwitchInfoByType(Context con, PushType type) {
        if (type == null) {
            throw new IllegalArgumentException("DataPushSwitch argument is null");
        }

        /**
         * 调用接口获取开关信息 结果包含:
         * <ul>
         * <li>1. 开关是否开启</li>
         * <li>2. 关闭哪些事件</li>
         * </ul>
         *
         */
        long now = System.currentTimeMillis();
        SharedPreferences settings =
                con.getSharedPreferences(SWITCH_PREFERENCES, Context.MODE_PRIVATE);
        // The cache key is the type's numeric value, for example "4" for Event.
        String json = settings.getString(String.valueOf(type.getValue()), null);
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                long lastTime = obj.optLong("time");
                // A cached reply is used only if it was stored in the past and is under the
                // interval old. A missing time reads as 0, and a clock set back means now does not
                // exceed lastTime; both force a refetch, as does unparsable cached JSON.
                if (now > lastTime && (now - lastTime) < TIMEINTERVAL) {
                    return paraseJson(obj, type);
                }
            } catch (Exception e) {
            }
        }
        ReportSwitchResult result = new ReportSwitchResult();
        String s = getSwitchString(con, type.getValue());

        // On an error result, or a reply that is not valid JSON, the default off result is
        // returned and nothing is cached.
        if (!KingsoftHttpUtils.isErrorResult(s)) {
            try {
                JSONObject obj = new JSONObject(s);
                result = paraseJson(obj, type);
                // The timestamp is added into the server's own JSON, so the cached entry can later
                // be parsed by the same method.
                obj.put("time", now);
                settings.edit().putString(String.valueOf(type.getValue()), obj.toString()).commit();
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static ReportSwitchResult paraseJson(JSONObject obj, PushType type) {
        ReportSwitchResult res = new ReportSwitchResult();
        res.on = (obj.optInt("on") == 1);

        // offList is read only for Event and only while the switch is on; all other types get an
        // empty set.
        if (res.on && (type.getValue() == PushType.Event.getValue())) {
            JSONArray arry = obj.optJSONArray("offList");
            if (arry != null) {
                int len = arry.length();
                for (int i = 0; i < len; i++) {
                    res.events.add(arry.optString(i));
                }
            }
        }
        return res;
    }

    /**
     * 用户数据上报，根据拉取的控制接口进行数据上报。 <br/>
     * 规则： <br/>
     * 1. 当前值=0表示不上报，当前值=1表示上报 <br/>
     * 2. 分开关根据类别划分，共6 个类别 <br/>
     * {@link DataPushSwitch.PushType}
     *
     */
    public enum PushType {
        /**
         * Each value serves as both the request's type parameter and the cache key.
         */
        Exception(0), Contact(1), ConfigPush(2), ConfigCollect(3), Event(4),
        SignPush(5);

        private int value;

        private PushType(int v) {
            this.value = v;
        }

        public int getValue() {
            return value;
        }
    }
}
