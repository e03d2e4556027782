/*
 * Square anchored at the touch-down point that grows toward the quadrant of the latest move
 * position; its side is the shorter of the horizontal and vertical drag distances. Moves record
 * the end point and mark the start and both ends dirty, while drawing works out the square's
 * corners.
 */
package com.dordenor.teachrec.ui.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * 画笔形状——正方形
 * 
 */
public class Square extends AbsShape {

	// 移动的终点坐标
	private float mEndX, mEndY;
	private RectF mDrawRectF;

	public Square(int color, float strokeWidth, DrawCallback callback) {
		super(color, strokeWidth, callback);
		// 矩形框开始是0,0
		mDrawRectF = new RectF();
	}

	@Override
	public int getShapeType() {
		return SHAPE_SQUARE;
	}

	@Override
	public void doDrawShape(Canvas canvas) {
		// Side length: down at (10,10) and end at (4,18) give min(6, 8) = 6.
		float intervalX = Math.min(Math.abs(mStartX - mEndX), Math.abs(mStartY - mEndY));

		// 不同方向下正方形起点为Start,终点为mEnd的矩形一个角，因此需要对矩形四个角进行调整
		float left = 0, top = 0, right = 0, bottom = 0;
		// Each branch picks the quadrant of the end relative to the start; in the example the end
		// is left and below, giving left 4, top 10, right 10, bottom 16. If the end shares the
		// start's x or y, no branch matches and the rectangle stays at zero.
		if (mEndX < mStartX && mEndY < mStartY) {
			left = mStartX - intervalX;
			top = mStartY - intervalX;
			right = mStartX;
			bottom = mStartY;
		} else if (mEndX < mStartX && mEndY > mStartY) {
			left = mStartX - intervalX;
			top = mStartY;
			right = mStartX;
			bottom = mStartY + intervalX;
		} else if (mEndX > mStartX && mEndY > mStartY) {
			left = mStartX;
			top = mStartY;
			right = mStartX + intervalX;
			bottom = mStartY + intervalX;
		} else if (mEndX > mStartX && mEndY < mStartY) {
			left = mStartX;
			top = mStartY - intervalX;
			right = mStartX + intervalX;
			bottom = mStartY;
		}

		mDrawRectF.set(left, top, right, bottom);
		canvas.drawRect(mDrawRectF, mPaint);
	}

	@Override
	public void touchMove(float x, float y) {
		super.touchMove(x, y);

		// 重置无效区域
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
