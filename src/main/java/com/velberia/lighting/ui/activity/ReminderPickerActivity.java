/*
 * Lets the user pick a due time, reminder time, repeat mode and, for care-type tasks, a list of
 * reminder times for one task, and hands the edited task back to the calling screen. onCreate
 * takes the task from the intent extra or builds an empty default, then gives it to
 * TaskDetailSettingController, which owns the picker widgets. On "done", saveAction reads the
 * controller's values, copies any that differ into mTask, and marks the edit flag for each change.
 * closeActivity then returns the task with a "task_changed" flag as the result. cleanTime is a
 * shortcut, shown only for care tasks, that wipes all time fields and returns at once.
 */
package com.velberia.lighting.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velberia.lighting.R;
import com.velberia.lighting.controller.TaskDetailSettingController;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.mail.utils.LogUtils;

import java.util.List;

public class ReminderPickerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ReminderPickerActivity";

    /**
     * Extra key used both to receive the task and to return it in the result intent.
     */
    public static final String TASK_ITEM = "task_item";

    private TextView mSaveButton;

    private TextView mCleanTimeButton;

    private TextView mToolBarTitle;

    private Task mTask;

    private TaskDetailSettingController mSettingController;

    /**
     * Set once any field differs from the incoming task, and returned to the caller as
     * "task_changed".
     */
    private boolean mEdited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_remind_picker);
        mTask = (Task) getIntent().getParcelableExtra(TASK_ITEM);
        // With no task passed in, the defaults mean no reminder (-1), no repeat and a creation
        // time of now.
        if (null == mTask) {
            mTask = new Task();
            mTask.mRemindTime = -1L;
            mTask.mRepeat = RepeatModel.no.toString();
            mTask.mCreateTime = System.currentTimeMillis();
        }
        this.initView();
        // The controller is built after initView, so its views and the task are ready when it
        // reads them.
        mSettingController = new TaskDetailSettingController(findViewById(R.id.task_detail_layout),
                this, mTask);

    }

    private void initView() {
        mCleanTimeButton = (TextView)findViewById(R.id.btn_clean_time);
        // The clear button exists only for care-type tasks, and only then gets a click handler.
        mCleanTimeButton.setVisibility(mTask.mType == Task.TaskType.TASK_TYPE_CARE ? View.VISIBLE:View.GONE);
        if(mTask.mType == Task.TaskType.TASK_TYPE_CARE){
            UiUtilities.setOnClickListenerSafe(mCleanTimeButton, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cleanTime();
                }
            });
        }
        mSaveButton = (TextView) findViewById(R.id.right_button);
        mToolBarTitle = (TextView) findViewById(R.id.title_content);
        ImageView back = (ImageView) findViewById(R.id.detail_back_button);
        UiUtilities.setVisibilitySafe(this, R.id.task_detail_type_swicher, View.GONE);
        UiUtilities.setOnClickListenerSafe(this, R.id.title_content, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.detail_back_button, this);
        CommonUtil.setImageTouchColorFade(back);

        Task intentTask = (Task) getIntent().getParcelableExtra(TASK_ITEM);
        if (intentTask != null) {
            mTask = intentTask;
        }
        mToolBarTitle.setText(R.string.remind);
        mSaveButton.setText(R.string.done);
        // saveAction already sets the result and finishes through closeActivity, and the keyboard
        // is hidden before the screen goes away.
        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveAction();
                CommonUtil.hideKeyboard(v);
                finish();
            }
        });
        mSaveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Back and title leave without setting a result, so the caller keeps its own task unchanged.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            LogUtils.e(TAG, "view is null in function onClick()");
            return;
        }

        switch (view.getId()) {
            case R.id.detail_back_button:
            case R.id.title_content:
                CommonUtil.hideKeyboard(mToolBarTitle);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The controller gets the first chance at back, for example to close one of its own pickers,
     * and the activity closes only when it declines.
     */
    @Override
    public void onBackPressed() {
        if (!mSettingController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Both null counts as equal, one null as different, and otherwise lists match only with the
     * same size and the same values in order; for example [100, 200] against [100, 300] is
     * different.
     */
    private static boolean compareReminderTimes(List<Long> oldDate, List<Long> newDate) {
        boolean isSame = false;
        if (oldDate == null && newDate == null) {
            isSame = true;
        } else if (oldDate != null && newDate != null) {
            isSame = true;
            if (oldDate.size() == newDate.size()) {
                for (int i = 0; i < oldDate.size(); i++) {
                    if (oldDate.get(i).longValue() != newDate.get(i).longValue()) {
                        isSame = false;
                        break;
                    }
                }
            } else {
                isSame = false;
            }
        }
        return isSame;
    }



    /**
     * Each field is compared with the controller's value, and only a real difference sets the edit
     * flag, so an untouched screen returns task_changed false.
     */
    private void saveAction() {
        long dueTime = mSettingController.getEndDate();
        long remindTime = mSettingController.getReminderDate();

        // update or create a task
        if (getEdited() && mTask == null) {
            mTask = new Task();
            // default has no any reminder
            mTask.mRemindTime = 0L;
            mTask.mCreateTime = System.currentTimeMillis();
        } else if (!getEdited() && mTask == null) {
            return;
        }

        if (dueTime != mTask.mEndTime) {
            mTask.mEndTime = dueTime;
            setEditFlag(true);
        }

        if (remindTime != mTask.mRemindTime) {
            mTask.mRemindTime = remindTime;
            setEditFlag(true);
        }
        
        if (mTask.mType == Task.TaskType.TASK_TYPE_CARE) {
            // The comparison uses the controller's full list, before non-positive entries are
            // dropped below.
            if (!compareReminderTimes(mTask.mReminderTimes, mSettingController.getReminderDates())) {
                setEditFlag(true);
            }
            /* the mReminderTime will be replace according UI of reminder time set */
            mTask.mReminderTimes = Lists.newArrayList();
            // Only positive times are kept, so a controller list of [0, 500, -1] is stored as
            // [500].
            for (Long time : mSettingController.getReminderDates()) {
                if (time > 0) {
                    mTask.mReminderTimes.add(time);
                }
            }
        }

        // set repeat info
        String repeatMode = mSettingController.getRepeatMode();
        // A null mode counts as a change when a repeat was stored, and the match ignores case, so
        // "Daily" and "daily" count as the same.
        if ((repeatMode == null && mTask.mRepeat != null)
                || (repeatMode != null && !repeatMode.equalsIgnoreCase(mTask.mRepeat))) {
            mTask.mRepeat = repeatMode;
            setEditFlag(true);
        }

        closeActivity();
    }

    /**
     * Marks the task edited and zeroes due and remind times, clears repeat and, for care tasks,
     * the reminder list, then returns the result at once.
     */
    private void cleanTime() {
        setEditFlag(true);
        // update or create a task
        if (mTask == null) {
            mTask = new Task();
            mTask.mCreateTime = System.currentTimeMillis();
        }
        mTask.mEndTime = 0;
        mTask.mRemindTime = 0;
        mTask.mRepeat = null;
        if(mTask.mType == Task.TaskType.TASK_TYPE_CARE){
            mTask.mReminderTimes = null;
        }
        closeActivity();
    }

    /**
     * The result always carries the task and the edit flag, even when nothing changed.
     */
    private void closeActivity() {
        Intent intent = new Intent();
        intent.putExtra(TASK_ITEM, mTask);
        intent.putExtra("task_changed", getEdited());
        setResult(RESULT_OK, intent);
        finish();
    }

    public boolean getEdited() {
        return mEdited;
    }

    /**
     * The save button is shown on the first switch to edited and hidden whenever the flag is
     * cleared.
     */
    public void setEditFlag(boolean edited) {
        if (!getEdited() && edited) {
            mSaveButton.setVisibility(View.VISIBLE);
        } else if (!edited) {
            mSaveButton.setVisibility(View.GONE);
        }
        mEdited = edited;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume can run before the controller exists, hence the null check.
        if (mSettingController != null) {
            mSettingController.onResume();
        }
    }

}
