/*
 * Constant event identifier strings, grouped into nested interfaces by feature area. Each group
 * declares a TAG prefix and builds most of its names by concatenating that TAG, so those values
 * begin with the group's prefix. The top-level constants name the app start and exit events and a
 * shared LIGHTING_ prefix.
 */
package com.velberia.lighting.utils;

public class EventID {
    public final static String APP_START    = "LIGHTING_START";//App开始事件
    public final static String APP_EXIT     = "LIGHTING_EXIT";//App退出事件
    /**
     * Only a prefix value; the group TAG strings below spell it out literally and do not
     * concatenate this constant.
     */
    public final static String APP_NAME     = "LIGHTING_";//App名

    //基本功能[卡片、日历、任务列表]相关事件
    public interface Basic {
        /**
         * Interface fields are implicitly public static final, so these are compile-time constants
         * referenced as, for example, EventID.Basic.SAVE_TASK.
         */
        String TAG = "LIGHTING_BASIC_";
        String SAVE_TASK = TAG + "SAVE_TASK";//"保存"新任务、群任务、变更任务
        String MARK_DONE_TASK = TAG + "MARK_DONE_TASK";//标记"完成"某个任务[从收到卡片中点击完成|任务列表滑动标记完成]
        String SHOW_NOTIFICATION_BAR = TAG + "SHOW_NOTIFICATION_BAR";//显示通知栏
        String SHOW_DESKTOP_POPUP_WINDOW = TAG + "SHOW_DESKTOP_POPUP_WINDOW";//显示桌面弹窗
        String CLICK_RING = TAG + "CLICK_RING";//点击声音
        String CLICK_NOTIFICATION_BAR = TAG + "CLICK_NOTIFICATION_BAR";//点击通知栏
        String CLICK_DESKTOP_POPUP_WINDOW = TAG + "CLICK_DESKTOP_POPUP_WINDOW";//"点击"桌面弹窗
        String CREATE_NEW_TASK = TAG + "CREATE_NEW_TASK";//"点击"创建一个新任务按钮
        String OPEN_GROUP_BY_USER = TAG + "OPEN_GROUP_BY_USER";//"点击"根据用户列出任务
        /**
         * The value is TAG plus ALL_TASK, so the resulting string is LIGHTING_BASIC_ALL_TASK.
         */
        String OPEN_ALL_TASK = TAG + "ALL_TASK";//"点击"全部任务
        String OPEN_CHOOSE_RING = TAG + "OPEN_CHOOSE_RING";//"点击"选择声音
        String OPEN_CALENDAR_TASK = TAG + "OPEN_CALENDAR_TASK";//"点击"进入日历任务
        String LOG_IN = TAG + "LOG_IN";//登陆
        String SAVE_MULTIPLE_PEOPLE_TASK = TAG + "SAVE_MULTIPLE_PEOPLE_TASK";//群任务
        String NORMAL_UPDATE = TAG + "NORMAL_UPDATE";//普通任务[执行|拒绝|完成|修改|取消等操作]
    }

    //AD[通知栏广告、顶部sign广告、桌面弹窗]相关
    public interface AD {
        /**
         * Values in this group carry the LIGHTING_AD_ prefix; for example, SHOW_BANNER is
         * LIGHTING_AD_SHOW_BANNER.
         */
        String TAG = "LIGHTING_AD_";
        String SHOW_BANNER = TAG + "SHOW_BANNER";
        String CLICK_BANNER = TAG + "CLICK_BANNER";
    }

    //Chat功能
    public interface Chat {
        String TAG = "LIGHTING_CHAT_";
        String OPEN_CHAT_FRAGMENT = TAG + "OPEN_CHAT_FRAGMENT";
        String CLICK_PICTURE_BUTTON = TAG + "CLICK_PICTURE_BUTTON";
        String CLICK_CAMERA_BUTTON = TAG + "CLICK_CAMERA_BUTTON";
    }

    //提醒队列
    public interface CareTask {
        String TAG = "LIGHTING_CARE_";
        String OPEN_CARE_TASK_INTERFACE = TAG + "OPEN_CARE_TASK_INTERFACE";//"点击"进入提醒队列界面
        String CREATE_NEW_CARE = TAG + "CREATE_NEW_CARE";//"点击"创建新的提醒按钮
        /**
         * Unlike the other values in this group, this one is not prefixed with TAG, so the string
         * is exactly CREATE_NEW_CARE_INCLUDE_VOICE.
         */
        String CREATE_NEW_CARE_INCLUDE_VOICE = "CREATE_NEW_CARE_INCLUDE_VOICE";//创建新的提醒[带有语音]
    }

    //联系人
    public interface Contact {
        String TAG = "LIGHTING_CONTACT_";
        String OPEN_CONTACT_FRAGMENT = TAG + "OPEN_CONTACT_FRAGMENT";
        String OPEN_LIGHTING_CONTACT = TAG + "OPEN_LIGHTING_CONTACT";
        String OPEN_PHONE_CONTACT = TAG + "OPEN_PHONE_CONTACT";
    }

    //我
    public interface Me {
        String TAG = "LIGHTING_ME_";
        String OPEN_ME_FRAGMENT = TAG + "OPEN_ME_FRAGMENT";
        String OPEN_QR_CODE = TAG + "OPEN_QR_CODE";
        String SCAN_QR_CODE = TAG + "SCAN_QR_CODE";
    }

    //雷达
    public interface Radar {
        String TAG = "LIGHTING_RADAR_";
        String OPEN_RADAR = TAG + "OPEN_RADAR";
        String CLICK_RADAR_RESULT = TAG + "CLICK_RADAR_RESULT";
    }
}
