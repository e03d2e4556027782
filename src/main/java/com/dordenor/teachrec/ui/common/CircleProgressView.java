/*
 * Draws a light grey full ring and over it an arc in the primary colour whose sweep is the
 * progress out of 100. setProgress stores the value and invalidates, so onDraw repaints with it.
 */
package com.dordenor.teachrec.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dordenor.teachrec.R;

/**
 * A ring that fills clockwise from the top as the progress (0 to 100) grows.
 */
public class CircleProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.dimen_3dp));
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width, because the stroke is centred on the oval's
        // edge and would otherwise be cut off at the view's bounds.
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(getResources().getColor(R.color.primary_color));
        // -90 degrees is the top: progress 25 sweeps 360 * 25 / 100 = 90 degrees, to three
        // o'clock, and a negative progress sweeps counterclockwise.
        canvas.drawArc(mOval, -90, 360 * mProgress / 100f, false, mPaint);
    }
}
