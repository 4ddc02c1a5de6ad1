/*
 * Draws a vertical column of index titles supplied by a callback and reports which title a finger
 * is on. The titles are cached from indexTitlesForIndexBar, either when the callback is set or on
 * first use. onDraw splits the view height into equal rows and stores that row height, which
 * onTouchEvent later uses through sectionForPoint to turn a touch Y into a title index. Touching
 * down, and moving onto a different row, call onStartTouchingIndexTitle. Lifting or cancelling
 * calls onEndTouchingIndexTitle and clears the pressed background.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velberia.lighting.R;

public class IndexBar extends View {
    private IndexBarCallBack mCallBack;
    private Paint mPaint;
    private float mIndexItemHeight;
    private int mLastSelectedIndex;
    /**
     * A title equal to this marker is drawn as the clock bitmap instead of as text.
     */
    public static final String SPECIAL_IMAGE_INDEX_RECENT = "☆";

    private String[] mIndexTitles;
    private Context mContext;

    public interface IndexBarCallBack {
        public void onStartTouchingIndexTitle(int section, String title);
        public void onEndTouchingIndexTitle(int lastSection, String lastTitle);
        public String[] indexTitlesForIndexBar(IndexBar indexBar);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void setCallBack(IndexBarCallBack callBack) {
        this.mCallBack = callBack;
        if (mCallBack != null) {
            mIndexTitles = mCallBack.indexTitlesForIndexBar(this);
        }
    }
    
    /**
     * Lazily fills the cache, so a callback set before any titles existed is asked again on the
     * next use; once non-null, the cached array is reused and not refreshed.
     */
    public String[] getIndexTitles(){
        if (mIndexTitles == null && mCallBack != null) {
            mIndexTitles = mCallBack.indexTitlesForIndexBar(this);
        }
        return mIndexTitles;
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mContext.getResources().getColor(R.color.assist_color));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mContext.getResources().getDimension(R.dimen.font_size_index_bar));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getIndexTitles() != null && getIndexTitles().length > 0) {
            float xPos = getWidth() / 2;
            // The division is done in int before widening, so the row height drops any fraction; a
            // 500-pixel bar with 27 titles gets rows of 18, leaving 14 pixels unused at the
            // bottom.
            mIndexItemHeight = getHeight() / getIndexTitles().length;
            for (int i = getIndexTitles().length - 1; i > -1; i--) {
                String title = getIndexTitles()[i];
                if (title.equalsIgnoreCase(SPECIAL_IMAGE_INDEX_RECENT)) {
                    // Special drawable
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            getResources(), R.drawable.list_clock);
                    // Centers the bitmap horizontally and puts its bottom edge on the bottom of
                    // row i, the same place the text baseline goes.
                    canvas.drawBitmap(bitmap, xPos - bitmap.getWidth() / 2,
                            (mIndexItemHeight * (i + 1)) - bitmap.getHeight(), mPaint);
                } else {
                    // Draw the text
                    canvas.drawText(title, xPos,
                            (mIndexItemHeight * (i + 1)),
                            mPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The row height used here is the one saved by the last onDraw.
        final int section = sectionForPoint(event.getY());
        final String title = getIndexTitles()[section];

        boolean consumeEvent = true;

        switch (event.getAction()) {
            // Lifting and cancelling report the row under the finger at that moment, which may
            // differ from the row where the touch started.
            case MotionEvent.ACTION_UP:
                if (mCallBack != null) {
                    mCallBack.onEndTouchingIndexTitle(section, title);
                }
                setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_DOWN:
                mLastSelectedIndex = section;
                if (mCallBack != null) {
                    mCallBack.onStartTouchingIndexTitle(section, title);
                }
                setBackgroundResource(R.drawable.sidebar_background_pressed);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mCallBack != null) {
                    mCallBack.onEndTouchingIndexTitle(section, title);
                }
                setBackgroundColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_MOVE:
                // A start event fires only when the finger crosses into a new row, so sliding
                // within one row produces no repeated callbacks.
                if (mLastSelectedIndex != section) {
                    if (mCallBack != null) {
                        mCallBack.onStartTouchingIndexTitle(section, title);
                    }
                    mLastSelectedIndex = section;
                }
                break;
            default:
                // Other actions, such as extra pointers, go to the default View handling and its
                // result decides whether the event is consumed.
                consumeEvent = super.onTouchEvent(event);
                break;
        }

        return consumeEvent;
    }

    private int sectionForPoint(float y) {
        // The float result is truncated to an int and then clamped to the title range; with
        // 18-pixel rows, y 100 gives 5, y -20 gives -1 and is raised to 0, and y 600 with 27
        // titles becomes 26.
        int result = (int) (y / mIndexItemHeight);
        if (result < 0) {
            result = 0;
        }
        if (result > getIndexTitles().length - 1) {
            result = getIndexTitles().length - 1;
        }
        return result;
    }
}
