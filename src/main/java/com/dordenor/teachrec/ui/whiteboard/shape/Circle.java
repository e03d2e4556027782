/*
 * Circle whose diameter is the segment from the touch-down point to the current finger position,
 * recomputed and redrawn on every move.
 */
package com.dordenor.teachrec.ui.whiteboard.shape;

import android.graphics.Canvas;

/**
 * 画笔形状——圆
 * 
 */
public class Circle extends AbsShape {

	/** 圆的圆心坐标和半径 */
	private float cx, cy, radius;

	public Circle(int color, float strokeWidth, DrawCallback callback) {
		super(color, strokeWidth, callback);
	}

	@Override
	public int getShapeType() {
		return SHAPE_CIRCLE;
	}

	@Override
	public void touchMove(float x, float y) {
		super.touchMove(x, y);

		// 重置无效区域
		mInvalidRectF.set(cx - radius - mBorder, cy - radius - mBorder, cx + radius + mBorder, cy
				+ radius + mBorder);

		// 重新计算画笔坐标和半径
		cx = (mStartX + x) / 2;
		cy = (mStartY + y) / 2;
		radius = (float) (Math.sqrt(Math.pow(x - mStartX, 2) + Math.pow(y - mStartY, 2)) / 2);

		mInvalidRectF.union(cx - radius - mBorder, cy - radius - mBorder, cx + radius + mBorder, cy
				+ radius + mBorder);
		mInvalidRectF.round(mInvalidRect);

		// 触摸改变了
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

	@Override
	public void doDrawShape(Canvas canvas) {
		canvas.drawCircle(cx, cy, radius, mPaint);
	}

}
