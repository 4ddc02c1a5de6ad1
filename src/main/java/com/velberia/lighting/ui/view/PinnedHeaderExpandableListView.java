package com.velberia.lighting.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.model.TaskCategory;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.adapter.TaskCursorTreeAdapter;
import com.velberia.lighting.ui.base.callback.Pullable;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.thirdparty.AnimatedExpandableListView.AnimatedExpandableListView;

/**
 * The view acts as its own scroll and group-click listener, both registered in the constructor. It
 * is also the swipe event controller and swipe data source handed to its SwipeHelper.
 */
public class PinnedHeaderExpandableListView extends
        AnimatedExpandableListView
        implements AbsListView.OnScrollListener, ExpandableListView.OnGroupClickListener,
        Pullable, ISwipeEventController, ISwipeableListViewDataSource {

    /**
     * Contract the list calls on its adapter to drive the pinned header. getHeaderState returns
     * one of the three constants below, and configureHeader receives an alpha from 0 to MAX_ALPHA.
     */
    public interface HeaderAdapter {
        final int PINNED_HEADER_GONE = 0;
        final int PINNED_HEADER_VISIBLE = 1;
        final int PINNED_HEADER_PUSHED_UP = 2;

        int getHeaderState(int groupPosition, int childPosition);

        void configureHeader(View header, int groupPosition, int childPosition, int alpha);

        int getGroupClickStatus(int groupPosition);

        void setGroupClickStatus(int groupPosition, int status);
    }

    /**
     * Full opacity passed to configureHeader; also the scale for the push-up fade in
     * configureHeaderView.
     */
    private static final int MAX_ALPHA = 255;

    /**
     * Milliseconds for each cross-fade run by headerExpandAnim and headerCollapseAnim.
     */
    private static final int ANIMATION_DURATION = 800;

    /**
     * Header state from the last onLayout that re-laid the header. It starts at -1, which matches
     * none of the HeaderAdapter constants, so the first layout with an adapter always lays the
     * header out.
     */
    private int mOldState = -1;

    private View mHeaderView;

    /**
     * Gates both drawing the header in dispatchDraw and intercepting header taps in onTouchEvent.
     */
    private boolean mHeaderViewVisible;

    /**
     * Cached from onMeasure. With the height, it sets the header's layout bounds and the hit
     * rectangle measured from the view's top-left corner.
     */
    private int mHeaderViewWidth;

    private int mHeaderViewHeight;

    private TaskCursorTreeAdapter mAdapter;

    /**
     * Position of the last ACTION_DOWN while the header is shown, compared against ACTION_UP to
     * detect a tap.
     */
    private float mDownX, mDownY;

    private SwipeHelper mSwipeHelper;

    /**
     * Returned for every position by getSwipeEnable; no code here changes it.
     */
    private boolean swipeEnable = true;

    private Context mContext;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view passes itself for each of the three SwipeHelper collaborators, so swipe
        // handling calls back into the ISwipeEventController and ISwipeableListViewDataSource
        // methods below.
        mSwipeHelper = new SwipeHelper(context, this, this, this);
        mContext = context;
        registerListener();
        // The menu width is one item width plus one margin, and the percent is twice that over the
        // screen width. For example, a 80px item, a 10px margin and a 1080px screen give 2*90/1080
        // ≈ 0.167.
        float menuWidth = mContext.getResources().getDimension(R.dimen.list_swipe_menu_item_width) * 1
                + mContext.getResources().getDimension(R.dimen.list_swipe_menu_item_margin);
        mSwipeHelper.setMenuWidthPercent(2 * menuWidth / CommonUtil.getScreenWidth(mContext));
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        // Passes -1 as defStyle to the three-argument constructor.
        this(context, attrs, -1);
    }

    public PinnedHeaderExpandableListView(Context context) {
        this(context, null);
    }

    /**
     * 判断是否能下拉
     */
    @Override
    public boolean canPullDown() {
        // Reports false when there is no SwipeHelper, so pulling is left to SwipeHelper's
        // decision.
        return mSwipeHelper != null ? mSwipeHelper.canPullDown() : false;
    }

    /**
     * 判断是否能上拉
     */
    @Override
    public boolean canPullUp() {
        return mSwipeHelper != null ? mSwipeHelper.canPullUp() : false;
    }

    /**
     * 为PinnedExpandableListView设置Header
     */
    public void setHeaderView(View view) {
        // The view must be non-null, because setLayoutParams is called on it directly. The
        // MATCH_PARENT by WRAP_CONTENT params are what measureChild uses in onMeasure.
        mHeaderView = view;
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    private void registerListener() {
        setOnScrollListener(this);
        setOnGroupClickListener(this);
    }

    public void setActionListener(SwipeHelper.ActionListener listener) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setActionListener(listener);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes through SwipeHelper, which reaches the list's own dispatch through
        // dispatchTouchEventOriginal.
        return mSwipeHelper != null ? mSwipeHelper.dispatchTouchEvent(event) : super
                .dispatchTouchEvent(event);
    }

    private void headerViewClick() {
        // The header always stands for the group of the first visible flat position, decoded from
        // its packed position.
        long pos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = getPackedPositionGroup(pos);
        if (mAdapter.getGroupClickStatus(groupPosition) == 1) {
            collapseGroupWithAnimation(groupPosition);//自定义的方法，点击展开和收缩
            mAdapter.setGroupClickStatus(groupPosition, 0);
        } else {
            expandGroupWithAnimation(groupPosition);
            mAdapter.setGroupClickStatus(groupPosition, 1);
        }
        // Group cursor column 0 holds the group id and column 1 its name, as read in onGroupClick.
        // The status saved is the one just toggled above, and setSelectedGroup then brings that
        // group to the top.
        Cursor cursor = mAdapter.getGroup(groupPosition);
        updateGroupStatus(cursor.getString(1), cursor.getInt(0), mAdapter.getGroupClickStatus(groupPosition));
        setSelectedGroup(groupPosition);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (mHeaderViewVisible) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    // Touches starting on the pinned header are consumed here
                    if (mDownX <= mHeaderViewWidth && mDownY <= mHeaderViewHeight) {
                        return true;
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {
                    float x = ev.getX();
                    float y = ev.getY();
                    float offsetX = Math.abs(x - mDownX);
                    float offsetY = Math.abs(y - mDownY);
                    // An up event counts as a header tap only if it lands inside the header
                    // rectangle and moved no more than the header's size from the down point. For
                    // example, with a 1080x120 header, down at (100,50) and up at (400,110) gives
                    // offsets of 300 and 60, so it is a tap.
                    if (x <= mHeaderViewWidth && y <= mHeaderViewHeight
                            && offsetX <= mHeaderViewWidth && offsetY <= mHeaderViewHeight) {
                        if (mHeaderView != null) {
                            headerViewClick();
                        }
                        return true;
                    }
                }
                break;
                default:
                    break;
            }
        }
        // Events not consumed as header taps go to SwipeHelper, which reaches default handling
        // through onTouchEventOriginal.
        return mSwipeHelper != null ? mSwipeHelper.onTouchEvent(ev) : super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast runs before the type check, so the adapter must be a TaskCursorTreeAdapter or
        // null. Null leaves mAdapter null, which the header code checks for.
        mAdapter = (TaskCursorTreeAdapter) adapter;
        if (adapter != null && adapter instanceof TaskCursorTreeAdapter) {
            setActionListener((TaskCursorTreeAdapter) adapter);
        }
    }

    @Override
    public boolean dispatchTouchEventOriginal(MotionEvent event) {
        // Gives SwipeHelper the superclass dispatch without routing back into SwipeHelper, which
        // would recurse.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEventOriginal(MotionEvent event) {
        // Superclass touch handling, for the same reason as dispatchTouchEventOriginal.
        return super.onTouchEvent(event);
    }


    @Override
    public TaskItemView getItem(int position) {
        return null;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        Cursor cursor = mAdapter.getGroup(groupPosition);
        int groupId = cursor.getInt(0);
        String groupName = cursor.getString(1);
        if (mAdapter.getGroupClickStatus(groupPosition) == 0) {
            mAdapter.setGroupClickStatus(groupPosition, 1);
            // Order of steps: set the new status, cross-fade the clicked row's titles, animate the
            // children open, then save the status.
            headerExpandAnim(v);
            expandGroupWithAnimation(groupPosition);
            updateGroupStatus(groupName, groupId , 1);
        } else if (mAdapter.getGroupClickStatus(groupPosition) == 1) {
            mAdapter.setGroupClickStatus(groupPosition, 0);
            headerCollapseAnim(v);
            collapseGroupWithAnimation(groupPosition);
            updateGroupStatus(groupName, groupId, 0);
        }
        return true;
    }

    /**
     * Groups whose name equals TaskCategory.USER.toString(), ignoring case, are saved under their
     * numeric id as a string (id 7 gives "7"); all others are saved under their name. A null user
     * id becomes "".
     */
    private void updateGroupStatus (String groupName, int groupId, int status) {
        String userId = MailPrefs.get(mContext).getLatestUserServerID();
        if (!TextUtils.isEmpty(groupName) && groupName.equalsIgnoreCase(TaskCategory.USER.toString())) {
            ToDoSharedPreference.getInstance(mContext).
                    setGroupOpenStatus(Strings.nullToEmpty(userId), String.valueOf(groupId), status);
        } else {
            ToDoSharedPreference.getInstance(mContext).
                    setGroupOpenStatus(Strings.nullToEmpty(userId), groupName, status);
        }
    }

    /**
     * Fades expand_title in from 0 to 1 while collapse_layout fades out from 1 to 0, both at the
     * same time over ANIMATION_DURATION. If either view is missing, neither animation runs.
     */
    private void headerExpandAnim(View groupView) {
        final View expandView = groupView.findViewById(R.id.expand_title);
        final View collapseView = groupView.findViewById(R.id.collapse_layout);
        if (expandView != null && collapseView != null) {
            ObjectAnimator expandAnim = ObjectAnimator.ofFloat(expandView, "alpha", 0f, 1f);
            expandAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    expandView.setAlpha(0f);
                    expandView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    expandView.setAlpha(1f);
                    expandView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            expandAnim.setDuration(ANIMATION_DURATION);

            ObjectAnimator collapseAnim = ObjectAnimator.ofFloat(collapseView, "alpha", 1f, 0f);
            collapseAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    collapseView.setAlpha(0f);
                    collapseView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden at the end with alpha set back to 1, so it is fully opaque when it is
                    // shown again.
                    collapseView.setVisibility(View.GONE);
                    collapseView.setAlpha(1f);
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            collapseAnim.setDuration(ANIMATION_DURATION);

            expandAnim.start();
            collapseAnim.start();
        }
    }

    /**
     * Mirror of headerExpandAnim: collapse_layout fades in while expand_title fades out and ends
     * GONE with alpha set back to 1.
     */
    private void headerCollapseAnim(View groupView) {
        final View expandView = groupView.findViewById(R.id.expand_title);
        final View collapseView = groupView.findViewById(R.id.collapse_layout);
        if (expandView != null && collapseView != null) {
            ObjectAnimator collapseAnim = ObjectAnimator.ofFloat(collapseView, "alpha", 0f, 1f);
            collapseAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    collapseView.setAlpha(0f);
                    collapseView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    collapseView.setAlpha(1f);
                    collapseView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            collapseAnim.setDuration(ANIMATION_DURATION);

            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(expandView, "alpha", 1f, 0f);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    expandView.setAlpha(1f);
                    expandView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    expandView.setVisibility(View.GONE);
                    expandView.setAlpha(1f);
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.setDuration(ANIMATION_DURATION);

            collapseAnim.start();
            objectAnimator.start();
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // 测量最上方固定的HeaderView
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The header is measured after the list, with the list's own specs, and its size is cached
        // for layout and hit tests.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The header is re-laid at the top only when its state changed since the last layout. With
        // no adapter, state equals mOldState, so that step is skipped. configureHeaderView always
        // runs.
        long flatPostion = getExpandableListPosition(getFirstVisiblePosition());
        int groupPos = ExpandableListView.getPackedPositionGroup(flatPostion);
        int childPos = ExpandableListView.getPackedPositionChild(flatPostion);
        int state = mAdapter != null ? mAdapter.getHeaderState(groupPos, childPos) : mOldState;
        if (mHeaderView != null && mAdapter != null && state != mOldState) {
            mOldState = state;
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
        }

        configureHeaderView(groupPos, childPos);
    }

    public void configureHeaderView(int groupPosition, int childPosition) {
        // Nothing is done without a header, an adapter, or at least one group.
        if (mHeaderView == null || mAdapter == null || mAdapter.getGroupCount() == 0) {
            return;
        }

        int state = mAdapter.getHeaderState(groupPosition, childPosition);
        switch (state) {
            case HeaderAdapter.PINNED_HEADER_GONE: {
                mHeaderViewVisible = false;
                break;
            }
            case HeaderAdapter.PINNED_HEADER_VISIBLE: {
                // Visible state: the header is fully opaque and placed back at y=0 if it moved.
                mAdapter.configureHeader(mHeaderView, groupPosition, childPosition, MAX_ALPHA);
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = false;
                break;
            }
            case HeaderAdapter.PINNED_HEADER_PUSHED_UP: {
                // The header slides up as the first row's bottom rises past the header's laid-out
                // height. With height 120 and bottom 90, y = -30 and alpha = (90*255)/120 = 191 in
                // integer division. When bottom ≥ height, y is 0 and alpha is 255.
                View firstView = getChildAt(0);
                if (firstView != null) {
                    int bottom = firstView.getBottom();
                    int headerHeight = mHeaderView.getHeight();
                    int y;
                    int alpha;
                    if (bottom < headerHeight) {
                        y = (bottom - headerHeight);
                        alpha = ((headerHeight + y) * MAX_ALPHA) / headerHeight;
                    } else {
                        y = 0;
                        alpha = MAX_ALPHA;
                    }

                    mAdapter.configureHeader(mHeaderView, groupPosition, childPosition, alpha);
                    // The header is re-laid only when its top changes, so repeated scroll
                    // callbacks at the same offset do no layout work.
                    if (mHeaderView.getTop() != y) {
                        mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                    }
                    mHeaderViewVisible = false;
                }

                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The header is drawn after the children so it sits on top of them.
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Each scroll recomputes the header from the first visible flat position, the same way
        // onLayout does.
        long flatPos = getExpandableListPosition(firstVisibleItem);
        int groupPosition = ExpandableListView.getPackedPositionGroup(flatPos);
        int childPosition = ExpandableListView.getPackedPositionChild(flatPos);
        configureHeaderView(groupPosition, childPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void setMoveListener(SwipeHelper.MoveListener listener) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setMoveListener(listener);
        }
    }

    @Override
    public void computeScroll() {
        if (mSwipeHelper != null) {
            mSwipeHelper.computeScroll();
        }
    }

    public void setRefreshLayout(CustomSwipeRefreshLayout onRefresh) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setRefreshLayout(onRefresh);
        }
    }

    /**
     * Maps a flat list position to the child cursor. Returns null when the group or child index is
     * at or beyond the adapter's counts.
     */
    private Cursor getChildCursor(int position) {
        long mTargetType = getExpandableListPosition(position);
        int groupPosition = ExpandableListView.getPackedPositionGroup(mTargetType);
        int childPosition = ExpandableListView.getPackedPositionChild(mTargetType);
        if (groupPosition < mAdapter.getGroupCount() && childPosition < mAdapter.getChildrenCount(groupPosition)) {
            return mAdapter.getChild(groupPosition, childPosition);
        }
        return null;
    }
    @Override
    public boolean getSwipeEnable(int position) {
        return swipeEnable;
    }

    @Override
    public boolean getSwipeRightEnable(int position) {
        Cursor cursor = getChildCursor(position);
        // A swipe is allowed only when the child exists and its creator (cursor column 2) matches
        // the latest user ID, with both empty also counting as a match. For example, "" and "" or
        // "u1" and "u1" allow it; "" and "u1", "u2" and "u1", or "u1" and null block it.
        boolean enable = true;

        if(cursor == null || cursor.getCount() == 0) {
            enable = false;
        } else {
            String creator = cursor.getString(2);
            String own = MailPrefs.get(getContext()).getLatestUserServerID();
            if((TextUtils.isEmpty(creator) && !TextUtils.isEmpty(own)) ||
                    (!TextUtils.isEmpty(creator) && !creator.equals(own))) {
                enable = false;
            }
        }

        return enable;
    }

    @Override
    public boolean getSwipeLeftEnable(int position) {
        // Uses the same creator-must-match-user rule as getSwipeRightEnable.
        Cursor cursor = getChildCursor(position);
        boolean enable = true;

        if(cursor == null || cursor.getCount() == 0) {
            enable = false;
        } else {
            String creator = cursor.getString(2);
            String own = MailPrefs.get(getContext()).getLatestUserServerID();
            if((TextUtils.isEmpty(creator) && !TextUtils.isEmpty(own)) ||
                    (!TextUtils.isEmpty(creator) && !creator.equals(own))) {
                enable = false;
            }
        }

        return enable;
    }
}
