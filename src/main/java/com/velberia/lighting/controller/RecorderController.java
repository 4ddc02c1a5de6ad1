/*
 * Drives a press-to-talk voice recorder and plays back the last recording. A touch down on the
 * button starts recording. Lifting the finger ends the recording, or cancels it if the finger is
 * above the button, and moves update the hints when cancelling is enabled. The chosen
 * VoiceRecorder reports start, stop, length and errors through a Handler, which forwards them to
 * the RecorderCallBack and ends the recording at the maximum length. With no recorder, start and
 * end only notify the callback. Tapping the microphone area plays the saved file, reusing the
 * chronometer and the wave animation.
 */
package com.velberia.lighting.controller;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.lighting.R;
import com.velberia.lighting.utils.AMRVoiceRecorder;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.MP3VoiceRecorder;
import com.velberia.lighting.utils.speech.VoiceRecorder;

import java.io.File;

public class RecorderController{
	private Context mContext;
	private View mRootView;
	private Button mPressToTalkButton;
	private VoiceRecorder mVoiceRecorder = null;
	private Chronometer mRecordLength;
	/**
	 * Holds the length returned by stopRecoding for the last accepted recording; it stays 0 when
	 * the recording was too short, failed or was cancelled.
	 */
	private int mRecordVoiceLength = 0;
	/**
	 * Set when recording starts and cleared by cancelRecording, so after a rejected recording the
	 * playback click finds no file at the empty path.
	 */
	private String mRecordFilePath = "";
	private ImageView mMicrophone, mLeftWave, mRightWave;
	private TextView mRecordingHint;
	private View mContainerLayout;
	private View mRecordAnimationLayout;
	private MediaPlayer mMediaPlayer;
	private static String RECORD_FILE_TAG = "todo_void_record_file";

	private boolean mCanCancelRecording = false;

	/**
	 * A value of 0 turns either bound off: no positive length is below a minimum of 0, and the
	 * maximum is checked only when it is positive.
	 */
	private int mMinimunVoiceLength = 0;
	private int mMaximumVoiceLength = 0;
	private ValueAnimator mRecordingAnimation;

	private int mHoldActionRes = R.string.record_string_talk;
	private int mReleaseActionRes = R.string.record_string_send;
	private RecorderController.RecorderCallBack mCallBack;
	private PowerManager.WakeLock wakeLock;

	public static int RECORD_TYPE_AMR = 0;
	public static int RECORD_TYPE_MP3 = 1;
	public static int RECORD_TYPE_NO = 2;
	private int mRecordType;

