/*
 * Caches the subviews of one group header row, such as titles, indicator, arrow, count and the top
 * layout, for reuse by a list adapter. Fields are filled by init, either from the view constructor
 * or a later explicit call.
 */
package com.velberia.lighting.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.lighting.R;

public class GroupViewHolder {
    public ImageView groupIndicator;
    public ImageView groupArrow;
    public TextView expandGroupTitle;
    public TextView collapseGroupTitle;
    public TextView messageCount;
    public View collapseLayout;
    public View topLayout;
    public TextView topText;

    /**
     * Every field stays null until init runs.
     */
    public GroupViewHolder() {
    }

    public GroupViewHolder(View view) {
        init(view);
    }

    public void init(View view) {
        groupIndicator = (ImageView) view.findViewById(R.id.group_block_view);
        groupArrow = (ImageView) view.findViewById(R.id.to_top_image);
        expandGroupTitle = (TextView) view.findViewById(R.id.expand_title);
        collapseGroupTitle = (TextView) view.findViewById(R.id.collapse_group_title);
        messageCount = (TextView) view.findViewById(R.id.group_count);
        collapseLayout = view.findViewById(R.id.collapse_layout);
        topLayout = view.findViewById(R.id.to_top_layout);
        topText = (TextView) view.findViewById(R.id.to_top_text);
    }
}
