/*
 * Downloads a chat file attachment to its local path while showing progress, then opens it with
 * FileUtils and closes. The FileMessageBody comes from the msgbody extra. The success, progress
 * and error callbacks each post their work to the UI thread before touching views or finishing.
 */
package com.easemob.chatui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.FileMessageBody;
import com.easemob.util.FileUtils;
import com.velberia.lighting.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载附件并且打开的页面
 * 
 */
public class ShowNormalFileActivity extends BaseActivity {
	private ProgressBar progressBar;
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_file);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		FileMessageBody fileMessageBody = (FileMessageBody) getIntent().getParcelableExtra("msgbody");
		file = new File(fileMessageBody.getLocalUrl());
		Map<String, String> maps = new HashMap<String, String>();
		// The share-secret header is sent only when the body carries a non-empty secret.
		if (!TextUtils.isEmpty(fileMessageBody.getSecret())) {
			maps.put("share-secret", fileMessageBody.getSecret());
		}

		EMChatManager.getInstance().downloadFile(fileMessageBody.getRemoteUrl(), 
				fileMessageBody.getLocalUrl(), maps, new EMCallBack() {

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FileUtils.openFile(file, ShowNormalFileActivity.this);
						// The activity finishes right after handing the file off, just as it does
						// on error.
						finish();
					}
				});
			}

			@Override
			public void onProgress(final int progress, String status) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressBar.setProgress(progress);
					}
				});
			}

			@Override
			public void onError(int error, final String msg) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// On failure, any file written at the local path is deleted, and the SDK
						// error text is appended to the toast.
						if (file != null && file.exists() && file.isFile())
							file.delete();

						String Failed_to_download_file = getResources()
								.getString(R.string.Failed_to_download_file);
						Toast.makeText(
								ShowNormalFileActivity.this,
								Failed_to_download_file + msg, Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				});
			}
		});

	}

}
