/*
 * Builds the dialogs of the app-upgrade flow. createDialogFragment switches on an int type and
 * returns a version-check spinner, an install prompt or an upgrade offer; the last two get a
 * KingsoftUpgrade and its UpgradeInfo from the varargs. The upgrade offer shows both versions and
 * release notes, lets the user switch notifications, and starts the download, while the install
 * prompt calls installNow. Both end the process when the user declines a forced automatic upgrade.
 * Both keep their inputs only in constructor-set fields, so an instance the framework recreates
 * has null fields and closes itself.
 */
package com.velberia.statistics;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.email.statistics.AppDeviceInfo;
import com.velberia.lighting.R;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.view.BottomInputBar;

public class DialogFragmentFactory {

    public final static int FRAGEMNT_TYPE_CHECKVERSION = 2;
    public final static int FRAGEMNT_TYPE_INSTALL = 1;
    public final static int FRAGEMENT_TYPE_UPDATE = 3;

    /**
     * For the install and update types, objects[0] must be the KingsoftUpgrade and objects[1] its
     * UpgradeInfo; fewer items throw ArrayIndexOutOfBoundsException and wrong types throw
     * ClassCastException. The check-version type ignores objects, and any other type value returns
     * null.
     */
    public static DialogFragment createDialogFragment(int fragmentType, Object... objects) {

        DialogFragment fragment = null;
        switch (fragmentType) {
            case FRAGEMNT_TYPE_CHECKVERSION: {
                fragment = CheckVersionDialogFragment.newInstance();
                break;
            }

            case FRAGEMNT_TYPE_INSTALL: {
                fragment = InstallAlertDialogFragment.newInstance((KingsoftUpgrade) objects[0],
                        (KingsoftUpgrade.UpgradeInfo) objects[1]);
                break;
            }

            case FRAGEMENT_TYPE_UPDATE: {
                fragment = UpgradeDialogFragment.newInstance((KingsoftUpgrade) objects[0],
                        (KingsoftUpgrade.UpgradeInfo) objects[1]);
                break;
            }

        }
        return fragment;
    }

    public static class DownloadImageDialogFragment extends DialogFragment {

        public static final String TAG = "DownloadImageDialogFragment";

