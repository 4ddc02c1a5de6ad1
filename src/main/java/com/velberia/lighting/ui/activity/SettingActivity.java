/*
 * Drives a settings screen with rows for cache size, app version, the default reminder sound,
 * sound and calendar-sync toggles, version check, store rating, chat clearing, auto-start help,
 * about and exit. onCreate must set mRootView before initOriginalView, because the row click
 * listeners and the exit row's visibility are set up through it. Cache and chat clearing share one
 * pattern: show a progress dialog, do the work on a new thread, then post to the main thread 1300
 * ms later to refresh the cache size, dismiss the dialog and show a toast. The default sound is
 * chosen in RingToneActivity and saved in onActivityResult. The exit row is shown only while a
 * latest user server ID is stored.
 */
package com.velberia.lighting.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Sound;
import com.velberia.lighting.db.WpsGroupCache;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.view.AskDialog;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.DataCleanManager;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.TodoImageLoader;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.velberia.lighting.utils.Utils;
import com.velberia.statistics.DialogFragmentFactory;
import com.velberia.statistics.KingsoftUpgrade;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String PREFIX_OPEN_MARKET_BY_WEB = "http://www.wandoujia.com/apps/";
    private static final String PREFIX_OPEN_MARKET = "market://details?id=";
    /**
     * Used both to start RingToneActivity and to match its result in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_DEFAULT_SOUND = 1001;
    private Context mContext;
    /**
     * Stays null until initMenuItems looks it up; showCache does nothing while it is null.
     */
    private TextView mCache;
    private TextView mCurrentVersion;
    private TextView mCurrentDefaultSound;
    private View mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_setting);
        // mContext is this activity, so the (Activity) casts in onClick and the dialog code hold.
        mContext = this;
        // Must be assigned before initOriginalView, since initMenuItems and refreshLoginStatus
        // search for views inside it.
        mRootView = findViewById(R.id.root_view);
        TodoImageLoader.ensureImageLoader(mContext);
        initOriginalView();
        getResources();
        TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.set);
        // Looked up before updateDefaultSoundUI, which writes into it.
        mCurrentDefaultSound = (TextView) findViewById(R.id.current_default_sound);
        updateDefaultSoundUI();
    }

    private void updateDefaultSoundUI() {
        // Reads the saved default sound and shows its mTitle.
        Sound sound = ToDoSharedPreference.getInstance(this).getDefaultSound(this);
        mCurrentDefaultSound.setText(sound.mTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the exit row follows login changes made while
        // this screen was in the background.
        refreshLoginStatus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_check_version:
                new KingsoftUpgrade((Activity) mContext).check(false);
                break;
            case R.id.action_encourage:
                openMarket();
                break;
            case R.id.action_clear_cache:
                // The dialog is shown on the UI thread before the worker starts, so it is visible
                // for the whole clear.
                final DialogFragmentFactory.ClearCacheDialogFragment dialogFragment = new DialogFragmentFactory.ClearCacheDialogFragment();
                dialogFragment.show(((Activity) mContext).getFragmentManager(), "dialog_frag");
                Thread clearCacheThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread named thread-clear-cache, off the UI thread.
                        DataCleanManager.clearAllCache(mContext);
                        Handler trash_handler = Utility.getMainThreadHandler();
                        // The follow-up is posted to the main-thread handler because showCache and
                        // the dialog must be touched on the UI thread; it runs at least 1300 ms
                        // after clearing ends.
                        trash_handler.postDelayed(new Runnable() {
                            public void run() {
                                showCache();
                                if (dialogFragment != null) {
                                    // dismissAllowingStateLoss does not throw if the activity has
                                    // saved its state during the delay.
                                    dialogFragment.dismissAllowingStateLoss();
                                }
                                CommonUtil.showToast(SettingActivity.this, R.string.clear_cache_done);
                            }
                        }, 1300);
                    }
                }, "thread-clear-cache");
                clearCacheThread.start();
                break;
            case R.id.action_clear_chat_history:
                showClearChatHistoryConfirmDialog();
                break;
            case R.id.action_default_sound:
                Intent intent = new Intent(this, RingToneActivity.class);
                // The chosen sound comes back through onActivityResult with
                // REQUEST_CODE_SET_DEFAULT_SOUND.
                startActivityForResult(intent, REQUEST_CODE_SET_DEFAULT_SOUND);
                break;
            case R.id.action_about:
                Intent it = new Intent(mContext, AboutActivity.class);
                mContext.startActivity(it);
                break;
            case R.id.navigation_back_container:
                finish();
                break;
            case R.id.action_exit:
                showExitDialog();
                break;
            case R.id.action_auto_start_manager:
                Intent autoStart = new Intent(mContext, AutoStartManagerGuide.class);
                mContext.startActivity(autoStart);
                break;
        }
    }

    private void showClearChatHistoryConfirmDialog() {
        final AskDialog dialog = new AskDialog(this);
        dialog.setTitle(getString(R.string.confirm_clear_chat));
        dialog.setNoButtonText(R.string.confirm_clear_chat_no);
        dialog.setYseButtonText(R.string.confirm_clear_chat_yes);
        // The confirm dialog is dismissed before the progress dialog appears, so the two are never
        // shown together.
        dialog.setYseButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                final DialogFragmentFactory.ClearCacheDialogFragment clearChatFragment = new DialogFragmentFactory.ClearCacheDialogFragment();
                clearChatFragment.show(((Activity) mContext).getFragmentManager(), "dialog_clear");
                Thread clearChatThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        clearChatHistory();
                        Handler handler = Utility.getMainThreadHandler();
                        // Same delayed main-thread step as the cache clear, so the cache size
                        // shown is refreshed after chat clearing too.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                showCache();
                                if (clearChatFragment != null) {
                                    clearChatFragment.dismissAllowingStateLoss();
                                }
                                CommonUtil.showToast(SettingActivity.this, R.string.Empty_the_chat_record_done);
                            }
                        }, 1300);
                    }
                }, "thread-clear-chat");
                clearChatThread.start();
            }
        });
        // Cancelling only closes the dialog; nothing is cleared.
        dialog.setNoButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void clearChatHistory() {
    }

    void logout() {
    }

    private void openMarket() {
        // The first attempt is a store details URI built from this app's package name.
        Uri uri = Uri.parse(PREFIX_OPEN_MARKET + mContext.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            uri = Uri.parse(PREFIX_OPEN_MARKET_BY_WEB + mContext.getPackageName());
            intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException anf1) {
                // When neither URI has a handler, a toast is shown instead of crashing.
                Utility.showToast(mContext, R.string.support_us_withno_response_app);
            }

        }
    }

    private void showCache() {
        if (mCache != null) {
            try {
                // getTotalCacheSize can throw; the exception is only printed, and the old text
                // stays.
                mCache.setText(DataCleanManager.getTotalCacheSize(mContext));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    private void showCurrentVersion() {
        if (mCurrentVersion != null) {
            // A version name of 2.1 is shown as v2.1.
            mCurrentVersion.setText("v" + Utils.getVersionName(mContext));
        }
    }

    private void initMenuItems() {
        mCache = (TextView) findViewById(R.id.cache_volumn);
        mCurrentVersion = (TextView) findViewById(R.id.current_version);
        // These run once the TextViews are found, so the initial cache size and version appear on
        // first display.
        showCache();
        showCurrentVersion();
        UiUtilities.setOnClickListenerSafe(mRootView, R.id.action_check_version, this);
        UiUtilities.setOnClickListenerSafe(mRootView, R.id.action_clear_cache, this);
        UiUtilities.setOnClickListenerSafe(mRootView, R.id.action_encourage, this);
        UiUtilities.setOnClickListenerSafe(mRootView, R.id.action_about, this);
        UiUtilities.setOnClickListenerSafe(mRootView, R.id.action_clear_chat_history, this);
        UiUtilities.setOnClickListenerSafe(mRootView, R.id.action_exit, this);
        UiUtilities.setOnClickListenerSafe(mRootView, R.id.action_auto_start_manager, this);
        UiUtilities.setOnClickListenerSafe(mRootView, R.id.action_default_sound, this);
        // Sets the exit row on first display; onResume repeats it later.
        refreshLoginStatus();
    }

    private void refreshLoginStatus() {
        String userString = MailPrefs.get(mContext).getLatestUserServerID();
        // A null or empty ID both count as logged out and hide the exit row.
        if (TextUtils.isEmpty(userString)) {
            UiUtilities.setVisibilitySafe(mRootView, R.id.action_exit_container, View.GONE);
        } else {
            UiUtilities.setVisibilitySafe(mRootView, R.id.action_exit_container, View.VISIBLE);
        }
    }

    private void initOriginalView() {
        initMenuItems();
        // The selected state of each toggle image mirrors its stored preference, and a click flips
        // both together.
        final ImageView soundControl = (ImageView) findViewById(R.id.sound_control);
        if (ToDoSharedPreference.getInstance(this).getSoundControl()) {
            soundControl.setSelected(true);
        } else {
            soundControl.setSelected(false);
        }
        soundControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundControl.isSelected()) {
                    // The preference is written before the view changes, so the image never shows
                    // a state that was not saved.
                    ToDoSharedPreference.getInstance(mContext).setSoundControl(false);
                    soundControl.setSelected(false);
                } else {
                    ToDoSharedPreference.getInstance(mContext).setSoundControl(true);
                    soundControl.setSelected(true);
                }
            }
        });

        final ImageView syncCalendarControl = (ImageView) findViewById(R.id.sync_system_calendar_control);
        if (ToDoSharedPreference.getInstance(this).getSyncCalendarControl()) {
            syncCalendarControl.setSelected(true);
        } else {
            syncCalendarControl.setSelected(false);
        }
        syncCalendarControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (syncCalendarControl.isSelected()) {
                    ToDoSharedPreference.getInstance(mContext).setSyncCalendarControl(false);
                    syncCalendarControl.setSelected(false);
                } else {
                    ToDoSharedPreference.getInstance(mContext).setSyncCalendarControl(true);
                    syncCalendarControl.setSelected(true);
                }
            }
        });

        //如果不是小米手机则隐藏自启动管理选项
        if (!CommonUtil.isMadeByXiaomi()) {
            UiUtilities.setVisibilitySafe(this, R.id.action_auto_start_manager, View.GONE);
            // The divider line is hidden with the row.
            UiUtilities.setVisibilitySafe(this, R.id.action_auto_start_manager_split_line, View.GONE);
        }
    }

    private void showExitDialog() {
        final AskDialog dialog = new AskDialog(mContext);
        dialog.setYseButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group cache data is cleared first, then reminders are handled around clearing
                // the stored user.
                logout();
                WpsGroupCache.getInstance(SettingActivity.this.mContext).clearData();
                CommonUtil.unRegisterCurrentUserReminder(mContext);
                MailPrefs.get(mContext).setLastestUser(null);
                // The stored user is now null, so this hides the exit row.
                refreshLoginStatus();
                dialog.dismiss();
                CommonUtil.registerCurrentUserReminder(mContext);
            }
        });
        dialog.setNoButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the saved sound unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SET_DEFAULT_SOUND:
                // A missing extra yields -1, which the check below skips; an ID of 0 is accepted.
                long soundId = data.getLongExtra("sound_id", -1L);
                if (soundId >= 0) {
                    // The sound row is loaded by its ID, saved as the default, and its title is
                    // then shown.
                    Sound sound = Sound.restoreContentWithId(this, soundId);
                    ToDoSharedPreference.getInstance(this).setDefaultSound(sound);
                    updateDefaultSoundUI();
                }
                break;
            default:
                break;
        }
    }
}
