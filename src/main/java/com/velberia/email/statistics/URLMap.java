package com.velberia.email.statistics;

import com.velberia.lighting.model.Config;
import android.content.Context;

import com.velberia.email.common.Utility;

/**
 * Url 地址
 */
public class URLMap {

    /** 提示域名url*/
    public static final String GET_DOMAIN_PROMPT_URL = "wpsmail-api/config/suggestion";

    /** 登录错误映射表 */
    public static final String SER_ERR_MAP_URL = "wpsmail-api/lg/errorMap";

    /** 反馈url*/
    public static final String FEED_BACK_URL = "wpsmail-api/config/feedback";

    /** 获取配置信息url*/
    public static final String FETCH_CONFIG_URL = "wpsmail-api/config/fetch";

    /** 推送配置信息url*/
    public static final String PUSH_CONFIG_URL = "wpsmail-api/config/push";

    /** 上传升级配置信息 url*/
    public static final String PUSH_UPGRADE_CONFIG_URL = "wpsmail-api/config/collect";

    /** 上传错误信息*/
    public static final String PUSH_EXCEPTION_URL = "wpsmail-api/report/exception";

    /** 上传事件信息*/
    public static final String PUSH_EVENT_URL = "wpsmail-api/report/event";

    /** 上传用户信息 */
    public static final String PUSH_USER_INFO = "wpsmail-api/report/account";

    /** 签名上传 */
    public static final String SINGNATURE_PUSH = "wpsmail-api/sign/push";

    /** 签名拉取 */
    public static final String SINGNATURE_FETCH = "wpsmail-api/sign/fetch";

    /** 服务器地址*/
    public static final String HOST = "http://app.mailapp.example/";

    /** 测试服服务器地址*/
    public static final String DEBUG_HOST = "http://192.168.134.67:9195/";

    /** 检查更新服务器地址*/
    public static final String UPGRADE_URL = "wpsmail-api/upgrade/check";

    /** EXP包检查更新地址*/
    public static final String EXP_UPGRADE_URL = "wpsmail-api/upgrade/exp/check";

    /** gmail代理反馈地址*/
    public static final String PROXY_FEEDBACK = "wpsmail-api/proxy/feedback";

    /** gmail代理服务器地址*/
    public static final String PROXY_CONFIG = "wpsmail-api/proxy/gmail";

    /** web代理服务器地址*/
    public static final String PROXY_WEB = "wpsmail-api/proxy/srv";

    /** 更新推送开关**/
    public static final String SWITCH_URL = "wpsmail-api/switch/check";

    /** 获取IP地址服务器地址*/
    public static final String GET_IP_URL = "http://ifconfig.me/";

    /** 数据上传服务器地址 加密https */
    public static final String MAIL_DATA_UPLOAD_URL = "https://counter.mailapp.example:443/index2.php";

    /** 数据上传测试服务器地址 加密https */
    public static final String MAIL_DATA_UPLOAD_URL_FOR_TEST = "https://stats-test.mailapp.example/index2.php";

    /** 联系人信息上传服务器地址*/
    private static final String CONTACT_PUSH = "wpsmail-api/contacts/push";

    /** 联系人信息拉取服务器地址*/
    private static final String CONTACT_FETCH = "wpsmail-api/contacts/fetch";

    /** 广告信息拉取服务器地址*/
    public static final String AD_MAP_FETCH = "wpsmail-api/ad/fetch";

    /** 众包规则和专项通知拉取服务器地址*/
    public static final String ROBOT_AND_SPEC_FETCH = "wpsmail-api/aliasrule/fetch";

    /** 附件上传 */
    private static final String UPLOAD_ATTACHMENT = "api-s2/v2/email/attachment/push";

    /**
     * 获取gmail代理上传的地址
     * @param con context
     * @return string
     */
    public static String getProxyConfigUrl(Context con) {
        return getUrlHost(con) + PROXY_CONFIG;
    }

    /**
     * gmail代理上传反馈地址
     * @param con
     * @return
     */
    public static String getProxyFeedbackUrl(Context con) {
        return getUrlHost(con) + PROXY_FEEDBACK;
    }


    public static String getWebProxyUrl(Context con) {
        return getUrlHost(con) + PROXY_WEB;
    }

