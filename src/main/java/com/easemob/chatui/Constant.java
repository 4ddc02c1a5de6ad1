/*
 * String keys shared across the chat UI: placeholder usernames for fixed contact-list rows, an
 * account-removed marker, and the names of extended message attributes. The notifier reads the
 * business-card flag as a boolean attribute that defaults to false.
 */
package com.easemob.chatui;

public class Constant {
    // 新的朋友
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    /** 群聊 */
    public static final String GROUP_USERNAME = "item_groups";
    /** 聊天室 */
    public static final String CHAT_ROOM = "item_chatroom";
    /** 机器人 */
    public static final String CHAT_ROBOT = "item_robots";

    /** 消息接收者账号被移除 **/
    public static final String ACCOUNT_REMOVED = "account_removed";
    // 是否为vcard
    public static final String MESSAGE_ATTR_IS_BUSINESS_CARD = "is_business_card";
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

    /**
     * Attributes are matched by these exact names, so a renamed value must change on both the
     * sending and the receiving side.
     */
    public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
    public static final String MESSAGE_ATTR_TIP_TASK_ID = "task_tip";
    public static final String MESSAGE_ATTR_IS_APP_TIP = "is_app_tip";
}
