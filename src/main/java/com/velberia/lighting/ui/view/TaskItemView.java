/*
 * Renders one row of a task list by inflating a layout and binding a ListTask read from a database
 * cursor to its title, repeat icon, deadline text, done strike-through, star, unread marker,
 * received flag, today or past flag, type icon and conference progress. The cursor overload
 * restores mTask and loads care-task attachments, then calls the Task overload. That overload
 * decides whether to show a remind button (tasks the current user sent), a confirm button (tasks
 * the user received) or, for care tasks with attachments, a voice player. Tapping remind or
 * confirm stores the bound task and runs a closing animation, and when all animations end a notify
 * request is sent for the stored task. Voice playback goes through shared player and playing-task
 * singletons and refreshes whichever adapter created the view, so every row redraws its animation
 * state.
 */
package com.velberia.lighting.ui.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.controller.CareVoicePlayer;
import com.velberia.lighting.controller.PlayingTaskManager;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.Notify;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.adapter.TaskCursorTreeAdapter;
import com.velberia.lighting.ui.adapter.TaskListAdapter;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ConferenceDBUtils;
import com.velberia.lighting.utils.DateUtils;
import com.velberia.lighting.utils.HttpHelper;
import com.velberia.lighting.utils.TaskUtils;

import java.io.File;
import java.util.Date;

/**
 * View references are found once in initView, while per-row state (mTask, mOldTask, mGroupMode,
 * mIsFirstItemInGroup) is replaced on each fillData, so one instance can be rebound to many rows.
 */
public class TaskItemView extends LinearLayout {

    private ImageView mNewInfoImage;
    private ImageView mRecycleImage;
    private TextView mContentText;
    private TextView mSwipeRightMenuText;
    private TextView mTimeInfo;
    private TextView mTimeFlagText;

    private TextView mReceivedFlag;
    private TextView mProgressOfCompletion;
    private ImageView mSwipeRightMenuImage;
    private ImageView mDoneFlagImage;
    private ImageView mStarImage;
    private ImageView mCareTaskIcon;
    /**
     * The visibility of these two buttons drives mOperationContainer, mConfimLayout,
     * mRemindLayout, mRightIconLayout and the voice player.
     */
    private CloseableLayout mConfirmButton;
    private CloseableLayout mRemindButton;
    private View mCareVoicePlayerContainer;
    private View mInfoLeftSpacer;
    private View mOperationContainer;
    private View mRightIconLayout;
    private ImageView mCareVoicePlayer;
    private AnimationDrawable mVoiceAnimation;
    private TextView mVoiceDuration;

    private Context mContext;
    private TaskCursorTreeAdapter mAdapter;
    private TaskListAdapter mTaskListAdapter;
    private String mCurrentUserSID;
    /**
     * mOldTask is the task from the previous bind and is compared with mTask to decide whether a
     * button is newly shown. mConfirmTask and mRemindTask are captured at tap time, so the request
     * sent after the animation uses the tapped task even if the view has since been rebound.
     */
    private ListTask mTask;
    private ListTask mOldTask;
    private ListTask mConfirmTask;
    private ListTask mRemindTask;
    /**
     * Set by fillData(Cursor, int). The value 112 hides the today or past flag.
     */
    private int mGroupMode = 0;
    private boolean mIsFirstItemInGroup = false;
    private View mConfimLayout;
    private View mRemindLayout;
    /**
     * Colours are resolved once in initView and reused on every bind.
     */
    private int mDoneColor;
    private int mUnDoneTitleColor;
    private int mUndoneInfoColor;
    private int mUndoneAssistColor;
    private int mDoneSmallTextColor;
    private int mPinkColor;

    public TaskItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public TaskItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Only one adapter is set per constructor. The XML constructors leave both null, so
     * notifyDataSetChanged then does nothing.
     */
    public TaskItemView(Context context, TaskCursorTreeAdapter adapter) {
        super(context);
        mAdapter = adapter;
        initView(context);
    }

    public TaskItemView(Context context, TaskListAdapter adapter) {
        super(context);
        mTaskListAdapter = adapter;
        initView(context);
    }

