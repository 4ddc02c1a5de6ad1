/*
 * Turns any view into a hidden trigger: three taps within 800 ms of the first tap open a dialog
 * listing the app version name and code, app id, device id, commit id and channel.
 * initClickListener installs the tap-counting listener, showInfoDialog builds the dialog from the
 * confim_dialog layout, and getDialogContent supplies its text. The tap count is shared by the
 * click listener and the dialog's dismiss listener, so closing the dialog starts counting afresh.
 * Commit id and channel come from the package's meta-data; if reading that throws, the text is
 * rebuilt from AppDeviceInfo alone, with no commit id.
 */
package com.velberia.lighting.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.velberia.email.statistics.AppDeviceInfo;
import com.velberia.lighting.R;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.mail.utils.LogUtils;

public class AppInfoDialogHelper {

    private Context mContext;
    private static final String TAG = "AppInfoDialogHelper";
    /**
     * Kept on the helper rather than inside the listener so the dismiss listener in showInfoDialog
     * can also reset it.
     */
    private int clickCount = 0;

    public AppInfoDialogHelper(Context context) {
        mContext = context;
    }


    public void initClickListener(View view) {
        if (view == null) {
            LogUtils.e(TAG, "initClickListener : view is null");
            return;
        }
        View.OnClickListener listener = new View.OnClickListener() {
            // Starts at 0, so the first tap is always far more than 800 ms after it and opens a
            // new counting window.
            private long firstClickTime = 0l;
            private static final long CLICK_INTERNAL = 800L;
            private static final int MIN_CLICK_COUNT = 3;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // The window is measured from its first tap, not from the previous tap. Taps at t,
                // t+300 and t+700 reach a count of 3 and open the dialog; taps at t and t+900
                // count 1 and then 1 again, because the second tap starts a new window.
                if (currentTime - firstClickTime > CLICK_INTERNAL) {
                    clickCount = 0;
                    firstClickTime = currentTime;
                }
                clickCount++;
                if (clickCount >= MIN_CLICK_COUNT) {
                    clickCount = 0;
                    // Clearing the window start makes the tap after the dialog opens begin a fresh
                    // count.
                    firstClickTime = 0;
                    showInfoDialog();
                }
            }
        };
        view.setOnClickListener(listener);
    }

    private String getDialogContent() {
        StringBuilder stringBuffer = new StringBuilder();
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().
                    getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            AppDeviceInfo appDeviceInfo = AppDeviceInfo.getTheAppDeviceInfo(mContext);
            stringBuffer.append("VersionName:").append(appDeviceInfo.getAppVersionName());
            stringBuffer.append("\nVersionCode:").append(appDeviceInfo.getAppVersionCode());
            stringBuffer.append("\nappId:").append(appDeviceInfo.getAppID());
            stringBuffer.append("\ndeviceId:").append(appDeviceInfo.getDeviceID());
            String commitId = applicationInfo.metaData.getString("commit_id");
            // Shortens the commit id to its first 8 characters; a null id is left as is and
            // appended as the text "null".
            if (commitId != null && commitId.length() > 8){
                commitId = commitId.substring(0, 8);
            }
            stringBuffer.append("\nCommitId:").append(commitId);
            stringBuffer.append("\nChannel:").append(applicationInfo.metaData.getString("channel"));
        } catch (Exception e) {
            // Drops any lines appended before the exception, so the fallback text does not repeat
            // them.
            stringBuffer.setLength(0);
            AppDeviceInfo appDeviceInfo = AppDeviceInfo.getTheAppDeviceInfo(mContext);
            stringBuffer.append("VersionName:").append(appDeviceInfo.getAppVersionName());
            stringBuffer.append("\nVersionCode:").append(appDeviceInfo.getAppVersionCode());
            stringBuffer.append("\nChannel:").append(appDeviceInfo.getAppChannelName());
            stringBuffer.append("\nappId:").append(appDeviceInfo.getAppID());
            stringBuffer.append("\ndeviceId:").append(appDeviceInfo.getDeviceID());
        }

        return stringBuffer.toString();
    }


    private void showInfoDialog() {
        final Dialog dialog = new Dialog(mContext, R.style.SettingsDialog);
        dialog.setContentView(R.layout.confim_dialog);
        View confirmBtn = dialog.findViewById(R.id.confirm_yes);
        View cancelBtn = dialog.findViewById(R.id.confirm_no);
        cancelBtn.setVisibility(View.GONE);
        UiUtilities.setVisibilitySafe(dialog.findViewById(R.id.confirm_no), View.GONE);
        UiUtilities.setVisibilitySafe(dialog.findViewById(R.id.divider), View.INVISIBLE);
        TextView confirmTitleTextView = (TextView) dialog.findViewById(R.id.confirm_title);
        confirmTitleTextView.setText(getDialogContent());
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reset on every dismissal, so the next three taps are needed again to reopen the
                // dialog.
                clickCount = 0;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