	/**
	 * Created without a looper argument, so it is bound to the thread that constructs the
	 * controller, and recorder messages are handled there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case VoiceRecorder.MSG_REC_STARTED:
				if (mCallBack != null) {
					mCallBack.onRecordStarted();
				}
				break;
			case VoiceRecorder.MSG_REC_STOPPED:
				if (mCallBack != null) {
					mCallBack.onRecordEnded();
				}
				break;
			case VoiceRecorder.MSG_REC_LENGTH:
				setRecordLengthText(msg.arg1);
				// For example, with a maximum of 60, the length message whose arg1 reaches 60 ends
				// the recording and shows a toast.
				if (mMaximumVoiceLength > 0 && msg.arg1 >= mMaximumVoiceLength) {
					endRecording();
					CommonUtil.showToast(mContext, R.string.record_max_length);
				}
				break;
			// Any other message code counts as an error: a running recording is discarded before
			// the callback is told.
			default:
				if (mVoiceRecorder != null && mVoiceRecorder.isRecording()) {
					mVoiceRecorder.discardRecording();
				}
				if (mCallBack != null) {
					mCallBack.onRecordError();
				}
				break;
			}
		}

	};

	public RecorderController(final Context context, final View rootView,
			Button pressToTalkButton,
			RecorderController.RecorderCallBack mCallBack, int recordType) {
		this.mContext = context;
		this.mRootView = rootView;
		this.mCallBack = mCallBack;
		this.mPressToTalkButton = pressToTalkButton;
		// Any other type, including RECORD_TYPE_NO, leaves mVoiceRecorder null, and every
		// recording step then only updates the UI and calls the callback.
		if (recordType == RECORD_TYPE_MP3) {
			mVoiceRecorder = new MP3VoiceRecorder(mHandler);
		} else if (recordType == RECORD_TYPE_AMR) {
			mVoiceRecorder = new AMRVoiceRecorder(mHandler);
		}
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Acquired in startRecording and released on lift, on cancel or in onDestroy, keeping the
		// screen dimly lit while recording.
		this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"Lighting");

		initView();

	}

	public void resetRecorder() {
		mRecordVoiceLength = 0;
		resetRecordLengthText();
		mRecordFilePath = "";
	}

	public int getRecordVoiceLength() {
		return mRecordVoiceLength;
	}

	public String getRecordVoiceFilePath() {
		return mRecordFilePath;
	}

	public void setCanCancelRecording(boolean canCancelRecording) {
		this.mCanCancelRecording = canCancelRecording;
	}

	public void setRecordTextResource(int holdRes, int releaseRes) {
		mHoldActionRes = holdRes;
		mReleaseActionRes = releaseRes;
		this.mPressToTalkButton.setText(recordStringNormal());
	}

	public void setMinimunVoiceLength(int minimunVoiceLength) {
		this.mMinimunVoiceLength = minimunVoiceLength;
	}

	public void setMaximumVoiceLength(int maximumVoiceLength) {
		this.mMaximumVoiceLength = maximumVoiceLength;
	}

	/**
	 * The UI switches to recording state, other players are paused and the wake lock is taken
	 * before the recorder starts and returns its output path. Without a recorder, onRecordStarted
	 * is called directly here; otherwise it arrives later through the handler's started message.
	 */
	public void startRecording() {
		mMicrophone.setBackgroundResource(R.drawable.record_sound_prs);
		mRecordVoiceLength = 0;
		setRecordLengthText(0);
		mRecordLength
				.setTextColor(mContext.getResources()
						.getColor(R.color.yellow_text_color));
		mPressToTalkButton.setPressed(true);

		startRecordingAnimation();
		CommonUtil.pauseOtherPlayer(mContext);

		wakeLock.acquire();
		if (mVoiceRecorder != null) {
			mRecordFilePath = mVoiceRecorder.startRecording(mContext,
					RECORD_FILE_TAG);
		}
		if (mCanCancelRecording) {
			mRecordingHint.setText(mContext.getString(R.string.move_up_to_cancel));
			mRecordingHint.setBackgroundColor(Color.TRANSPARENT);
		}
		if (mVoiceRecorder == null && mCallBack != null) {
			mCallBack.onRecordStarted();
		}
	}

