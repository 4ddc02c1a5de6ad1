/*
 * Runs background synchronisation between the local content-provider tables and the server. Each
 * start command becomes a message for one background HandlerThread, so sync jobs run one at a time
 * in arrival order. Every job reads the shared mUser, which a queued runnable reloads before the
 * job runs. Upload sync refreshes the token, then pushes attachment deletions, attachments, tasks,
 * comments and relations, and each task pass queues a download sync for changed tasks, comments,
 * attachments and relations. Token error codes become TokenInvalidException, handled once in the
 * handler. Static helpers do phone book import, relation sync and small fetches on their own
 * threads.
 */
package com.velberia.lighting.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.Comment;
import com.velberia.lighting.db.DBCommentFile;
import com.velberia.lighting.db.Holiday;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.db.Sound;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.TaskUser;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.db.helper.ContactInfoHelper;
import com.velberia.lighting.db.helper.LocalPhoneInfoHelper;
import com.velberia.lighting.db.helper.UserHelper;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.model.Config;
import com.velberia.lighting.model.SoundProvider;
import com.velberia.lighting.model.login.RelationUpdateResponse;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.DownloadFileTask;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.Utility;
import com.velberia.logger.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Not bindable, because onBind returns null, so clients drive it only through startService intents
 * whose SYNC_TYPE extra picks the job. An intent without the extra runs MSG_UPLOAD_SYNC, and so do
 * the alarm intents and a sticky restart with a null intent.
 */
public class SyncService extends Service {

	private static final String TAG = "SyncService";

	/**
	 * Message codes serve both as SYNC_TYPE values and as ServiceHandler what values.
	 * onStartCommand removes an already queued message with the same code, so repeated requests
	 * for one job collapse into one pending run.
	 */
	public static final int MSG_DOWNLOAD_SYNC = 6;
	
	public static final int MSG_UPLOAD_SYNC = 7;

	public static final int MSG_SYNC_HOLIDAY = 8;

	public static final int MSG_SYNC_ATTACHMENT = 9;
	
	private static final int MSG_SYNC_ON_TIME = 10;
	//同步通讯录到数据库
	public static final int MSG_IMPORT_PHONE_BOOK = 11;
	// sync relations
	public static final int MSG_SYNC_RELATION = 12;
	
	public static final int MSG_SYNC_COMMENT = 13;
	
	/**
	 * Needs a long TASK_SERVER_ID extra. The handler then fetches that task's comments that are
	 * newer than the latest stored one.
	 */
	public static final int MSG_SYNC_DOWNLOAD_COMMENT_WITH_TASK_ID = 14;
	
	/**
	 * Needs a long COMMENT_SERVER_ID extra. The handler then downloads the first file of that
	 * already stored comment.
	 */
	public static final int MSG_SYNC_DOWNLOAD_COMMENT_WITH_COMMENT_ID = 15;
	
	/**
	 * Needs a TASK_SERVER_IDS string extra, which is handed unchanged to the proxy query. The
	 * extra is read from the intent directly, so this code must arrive in a non-null intent.
	 */
	public static final int MSG_DOWNLOAD_WITH_IDS = 16;

	/**
	 * Hours of the day for the three daily alarms set in onCreate.
	 */
	private static final int AM_10 = 10;

	private static final int PM_17 = 17;

	private static final int PM_22 = 22;

	private AlarmManager mAlarmManager;

	/**
	 * Intent extra keys that onStartCommand reads.
	 */
	public static final String SYNC_TYPE = "sync_type";
	
	public static final String TASK_SERVER_ID = "task_server_id";

	public static final String TASK_SERVER_IDS = "task_server_ids";

	public static final String  COMMENT_SERVER_ID= "comment_server_id";

	/**
	 * Proxy for the server calls made by the handler-thread jobs, built once in onCreate with the
	 * host from Config. The static helpers build their own proxy.
	 */
	private SyncServiceProxy mSyncProx;

	private HandlerThread mThread;

	private Context mContext;

	private Looper mServiceLooper;

	/**
	 * Handler on mThread's looper. Every sync job and every mUser reload runs on it, one at a
	 * time.
	 */
	private ServiceHandler mHandler;

	private final int MSG_GET_PROJECTS = 1;

	private final int MSG_ADD_PROJECT = 2;

	private final int MSG_ADD_TASK = 3;

	private final int MSG_DEL_TASK = 4;

	private final int MSG_UPDATE_TASK = 5;

	/**
	 * Selects which uploadTasks pass runs: top-level tasks (localParentId 0) or child tasks
	 * (localParentId above 0).
	 */
	public static final int UPLOAD_TASK_TYPE_PARENT = 0;

	public static final int UPLOAD_TASK_TYPE_CHILD = 1;

	/**
	 * Current account. It is reloaded from the latest user server id before each started job and
	 * replaced by refreshTokenIfNeed after a token refresh. Most jobs read mServerId or mToken
	 * from it.
	 */
	private User mUser;

	@Override
	public void onCreate() {
		super.onCreate();

		// Background-priority thread whose looper serialises all sync work away from the main
		// thread.
		mThread = new HandlerThread("SyncThread", Process.THREAD_PRIORITY_BACKGROUND);
		mThread.start();
		mContext = getBaseContext();

		mServiceLooper = mThread.getLooper();
		mHandler = new ServiceHandler(mServiceLooper);
		mSyncProx = new SyncServiceProxy(mContext, Config.getHost(mContext));

		// Alarms are set each time the service is created. FLAG_UPDATE_CURRENT with the hour as
		// request code means each of the three is replaced rather than duplicated.
		schedule(new int[] { AM_10, PM_17, PM_22 });

	}

	/**
	 * Sets one daily repeating RTC alarm per hour; each restarts this service with a plain intent,
	 * which means an upload sync. Each alarm starts on today's date at hour:00:00, taken from
	 * CommonUtil.getDateInstance. With {10, 17, 22} set at 15:00, the 10:00 start is already past
	 * and AlarmManager fires it at once, while 17:00 and 22:00 wait. RTC does not wake the device.
	 */
	private void schedule(int[] hours) {
		mAlarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

		for (int hour : hours) {
			Calendar cal = CommonUtil.getDateInstance();
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);

			Intent in = new Intent(mContext, SyncService.class);
			// The hour is the request code, so the three PendingIntents stay distinct although
			// their intents are equal.
			PendingIntent pi = PendingIntent.getService(mContext, hour, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			mAlarmManager.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
		}
	}

