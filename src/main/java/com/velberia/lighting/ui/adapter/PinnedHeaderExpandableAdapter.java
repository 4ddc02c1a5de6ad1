/*
 * Supplies group titles and task rows to a PinnedHeaderExpandableListView from two parallel lists:
 * groupData holds one title per group, and childrenData holds that group's tasks at the same
 * index. swapData replaces both lists, expands every group on the list view and records click
 * status 1 for each group before notifying, so the list and its pinned header start fully open.
 * The list view calls getHeaderState and configureHeader to draw the pinned header, and reads and
 * writes per-group click status kept in groupStatusMap. Row views are recycled through view
 * holders stored as each view's tag.
 */
package com.velberia.lighting.ui.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.controller.ToDoListViewController;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.ChildViewHolder;
import com.velberia.lighting.ui.GroupViewHolder;
import com.velberia.lighting.ui.view.PinnedHeaderExpandableListView;

import java.util.ArrayList;

public class PinnedHeaderExpandableAdapter extends BaseExpandableListAdapter
		implements
			PinnedHeaderExpandableListView.HeaderAdapter {

	/**
	 * Maps a group position to the click status set by the list view or by swapData;
	 * getGroupClickStatus reads 0 for positions never set.
	 */
	private SparseIntArray groupStatusMap = new SparseIntArray();

	private LayoutInflater inflater;
	private Context context;
	private PinnedHeaderExpandableListView listView;
	private ArrayList<String> groupData;
	private ArrayList<ArrayList<Task>> childrenData;

	private int dateDoneColor;
	private int dateNormalColor;
	private int dateOverdueColor;
	private int itemUnchosenBgColor;
	private int itemChosenBgColor;
	private int itemDoneTextColor;
	private int itemUnDoneTextColor;
	private ToDoListViewController mController;

	public PinnedHeaderExpandableAdapter(
			ArrayList<ArrayList<Task>> childrenData,
			ArrayList<String> groupData, Context context,
			PinnedHeaderExpandableListView listView) {
		// Both lists are copied into new ArrayLists, so swapData can clear and refill them without
		// changing the caller's lists.
		this.groupData = new ArrayList<String>(groupData);

		this.childrenData = new ArrayList<ArrayList<Task>>(childrenData);
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(this.context);
		// Each colour is resolved once here to an ARGB int rather than kept as a resource id.
		dateDoneColor = context.getResources().getColor(
				R.color.date_color_done);
		dateNormalColor = context.getResources().getColor(
				R.color.date_color_normal);
		dateOverdueColor = context.getResources().getColor(
				R.color.date_color_overdue);
		itemUnchosenBgColor = context.getResources().getColor(
				R.color.item_unchoose_bg);
		itemChosenBgColor = context.getResources().getColor(
				R.color.item_choose_bg);
		itemDoneTextColor = context.getResources().getColor(
				R.color.item_text_done_color);
		itemUnDoneTextColor = context.getResources().getColor(
				R.color.item_text_undone_color);
	}

	public void swapData(ArrayList<ArrayList<Task>> childrenData,
			ArrayList<String> groupData) {
		this.groupData.clear();
		this.childrenData.clear();
		// Statuses are keyed by position, so old entries are dropped before new groups take those
		// positions.
		groupStatusMap.clear();
		this.groupData.addAll(groupData);
		this.childrenData.addAll(childrenData);
		// With three groups, for example, groups 0, 1 and 2 are each expanded and given status 1
		// before the single notify.
		for (int i = 0; i < getGroupCount(); i++) {
			listView.expandGroup(i);
			setGroupClickStatus(i, 1);
		}

		notifyDataSetChanged();
	}

	public void setToDoListViewController(ToDoListViewController controller) {
		mController = controller;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childrenData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Positions outside the current data return -1 instead of throwing; otherwise the task's
		// mId is the id, which together with hasStableIds returning true ties row state to the
		// task rather than its position.
		return childrenData.size() > groupPosition
				&& childrenData.get(groupPosition).size() > childPosition
						? childrenData.get(groupPosition).get(childPosition).mId
						: -1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		// A recycled view reuses the holder stored in its tag; only a newly inflated view gets a
		// new holder.
		if (convertView != null) {
			holder = (ChildViewHolder) convertView.getTag();
		} else {
			convertView = createChildrenView();
			holder = new ChildViewHolder(convertView);
			convertView.setTag(holder);
		}
		fillChildItemData(holder, childrenData.get(groupPosition)
				.get(childPosition), groupPosition, childPosition);
		return convertView;
	}

	private void fillChildItemData(ChildViewHolder holder, Task task,
			int groupPosition, int childPosition) {
		holder.title.setText(task.getTitle());
		// status 1: done
		if (task.mStatus == Task.STATUS_DONE) {
			// Any status other than Task.STATUS_DONE falls to the normal icon and undone text
			// colour.
			holder.priorityImage
					.setImageResource(R.drawable.ic_menu_show_completed_dark);
			holder.title.setTextColor(itemDoneTextColor);
		} else {
			holder.priorityImage.setImageResource(R.drawable.list_click_nor);
			holder.title.setTextColor(itemUnDoneTextColor);
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A groupPosition of -1 returns 0 without indexing childrenData.
		return childrenData == null && childrenData.size() == 0
				|| groupPosition == -1
						? 0
						: childrenData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is just the position, so it only identifies a group while the group order
		// is unchanged.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupViewHolder holder;

		if (convertView != null) {
			holder = (GroupViewHolder) convertView.getTag();
		} else {
			convertView = createGroupView();
			holder = new GroupViewHolder(convertView);
			convertView.setTag(holder);
		}

		if (isExpanded) {
			holder.groupArrow.setImageResource(R.drawable.menu_arrow_top);
		} else {
			holder.groupArrow.setImageResource(R.drawable.menu_arrow_bottom);
		}

		holder.expandGroupTitle.setText(groupData.get(groupPosition));
		// The in-list group row is filled but set to GONE, so it takes no space; the group title
		// is shown through the header filled in configureHeader.
		convertView.setVisibility(View.GONE);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View createChildrenView() {
		View view = inflater.inflate(R.layout.main_listview_item, null);
		return view;
	}

	private View createGroupView() {
		View view = inflater.inflate(R.layout.main_listview_group, null);
		return view;
	}

	@Override
	public int getHeaderState(int groupPosition, int childPosition) {
		final int childCount = getChildrenCount(groupPosition);
		// Returns 2 for the last child of a group, 1 for any other child of an expanded group, and
		// 0 otherwise. With 4 children, child 3 gives 2 and child 1 of an expanded group gives 1.
		// In an empty group childCount - 1 is -1, so childPosition -1 gives 2 there.
		if (childPosition == childCount - 1) {
			return 2;
		} else if (childPosition != -1 && listView.isGroupExpanded(
				groupPosition)) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public void configureHeader(View header, int groupPosition,
			int childPosition, int alpha) {
		// The same title is written into both the expanded and collapsed title views of the
		// header.
		String groupData = this.groupData.get(groupPosition);
		((TextView) header.findViewById(R.id.expand_title)).setText(groupData);
		((TextView) header.findViewById(R.id.collapse_group_title))
				.setText(groupData);
	}

	@Override
	public void setGroupClickStatus(int groupPosition, int status) {
		groupStatusMap.put(groupPosition, status);
	}

	@Override
	public int getGroupClickStatus(int groupPosition) {
		// Positions with no stored entry report 0, matching the default used for groups that were
		// never clicked.
		if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
			return groupStatusMap.get(groupPosition);
		} else {
			return 0;
		}
	}

	public void deleteItem(int position) {
	}

	public void remove(String[] groupData) {
	}

	public void up(int position) {
		if (position != 0) {
			notifyDataSetChanged();
		}
	}

	public void down(int position) {
		notifyDataSetChanged();
	}

	public void insert(String[] newPerson, int insertWhere) {
		notifyDataSetChanged();
	}

	public void deleteAll() {
	}

	public void updateData(ArrayList<String> arrayNamesOfGroup,
			ArrayList<String> arrayNamesOfChild) {
	}
}
