/*
 * Keeps three matrices for an ImageView switched to ScaleType.MATRIX. The base matrix fits the
 * drawable in the padded view, and the supplementary matrix collects pinch, drag, double-tap zoom
 * and edge corrections. Their product is what the view draws with. Every change goes through
 * applyMatrix, which first pulls the supplementary matrix back inside the view's edges and then
 * sets the image matrix. The base matrix is set only in update, so update has to run after the
 * drawable or view size changes, and it also undoes any zoom.
 */
package com.velberia.lighting.ui.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * Gives an ImageView zoom and drag through its image matrix: the base matrix fits the picture in
 * the view, the user's pinch, double tap and drag go into a second matrix that is kept so the
 * picture never leaves the view's edges. A single tap goes to the OnViewTapListener, a long press
 * to the view's own long-click listener.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    /**
     * Scales are measured in the supplementary matrix only, so 1.0 is the fitted picture and 3.0
     * is three times that size.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 2.0f;
    private static final float MAX_SCALE = 3.0f;
    private static final int ZOOM_DURATION = 200;

    private final ImageView mImageView;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private OnViewTapListener mViewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mImageView.setOnTouchListener(this);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = getScale();
                        float factor = detector.getScaleFactor();
                        // The factor is clamped so the result lands exactly on the limit: at scale
                        // 2.5 a factor of 1.5 would give 3.75, so it becomes 3 / 2.5 = 1.2.
                        if (scale * factor > MAX_SCALE) {
                            factor = MAX_SCALE / scale;
                        } else if (scale * factor < MIN_SCALE) {
                            factor = MIN_SCALE / scale;
                        }
                        mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        applyMatrix();
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Claiming the down event is what lets the detector see the rest of the
                        // gesture, so scrolls, taps and double taps get reported.
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        // While two fingers pinch, the scroll the detector also reports is ignored
                        // so the picture does not pan at the same time.
                        if (mScaleDetector.isInProgress()) {
                            return false;
                        }
                        // dx and dy are the previous position minus the current one, so they are
                        // negated to follow the finger.
                        mSuppMatrix.postTranslate(-dx, -dy);
                        applyMatrix();
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (mViewTapListener != null) {
                            mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Each double tap steps 1x -> 2x -> 3x -> 1x around the tapped point.
                        float scale = getScale();
                        // A scale between the steps, such as 2.4 after a pinch, goes to the next
                        // step up, here 3.
                        float target = scale < MID_SCALE ? MID_SCALE
                                : (scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE);
                        mImageView.post(new AnimatedZoom(scale, target, e.getX(), e.getY()));
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        mImageView.performLongClick();
                    }
                });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    /**
     * Fits the current drawable in the view again and drops the user's zoom.
     */
    public void update() {
        Drawable drawable = mImageView.getDrawable();
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        // With no drawable, an empty view or a drawable without intrinsic size, the base matrix
        // stays identity.
        mBaseMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER keeps the aspect ratio and centres: a 1000 by 500 picture in a 500 by 500
            // view is scaled by 0.5 to 500 by 250 and moved down 125.
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        mSuppMatrix.reset();
        applyMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a drawable the touch is not consumed, so the view's other handling still gets
        // it.
        if (mImageView.getDrawable() == null) {
            return false;
        }
        // A zoomed picture keeps the drag for itself instead of a scrolling parent.
        if (v.getParent() != null) {
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
        }
        // Both detectors see every event; the scale detector goes first so isInProgress is current
        // when onScroll checks it.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private float getScale() {
        // Only the x scale is read; every postScale here scales both axes by the same factor.
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    private int getViewWidth() {
        return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
    }

    private int getViewHeight() {
        return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
    }

    private void applyMatrix() {
        checkBounds();
        mImageView.setImageMatrix(getDrawMatrix());
    }

    private Matrix getDrawMatrix() {
        // Base first, supplementary after, so user scales and drags act in view coordinates on the
        // already fitted picture. The same Matrix object is returned each time and overwritten by
        // the next call.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * A picture smaller than the view is centred; a larger one may not show a gap at its edges.
     */
    private void checkBounds() {
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null) {
            return;
        }
        mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(mDisplayRect);
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        float dx = 0;
        float dy = 0;
        if (mDisplayRect.height() <= viewHeight) {
            // Example: view height 800, picture 600 high with its top at 50: dy = (800 - 600) / 2
            // - 50 = 50, which moves the top to 100, the centred place.
            dy = (viewHeight - mDisplayRect.height()) / 2 - mDisplayRect.top;
        } else if (mDisplayRect.top > 0) {
            dy = -mDisplayRect.top;
        } else if (mDisplayRect.bottom < viewHeight) {
            dy = viewHeight - mDisplayRect.bottom;
        }
        if (mDisplayRect.width() <= viewWidth) {
            dx = (viewWidth - mDisplayRect.width()) / 2 - mDisplayRect.left;
        } else if (mDisplayRect.left > 0) {
            dx = -mDisplayRect.left;
        } else if (mDisplayRect.right < viewWidth) {
            dx = viewWidth - mDisplayRect.right;
        }
        // The correction is stored in the supplementary matrix, so later gestures start from the
        // corrected place.
        mSuppMatrix.postTranslate(dx, dy);
    }

    /**
     * Zooms from one scale to another over ZOOM_DURATION, one step per animation frame.
     */
    private class AnimatedZoom implements Runnable {
        private final float mFromScale;
        private final float mToScale;
        private final float mFocusX;
        private final float mFocusY;
        private final long mStartTime = System.currentTimeMillis();
        private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

        AnimatedZoom(float fromScale, float toScale, float focusX, float focusY) {
            mFromScale = fromScale;
            mToScale = toScale;
            mFocusX = focusX;
            mFocusY = focusY;
        }

        @Override
        public void run() {
            // t is the elapsed fraction, capped at 1 so the last step lands exactly on mToScale.
            float t = Math.min(1f, (System.currentTimeMillis() - mStartTime) / (float) ZOOM_DURATION);
            float scale = mFromScale + (mToScale - mFromScale) * mInterpolator.getInterpolation(t);
            // The scale wanted now is turned into a factor relative to the current one: with the
            // curve at 1.5 and the picture at 1.2, delta is 1.25.
            float delta = scale / getScale();
            mSuppMatrix.postScale(delta, delta, mFocusX, mFocusY);
            applyMatrix();
            if (t < 1f) {
                SDK16.postOnAnimation(mImageView, this);
            }
        }
    }
}
