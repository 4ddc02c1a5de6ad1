/*
 * Handles a reminder alarm for a shared list task and nudges the task's creator. It loads the task
 * by the intent's id and continues only if the current account created the task and it has
 * assigned users. If the task is replied or done or archived, it does nothing. Otherwise it
 * vibrates and posts a notification naming the first assigned user and showing the task title.
 * Every other case ends without output.
 */
package com.velberia.lighting.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velberia.lighting.R;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.TaskUser;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

import java.util.List;

public class UrgeInfoAlarmReceiver extends BroadcastReceiver{
	private String TAG = "UrgeInfoAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.d(TAG, "UrgeInfoAlarmReceiver alarm event received");
		// A missing id reads as -1, and the alarm is dropped after logging an error.
		long taskId = intent.getLongExtra("_id", -1);
		if (taskId == -1) {
			LogUtils.e(TAG, "UrgeInfoAlarmReceiver AlarmReceiver task id is -1");
			return;
		}
		ListTask task = ListTask.restoreContentWithId(context, taskId);
		if(task == null){
			LogUtils.e(TAG, "UrgeInfoAlarmReceiver AlarmReceiver task is null");
			return;
		}
		String content = task.getTitle();
		List<TaskUser> users = TaskUser.getTaskUsers(context, taskId);
		// 判断是否为创建者
		String currentUser = MailPrefs.get(context).getLatestUserServerID();
		// The creator match ignores case. Devices of users other than the creator ignore the
		// alarm.
		if (users != null && users.size() > 0 && task.mCreator != null
				&& task.mCreator.equalsIgnoreCase(currentUser)) {
			//如果为创建者且任务未完成或忽略执行以下操作
			if(task.mReply == 1 || task.mStatus == ListTask.STATUS_DONE
					|| task.mStatus == ListTask.STATUS_ARCHIVED){
				// An mReply of 1, or a done or archived status, means no further nudge is needed.
				return;
			}
			// The pattern and a repeat value of -1 are handed to CommonUtil.startVibrate.
			long[] pattern = { 500, 400, 500, 400 };
			CommonUtil.startVibrate(context, pattern, -1);
			String text = context.getString(R.string.reminder_again);
			// Only the first assigned user is named. If that user has no local row, no
			// notification is sent.
			User user = User.restoreContentWithServerId(context,
					users.get(0).mUserId);
			if (user == null) {
				LogUtils.e(TAG, "UrgeInfoAlarmReceiver AlarmReceiver user is null");
				return;
			}
			String name = user.mNickName;
			// Falls back to the phone number when the nickname is empty.
			if (TextUtils.isEmpty(name)) {
				name = user.mPhone;
			}
			text = String.format(text, name);
			NotificationUtils.sendNotificationNow(context, R.drawable.ic_launcher, text,
					text, content, null, task.mServerId);
		}
	}
}