	@Override
	public void onDestroy() {
		// Quitting the looper drops any sync messages still queued.
		mThread.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as after a sticky restart, falls back to upload sync.
		int cmd = MSG_UPLOAD_SYNC;
		
		if (intent != null) {
			cmd = intent.getIntExtra(SYNC_TYPE, MSG_UPLOAD_SYNC);
		}

		// Collapses duplicate requests: a queued message with the same code is dropped before the
		// new one is queued.
		if (mHandler.hasMessages(cmd)) {
			mHandler.removeMessages(cmd);
		}
		
		// Reloads mUser on the handler thread, queued ahead of the job message. Because the queue
		// is FIFO, the job sees the account saved last in preferences.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String lastUser = MailPrefs.get(mContext).getLatestUserServerID();
				mUser = User.restoreContentWithServerId(mContext, lastUser);
			}
		});
		
		// Without a network only the user reload runs. The request is dropped, not deferred, and
		// any queued message with the same code was already removed above.
		if (CommonUtil.isNetworkConnected(mContext)) {
			Message msg = mHandler.obtainMessage(cmd);
			if (cmd == MSG_SYNC_DOWNLOAD_COMMENT_WITH_TASK_ID) {
				if (intent != null) {
					// A missing extra becomes 0, which is then passed to the server query as the
					// task id.
					long taskServerId = intent.getLongExtra(TASK_SERVER_ID, 0l);
					msg.obj = taskServerId;
				}
			
			}
			else if(cmd == MSG_SYNC_DOWNLOAD_COMMENT_WITH_COMMENT_ID){
				if(intent != null){
					long commentId = intent.getLongExtra(COMMENT_SERVER_ID, 0l);
					msg.obj = commentId;
				}
			}
			else if(cmd == MSG_DOWNLOAD_WITH_IDS){
				String ids = intent.getStringExtra(TASK_SERVER_IDS);
				msg.obj = ids;			
			}
			mHandler.sendMessage(msg);

		}
		// START_STICKY lets the system restart the service after it is killed. The restart comes
		// with a null intent, which runs an upload sync.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_DOWNLOAD_SYNC:
					downloadSync();
					break;
				case MSG_UPLOAD_SYNC:
					uploadSync();
					break;
				case MSG_SYNC_HOLIDAY:
					getHolidays();
					break;
				case MSG_SYNC_ATTACHMENT:
					downLoadAttachment();
					break;
				// The import runs on its own thread, so the relation sync and comment upload
				// reached by fall-through do not wait for it.
				case MSG_IMPORT_PHONE_BOOK:
					importTelephoneBook(mContext, true);
					// fall through
				case MSG_SYNC_RELATION:
					syncRelationAndSyncRelationUsers(mContext);
					// fall through
				case MSG_SYNC_COMMENT:
					uploadComments();
					break;
				case MSG_SYNC_DOWNLOAD_COMMENT_WITH_TASK_ID:
					// obj is always a Long here, because this code can only come from the extra of
					// a non-null intent.
					long taskServerId = (Long)msg.obj;
					long timestamp = Comment.getLastSyncTimeWithTaskServerId(mContext, String.valueOf(taskServerId));
					downloadComments(taskServerId, timestamp, 1, false);
					break;
				case MSG_SYNC_DOWNLOAD_COMMENT_WITH_COMMENT_ID:
					long commentId = (Long)msg.obj;
					downloadCommentFile(String.valueOf(commentId));
					break;
				// No break follows downloadTask, so control continues into default, which only
				// breaks.
				case MSG_DOWNLOAD_WITH_IDS:
					String ids = (String)msg.obj;
					downloadTask(ids);
				default:
					break;
				}
			} catch (TokenInvalidException e) {
				LogUtils.e(TAG, e.getMessage());
				if (mUser != null && !TextUtils.isEmpty(mUser.mServerId))
					CommonUtil.doError(mContext, mUser.mServerId, e.getErrCode());
			} catch (Exception e) {
				LogUtils.e(TAG, e.getMessage());
			}
		}

	}
	
	/**
	 * Loads the stored comment by server id, then its file rows by local id. With nothing to fetch
	 * it logs and returns; otherwise the first file is downloaded on this thread.
	 */
	private void downloadCommentFile(String commentServerId){
		Comment comment =  Comment.restoreCommentWithServerId(mContext, commentServerId);
		if(comment != null){
			comment.files = DBCommentFile.restoreCommentFilesWithCommentId(mContext, String.valueOf(comment.mId));
		}
		if(comment == null || comment.files == null || comment.files.isEmpty()){
			LogUtils.w(TAG, "No comment file to download whose comment server id is " + commentServerId);
			return ;
		}
		downloadMultimediaComments(comment);
	}
	
	/**
	 * Returns the user's sync key with empty mapped to "0": "" and "0" give "0", and "abc" gives
	 * "abc". mUser must be non-null.
	 */
	private String getSyncKey(Context context) {
		String syncKey;
		User user = mUser;
		
		if (TextUtils.isEmpty(user.mSyncKey) || user.mSyncKey.equalsIgnoreCase("0"))
			syncKey = "0";
		else
			syncKey = user.mSyncKey;

		return syncKey;
	}

	/**
	 * Null when no account is loaded. Callers treat a null or empty token as logged out and skip
	 * their work.
	 */
	private String getUserToken(Context context) {
		String token = null;

		if (mUser != null)
			token = mUser.mToken;

		return token;
	}

	/**
	 * Order matters. The token refresh runs first so every later step reads the new mUser.mToken,
	 * and attachment deletes come before uploads. Each uploadTasks pass queues a download sync,
	 * which runs only after this whole job finishes, because the handler is busy until then.
	 */
	private void uploadSync() throws TokenInvalidException {
		LogUtils.w(TAG, "uploadSync");
		refreshTokenIfNeed();	
		deleteAttachments();
		uploadAttachment();
		uploadTask();
		uploadComments();
		uploadRelation();	
	}

	/**
	 * Refreshes at most once per 24 hours per account. 24 * 3600 * 1000 = 86,400,000 ms, so a
	 * token last refreshed 25 hours ago is refreshed and one refreshed 23 hours ago is not.
	 * Failures are logged, and a non-OK code also goes to CommonUtil.doError. The stored time
	 * stays unchanged on failure, so the next run retries.
	 */
	private void refreshTokenIfNeed() {
		String token = getUserToken(mContext);

		if (mUser == null || TextUtils.isEmpty(token))
			// use token to judge login status
			return;
		long lastSetTime = MailPrefs.get(mContext).getAutoRefreshTokenTime(mUser.mServerId);

		if (System.currentTimeMillis() - lastSetTime > 24 * 3600 * 1000) {
			Result<String> stringResult = mSyncProx.refreshToken(null);

			if (stringResult == null) {
				LogUtils.e(TAG, "refreshToken error");
				return;
			} else if (stringResult.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
				LogUtils.e(TAG, "refreshToken error: " + stringResult);
				CommonUtil.doError(mContext, mUser.mServerId, stringResult.getCode());
				return;
			}

			// The user row is re-read before the new token is stored. The saved row therefore
			// carries its current columns rather than those held in the older mUser.
			mUser = User.restoreContentWithServerId(mContext, mUser.mServerId);
			mUser.mToken = stringResult.getData();
			mUser.saveOrUpdate(mContext);

			// The time is written only after a successful save, so a failed refresh is retried on
			// the next upload sync.
			MailPrefs.get(mContext).setAutoRefreshTokenTime(mUser.mServerId);
		}
	}

	@SuppressWarnings("unused")
	private boolean uploadProject() {
		return true;
	}

	/**
	 * Replaces a task's local TaskUser rows with the server's list. If the list is empty or the
	 * task has no server id, it returns false and leaves the rows alone. Otherwise every row is
	 * deleted by local task id, and each server entry is re-keyed to task.mId before insertion.
	 */
	private boolean updateTaskUser(List<TaskUser> taskUsers, Task task) {
		if (taskUsers == null || taskUsers.isEmpty()) {
			LogUtils.w(TAG, "no task user!");
			return false;
		}
		
		if (task == null || TextUtils.isEmpty(task.mServerId)) {
			LogUtils.w(TAG, "Invalid task!");
			return false;
		}
		
		// The server's user list replaces the task's local rows, which are keyed by its local id.
		TaskUser.deleteByTaskId(mContext, task.mId);
		for (TaskUser tu : taskUsers) {
			tu.mTaskId = task.mId;
			ContentValues values = tu.toContentValues();
			TaskUser.insertTaskUsers(mContext, values);
		}
		
		return true;
	}
	
	/**
	 * Only moves the stored per-account download watermark forward. Stored 1500 with input 1200
	 * stays 1500, and input 1800 becomes 1800. An input of 0 from an empty download changes
	 * nothing.
	 */
	private void setLastUpdateTime(long lastUpdateTime) {
		long currentUpdateTime = MailPrefs.get(mContext).getLastUpdateTime(mUser.mServerId);

		if (lastUpdateTime > currentUpdateTime)
			MailPrefs.get(mContext).setLastUpdateTime(mUser.mServerId, lastUpdateTime);
	}

	/**
	 * One upload pass for either top-level or child tasks with pending sync flags. Rows are sorted
	 * into insert, update and delete lists and sent in one sync request. Server ids, versions,
	 * attachment counts and times from the reply are written back by matching each returned local
	 * id against the cached tasks. A null reply returns false; a non-OK reply checks for a token
	 * error, then returns false.
	 */
	private boolean uploadTasks(int type) throws TokenInvalidException {
		boolean result = true;

		List<Task> cachedTasks;
		List<TaskSyncInfo> cachedSyncTask;
		List<Long> deleteSyncTask;

		// get token
		String token = getUserToken(mContext);

		// Returns before the try block, so no download sync is queued for a logged-out account.
		if (TextUtils.isEmpty(token))
			return false;

		Cursor c = null;
		try {
			// The account's server id is spliced straight into the selection. Rows with sync_flag
			// 0 are already in step with the server.
			String parentCondition = "sync_flag > 0 and owner=" + mUser.mServerId
					+ " AND localParentId = 0";
			String childCondition = "sync_flag > 0 and owner=" + mUser.mServerId
					+ " AND localParentId > 0";

			String condition = (type == UPLOAD_TASK_TYPE_CHILD) ? childCondition : parentCondition;

			c = mContext.getContentResolver().query(Task.CONTENT_URI, Task.CONTENT_PROJECTION, condition, null, null);
			// No pending rows returns true, but the finally block still queues a download sync.
			if (c == null || c.getCount() == 0) {
				return true;
			}

			// init
			cachedTasks = new ArrayList<Task>();
			cachedSyncTask = new ArrayList<TaskSyncInfo>();

			TaskSyncRequestInfo request = new TaskSyncRequestInfo();
			List<TaskSyncInfo> updateSyncTask;
			List<Task> updateTasks;
			updateSyncTask = new ArrayList<TaskSyncInfo>();
			updateTasks = new ArrayList<Task>();
			deleteSyncTask = new ArrayList<Long>();
			Task task = null;
			while (c.moveToNext()) {
				task = new Task();
				task.restore(c);

				// Attachments are loaded only when the stored count says there are some, so they
				// can be sent with the task.
				if (task.mAttachmentCount > 0) {
					task.mAttachments = Attachment.restoreAttachmentsWithTaskId(mContext, String.valueOf(task.mId));
				}

				// A child task needs its parent's server id, read from the parent row by local id
				// and parsed. If the parent is missing or the id does not parse, the child keeps
				// whatever mParentId its row held.
				if (type == UPLOAD_TASK_TYPE_CHILD) {
					Task parentTask = Task.restoreContentWithId(mContext, task.mLocalParentId);
					if (parentTask != null) {
						try {
							task.mParentId = Long.parseLong(parentTask.mServerId);
						} catch (NumberFormatException e) {
						}
					}

					// Children whose parent has no positive server id yet are skipped this pass
					// and stay flagged for a later one.
					if (task.mParentId <= 0) {
						LogUtils.w(LogUtils.TAG, "no parent : " + task.mId);
						continue;
					}
				}

				if (task.mSyncFlag == Task.SYNC_ADD) {
					cachedTasks.add(task);
					TaskSyncInfo syncTask = CommonUtil.convertTaskToSyncTask(mContext, task);
					syncTask.setAttachments(CommonUtil.convertAttachmentToAttachmentInfo(mContext, task.mAttachments, ""));
					cachedSyncTask.add(syncTask);
				} else if (task.mSyncFlag == Task.SYNC_DEL) {
					deleteSyncTask.add(Long.valueOf(task.mServerId));
				} else if (task.mSyncFlag == Task.SYNC_UPDATE) {
					TaskSyncInfo syncTask = CommonUtil.convertTaskToSyncTask(mContext, task);
					syncTask.setAttachments(CommonUtil.convertAttachmentToAttachmentInfo(mContext, task.mAttachments, task.mServerId));

					// An update for a task that has no server id is sent as an insert, since the
					// server has no record to update.
					if (TextUtils.isEmpty(task.mServerId)) {
						cachedTasks.add(task);
						cachedSyncTask.add(syncTask);
					} else {
						updateSyncTask.add(syncTask);
						updateTasks.add(task);
					}
				}
			}

			request.setInsertTasks(cachedSyncTask);
			request.setUpdateTasks(updateSyncTask);
			request.setDeleteTasks(deleteSyncTask);
			Map<String, Object> paramerters = new HashMap<String, Object>();
			paramerters.clear();
			paramerters.put("token", token);

			// The insert, update and delete lists travel in a single request; empty lists are sent
			// as they are.
			Result<TaskSyncResponseInfo> pRet = mSyncProx.sync(paramerters, request);
			if (pRet == null) {
				LogUtils.w(TAG, "add task request error!");
				result = false;
			} else if (pRet.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
				LogUtils.w(TAG, "uploadTask error, result: " + pRet);
				throwIfTokenInvalid(pRet.getCode());
				return false;
			} else {
				TaskSyncResponseInfo resp = pRet.getData();
				if (UserService.RESPONSE_OK_CODE.intValue() == pRet.getCode().intValue()) {
					List<TaskSyncInfo> serverTasks;
					serverTasks = resp.getInsertTasks();
					if (serverTasks != null && !serverTasks.isEmpty()) {
						// Each returned insert is matched to the cached local task with the same
						// local id. The cost is the number of replies times the number of cached
						// tasks, and a reply with no match is ignored.
						for (TaskSyncInfo t : serverTasks) {
							for (Task newTask : cachedTasks) {
								if (t.getLocalId() == newTask.mId) {
									newTask.mServerId = String.valueOf(t.getTaskId());
									newTask.mSyncFlag = Task.SYNC_NORMAL;
									newTask.mVersion = t.getVersion();
									newTask.mAttachmentCount = t.getAttachmentCount();
									newTask.mLastUpdateTime =t.getUpdateTime();
									// The child pass of this run reads a conference's server id at once.
									if (newTask.mType == Task.TaskType.TASK_TYPE_CONFERENCE) {
										newTask.saveOrUpdate(mContext);
									}
									// msg 0 makes updateLocalDb queue a TYPE_ACTION_TASK_UPDATE
									// with ActionManager rather than write the row here.
									updateLocalDb(newTask, null, 0);
									updateTaskUser(t.getTaskUsers(), newTask);
									ArrayList<TaskUser> taskUsers = TaskUser.getAllTaskUserByTaskId(mContext, newTask.mId);
									String creator = newTask.mCreator;
									// The urge alarm is set only for tasks created by this account
									// that still have at least one task user once the server's
									// list has been stored.
									if (taskUsers != null && taskUsers.size() > 0 && creator != null && creator.equalsIgnoreCase(mUser.mServerId)) {
										NotificationUtils.setUrgeAlarmService(mContext,newTask);
									}
									break;
								}
							}
						}
					}
					serverTasks = resp.getUpdateTasks();
					if (serverTasks != null && !serverTasks.isEmpty()) {
						for (TaskSyncInfo t : serverTasks) {
							for (Task updateTask : updateTasks) {
								if (t.getLocalId() == updateTask.mId) {
									updateTask.mServerId = String.valueOf(t.getTaskId());
									updateTask.mSyncFlag = Task.SYNC_NORMAL;
									updateTask.mVersion = t.getVersion();
									updateTask.mAttachmentCount = t.getAttachmentCount();
									updateTask.mLastUpdateTime = t.getUpdateTime(); 
									updateLocalDb(updateTask, null, 0);
									updateTaskUser(t.getTaskUsers(), updateTask);
									break;
								}
							}
						}
					}

					List<Long> deleteTasks = resp.getDeleteTasks();
					if (deleteTasks != null) {
						// skipNulls drops null ids, so [12, null, 15] joins to "12,15". An empty
						// result skips the delete.
						String ids = Joiner.on(",").skipNulls().join(deleteTasks);
						if (!TextUtils.isEmpty(ids)) {
							// In the parent pass, the subtasks of deleted parents are removed
							// before the parents themselves.
							if (type == UPLOAD_TASK_TYPE_PARENT) {
								Task.deleteSubTaskWithParentIds(mContext, deleteTasks);
							}

							Task.deleteByTaskServerIds(mContext, ids);
						}
					}

				} else {
					LogUtils.e(TAG, "uploadTask failed,errorCode:" + pRet.getCode());
				}
			}
		} finally {
			if (c != null)
				c.close();

			// trigger a download sync after uploading
			Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_SYNC);
			// The message is queued on the handler this job runs on, so it runs only after the
			// current job returns. The parent and child passes together queue two download syncs.
			mHandler.sendMessage(msg);

		}

		return result;
	}
	
	/**
	 * The parent pass runs first so that a child can find its parent's server id in the same run,
	 * as with conferences, which the parent pass saves directly. Pass results are not checked; the
	 * method returns false only when the token is missing.
	 */
	private boolean uploadTask() throws TokenInvalidException {		
		boolean result = true;
	
		// get token
		String token = getUserToken(mContext);
	
		if (TextUtils.isEmpty(token))
			return false;

		uploadTasks(UPLOAD_TASK_TYPE_PARENT);
		uploadTasks(UPLOAD_TASK_TYPE_CHILD);
	
		return result;
	}
	
	@SuppressWarnings("unused")
	private void syncComments() throws TokenInvalidException {
		uploadComments();
	}
	

	/**
	 * Uploads comments that have no server id and whose state is not 5, the value setCommentFailed
	 * writes, so failed comments are not picked up again. Each comment must belong to a task that
	 * has a server id and is owned by this account. The first comment file is attached if it still
	 * exists on disk. A non-OK reply marks the comment failed and stops the remaining uploads.
	 */
	private void uploadComments() throws TokenInvalidException {
		//get token
		String token = getUserToken(mContext);
		if(TextUtils.isEmpty(token)){
			return;
		}
		Cursor cursor = mContext.getContentResolver().query(Comment.CONTENT_URI, Comment.CONTENT_PROJECTION, "state=7", null, null);
		if(cursor != null){
			try {
				while(cursor.moveToNext()){
					Comment comment = new Comment();
					comment.restore(cursor);
				}				
			} finally {
				cursor.close();
			}
		}
		
		// A non-empty token implies mUser was loaded, so dereferencing it here cannot meet a null
		// user.
		String owner = mUser.mServerId;
		if (TextUtils.isEmpty(owner)) {
			LogUtils.w(TAG, "Local account shouldn't upload comments!");
			return;
		}
		cursor = mContext.getContentResolver().query(Comment.CONTENT_URI, Comment.CONTENT_PROJECTION, "comment_server_id <= 0 AND state != 5", null, null);
		if (cursor != null) {
			try {
				while(cursor.moveToNext()) {
					Comment comment = new Comment();
					comment.restore(cursor);
					Task task = Task.restoreContentWithServerId(mContext, String.valueOf(comment.taskServerId));
					if (task == null || comment.taskServerId <= 0) {
						continue;//Note: we just ignore the task who has no server id.
					}
					List<DBCommentFile> commentFiles = DBCommentFile.restoreCommentFilesWithCommentId(mContext, String.valueOf(comment.mId));
					File file = null;
					if(commentFiles != null && !commentFiles.isEmpty()){
						// Only the first file row is uploaded. If that file is missing, this is
						// logged and the comment is sent as text only.
						DBCommentFile commentFile = commentFiles.get(0);
						file = new File(Strings.nullToEmpty(commentFile.localPath));
						if(!file.exists()){
							LogUtils.w(TAG, "The comment file is missing while uploading: " + comment);
							file = null;
						}
					}
					if(!owner.equalsIgnoreCase(task.mOwner)){
						LogUtils.w(TAG, "comment " + comment.mId + " is not belong to me!");
						continue ;
					}
					
					// Status 1 is saved before the network call, so the row holds that value until
					// the reply updates it.
					comment.status = 1;
					comment.update(mContext, comment.toContentValues());
					Result<CommentAddResponse> result = mSyncProx.addComments(Long.parseLong(task.mServerId), comment.content, file);
					if (result != null) {
						if (result.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
							LogUtils.w(TAG, "add comment failed: " + result);
							throwIfTokenInvalid(result.getCode());
							setCommentFailed(comment);
							return;
						} else {
							CommentAddResponse data = result.getData();
							ContentValues value = new ContentValues();
							value.put("comment_server_id", data.getCommentId());
							value.put("state", 2);
							comment.update(mContext, value);
							
							//update last comment time
							task.mLastUpdateTime = data.getTimestamp();
							task.saveOrUpdate(mContext);
							// After a successful upload, comments newer than the latest stored one
							// are fetched with firstDownload true. The task therefore gets no
							// unread mark for this account's own comment.
							long lastCommmentUpdateTime = Comment.getLastSyncTimeWithTaskServerId(mContext, task.mServerId);
							//upload finished, download others
							downloadComments(Long.parseLong(task.mServerId), lastCommmentUpdateTime, 1, true);	
						}
					} else {
						// A null reply marks this comment failed. Unlike a non-OK reply, it lets
						// the loop go on to the next comment.
						setCommentFailed(comment);
					}
				}				
			} catch (SQLiteException e) {
				LogUtils.w(TAG, e.getMessage());		
			} finally {
				cursor.close();
			}			
		}
	}

	/**
	 * Writes state 5, which excludes the comment from the upload query in uploadComments.
	 */
	private void setCommentFailed(Comment comment) {
		if (comment != null) {
			ContentValues value = new ContentValues();
			value.put("state", 5);
			comment.update(mContext, value);
			
			LogUtils.e(TAG, "add comments error: " + comment);
		}
	}
	
	/**
	 * download the multimedia comment with comment instance
	 * on the calling thread.
	 * 
	 * @param comment
	 */
	private void downloadMultimediaComments(Comment comment) {
		// Downloads only the first file. If a file already exists at its stored local path,
		// nothing happens.
		if (comment != null && comment.files != null && !comment.files.isEmpty()) {
			File file = new File(Strings.nullToEmpty(comment.files.get(0).localPath));
			if(file.exists()){
				LogUtils.w(TAG, "it has already been downloaded!");
				return;
			}
			URL url = null;
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection urlConnection = null;
			try {
				url = new URL(comment.files.get(0).url);
				urlConnection = (HttpURLConnection) url.openConnection();
				if(urlConnection == null){
					LogUtils.e(TAG, "download multimedia comment open connection error!");
					return;
				}
				//update status
				comment.status = 3;
				comment.update(mContext, comment.toContentValues());
				//download multimedia
				input = new BufferedInputStream(urlConnection.getInputStream());
				// The file name joins task server id, author id and comment server id. Task 55,
				// author 7 and comment 901 give 55.7.901 inside the app's external cache dir.
				file = new File(mContext.getApplicationContext().getExternalCacheDir(), comment.taskServerId + "." + comment.authorId + "." + comment.commentServerId);
				output = new BufferedOutputStream(new FileOutputStream(file)); 
				byte data[] = new byte[16 * 1024];
				int len = 0;
				// read returns -1 at end of stream; a 0-byte read just loops again.
				while ((len = input.read(data)) >= 0) {
					output.write(data, 0, len);
				}
				// The streams are closed here so the data is flushed before the path is stored.
				// The finally block closes them again and ignores errors.
				input.close();
				output.close();
				//updated the sdcard path
				ContentValues values = new ContentValues();
				values.put("local_path", file.getAbsolutePath());
				values.put("status", 4);
				mContext.getContentResolver().update(ContentUris.withAppendedId(DBCommentFile.CONTENT_URI, comment.files.get(0).mId), values, null, null);

				comment.status = 4;
				comment.update(mContext, comment.toContentValues());
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				if(input != null){
					try { input.close(); } catch (IOException e) { }
				}
				if(output != null){
					try { output.close(); } catch (IOException e) { }
				}
				if(urlConnection != null){
					urlConnection.disconnect();
				}
			}
		}
	}


	
	/**
	 * Stores the server's file metadata for a comment under the comment's local id. For each file,
	 * it looks up the local file row with order 0 for that comment. With none it inserts a new
	 * row; otherwise it updates that row and sets status 4 when its local path already exists on
	 * disk.
	 */
	private void downloadCommentFiles(CommentQueryResponse.Comment comment, long commentId){
		if(comment != null && comment.getFiles() != null && !comment.getFiles().isEmpty()){
			for(CommentFile file : comment.getFiles()){
				DBCommentFile localDBCommentFile = DBCommentFile.restoreWithCommentServerIdAndOrder(mContext, commentId, 0);
				if(localDBCommentFile == null){
					//save the comment file
					DBCommentFile cf = new DBCommentFile();
					cf.commentId = commentId;
					cf.fileServerId = file.getId();
					cf.length = file.getLength();
					cf.name = file.getName();
					cf.thumbnailUrl = file.getThumbnailUrl();
					cf.type = file.getType();
					cf.url = file.getUrl();
					cf.commentServerId = comment.getCommentId();
					cf.save(mContext, DBCommentFile.CONTENT_URI);
				}else{
					//update the comment file
					localDBCommentFile.fileServerId = file.getId();
					localDBCommentFile.length = file.getLength();
					localDBCommentFile.name = file.getName();
					localDBCommentFile.thumbnailUrl = file.getThumbnailUrl();
					localDBCommentFile.type = file.getType();
					localDBCommentFile.url = file.getUrl();
					localDBCommentFile.commentServerId = comment.getCommentId();
					if(new File(Strings.nullToEmpty(localDBCommentFile.localPath)).exists()){
						localDBCommentFile.status = 4;
					}
					localDBCommentFile.update(mContext, localDBCommentFile.toContentValues());
				}
			}
		}else{
			LogUtils.d(TAG, "No comment file to download");
		}
	}
	

	
	/**
	 * Fetches a task's comments newer than timestamp, passing type through to the query. Each
	 * comment is inserted or updated by comment server id, then its file metadata is stored. The
	 * files themselves are downloaded by downloadCommentFile. If firstDownload is false and at
	 * least one comment came back, the task is marked unread.
	 */
	private void downloadComments(long taskId, long timestamp, int type, boolean firstDownload) throws TokenInvalidException {		
		//get token
		String token = getUserToken(mContext);
		if(TextUtils.isEmpty(token)){
			return;
		}
		
		String owner = mUser.mServerId;
		if (TextUtils.isEmpty(owner)) {
			LogUtils.w(TAG, "Local account shouldn't upload comments!");
			return;
		}	
		// A non-OK reply checks for a token error before returning; a null reply is only logged.
		Result<CommentQueryResponse> result = mSyncProx.queryComments(taskId, timestamp, type);
		if (result != null) {
			if (result.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
				LogUtils.w(TAG, "upload attachment failed: " + result);
				throwIfTokenInvalid(result.getCode());
				return ;
			} else {
				CommentQueryResponse comments = result.getData();
				if(comments != null && !comments.getComments().isEmpty()){
					for(CommentQueryResponse.Comment comment : comments.getComments()){
						long commentServerId = comment.getCommentId();
						Comment dbComment = Comment.restoreCommentWithServerId(mContext, String.valueOf(commentServerId));
						if(dbComment == null){
							//insert a new comment
							dbComment = new Comment();
							dbComment.commentServerId = comment.getCommentId();
							dbComment.taskServerId = comment.getTaskId();
							dbComment.content = comment.getContent();
							dbComment.authorId = comment.getAuthorId();
							dbComment.createTime = comment.getCreateTime();
							dbComment.type = comment.getType();
							
							// The local id is parsed from the first path segment of the returned
							// URI. If that segment is not a number, the error is printed and mId
							// keeps its earlier value.
							Uri uri = dbComment.save(mContext, Comment.CONTENT_URI);
							try {
								dbComment.mId = Long.valueOf(uri.getPathSegments().get(0));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}else{
							//update 
							dbComment.commentServerId = comment.getCommentId();
							dbComment.taskServerId = comment.getTaskId();
							dbComment.content = comment.getContent();
							dbComment.authorId = comment.getAuthorId();
							dbComment.createTime = comment.getCreateTime();
							dbComment.type = comment.getType();
							dbComment.update(mContext, dbComment.toContentValues());
						}
						//download comment files
						downloadCommentFiles(comment, dbComment.mId);
					}
					// Incremental downloads mark the task unread when it gained comments. First
					// downloads, and downloads right after this account's own upload, do not.
					if(!firstDownload){
						Task.setUnreadMark(mContext, taskId,  1);
					}
				} 
			}
		} else {
			LogUtils.e(TAG, "query comments failed");
		}
		return;
	}


	
	
	/**
	 * Works in two phases. First, rows in state 1 are deleted on the server, and each is removed
	 * locally once the server accepts. Then rows without a server id are uploaded as octet-stream
	 * files and store the server's id, url, type, name, tag and user id. The upload phase skips
	 * rows whose task is gone, whose path is empty or missing on disk, or whose task belongs to
	 * another account. A non-OK reply stops the remaining uploads.
	 */
	private void uploadAttachment() throws TokenInvalidException {
		//get token
		String token = getUserToken(mContext);
		if(TextUtils.isEmpty(token)){
			return;
		}
		//delete the  deleted file first
		Cursor cursor = mContext.getContentResolver().query(Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION, "state=1", null, null);
		if(cursor != null){
			try {
			while(cursor.moveToNext()){
				Attachment attachment = new Attachment();
				attachment.restore(cursor);
				Task task = Task.restoreContentWithId(mContext, attachment.taskID);
				Result<AttachmentDeleteResponse> result = mSyncProx.deleteAttachment(token, task.mServerId, attachment.serverId);
				if(result != null && result.getCode() == UserService.RESPONSE_OK_CODE){
					attachment.delete(mContext);
				}
			}
			} finally {
				cursor.close();
			}
		}
		
		
		String owner = mUser.mServerId;
		if (TextUtils.isEmpty(owner)) {
			LogUtils.w(TAG, "Local account shouldn't upload attachment!");
			return;
		}	
		cursor = mContext.getContentResolver().query(Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION, "server_id is NULL" , null, null);
		if (cursor != null) {
			try {
				while(cursor.moveToNext()) {
					Attachment attachment = new Attachment();
					attachment.restore(cursor);
					Task task = Task.restoreContentWithId(mContext, attachment.taskID);
					if (task == null || TextUtils.isEmpty(attachment.path)) {
						continue;
					}
					File file = new File(attachment.path);
					if(!file.exists()){
						LogUtils.w(TAG, "The attachment is missing while uploading: " + attachment);
						continue ;
					}
					if(!owner.equalsIgnoreCase(task.mOwner)){
						LogUtils.w(TAG, "attachment " + attachment.mId + " is not belong to me!");
						continue ;
					}
					// The second argument is sent as an empty string, and the file type is
					// converted through CommonUtil.toServerFileType.
					Result<AttachmentInfo> result = mSyncProx.uploadAttachment(token, "", new TypedFile("application/octet-stream", file), new TypedString(CommonUtil.toServerFileType(attachment.type)));
					if (result != null) {
						if (result.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
							LogUtils.w(TAG, "upload attachment failed: " + result);
							throwIfTokenInvalid(result.getCode());
							return ;
						} else {
							AttachmentInfo info = result.getData();
							ContentValues values = new ContentValues();
							values.put("server_id", info.getAttachmentId());
							values.put("url", info.getUrl());
							values.put("type", info.getType());
							values.put("name", info.getName());
							values.put("tag", info.getTag());
							values.put("user_id", info.getUserId());
							attachment.update(mContext, values);
						}
					} else {
						LogUtils.e(TAG, "upload attachment error");
					}
				}				
			} catch (SQLiteException e) {
				LogUtils.w(TAG, e.getMessage());		
			} finally {
				cursor.close();
			}			
		}
	}
	
	/**
	 * Pushes each relation with a pending sync flag through UserService.updateRelation, one
	 * asynchronous call per relation. The callbacks may run after the cursor is closed, so each
	 * captures its own final Relation. Success clears sync_flag, a non-OK code goes to
	 * CommonUtil.doError, and transport failures are only logged.
	 */
	private void uploadRelation()
	{
		//get token
		String token = getUserToken(mContext);
		if(TextUtils.isEmpty(token)){
			return;
		}
		Cursor c = null;
		try {
			String condition = "sync_flag > 0 and owner_id=" + mUser.mServerId;
			c = mContext.getContentResolver().query(Relation.CONTENT_URI, Relation.CONTENT_PROJECTION, condition, null, null);
			
			if (c == null || c.getCount() == 0) {
				return;
			}
			while (c.moveToNext()) {
				final Relation relation = new Relation();
				relation.restore(c);
				Map<String, Object> paramerters = new HashMap<String, Object>();
				paramerters.put("token", token);
				CommonUtil.buildHttpCommonParameters(mContext, paramerters);
				UserService.getInstance(mContext).updateRelation(paramerters, relation.mFriendId, relation.mNoteName, new Callback<Result<RelationUpdateResponse>>() {
					@Override
					public void success(Result<RelationUpdateResponse> relationResult, Response response) {
						if (relationResult.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
							LogUtils.w(TAG, "uploadRelation failed: " + String.valueOf(relation));
							CommonUtil.doError(mContext, mUser.mServerId, relationResult.getCode());
						} else {
							ContentValues values = new ContentValues();
							values.put("sync_flag", 0);
							relation.update(mContext, values);
						}
					}
					@Override
					public void failure(RetrofitError error) {
						LogUtils.e(TAG, error != null ? error.toString() : "uploadRelation error");
					}
				});
			}
		}catch(Exception e)
		{
			LogUtils.e(TAG, "uploadRelation error: " + e);
		}finally{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Pulls changed tasks with their comments, then fetches queued attachments, then syncs
	 * relations and their users' info.
	 */
	private void downloadSync() throws TokenInvalidException {
		LogUtils.w(TAG, "downloadSync");
		downloadTask();
		downLoadAttachment();
		//download relation
		syncRelationAndSyncRelationUsers(mContext);
	}
	
	/**
	 * Only conference tasks have their subtasks handled here. Each returned subtask goes through
	 * handleOneTaskChg as a non-first download. Then local subtasks of this parent whose server
	 * ids are not in the list are deleted. An empty or missing list returns early and deletes
	 * nothing.
	 */
	private void syncSubtasks(TaskSyncInfo parent) {
		if (Task.TaskType.valueOf(parent.getType()) != Task.TaskType.TASK_TYPE_CONFERENCE) {
			return;
		}
		
		List<TaskSyncInfo> subtasks = parent.getSubtasks();
		if (subtasks == null || subtasks.isEmpty()) {
			return;
			
		}
		
		List<String> serverIds = Lists.newArrayList();
		for (TaskSyncInfo t : subtasks) {
			serverIds.add(String.valueOf(t.getTaskId()));
			handleOneTaskChg(t, false);
		}
		
		Task.deleteSubTaskNotInServerIds(mContext, String.valueOf(parent.getTaskId()), serverIds);
	}

	/**
	 * Turns one server task into a save or update action queued on ActionManager. An existing
	 * local row, found by server id, keeps its local id and unread mark, and its alarms are reset
	 * only when the reminders changed. A new task gets its alarm once the save action succeeds and
	 * may add a recent contact. When isFirstDownload is false, new tasks are marked unread.
	 */
	private void handleOneTaskChg(TaskSyncInfo taskSyncInfo, boolean isFirstDownload) {
		final Task task = new Task();
		task.mType = Task.TaskType.valueOf(taskSyncInfo.getType());
		task.mServerId = String.valueOf(taskSyncInfo.getTaskId());
		task.mContent = taskSyncInfo.getContent();
		task.setTitle(taskSyncInfo.getTitle());
		task.mCreator = taskSyncInfo.getCreator();
		task.mRepeat = taskSyncInfo.getRepeat();
		task.mRemindTime = taskSyncInfo.getReminderTime();
		task.mCreateTime = taskSyncInfo.getUpdateTime();
		task.mVersion = taskSyncInfo.getVersion();
		task.mOwner = mUser.mServerId;
		task.mEndTime = taskSyncInfo.getEndTime();
		task.mEmergency = taskSyncInfo.getEmergency();
		task.mCalendarType = taskSyncInfo.getCalendarType();
		task.mCompleteTime = taskSyncInfo.getCompleteTime();
		task.mNotifyType = taskSyncInfo.getNotifyType();
		task.mSyncFlag = Task.SYNC_NORMAL;
		task.mParentId = taskSyncInfo.getParentId();
		
		// A sub-conference gets the local id of its parent, looked up by the parent's server id,
		// when that parent is already stored.
		if (task.mType == Task.TaskType.TASK_TYPE_SUB_CONFERENCE) {
			Task parent = Task.restoreContentWithParentId(mContext, String.valueOf(task.mParentId));

			if (parent != null && parent.mId != -1) {
				task.mLocalParentId = parent.mId;
			}
		}

        // A conference's subtasks are applied before the conference itself is queued.
        if(task.mType == Task.TaskType.TASK_TYPE_CONFERENCE){
        	syncSubtasks(taskSyncInfo);
        }

		task.mAttachmentCount = taskSyncInfo.getAttachmentCount();
		// Extra reminder times are kept only when non-zero, so 0 and 900 give the list [900].
		long remindTime2 = taskSyncInfo.getReminderTime2();
		long remindTime3 = taskSyncInfo.getReminderTime3();

		task.mReminderTimes = Lists.newArrayList();
		if (remindTime2 != 0)
			task.mReminderTimes.add(remindTime2);
		if (remindTime3 != 0)
			task.mReminderTimes.add(remindTime3);

		Task t = Task.restoreContentWithServerId(mContext, task.mServerId);

		int status = taskSyncInfo.getStatus();
		boolean newTask = false;
		// Status merge with an existing row. A normal status from the server wins. A locally
		// archived row stays archived when the server says archived or done. Anything else becomes
		// done, so a local normal row with server archived becomes done.
		if (t != null) {
			task.mId = t.mId;

			if (status == Task.STATUS_NORMAL) {
				task.mStatus = status;
			} else if ((status == Task.STATUS_ARCHIVED || status == Task.STATUS_DONE) && t.mStatus == Task.STATUS_ARCHIVED) {
				task.mStatus = Task.STATUS_ARCHIVED;
			} else {
				task.mStatus = Task.STATUS_DONE;
			}
		} else {
			task.mStatus = status;
			newTask = true;
		}
		
		task.mLastUpdateTime = taskSyncInfo.getUpdateTime();
		//如果不是第一次下载，更新为有更新
		if (!isFirstDownload) {
			task.mUnreadMark = 1;
		}
		List<AttachmentInfo> attachmentInfos = taskSyncInfo.getAttachments();
		ArrayList<Attachment> attList = new ArrayList<Attachment>();
		// Attachments of care tasks get status 2 and all others get 0. downLoadAttachment picks up
		// rows whose state is 2.
		final boolean shouldDownloadAttachment = task.mType == Task.TaskType.TASK_TYPE_CARE;
		if(attachmentInfos != null && !attachmentInfos.isEmpty()){
			Attachment item = null;
			for(AttachmentInfo itemInfo : attachmentInfos){
				item = new Attachment();
				item.name = itemInfo.getName();
				item.url = itemInfo.getUrl();
				item.taskID = task.mId;
				item.type = itemInfo.getType();
				item.size = itemInfo.getSize();
				item.status = shouldDownloadAttachment ? 2 : 0;
				item.serverId = itemInfo.getAttachmentId();
				attList.add(item);
			}
		}
	
		task.mAttachments = attList;

		task.mSyncFlag = Task.SYNC_NORMAL;

		List<TaskUser> taskUsers = taskSyncInfo.getTaskUsers();
		task.mTaskUser = taskUsers;

		// add other user task info id to recent contact local db
		if (newTask && taskUsers != null && taskUsers.size() > 0) {
			// The recent contact is the first task user, or the creator when that first user is
			// the current account. It is added only for tasks that are new on this device.
			String currentUser = MailPrefs.get(mContext).getLatestUserServerID();
			String anotherUser = taskUsers.get(0).mUserId;

			if (anotherUser.equalsIgnoreCase(currentUser)) {
				anotherUser = taskSyncInfo.getCreator();
			}

			ToDoSharedPreference.getInstance(mContext).addRecentContact(anotherUser);
		}

		ActionManager.UserAction action;
		// A stored row whose mId is -1 is treated like no stored row, so the task is saved as new.
		if (t == null || t.mId == -1) {
			action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_TASK_SAVE, task, -1, "",
					new ActionManager.ActionCallback() {
						@Override
						public void onActionStatus(
								ActionManager.UserAction action, int code) {
						}
						@Override
						public void onActionFailed(
								ActionManager.UserAction action) {
						}
						@Override
						public void onActionSuccess(
								ActionManager.UserAction action) {
							NotificationUtils.setAlarmService(mContext, task);
						}
						@Override
						public void onActionProgress(
								ActionManager.UserAction action, int progress) {
						}
					});
		} else {
			task.mId = t.mId;
			// For existing tasks the stored unread mark wins, so isFirstDownload only affects new
			// tasks.
			task.mUnreadMark = t.mUnreadMark;
			// Changed reminders cancel the stored task's alarms and set the new ones. Unchanged
			// reminders keep the local end and complete times instead of the server's.
			if(!CommonUtil.sameReminder(task, t)){
				NotificationUtils.cancelAlarmService(mContext, t);
				NotificationUtils.setAlarmService(mContext, task);
			}else{
				task.mEndTime = t.mEndTime;
				task.mCompleteTime = t.mCompleteTime;
			}
			action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_TASK_UPDATE, task, -1, "", null);
		}

		ActionManager manager = ActionManager.getInstance(SyncService.this);
		manager.put2FUAQ(action);

	}

	/**
	 * Codes 80003 to 80010 inclusive raise TokenInvalidException. 80003 and 80010 throw; 80002 and
	 * 80011 do not.
	 */
	private void throwIfTokenInvalid(int errCode) throws TokenInvalidException {
		if (errCode >= 80003 && errCode <= 80010)
			throw new TokenInvalidException(errCode);
	}
	
	/**
	 * Fetches the given tasks by server id. Valid tasks are applied as first downloads, so they
	 * get no unread marks, along with their newer comments. Invalid ones are deleted locally.
	 * Creators' info is requested, and the last-update watermark is left untouched.
	 */
	private boolean downloadTask(String serverIds) throws TokenInvalidException {
		boolean result = true;

		// get token
		String token = getUserToken(mContext);

		// Only a null token counts as missing here, so an empty token still sends a query.
		if (token == null){
			result = false;
		}else{
			Map<String, Object> paramerters = new HashMap<String, Object>();
			paramerters.clear();
			paramerters.put("token", token);
			Result<ArrayList<TaskSyncInfo>> queryResult = mSyncProx.query(paramerters, serverIds);
			if (queryResult == null) {
				LogUtils.e(TAG, "downloadTask error");
				result = false;
			} else if (queryResult.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
				Log.e(TAG, "downloadTask error:" + queryResult);
				throwIfTokenInvalid(queryResult.getCode());
				return false;
			} else {
				if (queryResult.getData() != null) {
					ArrayList<TaskSyncInfo> taskSyncInfo = queryResult.getData();
					List<Long> invalidServerIds = new ArrayList<Long>();
					Set<String> user_sids = new HashSet<String>();
					if(taskSyncInfo != null){
						for (TaskSyncInfo info : taskSyncInfo) {
							if (info.getInvalid() != 1) {
								handleOneTaskChg(info, true);
								// immediately download all comments
								long lastCommmentUpdateTime = Comment.getLastSyncTimeWithTaskServerId(mContext, String.valueOf(info.getTaskId()));
								downloadComments(info.getTaskId(), lastCommmentUpdateTime, 1, true);
								user_sids.add(info.getCreator());
							}
							else {
								invalidServerIds.add(info.getTaskId());
							}
						}
						// update all users' info
						UserService.getInstance(mContext).getUsersInfo(new ArrayList<String>(user_sids));
					}
					if (!invalidServerIds.isEmpty()) {
						String ids = Joiner.on(",").skipNulls().join(invalidServerIds);
						Task.deleteByTaskServerIds(mContext, ids);
					}
				}
			}
		}
		return result;
		
	}

	/**
	 * Incremental download since the account's stored watermark. A watermark of 0 means the first
	 * pull, so tasks and comments are applied without unread marks. The watermark then advances to
	 * the newest update time among valid tasks: replies at 1000, 1500 and 1200 move it to 1500.
	 */
	private boolean downloadTask() throws TokenInvalidException {
		boolean result = true;

		// get token
		String token = getUserToken(mContext);

		if (token == null){
			result = false;
		}else{
			MailPrefs prefs = MailPrefs.get(mContext);
			// The watermark is read for the preferences' latest user id, the same id
			// onStartCommand used to load mUser.
			long lastUpdateTime = prefs.getLastUpdateTime(prefs.getLatestUserServerID());

			Map<String, Object> paramerters = new HashMap<String, Object>();
			paramerters.clear();
			paramerters.put("token", token);
			paramerters.put("timestamp", lastUpdateTime);

			Result<ArrayList<TaskSyncInfo>> queryResult = mSyncProx.query(paramerters, null);
			if (queryResult == null) {
				LogUtils.e(TAG, "downloadTask error");
				result = false;
			} else if (queryResult.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
				Log.e(TAG, "downloadTask error:" + queryResult);
				throwIfTokenInvalid(queryResult.getCode());
				return false;
			} else {
				if (queryResult.getData() != null) {
					ArrayList<TaskSyncInfo> taskSyncInfo = queryResult.getData();
					List<Long> serverIds = new ArrayList<Long>();
					Set<String> user_sids = new HashSet<String>();
					long updateTime = 0 ;
					if(taskSyncInfo != null){
						for (TaskSyncInfo info : taskSyncInfo) {
							if (info.getInvalid() != 1) {
								updateTime = Math.max(updateTime, info.getUpdateTime());
								//第一次拉取，不提示
								handleOneTaskChg(info, lastUpdateTime == 0);
								// immediately download all comments
								long lastCommmentUpdateTime = Comment.getLastSyncTimeWithTaskServerId(mContext, String.valueOf(info.getTaskId()));
								downloadComments(info.getTaskId(), lastCommmentUpdateTime, 1, lastUpdateTime == 0);
								user_sids.add(info.getCreator());
							}
							else {
								serverIds.add(info.getTaskId());
							}
						}
						// update all users' info
						UserService.getInstance(mContext).getUsersInfo(new ArrayList<String>(user_sids));
					}
					if (!serverIds.isEmpty()) {
						String ids = Joiner.on(",").skipNulls().join(serverIds);
						Task.deleteByTaskServerIds(mContext, ids);
					}

					setLastUpdateTime(updateTime);
				}
			}
		}
		return result;
	}

	/**
	 * Fetches attachments in state 2. When there is no token, tasks whose creator equals the
	 * package name have their attachments fetched by url through DownloadFileTask. All others are
	 * streamed from the server with the token into a new file in the external cache dir. Each
	 * success stores state 0 and the new path.
	 */
	private void downLoadAttachment() {
		String token = getUserToken(mContext);
		Cursor cursor = mContext.getContentResolver().query(Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION, "state = ?", new String[]{String.valueOf(2)}, null);
		if(cursor != null){
			try{
				while(cursor.moveToNext()){
					final Attachment a = new Attachment();
					a.restore(cursor);
					Task task = Task.restoreContentWithId(mContext, a.taskID);
					if(task == null){
						LogUtils.w(TAG, "attachment: " + a.mId + "'s task " + a.taskID + " is missing");
						continue;
					}
					if(token == null && task.mCreator.equalsIgnoreCase(mContext.getPackageName())){
						new DownloadFileTask(mContext, new Callback<File>() {
							@Override
							public void failure(RetrofitError retrofitError) {
							}

							@Override
							public void success(File file, Response response) {
								a.status = 0;
								ContentValues values = new ContentValues();
								values.put("state", 0);
								values.put("path", file.getAbsolutePath());
								a.update(mContext, values);		
							}
						}).execute(new URL(a.url));
					}else{
						// Without a token, the first row not handled through DownloadFileTask ends
						// the method. The remaining rows wait for a later run.
						if(token == null){
							LogUtils.d(TAG, "downloadAttachment invalid token!");
							return ;
						}
						InputStream input = null;
						OutputStream output = null;
						try {
							File file = Utility.createUniqueFile(mContext.getExternalCacheDir(), a.name);
							input = mSyncProx.downloadAttachment(token, task.mServerId, a.serverId);
							output = new BufferedOutputStream(new FileOutputStream(file));
							byte[] data = new byte[16 * 1024];
							int bytesRead;
							int total = 0;
							final long assumeSize = a.size;
							// total counts the bytes actually read and then replaces a.size on the
							// object.
							while ((bytesRead = input.read(data, 0, data.length)) >= 0) {
								total += bytesRead;
								output.write(data, 0, bytesRead);
							}
							input.close();
							output.close();
							a.size = total;
							a.status = 0;
							ContentValues values = new ContentValues();
							values.put("state", 0);
							values.put("path", file.getAbsolutePath());
							a.update(mContext, values);				
						} catch (IOException e) {
							e.printStackTrace();
						}finally{
							if(input != null){
								input.close();
							}
							if(output != null){
								output.close();
							}						
						}
					}				
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor != null){
					cursor.close();
				}
			}
		}
	}
	
	/**
	 * Deletes state 1 attachments on the server, then locally. A non-OK reply stops after a token
	 * check. TokenInvalidException propagates, while other exceptions are printed. If any row was
	 * deleted, the finally block runs a task download, even while an exception is leaving.
	 */
	private void deleteAttachments() throws TokenInvalidException{
		String token = getUserToken(mContext);
		if(token == null){
			LogUtils.d(TAG, "downloadAttachment invalid token!");
			return ;
		}
		Cursor cursor = mContext.getContentResolver().query(Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION, "state = ?", new String[]{String.valueOf(1)}, null);
		boolean bRefresh = false;
		if(cursor != null){
			try{
				while(cursor.moveToNext()){
					Attachment a = new Attachment();
					a.restore(cursor);
					Task task = Task.restoreContentWithId(mContext, a.taskID);	
					Result<AttachmentDeleteResponse> result = mSyncProx.deleteAttachment(token, task.mServerId, a.serverId);
					if (result != null) {
						if (UserService.RESPONSE_OK_CODE.intValue() != result.getCode().intValue())
						{
							LogUtils.w(TAG, "downloadAttachments error: " + result);
							throwIfTokenInvalid(result.getCode());
							return;
						}
						else
						{
							a.delete(mContext);
							bRefresh = true;
						}
					}
				}
			}catch(TokenInvalidException e){
				throw e;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor != null){					
					cursor.close();
				}
				if(bRefresh){
					downloadTask();
				}
			}
		}
	}
	
	/**
	 * Incremental holiday pull since the stored sync time; rows are inserted or updated by server
	 * id. The device clock becomes the new sync time only when at least one holiday arrived. An
	 * empty reply returns false and keeps the old time.
	 */
	private boolean getHolidays(){
		long syncTime = ToDoSharedPreference.getInstance(mContext).getHolidaySyncTime();
		Result<HolidayInfo[]> holidayResult = mSyncProx.getHolidays(syncTime, "");
		if(holidayResult == null || holidayResult.getCode() != UserService.RESPONSE_OK_CODE){
			return false;
		}
		
		final HolidayInfo[] holidayInfos = holidayResult.getData();
		if(holidayInfos == null || holidayInfos.length <= 0){
			return false;
		}
		
		for(final HolidayInfo info : holidayInfos){
			Holiday holiday = Holiday.restoreContentWithServerId(mContext, info.id);
			if(holiday == null){				
				holiday = new Holiday();
				holiday.mContent = info.content;
				holiday.mInvalid = info.invalid;
				holiday.mLocation = info.location;
				holiday.mName = info.name;
				holiday.mServerId = info.id;
				holiday.mTime = info.time;
				holiday.mUpdateTime = info.updateTime;
				holiday.mVersion = info.version;
				holiday.mState = info.state;
				holiday.saveOrUpdate(mContext);	
			}else{
				ContentValues values = new ContentValues();
				values.put("content", info.content);
				values.put("invalid", info.invalid);
				values.put("location", info.location);
				values.put("name", info.name);
				values.put("server_id", info.id);
				values.put("time", info.time);
				values.put("update_time", info.updateTime);
				values.put("version", info.version);
				values.put("state", info.state);
				holiday.update(mContext, values);
			}			
		}
		ToDoSharedPreference.getInstance(mContext).setHolidaySyncTime(System.currentTimeMillis());
		return true;
	}

	/**
	 * With MSG_DOWNLOAD_SYNC and a non-empty key, it stores the sync key on the user; any other
	 * msg queues a task update. The calls in uploadTasks pass 0, so they always queue the task.
	 */
	private void updateLocalDb(Task task, String syncKey, int msg) {
		if (msg == MSG_DOWNLOAD_SYNC) {
			if (!TextUtils.isEmpty(syncKey)) {
				mUser.mSyncKey = syncKey;
				mUser.saveOrUpdate(mContext);
			}
		} else {
			ActionManager.UserAction action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_TASK_UPDATE, task, -1, "", null);
			ActionManager manager = ActionManager.getInstance(this);
			manager.put2FUAQ(action);
		}
	}
	
	/**
	 * Pulls relations changed since the user's relation version. A non-zero code, missing data, a
	 * null list or a negative version returns null and stores nothing. Entries with invalid 1 are
	 * deleted in one batch, and the others are upserted by owner and friend id. The new version is
	 * saved through a queued user update, and the full list is returned, invalid entries included.
	 */
	public static List<RelationInfo.InnerRelation> syncRelations(SyncServiceProxy proxy,final Context context,final User user) 
	{
		Result<RelationInfo> resultRelation = proxy.getRelations(user.mToken, user.mRelationVersion);
		if (resultRelation == null || resultRelation.getCode().intValue() != 0 || resultRelation.getData() == null) {
			return null;
		} else {
			RelationInfo relationInfo = resultRelation.getData();
			long relationVersion = relationInfo.getRelation_version();
			List<RelationInfo.InnerRelation> innerRelations = relationInfo.getInnerRelation();
			if (innerRelations == null || relationVersion < 0) {
				return null;
			} 
			List<Long> deleteIds = new ArrayList<Long>();
			for (RelationInfo.InnerRelation relation : innerRelations) {
				if (relation.invalid == 1) {
					deleteIds.add(Long.valueOf(relation.id));
					continue;
				}
				// last save the infos
				Relation r = Relation.restoreRelationWithUserIDAndFriendID(context, user.mServerId, String.valueOf(relation.getId()));
				if(r==null)
				{
					Relation rl=new Relation();
					rl.mGroupId=relation.getGroup_id();
					rl.mNoteName=relation.getNote_name();
					rl.mFriendId=relation.getId();
					// The owner id is parsed from the user's server id, which must be numeric.
					rl.mOwnerId=Long.valueOf(user.mServerId);
					rl.saveOrUpdate(context,rl.toContentValues());
				}
				else
				{
					r.mGroupId=relation.getGroup_id();
					r.mNoteName=relation.getNote_name();
					r.mFriendId=relation.getId();
					r.saveOrUpdate(context,r.toContentValues());
				}
			}
			if (deleteIds.size() > 0) {
				Relation.deleteRelation(context, user.mServerId, deleteIds);
			}
			// update to sync relation version
			ContentValues values = new ContentValues();
			values.put("relation_version", relationVersion);
			values.put("_id", user.mId);
			ActionManager.UserAction action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_USER_UPDATE, values, -1, "", null);
			ActionManager.getInstance(context).put2FUAQ(action);
			return innerRelations;
		}
		
	}
	/**
	 * Reconciles the device phone book with the local phone table on a new thread, then optionally
	 * syncs relations and resolves phone numbers to server user ids. Each valid mobile number is
	 * normalised first. Numbers unknown locally, or stored without a server id, go into the lookup
	 * map. Numbers whose name is unchanged only get their time refreshed; the rest get both name
	 * and time.
	 */
	public static void importTelephoneBook(final Context context,final boolean getUserInfo){
		new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				if(context == null){
					return ;
				}
				//处理本地的相关手机号的更新操作
				ContactInfoHelper.ContactInfoListHolder localPBPhone = ContactInfoHelper.getLocalContacts(context);
				Map<String, String> phones2FetchUserInfos = new HashMap<String, String>();
				Map<String, String> phones2UpdateInfo = new HashMap<String, String>();
                List<String> phonesTime2Update=new LinkedList<String>();				
                final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                Cursor cur=context.getContentResolver().query(uri, null, null, null,"display_name ASC "); 
                // Every row touched in this pass gets newTime, so removeBefore(newTime) drops
                // numbers that have left the phone book.
                final long newTime = System.currentTimeMillis();
				if(null != cur){					
					while (cur.moveToNext()) {
						if(cur.getString(cur.getColumnIndex(
			                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")){
		                    final String number = cur.getString(cur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		                    final String pbName=cur.getString(cur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		                    if(CommonUtil.isValidMobile(number)){
		                        final String validMobileNumber = CommonUtil.extractPhone(number);
								// A number stored as "Ann" with no server id and still listed as
								// "Ann" is both looked up and given a time-only update. A new
								// number is looked up and stored with name and time.
								if(!localPBPhone.mInfoMap.containsKey(validMobileNumber) ||  TextUtils.isEmpty(localPBPhone.mInfoMap.get(validMobileNumber).mServerId)){
										phones2FetchUserInfos.put(validMobileNumber, pbName);

								}
								if(localPBPhone.mInfoMap.containsKey(validMobileNumber) && CommonUtil.stringEqual(pbName, localPBPhone.mInfoMap.get(validMobileNumber).mPBName)){
								    // only modify time
								    phonesTime2Update.add(validMobileNumber);
								}else{
								    // modify new name and time
								    phones2UpdateInfo.put(validMobileNumber, pbName);
								}
		                    }
						}
					}
					cur.close();
					//update the local phone book records
					// new name and time
					LocalPhoneInfoHelper.syncPbInfos(context, phones2UpdateInfo, newTime);
					// only modify time
					LocalPhoneInfoHelper.syncPbInfos(context, phonesTime2Update, newTime);
					 //deleted name,
					LocalPhoneInfoHelper.removeBefore(context,newTime);
					
				}
				//利用服务器获取相关的用户信息
				SyncServiceProxy proxy = new SyncServiceProxy(context, Config.getHost(context));
				// Without a stored user that has a token, only the local phone table is updated.
				User user = User.restoreContentWithServerId(context, MailPrefs.get(context).getLatestUserServerID());
				if(user != null && !TextUtils.isEmpty(user.mToken)){
					if(getUserInfo){
						//同步亲友的相关信息
						List<RelationInfo.InnerRelation> relations = syncRelations(proxy, context,user);
						if (relations != null){
							UserHelper.UserListHolder localUsers = UserHelper.getLocalUsers(context);
							List<String> usersNeedFetch = new LinkedList<String>();
							for (RelationInfo.InnerRelation r : relations) {
								// Relation users already stored locally are skipped, and the rest
								// are fetched in one call.
								if (!localUsers.mInfoMap.containsKey(r.id)) {
									usersNeedFetch.add(String.valueOf(r.id));
								}
							}
							if (!usersNeedFetch.isEmpty()) {
								UserService.getInstance(context).getUsersInfo(usersNeedFetch);
							}

						} else {
							LogUtils.e(TAG, "syncRelations error");
						}
					}
					//look up the server user ids of the phone numbers
					if(getUserInfo){
						// The numbers are sent as a Gson JSON array. The reply maps each phone to
						// a server user id, which is used both to fetch those users and to store
						// each server id.
						Result<Map<String, String>> result = proxy.fetchUserIDByPhoneNumbers(user.mToken, new Gson().toJson(phones2FetchUserInfos.keySet()));
						if(result != null && result.getCode().intValue() == 0){
							final Map<String, String> remotePhonesFromServer = result.getData();
							//reset the serverID
							if(remotePhonesFromServer != null && !remotePhonesFromServer.isEmpty()){
								UserService.getInstance(context).getUsersInfo(new ArrayList<String>(result.getData().values()));
								//reset the updated
								for(String phone : remotePhonesFromServer.keySet()){
									LocalPhoneInfoHelper.updateServerId(context, phone, remotePhonesFromServer.get(phone));
								}
							}
						}
					}
				}			
			}
		}, "thread-import-local_pb").start();
	}
	
	/**
	 * There are two phases, to sync the relation, and then get the user's infos.
	 * @param mContext
	 */
	private static void syncRelationAndSyncRelationUsers(final Context mContext) {

		// Uses its own proxy and reloads the user from preferences, so it does not depend on
		// mUser. Relation ids missing from UserCache are fetched in one getUsersInfo call, made
		// even when the list is empty.
		SyncServiceProxy proxy = new SyncServiceProxy(mContext, Config.getHost(mContext));
		User user = User.restoreContentWithServerId(mContext, MailPrefs.get(mContext).getLatestUserServerID());
		if(user != null && !TextUtils.isEmpty(user.mToken)) {
			List<RelationInfo.InnerRelation> relations = syncRelations(proxy, mContext,user);
			if (relations != null) {
				ArrayList<String> ids = new ArrayList<String>();
				for (RelationInfo.InnerRelation info : relations) {
					User u = UserCache.getInstance().getUser(mContext, String.valueOf(info.getId()));
					if (u == null) {
						ids.add(String.valueOf(info.getId()));
					}
				}
				UserService.getInstance(mContext).getUsersInfo(ids);

			}
		}	
	}
	
	/**
	 * Queries nearby users on a new thread. The token is null when no user id is stored. A null
	 * reply or non-zero code calls onFail, and success passes the data to onSuccess. A thrown
	 * exception is printed and neither callback runs. Callbacks run on this background thread.
	 */
	public static void getUsersNearBy(final Context mContext, final double lon, final double lat, final String cursor, final String type, final GetUsersNearByCallback callback){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					SyncServiceProxy proxy = new SyncServiceProxy(mContext, Config.getHost(mContext));
					String userSid = MailPrefs.get(mContext).getLatestUserServerID();
					String token = null;
					
					if (!TextUtils.isEmpty(userSid)) {
						User user = User.restoreContentWithServerId(mContext, userSid);
						token = user.mToken;
					}
					
					Result<NearByUserInfo> infos = proxy.getUsersNearBy(token, lon, lat, "", cursor, type, userSid);
					if(infos == null || infos.getCode().intValue() != 0){
						if(callback != null){
							callback.onFail();
						}
						return ;
					}
					if(callback != null){
						callback.onSuccess(infos.getData());
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}			
		}).start();
	}
	
	/**
	 * Fetches preset texts for care tasks on a new thread. They are stored in preferences only for
	 * code 0 with a non-null list.
	 */
	public static void pullCareTaskPresetContents(final Context context){
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					SyncServiceProxy proxy = new SyncServiceProxy(context, Config.getHost(context));
					Result<ArrayList<String>> result = proxy.pullCareTaskPresetContents();
					if (result == null || result.getCode().intValue() != 0) {
						return;
					} else {
						ArrayList<String> contents = result.getData();
						if (contents != null) {
							ToDoSharedPreference.getInstance(context).setCareTaskPresetContents(contents);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();
	}
	
	//插入本地铃声
	public static void importLocalSound(final Context context) {
		// Copies sounds from queryLocalSounds into the Sound table on a new thread. Sounds whose
		// url is already a key of the database map are skipped, so repeated runs add no
		// duplicates.
		new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                if (context == null) {
                    return;
                }
                // 本地的所有铃声
                SoundProvider.SoundInfoListHolder localSounds = SoundProvider.getLocalDBSounds(context);
                // 获取数据库里所有铃声（系统，本地）
                ArrayList<Sound> sysSounds = SoundProvider.queryLocalSounds(context);
                if(null != sysSounds && sysSounds.size() > 0){
                	for (Sound sound : sysSounds) {
        				if (!localSounds.mInfoMap.containsKey(sound.mUrl)){
        					sound.save(context, Sound.CONTENT_URI);
        				}
        			}
                }               
            }
        },"thread-import-local-sound").start();
	}
	/**
	 * Result callback for getUsersNearBy; either method is called on its worker thread.
	 */
	public interface GetUsersNearByCallback{
		public void onSuccess(NearByUserInfo infos);
		public void onFail();
	}
}
