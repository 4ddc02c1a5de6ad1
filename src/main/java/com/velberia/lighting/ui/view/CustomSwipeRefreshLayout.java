package com.velberia.lighting.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SwipeRefreshLayout whose pull can be switched off, so a row swiped sideways in the list does
 * not start a refresh.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private boolean mCanRefresh = true;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanRefresh(boolean canRefresh) {
        mCanRefresh = canRefresh;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mCanRefresh && super.onInterceptTouchEvent(ev);
    }
}
