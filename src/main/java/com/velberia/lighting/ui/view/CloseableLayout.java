/*
 * Draws a background drawable across the layout with a circular hole cut from its center, and
 * grows or shrinks that hole while the children fade out or back in. animOpen and animClose set a
 * direction flag and a starting count. A Handler then ticks every 5 ms, moving firstCount by step
 * between 0 and 100 and redrawing, and onDraw turns the count into the hole radius. When a run
 * ends the flags are cleared and the AnimListener hears onAnimEnd. initView, run from
 * onFinishInflate, loads the drawable and turns on drawing, so animations expect inflation to be
 * complete.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.velberia.lighting.R;
import com.velberia.lighting.utils.UiUtilities;

public class CloseableLayout extends RelativeLayout {

    /**
     * Bounds of firstCount, which onDraw reads as a percent of half the view's diagonal.
     */
    private static final int MAX_COUNT = 100;
    private static final int MIN_COUNT = 0;

    /**
     * Codes returned by getStatus; the two in-progress codes follow the isHide and isShow flags,
     * the two settled ones follow firstCount.
     */
    public static final int STATUS_HIDE = 2;
    public static final int STATUS_SHOW = 3;
    public static final int STATUS_HIDING = 0;
    public static final int STATUS_SHOWING = 1;
    private AnimListener mAnimListener;
    private static final int HANDLE_MSG_REFRESH = 0;
    private int backgroundRid;
    private Drawable background;
    private int cirRadius;

    /**
     * Count change per 5 ms tick; from 0 it takes 17 ticks to pass 100 (6, 12, ..., 96, then 102
     * clamped to 100).
     */
    private int step = 6;

    /**
     * Animation progress: 0 draws the full background, 100 makes the hole cover the whole view.
     */
    private int firstCount = 0;
    /**
     * isHide marks a run toward 100 started by animOpen, isShow a run toward 0 started by
     * animClose; those methods set exactly one of them.
     */
    private boolean isHide = false;
    private boolean isShow = false;

    public CloseableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, context);
    }

    public CloseableLayout(Context context) {
        this(context, null);
    }

    public CloseableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttributes(attrs, context);
    }

    /**
     * Reads the closeBackground resource id, falling back to btn_confirm_btn_bg; the drawable
     * itself is loaded later in initView.
     */
    private void initAttributes(AttributeSet attrs, Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CloseableLayout);

        backgroundRid = typedArray.getResourceId(R.styleable.CloseableLayout_closeBackground, R.drawable.btn_confirm_btn_bg);
        typedArray.recycle(); // 使用后需要recycle
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    public int getStatus() {
        // A set flag takes priority; once settled, a count of 0 reports STATUS_SHOW and any higher
        // count STATUS_HIDE.
        return isHide ? STATUS_HIDING : isShow ? STATUS_SHOWING : firstCount <= 0 ? STATUS_SHOW : STATUS_HIDE;
    }

    private void resetFlags() {
        isHide = false;
        isShow = false;
    }

    /**
     * Returns to the settled, fully drawn state and restores every child's alpha; it removes no
     * queued tick, and a tick that then runs finds both flags clear, so it only redraws and
     * reports onAnimEnd(false) to a listener.
     */
    public void reset() {
        firstCount = 0;
        isHide = false;
        isShow = false;
        cirRadius = 200;
        int count = getChildCount();
        for (int i = count; i > 0; i--) {
            getChildAt(i - 1).setAlpha(1.0f);// 透明度
            getChildAt(i - 1).clearAnimation();

        }
    }

    public void setAnimListener(AnimListener animListener) {
        this.mAnimListener = animListener;
    }

    /**
     * Callback for the layout's runs; the boolean passed is true for runs started by animOpen.
     */
    public static abstract class AnimListener {
        /**
         * @param isOpen true 展开动画
         */
        public abstract void onAnimEnd(boolean isOpen);

        /**
         * @param isOpen true 展开动画
         */
        public abstract void onAnimStart(boolean isOpen);

        /**
         * invoked when the animation returned by getLeftAnimation is finished.
         */
        public abstract void onAllAnimEnd();

        /**
         * Built on the first call and reused by every later call on the same listener.
         */
        private Animation animation;

        /**
         * Returns a 600 ms slide of 200 px to the right after a 200 ms delay, held at its end; the
         * anticipate interpolator pulls back before moving forward.
         */
        public Animation getLeftAnimation(final View view) {
            if (animation == null) {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 200, 0, 0);
                translateAnimation.setFillAfter(true);
                translateAnimation.setDuration(600);
                translateAnimation.setStartOffset(200);
                translateAnimation.setInterpolator(new AnticipateInterpolator());
                animation = translateAnimation;
            }
            // The listener is replaced on every call, so when the shared animation ends only the
            // view from the latest call is set to GONE, after onAllAnimEnd.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onAllAnimEnd();
                    UiUtilities.setVisibilitySafe(view, View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the layout, so every
     * tick runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLE_MSG_REFRESH) {
                // 通过视图延迟去刷新视图的方式实现动画
                boolean isOpenAnim = isHide;
                if (isHide) {
                    // onAnimStart fires only on a run's first tick, while the count still sits at
                    // its starting bound.
                    if (firstCount == MIN_COUNT && mAnimListener != null) {
                        mAnimListener.onAnimStart(true);
                    }
                    firstCount += step;
                    // Clamping keeps the final frame at exactly 100 and ends the run by clearing
                    // both flags.
                    if (firstCount >= MAX_COUNT) {
                        firstCount = MAX_COUNT;
                        resetFlags();
                    }
                }
                if (isShow) {
                    if (firstCount == MAX_COUNT && mAnimListener != null) {
                        mAnimListener.onAnimStart(false);
                    }
                    firstCount -= step;
                    if (firstCount <= MIN_COUNT) {
                        firstCount = MIN_COUNT;
                        resetFlags();
                    }
                }

                // While a flag is still set the next tick is queued 5 ms later; otherwise the run
                // has ended and the listener is told once.
                if (firstCount >= MIN_COUNT && firstCount <= MAX_COUNT) {
                    CloseableLayout.this.invalidate();
                    if (isHide || isShow) {
                        handler.sendEmptyMessageDelayed(HANDLE_MSG_REFRESH, 5);
                    } else if (mAnimListener != null) {
                        mAnimListener.onAnimEnd(isOpenAnim);
                    }
                }
            }
        }
    };

    private AlphaAnimation openAnimation = null;
    private AlphaAnimation closeAnimation = null;

    /**
     * One fade-in instance is shared by all children so they animate together; the 200 ms offset
     * delays it behind the start of the hole shrinking.
     */
    public Animation getCloseItemAnim() {
        if (closeAnimation == null) {
            closeAnimation = new AlphaAnimation(0, 1);
            closeAnimation.setDuration(100);
            closeAnimation.setFillAfter(true);
            closeAnimation.setStartOffset(200);// 延时也属于动画的一部分，在时间轴上
        }
        return closeAnimation;
    }

    /**
     * Shared 200 ms fade-out for all children when opening; fill-after keeps them invisible once
     * it ends.
     */
    public Animation getOpenItemAnim() {
        if (openAnimation == null) {
            openAnimation = new AlphaAnimation(1, 0);
            openAnimation.setDuration(200);
            openAnimation.setFillAfter(true);
        }
        return openAnimation;
    }

    /**
     * Restarts from 0 whatever the current progress. A tick still pending from an earlier call is
     * dropped, so one chain runs.
     */
    public void animOpen() {
        isShow = false;
        isHide = true;
        firstCount = MIN_COUNT;
        int count = getChildCount();
        for (int i = count; i > 0; i--) {
            getChildAt(i - 1).clearAnimation();
            getChildAt(i - 1).startAnimation(getOpenItemAnim());
        }
        // 通过视图延迟去刷新视图的方式实现动画
        handler.removeMessages(HANDLE_MSG_REFRESH);
        handler.sendEmptyMessage(HANDLE_MSG_REFRESH);
    }

    /**
     * Mirror of animOpen: restarts from 100 and shrinks the hole to 0 while the children fade back
     * in, dropping any pending tick first.
     */
    public void animClose() {
        isShow = true;
        isHide = false;
        firstCount = MAX_COUNT;
        int count = getChildCount();
        for (int i = count; i > 0; i--) {
            getChildAt(i - 1).clearAnimation();
            getChildAt(i - 1).startAnimation(getCloseItemAnim());
        }
        // 通过视图延迟去刷新视图的方式实现动画
        handler.removeMessages(HANDLE_MSG_REFRESH);
        handler.sendEmptyMessage(HANDLE_MSG_REFRESH);
    }

    private void initView() {
        cirRadius = 200;
        // A layout has no onDraw call without this, and onDraw draws the background and the hole.
        setWillNotDraw(false);
        // Queues one tick with neither flag set, which only redraws and, if a listener is already
        // set, reports onAnimEnd(false).
        handler.sendEmptyMessage(HANDLE_MSG_REFRESH);
        background = getResources().getDrawable(backgroundRid);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();

        // The clip is saved and restored so the circle does not clip the children drawn after
        // onDraw.
        canvas.save();
        Path path = new Path();
        path.reset();
        path.addRect(new RectF(0, 0, width, height), Path.Direction.CCW);
        canvas.clipPath(path);

        // Evaluates to 0 because MIN_COUNT is 0, so cirRadius has no effect and the hole radius is
        // rx alone.
        int innerRadius = cirRadius * MIN_COUNT / 10;

        // Half the diagonal reaches every corner from the center, so a hole of this radius clears
        // the whole view.
        float outer = (float) (Math.sqrt(width * width + height * height)) / 2;

        // Example: a 300 by 400 view has a 500 px diagonal, so outer is 250 and a count of 50
        // gives a 125 px hole centered at (150, 200).
        float rx = outer * firstCount / 100;

        path.reset();
        path.addCircle(width / 2, height / 2, innerRadius + rx, Path.Direction.CCW);
        // DIFFERENCE removes the circle from the clip, so the background paints only outside the
        // hole.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        canvas.restore();
    }
}
