/*
 * Draws a green rectangle from the left edge over the full height, with a width of the view width
 * times the level.
 */
package com.dorvira.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Microphone level meter: a bar filled from the left in proportion to the level.
 */
public class BarLevelDrawable extends View {

	private final Paint mPaint = new Paint();
	private float mLevel;

	public BarLevelDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GREEN);
	}

	/**
	 * level runs from 0 (silence) to 1 (loudest).
	 */
	public void setLevel(float level) {
		mLevel = level;
		// invalidate schedules onDraw, so the bar follows each new level.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For a 200-pixel-wide view and a level of 0.25, the bar ends at x = 50.
		canvas.drawRect(0, 0, getWidth() * mLevel, getHeight(), mPaint);
	}

}
