/*
 * Axis-aligned rectangle between the touch-down point and the latest move position. Each move
 * records the new corner and unions padded boxes around the start, old and new corners into the
 * dirty rectangle. It then asks the callback to redraw.
 */
package com.dordenor.teachrec.ui.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * 画笔形状——矩形
 */
public class Rectangle extends AbsShape {

	/** 矩形的终点坐标 */
	private float mEndX, mEndY;
	private RectF mDrawRectF;

	public Rectangle(int color, float strokeWidth, DrawCallback callback) {
		super(color, strokeWidth, callback);
		mDrawRectF = new RectF();
	}

	@Override
	public int getShapeType() {
		return SHAPE_RECT;
	}

	@Override
	public void doDrawShape(Canvas canvas) {
		// Sorting the corners with min and max lets the drag go in any direction: down at (50,50)
		// and end at (20,80) give left 20, top 50, right 50, bottom 80.
		mDrawRectF.set(Math.min(mStartX, mEndX), Math.min(mStartY, mEndY),
				Math.max(mStartX, mEndX), Math.max(mStartY, mEndY));
		canvas.drawRect(mDrawRectF, mPaint);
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
