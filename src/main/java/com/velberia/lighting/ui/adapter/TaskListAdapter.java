/*
 * Binds task rows from a cursor into TaskItemView rows and wires each row's swipe menu buttons
 * (delete, share, star, done) to ReciprocateAnimHelper and CommonUtil. It also answers
 * ReciprocateAnimHelper's location callbacks, so a task can be animated to its new sorted
 * position. setListView must run before any row button is clicked or needMove is called, because
 * it stores the list view and creates the helper. setItemAnimationParam supplies the sort mode
 * used by getUpDestination and getDownDestination. Both methods walk the cursor from the top and
 * count consecutive rows that sort ahead of the given task by status, reminder time and id.
 */
package com.velberia.lighting.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.velberia.lighting.R;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.view.IAnimationStatus;
import com.velberia.lighting.ui.view.ReciprocateAnimHelper;
import com.velberia.lighting.ui.view.SwipeHelper;
import com.velberia.lighting.ui.view.TaskItemView;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;

import java.util.ArrayList;

public class TaskListAdapter extends SimpleCursorAdapter implements SwipeHelper.ActionListener,
		ReciprocateAnimHelper.ICustomLocation {
	Context mContext = null;
	private ListView mListView;
	private ReciprocateAnimHelper mReciprocateAnimHelper;
	/**
	 * Defaults to true; only the three-argument constructor changes it.
	 */
	private boolean mUpdateStatusImmediately = true;
	private ArrayList<Integer> mChangedStatus = new ArrayList<Integer>();
	private ImageView mMoveImage;
	private SortMode mSortMode;
	private IAnimationStatus mAnimationState;
	private final int ANIMATION_LENGTH = 500;
	/**
	 * Set in the constructor from the list_item_height dimension, in pixels.
	 */
	private float ANIMATION_VIEW_HEIGHT = 0;
	private int mDoneColor, mRedColor, mDateEnableColor;

	public enum SortMode {
		ALL, NEED_DONE, CALENDAR, ARCHIVED
	};

	public TaskListAdapter(Context context, Cursor c) {
		// FLAG_AUTO_REQUERY makes the adapter requery when the cursor's content changes. The
		// column-to-view mapping passed here is not applied, because bindView is overridden and
		// does not call super.
		super(context, R.layout.task_list_item_layout, c, ListTask.CONTENT_PROJECTION, ListTask.ID_INDEX_PROJECTION,
				SimpleCursorAdapter.FLAG_AUTO_REQUERY);
		mContext = context;
		mDoneColor = mContext.getResources().getColor(R.color.split_line_color);
		mRedColor = mContext.getResources().getColor(R.color.red_color);
		mDateEnableColor = mContext.getResources().getColor(R.color.assist_color);
		ANIMATION_VIEW_HEIGHT = mContext.getResources().getDimension(R.dimen.list_item_height);
	}

	public TaskListAdapter(Context context, Cursor c, boolean updateStatusImmediately) {
		this(context, c);
		mUpdateStatusImmediately = updateStatusImmediately;
	}

	public void setListView(ListView listView) {
		mListView = listView;
		// The helper is created with this adapter as its ICustomLocation and a 500 ms animation
		// length.
		mReciprocateAnimHelper = new ReciprocateAnimHelper(mContext, listView, ANIMATION_LENGTH, this);
	}

	public void setItemAnimationParam(ImageView moveImage, SortMode sortmode, IAnimationStatus animationState) {
		mMoveImage = moveImage;
		mSortMode = sortmode;
		mAnimationState = animationState;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {// 初始化view
		// Every row is a TaskItemView holding a reference to this adapter; bindView skips any
		// other view type.
		TaskItemView view = new TaskItemView(context, this);
		return view;
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		if (view instanceof TaskItemView) {
			((TaskItemView) view).fillData(cursor);
			final View scrollView = view.findViewById(R.id.swipe_content);
			View swipeLeftMenuView = view.findViewById(R.id.swipe_left_menu);
			View starView = view.findViewById(R.id.star_button);
			// The left menu stays visible only while the content is scrolled to a negative X, and
			// the star only while it is scrolled to a positive X. A scrollX of 0 hides both.
			if (scrollView.getScrollX() <= 0) {
				swipeLeftMenuView.setVisibility(View.GONE);
			}
			if (scrollView.getScrollX() >= 0) {
				starView.setVisibility(View.GONE);
			}
			final View doneView = view.findViewById(R.id.item_choose);
			// Overlay covers and the divider are reset on each bind, so a recycled view starts
			// without state left from an earlier row's animation.
			view.findViewById(R.id.mark_done_cover).setVisibility(View.GONE);
			view.findViewById(R.id.below_content_cover).setVisibility(View.GONE);
			view.findViewById(R.id.above_content_cover).setVisibility(View.GONE);
			view.findViewById(R.id.under_content_cover).setVisibility(View.GONE);
			view.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
			final View innerView = view.findViewById(R.id.swipe_content_inner_layout);
			// The background follows position. Three rows get top, middle and bottom backgrounds;
			// a single row gets the single background. The divider is hidden on a single row and
			// on the last row.
			if (cursor.getCount() == 1) {
				innerView.setBackgroundResource(R.drawable.list_item_single_bg);
				view.findViewById(R.id.item_divider).setVisibility(View.GONE);
			} else if (cursor.isFirst()) {
				innerView.setBackgroundResource(R.drawable.list_item_top_bg);
			} else if (cursor.isLast()) {
				innerView.setBackgroundResource(R.drawable.list_item_bottom_bg);
				view.findViewById(R.id.item_divider).setVisibility(View.GONE);
			} else {
				innerView.setBackgroundResource(R.drawable.list_item_middle_bg);
			}
			final View deleteView = view.findViewById(R.id.delete_menu);
			final View shareView = view.findViewById(R.id.share_menu);
			// Listeners are set again on each bind and read the task from the view at click time,
			// so they act on whichever task the recycled view currently shows.
			deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Task task = ((TaskItemView) view).getTask();
					if (task != null) {
						mReciprocateAnimHelper.uiDelete(mContext, view, scrollView, task, 500);
					}
				}
			});

			shareView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row is scrolled back first; the share URL for the task's mServerId opens
					// only on success.
					mReciprocateAnimHelper.scrollToOriginalAndAction(scrollView, 500,
							new ReciprocateAnimHelper.ActionInterface() {

						@Override
						public void onSuccess() {
							Task task = ((TaskItemView) view).getTask();
							CommonUtil.openShareUrl(mContext, task.mServerId);
						}

						@Override
						public void onFailure() {

						}
					});

				}
			});
			starView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Task task = ((TaskItemView) view).getTask();
					if (task != null) {
						CommonUtil.markStar(mContext, scrollView, task, 500);
					}
				}
			});
			doneView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Task task = ((TaskItemView) view).getTask();
					if (task != null) {
						mReciprocateAnimHelper.markDoneAnim(mContext, view, scrollView, task, 500);

					}
				}
			});
		}
	}

	@Override
	public int getDownDestination(Cursor c, Task task) {
		int destination = 0;
		// Counts leading rows that may sit above the task: any row with status 0, and status-1
		// rows with an earlier reminder or the same reminder and a smaller id. Column 0 is read as
		// the id, 5 as the reminder and 7 as the status. For statuses [0, 0, 1 with reminder 5, 1
		// with reminder 9] and a task reminder of 7, the result is 3. The cursor is left on the
		// last row examined.
		c.moveToFirst();
		long reminder = c.getLong(5);
		int id = c.getInt(0);
		int status = c.getInt(7);
		if (couldDestinationDown(mSortMode, status, reminder, id, task)) {
			destination++;
			while (c.moveToNext()) {
				reminder = c.getLong(5);
				id = c.getInt(0);
				status = c.getInt(7);
				if (!couldDestinationDown(mSortMode, status, reminder, id, task)) {
					break;
				}
				destination++;
			}
		}
		return destination;
	}

	@Override
	public int getFinalDestination(int destination, View currentView) {
		return destination;
	}

	@Override
	public void setItemAnimating(boolean animating) {
		if (mAnimationState != null) {
			mAnimationState.setItemAnimationFlag(animating);
		}
	}

	@Override
	public boolean needMove(int finalDestination, View currentView) {
		// A move is needed only when the computed destination differs from the row's current list
		// position.
		return finalDestination != mListView.getPositionForView(currentView);
	}

	@Override
	public int getUpDestination(Cursor c, Task task) {
		int destination = 0;
		// Counts leading rows with status 0 whose reminder is earlier than the task's, or equal
		// with a smaller id, and stops at the first row that fails.
		c.moveToFirst();
		long reminder = c.getLong(5);
		int id = c.getInt(0);
		int status = c.getInt(7);
		if (couldDestinationUp(mSortMode, status, reminder, id, task)) {
			destination++;
			while (c.moveToNext()) {
				reminder = c.getLong(5);
				id = c.getInt(0);
				status = c.getInt(7);
				if (!couldDestinationUp(mSortMode, status, reminder, id, task)) {
					break;
				}
				destination++;
			}
		}
		return destination;
	}

	private boolean couldDestinationUp(SortMode mode, int status, long reminderTime, long id, Task task) {
		boolean result = false;
		switch (mode) {
			case NEED_DONE:
				// NEED_DONE compares the times transformed by getNeedDoneModeSortTime; other modes
				// compare the raw reminder times.
				long reminderT = getNeedDoneModeSortTime(reminderTime);
				long taskReminderT = getNeedDoneModeSortTime(task.mRemindTime);
				if ((status == 0) && (reminderT < taskReminderT || (reminderT == taskReminderT && id < task.mId))) {
					result = true;
				}
				break;

			default:
				if ((status == 0) && (reminderTime < task.mRemindTime
						|| (reminderTime == task.mRemindTime && id < task.mId))) {
					result = true;
				}
				break;
		}
		return result;
	}

	private boolean couldDestinationDown(SortMode mode, int status, long reminderTime, long id, Task task) {
		boolean result = false;
		switch (mode) {
			case NEED_DONE:
				long reminderT = getNeedDoneModeSortTime(reminderTime);
				long taskReminderT = getNeedDoneModeSortTime(task.mRemindTime);
				// Under NEED_DONE, status -1 is ranked like status 1.
				if ((status == 0)
						|| ((status == 1 || status == -1) && reminderT < taskReminderT)
						|| ((status == 1 || status == -1) && reminderT == taskReminderT && id < task.mId)) {
					result = true;
				}
				break;

			default:
				if ((status == 0)
						|| ((status == 1) && reminderTime < task.mRemindTime)
						|| ((status == 1) && reminderTime == task.mRemindTime && id < task.mId)) {
					result = true;
				}
				break;
		}
		return result;
	}

	private long getNeedDoneModeSortTime(long time) {

		// Times after now are returned unchanged. With now = 10000: 4000 becomes 8000, 0 becomes
		// 30000, 500 becomes 0, and 20000 stays 20000.
		long curTime = System.currentTimeMillis();
		if (time <= curTime) {
			if (time <= curTime && time > 1000) {
				// 过期的时间 *2，未设置提醒(<=0)的时间设为当前时间 *3
				time = time * 2;
			} else if (time <= 0) {
				time = curTime * 3;
			} else {
				time = 0;
			}
		}
		return time;
	}

	@Override
	public void doAction(SwipeHelper.ActionType action, final int position) {

	}

	private void uiDelete(final Task task, final View view, final View ScrollView) {
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The scroll reset and the delete-and-sync run only after the 300 ms hide
				// animation ends.
				ScrollView.scrollTo(0, 0);
				CommonUtil.deleteTaskAndSync(mContext, task);
			}
		};
		UiUtilities.animHideShowView(view, listener, 0, false, 300);
	}
}
