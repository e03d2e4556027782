/*
 * Straight line from the touch-down point to the latest move position, with the dirty rectangle
 * spanning both the old and the new line ends.
 */
package com.dordenor.teachrec.ui.whiteboard.shape;

import android.graphics.Canvas;

/**
 * 画笔的形状——线
 * 
 */
public class Line extends AbsShape {

	/** 画笔在移动的一刻的坐标 */
	private float mPreX, mPreY;

	public Line(int color, float strokeWidth, DrawCallback callback) {
		super(color, strokeWidth, callback);
	}

	@Override
	public int getShapeType() {
		return SHAPE_LINE;
	}

	@Override
	public void doDrawShape(Canvas canvas) {
		// Before any move, drawShape draws a point instead, so the zero-initialised previous point
		// is never used here.
		canvas.drawLine(mStartX, mStartY, mPreX, mPreY, mPaint);
	}

	@Override
	public void touchMove(float x, float y) {
		super.touchMove(x, y);
		// Padded boxes around the start and the previous end cover the old line; the boxes added
		// after the update cover the new one, so both get repainted.
		mInvalidRectF.set(mStartX - mBorder, mStartY - mBorder, mStartX + mBorder, mStartY
				+ mBorder);
		mInvalidRectF.union(mPreX - mBorder, mPreY - mBorder, mPreX + mBorder, mPreY + mBorder);

		mPreX = x;
		mPreY = y;

		mInvalidRectF.union(mStartX - mBorder, mStartY - mBorder, mStartX + mBorder, mStartY
				+ mBorder);
		mInvalidRectF.union(x - mBorder, y - mBorder, x + mBorder, y + mBorder);
		mInvalidRectF.round(mInvalidRect);

		mCallback.drawCallback(this, EVENT_MOVE, x, y, true);
	}

	@Override
	public void touchDown(float x, float y) {
		super.touchDown(x, y);
		mCallback.drawCallback(this, EVENT_DOWN, x, y, false);
	}

	@Override
	public void touchUp(float x, float y) {
		super.touchUp(x, y);
		mCallback.drawCallback(this, EVENT_UP, x, y, false);
	}

}
