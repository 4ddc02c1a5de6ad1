/*
 * A ListView of task rows whose touch, scroll and pull handling is routed through a SwipeHelper
 * built in the constructor, with this view passed in for the helper's callback arguments. Left and
 * right swipes are allowed only when the task's creator, read from the adapter's cursor, equals
 * the latest account's server ID, or when both are empty. Those checks pass only after setAdapter
 * has received a TaskListAdapter, which also becomes the helper's action listener. Pull queries
 * and the refresh layout are forwarded to the helper.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velberia.lighting.R;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.adapter.TaskListAdapter;
import com.velberia.lighting.ui.base.callback.Pullable;
import com.velberia.lighting.utils.CommonUtil;

public class TaskListView extends ListView implements Pullable, ISwipeEventController, ISwipeableListViewDataSource {

    private Context mContext;

    private SwipeHelper mSwipeHelper;

    private TaskListAdapter mAdapter;

    public TaskListView(Context context) {
        this(context, null);
    }

    public TaskListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TaskListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mSwipeHelper = new SwipeHelper(mContext, this, this, this);
        // Menu width is two item widths plus their margins as a fraction of screen width: an 80 px
        // item with a 10 px margin gives 90 × 2 = 180 px, and on a 1080 px screen 180 / 1080 ≈
        // 0.167.
        float numPx = mContext.getResources().getDimension(R.dimen.list_swipe_menu_item_width)
                + mContext.getResources().getDimension(R.dimen.list_swipe_menu_item_margin);
        mSwipeHelper.setMenuWidthPercent(numPx * 2 / CommonUtil.getScreenWidth(mContext));
    }


    /**
     * Reaches ListView's own dispatch, which the override below bypasses while mSwipeHelper is
     * set; onTouchEventOriginal does the same for onTouchEvent.
     */
    public boolean dispatchTouchEventOriginal(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }


    public boolean onTouchEventOriginal(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * The row view at the position, or null while that row is off screen; the adapter's own items
     * are cursors.
     */
    public TaskItemView getItem(int position) {
        // Adapter positions become child indexes by subtracting the first visible position: with
        // rows from 10 on screen, position 12 is child 2. A child that is not a TaskItemView makes
        // the cast throw.
        return (TaskItemView) getChildAt(position - getFirstVisiblePosition());
    }

    public void setMoveListener(SwipeHelper.MoveListener resultMoveListener) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setMoveListener(resultMoveListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwipeHelper != null ? mSwipeHelper.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // Scroll animation steps come only from the helper; ListView's own computeScroll is not
        // called.
        if (mSwipeHelper != null) {
            mSwipeHelper.computeScroll();
        }
        return;
    }

    @Override
    public boolean getSwipeEnable(int position) {
        return true;
    }

    public void setActionListener(SwipeHelper.ActionListener removeListener) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setActionListener(removeListener);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof TaskListAdapter) {
            mAdapter = (TaskListAdapter) adapter;
            setActionListener(mAdapter);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the helper exists, it takes every touch event instead of ListView, and its return
        // value is what the framework sees.
        return mSwipeHelper != null ? mSwipeHelper.dispatchTouchEvent(event) : super.dispatchTouchEvent(event);
    }

    @Override
    public boolean canPullDown() {
        return mSwipeHelper != null ? mSwipeHelper.canPullDown() : false;
    }

    @Override
    public boolean canPullUp() {
        return mSwipeHelper != null ? mSwipeHelper.canPullUp() : false;
    }

    public void setRefreshLayout(CustomSwipeRefreshLayout refreshLayout) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setRefreshLayout(refreshLayout);
        }
    }

    @Override
    public boolean getSwipeLeftEnable(int position) {
        // True when the creator is non-empty and equals the account ID, or when both are empty:
        // creator "a" with account "a" gives true, while creator "" with account "b" gives false.
        // A null or empty cursor gives false, and the cast throws if the adapter item is not a
        // Cursor.
        if (mAdapter != null) {
            boolean result = false;
            Cursor cursor = (Cursor)mAdapter.getItem(position);
            if ((cursor != null) && (cursor.getCount() != 0)) {
                // column 2 holds the task creator
                String creator = cursor.getString(2);
                String currentAccount = MailPrefs.get(getContext()).getLatestUserServerID();
                if (!TextUtils.isEmpty(creator) && creator.equals(currentAccount)) {
                    result = true;
                } else if (TextUtils.isEmpty(creator) && TextUtils.isEmpty(currentAccount)) {
                    result = true;
                } else {
                    result = false;
                }
            }
            return result;
        }
        return false;
    }

    @Override
    public boolean getSwipeRightEnable(int position) {
        // Uses the same creator test as getSwipeLeftEnable, so both directions are always enabled
        // or disabled together.
        if (mAdapter != null) {
            boolean result = false;
            Cursor cursor = (Cursor)mAdapter.getItem(position);
            if ((cursor != null) && (cursor.getCount() != 0)) {
                // column 2 holds the task creator
                String creator = cursor.getString(2);
                String currentAccount = MailPrefs.get(getContext()).getLatestUserServerID();
                if (!TextUtils.isEmpty(creator) && creator.equals(currentAccount)) {
                    result = true;
                } else if (TextUtils.isEmpty(creator) && TextUtils.isEmpty(currentAccount)) {
                    result = true;
                } else {
                    result = false;
                }
            }
            return result;
        }
        return false;
    }
}
