/*
 * check sends the request on a background thread named "upgrade check" and hands the answer back
 * to the UI thread. There onChecked compares it with the installed version code and shows an
 * install dialog, an update dialog or nothing. The dialogs call back into startDowndLoad or
 * installNow. startDowndLoad reads mInfo, which only onChecked sets, so a check that found a newer
 * version must come first. startDowndLoad and installNow always write the download id, the version
 * code and the State value together, so the three stay consistent for the next check and for the
 * receiver.
 */
package com.velberia.statistics;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.velberia.email.statistics.AppDeviceInfo;
import com.velberia.email.statistics.KingsoftHttpUtils;
import com.velberia.email.statistics.URLMap;
import com.velberia.lighting.R;
import com.velberia.logger.LogUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks the upgrade server for a newer version and offers it; the download runs in DownloadManager
 * and DownloadCompleteReceiver installs it. The download's id, version and state are kept in the
 * "xieyi" preferences that the receiver reads too. A failed request changes nothing.
 */
public class KingsoftUpgrade {
    private static final String TAG = "KingsoftUpgrade";
    private static final String PREFS_NAME = "xieyi";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * The int values, not the ordinals, are what get stored under "state" and compared in
     * onChecked, so changing a value would misread states already saved.
     */
    public enum State {
        INITIAL(0), DOWNLOADING(1), DOWNLOADCOMPLETE(2);

        private final int mValue;

