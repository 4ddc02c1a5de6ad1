/*
 * List view that reports vertical drags to a listener: dragging down more than 10 pixels from the
 * touch-down point calls customViewShow, and dragging up more than 10 calls customViewHide.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomListView extends ListView {

    private float mLastTouchPointY = 0.f;
    private final float MOVE_THRESHOLD = 10.0f;
    private MoveListener mMoveListner;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The gesture start is captured during interception, which sees each down event
                // before any child does.
                mLastTouchPointY = event.getY();
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMoveListner != null) {
                    // Measured from the touch-down point, not the previous move, so every move
                    // past the threshold fires again; for example, down at y=100, a move to 115
                    // gives 15 and calls show, a move to 85 gives -15 and calls hide, and anything
                    // from 90 to 110 calls neither.
                    final float distance = event.getY() - mLastTouchPointY;
                    if (distance > MOVE_THRESHOLD) {
                        mMoveListner.customViewShow();
                    } else if (-1 * distance > MOVE_THRESHOLD) {
                        mMoveListner.customViewHide();
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setMoveListener(MoveListener moveListener) {
        mMoveListner = moveListener;
    }

    public interface MoveListener {
        void customViewHide();

        void customViewShow();
    }
}
