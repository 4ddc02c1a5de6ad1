/*
 * Builds the task-category groups for a display mode and returns them either as strings or as a
 * MatrixCursor, and maps a category to its localized label. An int mode picks one of the fixed
 * TaskCategory arrays. Its constants are copied as strings into the single shared list mGroupData,
 * and getGroupCursorData turns that list into numbered rows. Every call clears and refills that
 * same list, so a list returned earlier changes on the next call.
 */
package com.velberia.lighting.controller;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.velberia.lighting.R;
import com.velberia.lighting.model.TaskCategory;
import com.velberia.lighting.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Date;

public class TaskGroupPatternController {
	
	public static final int MODE_NORMAL = 0;
	public static final int MODE_UNDONE = 1;
	public static final int MODE_DONE = 2;
	public static final int MODE_ALL = 3;
	public static final int MODE_TIME = 4;
	
	/**
	 * Fixed category sets chosen by mode; the order in each array is the group order in the list
	 * and in the cursor.
	 */
	private static final TaskCategory[] UN_DONE = { TaskCategory.UNDONE };
	private static final TaskCategory[] NORMAL = { TaskCategory.PERSONAL,
			TaskCategory.RECEIVE, TaskCategory.SEND };
	private static final TaskCategory[] DONE = { TaskCategory.DONE };
	private static final TaskCategory[] ALL = { TaskCategory.ALL };
	private static final TaskCategory[] SPLIT_BY_TIME = { TaskCategory.ACTIVITY, TaskCategory.NO_DATE, TaskCategory.TODAY,
			TaskCategory.TOMORROW, TaskCategory.THIS_MONTH, 
			TaskCategory.FUTURE_NOT_INCLUDE_THIS_MONTH, TaskCategory.OVERDUE};
	
	/**
	 * Time-split set used in MODE_TIME when isLastNDays matches; it has NEXT_MONTH and
	 * FUTURE_NOT_INCLUDE_NEXT_MONTH in place of THIS_MONTH and FUTURE_NOT_INCLUDE_THIS_MONTH, and
	 * no ACTIVITY group.
	 */
	private static final TaskCategory[] SPLIT_BY_TIME_END_OF_MONTH = { TaskCategory.NO_DATE, TaskCategory.TODAY, 
			TaskCategory.TOMORROW, TaskCategory.NEXT_MONTH,
			TaskCategory.FUTURE_NOT_INCLUDE_NEXT_MONTH, TaskCategory.OVERDUE};
	
	public static final String _ID = "_id";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String COUNT = "count";
	public static final String NOTE_NAME = "noteName";
	/**
	 * Cursor column order; each row built in getGroupCursorData fills these five columns in this
	 * order.
	 */
	public static final String[] COLUMN_NAMES = { _ID, NAME, VALUE, COUNT, NOTE_NAME };
	
	private ArrayList<String> mGroupData = new ArrayList<String>();
	
	private Context mContext;

	public TaskGroupPatternController(Context context) {
		mContext = context;
	}

	/**
	 * Holds the instance lock while it refills and reads mGroupData. Each string is turned back
	 * into its TaskCategory by valueOf. Rows get an _id counting up from 1, the category ordinal
	 * as value, a count of 0 and an empty note name, so MODE_DONE yields one row with _id 1 and
	 * DONE's ordinal. An unknown mode yields a cursor with no rows.
	 */
	public synchronized Cursor getGroupCursorData(int mode) {
		ArrayList<String> list = getGroupArrayData(mode);

		MatrixCursor result = new MatrixCursor(COLUMN_NAMES);
		
		int i = 1;
		TaskCategory type = null;
		for (String item : list) {
			type = TaskCategory.valueOf(item);
			result.addRow(new Object[] { i ++, item,
					type.ordinal(), 0, "" });
		}
		return result;
	}
	
	public ArrayList<String> getGroupArrayData(int mode) {
		ArrayList<String> list = null;
		
		switch (mode) {
		case MODE_NORMAL:
			list = getGroupArrayData(NORMAL);
			break;
		case MODE_UNDONE:
			list = getGroupArrayData(UN_DONE);
			break;
		case MODE_DONE:
			list = getGroupArrayData(DONE);
			break;
		case MODE_ALL:
			list = getGroupArrayData(ALL);
			break;
		case MODE_TIME:
			Date now = new Date();
			// Asks CommonUtil.isLastNDays about the current time with n of 1, then 2; either match
			// picks the end-of-month set, otherwise the standard time split is used.
			if(CommonUtil.isLastNDays(now.getTime(), 1)) {
				list = getGroupArrayData(SPLIT_BY_TIME_END_OF_MONTH);
			} else if (CommonUtil.isLastNDays(now.getTime(), 2)) {
				list = getGroupArrayData(SPLIT_BY_TIME_END_OF_MONTH);
			} else {
				list = getGroupArrayData(SPLIT_BY_TIME);
			}
			break;
		default:
			// Unknown modes still clear the shared list and return it empty.
			mGroupData.clear();
			list = mGroupData;
			break;
		}

		return list;
	}

	private ArrayList<String> getGroupArrayData(TaskCategory[] mode) {
		mGroupData.clear();
		
		for (TaskCategory c : mode) {
			mGroupData.add(c.toString());
		}
		return mGroupData;
	}
	
	/**
	 * Looks up the label for a category in the string resources; a category with no case falls to
	 * default and yields null.
	 */
	public static String getTypeData(TaskCategory category, Context context) {
		String result = null;
		switch (category) {
		case ALL:
			result = context.getString(R.string.all);
			break;
		case DONE:
			result = context.getString(R.string.done);
			break;
		case UNDONE:
			result = context.getString(R.string.undone);
			break;
		case SEND:
			result = context.getString(R.string.send);
			break;
		case RECEIVE:
			result = context.getString(R.string.receive);
			break;
		case PERSONAL:
			result = context.getString(R.string.personal);
			break;
		case OVERDUE:
			result = context.getString(R.string.overdue);
			break;
		case NO_DATE:
			result = context.getString(R.string.no_date);
			break;
		case TODAY:
			result = context.getString(R.string.today);
			break;
		case TOMORROW:
			result = context.getString(R.string.tomorrow);
			break;
		case THIS_MONTH:
			result = context.getString(R.string.this_month);
			break;
		case NEXT_MONTH:
			result = context.getString(R.string.next_month);
			break;
		case FUTURE_NOT_INCLUDE_THIS_MONTH:
			result = context.getString(R.string.future_not_include_this_month);
			break;
		case FUTURE_NOT_INCLUDE_NEXT_MONTH:
			result = context.getString(R.string.future_not_include_this_month);
			break;
		case ACTIVITY:
			result = context.getString(R.string.activity);
			break;
		default:
			break;
		}
		
		return result;
	}
	
}
