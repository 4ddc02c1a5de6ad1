/*
 * A ListView for contacts that hands its touch dispatch, touch handling and scroll computation to
 * a SwipeHelper, and tells that helper which rows may swipe. The helper calls back through the
 * Original methods to reach plain ListView behavior. Setting a ContactAdapter also registers it as
 * the helper's action listener. A row may swipe left only when its contact's server id is among
 * the adapter's relation users.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.ui.adapter.ContactAdapter;
import com.velberia.lighting.ui.base.callback.Pullable;

import java.util.List;

public class ContactListView extends ListView implements Pullable, ISwipeEventController,
        ISwipeableListViewDataSource {

    private SwipeHelper mSwipeHelper;
    private Context mContext;
    private ContactAdapter mAdapter;

    public ContactListView(Context context) {
        this(context, null);
    }

    public ContactListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ContactListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // The list is passed as its own event controller, swipe data source and list; the swipe
        // menu takes 30% of the row width.
        mSwipeHelper = new SwipeHelper(mContext, this, this, this);
        mSwipeHelper.setMenuWidthPercent(0.3f);
    }

    /**
     * Reaches ListView's own dispatch, bypassing the override below that routes into the helper.
     */
    @Override
    public boolean dispatchTouchEventOriginal(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEventOriginal(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * This list holds no TaskItemView rows, so the helper gets null for every position.
     */
    @Override
    public TaskItemView getItem(int position) {
        return null;
    }

    public void setMoveListener(SwipeHelper.MoveListener listener) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setMoveListener(listener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The helper is assigned only after the super constructor returns, so these null checks
        // cover calls made during it; after that every touch goes through the helper.
        return mSwipeHelper != null ? mSwipeHelper.onTouchEvent(ev)
                : super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (mSwipeHelper != null) {
            mSwipeHelper.computeScroll();
        }
    }

    public void setActionListener(SwipeHelper.ActionListener removeListner) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setActionListener(removeListner);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Only a ContactAdapter is kept and wired as the action listener; it also feeds the
        // swipe-left check.
        if (adapter instanceof ContactAdapter) {
            mAdapter = ((ContactAdapter) adapter);
            setActionListener(mAdapter);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return mSwipeHelper != null ? mSwipeHelper.dispatchTouchEvent(event)
                : super.dispatchTouchEvent(event);
    }

    /**
     * Without a helper the list never reports that it can be pulled.
     */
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
    public boolean getSwipeEnable(int position) {
        return true;
    }

    @Override
    public boolean getSwipeRightEnable(int position) {
        return false;
    }

    /**
     * Left swipe needs a ContactAdapter, a contact that is not a group, department or company
     * user, a non-empty server id, and that id in the relation-user list; anything else returns
     * false.
     */
    @Override
    public boolean getSwipeLeftEnable(int position) {
        boolean enable = false;
        if (mAdapter != null) {
            ContactInfo contact = mAdapter.getItem(position);
            List<String> ids = mAdapter.getRelationUsers();
            enable = contact.type != ContactInfo.TYPE_WPS_GROUP
                    && contact.type != ContactInfo.TYPE_WPS_DEPARTMENT
                    && contact.type != ContactInfo.TYPE_WPS_COMPANY_USER
                    && !TextUtils.isEmpty(contact.mServerId)
                    && ids != null && ids.contains(contact.mServerId);
        }
        return enable;
    }

}
