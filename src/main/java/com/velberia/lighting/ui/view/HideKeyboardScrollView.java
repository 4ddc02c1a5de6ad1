/*
 * A ScrollView that hides the soft keyboard whenever a touch event passes through it, then scrolls
 * as usual.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.velberia.lighting.utils.CommonUtil;

public class HideKeyboardScrollView extends ScrollView {
    public HideKeyboardScrollView(Context context) {
        super(context);
    }

    public HideKeyboardScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideKeyboardScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HideKeyboardScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs for each event the ViewGroup offers for interception, which includes the down event
        // of a tap on a child, so the keyboard closes before the child handles it.
        CommonUtil.hideKeyboard(this);
        return super.onInterceptTouchEvent(ev);
    }
}
