/*
 * A horizontal strip of selectable text items inside a scroll view. setTypeStrings inflates one
 * item per string into the container, tagging each with its position. Each draw pass resizes the
 * items to an even share of the measured width, no narrower than the minimum, and marks the
 * selected one. A tap reports the index and string to the listener and then becomes the selection;
 * without a listener a tap changes nothing.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.utils.UiUtilities;

import java.util.ArrayList;
import java.util.List;

public class HorizontalTypeSelector extends HorizontalScrollView {

    /**
     * Holds its own copy of the caller's list; getTypeStrings hands out copies too.
     */
    private List<String> mTypeStrings = new ArrayList<String>();
    private OnItemClickListener mOnItemClickListener;
    private LayoutInflater mLayoutInflater;
    private LinearLayout mContainer;
    private int mEstimateItemWidth;
    private int mMinItemWidth;
    /**
     * -1 by default from the attribute, so no item shows as selected.
     */
    private int mSelectedIndex;
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The tag is the position set in configItemWithText; the bound check skips a tag
                // beyond the current list.
                int index = (Integer) v.getTag();
                if (index < mTypeStrings.size()) {
                    mOnItemClickListener.onClickItem(HorizontalTypeSelector.this, index,
                            mTypeStrings.get(index));
                    mSelectedIndex = index;
                    invalidate();
                }
            }
        }
    };

    public HorizontalTypeSelector(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mLayoutInflater = LayoutInflater.from(context);
        mLayoutInflater.inflate(R.layout.horizontal_type_selector, this, true);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                R.styleable.HorizontalTypeSelector);
        // The attribute is in dp and converted to pixels here; 0 means no minimum.
        mMinItemWidth = typedArray.getInteger(R.styleable.HorizontalTypeSelector_minItemWidth, 0);
        mMinItemWidth = UiUtilities.dip2px(context, mMinItemWidth);
        mSelectedIndex = typedArray.getInteger(R.styleable.HorizontalTypeSelector_selectedIndex, -1);
        typedArray.recycle();
        mContainer = (LinearLayout) findViewById(R.id.horizontal_type_selector_container);
        // Clears any children the inflated layout declares, so only setTypeStrings adds items.
        mContainer.removeAllViews();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setTypeStrings(List<String> list) {
        mContainer.removeAllViews();
        mTypeStrings.clear();
        // A null or empty list leaves the strip empty but keeps the old selected index.
        if (list == null || list.size() == 0) {
            return;
        }
        mTypeStrings.addAll(list);
        // May run before measuring; a measured width of 0 gives 0 px items (or the minimum), and
        // onDraw applies the real width later.
        estimateItemWidth();
        for (int i = 0; i < mTypeStrings.size(); i++) {
            String str = mTypeStrings.get(i);
            LinearLayout item = (LinearLayout)
                    mLayoutInflater.inflate(R.layout.reminder_selector_item_layout, null);
            configItemWithText(item, str, i);
            mContainer.addView(item, i);
        }
    }

    /**
     * Only changes which item looks selected; the listener is not called.
     */
    public void setSeletedIndex(int index) {
        if (mSelectedIndex != index) {
            mSelectedIndex = index;
            postInvalidate();
            invalidate();
        }
    }

    /**
     * Callers only reach it with a non-empty list, so the divisor is never zero. Example: 720 px
     * over 4 strings gives 180 px each; a 100 dp minimum at density 2 (200 px) raises it to 200,
     * so the row is 800 px wide and scrolls.
     */
    private void estimateItemWidth() {
        if (mTypeStrings != null || mTypeStrings.size() != 0) {
            int parentWidth = getMeasuredWidth();
            mEstimateItemWidth = parentWidth / mTypeStrings.size();
            if (mMinItemWidth > 0 && mMinItemWidth > mEstimateItemWidth) {
                mEstimateItemWidth = mMinItemWidth;
            }
        } else {
            mEstimateItemWidth = 0;
        }
    }

    private void configItemWithText(LinearLayout item, String text, int position) {
        // A null text leaves the item untagged and without a click listener, so it is still added
        // but onDraw skips it and taps on it do nothing.
        if (item == null || text == null) {
            return;
        }
        updateItemLayout(item);
        item.setTag(new Integer(position));
        TextView tv = (TextView) item.findViewById(R.id.reminder_selector_text);
        tv.setText(text);
        item.setOnClickListener(mClickListener);
    }

    private void updateItemLayout(LinearLayout item) {
        // Height wraps the text; width is the latest estimate.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                mEstimateItemWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        item.setLayoutParams(params);
    }

    public List<String> getTypeStrings() {
        return new ArrayList<String>(mTypeStrings);
    }

    /**
     * A disabled strip makes each item unclickable and shows none as selected, since onDraw also
     * checks isEnabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View view = mContainer.getChildAt(i);
            view.setClickable(enabled);
            view.setEnabled(enabled);
        }
        postInvalidate();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Widths and selection are reapplied on every draw, so they follow size changes and
        // selection updates without rebuilding the items.
        if (mTypeStrings.size() > 0) {
            estimateItemWidth();
            for (int i = 0; i < mContainer.getChildCount(); i++) {
                View view = mContainer.getChildAt(i);
                if (!(view.getTag() instanceof Integer)) {
                    continue;
                }
                updateItemLayout((LinearLayout) view);
                int index = (Integer) view.getTag();
                view.setSelected(isEnabled() && index == mSelectedIndex);
            }
        }
        super.onDraw(canvas);
    }

    public interface OnItemClickListener {
        void onClickItem(HorizontalTypeSelector view, int index, String content);
    }

}
