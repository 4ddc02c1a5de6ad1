/*
 * Fills the collapsed summary strip of a task detail fragment with the creator, reminder time,
 * attachment count and optional extra text. The constructor finds the views under
 * R.id.task_summary in the fragment's view, so that view must already exist. It also wires a tap
 * on the strip or on the expand button to expand the fragment into its full detail. update()
 * renders the current task and is the only place where text from setExtraInfo is shown. After
 * onDestroy, update and the expand action both return without touching the fragment.
 */
package com.velberia.lighting.controller;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.MainViewState;
import com.velberia.lighting.ui.fragment.BaseTaskDetailFragment;
import com.velberia.lighting.ui.fragment.CareTaskDetailFragment;
import com.velberia.lighting.ui.fragment.CommonTaskDetailFragment;
import com.velberia.lighting.ui.fragment.ConferenceDetailFragment;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.TaskUtils;
import com.velberia.logger.LogUtils;

public class TaskSummaryController {
    private static final String TAG = "TaskSummaryController";

    private final View mRoot;

    private TextView mCreator;
    private TextView mReminderTime;
    private TextView mAttachments;

    private String mExtraInfoString;
    private TextView mExtraInfo;

    private Task mTask;

    private Fragment mFragment;

    private ImageView mExpand;

    /**
     * Set by onDestroy; once true, the click handler and update bail out even if the fragment
     * still looks attached.
     */
    private boolean mIsInvalid;

    public TaskSummaryController(Fragment fragment, Task task) {
        mFragment = fragment;

        mRoot = fragment.getView().findViewById(R.id.task_summary);
        mCreator = (TextView) mRoot.findViewById(R.id.creator);
        mReminderTime = (TextView) mRoot.findViewById(R.id.reminder_time);
        mAttachments = (TextView) mRoot.findViewById(R.id.attachments);
        mExtraInfo = (TextView) mRoot.findViewById(R.id.extra_info);

        mExpand = (ImageView) mRoot.findViewById(R.id.expand_button);
        mExpand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps once the controller is destroyed or the fragment has no live
                // activity. Past this guard the fragment is cast to BaseTaskDetailFragment, so it
                // must be one, and MainViewState then records which detail type was expanded.
                if (mIsInvalid || mFragment == null || mFragment.isDetached() ||
                         mFragment.getActivity() == null ||  mFragment.getActivity().isFinishing()) {
                    LogUtils.w(TAG, "Invalid fragment state!");
                    return;
                }

                ((BaseTaskDetailFragment)mFragment).showTaskDetailWithAnimation();

                //记录当前mainviewstate对应的状态
                if (mFragment instanceof CommonTaskDetailFragment) {
                    MainViewState.getInstance().setState(MainViewState.MODE_COMMON_TASK);
                } else if (mFragment instanceof CareTaskDetailFragment) {
                    MainViewState.getInstance().setState(MainViewState.MODE_CARE_TASK);
                } else if (mFragment instanceof ConferenceDetailFragment) {
                    MainViewState.getInstance().setState(MainViewState.MODE_CONFERENCE);
                }
            }
        });
        CommonUtil.setImageTouchColorFade(mExpand);
        mRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delegates to the expand button, so a tap anywhere on the strip runs the same
                // guard and expansion.
                mExpand.performClick();
            }
        });

        mTask = task;
    }

    public void onDestroy() {
        mIsInvalid = true;
    }

    /**
     * Only stored here; the text appears on the next update() call, and null or empty text hides
     * the row.
     */
    public void setExtraInfo(String s) {
        mExtraInfoString = s;
    }

    /**
     * Gets the creator's display name from UserCache: the nickname if it is set, else the user's
     * server id. When the user is not cached, it falls back to the raw creator id stored in the
     * task.
     */
    private String getUserName() {
        User user = UserCache.getInstance().getUser(mFragment.getActivity(),
                mTask.mCreator);
        String creatorString;
        if (user != null) {
            if (!TextUtils.isEmpty(user.mNickName)) {
                creatorString = user.mNickName;
            } else {
                creatorString = user.mServerId;
            }
        }

        else {
            creatorString = mTask.mCreator;
        }

        return creatorString;
    }

    public void update() {
        if (mIsInvalid || mFragment == null || mFragment.isDetached() || mFragment.getActivity() == null 
                || mFragment.getActivity().isFinishing()) {
            return;
        }

        mRoot.setVisibility(View.VISIBLE);

        String noteName = "";
        // The current account's server id decides which name to show: when it is empty or equals
        // the creator (ignoring case), the creator's own name is used.
        String owner = MailPrefs.get(
                mFragment.getActivity().getApplicationContext()).getLatestUserServerID();

        if (TextUtils.isEmpty(owner)
                || owner.equalsIgnoreCase(mTask.mCreator)) {
            noteName = getUserName();
        } else {
            // For someone else's task, a note name the owner gave the creator in their relation
            // takes priority; a missing relation or an empty note falls back to getUserName.
            Relation r = Relation
                    .restoreRelationWithUserIDAndFriendID(mFragment.getActivity().getApplicationContext(),
                            owner, mTask.mCreator);

            if (r != null && !TextUtils.isEmpty(r.mNoteName)) {
                noteName = r.mNoteName;
            }
            if (TextUtils.isEmpty(noteName)) {
                noteName = getUserName();
            }
        }
        mCreator.setText(noteName);

        mReminderTime.setText(TaskUtils.getRemindTime(
                mFragment.getActivity().getApplicationContext(), mTask));

        // A null or empty attachment list hides the row; otherwise the count fills the
        // attachment_summary format, so 3 attachments passes 3 into it.
        if (mTask.mAttachments != null && !mTask.mAttachments.isEmpty()) {
            mAttachments.setVisibility(View.VISIBLE);
            mAttachments.setText(String.format(mFragment.getActivity()
                    .getApplicationContext()
                    .getString(R.string.attachment_summary),
                    mTask.mAttachments.size()));
        } else {
            mAttachments.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(mExtraInfoString)) {
            mExtraInfo.setVisibility(View.GONE);
        } else {
            mExtraInfo.setVisibility(View.VISIBLE);
            mExtraInfo.setText(mExtraInfoString);
        }
    }
}
