/*
 * Keeps the sub-task rows of a conference task in an ArrayAdapter. Each row pairs a Task with
 * precomputed view data, or pairs a null Task with blank data for an empty entry row. getView
 * fills a ConferenceSubTaskItemView from that data, sets a background by position and wires the
 * controller in as the callback. notifyDataSetChanged adds an empty row whenever the controller
 * allows edits and none exists, and sort puts open tasks first, then finished ones, then empty
 * rows.
 */
package com.velberia.lighting.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.controller.ConferenceSubTaskListController;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.view.ConferenceSubTaskItemView;
import com.velberia.lighting.ui.view.ConferenceSubTaskItemView.ConferenceSubTaskItemViewData;
import com.velberia.lighting.utils.TaskUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ConferenceSubTaskAdapter extends ArrayAdapter<ConferenceSubTaskAdapter.SubTaskHolder> {

    private static final String TAG = "ConferenceTaskAdapter";

    /**
     * Row model, where a null taskModel marks the empty entry row.
     */
    public static class SubTaskHolder {

        public Task taskModel;

        public ConferenceSubTaskItemViewData taskItemData;
    }

    private Task mTask;

    private ConferenceSubTaskListController mController;

    private Context mContext;

    private String mCurrentUserId;

    public ConferenceSubTaskAdapter(Context context, Task task, List<Task> subTasks,
            ConferenceSubTaskListController controller) {
        super(context, R.layout.conference_sub_task_item_layout, new ArrayList<SubTaskHolder>());
        mContext = context;
        mCurrentUserId = Strings.nullToEmpty(MailPrefs.get(context)
                .getLatestUserServerID());
        mTask = task;
        mController = controller;
        // A task whose id is -1 starts with only the empty row, and the passed sub-tasks are
        // ignored.
        if (mTask.mId == -1) {
            addSubTaskItem(null);
        } else {
            if (subTasks != null && subTasks.size() > 0) {
                for (Task subTask : subTasks) {
                    addSubTaskItem(subTask);
                }
            }
        }
    }

    public void addSubTaskItem(Task task) {
        add(newSubTaskItem(task));
    }

    public void addSubTaskItemAtIndex(Task task, int index) {
        insert(newSubTaskItem(task), index);
    }

    private SubTaskHolder newSubTaskItem(Task task) {
        SubTaskHolder holder = new SubTaskHolder();
        holder.taskModel = task;
        if (task != null) {
            holder.taskItemData = getViewDataFromTask(task);
        } else {
            holder.taskItemData = new ConferenceSubTaskItemViewData();
        }
        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new ConferenceSubTaskItemView(mContext);
        }

        ConferenceSubTaskItemView itemView = (ConferenceSubTaskItemView) convertView;
        SubTaskHolder holder = getItem(position);
        // The background is reassigned on every bind because a row's position changes after
        // inserts and sorts.
        holder.taskItemData.backgroundResource = backgroundResourceForItem(position);
        itemView.fillData(holder.taskItemData);
        itemView.setCallBack(mController);
        return convertView;
    }

    private Comparator<SubTaskHolder> mTaskComparator = new Comparator<SubTaskHolder>() {
        public int compare(SubTaskHolder h1, SubTaskHolder h2) {
            // Open tasks (status at most STATUS_NORMAL) come first, ordered by creation time.
            // Finished tasks come next, ordered by completion time, and rows with a null task come
            // last. A null h1 returns 1 in every case.
            int result = 1;
            if (h1.taskModel != null) {
                if (h2.taskModel == null) {
                    result = -1;
                } else {
                    if (h1.taskModel.mStatus > Task.STATUS_NORMAL) {
                        if (h2.taskModel.mStatus > Task.STATUS_NORMAL) {
                            result = Long.compare(h1.taskModel.mCompleteTime, h2.taskModel.mCompleteTime);
                        }
                    } else {
                        if (h2.taskModel.mStatus <= Task.STATUS_NORMAL) {
                            result = Long.compare(h1.taskModel.mCreateTime, h2.taskModel.mCreateTime);
                        } else {
                            // Here h1 is open and h2 is finished. The swapped call falls through
                            // with 1, so this returns -1 and h1 goes first.
                            result = -mTaskComparator.compare(h2, h1);
                        }

                    }
                }
            }
            return result;

        }
    };

    public void sort() {
        sort(mTaskComparator);
    }

    public ConferenceSubTaskItemViewData getViewDataFromTask(Task task) {
        ConferenceSubTaskItemViewData data = new ConferenceSubTaskItemViewData();
        data.content = task.mContent;
        data.receiver = TaskUtils.getReciverDisplayString(mContext, task);
        data.timeString = TaskUtils.getRemindTime(mContext, task);
        data.isEmpty = false;
        data.finished = task.mStatus > Task.STATUS_NORMAL;
        // Editable when the current user created the task, compared case-insensitively. The
        // creator can also always check the task off.
        data.editable = Strings.nullToEmpty(task.mCreator)
                .equalsIgnoreCase(mCurrentUserId);
        if (data.editable) {
            data.checkable = true;
        } else {
            data.checkable = false;
            // Other users can check the task only if they are listed among its receivers.
            if (task.getReceivers().size() > 0) {
                for (User user : task.getReceivers()) {
                    if (user.mServerId.equalsIgnoreCase(mCurrentUserId)) {
                        data.checkable = true;
                        break;
                    }
                }

            }

        }

        return data;
    }

    private int backgroundResourceForItem(int position) {
        int resource;
        // Example with three rows: position 0 gets the top background, 1 the middle and 2 the
        // bottom. A lone row gets the single background.
        if (getCount() == 1) {
            resource = R.drawable.list_item_single_bg;
        } else if (position == 0) {
            resource = R.drawable.list_item_top_bg;
        } else if (position == (getCount() - 1)) {
            resource = R.drawable.list_item_bottom_bg;
        } else {
            resource = R.drawable.list_item_middle_bg;
        }
        return resource;
    }

    @Override
    public void notifyDataSetChanged() {
        // When edits are allowed, this guarantees one empty row. add() inside addSubTaskItem by
        // default calls notifyDataSetChanged again, and that nested call finds the new null row
        // and adds nothing more.
        if (mController.getCanEdit()) {
            boolean hasEmpty = false;
            for (int i = 0; i < getCount(); i++) {
                SubTaskHolder holder = getItem(i);
                if (holder.taskModel == null) {
                    hasEmpty = true;
                }
            }
            if (!hasEmpty) {
                addSubTaskItem(null);
            }
        }
        super.notifyDataSetChanged();
    }

}
