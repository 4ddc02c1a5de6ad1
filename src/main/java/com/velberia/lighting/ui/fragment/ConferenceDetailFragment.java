/*
 * Shows and edits a conference task: a subject field bound to the task title, a summary field
 * bound to task.mContent, and sub-tasks managed by ConferenceSubTaskListController.
 * onActivityCreated binds the fields, builds the sub-task controller and calls reloadData, which
 * sets editability, watchers and text from the task. Activity results and back presses go to the
 * sub-task controller first and reach the base class only when it does not handle them. When the
 * detail collapses, the summary controller is given a participant-count line taken from the
 * sub-task controller.
 */
package com.velberia.lighting.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velberia.lighting.R;
import com.velberia.lighting.controller.ConferenceSubTaskListController;
import com.velberia.lighting.controller.TaskSummaryController;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.activity.MainViewState;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.mail.utils.LogUtils;

import java.util.List;

public class ConferenceDetailFragment extends BaseTaskDetailFragment implements View.OnClickListener {
    private static final String TAG = "ConferenceDetailFragment";

    private EditText mSubject;
    private EditText mSummary;

    /**
     * 任务摘要的controller
     */
    private TaskSummaryController mTaskSummaryController;

    /**
     * Created once in onActivityCreated; onDestroy, onBackPressed and the sub-task getters use it
     * without a null check.
     */
    private ConferenceSubTaskListController mSubTaskListController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.conference_detail, container, false);
        MainViewState.getInstance().setState(MainViewState.MODE_CONFERENCE);
        return v;
    }

    /**
     * Clears focus from at most one field, checking the subject first.
     */
    public void clearFocus() {
        if (null != mSubject && mSubject.hasFocus()) {
            mSubject.clearFocus();
        } else if (mSummary != null && mSummary.hasFocus()) {
            mSummary.clearFocus();
        }
    }

    /**
     * Returns an empty string when the activity is gone or finishing; otherwise, for example, 4
     * participants are formatted into the participants string as "4".
     */
    private String getParticipantsString() {
        String str = "";
        FragmentActivity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            return str;
        }
        int partners = mSubTaskListController.getParticipantCount();
        return String.format(getActivity().getString(R.string.conference_participants_string), "" + partners);
    }

    @Override
    public void showTaskDetail() {
        // The parent container animates the task into the toolbar title before the base class
        // shows the detail.
        TaskDetailContainerFragment containerFragment = (TaskDetailContainerFragment) getParentFragment();
        containerFragment.animateTaskToToolbarTitle();
        super.showTaskDetail();
    }

    @Override
    public void showTaskDetailWithAnimation() {
        TaskDetailContainerFragment containerFragment = (TaskDetailContainerFragment) getParentFragment();
        containerFragment.animateTaskToToolbarTitle();
        super.showTaskDetailWithAnimation();
    }

    @Override
    public void hideTaskDetail() {
        // Skipped when detached or before reloadData has built the summary controller; the
        // participant line is set before update so the refreshed summary includes it.
        if (isDetached() || mTaskSummaryController == null) {
            return;
        }
        mTaskSummaryController.setExtraInfo(getParticipantsString());
        mTaskSummaryController.update();
        super.hideTaskDetail();
    }

    @Override
    public void hideTaskDetailWithAnimation() {
        if (isDetached() || mTaskSummaryController == null) {
            return;
        }
        // Same guard as hideTaskDetail, with the shared summary refresh run before the participant
        // line and update.
        UiUtilities.updateTaskSummary(mTaskSummaryController);
        mTaskSummaryController.setExtraInfo(getParticipantsString());
        mTaskSummaryController.update();

        super.hideTaskDetailWithAnimation();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSubject = (EditText) findViewById(R.id.conference_subject);
        mSummary = (EditText) findViewById(R.id.conference_summary);
        // Must exist before reloadData and before any activity result or back press is routed to
        // it.
        mSubTaskListController = new ConferenceSubTaskListController(mContext, this, getTask(), null);
        reloadData();
        // An id of zero or below marks an unsaved task, and conference mode is reasserted for it.
        if (getTask().mId <= 0L) {
            MainViewState.getInstance().setState(MainViewState.MODE_CONFERENCE);
        }
    }

    /**
     * Mirrors subject edits into the task title and marks the task edited only when the text
     * differs from the stored title, where null counts as empty.
     */
    private TextWatcher mSubjectTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


        @Override
        public void afterTextChanged(Editable s) {
            Task task = getTask();
            String title = TextUtils.isEmpty(task.getTitle()) ? "" : task.getTitle();
            if (!s.toString().equals(title)) {
                setEditFlag();
                task.setTitle(s.toString());
            }
        }
    };

    /**
     * Same rule for the summary field and task.mContent.
     */
    private TextWatcher mSummaryTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Task task = getTask();
            String title = TextUtils.isEmpty(task.mContent) ? "" : task.mContent;
            if (!s.toString().equals(title)) {
                setEditFlag();
                task.mContent = s.toString();
            }
        }
    };

    /**
     * 加载数据
     */
    @Override
    protected void reloadData() {


        boolean isDetailViewMode = !getCanEdit();

        mSubject.setEnabled(!isDetailViewMode);
        mSummary.setEnabled(!isDetailViewMode);

        // Watchers are attached before the texts are set below; since they ignore unchanged text,
        // loading stored values does not mark the task edited.
        if (!isDetailViewMode) {
            mSubject.addTextChangedListener(mSubjectTextWatcher);
            mSummary.addTextChangedListener(mSummaryTextWatcher);
        } else {
            mSubject.removeTextChangedListener(mSubjectTextWatcher);
            mSummary.removeTextChangedListener(mSummaryTextWatcher);

        }



        UiUtilities.collapseScrollView(getTask(), getView());
        mTaskSummaryController = UiUtilities.createTaskSummary(this, getTask());
        mSubject.setText(getTask().getTitle());
        if (!isDetailViewMode) {
            // A negative id means a new task: the subject gets focus with the caret after its
            // text.
            if (getTask().mId < 0L) {
                int len = mSubject.getText().length();
                mSubject.requestFocus();
                mSubject.setSelection(len);
            }
        }
        mSummary.setText(getTask().mContent);
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            LogUtils.e(TAG, "view is null in function onClick()");
            return;
        }
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public void pushActivityResult(int requestCode, int resultCode, Intent data) {
        // The sub-task controller consumes the result when it returns true; otherwise, or when it
        // does not exist yet, the base class handles it.
        if (null == mSubTaskListController || !mSubTaskListController.handleActivityResult(requestCode, resultCode, data)) {
            super.pushActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onLoadAttachmentFinished(boolean createBySelf) {
    }

    @Override
    public void onDestroy() {
        if (mTaskSummaryController != null) {
            mTaskSummaryController.onDestroy();
        }
        mSubTaskListController.onDestroy();
        super.onDestroy();
    }

    public String getSubject() {
        return mSubject.getText().toString();
    }

    public String getContent() {
        return mSummary.getText().toString();
    }

    @Override
    public boolean onBackPressed() {
        // The sub-task controller gets the back press first; true means it was consumed.
        if (mSubTaskListController.onBackPressed()) {
            return true;
        }
        return super.onBackPressed();
    }

    public List<Task> getSubTasks() {
        return mSubTaskListController.getSubTasks();
    }

    public List<Task> getDeletedSubTasks() {
        // Deleted sub-tasks as tracked by the sub-task controller, kept separate from getSubTasks.
        return mSubTaskListController.getDeletedTasks();
    }

}
