/*
 * Base for whiteboard stroke shapes: it builds a round-capped stroke Paint from the given color
 * and width, remembers the touch-down point, and tracks whether any move arrived. Subclasses
 * override the touch methods and call the super version first. They then update their own geometry
 * and the dirty rectangle mInvalidRect, and report the event through DrawCallback. drawShape draws
 * just a dot at the start point until the first touchMove, then hands off to doDrawShape, so calls
 * are expected in down, move, up order.
 */
package com.dordenor.teachrec.ui.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 抽象的形状类，实现了基本的属性及触摸事件, 子类只需着重实现如何绘制自己
 * 
 */
public abstract class AbsShape {

	/** 画笔 */
	protected Paint mPaint;

	/** 触摸的初始点 */
	protected float mStartX;
	protected float mStartY;

	/** 包裹画笔边缘的矩形区域，用于记录无效的矩形区域，减少重画的范围 */
	protected RectF mInvalidRectF;
	protected Rect mInvalidRect;

	/** 画笔的边框宽度 */
	protected float mBorder;
	/** 是否有Move事件，若没有，只画一个点 */
	private boolean hasMove = false;

	/** 触摸事件的类型 */
	public static final int EVENT_DOWN = 0;
	public static final int EVENT_UP = 1;
	public static final int EVENT_MOVE = 2;

	/** 形状的类型 */
	public static final int SHAPE_CURVE = 1;
	public static final int SHAPE_LINE = 2;
	public static final int SHAPE_CIRCLE = 3;
	public static final int SHAPE_SQUARE = 4;
	public static final int SHAPE_RECT = 5;
	public static final int SHAPE_OVAL = 6;

	/**
	 * 绘制回调接口，在触摸事件发生时通知重绘
	 * 
	 */
	public interface DrawCallback {
		/**
		 * isDraw is true when the shape changed and needs redrawing; subclasses pass false for
		 * down and up, except Curve on up.
		 */
		public void drawCallback(AbsShape shape, int event, float x, float y, boolean isDraw);
	}

	/** 画画的时候回调的接口 */
	protected DrawCallback mCallback;

	private final int mColor;
	private final float mPenWidth;

	public AbsShape(int color, float strokeWidth, DrawCallback callback) {
		mColor = color;
		mPenWidth = strokeWidth;
		// 设置画笔属性
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setDither(true);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		mInvalidRectF = new RectF();
		mInvalidRect = new Rect();

		// Stroke width used as padding around every point when subclasses build dirty rectangles.
		mBorder = mPaint.getStrokeWidth();
		mCallback = callback;
	}

	/** 触摸到了屏幕 */
	public void touchDown(float x, float y) {
		mStartX = x;
		mStartY = y;
	}

	/** 手指在屏幕上移动 */
	public void touchMove(float x, float y) {
		hasMove = true;
	}

	/** 手指从屏幕中移开 */
	public void touchUp(float x, float y) {

	}

	/**
	 * 绘制形状，没有移动过时只画起点
	 */
	public void drawShape(Canvas canvas) {
		if (!hasMove) {
			canvas.drawPoint(mStartX, mStartY, mPaint);
		} else {
			doDrawShape(canvas);
		}
	}

	public abstract void doDrawShape(Canvas canvas);

	/**
	 * 返回形状
	 */
	public abstract int getShapeType();

	/** 返回画笔无效的矩形区域 */
	public Rect getInvalidRect() {
		return mInvalidRect;
	}

	/** 返回画笔的颜色 */
	public int getColor() {
		return mColor;
	}

	/** 返回画笔的宽度 */
	public float getPenWidth() {
		return mPenWidth;
	}

}
