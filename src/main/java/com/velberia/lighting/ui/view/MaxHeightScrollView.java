/*
 * A vertical scroll view whose height can be capped by a fixed pixel size, by a fraction of the
 * display height, or by whichever of the two is larger. Both caps come from XML attributes or
 * setters and are -1 when unset. onMeasure turns the active cap into an AT_MOST height spec, and
 * it passes the parent's spec through unchanged when neither cap is set.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.velberia.lighting.R;

public class MaxHeightScrollView extends ScrollView {
	
	public static final int NO_MAX_HEIGHT = -1;
	
	private int mMaxHeight = NO_MAX_HEIGHT;
	/**
	 * A fraction of the display height, such as 0.5 for half; -1 means no fraction-based cap.
	 */
	private float mMaxPercentageHeightOfWindow = NO_MAX_HEIGHT;

	public MaxHeightScrollView(Context context) {
		super(context);
		initMaxHeight(context, null);
	}

	public MaxHeightScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMaxHeight(context, attrs);
	}

	public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMaxHeight(context, attrs);
	}
	
	private void initMaxHeight(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);

            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                case R.styleable.MaxHeightScrollView_maxHeight: {
                    // The dimension is in pixels and is rounded to the nearest whole pixel.
                    mMaxHeight = Math.round(a.getDimension(i, NO_MAX_HEIGHT));
                    break;
                }
                case R.styleable.MaxHeightScrollView_maxPercentageHeightOfWindow: {
                    mMaxPercentageHeightOfWindow = a.getFloat(i, NO_MAX_HEIGHT);
                    break;
                }
                default:
                    break;
                }
            }
            a.recycle();
        }
    }
	
	public void setMaxHeight(int height) {
        mMaxHeight = height;
        invalidate();
    }
	
	public void setMaxPercentageHeightOfWindow(float height) {
        mMaxPercentageHeightOfWindow = height;
        invalidate();
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeightInPixels = NO_MAX_HEIGHT;
        // The display size is read on every measure pass, so the cap follows the current display
        // height.
        if (mMaxPercentageHeightOfWindow != NO_MAX_HEIGHT) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            maxHeightInPixels = (int) (size.y * mMaxPercentageHeightOfWindow);
        }
        // The larger cap wins. For example, a maxHeight of 300 and a fraction of 0.5 on a
        // 1920-pixel display give 960, and if both caps are -1 the result stays -1.
        maxHeightInPixels = Math.max(mMaxHeight, maxHeightInPixels);

        // AT_MOST lets shorter content stay short while taller content is limited to the cap and
        // scrolls.
        super.onMeasure(widthMeasureSpec,
                maxHeightInPixels == NO_MAX_HEIGHT ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(
                        maxHeightInPixels, MeasureSpec.AT_MOST));
    }

}