    /**
     * 获取服务端推送开关
     * @param con context
     * @return string
     */
    public static String getSwitchUrl(Context con) {
        return getUrlHost(con) + SWITCH_URL;
    }


    /**
     *  获取登录错误映射表
     * @return String
     */
    public static String getSerLoginErrMapUrl(){ return HOST + SER_ERR_MAP_URL;}

    /**
     * 获取推荐域名地址
     * @param con 上下文
     * @return string
     */
    public static String getDomainPromptUrl(Context con) {
        return HOST + GET_DOMAIN_PROMPT_URL;
    }

    /**
     * 获取反馈地址
     * @param con 上下文
     * @return string
     */
    public static String getFeedBackUrl(Context con) {
        return getUrlHost(con) + FEED_BACK_URL;
    }

    /**
     * 获取拉取配置地址
     * @param con 上下文
     * @return string
     */
    public static String getFetchConfigUrl(Context con) {
        return HOST + FETCH_CONFIG_URL;
    }

    /**
     * 获取推送账号配置信息
     * @param con 上下文
     * @return String
     */
    public static String getPushConfigUrl(Context con) {
        return getUrlHost(con) + PUSH_CONFIG_URL;
    }

    /**
     * 获取上传升级配置信息地址
     * @param con 上下文
     * @return String
     */
    public static String getCollectConfigUrl(Context con) {
        return getUrlHost(con) + PUSH_UPGRADE_CONFIG_URL;
    }


    /**
     * 获取上传错误信息地址
     * @param con 上下文
     * @return String
     */
    public static String getPushExceptionUrl(Context con) {
        return getUrlHost(con) + PUSH_EXCEPTION_URL;
    }

    /**
     * 获取事件信息地址
     * @param con 上下文
     * @return String
     */
    public static String getPushEventUrl(Context con) {
        return getUrlHost(con) + PUSH_EVENT_URL;
    }

    /**
     * 获取签名拉取地址
     * @param con 上下文
     * @return String
     */
    public static String getSignatureFetchUrl(Context con) {
        return getUrlHost(con) + SINGNATURE_FETCH;
    }

    /**
     * 获取签名上传地址
     * @param con 上下文
     * @return String
     */
    public static String getSignaturePushUrl(Context con) {
        return getUrlHost(con) + SINGNATURE_PUSH;
    }

    /**
     * 获取服务器地址，debug包上传到测试服务器
     * @param con 上下文
     * @Return String
     */
    public static String getUrlHost(Context con) {
        String server = System.getProperty(Config.SERVER_PROPERTY);
        return server != null ? server + "/" : Utility.isDebug(con) ? DEBUG_HOST : HOST;
    }

    /**
     * 获取检查更新地址
     * @param con 上下文
     * @return String
     */
    public static String getUpgradeUrl(Context con) {
        return isExp(con) ? getUrlHost(con) + EXP_UPGRADE_URL : getUrlHost(con) + UPGRADE_URL;
    }

    /**
     * 获取联系人上传地址
     * @return String
     */
    public static String getContactPushUrl() { return HOST + CONTACT_PUSH; }

    /**
     * 获取联系人拉取地址
     * @return String
     */
    public static String getContactFetchUrl() { return HOST + CONTACT_FETCH; }


    public static String getAdMapFetchUrl() { return HOST + AD_MAP_FETCH; }

    /**
     * 获取众包报警接口地址
     * @return
     */
    public static String getCrowdDataUrl() {
        return HOST + ROBOT_AND_SPEC_FETCH;
    }

    /**
     * 判断是否为exp包
     * @param con
     * @return
     */
    public static boolean isExp(Context con) {
        AppDeviceInfoBasic deviceInfo = AppDeviceInfoBasic.getTheAppDeviceInfoBasic(con);
        String channel = deviceInfo.getAppChannelName();
        return "exp".equalsIgnoreCase(channel);
    }

    public static String getUserDataUrl(Context con) {
        return getUrlHost(con) + PUSH_USER_INFO;
    }

    /**
     * 获取上传附件地址
     * @param context
     * @return
     */
    public static String getUploadAttachmentUrl(final Context context) {
        return getUrlHost(context) + UPLOAD_ATTACHMENT;
    }
}
