/*
 * Custom ImageView that can show a list of bitmaps as circle-cropped tiles, laid out for one, two,
 * three, four, or five or more entries, and falls back to normal ImageView drawing when the list
 * is empty or in the layout editor. addBitmap fills the list and requests a redraw, while the
 * standard setImage* setters empty it so the plain image shows again. For each tile, onDraw builds
 * a BitmapShader, sets mDrawableRect to the circle's bounds, calls updateShaderMatrix to
 * center-crop the bitmap into those bounds, then fills the circle. It then strokes white arcs over
 * the places where neighbouring tiles meet.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CirclesImageView extends ImageView {

	private ArrayList<Bitmap> mBitmaps = new ArrayList<>();//bitmap list
	private Paint mBitmapPaint = new Paint();
	private Paint mStrokePaint = new Paint();
	private RectF mDrawableRect = new RectF();
	private RectF mBitmapRect = new RectF();
	/**
	 * Reused for every tile; updateShaderMatrix resets it before each use, so nothing carries over
	 * between circles.
	 */
	private final Matrix mShaderMatrix = new Matrix();
	/**
	 * Replaced for each tile in onDraw; it must be assigned before updateShaderMatrix runs,
	 * because that method writes its matrix into this shader.
	 */
	BitmapShader mBitmapShader = null;

	/**
	 * Like the constructors taking attributes, this one calls initPaint to set up both paints.
	 */
	public CirclesImageView(Context context) {
		super(context);
		initPaint();
	}

	public CirclesImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public CirclesImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	/**
	 * Once a shader is set on mBitmapPaint, the bitmap supplies the fill colours and the red
	 * colour does not show; FILL_AND_STROKE with filtering gives a smooth, scaled image fill.
	 */
	private void initPaint() {
		mBitmapPaint.setColor(Color.RED);
		mBitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mBitmapPaint.setStrokeWidth(1);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setFilterBitmap(true);
		
		mStrokePaint.setColor(Color.WHITE);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		// This width also sets how far each arc's bounds are grown and how wide the arcs are in
		// the three-, four- and five-tile layouts.
		mStrokePaint.setStrokeWidth(6);
		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setFilterBitmap(true);
	}

	/**
	 * Appends to whatever is already in the list, and nulls are not removed here, unlike the List
	 * overload.
	 */
	public void addBitmap(Bitmap bitmap) {
		if (!isInEditMode()) {
			mBitmaps.add(bitmap);
		}
		invalidate();
	}
	
	/**
	 * Replaces the list instead of appending; every null entry is then stripped, so each tile
	 * onDraw reads has a bitmap.
	 */
	public void addBitmap(List<Bitmap> bitmaps) {
		if (!isInEditMode()) {
			mBitmaps.clear();
			mBitmaps.addAll(bitmaps);
		}
		mBitmaps.removeAll(Collections.singleton(null));
		invalidate();
	}

	/**
	 * Center-crop mapping: scales the bitmap uniformly so it covers mDrawableRect on both axes,
	 * centers the overflow, and offsets by the rect's left/top so the image sits under the circle
	 * wherever it is drawn. Requires mDrawableRect and mBitmapShader to be set for the current
	 * tile first.
	 */
	private void updateShaderMatrix(int bitmapWidth, int bitmapHeight) {
		float scale;
		float dx = 0;
		float dy = 0;

		mShaderMatrix.set(null);

		// Cross-multiplied aspect test (bitmapW/bitmapH > rectW/rectH) with no division. E.g. a
		// 200x100 bitmap in a 100x100 rect: 20000 > 10000, so scale = 100/100 = 1 and dx = (100 -
		// 200) * 0.5 = -50, trimming 50 px from each side.
		if (bitmapWidth * mDrawableRect.height() > mDrawableRect.width() * bitmapHeight) {
			scale = mDrawableRect.height() / (float) bitmapHeight;
			dx = (mDrawableRect.width() - bitmapWidth * scale) * 0.5f;
		} else {
			scale = mDrawableRect.width() / (float) bitmapWidth;
			dy = (mDrawableRect.height() - bitmapHeight * scale) * 0.5f;
		}

		mShaderMatrix.setScale(scale, scale);
		// The offset is rounded to whole pixels before the rect's origin is added.
		mShaderMatrix.postTranslate((int) (dx + 0.5f) + mDrawableRect.left, (int) (dy + 0.5f) + mDrawableRect.top);

		mBitmapShader.setLocalMatrix(mShaderMatrix);
	}

	/**
	 * Clearing the list makes onDraw take the plain ImageView path for the new image.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		if (!isInEditMode()) {
			mBitmaps.clear();
		}
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (!isInEditMode()) {
			// Field initializers run only after the ImageView constructor returns, so a call that
			// reaches here from that constructor finds mBitmaps still null.
			if (mBitmaps != null) {
				mBitmaps.clear();
			}
		}
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		if (!isInEditMode()) {
			mBitmaps.clear();
		}
		super.setImageResource(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			super.onDraw(canvas);
			return;
		}

		// With no bitmaps added (or all cleared by a setImage* call) the view draws like a normal
		// ImageView.
		if (mBitmaps.isEmpty()) {
			super.onDraw(canvas);
			return;
		}

		// Paints the background drawable first so the circles are drawn over it.
		Drawable drawble = getBackground();
		if (drawble != null) {
			drawble.draw(canvas);
		}
		
		Bitmap bitmap = null;
		int cx = 0;
		int cy = 0;
		int r = 0;
		// Arcs are stroked on a rect grown by half this width on every side, so the stroke's inner
		// edge lies on the circle's outline.
		final float strokeW = mStrokePaint.getStrokeWidth();
		switch (mBitmaps.size()) {
		case 0:
			break;
		case 1:
			bitmap = mBitmaps.get(0);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// Single tile: radius is half the view height, centered in the view, with a full white
			// ring around it.
			r = getHeight() / 2;
			cx = getWidth() / 2;
			cy = getHeight() / 2;
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			canvas.drawCircle(cx, cy, r, mStrokePaint);
			break;
		case 2:
			// first datum
			bitmap = mBitmaps.get(0);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// Two tiles placed diagonally, touching the top-left and bottom-right corners. For
			// width 300: 300*1.414/2/2.414 is about 87.9, so r = 87, and the centers are (87,87)
			// and (300-87, height-87).
			r = (int)((getWidth()*1.414)/2/(1+1.414));
			cx = r;
			cy = r;
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			// second  datum
			bitmap = mBitmaps.get(1);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			r = (int)((getWidth()*1.414)/2/(1+1.414));
			cx = getWidth() - r;
			cy = getHeight() - r;
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			// Canvas angles start at 3 o'clock and grow clockwise, so start -90 (12 o'clock) with
			// sweep -90 strokes the second circle's upper-left quarter, the side facing the first
			// circle.
			canvas.drawArc(mDrawableRect, -90f, -90f, false, mStrokePaint);
			
			break;
		case 3: {
			// first datum
			bitmap = mBitmaps.get(0);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// Three tiles: one at top center, two side by side below it. getHeight()/2 is integer
			// division before the float divide; for height 300, 150/2.1547 is about 69.6, so r =
			// 69.
			r = (int)((getHeight()/2)/2.1547344110854505);
			cx = getWidth() / 2;
			cy = r;
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			// mDrawableRect is reused for the next tile, so each grown rect is copied to keep it
			// for the arc pass after all circles are filled.
			RectF rect1 = new RectF(mDrawableRect);
			// second  datum
			bitmap = mBitmaps.get(1);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// The lower pair sit r left and right of center, so their centers are 2r apart and the
			// circles touch; r*0.577 drops both below the middle (69*0.577 is about 39.8, so cy =
			// 189 for height 300).
			cx = getWidth() / 2 + r;
			cy = (int)(getHeight() / 2 + r*0.577);
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect2 = new RectF(mDrawableRect);
			// third datum
			bitmap = mBitmaps.get(2);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			cx = getWidth() / 2 - r;
			cy = (int)(getHeight() / 2 + r*0.577);
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			// draw arc
			double angle = Math.toDegrees(Math.acos(r/(r+mStrokePaint.getStrokeWidth())));
			// Arcs run after every circle is filled so they stay on top. angle =
			// acos(r/(r+stroke)); with r = 69 and stroke 6, 69/75 = 0.92 gives about 23 degrees,
			// so each arc spans about 46 degrees. The arcs are centered on 60, 180 and 300
			// degrees, the directions from tile 1 to 2, 2 to 3 and 3 to 1.
			canvas.drawArc(rect1, (float)(60-angle), (float)(2*angle), false, mStrokePaint);
			canvas.drawArc(rect2, (float)(180-angle), (float)(2*angle), false, mStrokePaint);
			canvas.drawArc(mDrawableRect, (float)(180+(120-angle)), (float)(2*angle), false, mStrokePaint);
			break;
		}
		case 4: {
			// first datum
			bitmap = mBitmaps.get(0);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// Four tiles in a 2x2 grid around the view center, each center offset by r on both
			// axes. For height 300: 150/2.414 is about 62.1, so r = 62.
			r = (int)((getHeight()/2)/(1+1.414));
			cx = getWidth() / 2 - r;
			cy = getHeight() / 2 - r;
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect1 = new RectF(mDrawableRect);
			// second datum
			bitmap = mBitmaps.get(1);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			cx = getWidth() / 2 + r;
			cy = getHeight() / 2 - r;
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect2 = new RectF(mDrawableRect);
			// third datum
			bitmap = mBitmaps.get(2);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			cx = getWidth() / 2 + r;
			cy = getHeight() / 2 + r;
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect3 = new RectF(mDrawableRect);
			//fourth datum
			bitmap = mBitmaps.get(3);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			cx = getWidth() / 2 - r;
			cy = getHeight() / 2 + r;
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect4 = new RectF(mDrawableRect);
			// draw arc
			double angle = Math.toDegrees(Math.acos(r/(r+mStrokePaint.getStrokeWidth())));
			// Arcs are centered on 0, 90, 180 and 270 degrees. These face from the top-left tile
			// to the top-right, top-right to bottom-right, bottom-right to bottom-left, and
			// bottom-left back to top-left.
			canvas.drawArc(rect1, (float)(360-angle), (float)(2*angle), false, mStrokePaint);
			canvas.drawArc(rect2, (float)(90-angle), (float)(2*angle), false, mStrokePaint);
			canvas.drawArc(rect3, (float)(180-angle), (float)(2*angle), false, mStrokePaint);
			canvas.drawArc(rect4, (float)(270-angle), (float)(2*angle), false, mStrokePaint);
			break;
		}
		// Only indices 0 to 4 are read, so any bitmaps beyond the fifth are not drawn.
		default: {
			// in here, suppose 5 datum
			bitmap = mBitmaps.get(0);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// Five tiles on a ring, one at top center. Here the radius comes from the width; for
			// width 300, 150/2.7036 is about 55.5, so r = 55.
			r = (int) (getWidth()/2/2.7035775127768313);
			cx = getWidth() / 2; 
			cy = r;
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect1 = new RectF(mDrawableRect);
			
			bitmap = mBitmaps.get(1);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// Upper-right tile: for r = 55 and a 300x300 view, cx = (int)(150 + 88.99) = 238 and
			// cy = (int)(150 - 28.93) = 121. The upper-left tile mirrors it at cx = 61.
			cx = (int) (getWidth()/ 2 + r*2*0.809);
			cy = (int) (getHeight()/2 - r*0.526);
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect2 = new RectF(mDrawableRect);
			
			bitmap = mBitmaps.get(2);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			cx = getWidth() / 2 + r;
			// The lower pair sit r either side of center, 2r apart so they touch, at cy =
			// (int)(150 + 75.68) = 225 in the 300x300 example.
			cy = (int) (getHeight()/2 + r*1.376);
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect3 = new RectF(mDrawableRect);
			
			bitmap = mBitmaps.get(3);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			cx = getWidth() / 2 - r;
			cy = (int) (getHeight()/2 + r*1.376);
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect4 = new RectF(mDrawableRect);
			
			bitmap = mBitmaps.get(4);
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			cx = (int) (getWidth() / 2 - r*2*0.809);
			cy = (int) (getHeight()/2 - r*0.526);
			mDrawableRect.set(cx - r, cy - r, cx + r, cy + r);
			updateShaderMatrix(bitmap.getWidth(), bitmap.getHeight());
			mBitmapPaint.setShader(mBitmapShader);
			canvas.drawCircle(cx, cy, r, mBitmapPaint);
			mDrawableRect.set(mDrawableRect.left - strokeW/2f,
					mDrawableRect.top - strokeW/2f,
					mDrawableRect.right + strokeW/2f,
					mDrawableRect.bottom + strokeW/2f); // CHECKSTYLE IGNORE THIS LINE
			RectF rect5 = new RectF(mDrawableRect);
			
			//draw arc
			double angle = Math.toDegrees(Math.acos(r/(r+mStrokePaint.getStrokeWidth())));
			// Arc centers step by 72 degrees (36, 108, 180, 252, 324), each facing the next tile
			// clockwise. For example, tile 1 at (150,55) to tile 2 at (238,121) points at about 37
			// degrees.
			canvas.drawArc(rect1, (float)(36-angle), (float)(2*angle), false, mStrokePaint);
			canvas.drawArc(rect2, (float)(108-angle), (float)(2*angle), false, mStrokePaint);
			canvas.drawArc(rect3, (float)(180-angle), (float)(2*angle), false, mStrokePaint);
			canvas.drawArc(rect4, (float)(252-angle), (float)(2*angle), false, mStrokePaint);
			canvas.drawArc(rect5, (float)(324-angle), (float)(2*angle), false, mStrokePaint);
			break;
		}
		}
	}
}
