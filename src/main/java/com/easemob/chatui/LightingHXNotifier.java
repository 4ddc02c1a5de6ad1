/*
 * Turns incoming chat messages into status-bar notifications on top of the HXNotifier base.
 * onNewMsg drops silent messages and those from muted contacts or groups, then calls
 * sendNotification and the inherited vibrate-and-tone step. sendNotification keeps up to five
 * per-message notifications in fixed ID slots, each opening ChatActivity for its own conversation.
 * Once the inherited count passes five, it replaces them with one summary that opens MainActivity.
 * reset calls the base reset and then cancels every slot.
 */
package com.easemob.chatui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.easemob.applib.model.HXNotifier;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatui.activity.ChatActivity;
import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.db.User;
import com.velberia.lighting.utils.CommonUtil;

import java.util.List;

public class LightingHXNotifier extends HXNotifier {
    /**
     * There are five notification slots, and the background count picks the slot. The first five
     * messages each get their own entry, and the summary reuses the first slot.
     */
    private static final int[] notificationIDs = { 8911, 8912, 8913, 8914, 8915 };
    private String[]           messageStrings;
    private DemoHXSDKModel     mHXModel;

    public LightingHXNotifier(DemoHXSDKModel model) {
        super();
        mHXModel = model;
    }

    /**
     * The method is synchronized, so messages arriving together pass through the count update in
     * sendNotification one at a time.
     */
    @Override
    public synchronized void onNewMsg(EMMessage message) {
        if (EMChatManager.getInstance().isSlientMessage(message)) {
            return;
        }
        String chatUsename = null;
        List<String> notNotifyIds = null;
        // 判断消息来源 群聊 or 单聊? 区别是消息的接收者还是消息的发送者?
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            chatUsename = message.getFrom();
            notNotifyIds = mHXModel.getDisabledIds();
        } else {
            chatUsename = message.getTo();
            notNotifyIds = mHXModel.getDisabledGroups();
        }

        if (notNotifyIds == null || !notNotifyIds.contains(chatUsename)) {
            boolean isForground = CommonUtil.isAppRunningForeground(appContext);
            sendNotification(message, isForground, true);
            viberateAndPlayTone(message);
        }
    }

    @Override
    protected void sendNotification(EMMessage message, boolean isForeground, boolean numIncrease) {
        // Only background deliveries are counted, so a message seen while the app is in front
        // leaves the slot count unchanged.
        if (numIncrease && !isForeground) {
            notificationNum++;
            fromUsers.add(message.getFrom());
        }

        // The localized text array is loaded once and kept; its entries are picked below by a
        // fixed index for each message type.
        if (messageStrings == null) {
            messageStrings = appContext.getResources().getStringArray(R.array.new_message_notifier);
        }
        int notifyID = notificationIDs[0];

        Intent mainIntent;
        String appName = appContext.getString(R.string.app_name);
        String notifyText = "";
        if (notificationNum <= 5) {
            String hxID = message.getFrom();
            User user = User.restoreContentWithChatId(appContext, hxID);
            notifyText = user.nameForDisplay() + ": ";
            switch (message.getType()) {
            case TXT:
                // A text message flagged as a business card shows fixed text instead of its body.
                // A text message without a text body returns without posting anything.
                if(message.getBooleanAttribute(Constant.MESSAGE_ATTR_IS_BUSINESS_CARD,false)){
                    notifyText += messageStrings[2];
                }else if (message.getBody() instanceof TextMessageBody) {
                    TextMessageBody body = (TextMessageBody) message.getBody();
                    notifyText += body.getMessage();
                }
                else{
                    return;
                }
                break;
            case IMAGE:
                notifyText += messageStrings[3];
                break;
            case VOICE:
                notifyText += messageStrings[1];
                break;
            case LOCATION:
                notifyText += messageStrings[6];
                break;
            case VIDEO:
                notifyText += messageStrings[5];
                break;
            case FILE:
                notifyText += messageStrings[4];
            default:
                break;
            }

            // The slot index is the count minus one; for example, the third background message
            // uses notificationIDs[2] (8913). Math.max keeps a count of zero at index 0.
            notifyID = notificationIDs[Math.max(notificationNum, 1) - 1];
            mainIntent = new Intent(appContext, ChatActivity.class);
            // The SDK chat type is mapped to the app's own code. Chat type 1 routes by the peer
            // user ID; any other type routes by the recipient group ID.
            int chatType = LightingHXSDKHelper.getLightingChatTypeByMessageChatType(message.getChatType());
            mainIntent.putExtra("chatType", chatType);

            // 1 = single chat
            if (chatType == 1)
                mainIntent.putExtra("userId", message.getUserName());
            else
                mainIntent.putExtra("groupId", message.getTo());
        } else {// notificationNum > 5
            // Past five, the per-message slots are cancelled, and a single summary with the count
            // formatted into it is posted under notificationIDs[0], which notifyID still holds.
            notifyText = messageStrings[7];
            notifyText = String.format(notifyText, notificationNum + "");
            mainIntent = new Intent(appContext, MainActivity.class);
            mainIntent.putExtra("open_from_message", true);
            mainIntent.putExtra("openFromNotification", true);
            clearNotifications();
        }

        // NEW_TASK is needed to start an activity from an application context; CLEAR_TOP clears
        // any activities above an existing instance of the target.
        mainIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.setPackage(appContext.getPackageName());
        // The request code follows the notification ID, so each slot keeps its own PendingIntent
        // with its own message's extras.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(
                appContext, isForeground ? foregroundNotifyID : notifyID, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(R.drawable.ic_launcher, appName,
                System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(appContext, appName, notifyText, mainPendingIntent);
        // In the foreground, the notification is posted and at once cancelled under the shared
        // foreground ID, so no entry stays in the status bar.
        if (isForeground) {
            notificationManager.notify(foregroundNotifyID, notification);
            notificationManager.cancel(foregroundNotifyID);
        } else {
            notificationManager.notify(notifyID, notification);
        }
    }

    @Override
    public void reset() {
        super.reset();
        clearNotifications();
    }

    /**
     * Cancels all five slots; it does nothing until the inherited manager has been set.
     */
    private void clearNotifications() {
        if (notificationManager != null) {
            for (int notificationID : notificationIDs) {
                notificationManager.cancel(notificationID);
            }
        }
    }

}
