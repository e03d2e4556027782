/*
 * Freehand stroke built as a Path of quadratic segments. Each move draws a curve whose control
 * point is the previous touch and whose end is the midpoint to the new touch, smoothing the line
 * between samples. touchUp adds a straight segment to the release point. Dirty rectangles cover
 * only the latest segment's points, padded by the stroke width.
 */
package com.dordenor.teachrec.ui.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.Path;

import java.io.Serializable;

/**
 * 画笔的形状——曲线
 */
public class Curve extends AbsShape implements Serializable {

	private static final long serialVersionUID = -6611453349218681669L;

	/** 上一个触摸点 */
	protected float mPreX, mPreY;
	/** 当前线段的终点（两触摸点的中点） */
	private float mEndX, mEndY;

	/** 保存绘制的路径 */
	protected Path mPath;

	public Curve(int color, float strokeWidth, DrawCallback callback) {
		super(color, strokeWidth, callback);
		mPath = new Path();
	}

	@Override
	public int getShapeType() {
		return SHAPE_CURVE;
	}

	@Override
	public void doDrawShape(Canvas canvas) {
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public void touchDown(float x, float y) {
		super.touchDown(x, y);

		// 路径移到起点
		mPath.moveTo(mStartX, mStartY);
		mCallback.drawCallback(this, EVENT_DOWN, x, y, false);
	}

	@Override
	public void touchMove(float x, float y) {
		super.touchMove(x, y);

		// Both previous-point fields are still zero before the first move, so the first segment is
		// a straight line from the start to the first midpoint.
		if (mPreX == 0 && mPreY == 0) {
			// 记录线的起点中点
			mEndX = (mStartX + x) / 2;
			mEndY = (mStartY + y) / 2;
			mPath.lineTo(mEndX, mEndY);

			mInvalidRectF.set(mStartX - mBorder, mStartY - mBorder, mStartX + mBorder, mStartY + mBorder);
			mInvalidRectF.union(mEndX - mBorder, mEndY - mBorder, mEndX + mBorder,
					mEndY + mBorder);
		} else {
			// 重置无效区域
			mInvalidRectF.set(mEndX - mBorder, mEndY - mBorder, mEndX + mBorder, mEndY + mBorder);
			mInvalidRectF.union(mPreX - mBorder, mPreY - mBorder, mPreX + mBorder, mPreY + mBorder);

			// 记录线的起点中点
			mEndX = (mPreX + x) / 2;
			mEndY = (mPreY + y) / 2;
			mPath.quadTo(mPreX, mPreY, mEndX, mEndY);

			mInvalidRectF.union(mEndX - mBorder, mEndY - mBorder, mEndX + mBorder,
					mEndY + mBorder);
		}

		mPreX = x;
		mPreY = y;
		mInvalidRectF.round(mInvalidRect);

		// 请求形状重绘
		mCallback.drawCallback(this, EVENT_MOVE, x, y, true);
	}

	@Override
	public void touchUp(float x, float y) {
		super.touchUp(x, y);
		// 绘制曲线的时候，手指抬起后可能会漏画最后一个点，所以要画上
		mPath.lineTo(x, y);

		mInvalidRectF.set(mEndX - mBorder, mEndY - mBorder, mEndX + mBorder, mEndY + mBorder);
		mInvalidRectF.union(x - mBorder, y - mBorder, x + mBorder, y + mBorder);
		mInvalidRectF.round(mInvalidRect);

		mCallback.drawCallback(this, EVENT_UP, x, y, true);
	}

}
