/*
 * Hosts the task detail container fragment together with a voice recorder overlay made of a shade
 * view and a TaskVoiceRecorderView. On create, text shared through ACTION_SEND is copied into the
 * "task_content" extra. The intent extras, plus any saved state, then become the fragment's
 * arguments. Touch events and back presses go to the fragment first. The fragment's saved-state
 * bundle is merged into outState so that it comes back as arguments on recreation. The overlay
 * turns the root background white while it is shown and restores title_bg_color when it is hidden.
 * In chat mode, the shade and recorder are lifted above the chat bottom bar, and that bar's
 * press-to-speak button drives recording.
 */
package com.velberia.lighting.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.controller.RecorderController;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.fragment.TaskDetailContainerFragment;
import com.velberia.lighting.ui.view.TaskVoiceRecorderView;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;

import java.util.List;

/**
 * Acts as the click listener, as the RecordViewCallback that fragments use to open the recorder,
 * and as the recorder's own RecordUiCallback for show and hide events.
 */
public class TaskDetailActivity extends BaseActivity implements View.OnClickListener , RecordViewCallback, TaskVoiceRecorderView.RecordUiCallback{

	private static final String TAG = "TaskDetailActivity";
    
	/**
	 * Stays null until showTaskDetailFragment runs, which is why onSaveInstanceState,
	 * dispatchTouchEvent and onBackPressed check it before use.
	 */
	private TaskDetailContainerFragment mTaskDetailFragment = null;

    private TaskVoiceRecorderView mRecorderView;

    private View mShade;

    private AlphaAnimation mDismissAnimation;
    
    private AlphaAnimation mShowAnimation;
    
    /**
     * Set only by the chat branch of onShowRecordView and cleared by the task branches;
     * onShowRecorderView reads it to decide whether to reapply the bottom margins.
     */
    private View mChatViewBottomBar;
    
