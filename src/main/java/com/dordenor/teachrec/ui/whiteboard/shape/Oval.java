/*
 * Oval inscribed in the rectangle spanned by the touch-down point and the latest move position.
 * Each move updates the end corner, marks both the old and new corners as dirty, and then requests
 * a redraw.
 */
package com.dordenor.teachrec.ui.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.RectF;

public class Oval extends AbsShape {

	/** 椭圆外接矩形的终点坐标 */
	private float mEndX, mEndY;
	private RectF mDrawRectF;

	public Oval(int color, float strokeWidth, DrawCallback callback) {
		super(color, strokeWidth, callback);
		mDrawRectF = new RectF();
	}

	@Override
	public int getShapeType() {
		return AbsShape.SHAPE_OVAL;
	}

	@Override
	public void doDrawShape(Canvas canvas) {
		// Min and max normalise the corners, so dragging up or left still gives left below right
		// and top below bottom.
		mDrawRectF.set(Math.min(mStartX, mEndX), Math.min(mStartY, mEndY),
				Math.max(mStartX, mEndX), Math.max(mStartY, mEndY));
		canvas.drawOval(mDrawRectF, mPaint);
	}

	@Override
	public void touchMove(float x, float y) {
		super.touchMove(x, y);

		// 处理无效区域
		mInvalidRectF.set(mStartX - mBorder, mStartY - mBorder, mStartX + mBorder, mStartY
				+ mBorder);
		mInvalidRectF.union(mEndX - mBorder, mEndY - mBorder, mEndX + mBorder, mEndY + mBorder);

		mEndX = x;
		mEndY = y;

		mInvalidRectF.union(mEndX - mBorder, mEndY - mBorder, mEndX + mBorder, mEndY + mBorder);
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
