/*
 * Shows a task reminder as a full-width dialog at the bottom of the screen, over the lock screen,
 * and plays the chosen reminder sound while the activity is in the foreground. onCreate builds and
 * shows the dialog first, then initView reads the launching intent's extras into its views and
 * wires its buttons. For care tasks, initView also sets a title naming the creator and finds the
 * task's first voice attachment. If that voice file is not on the device, a cursor loader watches
 * the attachment rows and supplies the path once a sync writes it. One MediaPlayer plays both the
 * ring sound (started in onResume, stopped in onPause) and the voice note, and onDestroy releases
 * it.
 */
package com.velberia.lighting.notification;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.Sound;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.model.SoundProvider;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.view.CustomChronometer;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;

import java.io.File;
import java.util.List;

/**
 * 本类用于处理在屏幕上显示提醒
 */
public class ReminderActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Holds every view of the reminder. It is created and shown in initDialog, and any dismissal
     * finishes the activity.
     */
    private Dialog mPopTaskDlg;
    
    private Context mContext;

    /**
     * Copied from the intent in initView before any loader starts, because onCreateLoader uses it
     * as the taskId in its attachment query.
     */
    private long mTaskId;
    /**
     * Played in onResume. It is the default sound from preferences unless the intent's sound_id
     * names a sound that SoundProvider confirms exists.
     */
    private Sound mSound;

    private TextView mTitleTextView;
    private TextView mCareTitleView;
    private TextView mContentTextview;
    private View mCloseButton;
    private View mFinishButton;
    private View mDeferButton;
    private View mVoiceLayout;
    /**
     * Stays empty until a local voice file is found or onLoadFinished supplies a path. While it is
     * empty, tapping the voice layout only shows a toast.
     */
    private String mVoicePath;
    /**
     * Shows the voice length while idle and the elapsed time while the voice plays.
     */
    private CustomChronometer mTime;
    private View mRecordAnimationLayout;
    private View mRightWave;
    private View mLeftWave;
    /**
     * Only one animator is kept, and each new start cancels the previous one first.
     */
    private ValueAnimator mRecordingAnimation;
    
    /**
     * Set on the first tap that tries to play. Together with isPlaying, it picks the stop branch
     * of the voice click handler.
     */
    private boolean mVoicePlayed = false;

    private View iIKnowButton;

    /**
     * Is -1 when the intent lacks "reminder_time". It is passed to markDone with the task id.
     */
    private long mRemindTime;

    /**
     * The delay handed to NotificationUtils.deferAlarm by the defer button.
     */
    private final int DEFER_TIME = NotificationUtils.FIFTEEN_MINUTES;
    /**
     * Shared by the ring sound and voice playback. Starting the voice stops and resets whatever
     * the player was doing, including the ring.
     */
    MediaPlayer mediaplayer;
    
    private final int VOICE_LOADER_ID = 666;
    /**
     * Becomes true only when startDownloadAtt starts the loader, so onDestroy destroys a loader
     * only if one was started.
     */
    private boolean mVoiceNeedLoad = false;
    
    /**
     * Replaced in initView by the intent's "type" value, which defaults to the common type.
     */
    private Task.TaskType mTaskType = Task.TaskType.TASK_TYPE_COMMON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the reminder appear above the keyguard and wake the screen when it
        // opens.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Requested before any content is added, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mediaplayer = new MediaPlayer();
        mContext = this;
        // Must run before initView, because initView looks up every view inside the dialog's
        // content.
        initDialog();
        initView();
    }

    private void initView() {
        mContentTextview = (TextView) mPopTaskDlg.findViewById(R.id.content);
        mTitleTextView = (TextView) mPopTaskDlg.findViewById(R.id.reminder_title);
        mCareTitleView = (TextView) mPopTaskDlg.findViewById(R.id.care_reminder_title);
        mCloseButton = mPopTaskDlg.findViewById(R.id.close);
        mFinishButton = mPopTaskDlg.findViewById(R.id.finish_button);
        mDeferButton = mPopTaskDlg.findViewById(R.id.defer_button);
        iIKnowButton = mPopTaskDlg.findViewById(R.id.iKnow_button);
        mVoiceLayout = mPopTaskDlg.findViewById(R.id.voice_layout);
        mRecordAnimationLayout = mPopTaskDlg.findViewById(R.id.recording_animation);
        mRightWave = mPopTaskDlg.findViewById(R.id.wave_right);
        mLeftWave = mPopTaskDlg.findViewById(R.id.wave_left);
        mTime = (CustomChronometer) mPopTaskDlg.findViewById(R.id.timer);
        mTime.setImportantFormat("%s\"");
       	
        Intent intent = getIntent();
        final String content = intent.getStringExtra("content");
        // Is -1 when the intent has no id. That value still reaches the loader query and the
        // button callbacks.
        final long taskID = intent.getLongExtra("_id", -1);
        mRemindTime = intent.getLongExtra("reminder_time", -1);
        mTaskId = taskID;
        String repeatStr = intent.getStringExtra("repeat");
        
        mTaskType = Task.TaskType.valueOf(intent.getIntExtra("type", Task.TaskType.TASK_TYPE_COMMON.value()));
        // The title is set only when a repeat string is present and recognised; otherwise the
        // layout's own title text remains.
        if(!TextUtils.isEmpty(repeatStr)){
        	RepeatModel repeatModel = RepeatModel.getEnum(repeatStr);
        	if(repeatModel != null){
        		switch (repeatModel) {
				case everyYear:
					mTitleTextView.setText(R.string.every_year_reminder_title);
					break;
				case everyDay:
					mTitleTextView.setText(R.string.every_day_reminder_title);
					break;
				case everyWorkDay:
					mTitleTextView.setText(R.string.every_workday_reminder_title);
					break;
				case everyWeek:
					mTitleTextView.setText(R.string.every_week_reminder_title);
					break;
				case everyMonth:
					mTitleTextView.setText(R.string.every_month_reminder_title);
					break;
				default:
					mTitleTextView.setText(R.string.no_loop_reminder_title);
					break;
				}
        		if(repeatModel != RepeatModel.no){
        			mFinishButton.setVisibility(View.GONE);
        			iIKnowButton.setVisibility(View.VISIBLE);
        		}
        	}
        }
        
        // For a care task, the repeat title is hidden and replaced by a title built from the
        // creator's nickname. The content is centred, and the first voice attachment is offered.
        if(mTaskType == Task.TaskType.TASK_TYPE_CARE){
        	mTitleTextView.setVisibility(View.GONE);
        	mCareTitleView.setVisibility(View.VISIBLE);
        	String creatorUserServerID = intent.getStringExtra("creator");
        	String title = mContext.getString(R.string.care_task_reminder_title);
        	if(!TextUtils.isEmpty(creatorUserServerID)){
        		User user = UserCache.getInstance().getUser(this,
        				creatorUserServerID);
        		// A creator with no local User row gets the plain care title, as no creator does.
        		title = user != null ? String.format(title, user.mNickName)
        				: mContext.getString(R.string.care_task);
        	}else{
        		title = mContext.getString(R.string.care_task);
        	}
        	mCareTitleView.setText(title);
        	mContentTextview.setGravity(Gravity.CENTER);
        	// Only the first attachment is used. With a usable path it is timed at once; otherwise
        	// startDownloadAtt fetches it, and the layout is shown either way.
        	List<Attachment> attList = Attachment.restoreAttachmentsWithTaskId(this, String.valueOf(taskID));
        	if(attList != null && attList.size() > 0){
        		Attachment att = attList.get(0);
        		if(att != null){
        			if(!TextUtils.isEmpty(att.path)){
        				if(new File(att.path).exists()){
        					mVoicePath = att.path;
        					setVoiceLength(mVoicePath);
        				}else{
        					//下载语音
        					startDownloadAtt(att);
        				}
        			}else{
        				//下载语音
        				startDownloadAtt(att);
        			}
        			mVoiceLayout.setVisibility(View.VISIBLE);
        		}else{
        			mVoiceLayout.setVisibility(View.GONE);
        		}
        	}else{
        		mVoiceLayout.setVisibility(View.GONE);
        	}
        	mVoiceLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mediaplayer == null){
						mediaplayer = new MediaPlayer();
					}
					// A tap while the voice is playing stops it, resets the player, stops the
					// animation and puts the voice length back in the timer.
					if(mVoicePlayed && mediaplayer.isPlaying()){
						mediaplayer.stop();
						mediaplayer.reset();
						mTime.stop();
						stopRecordingAnimation();
						setVoiceLength(mVoicePath);
					}else{
						// Otherwise any current playback, such as the ring sound, is stopped and
						// the player reset before the voice starts. For example, the first tap
						// during ringing silences the ring and plays the voice.
						if (mediaplayer.isPlaying()){
							mediaplayer.stop();
							mTime.stop();
						}
						mediaplayer.reset();
	        			mVoicePlayed = true;
	        			if(TextUtils.isEmpty(mVoicePath)){
	        				CommonUtil.showToast(mContext, R.string.Is_download_voice_click_later);
	        			}else{
	        				// 开始播放语音
	        				mTime.setBase(SystemClock.elapsedRealtime());
	        				mTime.start();
	        				startRecordingAnimation();
		        			mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        				@Override 
		        				public void onCompletion(MediaPlayer mp) {
		        					mTime.stop();
		        					stopRecordingAnimation();
		        				}
		        			});
		        			mediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		        				@Override
		        				public boolean onError(MediaPlayer mp, int what, int extra) {
		        					mTime.stop();
		        					stopRecordingAnimation();
		        					setVoiceLength(mVoicePath);
		        					// Returning false tells MediaPlayer the error was not handled,
		        					// so the completion listener also runs.
		        					return false;
		        				}
		        			});
		        			CommonUtil.startPlayVoice(mediaplayer, mVoicePath,mContext);
	        			}
					}
					
				}
			});
        }else{
        	mVoiceLayout.setVisibility(View.GONE);
        }
        mContentTextview.setText(content);
        // Close dismisses and finishes first, then schedules the task's next notification.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	KSOStat.onEventHappened("LIGHTING_BASIC_CLICK_DESKTOP_POPUP_WINDOW", MailPrefs.get(mContext).getLatestUserServerID());
                destroyDlgAndActivity();
        		NotificationUtils.setNextNotification(mContext, taskID);
            }
        });
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	KSOStat.onEventHappened("LIGHTING_BASIC_CLICK_DESKTOP_POPUP_WINDOW", MailPrefs.get(mContext).getLatestUserServerID());
                // Marking done runs asynchronously and can outlive this activity, which finishes
                // right after.
                markDone(taskID, mRemindTime);
                destroyDlgAndActivity();
            }
        });
        
        mDeferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	KSOStat.onEventHappened("LIGHTING_BASIC_CLICK_DESKTOP_POPUP_WINDOW", MailPrefs.get(mContext).getLatestUserServerID());
                // The task is reloaded from the database so the deferral works on its stored
                // state.
                Task task = Task.restoreContentWithId(mContext, taskID);
                NotificationUtils.deferAlarm(mContext, task, DEFER_TIME);
                CommonUtil.showToast(mContext, R.string.defer_toast);
                destroyDlgAndActivity();
            }
        });
        // Shown only for repeating tasks. Like close, it finishes and then schedules the next
        // notification, without logging an event.
        iIKnowButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		destroyDlgAndActivity();
        		NotificationUtils.setNextNotification(mContext, taskID);
        	}
        });
        long soundId = intent.getLongExtra("sound_id", -1);
        mSound = ToDoSharedPreference.getInstance(this).getDefaultSound(this);
    	// Only a positive sound_id is looked up. A missing or -1 extra keeps the default sound.
    	if(soundId > 0) {
    		Sound sound = Sound.restoreContentWithId(this, soundId);
    		if(SoundProvider.checkSoundExistance(this, sound)) {
    			mSound = sound;
    		} 
    	}
        // Logged once per creation, when the popup is first set up.
        KSOStat.onEventHappened("LIGHTING_BASIC_SHOW_DESKTOP_POPUP_WINDOW", MailPrefs.get(mContext).getLatestUserServerID());
    }
    
    /**
     * Starts a loader watching this task's attachment rows, so onLoadFinished receives the path
     * once a sync stores it. It then saves the attachment with its status changed and calls
     * CommonUtil.syncAttachment. Because initLoader reuses an existing loader with the same id, a
     * repeated call does not add a second loader.
     */
    private void startDownloadAtt(Attachment att){
    	mVoiceNeedLoad = true;
	    getLoaderManager().initLoader(VOICE_LOADER_ID, null, this);
	    att.status = 2;
		att.saveOrUpdate(this, att.toContentValues());
		CommonUtil.syncAttachment(this);
    }
    
    /**
     * Any exception from reading the length is caught and printed, and the timer keeps its
     * previous text.
     */
    private void setVoiceLength(String path){
    	try {
			mTime.setText(CommonUtil.getMusicLength(mContext, new File(path)) + "\"");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * The task id and reminder time become the two Long parameters of MarkDoneTask.
	 */
	private void markDone(long taskID, long remindTime) {
        MarkDoneTask task = new MarkDoneTask();
        task.setContext(this);
        task.execute(Long.valueOf(taskID), Long.valueOf(remindTime));
    }

    private void initDialog() {
        mPopTaskDlg = new Dialog(this, R.style.CustomPopupDialogStyle);
        // A touch outside dismisses the dialog, and the dismiss listener then finishes the
        // activity.
        mPopTaskDlg.setCanceledOnTouchOutside(true);
        // Acts only on the first back event of a press, so a held key does not repeat the close.
        // Returning false lets the dialog's default back handling run as well.
        mPopTaskDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    destroyDlgAndActivity();
                }
                return false;
            }
        });
        mPopTaskDlg.getWindow().setGravity(Gravity.BOTTOM);
        mPopTaskDlg.setContentView(R.layout.reminder_dialog);
        // After the dialog is shown, its window width is set to the display width so the bottom
        // popup spans the screen.
        mPopTaskDlg.show();
        
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = mPopTaskDlg.getWindow().getAttributes();
        lp.width = display.getWidth();
        mPopTaskDlg.getWindow().setAttributes(lp);
        
        // Ties the activity's lifetime to the dialog: however it is dismissed, the activity
        // finishes.
        mPopTaskDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ReminderActivity.this.finish();
            }
        });
    }
    
    /**
     * Handles a back key that reaches the activity rather than the dialog, again only on the first
     * event of a press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            destroyDlgAndActivity();
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * The work is posted to the right wave so it runs after layout, when getWidth returns a
     * measured width. The value runs from 0 to that width over 500 ms, linearly, restarting
     * forever. With a width of 100, a value of 40 places the right wave at 40 and the left wave at
     * -60 (its own width of 100 minus 40).
     */
    private void startRecordingAnimation(){
    	mRecordAnimationLayout.setVisibility(View.VISIBLE);
    	mRightWave.post(new Runnable() {
    		
    		@Override
    		public void run() {
    			if(mRecordingAnimation != null){
    				mRecordingAnimation.cancel();
    			}
    			mRecordingAnimation = new ValueAnimator();
    			mRecordingAnimation = ValueAnimator.ofInt(0, mRightWave.getWidth());
    			mRecordingAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    				
    				@Override
    				public void onAnimationUpdate(ValueAnimator animation) {
    					Integer value = (Integer) animation.getAnimatedValue();
    					mRightWave.setTranslationX(value);
    					mLeftWave.setTranslationX(-mLeftWave.getWidth() + value);
    				}
    			});
    			mRecordingAnimation.setInterpolator(new LinearInterpolator());
    			mRecordingAnimation.setDuration(500);
    			mRecordingAnimation.setTarget(mRightWave);
    			mRecordingAnimation.setRepeatMode(ValueAnimator.RESTART);
    			mRecordingAnimation.setRepeatCount(ValueAnimator.INFINITE);
    			mRecordingAnimation.start();
    		}
    	});
    	
    }
    
    /**
     * Can be called when no animation has started. It cancels the animator if there is one and
     * always hides the animation layout.
     */
    private void stopRecordingAnimation(){
    	if(mRecordingAnimation != null){
    		mRecordingAnimation.cancel();
    	}
    	mRecordAnimationLayout.setVisibility(View.GONE);
    }

    /**
     * Dismissing the dialog also triggers its listener's finish, so finish may run twice. Stopping
     * the ring here silences the sound before the activity leaves the screen.
     */
    private void destroyDlgAndActivity() {
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(null != mPopTaskDlg) {
            mPopTaskDlg.dismiss();
        }
        stopRing();
        this.finish();
    }

    /**
     * Stops the ring whenever the reminder leaves the foreground.
     */
    @Override
    protected void onPause() {
        stopRing();
        super.onPause();
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	CommonUtil.playSound(mediaplayer, mSound, this);
    }
    /**
     * Any exception from the player's state is caught and printed, so stopping never interrupts
     * closing.
     */
    private void stopRing(){
    	try {
			if (null != mediaplayer && mediaplayer.isPlaying()) {
			    mediaplayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Only care tasks that started a download have a voice loader to destroy. The player is
     * released after that.
     */
    @Override
    protected void onDestroy() {
    	if(mTaskType == Task.TaskType.TASK_TYPE_CARE){
    		if(mVoiceNeedLoad){
    			getLoaderManager().destroyLoader(VOICE_LOADER_ID);
    		}
    	}
    	if(mediaplayer != null){
    		mediaplayer.release();
    	}
    	super.onDestroy();
    }

    /**
     * Selects Attachment rows whose taskId equals mTaskId, with no sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	return new CursorLoader(this, Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION, "taskId= ? ",
		new String[] { String.valueOf(mTaskId) }, null);
    }

    /**
     * Only the first row is read. An empty path leaves mVoicePath unchanged, and the loader calls
     * this again whenever the rows change.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	if (data != null && data.getCount() != 0) {
            data.moveToFirst();
            // column 10 of the attachment projection holds the local path
            String path = data.getString(10);
			if(!TextUtils.isEmpty(path)){
				mVoicePath = path;
				setVoiceLength(path);
			}
        }
    }

    /**
     * Resets the given loader when its data is no longer valid.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	if(loader != null)
    		loader.reset();
    }
}