    /**
     * Returns the ListTask restored from the cursor. It is null until a cursor has been bound.
     */
    public Task getTask() {
        return mTask;
    }

    /**
     * The drawable is read back after setImageResource, because that call creates the
     * AnimationDrawable that is then started.
     */
    private void startVoiceAnimation() {
        mCareVoicePlayer.setImageResource(R.anim.care_voice_player_anim);
        mVoiceAnimation = (AnimationDrawable) mCareVoicePlayer.getDrawable();
        mVoiceAnimation.start();
    }

    /**
     * Null-checked because no animation may have started on this view yet. The last frame is
     * selected before the image is reset to the static default.
     */
    private void stopVoiceAnimation() {
        if (mVoiceAnimation != null) {
            mVoiceAnimation.stop();
            mVoiceAnimation.selectDrawable(mVoiceAnimation.getNumberOfFrames() - 1);
        }
        mCareVoicePlayer.setImageResource(R.drawable.care_voice_player_default);
    }

    /**
     * Refreshes both adapters when present, so every visible row rebinds and shows its current
     * play state.
     */
    private void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mTaskListAdapter != null) {
            mTaskListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns at once on a null task. Title and click handling use the parameter, while every
     * other field is read from mTask. The cursor overload passes mTask itself, so the two are the
     * same object there.
     */
    public void fillData(final Task task) {
        if (task == null) {
            return;
        }

        // Reread on every bind, so the sent and received checks follow the latest signed-in user.
        mCurrentUserSID = MailPrefs.get(mContext).getLatestUserServerID();

        // Restores visibility and a wrap_content height before binding.
        heightReset();
        boolean isSent = false;
        boolean isRecv = false;
        // Sent or received is decided only when the task has receivers and a creator. For example,
        // mReceiverCount 0 leaves both flags false, so neither button appears.
        if (mTask.mReceiverCount > 0 && !TextUtils.isEmpty(mTask.mCreator)) {
            if (mTask.mCreator.equalsIgnoreCase(mCurrentUserSID)) {
                isSent = true;
            } else {
                isRecv = true;
            }
        }

        // An empty title falls back to a placeholder chosen by task type.
        if (TextUtils.isEmpty(task.getTitle())) {
            if (task.mType == Task.TaskType.TASK_TYPE_CARE) {
                mContentText.setText(R.string.care_task_no_content);
            } else if (task.mType == Task.TaskType.TASK_TYPE_CONFERENCE) {
                mContentText.setText(R.string.conference_no_content);
            } else {
                mContentText.setText(R.string.no_content);
            }
        } else {
            mContentText.setText(task.getTitle());
        }
        // 循环模式
        if (TextUtils.isEmpty(mTask.mRepeat) || mTask.mRepeat.equalsIgnoreCase(RepeatModel.no.toString())) {
            // Hidden when the repeat value is empty or equals RepeatModel.no's string, compared
            // ignoring case.
            mRecycleImage.setVisibility(View.GONE);
        } else {
            mRecycleImage.setVisibility(View.VISIBLE);
        }
        // 设置截止日期信息显示
        if (mTask.mEndTime > 0) {
            mTimeInfo.setVisibility(View.VISIBLE);
            mTimeInfo.setText(CommonUtil.getFormatDateSting(mContext, mTask));
        } else {
            mTimeInfo.setVisibility(View.GONE);
        }
        // Deadline text turns red only when a deadline exists and the task is outdated. The done
        // branch below overrides this with the done colour.
        if (mTask.mEndTime != 0L && mTask.isOutdated()) {
            mTimeInfo.setTextColor(mUndoneInfoColor);
        } else {
            mTimeInfo.setTextColor(mUndoneAssistColor);
        }
        // 当前任务是否可归档
        boolean canArchived = false;
        // Any status other than STATUS_NORMAL counts here, and that later keeps the voice player
        // hidden.
        if (mTask.mStatus != Task.STATUS_NORMAL) {
            canArchived = true;
        }
        // 设置完成信息
        if (mTask.mStatus > Task.STATUS_NORMAL || mTask.mStatus == Task.STATUS_DONE_PENDING) {
            // A status above STATUS_NORMAL, or STATUS_DONE_PENDING, counts as done. The strike
            // flag is ORed in here and masked out in the else branch, so a reused view never keeps
            // a stale strike.
            mContentText.getPaint().setFlags(mContentText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mContentText.setTextColor(mDoneColor);
            mTimeInfo.setTextColor(mDoneSmallTextColor);
            mDoneFlagImage.setSelected(true);
        } else {
            // Clears only the strike-through bit and keeps the other paint flags.
            int paintFlags = mContentText.getPaintFlags();
            mContentText.getPaint().setFlags(paintFlags & ~Paint.STRIKE_THRU_TEXT_FLAG);
            mContentText.setTextColor(mUnDoneTitleColor);
            mDoneFlagImage.setSelected(false);
        }
        // Archived rows hide the done checkbox and show a spacer in its place.
        if (mTask.mStatus == Task.STATUS_ARCHIVED) {
            mDoneFlagImage.setVisibility(View.GONE);
            mInfoLeftSpacer.setVisibility(View.VISIBLE);
        } else {
            mInfoLeftSpacer.setVisibility(View.GONE);
            mDoneFlagImage.setVisibility(View.VISIBLE);
        }
        // For conferences only the creator may toggle done. If no user id is known it stays
        // enabled, as it does for all other types.
        if (mTask.mType == Task.TaskType.TASK_TYPE_CONFERENCE) {
            if (!TextUtils.isEmpty(mCurrentUserSID)) {
                if (mCurrentUserSID.equalsIgnoreCase(mTask.mCreator)) {
                    mDoneFlagImage.setEnabled(true);
                } else {
                    mDoneFlagImage.setEnabled(false);
                }
            } else {
                mDoneFlagImage.setEnabled(true);
            }
        } else {
            mDoneFlagImage.setEnabled(true);
        }
        // 设置标星
        if (mTask.mEmergency > 0) {
            // The swipe menu text and image follow the star state, so they always show the current
            // state.
            mStarImage.setVisibility(View.VISIBLE);
            mSwipeRightMenuText.setText(R.string.item_star);
            mSwipeRightMenuImage.setSelected(true);
        } else {
            mStarImage.setVisibility(View.GONE);
            mSwipeRightMenuText.setText(R.string.item_unstar);
            mSwipeRightMenuImage.setSelected(false);
        }
        // 设置新信息标示
        if (mTask.mUnreadMark > 0 && mTask.mStatus == Task.STATUS_NORMAL) {
            // The unread marker appears only on normal-status rows. The first row of a group gets
            // a different drawable.
            if (mIsFirstItemInGroup) {
                mNewInfoImage.setImageResource(R.drawable.list_new_top);
            } else {
                mNewInfoImage.setImageResource(R.drawable.list_new);
            }
            mNewInfoImage.setVisibility(View.VISIBLE);
        } else {
            mNewInfoImage.setVisibility(View.GONE);
        }
        // 设置接收标示
        if (!TextUtils.isEmpty(mCurrentUserSID) && !mCurrentUserSID.equalsIgnoreCase(mTask.mCreator)) {
            // Shown whenever a user id is known and differs from the creator, independent of the
            // receiver count used for isRecv.
            mReceivedFlag.setVisibility(View.VISIBLE);
        } else {
            mReceivedFlag.setVisibility(View.GONE);
        }
        // 设置时间标示
        if (mGroupMode == 112) {
            // Group mode 112, which the one-argument cursor overload passes, never shows the flag.
            mTimeFlagText.setVisibility(View.GONE);
        } else {
            // 是否是今天, 显示逻辑
            if (DateUtils.isToday(mTask.mEndTime)) {
                mTimeFlagText.setText(R.string.today_short);
                mTimeFlagText.setBackgroundResource(R.drawable.list_item_today_flag_bg);
                mTimeFlagText.setVisibility(View.VISIBLE);
                mTimeFlagText.setTextColor(mUndoneAssistColor);
            } else if (mTask.mEndTime > 0L && DateUtils.getDayStartEndTime(new Date(), 0).getStartTime() > mTask.mEndTime) {
                // Shown only for a positive deadline before the start of today. A zero deadline
                // never counts as past, and a today deadline is caught by the branch above first.
                mTimeFlagText.setText(R.string.past_short);
                mTimeFlagText.setBackgroundResource(R.drawable.list_item_past_flag_bg);
                mTimeFlagText.setVisibility(View.VISIBLE);
                mTimeFlagText.setTextColor(mUndoneAssistColor);
            } else {
                mTimeFlagText.setVisibility(View.GONE);
            }
        }

        // Both buttons start hidden so a reused view never carries them over from a previous row.
        mRemindButton.setVisibility(View.GONE);
        mConfirmButton.setVisibility(View.GONE);

        // Conference tasks never get a button, and none are shown without a signed-in user id.
        if (!TextUtils.isEmpty(mCurrentUserSID)) {
            if (mTask.mType != Task.TaskType.TASK_TYPE_CONFERENCE) {
                // 根据权限和机制确定是否需要提醒或确定的按钮
                if (isSent) {
                    if ((mTask.mReply == 0 && mTask.mLastRemindTime > 0) || mTask.mReply != 1) {

                    }
                    // Remind needs creation and the last reminder both more than an hour ago,
                    // normal status and a server id. A last remind time of 0 passes. Example:
                    // created two hours ago and reminded thirty minutes ago means hidden.
                    if (mTask.mCreateTime < System.currentTimeMillis() - NotificationUtils.ONE_HOUR && mTask.mLastRemindTime < System.currentTimeMillis() - NotificationUtils.ONE_HOUR
                            && mTask.mStatus == Task.STATUS_NORMAL && !TextUtils.isEmpty(mTask.mServerId)) {
                        mRemindButton.setVisibility(View.VISIBLE);
                    }
                } else if (isRecv) {
                    // Confirm shows for received tasks that were reminded at least once, whose
                    // reply is not 1 and whose status is normal.
                    if (mTask.mRemindCount > 0 && mTask.mReply != 1 && mTask.mStatus == Task.STATUS_NORMAL) {
                        mConfirmButton.setVisibility(View.VISIBLE);
                    }
                }

            }
        }
        // 根据更新判断是否需显示动画
        if (mConfirmButton != null && mConfirmButton.getVisibility() == View.VISIBLE) {
            // reset returns the button to its resting state, and animClose runs only when
            // TaskUtils reports it as newly shown compared with mOldTask. This must stay before
            // mOldTask is overwritten below.
            mConfirmButton.reset();
            if (TaskUtils.isNewShowConfirm(mOldTask, mTask, mCurrentUserSID)) {
                mConfirmButton.animClose();
            }
        }
        if (mRemindButton != null && mRemindButton.getVisibility() == View.VISIBLE) {
            mRemindButton.reset();
            if (TaskUtils.isNewShowRemind(mOldTask, mTask, mCurrentUserSID)) {
                mRemindButton.animClose();
            }
        }
        // 根据操作View子控件Visibility状态, 判断是否要显示
        if (mRemindButton.getVisibility() == View.GONE && mConfirmButton.getVisibility() == View.GONE) {
            // The container is hidden only when both buttons are hidden.
            mOperationContainer.setVisibility(View.GONE);
        } else {
            mOperationContainer.setVisibility(View.VISIBLE);
        }
        // 设置关怀和会议图标, 进度文字
        if (mTask.mType == Task.TaskType.TASK_TYPE_CONFERENCE) {
            // Conferences show the meeting icon with progress text, and care tasks show the love
            // icon without it.
            mCareTaskIcon.setVisibility(View.VISIBLE);
            mCareTaskIcon.setImageResource(R.drawable.list_icon_meeting);
            mProgressOfCompletion.setVisibility(View.VISIBLE);
        } else if (mTask.mType == Task.TaskType.TASK_TYPE_CARE) {
            mCareTaskIcon.setVisibility(View.VISIBLE);
            mCareTaskIcon.setImageResource(R.drawable.list_icon_love);
            mProgressOfCompletion.setVisibility(View.GONE);
        } else {
            mProgressOfCompletion.setVisibility(View.GONE);
            mCareTaskIcon.setVisibility(View.GONE);
        }
        if (mTask.mType == Task.TaskType.TASK_TYPE_CONFERENCE) {
            // The progress text is loaded from the database by server id.
            ConferenceDBUtils.loadTextFromDB(mTask.mServerId, mProgressOfCompletion, mContext);
        } else {
            mProgressOfCompletion.setVisibility(View.GONE);
        }

        // These lookups run on every bind.
        mCareVoicePlayerContainer = findViewById(R.id.care_voice_player_container);
        mVoiceDuration = (TextView) findViewById(R.id.care_voice_player_duration_tv);
        // The player shows only for normal-status care tasks with attachments and no visible
        // button. mAttachmentCount is set by the cursor overload.
        if (canArchived || mTask.mType != Task.TaskType.TASK_TYPE_CARE || mTask.mAttachmentCount <= 0 || mRemindButton.getVisibility() != View.GONE || mConfirmButton.getVisibility() != View.GONE) {
            mCareVoicePlayerContainer.setVisibility(View.GONE);
        } else {
            mCareVoicePlayerContainer.setVisibility(View.VISIBLE);
            // Only the first attachment is used. A null path becomes empty so new File does not
            // throw. The duration is shown only when the file exists and is blank otherwise.
            Attachment attachment = mTask.mAttachments.get(0);
            attachment.path = Strings.nullToEmpty(attachment.path);
            if (new File(attachment.path).exists()) {
                mVoiceDuration.setText(CommonUtil.getSecondStringFromSecond(
                        CommonUtil.getMusicLength(mContext, new File(attachment.path))));
            } else {
                mVoiceDuration.setText("");
            }
            // The player takes the place of the operation container.
            mOperationContainer.setVisibility(View.GONE);
        }

        // mCareVoicePlayer is first assigned here, so start and stopVoiceAnimation depend on this
        // line running before them. The animation runs only while PlayingTaskManager holds this
        // task id.
        mCareVoicePlayer = (ImageView) findViewById(R.id.care_voice_player_image);
        if (PlayingTaskManager.getInstance().hasTaskId(task.mId)) {
            startVoiceAnimation();
        } else {
            stopVoiceAnimation();
        }

        // The listener is replaced on each bind and captures the task parameter, so a tap acts on
        // the task bound at that time.
        mCareVoicePlayerContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Attachments are reloaded from the database at tap time instead of reusing the
                // list loaded during binding.
                task.mAttachments = Attachment.restoreAttachmentsWithTaskId(mContext, String.valueOf(task.mId));

                if (task.mAttachments != null && !task.mAttachments.isEmpty()) {
                    Attachment attachment = task.mAttachments.get(0);
                    attachment.path = Strings.nullToEmpty(attachment.path);
                    if (new File(attachment.path).exists()) {
                        // Nothing happens when checkAudioFile rejects the file.
                        if (CommonUtil.checkAudioFile(attachment.path, mContext)) {
                            // If anything is playing it is stopped and all ids are cleared. When
                            // it was this task the tap acts as stop and returns; otherwise
                            // playback switches to this task.
                            if (CareVoicePlayer.getInstance(mContext).isPlaying()) {
                                boolean isSame = PlayingTaskManager.getInstance().hasTaskId(task.mId);
                                CareVoicePlayer.getInstance(mContext).stop();
                                PlayingTaskManager.getInstance().clearTaskId();
                                notifyDataSetChanged();
                                if (isSame) {
                                    return;
                                }
                            }
                            // Listeners are set before play, so completion or an error removes
                            // this id and refreshes the rows. Returning true from onError marks
                            // the error as handled.
                            CareVoicePlayer.getInstance(mContext).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    PlayingTaskManager.getInstance().removePlaingTask(task.mId);
                                    notifyDataSetChanged();
                                }
                            });
                            CareVoicePlayer.getInstance(mContext).setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    PlayingTaskManager.getInstance().removePlaingTask(task.mId);
                                    notifyDataSetChanged();
                                    return true;
                                }
                            });
                            // The id is added after playback starts, and the refresh makes this
                            // row start its animation.
                            CareVoicePlayer.getInstance(mContext).play(attachment.path);
                            PlayingTaskManager.getInstance().addPlayingTask(task.mId);
                            notifyDataSetChanged();
                        }
                    } else {
                        // When the file is missing, state 2 is written to the attachment row and
                        // an attachment sync is requested, and nothing is played.
                        ContentValues cv = new ContentValues();
                        cv.put("state", Integer.valueOf(2));
                        attachment.update(mContext, cv);
                        CommonUtil.syncAttachment(mContext);
                    }
                }
            }
        });

        // Kept for the next bind's newly-shown comparison.
        mOldTask = mTask;

        // Right-side icons give way whenever a button or the voice player occupies that space.
        if (mRemindButton.getVisibility() == View.VISIBLE || mConfirmButton.getVisibility() == View.VISIBLE
                || mCareVoicePlayerContainer.getVisibility() == View.VISIBLE) {
            mRightIconLayout.setVisibility(View.GONE);
        } else {
            mRightIconLayout.setVisibility(View.VISIBLE);
        }
        // The outer layouts mirror their buttons' visibility.
        mConfimLayout.setVisibility(mConfirmButton.getVisibility());
        mRemindLayout.setVisibility(mRemindButton.getVisibility());
    }

    public void fillData(Cursor tmpCursor) {
        // Uses group mode 112, which hides the today or past flag.
        fillData(tmpCursor, 112);
    }

    public void fillData(Cursor tmpCursor, int groupMode) {

        // A null or empty cursor leaves the view showing its previous data.
        if (tmpCursor == null || tmpCursor.getCount() == 0) {
            return;
        }

        // The first cursor row selects the top variant of the unread marker.
        if (tmpCursor.isFirst()) {
            mIsFirstItemInGroup = true;
        } else {
            mIsFirstItemInGroup = false;
        }
        mGroupMode = groupMode;
        // A new ListTask on each bind keeps mOldTask pointing at the previous, unchanged object.
        mTask = new ListTask();
        mTask.restore(tmpCursor);
        if (mTask != null) {

            if (mTask.mType == Task.TaskType.TASK_TYPE_CARE) {
                // Only care tasks load attachments. The count is the list size, or 0 when the list
                // is null, and it gates the voice player.
                mTask.mAttachments = Attachment.restoreAttachmentsWithTaskId(mContext, String.valueOf(mTask.mId));
                mTask.mAttachmentCount = mTask.mAttachments != null ? mTask.mAttachments.size() : 0;
            }

            fillData(mTask);
        }
    }

    /**
     * Must run before any fillData, since every bind uses the views and colours cached here.
     */
    public void initView(Context context) {

        mContext = context;
        View.inflate(mContext, R.layout.task_list_item_layout, this);

        mContentText = (TextView) findViewById(R.id.item_content);
        mTimeInfo = (TextView) findViewById(R.id.item_time_info);
        mTimeFlagText = (TextView) findViewById(R.id.time_flag_text);
        mSwipeRightMenuText = (TextView) findViewById(R.id.swipe_right_text);
        mReceivedFlag = (TextView) findViewById(R.id.item_received);
        mSwipeRightMenuImage = (ImageView) findViewById(R.id.star_image);
        mRecycleImage = (ImageView) findViewById(R.id.item_recycle_image);
        mDoneFlagImage = (ImageView) findViewById(R.id.item_choose);
        mStarImage = (ImageView) findViewById(R.id.star_marked_image);
        mNewInfoImage = (ImageView) findViewById(R.id.info_image);
        mInfoLeftSpacer = findViewById(R.id.item_choose_info_spacer);
        initConfirmButton();
        initRemindButton();
        mOperationContainer = findViewById(R.id.task_operations_container);
        mCareTaskIcon = (ImageView) findViewById(R.id.item_care_image);
        mProgressOfCompletion = (TextView) findViewById(R.id.progress_of_completion);
        mRightIconLayout = findViewById(R.id.content_right_layout);
        mRemindLayout = findViewById(R.id.item_remind_layout);
        mConfimLayout = findViewById(R.id.item_confirm_layout);

        mDoneColor = getResources().getColor(R.color.item_done_text_color);
        mUnDoneTitleColor = getResources().getColor(R.color.title_color);
        mUndoneInfoColor = getResources().getColor(R.color.lighting_red);
        mUndoneAssistColor = getResources().getColor(R.color.assist_color);
        mDoneSmallTextColor = getResources().getColor(R.color.item_done_small_text_color);
        mPinkColor = getResources().getColor(R.color.lighting_pink);
    }

    /**
     * A tap acts only when getStatus() returns 3. It captures mTask, opens the button and plays
     * the click sound. When the hide animation starts, a plain view animates using
     * getLeftAnimation with a send sound. After all animations, a REPLY notify is sent.
     */
    private void initConfirmButton() {
        mConfirmButton = (CloseableLayout) findViewById(R.id.item_confirm);
        CloseableLayout.AnimListener animListener = new CloseableLayout.AnimListener() {

            @Override
            public void onAnimStart(boolean isHide) {
                if (isHide) {
                    View plainView = findViewById(R.id.plain);
                    plainView.setVisibility(View.VISIBLE);
                    plainView.startAnimation(getLeftAnimation(mConfirmButton));
                    CommonUtil.playSoundWhenSend(mContext);
                }
            }

            @Override
            public void onAnimEnd(boolean isHide) {

            }

            @Override
            public void onAllAnimEnd() {
                // Sends the reply for the task that was bound when confirm was tapped.
                HttpHelper.sendNotify(mContext, mConfirmTask, Notify.NOTIFY_EVENT_TYPE.REPLY);
            }

        };
        mConfirmButton.setAnimListener(animListener);
        OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while getStatus() returns anything other than 3 are ignored.
                if (mConfirmButton.getStatus() == 3) {
                    // Captured before the animation, because the view may be rebound before
                    // onAllAnimEnd fires.
                    mConfirmTask = mTask;
                    mConfirmButton.animOpen();
                    CommonUtil.playSoundWhenButtonClick(mContext);
                }
            }
        };
        mConfirmButton.setOnClickListener(onClick);

    }

    /**
     * Same flow as the confirm button, but using the plain_remind view and sending a REMIND notify
     * for mRemindTask.
     */
    private void initRemindButton() {
        mRemindButton = (CloseableLayout) findViewById(R.id.item_to_remind);
        mRemindButton.invalidate();
        CloseableLayout.AnimListener animListener = new CloseableLayout.AnimListener() {
            @Override
            public void onAnimStart(boolean isHide) {
                if (isHide) {
                    View plainView = findViewById(R.id.plain_remind);
                    plainView.setVisibility(View.VISIBLE);
                    plainView.startAnimation(getLeftAnimation(mRemindButton));
                    CommonUtil.playSoundWhenSend(mContext);
                }
            }

            @Override
            public void onAnimEnd(boolean isHide) {

            }

            @Override
            public void onAllAnimEnd() {
                // Sends the reminder for the task that was bound when remind was tapped.
                HttpHelper.sendNotify(mContext, mRemindTask, Notify.NOTIFY_EVENT_TYPE.REMIND);

            }

        };
        mRemindButton.setAnimListener(animListener);
        OnClickListener onClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mRemindButton.getStatus() == 3) {
                    // Captured here so the reminder targets the task shown at tap time.
                    mRemindTask = mTask;
                    mRemindButton.animOpen();
                    CommonUtil.playSoundWhenButtonClick(mContext);
                }
            }
        };
        mRemindButton.setOnClickListener(onClick);

    }

    /**
     * Does nothing until layout params exist. Otherwise it forces the row visible at wrap_content
     * height.
     */
    public void heightReset() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            setVisibility(View.VISIBLE);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }
    }

}
