/*
 * Hosts the screen for creating or viewing a task. It picks a common, care or conference detail
 * child fragment from the arguments, and adds a chat child fragment when the task id is positive.
 * In onActivityCreated the task comes from a parcel in the arguments, from LOADER_ID_TASK by row
 * id, or is built new from the type, content and remind-time extras. When a row arrives,
 * onLoadFinished copies it into the shared mTask, refreshes the child and starts the attachment
 * loader. Saving runs saveTask, then saveActionIncludeWpsCompanyUser, which resolves receivers
 * holding only an mWpsUserId through UserService, then saveAction, which queues a UserAction with
 * ActionManager; onActionSuccess later links new attachments and arms alarms. mTask, mEdited and
 * mDeletedAttachments carry state across these steps, and getSavedInstanceState packs them under
 * the keys that onCreateView reads back from the arguments.
 */
package com.velberia.lighting.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.Notify;
import com.velberia.lighting.db.ReminderTime;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.Task.TaskType;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.model.ActionManager.UserAction;
import com.velberia.lighting.model.Conference;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserInfo;
import com.velberia.lighting.model.login.UserResponse;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.view.AskDialog;
import com.velberia.lighting.ui.view.calendar.DateUtils;
import com.velberia.lighting.utils.AnimationUtil;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.HttpHelper;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.velberia.logger.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the callback for the UserActions it queues, as the click listener for the two segment
 * tabs and the title and back views, and as the loader callback for the task row and its
 * attachment rows.
 */
