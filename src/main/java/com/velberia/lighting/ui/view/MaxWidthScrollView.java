/*
 * A horizontal scroll view whose width is capped at 80% of the display width. That width is read
 * once at construction, and every measure replaces the parent's width spec with AT_MOST that cap.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

public class MaxWidthScrollView extends HorizontalScrollView  {
	private int maxWidth = 0;
	
	public MaxWidthScrollView(Context context) {
		super(context);
		initMaxWidth();
	}

	public MaxWidthScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMaxWidth();
	}

	public MaxWidthScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMaxWidth();
	}
	
	private void initMaxWidth() {
	    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		// On a display 1080 pixels wide this gives 864; the value is not updated if the display
		// width changes later.
		maxWidth = (int)((double)wm.getDefaultDisplay().getWidth()*0.8);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                heightMeasureSpec);
    }

}
