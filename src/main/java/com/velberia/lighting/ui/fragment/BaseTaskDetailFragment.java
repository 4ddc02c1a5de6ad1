/*
 * An abstract fragment that binds the shared rows of a task detail screen (emergency mark, remind
 * type, members, reminder time and a recent-contacts bar) to a Task it gets lazily from its parent
 * TaskDetailContainerFragment. Each configX method looks up its views, attaches the shared
 * mClickListener only when the parent reports the task as editable, then calls its refreshX
 * method, which re-reads the task and sets the text, delete button and icon. Clicks and activity
 * results change the task in place, call setEditFlag to mark the parent as edited, and refresh
 * only the affected row. Activities are started through the parent fragment, and
 * pushActivityResult is where their results are applied to this fragment's task. A separate set of
 * methods switches between the detail list and the summary view, with or without animation.
 */
package com.velberia.lighting.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.ReminderPickerActivity;
import com.velberia.lighting.ui.activity.SelectContactActivity;
import com.velberia.lighting.ui.view.MaxHeightScrollView;
import com.velberia.lighting.ui.view.RecentContactsBar;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.TaskUtils;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses provide reloadData and choose which configX methods to call; all of them go through
 * findViewById, which uses getView(), so they can only run once the view exists.
 */
public abstract class BaseTaskDetailFragment extends BaseTaskFragment {
    private static final String TAG = "BaseTaskDetailFragment";

    /**
     * Request codes passed to startActivityForResult and matched in pushActivityResult, which also
     * handles code 100.
     */
    protected static final int REQUEST_CODE_MEMBER = 1;
    protected static final int REQUEST_CODE_REMINDER = 2;

    /**
     * Cached by getTask and null until its first call; the click listener reads this field
     * directly, so it relies on a configX or refreshX call having filled it through getTask.
     */
    private Task mTask;
    protected View mRoot;
    private MaxHeightScrollView mDetailView;
    private ImageView mEmergencyIcon;
    private TextView mRemindTypeDisplayView;
    private ImageView mRemindTypeDeleteBtn;
    private ImageView mRemindTypeIcon;
    private PopupWindow mRemindTypePopupMenu;
    private TextView mMemberDisplayView;
    private ImageView mMemberDeleteBtn;
    private ImageView mMemberIcon;
    private TextView mRemindDisplayView;
    private ImageView mRemindDeleteBtn;
    private ImageView mRemindIcon;
    /**
     * The value -1 means no maximum height has been requested; updateMaxHeight can store a
     * percentage before the view exists, and onActivityCreated then applies it.
     */
    private float mMaxWindowPercentage = -1;
    protected Context mContext;

