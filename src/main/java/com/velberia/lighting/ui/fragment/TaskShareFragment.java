/*
 * Shows a shared task for editing: its text in an input field and its reminder time in a row with
 * set and delete buttons, plus cancel and save. The task object comes from a
 * TaskShareActivityController, which must be set through setController before onActivityCreated
 * reads it. Time changes go through the controller, after which adjustTimeContent redraws the row
 * from mTask. Saving writes the text and title into the task, stores it, schedules its alarm and
 * finishes the host activity. onDetach clears the support Fragment's private child fragment
 * manager field through reflection.
 */
package com.velberia.lighting.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.controller.TaskShareActivityController;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.DateUtils;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.speech.UnderstanderHelper;
import com.velberia.mail.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.Date;

public class TaskShareFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "TaskShareFragment";

    private TextView mSaveButton;
    private EditText mTaskContent;
    private TextView mTimeContent;
    /**
     * Placeholder until onActivityCreated replaces it with the controller's task, so from then on
     * this fragment and the controller hold the same object.
     */
    private Task mTask = new Task();
    private Context mContext;
    private TaskShareActivityController mController;
    private String mCurrentUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCurrentUser = MailPrefs.get(mContext).getLatestUserServerID();
        View view = inflater.inflate(R.layout.task_share_fragment, container, false);
        mSaveButton = (TextView) view.findViewById(R.id.save_btn);
        mTaskContent = (EditText) view.findViewById(R.id.content);
        mTimeContent = (TextView) view.findViewById(R.id.time_content);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // Runs here rather than in onCreateView because it finds views through getView(), which
        // returns the inflated view only after onCreateView has returned.
        configUIByTask();
        // Needs the controller to be set already; with none set, this call throws a
        // NullPointerException.
        mTask = mController.getTask();
        adjustTaskView();
        // Draws the current time right away, since the understander in adjustTaskView reports
        // through a callback.
        adjustTimeContent();
    }

    /**
     * Does nothing for empty or null content, so the field and time row keep their current state.
     */
    public void adjustTaskView() {
        if (!TextUtils.isEmpty(mTask.mContent)) {
            mTaskContent.setText(mTask.mContent);
            // Moves the cursor past the last character: for "buy milk" the selection is set to 8.
            mTaskContent.setSelection(mTaskContent.getText().length());
            // Runs the understander over the text. Only a zero result with a non-null task
            // refreshes the time row; any other result leaves it as it is. A recognised time is
            // taken only while the task has none, so a time picked in the date picker is kept
            // when this screen is shown again and the text is understood once more.
            UnderstanderHelper.createTaskByUnderstander(mContext, mTask.mContent, false, new UnderstanderHelper.TaskCreateListener() {
                @Override
                public void onResult(int result, Task task) {
                    if (result == 0 && task != null) {
                        if (task.mRemindTime > 0 && mTask.mRemindTime <= 0) {
                            mController.onRemindTimeChange(task.mRemindTime);
                        }
                        adjustTimeContent();
                    }
                }
            });
        }
    }


    /**
     * A positive mRemindTime is read as milliseconds for java.util.Date and shown with its delete
     * button; zero or a negative value hides both views.
     */
    public void adjustTimeContent() {
        if (mTask.mRemindTime > 0) {
            UiUtilities.setVisibilitySafe(getView(), R.id.time_delete_btn, View.VISIBLE);
            UiUtilities.setVisibilitySafe(getView(), R.id.time_content, View.VISIBLE);
            mTimeContent.setText(DateUtils.getTimestampString(mContext, new Date(mTask.mRemindTime)));
        } else {
            UiUtilities.setVisibilitySafe(getView(), R.id.time_delete_btn, View.GONE);
            UiUtilities.setVisibilitySafe(getView(), R.id.time_content, View.GONE);
        }
    }

    /**
     * Routes all five buttons to onClick below.
     */
    private void configUIByTask() {
        UiUtilities.setOnClickListenerSafe(getView(), R.id.time_delete_btn, this);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.time_set_btn, this);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.time_content, this);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.cancel_btn, this);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.save_btn, this);
    }


    /**
     * The null check only guards the stat event; saveAction still runs and the activity always
     * finishes.
     */
    private void saveTask() {
        if (mTask != null) {
            KSOStat.onEventHappened("LIGHTING_BASIC_SAVE_TASK", MailPrefs.get(mContext).getLatestUserServerID());
        }
        saveAction();
        getActivity().finish();
    }


    private void saveAction() {
        // The task is saved before the alarm is scheduled, and both calls receive the same task
        // object. The typed text is saved; its first line is the title the list shows, and sync
        // flag 1 marks the new task for upload.
        mTask.mContent = mTaskContent.getText().toString();
        // The split limit of 2 keeps only the first line, so "Call Bob\nat noon" gives the title
        // "Call Bob". Text with no line break becomes the whole title.
        mTask.setTitle(mTask.mContent.split("\n", 2)[0]);
        mTask.mSyncFlag = Task.SYNC_ADD;
        mTask.saveOrUpdate(mContext);
        NotificationUtils.setAlarmService(mContext, mTask);
    }

    /**
     * Returns the text stored in the task, which picks up the user's edits only after saveAction
     * has run.
     */
    public String getContent() {
        return mTask.mContent;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            LogUtils.e(TAG, "view is null in function onClick()");
            return;
        }

        switch (v.getId()) {
            case R.id.cancel_btn:
                getActivity().onBackPressed();
                break;
            case R.id.save_btn:
                saveTask();
                break;
            // This case falls through, so tapping the shown time opens the date picker just like
            // the set button does.
            case R.id.time_content:

            case R.id.time_set_btn:
                mController.showTaskShareDatePickerFragment();
                break;
            case R.id.time_delete_btn:
                // Passing null clears the reminder, and the redraw then hides the time row.
                mController.onRemindTimeChange(null);
                adjustTimeContent();
                break;
            default:
                break;
        }
    }


    /**
     * Hides the keyboard and always returns false.
     */
    public boolean onBackPressed() {
        CommonUtil.hideKeyboard(getActivity());
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Looks the field up by its name in the support Fragment class; if it is absent, the
            // exception is rethrown as a RuntimeException and detaching fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the save button's view to reach the window whose keyboard is hidden.
        CommonUtil.hideKeyboard(mSaveButton);
    }

    public Task getTask() {
        return mTask;
    }

    public TaskShareActivityController getController() {
        return mController;
    }

    public void setController(TaskShareActivityController controller) {
        this.mController = controller;
    }
}
