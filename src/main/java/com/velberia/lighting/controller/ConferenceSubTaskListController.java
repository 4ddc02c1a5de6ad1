package com.velberia.lighting.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.ReminderPickerActivity;
import com.velberia.lighting.ui.activity.SelectContactActivity;
import com.velberia.lighting.ui.adapter.ConferenceSubTaskAdapter;
import com.velberia.lighting.ui.fragment.ConferenceDetailFragment;
import com.velberia.lighting.ui.fragment.ConferenceItemEditDialog;
import com.velberia.lighting.ui.view.ConferenceSubTaskItemView;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.TaskUtils;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The sub-task list of conference task.
 */
public class ConferenceSubTaskListController implements ConferenceSubTaskItemView.ConferenceSubTaskItemViewCallBack,
        LoaderManager.LoaderCallbacks<Cursor>, ConferenceItemEditDialog.EditListener {
    private static final int LOADER_ID_SUB_TASK = 2011;

    public static final int REQUEST_CODE_SELECT_CONTACT_FOR_SUB_TASK = 211;
    public static final int REQUEST_CODE_SELECT_TIME_FOR_SUB_TASK = 212;

    private static final String TAG = "SubTaskController";

    private Context mContext;
    private ConferenceDetailFragment mFragment;
    private ListView mSubTaskListView;
    private ConferenceSubTaskAdapter mSubTaskAdapter;

    private Task mTask;
    private ArrayList<Task> mDeletedTasks = new ArrayList<>();

    private static final int NO_CURRENT_EDITING_ITEM = -1;
    private int mCurrentEditingIndex = NO_CURRENT_EDITING_ITEM;

    private String mCurrentUserId;

    private PopupWindow mPopupMenu;

    private ConferenceItemEditDialog mEditDialog;

    /**
     * Construct a sub-task list controller of a conference task.
     * @param fragmentContext the fragment context.
     * @param parent the fragment.
     * @param task the task of the detail conference task.
     * @param subTasks the sub-task list of the task.
     */
    public ConferenceSubTaskListController(Context fragmentContext, ConferenceDetailFragment parent, Task task,
                                           List<Task> subTasks) {
        mContext = fragmentContext;
        mFragment = parent;
        // This is empty rather than null when no user id is stored, so new sub-tasks always get a
        // non-null creator and owner.
        mCurrentUserId = Strings.nullToEmpty(MailPrefs.get(fragmentContext).getLatestUserServerID());
        mTask = task;

        mSubTaskListView = (ListView) parent.findViewById(R.id.conference_sub_task_list_view);
        mSubTaskAdapter = new ConferenceSubTaskAdapter(mContext, mTask, null,
                this/** sub-task item has click interaction with sub-task list controller */);
        mSubTaskListView.setAdapter(mSubTaskAdapter);

        // A task with id -1 has no stored rows yet. Its list starts empty, with no loader.
        if (mTask.mId != -1/** the task is new to be saved. */) {
            mFragment.getLoaderManager().initLoader(LOADER_ID_SUB_TASK, null, this);
        }
    }

    /**
     * Check if sub-task list can be edited.
     * @return true if can be edited, false for opposite.
     */
    public boolean getCanEdit() {
        return mFragment.getCanEdit();
    }

    /**
     * Get count of sub-task list.
     * @return the count for the list.
     */
    public int getCount() {
        return mSubTaskAdapter.getCount();
    }

    /**
     * Clear the current editing item in the list.
     */
    public void clearCurrentEditingItem() {
        mCurrentEditingIndex = NO_CURRENT_EDITING_ITEM;
    }

    /**
     * Set the item at index as current editing item.
     * @param position the index of the sub-task item.
     */
    private void setCurrentEditingItem(int position) {
        mCurrentEditingIndex = position;
        // Focus elsewhere in the detail screen is dropped whenever an item starts being edited.
        if (position != NO_CURRENT_EDITING_ITEM) {
            // clear focus of the conference detail fragment.
            mFragment.clearFocus();
        }
    }

    /**
     * Get current editing item of the sub-task list.
     * @return the index of the item being edited, {@link #NO_CURRENT_EDITING_ITEM}
     * means currently there is no one being edited.
     */
    private int getCurrentEditingItem() {
        return mCurrentEditingIndex;
    }

    /**
     * Add one sub-task to the list.
     * @param task the added sub-task.
     */
    private void addSubTaskItem(Task task) {
        mSubTaskAdapter.addSubTaskItem(task);
    }

    /**
     * Get the holder item by index in the list.
     * @param position the index of the item.
     * @return the found holder item.
     */
    private ConferenceSubTaskAdapter.SubTaskHolder getItem(int position) {
        return mSubTaskAdapter.getItem(position);
    }

    /**
     * Get the task item by index in the list.
     * @param position the index of the item.
     * @return the found task item.
     */
    private Task getTaskItem(int position) {
        return mSubTaskAdapter.getItem(position).taskModel;
    }

    /**
     * Get the holder item by the view in the list, the holder item actually contain the item view param.
     * @param itemView the {@link ConferenceSubTaskItemView} of the task, and the
     *                 view is contained in the list view.
     * @return the holder item for the param, if not found then return null.
     */
    private ConferenceSubTaskAdapter.SubTaskHolder getHolderOfItemTaskView(ConferenceSubTaskItemView itemView) {
        int position = mSubTaskListView.getPositionForView(itemView);
        // -1 is the list view's invalid position, returned when the view is not one of its items.
        return position != -1 ? getItem(position) : null;
    }

    /**
     * Create a new sub-task to edit.
     * @return a new created sub-task.
     */
    private Task newSubTaskModel() {
        Task subTask = new Task();
        subTask.mType = Task.TaskType.TASK_TYPE_SUB_CONFERENCE;
        subTask.mCreateTime = System.currentTimeMillis();
        subTask.mCreator = mCurrentUserId;
        // The creator also owns a new sub-task. Assignment goes through receivers, not the owner.
        subTask.mOwner = subTask.mCreator;
        // New sub-tasks start with sync flag 1.
        subTask.mSyncFlag = Task.SYNC_ADD;

        return subTask;
    }

    /********************************************************************************************
     * The implement of {@link com.velberia.lighting.ui.view.ConferenceSubTaskItemView.ConferenceSubTaskItemViewCallBack} for
     * the {@link ConferenceSubTaskListController} to handle the user interactions over the item view.
     *********************************************************************************************/

    @Override
    public void onTriggerAction(ConferenceSubTaskItemView itemView, int action,
                                ConferenceSubTaskItemView.ConferenceSubTaskItemViewData data) {
        ConferenceSubTaskAdapter.SubTaskHolder holder = getHolderOfItemTaskView(itemView);
        int position = mSubTaskAdapter.getPosition(holder);
        // A null holder means the item view is no longer bound to a list position. Nothing is
        // changed in that case.
        if (holder == null) {
            Log.e(TAG, "Something wrong with binding data of ConferenceSubTaskItemView");
        } else {
            switch (action) {
                case ConferenceSubTaskItemView.ACTION_TYPE_CLICK_ITEM: {
                    // content clicked
                    setCurrentEditingItem(position);
                    // The dialog's save and cancel callbacks act on the editing index set just
                    // above.
                    showEditItemContentDialog();

                    break;
                }
                case ConferenceSubTaskItemView.ACTION_TYPE_CHECK: {
                    // finished status changed
                    holder.taskModel.mStatus = data.finished ? Task.STATUS_DONE : Task.STATUS_NORMAL;
                    // A finished task gets status 1 and the current time. An unfinished one gets
                    // status 0 and a completion time of 0.
                    holder.taskModel.mCompleteTime = data.finished ? System.currentTimeMillis() : 0;
                    mSubTaskAdapter.sort();
                    // Sorting can move items, so the old editing index may no longer point at the
                    // same sub-task and is cleared.
                    clearCurrentEditingItem();
                    mFragment.setEditFlag();

                    break;
                }
                case ConferenceSubTaskItemView.ACTION_TYPE_MORE: {
                    // more info clicked
                    setCurrentEditingItem(position);
                    showChooseMorePopupMenu();

                    break;
                }
                case ConferenceSubTaskItemView.ACTION_TYPE_DELETE: {
                    // delete clicked
                    deleteItem(position);
                    clearCurrentEditingItem();

                    break;
                }
            }
        }
    }

    /**
     * Show dialog to edit the content of the item in the sub-task list.
     */
    private void showEditItemContentDialog() {
        // With no current editing item there is nothing to edit, so no dialog is shown.
        if (getCurrentEditingItem() != NO_CURRENT_EDITING_ITEM) {
            if (mEditDialog == null) {
                mEditDialog = new ConferenceItemEditDialog();
                mEditDialog.setEditListener(this);
            }
            Task subTask = getTaskItem(getCurrentEditingItem());
            mEditDialog.setContent(subTask == null ? "" : subTask.mContent);
            mEditDialog.show(mFragment.getActivity().getFragmentManager(), "ConferenceItemEditDialog");
        }
    }

    /**
     * Delete item from sub-task list.
     * @param position the index of the trash item.
     */
    private void deleteItem(int position) {
        ConferenceSubTaskAdapter.SubTaskHolder holder = getItem(position);
        // A placeholder has no task model. It is removed from the adapter without being recorded
        // as deleted and without marking the fragment as edited.
        if (holder.taskModel != null) {
            mDeletedTasks.add(holder.taskModel);
            mFragment.setEditFlag();
        }
        mSubTaskAdapter.remove(holder);
    }

    /**
     * Show the choose more information popup window.
     */
    private void showChooseMorePopupMenu() {
        // The same call toggles the menu: it closes the menu if it is showing and opens it
        // otherwise.
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        } else {
            View window = LayoutInflater.from(mContext)
                    .inflate(R.layout.conference_choose_more_info_pop_up_menu, null);
            window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mPopupMenu != null && mPopupMenu.isShowing()) {
                        mPopupMenu.dismiss();
                    }
                }
            });
            View template = window.findViewById(R.id.assign_task);
            CommonUtil.setImageTouchColorFade(template);
            template.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopupMenu.dismiss();
                    onSelectContactForSubTask();
                }
            });
            template = window.findViewById(R.id.cancel);
            CommonUtil.setImageTouchColorFade(template);
            template.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopupMenu.dismiss();
                }
            });
            template = window.findViewById(R.id.set_time);
            CommonUtil.setImageTouchColorFade(template);
            template.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopupMenu.dismiss();
                    onSelectTimeForSubTask();
                }
            });
            template = window.findViewById(R.id.delete);
            CommonUtil.setImageTouchColorFade(template);
            template.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopupMenu.dismiss();
                    deleteItem(getCurrentEditingItem());
                    clearCurrentEditingItem();
                }
            });
            View rootView = mFragment.findViewById(R.id.task_detail_layout);
            // The window is created once and reused. Its width is taken from the root view at the
            // first showing.
            if (mPopupMenu == null) {
                mPopupMenu = new PopupWindow(window, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A background drawable is set so that touches outside the window can dismiss it.
                // The drawable is fully transparent, so it draws nothing.
                mPopupMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));
                mPopupMenu.setOutsideTouchable(true);
                mPopupMenu.setWidth(rootView.getWidth());
                mPopupMenu.setAnimationStyle(R.style.popwin_anim_style);
            }
            // delete button show only when there is a sub task in check.
            View view = mPopupMenu.getContentView().findViewById(R.id.delete);
            // The index is read while the menu is opened, so an editing item must be set before
            // this call.
            view.setVisibility(getItem(getCurrentEditingItem()).taskModel != null ? View.VISIBLE : View.GONE);
            mPopupMenu.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Open select time activity to set time for the sub-task in check.
     */
    private void onSelectTimeForSubTask() {
        if (getCurrentEditingItem() != NO_CURRENT_EDITING_ITEM) {
            ConferenceSubTaskAdapter.SubTaskHolder holder = getItem(getCurrentEditingItem());
            // A placeholder gets a fresh unsaved model for the picker. The holder itself is not
            // changed until the result comes back.
            Task subTask = holder.taskModel == null ? newSubTaskModel() : holder.taskModel;

            Intent intent = new Intent(mContext, ReminderPickerActivity.class);
            intent.putExtra("task_item", subTask);
            intent.setPackage(mContext.getPackageName()) ;
            mFragment.startActivityForResult(intent, REQUEST_CODE_SELECT_TIME_FOR_SUB_TASK);
        }
    }

    /**
     * Open select contact activity to assign sub-task to somebody.
     */
    private void onSelectContactForSubTask() {
        // check login
        if (CommonUtil.loginCheck(mContext)) {
            if (getCurrentEditingItem() != NO_CURRENT_EDITING_ITEM) {
                // extract selected contacts, no-deleted receivers of the sub-task.
                ArrayList<ContactInfo> parentTaskMembers = Lists.newArrayList();
                // Receivers with operation 3 are left out. Only non-empty phone, server id and
                // avatar values are copied into each contact.
                ConferenceSubTaskAdapter.SubTaskHolder holder = getItem(getCurrentEditingItem());
                if (holder.taskModel != null && holder.taskModel.mReceivers != null && !holder.taskModel.mReceivers.isEmpty()) {
                    for (User tu : holder.taskModel.mReceivers) {
                        if (tu.mOperation != User.TYPE_OPERATION_DEL) {
                            ContactInfo member = new ContactInfo();
                            if (!TextUtils.isEmpty(tu.mPhone)) {
                                member.mPhone = tu.mPhone;
                            }
                            if (!TextUtils.isEmpty(tu.mServerId)) {
                                member.mServerId = tu.mServerId;
                            }
                            if (!TextUtils.isEmpty(tu.mAvatar)) {
                                member.mAvatar = tu.mAvatar;
                            }
                            parentTaskMembers.add(member); // convert to contact info.
                        }
                    }
                }

                // filtered contacts, contains the current user.
                ArrayList<ContactInfo> creatorList = Lists.newArrayList();
                // The current user is passed as a filtered contact. The picker is opened only when
                // that user can be restored locally.
                User u = User.restoreContentWithServerId(mContext, mCurrentUserId);
                if (u != null) {
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.mPhone = u.mPhone;
                    contactInfo.mServerId = u.mServerId;
                    creatorList.add(contactInfo);

                    // Start the contact selecting activity.
                    Intent intent = new Intent(mContext, SelectContactActivity.class);
                    // Contact mode 2 is what this screen requests from the picker.
                    intent.putExtra("contact_mode", 2);
                    intent.putParcelableArrayListExtra("selected_contacts", parentTaskMembers);
                    intent.putParcelableArrayListExtra("filtered_contacts", creatorList);
                    mFragment.startActivityForResult(intent, REQUEST_CODE_SELECT_CONTACT_FOR_SUB_TASK);
                }
            }
        }
    }

    /**
     * The handler method when some activity finish to result.
     * appropriately depending on the request code.
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *        allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to
     *        Intent "extras").
     * @return true if consume the activity result, false for opposite.
     * @see {@link android.app.Activity#onActivityResult(int, int, Intent)} and
     * {@link android.support.v4.app.Fragment#onActivityResult(int, int, Intent)}
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_CONTACT_FOR_SUB_TASK: {
                    // Without result data or a current editing item there is nothing to attach the
                    // contacts to.
                    if (data == null || getCurrentEditingItem() == NO_CURRENT_EDITING_ITEM) {
                        break;
                    }
                    ConferenceSubTaskAdapter.SubTaskHolder holder = getItem(getCurrentEditingItem());
                    if (holder.taskModel == null) {
                        // Only the last item is expected to lack a task model. Any other position
                        // is logged, but still gets a new model.
                        if (getCurrentEditingItem() != getCount() - 1) {
                            Log.e(TAG, "Data lost with sub task at index " + getCurrentEditingItem());
                        }
                        holder.taskModel = newSubTaskModel();
                    }

                    ArrayList<ContactInfo> contacts = data.getParcelableArrayListExtra("contacts");
                    TaskUtils.addMember(mContext, contacts, holder.taskModel);
                    holder.taskItemData = mSubTaskAdapter.getViewDataFromTask(holder.taskModel);
                    mSubTaskAdapter.notifyDataSetChanged();
                    clearCurrentEditingItem();
                    mFragment.setEditFlag();

                    break;
                }
                case REQUEST_CODE_SELECT_TIME_FOR_SUB_TASK: {
                    if (data == null || getCurrentEditingItem() == NO_CURRENT_EDITING_ITEM) {
                        break;
                    }
                    ConferenceSubTaskAdapter.SubTaskHolder holder = getItem(getCurrentEditingItem());
                    Task task = (Task) data.getParcelableExtra("task_item");
                    // A placeholder receives its model only now. The model passed to the picker
                    // was a separate new instance.
                    if (holder.taskModel == null) {
                        if (getCurrentEditingItem() != getCount() - 1) {
                            Log.e(TAG, "Data lost with sub task at index " + getCurrentEditingItem());
                        }
                        holder.taskModel = newSubTaskModel();
                    }
                    // Values from the picker's task are copied into the holder's model. This keeps
                    // the same instance that getSubTasks hands out.
                    Task.copyValue(holder.taskModel, task);
                    holder.taskItemData = mSubTaskAdapter.getViewDataFromTask(holder.taskModel);
                    // The model is always overwritten from the returned task. The list refresh,
                    // clearing the editing index and the edit flag only happen when the picker
                    // reports a change.
                    boolean timeChanged = data.getBooleanExtra("task_changed", false);
                    if (timeChanged) {
                        mSubTaskAdapter.notifyDataSetChanged();
                        clearCurrentEditingItem();
                        mFragment.setEditFlag();
                    }

                    break;
                }
            }
        }
        return false;
    }

    /**
     * The handling of back press by user, when user in sub-task popup menu, list item of the popup
     * menu, he can exit directly.
     * Or the edit for the item of sub-task list will be saved when user exit the whole detail activity.
     * @return true if the back press is consumed here. false for opposite.
     */
    public boolean onBackPressed() {
        boolean consumed = false;
        // check popup menu. check click auto dismiss or dismiss by back button.
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
            // Only dismissing the popup consumes the back press.
            consumed = true;
        } else {
            // user is editing title in the sub-task item, save the title is exiting the detail activity.
            if (mEditDialog != null && mEditDialog.isVisible()) {
                // Saving here does not consume the back press, so the back action still continues
                // after the title is kept.
                mEditDialog.save();
            }
        }
        return consumed;
    }

    /**
     * Get the sub tasks with empty task item skipped, set to null.
     * @return the task list started with the first sub task.
     */
    public List<Task> getSubTasks() {
        List<Task> tasks = Lists.newArrayList();
        for (int i = 0; i < getCount(); i++) {
            ConferenceSubTaskAdapter.SubTaskHolder holder = mSubTaskAdapter.getItem(i);
            // Placeholders have no task model and are not returned.
            if (holder.taskModel != null) {
                tasks.add(holder.taskModel);
            }
        }
        return tasks;
    }

    /**
     * Get the deleted sub-tasks while the user edit sub-task list.
     * @return the deleted sub-task list.
     */
    public ArrayList<Task> getDeletedTasks() {
        // The list itself is returned, not a copy, so later deletions show up in it.
        return mDeletedTasks;
    }

    /**
     * To destroy the loader if not being used.
     */
    public void onDestroy() {
        // Destroying the loader stops further callbacks into this controller after the fragment
        // goes away.
        mFragment.getLoaderManager().destroyLoader(LOADER_ID_SUB_TASK);
    }

    /****************************************************************************************************************
     * Implementation of {@link #LoaderManager.LoaderCallbacks} to load sub-task list for current conference task.
     ****************************************************************************************************************/

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_SUB_TASK: {
                // Children are matched by local parent id and, when the parent has a server id,
                // also by that id. This finds sub-tasks whose local link or server link is set.
                if (!TextUtils.isEmpty(mTask.mServerId)) {
                    return new CursorLoader(mContext, Task.CONTENT_URI,
                            Task.CONTENT_PROJECTION,
                            "localParentId= ? or parent_id= ?",
                            new String[]{String.valueOf(mTask.mId), mTask.mServerId}, null);
                } else {
                    return new CursorLoader(mContext, Task.CONTENT_URI,
                            Task.CONTENT_PROJECTION,
                            "localParentId= ?",
                            new String[]{String.valueOf(mTask.mId)}, null);
                }
            }
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Resetting the loader releases the cursor, which is not kept elsewhere in this class.
        loader.reset();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (null == cursor) {
            LogUtils.w(TAG, "invalid cursor!");
        } else if (0 == cursor.getCount()) {
            // With no stored sub-tasks, an editable empty list is refreshed so the adapter can
            // show its placeholder.
            if (getCanEdit() && getCount() == 0) {
                // There is no sub-task of existing parent task, add the empty place holder for new sub-task.
                mSubTaskAdapter.notifyDataSetChanged();
            }

            LogUtils.w(TAG, "cursor is empty!");
        } else {
            LogUtils.w(TAG, "loader: " + loader.getId());
            switch (loader.getId()) {
                case LOADER_ID_SUB_TASK: {
                    while (cursor.moveToNext()) {
                        Task task = new Task();
                        task.restore(cursor);

                        // Rows with sync flag 3 are skipped. So are tasks already in the list or
                        // in the deleted list, which keeps a reload from duplicating items or
                        // bringing back removed ones.
                        if (task.mSyncFlag != Task.SYNC_DEL && !containsTask(task)) {
                            task.mReceivers = task.getAllReceivers(mContext);
                            addSubTaskItem(task);

                            // Each loaded sub-task is checked against the item just before the
                            // last one. With a count of 3, that is index 1. If that item has no
                            // task model, it is an empty placeholder, and it is dropped so the
                            // loaded task takes its place.
                            if (getCount() > 1) {
                                // New sub-task generate an empty place holder item after itself, if the place holder
                                // item still exist, then must transform it as a real loaded sub-task item.
                                ConferenceSubTaskAdapter.SubTaskHolder holder = getItem(getCount() - 2);
                                if (holder.taskModel == null) {
                                    deleteItem(getCount() - 2);
                                }
                            }
                        }
                    }
                    break;
                }
            }

            // Loaded rows arrive in provider order, so the list is sorted once after all are
            // added.
            mSubTaskAdapter.sort();
        }
    }

    /**
     * Check if the task existing in the list or in the delete list of the fragment.
     * @param task the task to be checked.
     * @return true if the list already contain the given task, false is the opposite.
     */
    private boolean containsTask(Task task) {
        // Null tasks and tasks with id -1 count as already present, so they are never added from
        // the cursor.
        if (task == null || task.mId == -1) {
            return true; // invalid task for loading here
        }
        for (int i = 0; i < getCount(); i++) {
            ConferenceSubTaskAdapter.SubTaskHolder holder = mSubTaskAdapter.getItem(i);
            if (holder.taskModel != null && task.mId == holder.taskModel.mId) {
                return true;
            }
        }
        // Tasks the user deleted in this session are still in the provider until saved. Matching
        // them here keeps them hidden.
        for (Task deletedTask: mDeletedTasks) {
            if (deletedTask.mId == task.mId) {
                return true;
            }
        }
        return false;
    }

    /****************************************************************************************************************
     * Implementation of {@link #ConferenceItemEditDialog.EditListener}: the response the edit content for item of sub-task.
     ****************************************************************************************************************/

    @Override
    public void onEditCancel() {
        clearCurrentEditingItem();
    }

    @Override
    public void onEditSave(String content) {
        ConferenceSubTaskAdapter.SubTaskHolder holder = getItem(getCurrentEditingItem());
        // Saving empty text on a placeholder creates no sub-task.
        if (holder.taskModel == null) {
            if (TextUtils.isEmpty(content)) {
                return; // A new sub-task with null title, do nothing but finish the edit.
            }
            holder.taskModel = newSubTaskModel();
        }
        // Null and empty content are treated as equal, so reopening and saving an untitled item
        // does not mark the fragment as edited.
        if (!nullToEmpty(content).equals(nullToEmpty(holder.taskModel.mContent))) {
            holder.taskModel.mContent = nullToEmpty(content);

            holder.taskItemData =
                    mSubTaskAdapter.getViewDataFromTask(holder.taskModel);
            mFragment.setEditFlag();
            mSubTaskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * To convert param string to empty string if it is null.
     * @param string the original string from caller of the method which maybe null.
     * @return the exact empty string if param is null, return the param string itself if not null.
     */
    private String nullToEmpty(String string) {
        return string == null ? "" : string;
    }

    /**
     * To count all participants in the conference, which contains the creator of the conference,
     * members contained in each sub-task's receivers.
     * @return the count of participants of the conference.
     */
    public int getParticipantCount() {
        List<String> participants = Lists.newArrayList();
        // The creator is counted first. Each distinct receiver that is not removed adds one entry,
        // by server id or, failing that, by phone, and receivers with neither are not counted. For example, the creator
        // plus receivers with a server id, a phone only, and neither gives 3.
        participants.add(mTask.mCreator);
        for (int i = 0; i < getCount(); i++) {
            ConferenceSubTaskAdapter.SubTaskHolder holder = getItem(i);
            if (holder.taskModel != null) {
                for (User user: holder.taskModel.getReceivers()) {
                    if (user.mOperation == User.TYPE_OPERATION_DEL) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(user.mServerId)) {
                        if (!participants.contains(user.mServerId)) {
                            participants.add(user.mServerId);
                        }
                    } else {
                        if (!TextUtils.isEmpty(user.mPhone) && !participants.contains(user.mPhone)) {
                            participants.add(user.mPhone);
                        }
                    }
                }
            }
        }
        return participants.size();
    }

}
