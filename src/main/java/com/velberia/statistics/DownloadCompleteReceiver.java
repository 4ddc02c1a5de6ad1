/*
 * Handles the download-finished broadcast for the upgrade package. The broadcast's download ID is
 * matched against the ID stored under "downloadid" in the "xieyi" preferences; on a match, the
 * state is saved as DOWNLOADCOMPLETE and the package installer is opened on the downloaded file.
 * If that launch throws, the download is removed and the stored version code, ID and state are
 * reset to their initial values.
 */
package com.velberia.statistics;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.velberia.lighting.R;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // -1 means the broadcast had no download ID extra.
        Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        if (downloadId != -1L) {
            SharedPreferences settings = context.getSharedPreferences("xieyi", 0);

            long myDownloadID = settings.getLong("downloadid", 0);

            // Downloads other than the stored one are ignored; for example, a stored ID of 42 and
            // a broadcast for 57 return here.
            if (myDownloadID == -1L || myDownloadID != (long)downloadId) {
                return;
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadFileUri = dm.getUriForDownloadedFile(downloadId);
            install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
            // NEW_TASK is required because the activity is started from a receiver context, not
            // from an activity.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SharedPreferences.Editor editor = settings.edit();
            try {
                // The complete state is committed before the installer is started, so it is
                // already stored if the launch fails.
                editor.putInt("state", KingsoftUpgrade.State.DOWNLOADCOMPLETE.getValue());
                editor.commit();
                context.startActivity(install);

            } catch (Exception e) {
                Toast.makeText(context, R.string.error_apk_file, Toast.LENGTH_LONG).show();
                // Here myDownloadID equals downloadId, so the failed file's download entry is
                // removed.
                dm.remove(myDownloadID);
                editor.putInt("versionCode", 0);

                editor.putLong("downloadid", 0);
                editor.putInt("state", KingsoftUpgrade.State.INITIAL.getValue());
                editor.commit();
            }
        }
    }
}
