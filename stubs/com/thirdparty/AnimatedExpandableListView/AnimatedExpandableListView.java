// Stand-in for the AnimatedExpandableListView widget (its single source file is not served): an
// ExpandableListView whose "animated" expand and collapse simply expand and collapse, with the
// cursor tree adapter base that its callers extend.
package com.thirdparty.AnimatedExpandableListView;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;

public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        return expandGroup(groupPosition);
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        return collapseGroup(groupPosition);
    }

    /** A group's animation state; nothing animates here, so animating stays false. */
    public static class GroupInfo {
        public boolean animating;
    }

    /** Child types come from getRealChildTypeCount/getRealChildType. */
    public static abstract class AnimatedExpandableListCursorTreeAdapter extends CursorTreeAdapter {
        private final SparseArray<GroupInfo> mGroupInfos = new SparseArray<GroupInfo>();

        public AnimatedExpandableListCursorTreeAdapter(Cursor cursor, Context context, boolean autoRequery) {
            super(cursor, context, autoRequery);
        }

        public GroupInfo getGroupInfo(int groupPosition) {
            GroupInfo info = mGroupInfos.get(groupPosition);
            if (info == null) {
                info = new GroupInfo();
                mGroupInfos.put(groupPosition, info);
            }
            return info;
        }

        public int getRealChildrenCount(int groupPosition) {
            return super.getChildrenCount(groupPosition);
        }

        public abstract int getRealChildTypeCount();

        public abstract int getRealChildType(int groupPosition, int childPosition);

        @Override
        public int getChildTypeCount() {
            return getRealChildTypeCount();
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return getRealChildType(groupPosition, childPosition);
        }
    }
}
