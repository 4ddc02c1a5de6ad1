/*
 * An EditText that draws a horizontal separator under each line of text and can force a uniform
 * line height set from XML. The constructor reads the paper color, the separator stroke height and
 * the line height, then removes the top and bottom padding. onMeasure turns a requested line
 * height that is larger than the text's own line height into extra line spacing, half of it added
 * as top padding and half as bottom padding. onDraw then strokes separators at whole multiples of
 * getLineHeight.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velberia.lighting.R;

/**
 * 带分割线的EditText
 */

public class PaperEditText extends EditText {

	private static int NOT_SPECIFIED_DIMEN = -1;
	private int separatorColor = Color.parseColor("black");
	/**
	 * -1 means not set, and separators are drawn only when this value is positive.
	 */
	private int separatorHeight = NOT_SPECIFIED_DIMEN;
	/**
	 * The requested line height in pixels; -1 leaves the text's own line height in effect.
	 */
	private int lineHeight = NOT_SPECIFIED_DIMEN;
	private int lineSpacingExtra = 0;
	private Paint separatorPaint;

	public PaperEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		separatorPaint = new Paint();

		TypedArray attributeArray = context.obtainStyledAttributes(attrs,
				R.styleable.PaperEditText);

		// Look at all the available attributes and get any useful ones
		final int number = attributeArray.getIndexCount();
		for (int i = 0; i < number; i++) {
			int attr = attributeArray.getIndex(i);

			switch (attr) {
			case R.styleable.PaperEditText_paperColor:
				separatorColor = attributeArray.getColor(i, 0);
				break;
			case R.styleable.PaperEditText_paperHeight:
				separatorHeight = Math.round(attributeArray.getDimension(i,
						NOT_SPECIFIED_DIMEN));
				break;
			case R.styleable.PaperEditText_paperLineHeight:
				lineHeight = Math.round(attributeArray.getDimension(i,
						NOT_SPECIFIED_DIMEN));
				break;
			default:
				break;
			}
		}

		attributeArray.recycle();
		// Clears the vertical padding so the first line starts at the top edge, letting separators
		// at multiples of the line height line up with the text; onMeasure may add symmetric
		// padding back.
		setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
	}

	/**
	 * Draws separator for each line that the text occupies
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (getSeparatorHeight() > 0) {
			separatorPaint.setColor(separatorColor);
			separatorPaint.setAntiAlias(true);
			separatorPaint.setStrokeWidth(separatorHeight);

			int linesCount = 0;
			// From API 16 getMinLines is available, so an empty field still shows its minimum
			// number of lines. Older versions estimate the number of lines that fit from the
			// canvas height.
			if (Build.VERSION.SDK_INT >= 16) {
				linesCount = Math.max(getLineCount(), getMinLines());
			} else {
				int linesHeight = canvas.getHeight();
				linesCount = Math.max(getLineCount(), linesHeight
						/ getLineHeight());
			}
			// Starting at 1 skips the top edge, so linesCount lines produce linesCount - 1
			// separators between them.
			for (int i = 1; i < linesCount; i++) {
				canvas.drawLine(0, i * getLineHeight(), canvas.getWidth(), i
						* getLineHeight(), separatorPaint);
			}
		}
	}

	/***
	 * Propagate the lineHeight to all lines based on the superclasses lineHeight
	 * and easier padding mechanisms
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		int textLineHeight = super.getLineHeight();
		// The gap must be more than one pixel to ignore rounding differences. For example, a
		// requested 60 against a text height of 48 gives 12 extra, added as 6 padding at the top,
		// 6 at the bottom, and 12 more spacing per line.
		if (lineHeight > textLineHeight
				&& Math.abs(textLineHeight - lineHeight) > 1) {
			this.lineSpacingExtra = lineHeight - textLineHeight;
			setPadding(getPaddingLeft(), lineSpacingExtra / 2,
					getPaddingRight(), lineSpacingExtra / 2);
			setLineSpacing(this.lineSpacingExtra, 1f);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		super.getSuggestedMinimumHeight();
		// The requested line height also serves as the minimum view height, so a single line is
		// never shorter than it.
		return Math.max(this.lineHeight, super.getSuggestedMinimumHeight());
	}

	@Override
	public void setLineHeight(int lineHeight) {
		// Only stores the value, which onMeasure applies on its next pass; the superclass line
		// height handling is not called.
		this.lineHeight = lineHeight;
	}

	public int getSeparatorHeight() {
		return separatorHeight;
	}

	public void setSeparatorHeight(int separatorHeight) {
		this.separatorHeight = separatorHeight;
	}

	public int getSeparatorColor() {
		return separatorColor;
	}

	public void setSeparatorColor(int separatorColor) {
		this.separatorColor = separatorColor;
	}
}