	/**
	 * Checks the length returned by stopRecoding. A positive length below the minimum, a length of
	 * 0 or less, or an exception each cancels the recording with a toast; only an accepted length
	 * is stored. With a minimum of 3, for example, a length of 2 is cancelled and 5 is kept.
	 */
	public void endRecording() {
		mMicrophone.setBackgroundResource(R.drawable.record_sound_nor);
		mRecordLength.setTextColor(mContext.getResources().getColor(
				R.color.assist_color));
		mPressToTalkButton.setPressed(false);

		stopRecordingAnimation();
		CommonUtil.pauseOtherPlayer(mContext);
		if (mVoiceRecorder == null && mCallBack != null) {
			mCallBack.onRecordEnded();
		} else {
			if (mVoiceRecorder != null && mVoiceRecorder.isRecording()) {
				try {
					final int length = mVoiceRecorder.stopRecoding();
					if (length > 0) {
						if (length < mMinimunVoiceLength) {
							cancelRecording();
							CommonUtil
									.showToast(mContext,
											R.string.voice_length_too_short);
						} else {
							mRecordVoiceLength = length;
						}
					} else {
						Toast.makeText(mContext, R.string.The_recording_time_is_too_short, Toast.LENGTH_SHORT)
								.show();
						cancelRecording();
					}

				} catch (Exception e) {
					e.printStackTrace();
					cancelRecording();
					Toast.makeText(mContext, R.string.send_failure_please, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Resets length, path and chronometer text before calling the callback, so the getters return
	 * 0 and "" afterwards.
	 */
	public void cancelRecording() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (mVoiceRecorder != null) {
			mVoiceRecorder.discardRecording();
		}
		mPressToTalkButton.setPressed(false);
		resetRecorder();
		stopRecordingAnimation();
		if (mCallBack != null) {
			mCallBack.onRecordCanceled();
		}
	}

	public void onDestroy() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private void initView() {
		if (mPressToTalkButton != null) {
			mPressToTalkButton.setOnTouchListener(new PressToSpeakListener());
		}

		mPressToTalkButton.setText(recordStringNormal());
		mRecordLength = (Chronometer) findViewById(R.id.voice_duration);
		mMicrophone = (ImageView) findViewById(R.id.microphone);
		mContainerLayout = findViewById(R.id.microphone_layout);
		mRecordAnimationLayout = findViewById(R.id.recording_animation);
		mLeftWave = (ImageView) findViewById(R.id.wave_left);
		mRightWave = (ImageView) findViewById(R.id.wave_right);
		mRecordingHint = (TextView) findViewById(R.id.recording_hint);
		// Playback runs only while a recorder exists and is idle and the stored path names an
		// existing file. The chronometer then counts up from now, and the wave animation runs
		// until playback completes or fails.
		mContainerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mVoiceRecorder != null && !mVoiceRecorder.isRecording()) {
					String filePath = RecorderController.this
							.getRecordVoiceFilePath();
					File file = new File(filePath);
					if (file.exists()) {

						createMediaPlayer();
						CommonUtil.startPlayVoice(mMediaPlayer, filePath,
								mContext);

						mRecordLength.setBase(SystemClock.elapsedRealtime());
						mRecordLength.start();
						startRecordingAnimation();
					}

				}
			}
		});
	}

