/*
 * Watches the system clipboard while the service runs. When new non-empty text is copied, it saves
 * the copy time and posts a clipboard notification carrying that text. A receiver registered in
 * onCreate handles button taps from that notification. Button 1 and button 2 both send the text to
 * UnderstanderHelper, and button 2 also saves the task it creates. Every tap then collapses the
 * status bar, clears the copy timestamp and cancels the notification. Any other broadcast, which
 * here means the per-minute time tick, calls CommonUtil.onAppStart. The clipboard listener is
 * attached on the first onStartCommand, and both registrations are undone in onDestroy.
 */
package com.velberia.lighting.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.Utility;
import com.velberia.lighting.utils.speech.UnderstanderHelper;

import java.lang.reflect.Method;

/**
 * 剪切板服务
 */
public class ClipboardService extends Service {
    private ClipboardManager clipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener mPrimaryClipChangedListener;
    /**
     * Keeps onStartCommand, which can run many times for one service instance, from adding the
     * same listener twice.
     */
    private boolean registered = false;


    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            // Only two actions are in the filter, so the else branch handles the minute time tick.
            if (intent.getAction().equalsIgnoreCase("com.velberia.lighting.notifications.ButtonClick")) {
                // The default 0 matches neither case, so a tap without a button id only runs the
                // cleanup steps below.
                int b_id = intent.getIntExtra("ButtonId", 0);
                String task_content = intent.getStringExtra("task_content");
                // Case 1 passes true and no listener. Case 2 passes false and a listener that
                // saves the result.
                switch (b_id) {
                    case 1:
                        //前往理解器
                        UnderstanderHelper.createTaskByUnderstander(context,task_content, true,  null);
                        break;
                    case 2:
                        UnderstanderHelper.createTaskByUnderstander(context,task_content, false, new UnderstanderHelper.TaskCreateListener() {
                            @Override
                            public void onResult(int code, Task createTask) {
                                if (code == 0 && createTask != null) {
                                    // The toast appears only for a task not yet saved; saving an
                                    // existing task updates it without a toast.
                                    if(!createTask.isSaved()){
                                        Utility.showToast(context, getString(R.string.added_to_lighting));
                                    }
                                    createTask.saveOrUpdate(context);
                                }
                            }
                        });
                        break;
                }
                // Runs for every button id, including unknown ones, so the notification is always
                // dismissed after a tap.
                collapseStatusBar(context);
                MailPrefs.get(context).setLastCopyTimeStamp(0);//清除最后一次copy的时间戳
                NotificationUtils.cancelClipboardNotify(context);
            } else {
                CommonUtil.onAppStart(context);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Collapses the notification shade through reflection on the "statusbar" service. API 16 and
     * below use collapse, and later versions use collapsePanels. Any failure, such as a missing
     * method or a null service, is printed and otherwise ignored.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Method collapse;
            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusBarService.getClass().getMethod("collapse");
            } else {
                collapse = statusBarService.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        mPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {

            @Override
            public void onPrimaryClipChanged() {

                // A clip with no items, or an absent clip, produces no notification.
                if (clipboardManager.hasPrimaryClip()) {
                    if (clipboardManager.getPrimaryClip().getItemCount() != 0) {
                        int count = clipboardManager.getPrimaryClip().getItemCount();
                        // Takes the last item of the clip; for example, a clip with 3 items is
                        // read at index 2. A non-text item returns null text, which becomes "" and
                        // is skipped.
                        CharSequence text = clipboardManager.getPrimaryClip().getItemAt(count - 1).getText();
                        String content = text == null ? "" : text.toString();
                        if (!TextUtils.isEmpty(content)) {
                            // The timestamp is saved before the notification is sent, and a button
                            // tap later resets it to 0.
                            MailPrefs.get(getApplicationContext()).setLastCopyTimeStamp(System.currentTimeMillis());
                            NotificationUtils.sendClipboardNotify(getBaseContext(), content);
                        }
                    }
                }

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction("com.velberia.lighting.notifications.ButtonClick");
        // RECEIVER_NOT_EXPORTED accepts the button action only from this app, while system
        // broadcasts such as the time tick still arrive.
        registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!registered) {
            clipboardManager.addPrimaryClipChangedListener(mPrimaryClipChangedListener);
            registered = true;
        }

        // The return value, and so the restart behaviour, comes from Service's default
        // implementation.
        return super.onStartCommand(intent, 1, startId);
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations from onCreate and onStartCommand, and resets the flag so a new
        // start would attach the listener again.
        clipboardManager.removePrimaryClipChangedListener(mPrimaryClipChangedListener);
        registered = false;
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
