/*
 * Handles MiPush callbacks and drives push registration for the app. A pass-through message
 * carrying JSON with a task id updates notify data, syncs tasks, downloads comments and posts a
 * notification that opens MainActivity on that task. A "register" command result stores the reg
 * id, sets the device id as alias, subscribes to four topics and posts bind info. It then
 * completes any caller waiting in regeisterMiPush and closes that caller's dialog. regeisterMiPush
 * keeps the caller's values and callback in static fields, shows a WaitLoadPushFragment and starts
 * registration. The fragment's timer closes the dialog after about ten seconds unless the register
 * result arrives first. All coordination between the entry points goes through these static
 * fields, so a later call replaces an earlier one's state.
 */
package com.velberia.lighting.mipush;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.email.statistics.AppDeviceInfo;
import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Notify;
import com.velberia.lighting.model.Config;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.notify.DeviceBindInfo;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.SyncServiceProxy;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.Device;
import com.velberia.lighting.utils.HttpHelper;
import com.velberia.lighting.utils.Utility;
import com.velberia.mail.utils.LogUtils;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mipush推送接收
 */
public class   LightingPushMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "MiPushMsgReceiver";

    /**
     * Common prefix of every topic this receiver subscribes to.
     */
    private static String MIPUSH_PREFIX = "wpsToDo_";
    /**
     * Static, so it is shared by the receiver callbacks and the static helpers. It is set from a
     * register result or from preferences, and refilled from preferences when found empty.
     */
    private static String mRegId;
    private static String mAlias;
    /**
     * These instance fields are written by a callback and read only by the log line of the same
     * call.
     */
    private String mTopic;
    private String mStartTime;
    private String mEndTime;
    private long mResultCode = -1;
    private String mReason;
    // 注册回调接口
    private static RegeisterMipushInterface mRegeisterInterface;

    //上传服务器任务所需要的值
    private static String mSummary;
    private static String mValue;
    private static Object mNewValue;

    /**
     * Overwritten by every callback and by regeisterMiPush, and read by the static helpers. It is
     * null until one of them has run in this process.
     */
    private static Context mContext;

    private static Handler mHandler;

    /**
     * Comes from the activity given to regeisterMiPush and is used only to show the waiting
     * dialog.
     */
    private static FragmentManager mFragmentMgr;

    /**
     * Set only when regeisterMiPush starts a registration; it is not cleared after the dialog
     * closes.
     */
    private static WaitLoadPushFragment mWaitingDialog;

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        mContext = context;
        // A topic takes precedence; the alias is stored only when the message has no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        if(!TextUtils.isEmpty(message.getContent())) {
            // Only pass-through messages, which carry the JSON payload, are acted on; other
            // messages are only logged.
            if(message.getPassThrough() == 1) {
                String content = message.getContent();
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    if(jsonObject != null) {
                        // getString throws JSONException when any of the three keys is missing.
                        // The exception is caught below, so none of the following steps runs for
                        // that message.
                        String taskServerId = jsonObject.getString("task_id");
                        String notificationType = jsonObject.getString("event_type");
                        String fromUser = jsonObject.getString("from_user");
                        // Runs before the empty check, so it also runs with an empty task id.
                        Notify.notifyCommentList(mContext,taskServerId,notificationType);
                        // The notification and the follow-up syncs need a task id to target, so an
                        // empty one stops here.
                        if(!TextUtils.isEmpty(taskServerId)) {
                            Notify.onNotifyTask(mContext,taskServerId,fromUser,notificationType);
                            CommonUtil.syncTasks(mContext);
                            CommonUtil.downloadComment(mContext,taskServerId);
                            NotificationUtils.sendNotificationNow(context,R.drawable.ic_launcher,
                                    message.getTitle(),message.getTitle(),message.getDescription(),buildTaskIntent(taskServerId));
                            // Records the notification shown, tagged with the latest user's server
                            // id.
                            KSOStat.onEventHappened("LIGHTING_BASIC_SHOW_NOTIFICATION_BAR",
                                    MailPrefs.get(context).getLatestUserServerID());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtils.d(TAG, "onReceiveMessage mTopic = " + mTopic + " mAlias = " + mAlias + "message.toBundle = "
                        + message.toBundle() + " message.toString = " + message.toString());
    }

    /**
     * Reads the static mContext, which onReceiveMessage sets before calling this.
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context, and
     * CLEAR_TOP brings an existing MainActivity forward instead of stacking another. MainActivity
     * receives the task id and the openFromNotification flag as extras.
     */
    private Intent buildTaskIntent(String taskServerId) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("openFromNotification",true);
        intent.putExtra("task_id", taskServerId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {

        mContext = context;
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        if (arguments != null) {
            // The register result must carry exactly one argument, the reg id; other counts fall
            // through to the result-code logging.
            if ("register".equals(command) && arguments.size() == 1) {
                mRegId = arguments.get(0);

                try {
                    // The alias is the device id. Any failure here is swallowed so that topic
                    // subscription and binding still run.
                    String alias = Device.getDeviceId(context);
                    LogUtils.d(TAG, "onCommandResult setAlias = " + alias);
                    MiPushClient.setAlias(context, alias, null);
                } catch (Exception e) {

                }
                AppDeviceInfo mAppDeviceInfo = AppDeviceInfo.getTheAppDeviceInfo(context);

                // With channel "abc" and version "1.2", the topics are wpsToDo_, wpsToDo_c_abc,
                // wpsToDo_v_1.2 and wpsToDo_v_1.2_c_abc.
                MiPushClient.subscribe(context, MIPUSH_PREFIX, null);
                MiPushClient.subscribe(context, MIPUSH_PREFIX + "c_" + mAppDeviceInfo.getAppChannelName(), null);
                MiPushClient.subscribe(context, MIPUSH_PREFIX + "v_" + mAppDeviceInfo.getAppVersionName(), null);
                MiPushClient.subscribe(context, MIPUSH_PREFIX + "v_" + mAppDeviceInfo.getAppVersionName() + "_c_" + mAppDeviceInfo.getAppChannelName(), null);

                // The saved reg id is what regeisterMiPush later checks to decide whether a
                // registration is needed.
                MailPrefs.get(context).setMipushRegisterId(mRegId);
                HttpHelper.postBindInfo(context);
                // A caller of regeisterMiPush gets its values back, and the waiting dialog closes
                // instead of timing out.
                if (mRegeisterInterface != null) {
                    if (mWaitingDialog != null) {
                        mWaitingDialog.setStatus(WaitLoadPushFragment.STATUS_UPLOAD_TO_SERVER);
                        mWaitingDialog.dismissAllowingStateLoss();
                    }
                    // Clearing the callback right after the call keeps a later register result
                    // from calling it again.
                    mRegeisterInterface.onRegeisterSuccess(mSummary, mValue, mNewValue);
                    mRegeisterInterface = null;
                }
            } else if ("set-alias".equals(command) && arguments.size() == 1
                    || "unset-alias".equals(command) && arguments.size() == 1) {
                mAlias = arguments.get(0);
            } else if ("subscribe-topic".equals(command) && arguments.size() == 1
                    || "unsubscibe-topic".equals(command) && arguments.size() == 1) {
                mTopic = arguments.get(0);
            } else if ("accept-time".equals(command) && arguments.size() == 2) {
                mStartTime = arguments.get(0);
                mEndTime = arguments.get(1);
            }
        }
        // Recorded for every command, including those with null arguments, and used only for
        // logging.
        mResultCode = message.getResultCode();
        mReason = message.getReason();
        LogUtils.d(TAG, "onCommandResult mRegId = " + mRegId + " mAlias = " + mAlias +
                " mTopic = " + mTopic + " mStartTime = " + mStartTime + " mEndTime = " + mEndTime
                + " mResultCode = " + mResultCode + " mReason = " + mReason);
    }

    private void postBindInfo() {
        Map<String, Object> params = new HashMap<>();
        params.put("reg_id", mRegId);
        params.put("user_id", MailPrefs.get(mContext).getLatestUserServerID());
        params.put("device_id", AppDeviceInfo.getTheAppDeviceInfo(mContext).getDeviceID());
        SyncServiceProxy syncService = new SyncServiceProxy(mContext, Config.getHost(mContext));
        Result<DeviceBindInfo> result = syncService.bindDevice(params);
        if (result != null) {
            LogUtils.i("bindRegInfo", "result:" + result.toString());
        } else {
            LogUtils.i("bindRegInfo", "result is null");
        }
    }


    /**
     * Shows a toast and does nothing when offline. Registration starts only in the main process,
     * as shouldInit decides.
     */
    public static void registMiPush(Context c) {
        if (!networkConnected(c)) {
            Utility.showToast(c, R.string.network_error);
            return;
        }
        if (shouldInit(c)) {
            MiPushClient.registerPush(c, LightingPushConstant.APP_ID, LightingPushConstant.APP_KEY);
        }
    }

    public static void unregistMiPush(Context c) {
        MiPushClient.unregisterPush(c);
    }

    /**
     * The caller's values and callback go into static fields and overwrite those of any earlier
     * call. Registration starts only when the stored reg id or alias is empty. c must be an
     * activity, since the waiting dialog is shown on it.
     */
    public static void regeisterMiPush(Context c,String summary,String value,Object newValue, RegeisterMipushInterface registerInterface) {
        if (!networkConnected(c)) {
            Utility.showToast(c, R.string.network_error);
            return;
        } else {
            // The waiting dialog is shown on the caller's activity.
            mContext = c;
            // Throws ClassCastException when c is not an activity.
            mFragmentMgr = ((Activity) c).getFragmentManager();
            MailPrefs mailPrefs = MailPrefs.get(c);
            // Stored values replace whatever the static fields held before this call.
            mRegId = mailPrefs.getMipushRegisterId();
            mAlias = mailPrefs.getMipushRegisterAlias();
            mRegeisterInterface = registerInterface;
            mSummary = summary;
            mValue = value;
            mNewValue = newValue;
            // If both values are stored, no dialog is shown and no registration starts here.
            if (TextUtils.isEmpty(mRegId) || TextUtils.isEmpty(mAlias)) {
                mWaitingDialog = showWaitingDialog(mFragmentMgr,mContext);
                mWaitingDialog.setCancelable(false); // 点击其它地方不消失dialog
                // The constructor already carries the same text, which onCreateDialog uses. This
                // setMessage call only takes effect if the dialog has been created already.
                String waitingToastMessage = mContext.getString(R.string.mipush_register);
                mWaitingDialog.setMessage(waitingToastMessage);
                mWaitingDialog.setStatus(WaitLoadPushFragment.STATUS_REGEISTER_MI_PUSH);
                // 注册push服务
                if (shouldInit(c)) {
                    MiPushClient.registerPush(c, LightingPushConstant.APP_ID, LightingPushConstant.APP_KEY);
                }
                // 打开Log
                LoggerInterface newLogger = new LoggerInterface() {

                    @Override
                    public void setTag(String tag) {

                    }

                    @Override
                    public void log(String content, Throwable t) {
                        LogUtils.d(TAG, content, t);
                    }

                    @Override
                    public void log(String content) {
                        LogUtils.d(TAG, content);
                    }
                };
                Logger.setLogger(c, newLogger);

            }
        }
    }

    /**
     * Returns true only if a running process has both this process's pid and a name equal to the
     * package name, which is the app's default process name. In a process with a suffixed name it
     * returns false.
     */
    private static boolean shouldInit(Context c) {
        ActivityManager am = ((ActivityManager) c
                .getSystemService(Context.ACTIVITY_SERVICE));
        List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = c.getPackageName();
        int myPid = android.os.Process.myPid();
        for (RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    private static List<NameValuePair> addParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        MailPrefs mailPrefs = MailPrefs.get(mContext);
        if (TextUtils.isEmpty(mRegId)) {
            mRegId = mailPrefs.getMipushRegisterId();
        }

        params.add(new BasicNameValuePair("pushRegId", mRegId));
        if (TextUtils.isEmpty(mAlias)) {
            mAlias = mailPrefs.getMipushRegisterAlias();
        }

        params.add(new BasicNameValuePair("deviceId", mAlias));

        return params;
    }

    /**
     * Fills mRegId and mAlias from preferences when they are empty, then works through the set of
     * pending entries on a new thread. Entries collected in success are removed from the set. The
     * preference is cleared once the set is empty and otherwise stores what remains.
     */
    public static void reUnregeisterPush(final Context c) {
        final MailPrefs mailPrefs = MailPrefs.get(c);
        if (TextUtils.isEmpty(mRegId)) {
            mRegId = mailPrefs.getMipushRegisterId();
        }

        if (TextUtils.isEmpty(mAlias)) {
            mAlias = mailPrefs.getMipushRegisterAlias();
        }

        final Set<String> unregisters = mailPrefs.getMipushWaitUnregister();
        if (unregisters != null) {
            new Thread() {
                @Override
                public void run() {
                    ArrayList<String> success = new ArrayList<String>();
                    for (String email : unregisters) {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();

                        if (!TextUtils.isEmpty(email)) {
                            params.add(new BasicNameValuePair(
                                    "deviceId", mAlias));
                            params.add(new BasicNameValuePair(
                                    "pushRegId", mRegId));
                        }

                    }
                    for (String s : success) {
                        unregisters.remove(s);
                    }

                    if (unregisters.size() == 0) {
                        mailPrefs.setMipushWaitUnregister(null);
                    } else {
                        mailPrefs.setMipushWaitUnregister(unregisters);
                    }
                }
            }.start();
        }
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network, and true only if
     * the active network is both available and connected.
     */
    public static boolean networkConnected(Context c) {
        boolean result = false;
        ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.isConnected()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds the dialog under the tag "waiting", using the same registration message string.
     */
    private static WaitLoadPushFragment showWaitingDialog(FragmentManager fragmentMgr,Context c) {

        WaitLoadPushFragment waitDialog = new WaitLoadPushFragment(c,c.getString(R.string.mipush_register));
        waitDialog.show(fragmentMgr, "waiting");
        return waitDialog;
    }


    /**
     * Non-cancelable progress dialog that shows while MiPush registration runs. Its timer starts
     * in the constructor, before the dialog is shown.
     */
    public static class WaitLoadPushFragment extends DialogFragment {

        private ProgressDialog mDialog;
        private Timer mTimer;
        public static final int STATUS_REGEISTER_IDLE = 0;
        public static final int STATUS_REGEISTER_MI_PUSH = 1;
        public static final int STATUS_UPLOAD_TO_SERVER = 2;
        /**
         * Moves from IDLE to REGEISTER_MI_PUSH when regeisterMiPush sets it, then to
         * UPLOAD_TO_SERVER when onCommandResult sees the register result.
         */
        private int mStatus=STATUS_REGEISTER_IDLE;
        private int mCount = 0;
        /**
         * The timer ticks once per second starting after one second, so the tenth tick, about ten
         * seconds in, ends the wait.
         */
        private static final int WAITING_TOATL_COUNT = 10;
        private Context mContext;
        private String mMessage;

        /**
         * Used by the framework to restore the dialog after the process was gone; onCreate then
         * closes it, since the wait went with the process.
         */
        public WaitLoadPushFragment() {
        }

        /**
         * The instance is kept when its activity is recreated, so the timer and the caller's
         * dismissal still reach the dialog that shows.
         */
        public WaitLoadPushFragment(Context c,String msg) {
            mContext = c;
            mMessage = msg;
            setRetainInstance(true);
            startTimer();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A null timer means the framework built this instance through the no-argument
            // constructor.
            if (mTimer == null) {
                dismissAllowingStateLoss();
            }
        }

        private void startTimer() {
            mTimer = new Timer();
            // The task runs on the Timer's own thread. In UPLOAD_TO_SERVER it stops ticking. In
            // REGEISTER_MI_PUSH, once mCount reaches 10 it stops, closes the dialog and shows a
            // timeout toast. In IDLE it keeps counting without acting.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mCount ++;
                    if(mStatus == STATUS_UPLOAD_TO_SERVER) {
                        mTimer.cancel();
                    }else if(mStatus == STATUS_REGEISTER_MI_PUSH && WAITING_TOATL_COUNT <= mCount){
                            mTimer.cancel();
                            dismiss();
                            Utility.showToast(mContext,R.string.mipush_register_timeout);
                    }
                }
            }, 1000, 1000);
        }



        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The fragment's own cancelable flag is set by regeisterMiPush, and the dialog itself
            // also rejects back presses and outside touches.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMessage(mMessage);
            // Uses the system-error window type, which places the dialog above normal app windows.
            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            return mDialog;
        }

        /**
         * Before onCreateDialog runs, mDialog is null and the call changes nothing, not even the
         * stored message.
         */
        public void setMessage(String msg) {
            if(mDialog != null) {
                mMessage = msg;
                mDialog.setMessage(msg);
            }
        }

        public void setStatus(int status) {
            mStatus = status;
        }

        public int getStatus() {
            return mStatus;
        }
    }

}