	private void startRecordingAnimation() {
		mRecordAnimationLayout.setVisibility(View.VISIBLE);
		// Posted so it runs after layout, when mRightWave has a measured width; any running
		// animator is cancelled first so that only one drives the waves.
		mRightWave.post(new Runnable() {

			@Override
			public void run() {
				if (mRecordingAnimation != null) {
					mRecordingAnimation.cancel();
				}
				// The value runs from 0 to the wave width every 500 ms and restarts without end.
				// With both waves 40 px wide, a value of 20 puts the right wave 20 px right of its
				// place and the left wave 20 px left of its place.
				mRecordingAnimation = ValueAnimator.ofInt(0,
						mRightWave.getWidth());

				mRecordingAnimation
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

							@Override
							public void onAnimationUpdate(
									ValueAnimator animation) {
								Integer value = (Integer) animation
										.getAnimatedValue();
								mRightWave.setTranslationX(value);
								mLeftWave
										.setTranslationX(-mLeftWave.getWidth()
												+ value);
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

	private void stopRecordingAnimation() {
		if (mRecordingAnimation != null) {
			mRecordingAnimation.cancel();
		}
		mRecordAnimationLayout.setVisibility(View.GONE);
	}

	/**
	 * Stops the chronometer and restores the stored length, so after playback the label shows the
	 * recording's length again.
	 */
	private void resetRecordLengthText() {
		if (mRecordLength != null) {
			mRecordLength.stop();
			setRecordLengthText(mRecordVoiceLength);
		}
	}

	private void setRecordLengthText(int length) {
		if (mRecordLength != null) {
			mRecordLength.setText(CommonUtil.getLengthFromSeconds(length));
		}
	}

	private View findViewById(int id) {
		return mRootView.findViewById(id);
	}

	private void createMediaPlayer() {
		// An older player is stopped and released before a new one replaces it.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						resetRecordLengthText();
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
						stopRecordingAnimation();
					}
				});
		mMediaPlayer
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						resetRecordLengthText();
						mp.release();
						mMediaPlayer = null;
						stopRecordingAnimation();
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call the completion listener; the player is released here instead.
						return true;
					}
				});
	}

	/**
	 * The format strings take one %s. mHoldActionRes fills the idle label; mReleaseActionRes fills
	 * the pressed label and both hints.
	 */
	private String recordStringNormal() {
		String string = mContext.getString(R.string.record_string_hold_to);
		return String.format(string, mContext.getString(mHoldActionRes));
	}

	private String recordStringPressed() {
		String string = mContext.getString(R.string.record_string_Release_to);
		return String.format(string, mContext.getString(mReleaseActionRes));
	}

	private String recordHintStringNormal() {
		String string = mContext.getString(R.string.record_hint_move_finger_to);
		return String.format(string, mContext.getString(mReleaseActionRes));
	}

	private String recordHintStringMoveUp() {
		String string = mContext
				.getString(R.string.record_hint_release_finger_to);
		return String.format(string, mContext.getString(mReleaseActionRes));
	}

	class PressToSpeakListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Storage is required only when a real recorder exists. Without it the callback
				// hears a cancel, but the touch is still consumed, so the rest of the gesture
				// keeps arriving.
				if (mVoiceRecorder != null && !CommonUtil.isExitsSdcard()) {
					Toast.makeText(mContext, R.string.Send_voice_need_sdcard_support, Toast.LENGTH_SHORT).show();
					if (mCallBack != null) {
						mCallBack.onRecordCanceled();
					}
					break;
				}
				try {
					startRecording();
				} catch (Exception e) {
					e.printStackTrace();
					cancelRecording();
					Toast.makeText(mContext, R.string.recoding_fail,
							Toast.LENGTH_SHORT).show();
					// Returning false after a failed start stops the rest of this gesture from
					// reaching the listener.
					return false;
				}
				mRecordingHint.setVisibility(View.VISIBLE);
				mRecordingHint.setText(mContext
						.getString(R.string.move_up_to_cancel));
				mRecordingHint.setBackgroundColor(Color.TRANSPARENT);
				mPressToTalkButton.setText(recordStringPressed());
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				// A negative y means the finger is above the button's top edge, which cancels
				// instead of sending.
				if (event.getY() < 0) {
					cancelRecording();
				} else {
					endRecording();
				}

				mRecordingHint.setVisibility(View.INVISIBLE);
				mPressToTalkButton.setText(recordStringNormal());
				break;
			case MotionEvent.ACTION_MOVE: {
				if (!mCanCancelRecording) {
					break;
				}
				if (event.getY() < 0) {
					mRecordingHint.setText(recordHintStringMoveUp());
					mRecordingHint
							.setBackgroundResource(R.drawable.recording_text_hint_bg);
					mPressToTalkButton.setText(recordHintStringMoveUp());
				} else {
					mRecordingHint.setText(recordHintStringNormal());
					mRecordingHint.setBackgroundColor(Color.TRANSPARENT);
					mPressToTalkButton.setText(recordStringPressed());
				}
				break;
			}
			// Any other action, such as a second pointer going down, cancels the recording and
			// gives up the gesture.
			default:
				cancelRecording();
				return false;
			}
			return true;
		}
	}

	/**
	 * With a recorder, started and ended come from handler messages; without one, startRecording
	 * and endRecording call them directly.
	 */
	public interface RecorderCallBack {
		void onRecordStarted();

		void onRecordEnded();

		void onRecordCanceled();

		void onRecordError();
	}
}