public class TaskDetailContainerFragment extends BaseTaskFragment implements
        ActionManager.ActionCallback, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "TaskDetailContainer";
    public static final String EXTRA_CREATED = "task_created";
    /**
     * These keys are written by getSavedInstanceState and read by onCreateView; both sides must
     * use the same strings or restored state is lost silently.
     */
    private static final String EDITED_KEY = "mEdited";
    private static final String DELETED_ATTACHMENTS_KEY = "mDeletedAttachments";
    private static final String SELECTED_SEGMENT = "mPreSegmentIndex";
    public final static String TASK_CHANGED = "task_changed";
    public static final String TASK_ITEM = "task_item";
    /**
     * Argument key for the task's row id; -1, also the default when absent, means a task that is
     * not yet stored.
     */
    public static final String TASK_ID = "task_id";
    /**
     * Argument key for a parcelled Task; when present it is used in place of loading the row, so
     * the attachment loader is never started either.
     */
    public static final String TASK_DETAIL = "task_detail";
    public static final String TASK_CONTENT = "task_content";

    /**
     * Argument keys for one receiver to preset on the task; onActivityCreated tries usid first,
     * then phone, then wps id, and adds at most one receiver per call.
     */
    public static final String TASK_SEND_USER_USID = "task_send_user_usid";
    public static final String TASK_SEND_USER_WPS_ID = "task_send_user_wps_id";
    public static final String TASK_SEND_USER_PHONE = "task_send_user_phone";
    public static final String TASK_MEMBER = "task_member";

    /**
     * Passed to the detail child's updateMaxHeight when the chat view is shown; -1 is passed
     * otherwise.
     */
    public static final float MAX_DETAIL_HEIGHT_PERCENTAGE_WITH_CHAT_VIEW = 0.6f;
    /**
     * Remind time in millis for a new task, run through DateUtils.mergeTime before it is stored.
     */
    public static final String TASK_REMIND_TIME = "task_remind_time";
    /**
     * TaskType value; when it is absent the -1 default makes onCreateView pick the common child
     * unless the saved segment is 1.
     */
    public static final String EXTRA_TASK_TYPE = "task_type";
    
    /**
     * Child in R.id.task_detail_content, replaced on every type switch; saveAction and
     * saveActionIncludeWpsCompanyUser cast it to ConferenceDetailFragment whenever mTask is a
     * conference.
     */
    private BaseTaskDetailFragment mTaskDetailFragment;
    private Bundle mBundle;
    private View mTaskTypeSwicher;
    /**
     * Index 0 is the common tab and index 1 the care tab; each carries its index as its tag, which
     * onClick passes to TaskType.valueOf.
     */
    private TextView[] mSegmentTvs;
    private ChatFragment mChatFragment;
    private FragmentManager mChildFragmentManager;
    /**
     * Selected tab index, 0 or 1, or -1 after switchTaskType moves to a conference, where no tab
     * is selected and the switcher is hidden.
     */
    private int mPreSegmentIndex = 0;
    /**
     * Task being shown or edited; it starts as a new Task, may be replaced by a parcel from the
     * arguments, and is filled through Task.copyValue when the task row loads.
     */
    private Task mTask = new Task();
    /**
     * Dirty flag. saveAction writes only while it is true and clears it afterwards, and
     * onLoadFinished drops a loaded row while it is set so local edits are not overwritten.
     */
    private boolean mEdited = false;
    /**
     * Attachments removed in the UI; they are passed to Attachment.UIDeletes only when a save
     * runs. onCreateView makes sure the list is not null.
     */
    private ArrayList<Attachment> mDeletedAttachments;
    private View mActionBarLayout;
    /**
     * Title bar background, captured by the first titleAnimOut; titleAnimIn refuses to run until
     * it is set.
     */
    private Drawable mActionBarBackground;
    private static final int LOADER_ID_TASK = 2000;
    private static final int ATTACHMENT_LOADER_ID = 2001;
    /**
     * Server id of the latest user from MailPrefs, compared ignoring case with mTask.mCreator to
     * decide edit rights and the share button; onResume replaces it when the account changes.
     */
    private String mCurrentUser;
    private TextView mSaveButton;
    private TextView mToolBarTitle;
    private TextView mTaskTitle;
    private View mButtonContainer;
    /**
     * Created lazily by ensureAnims and reused by every later title animation.
     */
    private Animation mInAnim, mOutAnim;
    /**
     * Lets the usid receiver be added only once per instance, even if onActivityCreated runs
     * again.
     */
    private boolean mFirstStart = true;
    /**
     * Makes the care-task-opened event fire only for the first care row loaded, not on every
     * reload.
     */
    private boolean mIsFirstLoad = true;
    public TaskDetailContainerFragment(){
    }
    /**
     * Set in onActivityCreated, which the lifecycle calls after onCreateView.
     */
    private Context mContext;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mCurrentUser = MailPrefs.get(mContext).getLatestUserServerID();
        View v = inflater.inflate(R.layout.task_detail_container, container, false);
        mTaskTypeSwicher = v.findViewById(R.id.task_detail_type_swicher);
        mSegmentTvs = new TextView[2];
        mSegmentTvs[0] = (TextView) v.findViewById(R.id.task_common_segment);
        mSegmentTvs[1] = (TextView) v.findViewById(R.id.task_care_segment);
        // The tags 0 and 1 match the indices in mSegmentTvs and the values stored in
        // mPreSegmentIndex.
        mSegmentTvs[0].setTag(0);
        mSegmentTvs[1].setTag(1);
        mSegmentTvs[0].setOnClickListener(this);
        mSegmentTvs[1].setOnClickListener(this);
        // title or action bar
        mActionBarLayout = v.findViewById(R.id.title_layout);
        mSaveButton = (TextView) v.findViewById(R.id.right_button);
        mToolBarTitle = (TextView) v.findViewById(R.id.title_content);
        mTaskTitle = (TextView) v.findViewById(R.id.task_title_content);
        mButtonContainer = v.findViewById(R.id.btn_container);
        ImageView back = (ImageView) v.findViewById(R.id.detail_back_button);
        CommonUtil.setImageTouchColorFade(back);
        
        mSaveButton.setText(R.string.share);
        mActionBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // consume clicks on the title bar
            }
        });

        // State from getSavedInstanceState is read from the arguments, so restoring an edit means
        // passing that bundle as this fragment's arguments.
        mEdited = getBundle().getBoolean(EDITED_KEY, false);
        mDeletedAttachments = getBundle().getParcelableArrayList(DELETED_ATTACHMENTS_KEY);
        if (mDeletedAttachments == null) {
            mDeletedAttachments = Lists.newArrayList();
        }
        int taskTypeValue = getBundle().getInt(EXTRA_TASK_TYPE, -1);
        mPreSegmentIndex = getBundle().getInt(SELECTED_SEGMENT, 0);
        mChildFragmentManager = getChildFragmentManager();
        // A saved care segment wins over the type extra. Otherwise a care type gets the care
        // child, a conference type gets the conference child, and anything else, the -1 default
        // included, gets the common child.
        if (mPreSegmentIndex == 1 || taskTypeValue == Task.TaskType.TASK_TYPE_CARE.value()) {
            mTaskDetailFragment = new CareTaskDetailFragment();
        } else if (taskTypeValue == Task.TaskType.TASK_TYPE_CONFERENCE.value()) {
            mTaskDetailFragment = new ConferenceDetailFragment();
        } else {
            mTaskDetailFragment = new CommonTaskDetailFragment();
        }
        FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
        // The tag "dd" is reused by switchTaskType, so each replace swaps the same slot.
        transaction.replace(R.id.task_detail_content, mTaskDetailFragment, "dd");
        transaction.commit();
        // showChatView and the getTaskId call below may each replace mTask from a TASK_DETAIL
        // parcel and set the edit flag, because getTaskId does so whenever TASK_ID is absent.
        showChatView();
        long taskId = getTaskId();
        // Example: task id 42 passes 0.6, leaving room for the chat view; a new task with id -1
        // passes -1.
        mTaskDetailFragment
                .updateMaxHeight(taskId > 0 ? MAX_DETAIL_HEIGHT_PERCENTAGE_WITH_CHAT_VIEW : -1);
        mSegmentTvs[mPreSegmentIndex].setSelected(true);
        return v;
    }

    /**
     * Packs the edit flag, deleted attachments, selected tab, task id and the task parcel. Given
     * back as arguments, TASK_ID and TASK_DETAIL are both present, so onActivityCreated takes the
     * parcel and does not reload the row.
     */
    public Bundle getSavedInstanceState() {
        Bundle outState = new Bundle();
        outState.putBoolean(EDITED_KEY, mEdited);
        outState.putParcelableArrayList(DELETED_ATTACHMENTS_KEY, mDeletedAttachments);
        outState.putInt(SELECTED_SEGMENT, mPreSegmentIndex);
        outState.putLong(TASK_ID, getTaskId());
        outState.putParcelable(TASK_DETAIL, mTask);
        return outState;
    }

    /**
     * Returns TASK_ID from the arguments. When that is -1 and a parcel is present, it uses the
     * parcelled task's id instead, and in that case it also sets the toolbar title, replaces mTask
     * and sets the edit flag if EXTRA_CREATED is true. It needs mToolBarTitle to be inflated
     * first, and these side effects repeat on every call.
     */
    private long getTaskId() {
        long taskId = getBundle().getLong(TASK_ID, -1);
        if (taskId == -1 && getBundle().containsKey(TASK_DETAIL)) {
            mToolBarTitle.setText(R.string.new_todo);
            mTask = getBundle().getParcelable(TASK_DETAIL);
            boolean created = getBundle().getBoolean(EXTRA_CREATED);
            if (created) {
                setEditFlag(true);
            }
            taskId = mTask.mId;
        }
        return taskId;
    }

    /**
     * The hide animator on mTaskTitle plays first, and before() starts the show animator on
     * mToolBarTitle only when it ends, so the two titles never fade at the same time.
     */
    public void animateTaskToToolbarTitle() {
        Animator hideAnimator = UiUtilities.alphaViewAnimator(mTaskTitle, 500, false);
        Animator showAnimator = UiUtilities.alphaViewAnimator(mToolBarTitle, 500, true);
        AnimatorSet set = new AnimatorSet();
        set.play(hideAnimator).before(showAnimator);
        set.start();
    }

    /**
     * The task title is set to alpha 0 and made visible before the chain starts, so its show
     * animator begins from transparent; the hide animator on the toolbar title plays first.
     */
    public void animateToolbarToTaskTitle() {
        mTaskTitle.setText(getTask().getTitle());
        mTaskTitle.setAlpha(0);
        mTaskTitle.setVisibility(View.VISIBLE);
        Animator hideAnimator = UiUtilities.alphaViewAnimator(mToolBarTitle, 500, false);
        Animator showAnimator = UiUtilities.alphaViewAnimator(mTaskTitle, 500, true);
        AnimatorSet set = new AnimatorSet();
        set.play(hideAnimator).before(showAnimator);
        set.start();
    }


    /**
     * The child's hide animation runs only while the child is still attached; the title swap runs
     * either way.
     */
    public void animateHideTaskDetail() {
        animateToolbarToTaskTitle();
        if (mTaskDetailFragment != null && !mTaskDetailFragment.isDetached()) {
            mTaskDetailFragment.hideTaskDetailWithAnimation();
        }
    }

    /**
     * Same end state as animateToolbarToTaskTitle, with no animation.
     */
    public void hideTaskDetail() {
        mTaskTitle.setText(getTask().getTitle());
        mToolBarTitle.setVisibility(View.GONE);
        mTaskTitle.setVisibility(View.VISIBLE);
    }


    /**
     * Keeps the chat child when CommonUtil.shouldShowChatView accepts the task; otherwise it
     * removes the fragment created by showChatView, if there is one.
     */
    private void removeChatViewIfNeed() {
        if (CommonUtil.shouldShowChatView(mContext, mTask)) {
            return;
        }
        if (mChatFragment != null) {
            FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
            transaction.remove(mChatFragment);
            transaction.commit();
        }
    }

    /**
     * Always builds a new ChatFragment but adds it only for a positive task id, passing that id
     * under "taskId". commitAllowingStateLoss lets the replace go ahead even after the host has
     * saved its state.
     */
    private void showChatView() {
        mChatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        long taskId = getTaskId();
        if (taskId > 0) {
            bundle.putLong("taskId", taskId);
            mChatFragment.setArguments(bundle);
            FragmentTransaction trx = mChildFragmentManager.beginTransaction();
            trx.replace(R.id.chat_fragment, mChatFragment, "chat_fragment");
            trx.commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // The task is saved first only when the user may edit it and it has receivers; the share
        // URL for mServerId is opened either way. saveTask also finishes the activity.
        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isEditable() && mTask.getReceiversCount() > 0) {
                    CommonUtil.hideKeyboard(v);
                    saveTask();
                }
                CommonUtil.openShareUrl(mContext, mTask.mServerId);
            }
        });
        mToolBarTitle.setText(R.string.new_todo);
        Bundle data = getBundle();
        long taskId = data.getLong(TASK_ID, -1);
        // A stored task loads its row unless a parcel was passed; with a parcel no loader starts.
        if (taskId != -1) {
            Bundle bundle = new Bundle();
            bundle.putLong(TASK_ID, taskId);
            if (!data.containsKey(TASK_DETAIL)) {
                getLoaderManager().initLoader(LOADER_ID_TASK, bundle, this);
            } else {
                mTask = (Task) data.getParcelable(TASK_DETAIL);
            }
            // Set after both branches, so the id in the arguments wins over the parcel's own id.
            mTask.mId = taskId;
            mToolBarTitle.setText(R.string.detail);
            mToolBarTitle.setVisibility(View.VISIBLE);
            mTaskTypeSwicher.setVisibility(View.GONE);
            // When the loader was just started, mTask is not yet filled and this sees its initial
            // type; onLoadFinished sets the button's visibility again from the loaded row.
            if (mTask.mType != Task.TaskType.TASK_TYPE_CONFERENCE) {
                mSaveButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (data.containsKey(TASK_DETAIL)) {
                mToolBarTitle.setText(R.string.new_todo);
                mTask = (Task) data.getParcelable(TASK_DETAIL);
                mTaskTypeSwicher.setVisibility(View.VISIBLE);
                mToolBarTitle.setVisibility(View.GONE);
            } else {
                // Brand-new task: its type comes from EXTRA_TASK_TYPE and defaults to common.
                mTask.mType = Task.TaskType.valueOf(data.getInt(EXTRA_TASK_TYPE,
                        Task.TaskType.TASK_TYPE_COMMON.value()));
                mTaskTypeSwicher.setVisibility(View.VISIBLE);
                mToolBarTitle.setVisibility(View.GONE);
                String titleContent = data.getString(TASK_CONTENT);
                // Text passed in becomes both title and content and counts as an edit, so leaving
                // the screen saves it.
                if (!TextUtils.isEmpty(titleContent)) {
                    mTask.setTitle(titleContent);
                    mTask.mContent = titleContent;
                    mEdited = true;
                }
                if (data.containsKey(TASK_REMIND_TIME)) {
                    // The new Date() default is never used, because containsKey was checked just
                    // above.
                    long remindTime = data.getLong(TASK_REMIND_TIME, new Date().getTime());
                    mTask.mRemindTime = DateUtils.mergeTime(new Date(remindTime)).getTime();
                }
            }
        }
        configUIByTask();
        String uSid = data.getString(TASK_SEND_USER_USID);
        String wpsId = data.getString(TASK_SEND_USER_WPS_ID);
        String uPhone = data.getString(TASK_SEND_USER_PHONE);
        // Only one preset applies, in this order: usid (once, guarded by mFirstStart), else phone,
        // else wps id. A usid that UserCache does not know becomes a bare User carrying only
        // mServerId.
        if (!TextUtils.isEmpty(uSid) && mFirstStart) {
            User u = UserCache.getInstance().getUser(getActivity(), uSid);
            if (u == null) {
                u = new User();
                u.mServerId = uSid;
            }
            mTask.getReceivers().add(u);
            mFirstStart = false;
        } else if (!TextUtils.isEmpty(uPhone)) {
            User u = new User();
            u.mPhone = uPhone;
            mTask.getReceivers().add(u);
        } else if (!TextUtils.isEmpty(wpsId)) {
            User u = new User();
            u.mWpsUserId = wpsId;
            mTask.getReceivers().add(u);
        }
        if (mTask.mId == -1 && taskId == -1) {
            initSaveButton();
        }
        // Re-applies a restored or content-driven edit flag through setEditFlag.
        if (mEdited) {
            setEditFlag(mEdited);
        }
    }

    /**
     * True for an unsaved task (mId -1), when both the current user and the creator are empty, or
     * when they match ignoring case; nulls count as empty. Example: user "AB" with creator "ab" is
     * editable, while user "ab" with an empty creator is not.
     */
    public boolean isEditable() {
        return (mTask.mId == -1)
                || ((TextUtils.isEmpty(mCurrentUser) && TextUtils.isEmpty(mTask.mCreator))
                        || Strings.nullToEmpty(mCurrentUser).equalsIgnoreCase(
                                Strings.nullToEmpty(mTask.mCreator)));
    }

    /**
     * The listeners and visibility go through UiUtilities' helpers on getView(). The type switcher
     * is shown only for an editable, unsaved, non-conference task.
     */
    private void configUIByTask() {
        if (mTask != null && mTask.mType == TaskType.TASK_TYPE_CONFERENCE) {
            mToolBarTitle.setText(R.string.conference);
        }
        UiUtilities.setOnClickListenerSafe(getView(), R.id.title_content, this);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.task_title_content,this);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.detail_back_button, this);
        
        UiUtilities.setVisibilitySafe(
                getView(),
                R.id.task_detail_type_swicher,
                (isEditable() && mTask.mId == -1 && (mTask.mType != TaskType.TASK_TYPE_CONFERENCE) ? View.VISIBLE
                        : View.GONE));
    }

    /**
     * Does nothing for null or when the task is not editable. The attachment moves to
     * mDeletedAttachments only when contains() finds it in the task, so a second call for the same
     * one adds nothing.
     */
    public void deleteAttachment(Attachment attachment) {
        if ((attachment == null) || !isEditable()) {
            return;
        }
        if (mTask.mAttachments.size() > 0) {
            if (mTask.mAttachments.contains(attachment)) {
                mDeletedAttachments.add(attachment);
                mTask.mAttachments.remove(attachment);
                setEditFlag(true);
            }
        }
    }

    /**
     * When the type really changes on an edited task, every attachment is queued for deletion and
     * the reminder times are cleared before the child is replaced. The tab, the child and
     * mTask.mType are then updated together.
     */
    private void switchTaskType(TaskType type) {
        if (mTask != null && mTask.mType != type && getEdited()) {
            if (mTask.mAttachments != null && mTask.mAttachments.size() > 0) {
                // Walks backwards because deleteAttachment removes from the list being walked;
                // walking forwards would skip every other entry.
                for (int i = mTask.mAttachments.size() - 1; i >= 0; i--) {
                    deleteAttachment(mTask.mAttachments.get(i));
                }
            }
            if (mTask.mReminderTimes != null && mTask.mReminderTimes.size() > 0) {
                mTask.mReminderTimes = new ArrayList<Long>();
            }
        }
        // Clears the old tab before mPreSegmentIndex is overwritten below.
        mSegmentTvs[mPreSegmentIndex].setSelected(false);
        switch (type) {
            case TASK_TYPE_CARE:
                KSOStat.onEventHappened("LIGHTING_CARE_OPEN_CARE_TASK_INTERFACE",
                        MailPrefs.get(getActivity()).getLatestUserServerID());
                mTaskDetailFragment = new CareTaskDetailFragment();
                mPreSegmentIndex = 1;
                break;
            case TASK_TYPE_CONFERENCE:
                mTaskDetailFragment = new ConferenceDetailFragment();
                // -1 means no tab applies; below, it hides the switcher instead of selecting a
                // tab.
                mPreSegmentIndex = -1;
                break;
            default:
                mTaskDetailFragment = new CommonTaskDetailFragment();
                mPreSegmentIndex = 0;
                break;
        }
        FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.task_detail_content, mTaskDetailFragment, "dd");
        transaction.commit();
        if (mPreSegmentIndex >= 0) {
            mSegmentTvs[mPreSegmentIndex].setSelected(true);
        } else {
            mTaskTypeSwicher.setVisibility(View.GONE);
        }
        // The type is stored only after the replace, so the chat-height check below sees the new
        // type.
        mTask.mType = type;
        mTaskDetailFragment.updateMaxHeight(CommonUtil.shouldShowChatView(mContext, mTask) ? MAX_DETAIL_HEIGHT_PERCENTAGE_WITH_CHAT_VIEW
                : -1);
    }

    /**
     * Starts the save chain and finishes the activity straight away; the save itself may finish
     * later inside the network callback.
     */
    private void saveTask() {
        if (mTask != null) {
            KSOStat.onEventHappened("LIGHTING_BASIC_SAVE_TASK", MailPrefs.get(mContext).getLatestUserServerID());
        }
        saveActionIncludeWpsCompanyUser();
        getActivity().finish();
    }

    private void addTaskReceiverToRecentContacts(Task task) {
        // add this task to recent contacts. mContext is used because this can run from the WPS-id
        // callback after the activity has finished.
        if (task.getReceiversCount() > 0) {
            for (User user : task.getReceivers()) {
                if (TextUtils.isEmpty(user.mServerId)) {
                    user = User.restoreContentWithPhone(mContext, user.mPhone);
                }
                if (user != null) {
                    ToDoSharedPreference.getInstance(mContext)
                            .addRecentContact(user.mServerId);
                }
            }
        }
    }

    /**
     * Prepares one task in place before it is queued: its title, sync flag, creator for new tasks,
     * alarm cancel, next repeat time, a single receiver and recent contacts. The task is written
     * by the queued action, not here.
     */
    private void saveSingleTaskAction(Task task) {
        // The list shows the title: the first line of the content (a conference keeps its own).
        if (task.mType != TaskType.TASK_TYPE_CONFERENCE) {
            // Example: content "Buy milk\nat 5" gives the title "Buy milk", and null content gives
            // an empty title.
            task.setTitle(Strings.nullToEmpty(task.mContent).split("\n", 2)[0]);
        }

        // Cancels the pending alarm of a stored task that has a remind time, so it can be re-armed
        // after the save.
        if (task.mId != -1 && task.mRemindTime > 0) {
            NotificationUtils.cancelAlarmService(mContext, task);
        }

        // New task: flagged as an add, owned and created by the current user, keeping any create
        // time already set.
        if (task.mId == -1) {
            task.mSyncFlag = Task.SYNC_ADD;
            // save creator
            task.mCreator = mCurrentUser;
            task.mOwner = mCurrentUser;
            if (task.mCreateTime == 0) {
                task.mCreateTime = System.currentTimeMillis();
            }
        } else {
            // A stored row without a server id is still flagged as an add; one with a server id is
            // flagged as an update.
            if (TextUtils.isEmpty(task.mServerId)) {
                task.mSyncFlag = Task.SYNC_ADD;
            } else {
                task.mSyncFlag = Task.SYNC_UPDATE;
            }
            // With no current user, a negative version is raised to 0.
            if (TextUtils.isEmpty(mCurrentUser) && task.mVersion < 0) {
                task.mVersion = 0;
            }
            // Also cancels the alarm of the stored copy, whose remind time may differ from the
            // edited one.
            Task oldTask = Task.restoreContentWithId(mContext, task.mId);
            NotificationUtils.cancelAlarmService(mContext, oldTask);
        }
        // A repeating task whose remind time has passed moves on to its next occurrence; the "no"
        // and memoryMode repeat values are left unchanged.
        if (task.mRemindTime < System.currentTimeMillis()
                && !TextUtils.isEmpty(task.mRepeat)
                && RepeatModel.getEnum(task.mRepeat) != RepeatModel.no
                && RepeatModel.getEnum(task.mRepeat) != RepeatModel.memoryMode) {
            task.mRemindTime = NotificationUtils
                    .computeNextReminderTime(mContext,
                            task.mRepeat, task.mRemindTime);
        }
        // keep only the last receiver that is not marked deleted
        if (task.mReceivers != null && task.mReceivers.size() > 1) {
            // Example: receivers A, B (deleted), C. A becomes the candidate, B is skipped, then C
            // marks A deleted and becomes the candidate, so only C stays. A list with a single
            // receiver is not touched.
            User onlyReceiver = null;
            for (User user : task.mReceivers) {
                if (user.mOperation != User.TYPE_OPERATION_DEL) {
                    if (onlyReceiver != null) {
                        onlyReceiver.mOperation = User.TYPE_OPERATION_DEL;
                    }
                    onlyReceiver = user;
                }
            }
        }
        if (task.getReceiversCount() > 0) {
            // Records receivers as recent contacts; a receiver without a server id is looked up by
            // phone first.
            addTaskReceiverToRecentContacts(task);
            KSOStat.onEventHappened("LIGHTING_BASIC_SAVE_MULTIPLE_PEOPLE_TASK",
                    MailPrefs.get(mContext).getLatestUserServerID());
        }
    }


    /**
     * Collects receivers that have an mWpsUserId but no mServerId, from the conference's subtasks
     * or from mTask. With none it saves at once; otherwise it asks UserService for them and saves
     * in the callback, which can run after the activity has finished.
     */
    private void saveActionIncludeWpsCompanyUser() {
        final List<Long> wpsIds = new ArrayList<Long>();
        if (mTask.mType == TaskType.TASK_TYPE_CONFERENCE) {
            final ConferenceDetailFragment conferenceDetailFragment = ((ConferenceDetailFragment) mTaskDetailFragment);
            List<Task> children = Lists.newArrayList();
            children.addAll(conferenceDetailFragment.getSubTasks());
            for (Task t : children) {
                List<User> users = t.getReceivers();
                if (users == null || users.size() <= 0) {
                    continue;
                }
                for (User u : users) {
                    if (TextUtils.isEmpty(u.mServerId)
                            && !TextUtils.isEmpty(u.mWpsUserId)) {
                        // Long.valueOf needs a numeric id; a non-numeric one throws
                        // NumberFormatException here, before any save.
                        wpsIds.add(Long.valueOf(u.mWpsUserId));
                    }
                }
            }
        } else {
            List<User> users = mTask.getReceivers();
            if (users == null || users.size() <= 0) {
                
            } else { 
                for (User u : users) {
                    if (TextUtils.isEmpty(u.mServerId)
                            && !TextUtils.isEmpty(u.mWpsUserId)) {
                        wpsIds.add(Long.valueOf(u.mWpsUserId));
                    }
                }
            }
        }
        // Keyed by info.getWpsUserId(), which is looked up below with the receiver's mWpsUserId,
        // so only equal strings match.
        final Map<String, UserInfo> wpsUsers = new HashMap<String, UserInfo>();
        if (wpsIds.size() > 0) {
            UserService userService = UserService.getInstance(mContext);
            Map<String, Object> map = CommonUtil.getParams(mContext);
            userService.getUsersThroughWpsId(map, wpsIds,
                    new Callback<Result<UserResponse>>() {

                        @Override
                        public void success(Result<UserResponse> userResponseResult,
                                Response response) {
                            // With a result code of 0 the receivers are resolved first. On any other
                            // code, as on failure, the task is saved with receivers unresolved.
                            if (userResponseResult != null
                                    && userResponseResult.getCode() == 0) {
                                UserResponse resp = userResponseResult.getData();
                                List<UserInfo> users = resp.getUsers();
                                // 批量保存用户数据
                                for (UserInfo info : users) {
                                    // Every returned user is stored locally before it is put into
                                    // the lookup map.
                                    UserService.getInstance(mContext).saveUserInfo(
                                            info, true);
                                    wpsUsers.put(info.getWpsUserId(), info);
                                }
                                // 设置task的的receiver
                                if (mTask.mType == TaskType.TASK_TYPE_CONFERENCE) {
                                    // Reads getSubTasks again so that the replacements below land
                                    // in the receiver lists the save will use.
                                    final ConferenceDetailFragment conferenceDetailFragment = ((ConferenceDetailFragment) mTaskDetailFragment);
                                    List<Task> children = Lists.newArrayList();
                                    children.addAll(conferenceDetailFragment.getSubTasks());
                                    for (Task t : children) {
                                        List<User> receivers = t.getReceivers();
                                        if (receivers == null || users.size() <= 0) {
                                            continue;
                                        }
                                        for (int i = 0; i < receivers.size(); i++) {
                                            User u = receivers.get(i);
                                            if (TextUtils.isEmpty(u.mServerId)
                                                    && !TextUtils.isEmpty(u.mWpsUserId)) {
                                                // A WPS id the server did not return converts to
                                                // null; the placeholder is kept then.
                                                User newUser = CommonUtil.convertUserInfoToUser(wpsUsers.get(u.mWpsUserId), null);
                                                if (newUser != null) {
                                                    receivers.set(i, newUser);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    List<User> receivers = mTask.getReceivers();
                                    if (receivers == null || receivers.size() <= 0) {
                                    } else { 
                                        for (int i = 0; i < receivers.size(); i++) {
                                            User u = receivers.get(i);
                                            if (TextUtils.isEmpty(u.mServerId)
                                                    && !TextUtils.isEmpty(u.mWpsUserId)) {
                                                if (TextUtils.isEmpty(u.mServerId)
                                                        && !TextUtils.isEmpty(u.mWpsUserId)) {
                                                    User newUser = CommonUtil.convertUserInfoToUser(wpsUsers.get(u.mWpsUserId), null);
                                                    // The resolved user replaces the placeholder in the
                                                    // same slot, so receiver order is kept. A WPS id the
                                                    // server did not return keeps its placeholder.
                                                    if (newUser != null) {
                                                        receivers.set(i, newUser);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs after every success response, whether or not the receivers were
                            // resolved.
                            saveAction();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            error.printStackTrace();
                            // A failed lookup still saves, with the unresolved placeholders kept.
                            saveAction();
                        }
                    });
        } else {
            saveAction();
        }
    }

    
    /**
     * Writes only when edited, and a new task with attachments counts as edited. It settles
     * content, attachment count and deleted attachments, then picks the action: conference
     * (subtasks prepared, stored removed subtasks deleted), new task, or update. Finally it
     * prepares mTask and queues the action with this as its callback.
     */
    private void saveAction() {

        if (mTask != null && mTask.mId == -1 && mTask.mAttachments != null
                && mTask.mAttachments.size() > 0) {
            setEditFlag(true);
        }
        if (getEdited()) {
            mTask.mContent = getContent();
            mTask.setTitle(mTask.getTitle());
            if (!mDeletedAttachments.isEmpty()) {
                Attachment.UIDeletes(mContext, mDeletedAttachments);
            }
            // Example: three attachments give 3, and a null list gives 0.
            mTask.mAttachmentCount =
                    mTask.mAttachments == null ? 0 : mTask.mAttachments.size();
            UserAction action = null;
            if (mTask.mType == Task.TaskType.TASK_TYPE_CONFERENCE) {
                Conference conference = new Conference();
                conference.setParent(mTask);
                final ConferenceDetailFragment conferenceDetailFragment = ((ConferenceDetailFragment) mTaskDetailFragment);
                List<Task> children = Lists.newArrayList();
                children.addAll(conferenceDetailFragment.getSubTasks());
                conference.setChildren(children);
                for (Task subTask : children) {
                    saveSingleTaskAction(subTask);
                }
                List<Task> deletedTasks = conferenceDetailFragment.getDeletedSubTasks();
                if (deletedTasks != null && deletedTasks.size() > 0) {
                    for (Task deletedTask : deletedTasks) {
                        // Only subtasks with a stored row (mId not -1) need deleting; unsaved ones
                        // are simply dropped.
                        if (deletedTask.mId != -1) {
                            Task.uiDelete(deletedTask, mContext);
                        }
                    }
                }
                action = new UserAction(UserAction.TYPE_ACTION_CONFERENCE_ADD_FROM_LOCAL, conference, -1, "", this);
            } else if (mTask.mId == -1) {
                if (mTask.mType == TaskType.TASK_TYPE_CARE) {
                    KSOStat.onEventHappened("LIGHTING_CARE_CREATE_NEW_CARE",
                            MailPrefs.get(getActivity()).getLatestUserServerID());
                    if (mTask.mAttachmentCount > 0) {
                        KSOStat.onEventHappened("CREATE_NEW_CARE_INCLUDE_VOICE",
                                MailPrefs.get(getActivity()).getLatestUserServerID());
                    }
                }
                action = new UserAction(UserAction.TYPE_ACTION_TASK_SAVE_FROM_LOCAL, mTask, -1, "", this);
                // Only tasks saved for the first time, not conferences, add to the created-task
                // count.
                ToDoSharedPreference.getInstance(mContext).addCreatedTaskCount();
            } else {
                action = new UserAction(UserAction.TYPE_ACTION_TASK_UPDATE_FROM_LOCAL, mTask, -1, "", this);
            }
            // Runs for every kind of save, the conference parent included.
            saveSingleTaskAction(mTask);
            ActionManager manager = ActionManager.getInstance(mContext);
            manager.put2FUAQ(action);
            // Clearing the flag makes the later automatic save in onDestroy write nothing.
            setEditFlag(false);
        }
    }

    /**
     * Called for the actions queued here with this as callback. Attachments whose taskID is still
     * 0 or -1 are pointed at the saved task's mId.
     */
    @Override
    public void onActionSuccess(final UserAction action) {
        // set remind must behind adding task saved to local database
        Task task = (Task) action.data;
        if (mTask.mAttachments != null && mTask.mAttachments.size() > 0) {
            for (Attachment attachment : mTask.mAttachments) {
                if (attachment.taskID == 0 || attachment.taskID == -1) {
                    ContentValues values = new ContentValues();
                    values.put("taskId", task.mId);
                    Attachment.update(mContext, Attachment.CONTENT_URI, attachment.mId,
                            values);
                }
            }
        }

        // Alarms are only set for memory-mode tasks or future remind times. An edited task is
        // always re-armed, because saveSingleTaskAction cancelled its alarm.
        if (task.isMemoryMode() || task.mRemindTime > System.currentTimeMillis()) {
            // Conference actions never arm an alarm here.
            if (action.type == UserAction.TYPE_ACTION_TASK_SAVE_FROM_LOCAL
                    || action.type == UserAction.TYPE_ACTION_TASK_UPDATE_FROM_LOCAL) {
                setRemind(task);
            }
        }
    }

    /**
     * Failure, progress and status of queued actions are not acted on.
     */
    @Override
    public void onActionFailed(UserAction action) {

    }

    @Override
    public void onActionProgress(UserAction action, int progress) {

    }

    @Override
    public void onActionStatus(UserAction action, int status) {

    }

    public String getContent() {
        return mTask.mContent;
    }

    /**
     * The task loader reads the row by TASK_ID from args. The attachment loader selects rows by
     * taskId, and for an unsaved task (mId -1) it only logs and returns null.
     */
    @Override
    public CursorLoader onCreateLoader(final int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER_ID_TASK:
                loader = new Task.TaskCursorLoader(mContext, args.getLong(TASK_ID));
                break;
            case ATTACHMENT_LOADER_ID:
                if (mTask.mId == -1) {
                    LogUtils.w(TAG, "task's id is invalid!");
                    break;
                }
                loader = new CursorLoader(mContext, Attachment.CONTENT_URI,
                        Attachment.CONTENT_PROJECTION, "taskId= ? ", new String[] {
                            String.valueOf(mTask.mId)
                        }, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        loader.reset();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // A null or empty cursor leaves the screen as it is.
        if (cursor == null) {
            LogUtils.w(TAG, "invalid cursor!");
            return;
        }
        if (cursor.getCount() == 0) {
            LogUtils.w(TAG, "cursor is empty!");
            return;
        }
        LogUtils.w(TAG, "loader: " + loader.getId());
        switch (loader.getId()) {
            case LOADER_ID_TASK:
                // Once the user has edited, loaded rows are dropped so local edits win.
                if (getEdited()) {
                    return;
                }
                // The attachment loader starts only now, when mTask.mId is already set from the
                // arguments.
                getLoaderManager().initLoader(ATTACHMENT_LOADER_ID, null, this);
                cursor.moveToFirst();
                Task task = new Task();
                task.restore(cursor);
                mTask.mAttachmentCount = task.mAttachmentCount;
                task.mReceivers = task.getAllReceivers(mContext);
                if (task.mType == Task.TaskType.TASK_TYPE_CARE) {
                    task.mReminderTimes =
                            ReminderTime.restoreAllReminderByTaskId(mContext, task.mId);
                    if (mIsFirstLoad) {
                        mIsFirstLoad = false;
                        KSOStat.onEventHappened("LIGHTING_CARE_OPEN_CARE_TASK_INTERFACE",
                                MailPrefs.get(getActivity()).getLatestUserServerID());
                    }
                }
                task.mAttachments = Attachment.restoreAttachmentsWithTaskId(mContext,
                        String.valueOf(task.mId));
                // The old type is kept so that a row of a different type goes through
                // switchTaskType and its child swap, while the same type only refreshes the child.
                // getEdited() is false at this point, so the switch keeps the loaded attachments.
                TaskType oldTaskType = mTask.mType;
                Task.copyValue(mTask, task);
                configUIByTask();
                initSaveButton();
                if (oldTaskType != mTask.mType) {
                    switchTaskType(mTask.mType);
                } else {
                    mTaskDetailFragment.updateUi();
                }
                removeChatViewIfNeed();

                // Sends a RESPONSE notify when a signed-in user who is not the creator opens a
                // synced task with receivers; it is skipped when MailPrefs already holds a
                // response flag for this user and task.
                if (!TextUtils.isEmpty(mCurrentUser)
                        && mTask.getReceiversCount() > 0
                        && !TextUtils.isEmpty(mTask.mCreator)
                        && !TextUtils.isEmpty(mTask.mServerId)
                        && !mTask.mCreator.equalsIgnoreCase(mCurrentUser)
                        && !MailPrefs.get(mContext).getResponseFlag(mCurrentUser,
                                mTask.mServerId)) {
                    HttpHelper.sendNotify(mContext, task, Notify.NOTIFY_EVENT_TYPE.RESPONSE);
                }
               
                // Opening the task clears its unread mark and queues a TYPE_ACTION_TASK_UPDATE
                // with a null callback.
                if (mTask.mUnreadMark > 0) {
                    mTask.mUnreadMark = 0;
                    ActionManager actionManager = ActionManager.getInstance(mContext);
                    UserAction userAction = new UserAction(
                            UserAction.TYPE_ACTION_TASK_UPDATE,
                            mTask,
                            -1, "", null);
                    actionManager.put2FUAQ(userAction);
                }
                // The share button is shown and enabled only for the creator of a non-conference
                // task.
                if (!TextUtils.isEmpty(mCurrentUser) && !TextUtils.isEmpty(mTask.mCreator)&&mTask.mCreator.equalsIgnoreCase(mCurrentUser)&&mTask.mType!=TaskType.TASK_TYPE_CONFERENCE) {
                    mSaveButton.setVisibility(View.VISIBLE);
                    mSaveButton.setEnabled(true);
                } else {
                    mSaveButton.setVisibility(View.GONE);
                    mSaveButton.setEnabled(false);
                }
                break;
            case ATTACHMENT_LOADER_ID:
                // For the user's own tasks the child handles the attachments itself, passing true.
                if (CommonUtil.createdByYourself(mTask)) {
                    mTaskDetailFragment.onLoadAttachmentFinished(true);
                } else {
                    // Attachment rows are matched on the calling thread. Only path and size of
                    // attachments already in mTask are refreshed, matched by mId.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (cursor != null) {
                                boolean isChanged = false;
                                try {
                                    final List<Attachment> attachments = Lists.newArrayList();
                                    while(cursor.moveToNext()) {
                                        Attachment restoredAttachment = new Attachment();
                                        restoredAttachment.restore(cursor);
                                        // Example: rows with ids 5 and 9 against task attachments
                                        // 9 and 12 update only 9, list it and set isChanged; row 5
                                        // is ignored.
                                        for(Attachment attachment : mTask.mAttachments) {
                                            if ( restoredAttachment.mId == attachment.mId) {
                                                attachment.path = restoredAttachment.path;
                                                attachment.size = restoredAttachment.size;
                                                attachments.add(attachment);
                                                isChanged = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (isChanged) {
                                        // Whether there are changes is decided here; the child is
                                        // only told when at least one attachment matched.
                                        Utility.getMainThreadHandler().post(new Runnable(){                                            
                                            @Override
                                            public void run() {
                                                int attachmentListSize = attachments.size();
                                                LogUtils.w(TAG, "task: " + mTask.mAttachmentCount + ":" + attachmentListSize);
                                                mTaskDetailFragment.onLoadAttachmentFinished(false);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    LogUtils.w(TAG, "failed to refresh attachments: " + e);
                                }
                            }
                        }
                    });
                    // Because run() finishes before returning, the post above still queues the
                    // child's onLoadAttachmentFinished for a later turn of the main looper.
                    thread.run();
                }

                break;
        }
    }

    private void initSaveButton() {
    }

    /**
     * Reconfigures this fragment's views directly; runOnUiThread runs the child's reloadData at
     * once when already on the UI thread, otherwise it posts it.
     */
    @Override
    protected void reloadData() {
        configUIByTask();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTaskDetailFragment.reloadData();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            com.velberia.mail.utils.LogUtils.e(TAG, "view is null in function onClick()");
            return;
        }

        // The title, the task title and the back button all act as back. A tab switches type only
        // for an unsaved task, and only when it differs from the current tab.
        switch (view.getId()) {
            case R.id.detail_back_button:
            case R.id.title_content:
            case R.id.task_title_content:
                getActivity().onBackPressed();
                break;
            case R.id.task_common_segment:
            case R.id.task_care_segment:
                // The tag is the index set in onCreateView, 0 or 1.
                int tag = (Integer) view.getTag();
                if (mTask.mId == -1 && mPreSegmentIndex != tag) {
                    switchTaskType(TaskType.valueOf(tag));
                }
                break;
            default:
                break;
        }
    }


    /**
     * The detail child gets the first chance to handle back. If it doesn't, an edited task that
     * has no receivers and is not a conference is saved with a toast, while one with receivers or
     * a conference asks first. It returns true whenever the back press is handled here.
     */
    public boolean onBackPressed() {
        boolean ret = mTaskDetailFragment == null ? false : mTaskDetailFragment.onBackPressed();
        if (!ret) {
            if (getEdited()) {
                if (getTask().getReceiversCount() <= 0 && getTask().mType != Task.TaskType.TASK_TYPE_CONFERENCE) {
                    saveTask();
                    CommonUtil.showToast(mContext,R.string.task_have_been_saved);
                } else {
                    showSaveTaskConfirmDialog();
                }
                ret = true;
            } else {
                CommonUtil.hideKeyboard(getActivity());
                ret = false;
            }
        }
        return ret;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mTaskDetailFragment.dispatchTouchEvent(ev);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the support Fragment's private mChildFragmentManager through reflection, so the
        // next getChildFragmentManager builds a new manager. If the field is not found, the
        // RuntimeException ends detach with a crash.
        try {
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
        // Loaders are destroyed before super.onDestroy.
        getLoaderManager().destroyLoader(LOADER_ID_TASK);
        getLoaderManager().destroyLoader(ATTACHMENT_LOADER_ID);
        super.onDestroy();
        CommonUtil.hideKeyboard(mSaveButton);
        // A task with no receivers that is not a conference is saved automatically; saveAction
        // writes nothing unless the edit flag is still set.
        if (getTask().getReceiversCount() <= 0 && getTask().mType != Task.TaskType.TASK_TYPE_CONFERENCE) {
            saveTask();
        }
    }


    /**
     * Toggles between common and care; any other type, a conference included, goes to common.
     */
    private void showTaskTypeSelector() {
        switchTaskType(mTask.mType == TaskType.TASK_TYPE_COMMON ? TaskType.TASK_TYPE_CARE : TaskType.TASK_TYPE_COMMON);
    }

    /**
     * Save calls saveTask, which also finishes the activity; discard finishes the activity without
     * saving.
     */
    private void showSaveTaskConfirmDialog() {
        CommonUtil.hideKeyboard(getActivity());
        final AskDialog dialog = new AskDialog(mContext);
        dialog.setTitle(getString(R.string.confirm_save_task));
        dialog.setNoButtonText(R.string.confirm_save_task_discard);
        dialog.setYseButtonText(R.string.confirm_save_task_save);
        dialog.setYseButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                saveTask();
            }
        });
        dialog.setNoButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        dialog.show();
    }


    private void setRemind(Task task) {
        // An alarm is set for memory-mode tasks or when mRemindTime is at least 10000; e.g. 0 or
        // 5000 is skipped.
        if (task.isMemoryMode() || (task.mRemindTime >= 10 * 1000)) {
            NotificationUtils.setAlarmService(mContext, task);
        }
    }

    public boolean getEdited() {
        return mEdited;
    }

    /**
     * Every flag change also goes through initSaveButton.
     */
    public void setEditFlag(boolean editFlag) {
        mEdited = editFlag;
        initSaveButton();
    }

    public View findViewById(int resId) {
        return getView().findViewById(resId);
    }

    /**
     * With no arguments this returns a fresh empty Bundle on each call, so every read gets its
     * default and nothing put into it is kept.
     */
    private Bundle getBundle() {
        return getArguments() == null ? new Bundle() : getArguments();
    }

    /**
     * Caches the bar background on first use, animates it with getDrawableAnim(false), and slides
     * the title and button container out. Both views share mOutAnim, whose listener hides them
     * when it ends; each call replaces that listener.
     */
    public void titleAnimOut() {
        
        if (mActionBarBackground == null) {
            mActionBarBackground = mActionBarLayout.getBackground();
        }
        mToolBarTitle.clearAnimation();
        mButtonContainer.clearAnimation();
        
        
        AnimationUtil.getDrawableAnim(mActionBarBackground, false).start();
        ensureAnims();
        mOutAnim.setAnimationListener(new Animation.AnimationListener() {          
            @Override
            public void onAnimationStart(Animation animation) {              
            }          
            @Override
            public void onAnimationRepeat(Animation animation) {                
            }          
            @Override
            public void onAnimationEnd(Animation animation) {                
                mToolBarTitle.setVisibility(View.GONE);
                mButtonContainer.setVisibility(View.GONE);
            }
        });
        mToolBarTitle.startAnimation(mOutAnim);
        mButtonContainer.startAnimation(mOutAnim);
    }
    
    /**
     * The views are made visible before the in-animation starts, so they slide in instead of
     * appearing at the end.
     */
    public void titleAnimIn() {
        if (mActionBarBackground == null) {
            com.velberia.mail.utils.LogUtils.e(TAG, "titleAnimOut should be called before titleAnimIn");
            return;
        }
        AnimationUtil.getDrawableAnim(mActionBarBackground, true).start();
        mToolBarTitle.setVisibility(View.VISIBLE);
        mButtonContainer.setVisibility(View.VISIBLE);
        mToolBarTitle.clearAnimation();
        mButtonContainer.clearAnimation();
        ensureAnims();
        mToolBarTitle.startAnimation(mInAnim);
        mButtonContainer.startAnimation(mInAnim);
    }

    /**
     * Loads each animation once; setFillAfter keeps the final frame after it ends. It needs
     * mContext, so it works only after onActivityCreated.
     */
    private void ensureAnims() {
        if (mInAnim == null) {
            mInAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_fade_in_from_right);
            mInAnim.setFillAfter(true);
        }
        if (mOutAnim == null) {
            mOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_fade_out_to_right);
            mOutAnim.setFillAfter(true);
        }
    }
    
    public Task getTask() {
        return mTask;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // checkAccountChanged supplies loadedUserId. When that differs from mCurrentUser ignoring
        // case, the current user changes, and an unsaved task's creator follows it.
        checkAccountChanged();
        if (!Strings.nullToEmpty(mCurrentUser).equalsIgnoreCase(
                Strings.nullToEmpty(loadedUserId))) {
            mCurrentUser = loadedUserId;
            if (mTask != null && mTask.mId == -1) {
                mTask.mCreator = mCurrentUser;
            }
        }
    }
   
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the detail child through pushActivityResult, then to every
        // non-null child fragment in the child manager, which holds both the detail and the chat
        // children.
        if (mTaskDetailFragment != null) {
            mTaskDetailFragment.pushActivityResult(requestCode, resultCode, data);
        }
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

}
