/*
 * Reacts to a finished download by comparing its id with the one saved in the "xieyi" preferences,
 * then opening the downloaded file with the system package installer. Before the installer starts,
 * it saves the DOWNLOADCOMPLETE state. If saving that state or starting the installer throws, it
 * shows an error toast, removes the download and resets the saved version code, download id and
 * state to their starting values.
 */
package com.velberia.lighting.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.velberia.lighting.R;
import com.velberia.statistics.KingsoftUpgrade;

/**
 * Starts installing the downloaded upgrade package once its download has finished.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the id extra yields -1 and is ignored.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id != -1) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("xieyi", Context.MODE_PRIVATE);
            // Only the download id this app saved is handled, so other downloads finishing on the
            // device fall through.
            long downloadId = sharedPreferences.getLong("downloadid", 0);
            if (downloadId != -1 && downloadId == id) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri downLoadFileUri = downloadManager.getUriForDownloadedFile(id);
                installIntent.setDataAndType(downLoadFileUri, "application/vnd.android.package-archive");
                // Starting an activity from a receiver's context, which is not an activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // The state is written with a synchronous commit before the installer opens,
                    // so the saved state already reads DOWNLOADCOMPLETE when the installer
                    // appears.
                    sharedPreferences.edit().putInt("state", KingsoftUpgrade.State.DOWNLOADCOMPLETE.getValue()).commit();
                    context.startActivity(installIntent);
                } catch (Exception e) {

                    Toast.makeText(context,  R.string.error_apk_file,Toast.LENGTH_LONG).show();
                    // Removing the download deletes its file, and the three saved values go back
                    // to 0, 0 and INITIAL, so no stale id matches a later broadcast.
                    downloadManager.remove(downloadId);
                    sharedPreferences.edit()
                            .putInt("versionCode", 0)
                            .putLong("downloadid", 0)
                            .putInt("state", KingsoftUpgrade.State.INITIAL.getValue())
                            .commit();


                }


            }
        }
    }
}
