/*
 * Turns the results of camera, picture-picker, file-picker and voice-recorder actions into
 * Attachment records on the current task. Each entry point builds an Attachment from a path and
 * calls addAttachment, which checks a size limit and a count limit and raises the task's
 * attachment counter. Only when that check passes is the attachment appended to the task's list
 * and the attachment controller refreshed with it. The camera flow reads TEMP_IMAGE_FILE, which
 * the constructor sets, as the captured image to move.
 */
package com.velberia.lighting.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.view.TaskVoiceRecorderView;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.Utility;
import com.velberia.logger.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TaskDetailBottomBarController implements
		TaskVoiceRecorderView.TaskVoiceRecorderCallback {

	private static final String TAG = "Task_detail";

	public Context mContext = null;
	private View mRootView = null;

	private Task mTask = null;
	private DetailAttachmentController mAttachmentController = null;

	/**
	 * Static, so every new controller overwrites the same path for all holders; processCamera
	 * renames this file into the image directory.
	 */
	public static String TEMP_IMAGE_FILE = null;

	public TaskDetailBottomBarController(Context context, Task task, View rootView,
			DetailAttachmentController attachmentController) {
		super();
		this.mContext = context;
		this.mRootView = rootView;
		this.mTask = task;
		this.mAttachmentController = attachmentController;

		TEMP_IMAGE_FILE = CommonUtil.getImagePath(context) + "/lighting_todo_temp.jpg";
	}

	/**
	 * Fails on an empty path, on an existing file over 5242880 bytes (5 MiB), or when the list
	 * already holds 3 entries; a missing file skips the size check. It only bumps
	 * mAttachmentCount, and callers must append to the list themselves. With 2 attachments a call
	 * passes and the caller's add makes 3, so the next call fails.
	 */
	private boolean addAttachment(String path) {
		// check file exists?
		if (TextUtils.isEmpty(path)) {
			LogUtils.w(LogUtils.TAG, "path is empty!");
			return false;
		}
		File attachmentFile = new File(path);
		if (attachmentFile.exists()) {
			if (attachmentFile.length() > 5242880L) {
				// compare size
				Utility.showToast(mContext,
						mContext.getString(R.string.out_of_attachment_size));
				return false;
			}
		}
		if (mTask.mAttachments == null) {
			mTask.mAttachments = new ArrayList<Attachment>();
		}
		if (mTask.mAttachments.size() >= 3) {
			// compare max count
			Utility.showToast(mContext,
					mContext.getString(R.string.out_of_attachment_max_count));
			return false;
		}
		mTask.mAttachmentCount++;

		return true;
	}

	@Override
	public void onAddVoiceAttachment(Attachment attachment) {
		if (addAttachment(attachment.path)) {
			if(mTask!=null)
				attachment.taskID = mTask.mId;
			mTask.mAttachments.add(attachment);
			mAttachmentController.dataChanged(mTask.mAttachments);
		}
	}

	/**
	 * Does nothing unless external storage is mounted. The new image is named from a
	 * yyyyMMdd_hhmmss stamp plus ".jpg" under the image directory.
	 */
	public void processCamera(Intent data) {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			DateFormat df = new DateFormat();
			String time = df.format("yyyyMMdd_hhmmss",
					Calendar.getInstance(Locale.CHINA)) + ".jpg";

			// get image path
			String imageFullPath = CommonUtil.getImagePath(mContext) + time;
			File imageSaveFile = new File(imageFullPath);
			boolean moved = false;
			try {

				if (!imageSaveFile.exists())
					imageSaveFile.createNewFile();

				File file = new File(TEMP_IMAGE_FILE);
				if (file.exists()) {
					// moved records whether the temporary capture actually reached the new path;
					// the finally block relies on it.
					moved = file.renameTo(imageSaveFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even if file creation threw, but the attachment is kept only when the
				// rename succeeded and the limits pass.
				try {
					Attachment attachment = new Attachment();
					attachment.type = Attachment.TYPE.IMAGE.toString();
					if(mTask!=null)
						attachment.taskID = mTask.mId;
					attachment.path = imageFullPath;
					attachment.name = time;
					if (moved && addAttachment(attachment.path)) {
						mTask.mAttachments.add(attachment);
						if (mAttachmentController != null)
							mAttachmentController.dataChanged(mTask.mAttachments);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Files are taken in order and the loop stops at the first one that fails the limits, so later
	 * selections are dropped. Each accepted file triggers its own dataChanged call.
	 */
	public void processPicture(Intent data) {
		try {
			List<String> filePath = data.getStringArrayListExtra("selectedFiles");
			if (filePath == null || filePath.isEmpty()) {
				return ;
			}
			
			List<Uri> imagelist = new ArrayList<Uri>();
			for (String file : filePath) {
				imagelist.add(Uri.fromFile(new File(file)));
				Attachment attachment = new Attachment();
				attachment.type = CommonUtil.getAttachmentType(file);
				if(mTask!=null)
					attachment.taskID = mTask.mId;
				attachment.path = file;
				attachment.name = new File(file).getName();
				if(addAttachment(attachment.path)){
					mTask.mAttachments.add(attachment);
					if(mAttachmentController!=null)
						mAttachmentController.dataChanged(mTask.mAttachments);
				}else{
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void processFile(Intent data) {
		// The path of the returned URI is used directly as a file path, and the type is derived
		// from it.
		String filePath = data.getData().getPath();
		Attachment attachment = new Attachment();
		attachment.type = CommonUtil.getAttachmentType(filePath);
		if(mTask!=null)
			attachment.taskID = mTask.mId;
		attachment.path = filePath;
		attachment.name = new File(filePath).getName();
		
		// addAttachment applies the size and count limits and raises mAttachmentCount.
		if(mTask.mAttachments == null)
			mTask.mAttachments = new ArrayList<Attachment>();
		if(addAttachment(attachment.path)){
			mTask.mAttachments.add(attachment);
			if(mAttachmentController!=null)
				mAttachmentController.dataChanged(mTask.mAttachments);
		}
	}

	/**
	 * Has no body, so an Intent passed here is ignored.
	 */
	public void processRecord(Intent data) {

	}

}
