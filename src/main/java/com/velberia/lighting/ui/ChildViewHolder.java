/*
 * Caches the subviews of one swipeable child row so the list adapter can skip repeated
 * findViewById calls. Build it with the row view, or use the empty constructor and call init
 * later. The chosen flag carries per-row selection state alongside the views.
 */
package com.velberia.lighting.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.lighting.R;

public class ChildViewHolder {
    public ImageView priorityImage;
    public TextView title;
    public TextView date;
    public View doneLayout;
    public View calendarLayout;
    public View swipeLayout;
    public View swipeContentLayout;
    public View spliter;
    /**
     * Per-row selection flag; init resets it, so a holder reused for another row starts
     * unselected.
     */
    public boolean chosen = false;

    /**
     * Leaves every view field null until init is called.
     */
    public ChildViewHolder() {
    }

    public ChildViewHolder(View childView) {
        init(childView);
    }

    /**
     * Any id missing from childView's layout leaves that field null.
     */
    public void init(View childView) {
        priorityImage = (ImageView) childView.findViewById(R.id.priority_image);
        title = (TextView) childView.findViewById(R.id.item_title);
        date = (TextView) childView.findViewById(R.id.item_date);
        doneLayout = childView.findViewById(R.id.swipe_done_layout);
        calendarLayout = childView.findViewById(R.id.swipe_calendar_layout);
        swipeLayout = childView.findViewById(R.id.swipe_layout);
        swipeContentLayout = childView.findViewById(R.id.swipe_layout_content);
        spliter = childView.findViewById(R.id.item_spliter);
        chosen = false;
    }
}
