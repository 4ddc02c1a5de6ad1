/*
 * Adds swipe-to-reveal menus to the rows of a ListView and animates rows back into place when a
 * gesture ends. The host must pass its touch callbacks through dispatchTouchEvent and
 * onTouchEvent, and must call computeScroll on every redraw. A down event records which row is
 * under the finger. A horizontal move sets isSlide, and onTouchEvent then drags that row's
 * swipe_content child with scrollBy. On release, velocity or distance picks an open or close
 * animation on the shared Scroller, and computeScroll applies it frame by frame. The last opened
 * row is kept in the mPrevious fields so that a later tap can close it.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Scroller;

import com.velberia.lighting.R;
import com.velberia.lighting.ui.base.callback.Pullable;

/**
 * 
 * @ClassName: SwipeHelper
 * @Desciption: 列表项左右滑动显示菜单以及相应的回弹动画处理
 * 
 */
public class SwipeHelper implements Pullable {
	/**
	 * 当前滑动方向
	 */
	public enum ScrollDirection {
		Left, Right, None
	}

	/**
	 * 表示当前动作状态
	 */
	public enum ActionType {
		Right, Left, previousOriginal, Original
	}

	/**
	 * Fling threshold in pixels per second, because getScrollVelocity asks the tracker for units
	 * of 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	public static final int NORMAL_MODE = 0;

	/**
	 * Adapter position of the row under the last down event, or AdapterView.INVALID_POSITION when
	 * the touch is outside every row.
	 */
	private int slidePosition;

	private int downY;

	private int downX;

	/**
	 * mMode is never reassigned here, so getMode always returns NORMAL_MODE.
	 */
	private int mMode = NORMAL_MODE;

	/* 获取手机屏幕的宽 */
	private int screenWidth;

	/**
	 * TouchSlop是系统所能识别出的被认为是滑动的最小距离
	 */
	private int mTouchSlop;

	/* 是否响应滑动，默认为不响应 */
	private boolean isSlide = false;

	// 上下文
	private Context mContext;

	// 滑动监听器
	private MoveListener mMoveListner;

	// 当前滑动的ListView
	private ListView mListView;

	/* 当前手指滑动的View */
	private View itemView;

	private View leftBackground;

	private View rightBackground;

	/**
	 * Item菜单布局比例，默认25%
	 */
	private float mMenuWidthPercent = 0.25f;

	/**
	 * 上次滑动的View
	 */
	private View mPreviousItemView;

	/**
	 * The open row's background layouts, whose star and delete buttons are hidden once that row is
	 * back at scrollX 0.
	 */
	private View mPreviousLeftLayout;

	private View mPreviousRightLayout;

	private CustomSwipeRefreshLayout mRefreshLayout;

	/**
	 * 
	 * @ClassName: ActionListener
	 * @Desciption: 状态改变后的回调
	 * 
	 */
	public interface ActionListener {
		/**
		 * 
		 * @Title doAction
		 * @Description 执行状态改变后的动作
		 * @param type
		 * @param position
		 */
		public void doAction(ActionType type, int position);
	}

	/**
	 * Must be set before any animation ends, because computeScroll throws a NullPointerException
	 * when it is null.
	 */
	private ActionListener mActionListener;

	/**
	 * Selects which view computeScroll animates and where it snaps to at the end: previousOriginal
	 * moves mPreviousItemView, and every other value moves itemView.
	 */
	private ActionType action;

	public SwipeHelper(Context context, ListView listview,
			ISwipeEventController swipeControler,
			ISwipeableListViewDataSource swipeableListView) {
		this.mContext = context;
		mListView = listview;
		// Menu width is a fraction of the screen width, not of the row width: with 1080 px and
		// 0.25, a menu opens to 270 px.
		screenWidth = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
		scroller = new Scroller(mContext);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();

		mTouchController = swipeControler;
		mSwipeableListviewDataSource = swipeableListView;
	}

	private ISwipeableListViewDataSource mSwipeableListviewDataSource;

	public void setSwipeableDataSource(ISwipeableListViewDataSource source) {
		mSwipeableListviewDataSource = source;
	}

	/**
	 * 
	 * @Title setMoveListener
	 * @Description 设置滑动监听器
	 * @param listener
	 */
	public void setMoveListener(MoveListener listener) {
		this.mMoveListner = listener;
	}

