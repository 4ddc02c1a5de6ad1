/*
 * Builds a Task from text shared into the app and the current user, then lets fragments edit and
 * share it through the TaskShareActivityController interface. The share fragment and the
 * date-picker fragment take turns in the same R.id.root container, and both reach the one mTask
 * through getTask. A reminder time reported by the picker is written into the task's remind and
 * end times.
 */
package com.velberia.lighting.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.velberia.lighting.R;
import com.velberia.lighting.controller.TaskShareActivityController;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.fragment.TaskShareDatePickerFragment;
import com.velberia.lighting.ui.fragment.TaskShareFragment;
import com.velberia.lighting.utils.CommonUtil;

public class TaskShareDialogActivity extends FragmentActivity implements TaskShareActivityController{
    private static final String TAG = "TaskShareDialogActivity";

    private TaskShareFragment mTaskShareFragment = null;
    private TaskShareDatePickerFragment mTaskShareDatePickerFragment = null;
    
    public static final String TASK_REMIND_TIME = "task_remind_time";
    
    /**
     * A single Task instance is created with the activity and handed out by getTask, so edits made
     * by either fragment land on the same object.
     */
    private Task mTask = new Task();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        initTask();
        showTaskShareFragment();
    }
    
    public void initTask(){
        String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // When the shared text is empty, the task's content keeps whatever default Task provides.
        if (!TextUtils.isEmpty(sharedText)) {
            mTask.mContent = sharedText;
        }
        String userId = MailPrefs.get(this).getLatestUserServerID();
        // Owner and creator are both set to the latest signed-in user's server ID.
        mTask.mOwner = userId;
        mTask.mCreator = userId;
    }

    @Override
    public void showTaskShareFragment() {
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        
        mTaskShareFragment = new TaskShareFragment();
        mTaskShareFragment.setController(this);
        transaction.replace(R.id.root, mTaskShareFragment, "TaskShareFragment");
        transaction.commitAllowingStateLoss();
    }
    
    @Override
    public void showTaskShareDatePickerFragment() {
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        
        mTaskShareDatePickerFragment = new TaskShareDatePickerFragment();
        mTaskShareDatePickerFragment.setController(this);
        // Replaces the share fragment without adding to the back stack, so a back press is handled
        // by the activity rather than returning to the share fragment.
        transaction.replace(R.id.root, mTaskShareDatePickerFragment, "TaskShareDatePickerFragment");
        transaction.commitAllowingStateLoss();
    }
    
    @Override
    public void onRemindTimeChange(Long remindTime){
        // A non-null time sets both remind and end time to the same value, and null clears both to
        // 0L.
        if (remindTime != null) {
            mTask.mRemindTime = remindTime;
            mTask.mEndTime = remindTime;
        } else {
            mTask.mRemindTime = 0L;
            mTask.mEndTime = 0L;
        }
    }
    
    @Override
    public Task getTask(){
        return mTask;
    }

    public void back(View v) {
        CommonUtil.hideKeyboard(this);
    }
}