    private View mRoot;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_detail_chat_activity);
		mRoot = findViewById(R.id.root);
		
		// Calling equalsIgnoreCase on the constant means a null intent action simply yields false.
		if (Intent.ACTION_SEND.equalsIgnoreCase(getIntent().getAction())) {
			final String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			if (!TextUtils.isEmpty(sharedText)) {
				// The shared text must be written into the intent before showTaskDetailFragment on
				// the next lines copies the extras into the fragment arguments.
				getIntent().putExtra("task_content", sharedText);
			}
		}

		// The recorder views and animations are assigned here, before the fragment is attached, so
		// that the callbacks and onBackPressed find them non-null.
		initRecordView();
		showTaskDetailFragment(savedInstanceState);
		KSOStat.onEventHappened("LIGHTING_BASIC_ALL_TASK",MailPrefs.get(this).getLatestUserServerID());
	}

	/**
	 * Shows the task detail fragment.
	 */
	private void showTaskDetailFragment(Bundle savedInstanceState) {
		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction transaction = manager.beginTransaction();

		// A fresh fragment is created on every call, including recreation; replace swaps out
		// whatever currently sits in R.id.detail_fragment.
		mTaskDetailFragment = new TaskDetailContainerFragment();

		final Bundle arguments;
		if (getIntent().getExtras() != null) {
			arguments = getIntent().getExtras();
		} else {
			arguments = new Bundle();
		}
		// putAll runs after the extras are copied, so a saved key overrides an intent extra of the
		// same name; for example, a saved "task_content" wins over the shared text.
		if (savedInstanceState != null) {
			arguments.putAll(savedInstanceState);
		}

		mTaskDetailFragment.setArguments(arguments);
		transaction.replace(R.id.detail_fragment, mTaskDetailFragment, "TaskDetailContainer");
		// commitAllowingStateLoss lets the commit go through even after the state has been saved,
		// at the cost that this transaction may not be restored.
		transaction.commitAllowingStateLoss();
	}
    
    private View mRecordAnimationLayout;
    private ImageView mFailedView;
    private View mLongPressForSpeaking;
    private ImageView mRightWave;
    private ImageView mLeftWave;
    private ImageView mStarter;
    private TextView mSubTitle;
    private TextView mTitle;
    private TextView mCancel;
    private TextView mCountDown;
    private View mMicrophoneContainer;
    private View mPrompt;

	private void initRecordView() {
        mShade = findViewById(R.id.shade_layout);
        // Both animations target mShade; the show animation is started in onShowRecordView and the
        // dismiss animation in onBackPressed.
        mDismissAnimation = UiUtilities.createDismissAnimation(mShade);
        mShowAnimation = UiUtilities.createShowAnimation(mShade);
        mRecorderView = (TaskVoiceRecorderView)findViewById(R.id.common_task_recorder_view);
        initAttachmentView();
        // Binds with RECORD_TYPE_NO and no button at first; onShowRecordView rebinds with
        // RECORD_TYPE_MP3 once a mode is known.
        mRecorderView.bindRecord(null, null, RecorderController.RECORD_TYPE_NO);
    }
    
    private void initAttachmentView(){
        mTitle = (TextView) findViewById(R.id.title);
        mSubTitle = (TextView) findViewById(R.id.speech_subtitle);
        mCancel = (TextView)findViewById(R.id.recording_hint);
        mCountDown = (TextView)findViewById(R.id.countdown);
        mFailedView = (ImageView) findViewById(R.id.failed_view);
        mMicrophoneContainer = findViewById(R.id.microphone_container);
        mLongPressForSpeaking = findViewById(R.id.long_press_for_record);
        mStarter = (ImageView) findViewById(R.id.add_new_task);
        mPrompt = findViewById(R.id.prompt);
        mRecordAnimationLayout = findViewById(R.id.recording_animation);
        mLeftWave = (ImageView) findViewById(R.id.wave_left);
        mRightWave = (ImageView) findViewById(R.id.wave_right);
        
        // Sets the starting visibility of the recording panel: microphone, cancel hint and
        // long-press prompt visible, while title, failure icon and prompt stay hidden or gone.
        mMicrophoneContainer.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mSubTitle.setVisibility(View.GONE);
        mCancel.setVisibility(View.VISIBLE);
        mFailedView.setVisibility(View.INVISIBLE);
        mLongPressForSpeaking.setVisibility(View.VISIBLE);
        mPrompt.setVisibility(View.INVISIBLE);
    }
    
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTaskDetailFragment != null) {
			// Whatever state the fragment supplies is flattened into the activity's outState, and
			// showTaskDetailFragment merges it back into the new fragment's arguments.
			final Bundle args = mTaskDetailFragment
					.getSavedInstanceState();
			if (args != null) {
				outState.putAll(args);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the fragment reports that it consumed the event, normal dispatch is skipped and
		// true is returned.
		if (mTaskDetailFragment == null
				|| !mTaskDetailFragment.dispatchTouchEvent(ev)) {
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}
	
    @Override
    public void onBackPressed() {
        // While the recorder is showing, back only closes it, restores the background and fades
        // the shade, and the activity stays open.
        if (mRecorderView.isShowing()) {
            mRecorderView.hide();
            mRoot.setBackgroundResource(R.drawable.title_bg_color);
            mShade.startAnimation(mDismissAnimation);
            return;
        }
        // Otherwise the fragment gets the back press, and default handling runs only when the
        // fragment is absent or returns false.
        if (mTaskDetailFragment == null
                || !mTaskDetailFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void back(View v) {
        // Only hides the soft keyboard; it does not navigate.
        CommonUtil.hideKeyboard(this);
    }

	public void onShowRecordView() {
	    mShade.setVisibility(View.VISIBLE);
        mShade.startAnimation(mShowAnimation);
        mRecorderView.show();
        mRoot.setBackgroundColor(mContext.getResources().getColor(R.color.white));
	}
	
	@Override
	public void setRecordEndCallback(TaskVoiceRecorderView.TaskVoiceRecorderCallback callback){
        mRecorderView.setCallback(callback);
	}

	@Override
	public void onCreateRecordView(View view) {
	    // Every state currently falls to the default branch, so nothing happens here.
	    switch (MainViewState.getInstance().getState()) {
        default:
            break;
        }
	}

	@Override
	public void onShowRecordView(View view) {
	    // The global MainViewState mode decides between the full-screen recorder with its own
	    // button and the chat layout driven by the bottom bar's button.
	    switch (MainViewState.getInstance().getState()) {
        case MainViewState.MODE_COMMON_TASK:
        case MainViewState.MODE_CARE_TASK:
            // Clearing the bar keeps onShowRecorderView from reapplying chat margins in task
            // modes.
            mChatViewBottomBar = null;
            onShowRecordView();
            
            FrameLayout.LayoutParams shadeParams = (FrameLayout.LayoutParams) mShade.getLayoutParams();
            // Zero margins undo any bottom margin left over from an earlier chat-mode show.
            shadeParams.setMargins(0,0,0,0);
            mShade.setLayoutParams(shadeParams);
            
            mRecorderView.setRecordUiCallback(this);
            FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams)mRecorderView.getLayoutParams();
            containerParams.setMargins(0,0,0,0);
            mRecorderView.setLayoutParams(containerParams);
            mRecorderView.bindRecord(null, null, RecorderController.RECORD_TYPE_MP3);
            // In task modes the recorder shows its own record button, because no external button
            // is bound.
            mRecorderView.showRecordButton();
        
            break;
        case MainViewState.MODE_CHAT:
            // Place the shade and recorder above the chat bottom bar
            if (view != null) {                                                    
                mChatViewBottomBar = view;
                
                FrameLayout.LayoutParams shadeParams1 = (FrameLayout.LayoutParams) mShade.getLayoutParams();
                // Example: with a bottom bar 120 px tall, the shade and recorder both end 120 px
                // above the bottom, so the bar stays visible and usable; a null view leaves the
                // layout untouched.
                shadeParams1.setMargins(0,0,0,view.getHeight());
                mShade.setLayoutParams(shadeParams1);
                
                mRecorderView.setRecordUiCallback(this);
                FrameLayout.LayoutParams containerParams1 =(FrameLayout.LayoutParams)mRecorderView.getLayoutParams();
                containerParams1.setMargins(0,0,0,view.getHeight());
                mRecorderView.setLayoutParams(containerParams1);
                
                // The recorder's own button is hidden, and recording is driven by the bar's
                // btn_press_to_speak button instead.
                mRecorderView.hideRecordButton();
                mRecorderView.bindRecord((Button) view.findViewById(R.id.btn_press_to_speak), null, RecorderController.RECORD_TYPE_MP3);
            }
            
            break;
        default:
            break;
        }
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Propagate onActivityResult to child fragments
        FragmentManager fm = getSupportFragmentManager();
        // getFragments may return null, and entries in the list may be null, hence both checks;
        // only fragments registered directly with this manager receive the result.
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

	@Override
	public void onShowRecorderView() {
        // Unlike onShowRecordView, this only makes the shade visible without animation, and it
        // reapplies the chat margins from the bar's current height when a bar is set.
        mShade.setVisibility(View.VISIBLE);
        mRoot.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        if (mChatViewBottomBar != null) {
            FrameLayout.LayoutParams shadeParams = (FrameLayout.LayoutParams) mShade.getLayoutParams();
            shadeParams.setMargins(0,0,0,mChatViewBottomBar.getHeight());
            mShade.setLayoutParams(shadeParams);
            
            FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams)mRecorderView.getLayoutParams();
            containerParams.setMargins(0,0,0,mChatViewBottomBar.getHeight());
            mRecorderView.setLayoutParams(containerParams);
        }
	}

	@Override
	public void onHideRecorderView() {
        // Reverses onShowRecorderView by restoring the title background and removing the shade
        // from layout.
        mRoot.setBackgroundResource(R.drawable.title_bg_color);
        mShade.setVisibility(View.GONE);
	}
}