	/**
	 * 
	 * @Title setMenuWidthPercent
	 * @Description 设置滑动菜单宽度占Item的百分比
	 * @param percent
	 */
	public void setMenuWidthPercent(float percent) {
		this.mMenuWidthPercent = percent;
	}

	/**
	 * Cleared for the rest of a gesture whose down event only closed an open row, so that moves in
	 * it cannot start a swipe.
	 */
	private boolean swipeEnable = true;

	private ISwipeEventController mTouchController;

	/**
	 * Returning without calling dispatchTouchEventOriginal swallows the event. This happens for a
	 * down during an animation and for a down that closes another row.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {

		boolean dispatch = true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			swipeEnable = true;
			addVelocityTracker(ev);
			if (!scroller.isFinished()) {
				return dispatch;
			}
			downX = (int) ev.getX();
			downY = (int) ev.getY();

			// An open row is closed when the tap hits a different row, or hits its content outside
			// the menu. For example, with scrollX > 0 and 1080 px width, any downX below 810
			// closes it.
			if (mPreviousItemView != null
					&& mPreviousItemView.getScrollX() != 0) {
				int prePos = -1;
				try {
					prePos = mListView.getPositionForView(mPreviousItemView);
				} catch (Exception e) {
					e.printStackTrace();
				}
				int pos = mListView.pointToPosition(downX, downY);
				if (prePos != pos
						|| (mPreviousItemView.getScrollX() > 0 && downX < screenWidth
								* (1 - mMenuWidthPercent))
						|| (mPreviousItemView.getScrollX() < 0 && downX > screenWidth
								* mMenuWidthPercent)) {
					scrollToOriginal();
					// 设置左右侧菜单不可点击
					setDeleteBtnVisibility(View.GONE);
					setStarBtnVisibility(View.GONE);
					// 当前点击仅用来回退缩回左右菜单
					swipeEnable = false;
					return dispatch;
				}
			}

			// Touches outside any row go straight to the list without choosing an item.
			slidePosition = mListView.pointToPosition(downX, downY);
			if (slidePosition == AdapterView.INVALID_POSITION) {
				return mTouchController.dispatchTouchEventOriginal(ev);
			}
			// 针对FrameLayout类型的View有效，其它类型的View可以参考getView（）采用findViewById的方式获取itemView以及两个子layout
			View view = mListView.getChildAt(slidePosition
					- mListView.getFirstVisiblePosition());
			if (view != null) {
				itemView = view.findViewById(R.id.swipe_content);
				leftBackground = view.findViewById(R.id.swipe_right_layout);
				rightBackground = view.findViewById(R.id.swipe_left_layout);
			}
			break;
		}

		// A move counts as a swipe when the fling speed passes 600 px/s, or when x has moved
		// beyond the touch slop while y stays inside it.
		case MotionEvent.ACTION_MOVE: {
			if (!swipeEnable) {
				break;
			}
			// 获取X方向的滑动速度以及X、Y方向滑动距离的绝对值
			int xSpeed = getScrollVelocity();
			if (Math.abs(xSpeed) > SNAP_VELOCITY
					|| (Math.abs(ev.getX() - downX) > mTouchSlop && Math.abs(ev
							.getY() - downY) < mTouchSlop)) {

				isSlide = true;

				// Pull-to-refresh stays off while a row is being swiped. onTouchEvent turns it
				// back on at ACTION_UP.
				if (mRefreshLayout != null) {
					mRefreshLayout.setCanRefresh(false);
				}

			}
			break;
		}
		}
		dispatch = mTouchController.dispatchTouchEventOriginal(ev);

		return dispatch;
	}

	/**
	 * Only handles the row when dispatchTouchEvent has marked the gesture as a slide. Move events
	 * in a slide return without reaching the list's own handler.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = true;
		int action = ev.getAction();
		if (itemView != null && isSlide && slidePosition != AdapterView.INVALID_POSITION) {
			mListView.requestDisallowInterceptTouchEvent(true);
			addVelocityTracker(ev);
			final int curX = (int) ev.getX();
			switch (action) {
			case MotionEvent.ACTION_MOVE:

				// 消除ListView的Touch事件
				MotionEvent cancelEvent = MotionEvent.obtain(ev);
				// Sends the list a cancel, so it drops its own pressed or scroll state while the
				// row moves.
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL
						| (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				mListView.onTouchEvent(cancelEvent);
				// Each move is measured from the previous event, because downX is advanced every
				// time. A positive tempX means the finger moved left.
				final int tempX = downX - curX;
				downX = curX;

				if (Math.abs(tempX) > 0 && mRefreshLayout != null) {
					mRefreshLayout.setCanRefresh(false);
				}

				// Stops a drag from crossing the origin into the opposite menu. For example, with
				// scrollX 30, direction Left and tempX -50, the sum is -20, so the row snaps to 0
				// instead.
				if (mCurrentDirection != ScrollDirection.None
						&& ((mCurrentDirection == ScrollDirection.Left && itemView
								.getScrollX() + tempX <= 0) || (mCurrentDirection == ScrollDirection.Right && itemView
								.getScrollX() + tempX >= 0))) {
					itemView.scrollBy(-itemView.getScrollX(), 0);
					// 设置左右侧菜单不可点击--正在移动的菜单
					setDeleteBtnVisibility(View.GONE);
					setStarBtnVisibility(View.GONE);
					return ret;
				}

				// The data source can block a swipe direction per row. Movement that would open a
				// blocked side is ignored.
				if ((itemView.getScrollX() >= 0 && tempX > 0 && !mSwipeableListviewDataSource
						.getSwipeLeftEnable(slidePosition))
						|| (itemView.getScrollX() <= 0 && tempX < 0 && !mSwipeableListviewDataSource
								.getSwipeRightEnable(slidePosition))) {
					return ret;
				}
				itemView.scrollBy(tempX, 0);

				// The direction and menu visibility are only updated while a MoveListener is set.
				if (mMoveListner != null) {
					if (itemView.getScrollX() > 0) {
						mCurrentDirection = ScrollDirection.Left;
						showRightMenuByScroll();
						mMoveListner.scrollRight(mListView.pointToPosition(
								(int) ev.getX(), (int) ev.getY()));
					} else {
						mCurrentDirection = ScrollDirection.Right;
						showLeftMenuByScroll();
						mMoveListner.scrollLeft(mListView.pointToPosition(
								(int) ev.getX(), (int) ev.getY()));
					}
				}

				return ret;
			case MotionEvent.ACTION_UP:
				int velocityX = getScrollVelocity();
				// A fast rightward fling closes a row that was swiped left, and opens the left
				// menu otherwise. A leftward fling works as the mirror case.
				if (velocityX > SNAP_VELOCITY) {
					if (mCurrentDirection == ScrollDirection.Left) {
						currentViewScrollToOriginalPoint(); // 恢复原位
					} else {
						scrollRight(); // 向右滑动
					}

				} else if (velocityX < -SNAP_VELOCITY) {
					if (mCurrentDirection == ScrollDirection.Right) {
						currentViewScrollToOriginalPoint(); // 恢复原位
					} else {
						scrollLeft(); // 向左滑动
					}

				} else {
					scrollByDistanceX(); // 根据滑动距离决定展开还是恢复
				}
				mCurrentDirection = ScrollDirection.None;

				if (mRefreshLayout != null) {
					mRefreshLayout.setCanRefresh(true);
				}

				// The tracker is created again on the next down by addVelocityTracker.
				recycleVelocityTracker();
				isSlide = false;
				break;
			}
		} else {
			if (action == MotionEvent.ACTION_UP) {
				mCurrentDirection = ScrollDirection.None;
			}
		}

		ret = mTouchController.onTouchEventOriginal(ev);
		return ret;
	}

	private void setDeleteBtnVisibility(int visibility) {
		if (mPreviousRightLayout != null) {
			View deleteBtn = mPreviousRightLayout.findViewById(R.id.swipe_left_menu);
			if (deleteBtn != null) {
				deleteBtn.setVisibility(visibility);
			}
		}
	}

	private void setStarBtnVisibility(int visibility) {
		if (mPreviousLeftLayout != null) {
			View starBtn = mPreviousLeftLayout.findViewById(R.id.star_button);
			if (starBtn != null) {
				starBtn.setVisibility(visibility);
			}
		}
	}

	private Scroller scroller;

	/**
	 * Each call moves the target view to the Scroller's current x and posts another invalidate, so
	 * the animation keeps going through the redraws it causes.
	 */
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if (action == ActionType.previousOriginal) {
				mPreviousItemView.scrollTo(scroller.getCurrX(),
						scroller.getCurrY());
			} else {
				itemView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			}
			mListView.postInvalidate();
			// When the animation ends, the view is snapped to its exact target: ±menu width for
			// Right or Left, and 0 otherwise. The listener then gets the action and slidePosition.
			if (scroller.isFinished()) {
				if (mActionListener == null) {
					throw new NullPointerException(
							"RemoveListener is null, we should called " +
									"setRemoveListener()");
				}

				if (action == ActionType.Right) {
					itemView.scrollTo(-(int) (screenWidth * mMenuWidthPercent),
							0); // 滑动到右侧菜单页面
				} else if (action == ActionType.Left) {
					itemView.scrollTo((int) (screenWidth * mMenuWidthPercent),
							0); // 滑动到左侧菜单页面
				} else if (action == ActionType.Original) {
					itemView.scrollTo(0, 0); // 恢复正常
				} else {
					if (mPreviousItemView != null)
						mPreviousItemView.scrollTo(0, 0);
				}

				if (itemView.getScrollX() == 0) {
					// 设置左右侧菜单不可点击
					setDeleteBtnVisibility(View.GONE);
					setStarBtnVisibility(View.GONE);
				}

				mActionListener.doAction(action, slidePosition);
			}
		}
	}

	private VelocityTracker velocityTracker;

	/**
	 * 当前滑动方向
	 */
	private ScrollDirection mCurrentDirection = ScrollDirection.None;

	/**
	 * 
	 * @Title addVelocityTracker
	 * @Description 存储滑动速度
	 * @param event
	 */
	private void addVelocityTracker(MotionEvent event) {
		// The tracker is created lazily, so getScrollVelocity relies on a down event having been
		// added first.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	/**
	 * 
	 * @Title recycleVelocityTracker
	 * @Description 清除滑动速度
	 */
	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * 
	 * @Title getScrollVelocity
	 * @Description 获取X方向的滑动速度
	 * @return
	 */
	private int getScrollVelocity() {
		velocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) velocityTracker.getXVelocity();
		return velocity;
	}

	/**
	 * Opens the left menu by animating scrollX to minus the menu width. The row is recorded as the
	 * previous open row so that a later tap can close it.
	 */
	private void scrollRight() {
		if (!mSwipeableListviewDataSource.getSwipeRightEnable(slidePosition)) {
			return;
		}
		showLeftMenuByScroll();

		action = ActionType.Right;
		mPreviousItemView = itemView;
		mPreviousRightLayout = rightBackground;
		mPreviousLeftLayout = leftBackground;
		// With a 270 px menu and scrollX -100, delta is 170, and the scroll runs from -100 by -170
		// to -270 over 170 ms.
		final int delta = 0
				- (-(int) (screenWidth * mMenuWidthPercent) - itemView
						.getScrollX());
		// 调用startScroll设置scroll相关参数，然后invalidate();会导致View重绘，View重绘会导致View调用computeScroll
		scroller.startScroll(itemView.getScrollX(), 0, -delta, 0,
				Math.abs(delta));
		mListView.postInvalidate();
	}

	private void scrollLeft() {
		if (mSwipeableListviewDataSource.getSwipeLeftEnable(slidePosition)) {
			showRightMenuByScroll();
			action = ActionType.Left;
			mPreviousItemView = itemView;
			mPreviousRightLayout = rightBackground;
			mPreviousLeftLayout = leftBackground;
			// With scrollX 100, delta is 170, so the row settles at 270. The duration in ms equals
			// the distance in pixels.
			final int delta = (int) (screenWidth * mMenuWidthPercent)
					- itemView.getScrollX();
			// 调用startScroll设置scroll相关参数，然后invalidate();会导致View重绘，View重绘会导致View调用computeScroll
			scroller.startScroll(itemView.getScrollX(), 0, delta, 0,
					Math.abs(delta));
			mListView.postInvalidate();
		}

	}

	/**
	 * A slow release opens a menu only past half the screen, for example 540 px on a 1080 px
	 * screen. Below that the row returns to 0. The previous layouts are filled in first so that
	 * computeScroll has buttons to hide.
	 */
	private void scrollByDistanceX() {
		// 如果滚动的距离大于屏幕的二分之一，就展开对应的菜单
		if (itemView.getScrollX() >= screenWidth / 2) {
			scrollLeft();
		} else if (itemView.getScrollX() <= -screenWidth / 2) {
			scrollRight();
		} else {
			// 否则的话在恢复原位
			if (mPreviousRightLayout == null) mPreviousRightLayout = rightBackground;
			if (mPreviousLeftLayout == null) mPreviousLeftLayout = leftBackground;
			currentViewScrollToOriginalPoint();
		}
	}

	public void setActionListener(ActionListener removeListener) {
		this.mActionListener = removeListener;
	}

	/**
	 * Shows the left background and hides the right one. It also switches the star and delete
	 * buttons to match, and showRightMenuByScroll does the reverse.
	 */
	private void showLeftMenuByScroll() {
		if (rightBackground != null) {
			rightBackground.setVisibility(View.GONE);
			View view = rightBackground.findViewById(R.id.swipe_left_menu);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			View starView = leftBackground.findViewById(R.id.star_button);
			if (starView != null) {
				starView.setVisibility(View.VISIBLE);
			}
		}
		if (leftBackground != null)
			leftBackground.setVisibility(View.VISIBLE);
	}

	private void showRightMenuByScroll() {
		if (leftBackground != null) {
			leftBackground.setVisibility(View.GONE);
		}
		if (rightBackground != null) {
			rightBackground.setVisibility(View.VISIBLE);
			View view = rightBackground.findViewById(R.id.swipe_left_menu);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
			View starView = leftBackground.findViewById(R.id.star_button);
			if (starView != null) {
				starView.setVisibility(View.GONE);
			}
		}
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * Animates the earlier open row back to 0 rather than the row that was just touched.
	 */
	private void scrollToOriginal() {
		action = ActionType.previousOriginal;
		final int delta = 0 - mPreviousItemView.getScrollX();
		// 调用startScroll设置scroll相关参数，然后invalidate();会导致View重绘，View重绘会导致View调用computeScroll
		scroller.startScroll(mPreviousItemView.getScrollX(), 0, delta, 0,
				Math.abs(delta));
		mListView.postInvalidate();
	}

	private void currentViewScrollToOriginalPoint() {
		action = ActionType.Original;
		final int delta = 0 - itemView.getScrollX();
		// 调用startScroll设置scroll相关参数，然后invalidate();会导致View重绘，View重绘会导致View调用computeScroll
		scroller.startScroll(itemView.getScrollX(), 0, delta, 0,
				Math.abs(delta));
		mListView.postInvalidate();
	}

	/**
	 * Pull-down is allowed when no swipe is in progress, and the list is either empty or at its
	 * top with the first child's top at or below the list edge.
	 */
	@Override
	public boolean canPullDown() {
		boolean ret = true;
		if (isSlide) {
			ret = false;
		} else if (mListView.getCount() == 0) {
			// 没有item的时候也可以下拉刷新
			ret = true;
		} else if (mListView.getFirstVisiblePosition() == 0
				&& mListView.getChildAt(0).getTop() >= 0) {
			// 滑到ListView的顶部了
			ret = true;
		} else
			ret = false;

		return ret;
	}

	/**
	 * Returns false in every case.
	 */
	@Override
	public boolean canPullUp() {
		boolean ret =false;
		if (isSlide) {
			ret = false;
		} 
		return ret;
	}

	/**
	 * 
	 * @ClassName: MoveListener
	 * @Desciption: 滑动到最左侧和最右侧的监听器
	 * 
	 */
	public interface MoveListener {
		/**
		 * Both methods receive the position under the current touch point, which can differ from
		 * slidePosition.
		 */
		public void scrollLeft(int pos);

		public void scrollRight(int pos);
	}

	public void setRefreshLayout(CustomSwipeRefreshLayout refreshLayout) {
		mRefreshLayout = refreshLayout;
		
	}

}