        State(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public static class UpgradeInfo {
        public int versionCode;
        public String versionName;
        public String releaseNote;
        public String url;
        /**
         * Size in bytes. getSizeUseMB divides it by 1024 twice: for example, 5242880 gives "5.00".
         * Locale.US keeps the decimal separator a dot.
         */
        private long size;
        private boolean force;

        public boolean isForce() {
            return force;
        }

        public String getSizeUseMB() {
            return String.format(Locale.US, "%.2f", size / 1024f / 1024f);
        }
    }

    private final Activity mActivity;
    private boolean mAuto;
    /**
     * Set in onChecked just before a dialog can be shown; startDowndLoad reads its versionCode.
     */
    private UpgradeInfo mInfo;

    public KingsoftUpgrade(Activity activity) {
        mActivity = activity;
    }

    public Context getActivity() {
        return mActivity;
    }

    /**
     * True for the check made at start; false for the one the user asks for in the settings.
     */
    public boolean isAuto() {
        return mAuto;
    }

    /**
     * Whether the check at start may offer a new version; the offer dialog's box turns it off.
     */
    public boolean isNotify() {
        // Defaults to true when the value was never stored.
        return getPrefs().getBoolean("notify", true);
    }

    public void setNotify(boolean notify) {
        getPrefs().edit().putBoolean("notify", notify).apply();
    }

    private SharedPreferences getPrefs() {
        return mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A check the user asked for shows its progress and says when there is no newer version.
     */
    public void check(boolean auto) {
        mAuto = auto;
        // Only a check the user asked for gets a progress dialog; for the check at start this
        // stays null and both null checks below skip it.
        final DialogFragment progress = auto ? null : DialogFragmentFactory.createDialogFragment(
                DialogFragmentFactory.FRAGEMNT_TYPE_CHECKVERSION);
        if (progress != null) {
            progress.show(mActivity.getFragmentManager(), DialogFragmentFactory.CheckVersionDialogFragment.TAG);
        }
        // The network request runs off the UI thread. MainActivityTest looks for this thread by
        // its name and joins it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UpgradeInfo info = requestUpgradeInfo();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismissAllowingStateLoss();
                        }
                        // A failed request (null) shows nothing, not even the "latest version"
                        // toast. An activity that is closing gets no dialog.
                        if (info != null && !mActivity.isFinishing()) {
                            onChecked(info);
                        }
                    }
                });
            }
        }, "upgrade check").start();
    }

    /**
     * Returns null when the request or its answer failed.
     */
    private UpgradeInfo requestUpgradeInfo() {
        AppDeviceInfo deviceInfo = AppDeviceInfo.getTheAppDeviceInfo(mActivity);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("channel", deviceInfo.getAppChannelName()));
        params.add(new BasicNameValuePair("versionName", deviceInfo.getAppVersionName()));
        params.add(new BasicNameValuePair("versionCode", String.valueOf(deviceInfo.getAppVersionCode())));
        params.add(new BasicNameValuePair("deviceId", deviceInfo.getDeviceID()));
        params.add(new BasicNameValuePair("appId", deviceInfo.getAppID()));
        String result = KingsoftHttpUtils.getInstance(mActivity).sentHttpPostRequest(
                URLMap.getUpgradeUrl(mActivity), params);
        // When isErrorResult flags the answer, null is returned before any parsing.
        if (KingsoftHttpUtils.isErrorResult(result)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(result);
            UpgradeInfo info = new UpgradeInfo();
            // The opt getters give 0, "" or false for missing keys, so an answer without
            // versionCode yields 0. onChecked then treats it as not newer. Only text that is not a
            // JSON object reaches the catch.
            info.versionCode = json.optInt("versionCode");
            info.versionName = json.optString("versionName");
            info.releaseNote = json.optString("releaseNote");
            info.url = json.optString("url");
            info.size = json.optLong("size");
            info.force = json.optBoolean("force");
            return info;
        } catch (Exception e) {
            LogUtils.w(TAG, "bad upgrade answer: " + result);
            return null;
        }
    }

    private void onChecked(UpgradeInfo info) {
        // Example: server 12, installed 12 → not newer. A manual check shows the toast, and the
        // check at start stays silent.
        if (info.versionCode <= AppDeviceInfo.getTheAppDeviceInfo(mActivity).getAppVersionCode()) {
            if (!mAuto) {
                Toast.makeText(mActivity, "Already the latest version", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        SharedPreferences prefs = getPrefs();
        int state = prefs.getInt("state", State.INITIAL.getValue());
        // Compares with the version whose download was last recorded; 0 when none was.
        boolean sameVersion = prefs.getInt("versionCode", 0) == info.versionCode;
        mInfo = info;
        DialogFragment dialog;
        // A finished download of this same version always gets the install dialog. The check at
        // start then stays silent if that version is still downloading, or if notify is off and
        // the update is not forced. Example: auto, notify off, force true → update dialog.
        if (sameVersion && state == State.DOWNLOADCOMPLETE.getValue()) {
            dialog = DialogFragmentFactory.createDialogFragment(DialogFragmentFactory.FRAGEMNT_TYPE_INSTALL, this, info);
        } else if (mAuto && ((sameVersion && state == State.DOWNLOADING.getValue())
                || (!isNotify() && !info.isForce()))) {
            return;
        } else {
            dialog = DialogFragmentFactory.createDialogFragment(DialogFragmentFactory.FRAGEMENT_TYPE_UPDATE, this, info);
        }
        // commitAllowingStateLoss does not throw if the activity has already saved its state,
        // which a plain commit would.
        mActivity.getFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    /**
     * Throws IllegalArgumentException for a URI that DownloadManager can't fetch.
     */
    public void startDowndLoad(Uri uri) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(mActivity.getString(R.string.app_name));
        request.setMimeType(APK_MIME_TYPE);
        // The version code goes into the file name, for example upgrade_13.apk in the app's
        // external Downloads folder.
        request.setDestinationInExternalFilesDir(mActivity, Environment.DIRECTORY_DOWNLOADS,
                "upgrade_" + mInfo.versionCode + ".apk");
        DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences prefs = getPrefs();
        // Only one download id is tracked. A previous one is removed before the new one is queued,
        // and 0 stands for none.
        long oldId = prefs.getLong("downloadid", 0);
        if (oldId > 0) {
            dm.remove(oldId);
        }
        long id = dm.enqueue(request);
        // commit writes synchronously, so the id, version and DOWNLOADING state are stored before
        // the method returns.
        prefs.edit().putLong("downloadid", id).putInt("versionCode", mInfo.versionCode)
                .putInt("state", State.DOWNLOADING.getValue()).commit();
    }

    /**
     * Opens the installer on the finished download; a missing file starts over.
     */
    public void installNow() {
        DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences prefs = getPrefs();
        // A stored id of 0, or a download that has not finished, gives a null URI and falls
        // through to the reset below.
        Uri uri = dm.getUriForDownloadedFile(prefs.getLong("downloadid", 0));
        if (uri != null) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, APK_MIME_TYPE);
            // NEW_TASK plus the read grant let the installer open the content URI DownloadManager
            // returned.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                mActivity.startActivity(install);
                return;
            } catch (ActivityNotFoundException e) {
                LogUtils.w(TAG, "no installer: " + e);
            }
        }
        // Reached with no downloaded file or no installer. Resetting to INITIAL with version 0
        // makes the next check offer the update dialog again, not the install dialog.
        Toast.makeText(mActivity, R.string.error_apk_file, Toast.LENGTH_LONG).show();
        prefs.edit().putLong("downloadid", 0).putInt("versionCode", 0)
                .putInt("state", State.INITIAL.getValue()).commit();
    }
}
