/*
 * The app's main screen wires together the toolbar, bottom bar, operation banner and bubble menu
 * controllers, all built in initView. onCreate starts several syncs, the upgrade check and a
 * background stats setup, then routes the launch intent: notification extras open a task, a
 * fragment or a URL, otherwise an app-scheme deep link may create tasks. A fragment switch
 * requested at launch is stored and applied in onResume, which also offers to turn recently copied
 * clipboard text into a task. The download-complete receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.velberia.lighting;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.email.statistics.AppDeviceInfoBasic;
import com.velberia.lighting.controller.BottomBarController;
import com.velberia.lighting.controller.OperationController;
import com.velberia.lighting.controller.SpeechRecognizeController;
import com.velberia.lighting.controller.ToolBarController;
import com.velberia.lighting.db.ContactNoteNameCache;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.WpsCompanyContactCache;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.GuideManager;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.SyncService;
import com.velberia.lighting.ui.activity.BaseActivity;
import com.velberia.lighting.ui.view.BottomBubbleMenu;
import com.velberia.lighting.utils.ActivityHelper;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.MarketUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utils;
import com.velberia.lighting.utils.speech.UnderstanderHelper;
import com.velberia.logger.LogUtils;
import com.velberia.statistics.DownloadCompleteReceiver;
import com.velberia.statistics.KingsoftUpgrade;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements BottomBubbleMenu.BottomBubbleMenuCallback {
    public static final String TAG = "MainActivity";
    public static final String EVENT_TYPE = "event_type";
    public static final String OPEN_CONTACT = "open_contact_fragment";
    public static final String OPEN_FROM_NOTIFICATION = "openFromNotification";
    public static final String TASK_ID = "task_id";
    public static final String IS_OPEN_FROM_MESSAGE = "open_from_message";
    public static final String URL_EXTRA = "url";
    public static final String FROM_USER = "from_user";
    /**
     * 1000 * 60 * 5 = 300,000 ms, or five minutes: the window after a copy in which onResume
     * offers the clipboard prompt.
     */
    private static final int REMEMBER_INTERVAL = 1000 * 60 * 5;
    private long mLastSyncFeedbackTime = 0;
    private static final int SYNC_FEEDBACK_INTERVAL = 1000 * 60 * 10;
    private BottomBubbleMenu mBubbleMenu;
    private BottomBarController mBottomBarController;
    private ToolBarController mToolBarController;
    private OperationController mOperationController;
    private KingsoftUpgrade mKingsoftUpgrade;
    private View mRootView;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; it fits in int arithmetic before widening to long, and
     * gates the holiday sync and the location upload.
     */
    private final long ONE_DAY = 1000 * 60 * 60 * 24;
    private DownloadCompleteReceiver mDownloadCompleteReceiver;
    /**
     * A fragment index to switch to on the next onResume; -1 means none pending, and onResume
     * resets it to -1 after use.
     */
    private int mStartFragmentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.syncTasks(this);
        initView();
        // mOperationController is created inside initView, so this call must come after initView
        // or it would hit a null field.
        mOperationController.syncOperations();
        checkUpgradeIfCan();
        // Syncs holidays only when more than a day has passed since the stored sync time; for
        // example, a sync 25 hours ago gives a difference above 86,400,000 and triggers it, while
        // one 2 hours ago does not.
        if (System.currentTimeMillis() - ToDoSharedPreference.getInstance(mContext).getHolidaySyncTime() > ONE_DAY) {
            CommonUtil.syncHoliday(this);
        }

        boolean openFrom = getIntent().getBooleanExtra(OPEN_FROM_NOTIFICATION, false);
        if (openFrom) {
            KSOStat.onEventHappened("LIGHTING_BASIC_CLICK_NOTIFICATION_BAR", MailPrefs.get(mContext).getLatestUserServerID());
            // For notification launches the extras are checked in order: a task server id wins
            // over the message flag, which wins over a URL; if none is present, nothing more
            // happens.
            String taskServerId = getIntent().getStringExtra(TASK_ID);
            if (!TextUtils.isEmpty(taskServerId)) {
                Task task = Task.restoreContentWithServerId(mContext, taskServerId);
                // A server id that no longer matches a stored task is ignored instead of opening
                // an empty task.
                if (task != null) {
                    UiUtilities.startNewTask(mContext, task.mId, null);
                }
            } else if (getIntent().getBooleanExtra(IS_OPEN_FROM_MESSAGE, false)){
                // The switch is deferred to onResume, where the bottom bar controller is used to
                // change fragments.
                mStartFragmentIndex = 1;
            } else if (getIntent().hasExtra(URL_EXTRA)) {
                UiUtilities.startWebUrl(mContext, getIntent().getStringExtra(URL_EXTRA));
            }
        } else {
            handleNewTask();
        }
        // Stats uploader setup runs on its own thread, and LIGHTING_START is sent after it on that
        // same thread, so the event follows the uploader init.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KSOStat.KSOStatUploaderInit(true,
                        20,
                        "",
                        "",
                        KSOStat.UUID_TYPE.ANDROID_ID,
                        AppDeviceInfoBasic.getTheAppDeviceInfoBasic(mContext).getAppChannelName()
                );

                KSOStat.onEventHappened("LIGHTING_START", MailPrefs.get(mContext).getLatestUserServerID());
            }
        }, "init KSOStat").start();

        ContactNoteNameCache.getInstance().initCache(this);
        CommonUtil.startImportPhoneBook(this);
        uploadLocation();
        SyncService.importLocalSound(this);
        SyncService.pullCareTaskPresetContents(this);
        // This receiver stays registered for the activity's lifetime and is unregistered in
        // onDestroy; adding an early return before this point would leave onDestroy unregistering
        // a receiver that was never registered.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mDownloadCompleteReceiver = new DownloadCompleteReceiver();
        registerReceiver(mDownloadCompleteReceiver, filter, RECEIVER_EXPORTED);
        MarketUtil.onOpenApp(this);
        CommonUtil.syncRelation(this);
        WpsCompanyContactCache.getInstance().init(this);
    }

    private boolean handleNewTask() {
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        boolean create = false;

        if (!TextUtils.isEmpty(scheme)
                && scheme.equals("app")
                && uri != null
                && "newTask".equalsIgnoreCase(uri.getQueryParameter("action"))) {
            String data = uri.getQueryParameter("data");
            create = UiUtilities.createNewTasks(mContext, data, null);
        }
        return create;
    }

    /**
     * Creates the upgrade checker once and reuses it on later calls, so repeated checks share one
     * instance.
     */
    public void checkUpgradeIfCan() {
        if (mKingsoftUpgrade == null) {
            mKingsoftUpgrade = new KingsoftUpgrade(this);
        }
        mKingsoftUpgrade.check(true);
    }

    private void initView() {
        // mContext is set before any controller is built, because later steps in onCreate read it.
        mContext = this;
        setContentView(R.layout.activity_main);
        mOperationController = new OperationController(getApplicationContext(), findViewById(R.id.banner_container));
        getIntent().getBooleanExtra(OPEN_CONTACT, false);
        mRootView = findViewById(R.id.root);
        mToolBarController = new ToolBarController(this, mRootView);
        mToolBarController.onCreate();
        mBottomBarController = new BottomBarController(this, mRootView);
        // The toolbar gets its bottom bar reference only after both controllers exist;
        // setToolBarController repeats this link for a replacement toolbar.
        mToolBarController.setBottomBarController(mBottomBarController);
        mBubbleMenu = (BottomBubbleMenu) findViewById(R.id.bottom_bubble_menu);
        // Bubble menu events come back to this activity through onClickMenuItem, onShowMenu and
        // onHideMenu.
        mBubbleMenu.setCallback(this);
    }

    public void setToolBarController(ToolBarController toolBarController) {
        mToolBarController = toolBarController;
        mToolBarController.setBottomBarController(mBottomBarController);
    }

    public BottomBarController getBottomBarController() {
        return mBottomBarController;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled here. For request 999 the sync service starts only
        // when login_result is true, and the method returns without calling super. Request 100
        // only logs the number of returned contacts. Every other case reaches super.
        if (resultCode == RESULT_OK) {
            if (requestCode == 999) {
                if (data != null && data.getBooleanExtra("login_result", false)) {
                    CommonUtil.startSyncService(this);
                }
                return;
            } else if (requestCode == 100 && data != null) {
                ArrayList<Parcelable> list = data.getParcelableArrayListExtra("contacts");
                if (list != null) {
                    LogUtils.d(TAG, "contacts.size: " + list.size());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The toolbar is torn down first, then the download receiver from onCreate is removed,
        // before the exit event and super.onDestroy.
        if (mToolBarController != null) {
            mToolBarController.onDestroy();
        }
        unregisterReceiver(mDownloadCompleteReceiver);
        SpeechRecognizeController.reset();
        KSOStat.onEventHappened("LIGHTING_EXIT", MailPrefs.get(this).getLatestUserServerID());
        Utils.unregistConnectManager();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String userId = MailPrefs.get(this).getLatestUserServerID();
        boolean isFirstLogin = ToDoSharedPreference.getInstance(this).getUserFirstLogin(userId);
        // A user for whom getUserFirstLogin returns false gets the guide show level set on every
        // resume.
        if (!isFirstLogin) {
            GuideManager.instance(this).setShowLevel(GuideManager.SHOW_LEVEL_GUIDE);
        }

        if (mStartFragmentIndex != -1) {
            // Consumes the index stored during onCreate and resets it, so returning to the
            // activity later does not switch fragments again.
            mBottomBarController.switchFragment(mStartFragmentIndex);
            mStartFragmentIndex = -1;
        }
        int startFragmentIndex = CommonUtil.getSwitchFragment();
        // Only positive indexes from the shared switch value are applied, so 0 never triggers a
        // switch here. The shared value is cleared to -1 before switching, so the request fires
        // once.
        if (startFragmentIndex > 0 && mBottomBarController != null) {
            CommonUtil.setSwitchFragment(-1);
            mBottomBarController.switchFragment(startFragmentIndex);
        }
        // The score dialog takes priority; the clipboard prompt is considered only when the score
        // dialog is not shown.
        if (MarketUtil.shouldShowScoreDialog(this)) {
            MarketUtil.showScoreDialog(getFragmentManager(),this);
        } else {
            // For example, a copy 3 minutes ago gives 180,000 < 300,000 and the prompt is offered;
            // after 6 minutes it is not.
            if (System.currentTimeMillis() - MailPrefs.get(this).getLastCopyTimeStamp() < REMEMBER_INTERVAL) {
                final String text = getCopyedText();
                if (!TextUtils.isEmpty(text)) {
                    ActivityHelper.showConfirmDialog(this,
                            getString(R.string.transform_copy_text_to_item, text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handleCopyData();
                        }

                        private void handleCopyData() {
                            UnderstanderHelper.createTaskByUnderstander(getBaseContext(),
                                    text,
                                    true, null);
                        }
                    });
                }
                // The copy timestamp is reset and the clipboard notification cancelled whether or
                // not text was found or confirmed, so each copy is offered at most once.
                MailPrefs.get(getApplicationContext()).setLastCopyTimeStamp(0);
                NotificationUtils.cancelClipboardNotify(getBaseContext());
            }
        }
    }

    // Returns the text of the last clipboard item, or null if the clipboard is empty.
    private String getCopyedText() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cmb.hasPrimaryClip() && cmb.getPrimaryClip().getItemCount() != 0) {
            int i = cmb.getPrimaryClip().getItemCount();
            CharSequence text = cmb.getPrimaryClip().getItemAt(i - 1).getText();
            return text == null ? null : text.toString();
        }
        return null;
    }

    /**
     * Passes the unread count to the bottom bar; calls made before initView has built it are
     * ignored.
     */
    public void updateUnreadPoint(int size) {
        if (mBottomBarController != null) {
            mBottomBarController.updateMoreUnreadPoint(size);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bottom bar's unread location is recomputed only when the window gains focus, not
        // when it loses focus.
        if (hasFocus) {
            if (mBottomBarController != null) {
                mBottomBarController.initUnReadLocation();
            }
        }
    }

    private void uploadLocation() {
        long lastUploadTime = ToDoSharedPreference.getInstance(this).getLastUploadLocationTime();
        // Uses the same one-day gate as the holiday sync, based on the stored last upload time.
        if (System.currentTimeMillis() - lastUploadTime > ONE_DAY) {
            CommonUtil.upLoadLocation(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open bubble menu, then lets the bottom bar consume it; the default
        // back action runs only when the bottom bar returns false.
        if (mBubbleMenu.isShowing()) {
            mBubbleMenu.toggle();
        } else if (!mBottomBarController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true swallows every touch event while the toolbar reports an item animation in
        // progress, so taps cannot interrupt it.
        if (mToolBarController != null && mToolBarController.getCurrentItemAnimationStatus()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void onToggleCenterMenu(View view) {
        mBubbleMenu.toggle();
    }

    @Override
    public void onClickMenuItem(int index) {
        // Index 0 creates a conference task, 1 creates a regular task and logs a stats event, and
        // 2 starts speech listening on the bottom bar; any other index is ignored.
        switch (index) {
            case 0:
                mToolBarController.createNewTask(Task.TaskType.TASK_TYPE_CONFERENCE);
                break;
            case 1:
                mToolBarController.createNewTask();
                KSOStat.onEventHappened("LIGHTING_BASIC_CREATE_NEW_TASK", MailPrefs.get(mContext).getLatestUserServerID());
                break;
            case 2:
                mBottomBarController.onStartListening();
                break;
        }
    }

    @Override
    public void onShowMenu() {
        // The root background is white while the bubble menu is shown, and onHideMenu restores the
        // title background.
        mRootView.setBackgroundResource(R.color.white);
    }

    @Override
    public void onHideMenu() {
        mRootView.setBackgroundResource(R.drawable.title_bg_color);
    }
}