    protected RecentContactsBar mRecentContactBar;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity doubles as the Context for preferences, database lookups and
        // intents in the rest of the class.
        mContext = getActivity();
        mRoot = findViewById(R.id.task_detail_layout);
        mDetailView = (MaxHeightScrollView)findViewById(R.id.list_layout);
        // Applies a percentage stored by an earlier updateMaxHeight call that arrived before
        // mDetailView was looked up.
        if(mMaxWindowPercentage != -1) {
            mDetailView.setMaxPercentageHeightOfWindow(mMaxWindowPercentage);
        }
    }


    /**
     * The bar is shown only for an editable task whose mId is -1 (not yet saved), while a current
     * user server id is stored. Each recent id that resolves to a local User becomes a
     * ContactInfo, and ids with no User are skipped: for ids [a, b, c] with b unknown, the bar
     * gets two entries.
     */
    protected void configRecentContactBar() {
        mRecentContactBar = (RecentContactsBar)findViewById(R.id.task_recent_contact_bar);
        String currentUser = MailPrefs.get(mContext).getLatestUserServerID();
        if (getCanEdit() && getTask().mId == -1
                && !TextUtils.isEmpty(currentUser)) {
            List<String> recentContactId = ToDoSharedPreference.getInstance(mContext).getRecentContacts();
            // A null or empty list of recent contacts hides the bar.
            if (recentContactId == null || recentContactId.size() == 0) {
                mRecentContactBar.setVisibility(View.GONE);
            } else {
                ArrayList<ContactInfo> recentContacts = new ArrayList<ContactInfo>();
                for (String id : recentContactId) {
                    User user = User.restoreContentWithServerId(mContext, id);
                    if (user != null) {
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.mServerId = id;
                        contactInfo.mAvatar = user.mAvatar;
                        Relation relation = Relation.restoreRelationWithUserIDAndFriendID(mContext, 
                                currentUser, id);
                        // The note name comes from the relation between the current user and this
                        // contact, and is used only when it is non-empty.
                        if (relation != null && !TextUtils.isEmpty(relation.mNoteName)) {
                            contactInfo.mNoteName = relation.mNoteName;
                        }
                        contactInfo.mName = user.getDisplayName();
                        recentContacts.add(contactInfo);
                    }
                }
                mRecentContactBar.setContactList(recentContacts);
                // Tapping a contact adds just that one as a member; on success addMember also
                // hides the bar.
                mRecentContactBar.setOnItemClickListener(new RecentContactsBar.OnItemClickListener() {

                    @Override
                    public void onClickContact(int position, ContactInfo contactInfo) {
                        if (contactInfo != null) {
                            ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
                            contacts.add(contactInfo);
                            addMember(contacts);
                        }
                    }
                });
            }
        } else {
            // Saved tasks, read-only views and a missing current user id all hide the bar.
            mRecentContactBar.setVisibility(View.GONE);
        }
    }

    
    /**
     * The icon is looked up by res, but the listener is attached by R.id.emergency_icon, and
     * mClickListener toggles emergency only for a view with that id.
     */
    protected void configEmergencyLayout(int res) {
        mEmergencyIcon = (ImageView)this.findViewById(res);
        // A null listener in read-only mode makes taps on the icon do nothing.
        UiUtilities.setOnClickListenerSafe(getView(), R.id.emergency_icon,
                !getCanEdit() ? null : mClickListener);
        if (getCanEdit()) {
            CommonUtil.setImageTouchColorFade(mEmergencyIcon);
            mEmergencyIcon.setVisibility(View.VISIBLE);
        } else {
            // Removes any touch listener left on the icon so a read-only icon shows no touch
            // feedback.
            mEmergencyIcon.setOnTouchListener(null);
            mEmergencyIcon.setVisibility(View.GONE);
        }

        refreshEmergencyUI();
    }

    /**
     * Uses the pressed drawable while the task is marked emergency and the normal one otherwise.
     */
    private void refreshEmergencyUI() {
        mEmergencyIcon.setImageResource(getTask().isEmergency() ?
                R.drawable.detail_mark_prs : R.drawable.detail_mark_nor);
    }

    protected void configRemindTypeLayout() {
        mRemindTypeDisplayView = (TextView)this.findViewById(R.id.remind_type_text);
        mRemindTypeDeleteBtn = (ImageView) this.findViewById(R.id.remind_type_delete);
        mRemindTypeIcon = (ImageView) this.findViewById(R.id.remind_type_icon);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.remind_type_layout,
                !getCanEdit() ? null : mClickListener);
        // Disabling the row as well as dropping its listener gives a read-only row its disabled
        // look.
        this.findViewById(R.id.remind_type_layout).setEnabled(getCanEdit());
        mRemindTypeDisplayView.setEnabled(getCanEdit());

        refreshRemindTypeLayout();
        
    }

    /**
     * The row and its separator are visible only while the task is an emergency, so any change to
     * the emergency flag must call this again, as the emergency click does. The delete button and
     * pressed icon appear only when the task is editable and the text is non-empty.
     */
    private void refreshRemindTypeLayout() {
        int visiblity = getTask().isEmergency() ? View.VISIBLE : View.GONE;
        UiUtilities.setVisibilitySafe(getView(), R.id.remind_type_layout, visiblity);
        UiUtilities.setVisibilitySafe(getView(), R.id.remind_type_layout_separator, visiblity);
        String remindTypeText = TaskUtils.getRemindTypeDisplayString(mContext, getTask());
        mRemindTypeDisplayView.setText(remindTypeText);
        if (getCanEdit() && !TextUtils.isEmpty(remindTypeText)) {
            mRemindTypeDeleteBtn.setVisibility(View.VISIBLE);
            mRemindTypeDeleteBtn.setOnClickListener(mClickListener);
            mRemindTypeIcon.setImageResource(R.drawable.detail_remind_type_prs);
        } else {
            mRemindTypeDeleteBtn.setVisibility(View.GONE);
            mRemindTypeDeleteBtn.setOnClickListener(null);
            mRemindTypeIcon.setImageResource(R.drawable.detail_remind_type_nor);
            // A read-only row with no value shows its hint as real text so that the row does not
            // appear blank.
            if (!getCanEdit() && TextUtils.isEmpty(remindTypeText)) {
                mRemindTypeDisplayView.setText(mRemindTypeDisplayView.getHint());
            }
        }
    }

    
    /**
     * The member row follows the same pattern as the remind-type row: the listener is attached
     * only when editable, followed by a refresh.
     */
    protected void configMemberLayout() {
        mMemberDisplayView = (TextView)this.findViewById(R.id.member_text);
        mMemberDeleteBtn = (ImageView) this.findViewById(R.id.member_delete);
        mMemberIcon = (ImageView) this.findViewById(R.id.member_icon);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.member_layout, 
                !getCanEdit() ? null : mClickListener);
        this.findViewById(R.id.member_layout).setEnabled(getCanEdit());
        refreshMemberLayout();
    }

    /**
     * Shows the receivers' display string; the delete button and pressed icon appear only when
     * editable with a non-empty string, and a read-only empty row shows its hint.
     */
    private void refreshMemberLayout() {
        String memberText = TaskUtils.getMemberDisplayString(mContext, getTask());
        mMemberDisplayView.setText(memberText);
        if (getCanEdit() && !TextUtils.isEmpty(memberText)) {
            mMemberDeleteBtn.setVisibility(View.VISIBLE);
            mMemberDeleteBtn.setOnClickListener(mClickListener);
            mMemberIcon.setImageResource(R.drawable.detail_send_prs);
        } else {
            mMemberDeleteBtn.setVisibility(View.GONE);
            mMemberDeleteBtn.setOnClickListener(null);
            mMemberIcon.setImageResource(R.drawable.detail_send_nor);
            if (!getCanEdit() && TextUtils.isEmpty(memberText)) {
                mMemberDisplayView.setText(mMemberDisplayView.getHint());
            }
        }
    }

    /**
     * The reminder row follows the same pattern: the listener is attached only when editable,
     * followed by a refresh.
     */
    protected void configReminderLayout() {
        UiUtilities.setOnClickListenerSafe(getView(), R.id.reminder_layout, 
                !getCanEdit() ? null : mClickListener);
        mRemindDisplayView = (TextView)this.findViewById(R.id.remind_time);
        mRemindDeleteBtn = (ImageView) this.findViewById(R.id.reminder_delete);
        mRemindIcon = (ImageView) this.findViewById(R.id.reminder_icon);
        this.findViewById(R.id.reminder_layout).setEnabled(getCanEdit());
        refreshReminderLayout();
    }

    /**
     * Shows the task's reminder time; the delete button and pressed icon appear only when editable
     * with a non-empty time, and a read-only empty row shows its hint.
     */
    private void refreshReminderLayout() {
        String reminderText = TaskUtils.getRemindTime(mContext, getTask());
        mRemindDisplayView.setText(reminderText);
        if (getCanEdit() && !TextUtils.isEmpty(reminderText)) {
            mRemindDeleteBtn.setVisibility(View.VISIBLE);
            mRemindDeleteBtn.setOnClickListener(mClickListener);
            mRemindIcon.setImageResource(R.drawable.detail_reminder_prs);
        } else {
            mRemindDeleteBtn.setVisibility(View.GONE);
            mRemindDeleteBtn.setOnClickListener(null);
            mRemindIcon.setImageResource(R.drawable.detail_reminder_nor);
            if (!getCanEdit() && TextUtils.isEmpty(reminderText)) {
                mRemindDisplayView.setText(mRemindDisplayView.getHint());
            }
        }
    }


    /**
     * Works as a toggle: if the popup is showing, it is dismissed; otherwise the selector is set
     * up and shown centred over mRoot.
     */
    private void showRemindTypeSelector() {
        CommonUtil.hideKeyboard(getActivity());
        if (mRemindTypePopupMenu != null && mRemindTypePopupMenu.isShowing()) {
            mRemindTypePopupMenu.dismiss();
        } else {
            LayoutInflater inflate = LayoutInflater.from(getActivity());
            View window = inflate.inflate(R.layout.task_detail_remind_type_selector, null);
            // Tapping the popup's background, outside the two options, closes it.
            window.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mRemindTypePopupMenu != null
                            && mRemindTypePopupMenu.isShowing()) {
                        mRemindTypePopupMenu.dismiss();
                    } 
                }
            });

            View remindTypeCall = window.findViewById(R.id.remind_type_selector_call);
            remindTypeCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notify type 2: phone call
                    if (getTask().mNotifyType != Task.NOTIFY_TYPE_CALL) {
                        getTask().mNotifyType = Task.NOTIFY_TYPE_CALL;
                        refreshRemindTypeLayout();
                        setEditFlag();
                    }
                    // The popup closes whether or not the type changed; choosing the current type
                    // again neither refreshes the row nor sets the edit flag.
                    mRemindTypePopupMenu.dismiss();
                }
            });

            View remindTypeSMS = window.findViewById(R.id.remind_type_selector_SMS);
            remindTypeSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notify type 1: SMS
                    if (getTask().mNotifyType != Task.NOTIFY_TYPE_SMS) {
                        getTask().mNotifyType = Task.NOTIFY_TYPE_SMS;
                        refreshRemindTypeLayout();
                        setEditFlag();
                    }
                    mRemindTypePopupMenu.dismiss();
                }
            });

            // The PopupWindow is created only once and then reused; its width is fixed to mRoot's
            // width at the moment it is first created.
            if (mRemindTypePopupMenu == null) {
                mRemindTypePopupMenu = new PopupWindow(window, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // A colour value of 0 gives the popup a fully transparent background.
                mRemindTypePopupMenu
                .setBackgroundDrawable(new ColorDrawable(0));
                mRemindTypePopupMenu.setOutsideTouchable(false);
                mRemindTypePopupMenu.setWidth(mRoot.getWidth());
            }
            // A focusable popup takes input focus, so key events such as back go to it instead of
            // to the activity.
            mRemindTypePopupMenu.setFocusable(true);

            mRemindTypePopupMenu.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
        
        }
    
    }

    /**
     * One listener serves every row and button and dispatches on the view id. It does nothing
     * without a parent fragment, since starting activities, reading editability and setting the
     * edit flag all go through the parent.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view == null || getParentFragment() == null) {
                LogUtils.e(TAG, "view is null in function onClick()");
                return;
            }

            switch (view.getId()) {
            // The picker receives the current task as "task_item"; setPackage keeps the intent
            // inside this app. The result returns as REQUEST_CODE_REMINDER in pushActivityResult.
            case R.id.reminder_layout: {
                Intent exRemind = new Intent(mContext, ReminderPickerActivity.class);
                exRemind.putExtra("task_item", getTask());
                exRemind.setPackage(mContext.getPackageName());
                // This goes through the overridden startActivityForResult, which launches from the
                // parent fragment.
                startActivityForResult(exRemind, REQUEST_CODE_REMINDER);
                break;
            }
            case R.id.member_layout:
                onSelectMember(view);
                break;
            case R.id.remind_type_layout:
                showRemindTypeSelector();
                break;
            // Toggling emergency also refreshes the remind-type row, because that row is shown
            // only for emergency tasks.
            case R.id.emergency_icon: {
                if (getCanEdit()) {
                    mTask.setEmergency(!mTask.isEmergency());
                    setEditFlag();
                    refreshEmergencyUI();
                    refreshRemindTypeLayout();
                }
                break;
            }

            // This case has no getCanEdit check; the delete button gets this listener only when
            // refreshRemindTypeLayout finds the task editable.
            case R.id.remind_type_delete: {
                // reset to the default notify type
                if (mTask.mNotifyType != Task.NOTIFY_TYPE_NORMAL) {
                    mTask.mNotifyType = Task.NOTIFY_TYPE_NORMAL;
                    setEditFlag();
                    refreshRemindTypeLayout();
                }
                break;
            }
            
            // Clears all receivers, then refreshes the row, which hides the delete button once the
            // text is empty.
            case R.id.member_delete: {
                if (getCanEdit()) {
                    mTask.clearReceivers();
                    setEditFlag();
                    refreshMemberLayout();
                }
                break;
            }

            // Clears every reminder time, then refreshes the row, which hides the delete button
            // once the text is empty.
            case R.id.reminder_delete: {
                if (getCanEdit()) {
                    mTask.clearReminderTimes();
                    setEditFlag();
                    refreshReminderLayout();
                }
                break;
            }

            }    
        }
    };

    /**
     * By default this returns false (back not handled); subclasses may override it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * By default this returns false (event not handled); subclasses may override it.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Takes the task from the parent on first use and falls back to a new empty Task when there is
     * no parent or the parent returns null, so it never returns null. The result is cached, so a
     * later change to the parent's task is not seen here.
     */
    protected Task getTask() {
        if (mTask == null) {
            if (getParentFragment() != null) {
                mTask = ((TaskDetailContainerFragment)getParentFragment()).getTask();
            }
            if (mTask == null) {
                mTask = new Task();
            }
        }
        return mTask;

    }

    /**
     * Only the parent keeps the edited state; without a parent, changes are not flagged.
     */
    public void setEditFlag() {
        if (getParentFragment() != null) {
            ((TaskDetailContainerFragment) getParentFragment())
            .setEditFlag(true);
        }
    }

    /**
     * Without a parent fragment the screen is treated as read-only.
     */
    public boolean getCanEdit() {
        return getParentFragment() != null ? 
                ((TaskDetailContainerFragment) getParentFragment()).isEditable() : false;
    }

    /**
     * getView() is null before the view is created, so calling this then throws
     * NullPointerException.
     */
    public View findViewById(int resId) {
        return getView().findViewById(resId);
    }

    public void deleteAttachment(Attachment att) {
        if (getParentFragment() != null) {
            ((TaskDetailContainerFragment)getParentFragment()).deleteAttachment(att);
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void onLoadAttachmentFinished(boolean fromUser) {
    }

    /**
     * Only RESULT_OK results are handled; cancelled or failed results leave the task unchanged.
     */
    public void pushActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_REMINDER: {
                // The picker returns a task under the same "task_item" key; Task.copyValue
                // combines it with the cached task, so mTask stays the same object.
                Task task = data.getParcelableExtra("task_item");
                Task.copyValue(getTask(), task);
                // The edit flag is raised only when the picker reports "task_changed", while the
                // row is always refreshed.
                if (data.getBooleanExtra("task_changed", false)) {
                    setEditFlag();
                }
                refreshReminderLayout();
                break;
            }

            // contacts picked in SelectContactActivity
            case 100:
                if (data != null) {
                    // Contacts are added only when the login check passes; otherwise the result is
                    // dropped after a warning.
                    if (!CommonUtil.loginCheck(getActivity())) {
                        com.velberia.logger.LogUtils.w(TAG, "Login first, please");
                        return;
                    }
                    ArrayList<ContactInfo> contacts = data.getParcelableArrayListExtra("contacts");
                    addMember(contacts);
                }
                break;
                
            // The result holds a single phone number. Receivers are marked removed until the first
            // one whose phone matches, and the loop stops there, so later receivers keep their
            // state. For [A, B, C] with B matching, A is removed, B is restored if it had been
            // removed, and C is untouched.
            case REQUEST_CODE_MEMBER: {
                boolean memberExist = false;
                boolean memberChanged = false;
                String phone = data.getStringExtra("task_member");
                for (User user : getTask().getReceivers()) {
                    if (TextUtils.isEmpty(phone) || !phone.equalsIgnoreCase(user.mPhone)) {
                        // operation 3 marks the receiver as removed
                        memberChanged |= user.mOperation != User.TYPE_OPERATION_DEL;
                        user.mOperation = User.TYPE_OPERATION_DEL;
                    } else {
                        memberExist = true;
                        if (user.mOperation == User.TYPE_OPERATION_DEL) {
                            user.mOperation = User.TYPE_OPERATION_NORMAL;
                            memberChanged = true;
                        }
                        break;
                    }
                }

                // With no match, every receiver has been marked removed and a new User with that
                // phone is added; an empty phone removes everyone and adds nobody.
                if (!memberExist && !TextUtils.isEmpty(phone)) {
                    User user = new User();
                    user.mPhone = phone;
                    getTask().getReceivers().add(user);
                }
                // A missing match always sets the edit flag, even when no receiver's state
                // actually changed.
                if (!memberExist || memberChanged) {
                    setEditFlag();
                }
                refreshMemberLayout();
                mRecentContactBar.setVisibility(View.GONE);
                break;
            }
            }
        }
    }


    /**
     * Builds the picker's list from receivers not marked removed, copying only their non-empty
     * phone, server id and avatar. The current user goes into alreadySelect.
     */
    private void onSelectMember(View view) {
        CommonUtil.hideKeyboard(view);
        if(CommonUtil.loginCheck(mContext)){
            ArrayList<ContactInfo> contactInfos = Lists.newArrayList();
            if (getTask() != null && getTask().mReceivers != null && !getTask().mReceivers.isEmpty()) {
                for (User tu : getTask().mReceivers) {
                    // skip receivers marked as removed
                    if (tu.mOperation == User.TYPE_OPERATION_DEL) {
                        continue;
                    }
                    ContactInfo contactInfo = new ContactInfo();
                    if (!TextUtils.isEmpty(tu.mPhone)) {
                        contactInfo.mPhone = tu.mPhone;
                    }
                    if (!TextUtils.isEmpty(tu.mServerId)) {
                        contactInfo.mServerId =tu.mServerId;
                    }
                    if (!TextUtils.isEmpty(tu.mAvatar)) {
                        contactInfo.mAvatar = tu.mAvatar;
                    }
                    contactInfos.add(contactInfo);
                }
            }
            ArrayList<ContactInfo> alreadySelect = Lists.newArrayList();
            String serverId = MailPrefs.get(getActivity()).getLatestUserServerID();
            if (!TextUtils.isEmpty(serverId)) {
                User user = User.restoreContentWithServerId(getActivity(), serverId);
                if (user != null) {
                    ContactInfo ci = new ContactInfo();
                    ci.mPhone = user.mPhone;
                    ci.mServerId = user.mServerId;
                    alreadySelect.add(ci);
                    // The picker is launched from the parent fragment and only when the stored
                    // current user id resolves to a local User; otherwise the click does nothing.
                    SelectContactActivity.selectContact(getParentFragment(), contactInfos,
                            alreadySelect);
                }
            }
        }
        
    }

    /**
     * Requests are started from the parent fragment, so the result is delivered to the parent;
     * with no parent, nothing is launched.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Switches instantly to the detail list; hideTaskDetail is the reverse.
     */
    public void showTaskDetail() {
        View detailView = getView().findViewById(R.id.list_layout);
        View summaryView = getView().findViewById(R.id.task_summary);
        detailView.setVisibility(View.VISIBLE);
        summaryView.setVisibility(View.GONE);
    }

    public void hideTaskDetail() {
        View detailView = getView().findViewById(R.id.list_layout);
        View summaryView = getView().findViewById(R.id.task_summary);
        detailView.setVisibility(View.GONE);
        summaryView.setVisibility(View.VISIBLE);
    }

    /**
     * All three animators run together for 1200 ms: the detail list expands and fades in while the
     * summary fades out. The final visibilities are set only when the set ends.
     */
    public void showTaskDetailWithAnimation() {
        final View detailView = getView().findViewById(R.id.list_layout);
        final View summaryView = getView().findViewById(R.id.task_summary);
        Animator detailViewAnimator = UiUtilities.showViewAnimator(detailView,
                1200);

        Animator detailViewAlphaAnimator = UiUtilities.alphaViewAnimator(detailView,
                1200, true);
        Animator summaryViewAlphaAnimator = UiUtilities.alphaViewAnimator(summaryView,
                1200, false);
        AnimatorSet set = new AnimatorSet();
        set.play(detailViewAnimator).with(detailViewAlphaAnimator).with(summaryViewAlphaAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                detailView.setVisibility(View.VISIBLE);
                summaryView.setVisibility(View.GONE);
            }
        });
        set.start();
    }

    /**
     * The summary is made visible at the start so that its fade-in can be seen; the detail list is
     * set to GONE only after it has collapsed and faded out.
     */
    public void hideTaskDetailWithAnimation() {
        final View detailView = getView().findViewById(R.id.list_layout);
        final View summaryView = getView().findViewById(R.id.task_summary);
        Animator detailViewAnimator = UiUtilities.hideViewAnimator(detailView,
                1200);
        Animator detailViewAlphaAnimator = UiUtilities.alphaViewAnimator(detailView,
                1200, false);
        Animator summaryViewAlphaAnimator = UiUtilities.alphaViewAnimator(summaryView,
                1200, true);
        AnimatorSet set = new AnimatorSet();
        set.play(detailViewAnimator).with(detailViewAlphaAnimator).with(summaryViewAlphaAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                summaryView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                detailView.setVisibility(View.GONE);
            }

        });
        set.start();
    }

    /**
     * Skips the reload when there is no activity, the activity is finishing, or the fragment is
     * detached.
     */
    public void updateUi() {
        if (getActivity() == null || getActivity().isFinishing() || isDetached())
            return;
        reloadData();
    }

    /**
     * The percentage is stored for onActivityCreated and applied at once if the view already
     * exists.
     */
    public void updateMaxHeight(float percentage) {
        mMaxWindowPercentage = percentage;
        if (getView() != null) {
            mDetailView.setMaxPercentageHeightOfWindow(percentage);
        }
    }

    /**
     * TaskUtils.addMember's boolean result decides the rest: when true, the edit flag is set, the
     * member row is refreshed and the recent-contacts bar is hidden.
     */
    protected void addMember(ArrayList<ContactInfo> contacts) {
        if (TaskUtils.addMember(mContext, contacts, getTask())) {
            setEditFlag();
            refreshMemberLayout();
            if (mRecentContactBar != null) {
                mRecentContactBar.setVisibility(View.GONE);
            }
        }
        
    }
    
}