        public static DownloadImageDialogFragment newInstance() {
            DownloadImageDialogFragment dialog = new DownloadImageDialogFragment();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Context context = getActivity();
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.feedback_download_message));
            progressDialog.setCancelable(false);
            return progressDialog;
        }

    }

    public static class ClearCacheDialogFragment extends DialogFragment {

        public static final String TAG = "CheckVersionDialog";

        public static ClearCacheDialogFragment newInstance() {
            ClearCacheDialogFragment dialog = new ClearCacheDialogFragment();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Context context = getActivity();

            BottomInputBar.LoadingDialog builder = new BottomInputBar.LoadingDialog(context, R.style.SettingsDialog);
            builder.show();
            builder.setCancelable(false);

            return builder;
        }

    }

    /**
     * Spinner with the checking message; this is the type createDialogFragment returns for
     * FRAGEMNT_TYPE_CHECKVERSION.
     */
    public static class CheckVersionDialogFragment extends DialogFragment {

        public static final String TAG = "CheckVersionDialog";

        public static CheckVersionDialogFragment newInstance() {
            CheckVersionDialogFragment dialog = new CheckVersionDialogFragment();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Context context = getActivity();
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.checking_message));
            progressDialog.setCancelable(false);
            return progressDialog;
        }

    }

    /**
     * Asks whether to install an already downloaded package, using the download_complete_message
     * text.
     */
    public static class InstallAlertDialogFragment extends DialogFragment {

        public static final String TAG = "InstallAlertDialogFragment";

        public static DialogFragment newInstance(KingsoftUpgrade upgrade, KingsoftUpgrade.UpgradeInfo info) {
            InstallAlertDialogFragment dialog = new InstallAlertDialogFragment(upgrade, info);

            return dialog;
        }

        /**
         * Set only by the two-argument constructor and not put in the fragment arguments, so they
         * are null after the framework re-creates the fragment through the no-argument
         * constructor.
         */
        KingsoftUpgrade mUpgrade;
        KingsoftUpgrade.UpgradeInfo mInfo;

        /**
         * The framework uses this constructor when it re-instantiates the fragment; the fields
         * stay null, which onCreateDialog checks.
         */
        public InstallAlertDialogFragment() {
            super();
        }

        public InstallAlertDialogFragment(KingsoftUpgrade upgrade, KingsoftUpgrade.UpgradeInfo info) {
            super();
            mUpgrade = upgrade;
            mInfo = info;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (mUpgrade == null) {
                // Rebuilt by the framework after its activity was recreated: the upgrade it
                // offered is gone, so it closes without a dialog.
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return null;
            }
            Context context = getActivity();
            final BottomInputBar.BaseDialog dialog = new BottomInputBar.BaseDialog(getActivity(), R.style.SettingsDialog);

            dialog.show();
            dialog.setTitile(getString(R.string.upgrade_title));
            dialog.setMessage(R.string.download_complete_message);
            dialog.setEditVisible(false);
            dialog.getPostiveButton().setText(R.string.upgrade_now);
            dialog.getNegativeButton().setText(R.string.donot_upgrade);
            dialog.setNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Declining an upgrade that was triggered automatically and is marked forced
                    // kills the app's own process, so the app does not keep running the current
                    // version; a manual check, or an optional upgrade, just closes.
                    if (mUpgrade.isAuto() && mInfo.isForce()) {
                        Process.killProcess(Process.myPid());
                    }
                }
            });
            dialog.setPositveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Installation is started before the dialog is dismissed.
                    mUpgrade.installNow();
                    dialog.dismiss();
                }
            });

            // Outside taps do not close it, so the dialog closes only through one of its two
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

    }

    /**
     * Offers to download a newer version, with release notes, an optional notification opt-out
     * and, for forced automatic upgrades, a mandatory notice.
     */
    public static class UpgradeDialogFragment extends DialogFragment {

        public static final String TAG = "UpgradeDialogFragment";

        public static DialogFragment newInstance(KingsoftUpgrade upgrade, KingsoftUpgrade.UpgradeInfo info) {

            UpgradeDialogFragment dialog = new UpgradeDialogFragment(upgrade, info);
            return dialog;
        }

        KingsoftUpgrade mUpgrade;
        KingsoftUpgrade.UpgradeInfo mInfo;

        public UpgradeDialogFragment() {
            super();
        }

        public UpgradeDialogFragment(KingsoftUpgrade upgrade, KingsoftUpgrade.UpgradeInfo info) {
            super();

            mUpgrade = upgrade;
            mInfo = info;
        }

        /**
         * On a configuration change, this instance is dismissed and a new one with the same
         * upgrade and info is shown, so the layout is inflated again for the new configuration.
         * This is posted to the handler rather than done inside the callback. The values and the
         * FragmentManager are captured first because the Runnable runs later, after this fragment
         * has been dismissed.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            Handler handler = new Handler();
            final KingsoftUpgrade upgrade = mUpgrade;
            final KingsoftUpgrade.UpgradeInfo info = mInfo;
            final FragmentManager fragmentManager = getFragmentManager();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    UpgradeDialogFragment.this.dismiss();
                    UpgradeDialogFragment.newInstance(upgrade, info).show(fragmentManager, TAG);
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (mUpgrade == null) {
                // Rebuilt by the framework after its activity was recreated: the upgrade it
                // offered is gone, so it closes without a dialog.
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return null;
            }

            // The upgrade's activity, not getActivity(), supplies the context for inflating,
            // strings, the dialog and the toasts.
            final Context context = mUpgrade.getActivity();
            View view = LayoutInflater.from(context).inflate(R.layout.find_new_version, null);
            // Set Release Notes
            TextView releaseView = (TextView) view.findViewById(R.id.now_version);

            StringBuilder releaseNotes = new StringBuilder();

            // The text has the current-version label and version name, then a blank line, then the
            // new-version label, versionName and, in parentheses, the file-size label with
            // getSizeUseMB() followed directly by "MB", then the release note. For versionName
            // "2.1" the line reads new_version text, "2.1 (", file_size text, a space, the size
            // and "MB)".
            releaseNotes.append(context.getString(R.string.now_version))
                    .append(AppDeviceInfo.getTheAppDeviceInfo(context).getAppVersionName())
                    .append("\n")
                    .append("\n")
                    .append(context.getString(R.string.new_version))
                    .append(mInfo.versionName)
                    .append(" (" + context.getString(R.string.file_size) + " ")
                    .append(mInfo.getSizeUseMB() + "MB")
                    .append(")")
                    .append("\n")
                    .append(mInfo.releaseNote)
                    .append("\n");

            releaseView.setText(releaseNotes.toString());

            TextView promptView = (TextView) view.findViewById(R.id.warm_prompt);

            StringBuilder promptInfo = new StringBuilder();
            promptInfo.append(context.getString(R.string.new_down_desc2))
                    .append("\n")
                    .append(context.getString(R.string.new_down_desc3))
                    .append("\n");
            promptView.setText(promptInfo.toString());

            final CheckBox checkbox = (CheckBox) view.findViewById(R.id.CheckBox);
            final boolean isNotify = mUpgrade.isNotify();
            // The box shows the opposite of isNotify(): checked means the user asked not to be
            // notified.
            checkbox.setChecked(!isNotify);

            RelativeLayout rlCheckBox = (RelativeLayout) view.findViewById(R.id.rlCheckBox);
            // The click is handled on the surrounding row. Each tap flips the box and sets notify
            // to the opposite of the new box state. Only the switch to checked (notifications off)
            // shows the auto_notify_toast.
            rlCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (checkbox.isChecked()) {
                        checkbox.setChecked(false);
                        mUpgrade.setNotify(true);
                    } else {
                        checkbox.setChecked(true);
                        mUpgrade.setNotify(false);
                        Toast.makeText(context, R.string.auto_notify_toast, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The opt-out row appears only for an automatic check of an optional upgrade. With
            // auto=true and force=false the row shows; with force=true, or any manual check, it is
            // hidden.
            if (!mUpgrade.isAuto() || mInfo.isForce()) {
                rlCheckBox.setVisibility(View.GONE);
            }
            // The mandatory notice shows only when both are true, so for auto=true, force=true the
            // row is hidden and the notice appears.
            if (mUpgrade.isAuto() && mInfo.isForce()) {
                view.findViewById(R.id.mandatoryalert).setVisibility(View.VISIBLE);
            }

            final BottomInputBar.AppUpdateDialog dialog = new BottomInputBar.AppUpdateDialog(context, R.style.SettingsDialog);
            dialog.show();
            dialog.setTitile(getString(R.string.upgrade_title));
            dialog.setCustomView(view);
            Button pbtn = dialog.getPostiveButton();
            pbtn.setText(context.getString(R.string.download_now));
            Button nbtn = dialog.getNegativeButton();
            nbtn.setText(context.getString(R.string.donot_download));

            dialog.setNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    if (mInfo.isForce() && mUpgrade.isAuto()) {
                        Process.killProcess(Process.myPid());
                    }
                }
            });
            dialog.setPositveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The statistics event, tagged with the latest user server ID, is recorded
                        // before the download starts.
                        KSOStat.onEventHappened("LIGHTING_BASIC_NORMAL_UPDATE",
                                MailPrefs.get(context).getLatestUserServerID());

                        mUpgrade.startDowndLoad(Uri.parse(mInfo.url));
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(mUpgrade.getActivity(), R.string.check_download_app, Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });

            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
    }
}
