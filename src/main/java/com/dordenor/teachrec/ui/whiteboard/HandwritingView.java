/*
 * Implements a drawing surface that turns pen or finger strokes into shape objects, paints
 * finished ones into an off-screen bitmap and shows that bitmap with the stroke in progress on
 * top. A press creates a shape of the chosen type, or a background-coloured curve in erase mode.
 * Moves feed it points, and release pushes it on the undo stack and paints it into the bitmap.
 * Undo, resizing and background changes repaint the bitmap from the background and the undo stack,
 * where a null entry marks a clear. Shapes report each step through drawCallback, which
 * invalidates the changed area and forwards it to an optional listener; drawPointEntity replays
 * received points through the same touch path.
 */
package com.dordenor.teachrec.ui.whiteboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.ui.whiteboard.hardware.Hardware;
import com.dordenor.teachrec.ui.whiteboard.shape.AbsShape;
import com.dordenor.teachrec.ui.whiteboard.shape.Circle;
import com.dordenor.teachrec.ui.whiteboard.shape.Curve;
import com.dordenor.teachrec.ui.whiteboard.shape.Line;
import com.dordenor.teachrec.ui.whiteboard.shape.Oval;
import com.dordenor.teachrec.ui.whiteboard.shape.Rectangle;
import com.dordenor.teachrec.ui.whiteboard.shape.Square;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class HandwritingView extends ViewGroup implements AbsShape.DrawCallback {

    private final String TAG = getClass().getName();
    private final static int DEF_PEN_COLOR = Color.BLACK;
    /**
     * Default pen width, also the lowest width drawPointEntity allows for a received stroke.
     */
    private final static float DEF_PEN_SIZE = 1.5f;
    /**
     * Width of eraser strokes, which are drawn as curves in the background colour.
     */
    private final static float DEF_ERASER_SIZE = 50f;
    // 画笔
    private float mPenWidth = DEF_PEN_SIZE;
    private float mEraserWidth = DEF_ERASER_SIZE;
    private int mColor = DEF_PEN_COLOR;
    private Bitmap mBitmap;  //上层

    /**
     * Draws into mBitmap; it is null until the first onSizeChanged, and initCanvas does nothing
     * while it is null.
     */
    private Canvas mCanvas;  //包含所有的内容层
    private Bitmap mBackgroundBitmap; //底层
    private HandWritingCallback mHandWritingCallback;

    private AbsShape mShape;
    /**
     * Once true, onDraw stops drawing mShape separately because it is already painted into the
     * bitmap.
     */
    private boolean mIsTouchUp;

    /**
     * In MODEL_ERASE, a press draws a curve in the background colour, whatever shape type is set.
     */
    public static final int MODEL_NORMAL = 0x01;
    public static final int MODEL_ERASE = 0x02;
    private int mModel = MODEL_NORMAL;
    /**
     * One of the SHAPE_* types of AbsShape.
     */
    private int mShapeType = AbsShape.SHAPE_CURVE;

    private int mCanvasWidth;
    private int mCanvasHeight;

    private int mBackgroundColor = Color.WHITE;

    /**
     * Finished shapes in the order they were drawn, with null marking a clear; replaying it in
     * order rebuilds the bitmap.
     */
    private List<AbsShape> mUndoStack = new ArrayList<>();

    /**
     * Entries taken off the undo stack, the most recent last; any new finished stroke empties it.
     */
    private List<AbsShape> mRedoStack = new ArrayList<>();

    /**
     * When false, touches are still consumed but nothing is drawn.
     */
    private boolean mCanDraw = true;
    /**
     * When true, only events that the Hardware reports as pen events draw; others are passed on.
     */
    private boolean mOnlyPenInput;
    private Hardware mHardware;
    /**
     * Receives every drawing step a shape reports, with its event code and coordinates.
     */
    public interface HandWritingCallback{
        void onHandWrite(AbsShape shape, int event, float x, float y);
    }
    public HandwritingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A ViewGroup skips onDraw by default, so this is needed for the bitmap to be shown.
        setWillNotDraw(false);
        mHardware = Hardware.getInstance(context);
        mHardware.addPenButtonEvent(this);
    }

    public HandwritingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HandwritingView(Context context) {
        this(context, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses the size stored by onMeasure, which must be greater than zero. The strokes on the
        // undo stack are painted again onto the new bitmap.
        mBitmap = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        drawUndoStack();
    }

    /**
     * Repaints the bitmap to the background colour, then draws the background bitmap unscaled at
     * the top-left, skipping it once recycled.
     */
    private void initCanvas(){
        if(null != mCanvas){
            mCanvas.drawColor(mBackgroundColor);
            if(mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()){
                mCanvas.drawBitmap(mBackgroundBitmap,0,0,null);
            }
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers, in any measure mode; onSizeChanged then makes the
        // bitmap this size.
        mCanvasWidth = MeasureSpec.getSize(widthMeasureSpec);
        mCanvasHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mCanvasWidth, mCanvasHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child is given the same bounds that were passed to this view.
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.layout(l, t, r, b);
        }

    }
    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap holds finished content; a shape being drawn is painted over it until release.
        if(mBitmap != null){
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        if(null != mShape && !mIsTouchUp){
            mShape.drawShape(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touchHandle = true;
        if(!mCanDraw){
            touchHandle = true;
        }else if(mOnlyPenInput){
            // Events that are not pen events return false so they can be handled elsewhere.
            if(mHardware.hasPenDigitizer() && mHardware.isPenEvent(event)){
                touchHandle = touchEvent(event.getX(), event.getY(), event.getAction());
            }else{
                touchHandle = false;
            }
        }else{
            touchHandle = touchEvent(event.getX(), event.getY(), event.getAction());
        }
        return touchHandle;
    }

    /**
     * Chooses the shape on down, then move and up act on that shape. Any other action, such as
     * cancel, returns false and does nothing.
     */
    private boolean touchEvent(float x , float y,int action){
        boolean touchHandle = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if(mModel == MODEL_ERASE){
                    // The eraser takes the background colour as it is now, so a later
                    // setBackgroundColor does not change the colour of earlier eraser strokes.
                    mShape = new Curve(mBackgroundColor, mEraserWidth, this);
                }else{
                    switch (mShapeType){
                        case AbsShape.SHAPE_CURVE:
                            mShape = new Curve(mColor, mPenWidth, this);
                            break;
                        case AbsShape.SHAPE_LINE:
                            mShape = new Line(mColor, mPenWidth, this);
                            break;
                        case AbsShape.SHAPE_CIRCLE:
                            mShape = new Circle(mColor, mPenWidth, this);
                            break;
                        case AbsShape.SHAPE_SQUARE:
                            mShape = new Square(mColor, mPenWidth, this);
                            break;
                        case AbsShape.SHAPE_RECT:
                            mShape = new Rectangle(mColor, mPenWidth, this);
                            break;
                        case AbsShape.SHAPE_OVAL:
                            mShape = new Oval(mColor, mPenWidth, this);
                            break;
                        default:
                            break;
                    }
                }
                mShape.touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The flag is cleared on move rather than down, so after the previous release a
                // new shape is not drawn by onDraw until its first move.
                mIsTouchUp = false;
                mShape.touchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mIsTouchUp = true;
                // The stroke becomes history before it is painted, and a new stroke makes the redo
                // entries meaningless, so they are dropped.
                mUndoStack.add(mShape);
                mRedoStack.clear();
                mShape.touchUp(x, y);
                // Painting into the bitmap keeps the stroke after onDraw stops drawing mShape.
                mShape.drawShape(mCanvas);
                invalidate();
                break;
            default:
                touchHandle = false;
                break;
        }
        return touchHandle;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyDown");
        // The Hardware gets the key first; the default handling runs only if it returns false.
        return mHardware.onKeyDown(keyCode, event)  || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyUp");
        return mHardware.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    /**
     * Hides the shape in progress without adding it to the undo stack.
     */
    public void resetDraw(){
        mIsTouchUp = true;
        invalidate();
    }
    /**
     * 重置视图
     */
    public void resetView() {
        // Empties both histories and repaints only the background, so the drawing cannot be undone
        // afterwards.
        mUndoStack.clear();
        mRedoStack.clear();
        mUndoStack = new ArrayList<>();
        mRedoStack = new ArrayList<>();
        initCanvas();
        invalidate();
    }

    /**
     * 清空视图
     */
    public void clear() {
        // Pushing null lets undo bring back what was cleared: [A, B] becomes [A, B, null], and one
        // undo replays A and B.
        initCanvas();
        invalidate();
        mUndoStack.add(null);
        mRedoStack.clear();
    }

    /**
     * 获取笔画宽度
     */
    public float getPenWidth() {
        return mPenWidth;
    }
    /**
     * 设置笔画宽度
     */
    public void setPenWidth(float penWidth) {
        this.mPenWidth = penWidth;
    }


    /**
     * 获取橡皮宽度
     */
    public float getEraserWidth() {
        return mEraserWidth;
    }

    /**
     * 设置橡皮宽度
     */
    public void setEraserWidth(float penWidth) {
        this.mEraserWidth = penWidth;
    }

    /**
     * 获取笔画颜色
     */
    public int getPenColor() {
        return mColor;
    }

    /**
     * 设置笔画颜色
     */
    public void setPenColor(int color) {
        this.mColor = color;
    }

    /**
     * 获取模式(画笔/橡皮)
     */
    public int getModel() {
        return mModel;
    }

    /**
     * 设置模式(画笔/橡皮)
     */
    public void setModel(int model) {
        this.mModel = model;
    }


    public int getBackgroundColor(){
        return  mBackgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Repaints everything from the undo stack over the new colour.
        mBackgroundColor = color;
        drawUndoStack();
    }

    /**
     * 获取几何图形
     *
     */
    public int getShape() {
        return mShapeType;
    }

    /**
     * 设置几何图形
     */
    public void setShape(int shape) {
        mShapeType = shape;
    }

    public void setCanDraw(boolean canDraw){
        mCanDraw = canDraw;
    }

    /**
     * In pen-only mode useForWriting and useForTouch return opposite answers for the same event;
     * otherwise both return true.
     */
    public boolean useForWriting(MotionEvent event){
        if(mOnlyPenInput){
            return mHardware.isPenEvent(event);
        }else{
            return true;
        }
    }

    public boolean useForTouch(MotionEvent event){
        if(mOnlyPenInput){
            return !mHardware.isPenEvent(event);
        }else{
            return true;
        }
    }
    /**
     * 撤销
     */
    public void undo() {
        if (canUndo()) {
            // A bitmap cannot remove one shape, so undo repaints from scratch using the shortened
            // stack.
            mRedoStack.add(mUndoStack.remove(mUndoStack.size() - 1));
            drawUndoStack();
        }
    }

    private void drawUndoStack(){
        initCanvas();
        // A null entry wipes the canvas mid-replay, so [A, null, B] leaves only B visible.
        for (AbsShape shape : mUndoStack) {
            if(shape != null){
                shape.drawShape(mCanvas);
            }else{
                initCanvas();
            }
        }
        invalidate();
    }
    /**
     * 恢复
     */
    public void redo() {
        if (canRedo()) {
            // Redo paints only the restored entry onto the current bitmap rather than replaying
            // the stack; a null entry repeats the clear.
            AbsShape shape = mRedoStack.remove(mRedoStack.size() - 1);
            if(shape != null){
                shape.drawShape(mCanvas);
            }else{
                initCanvas();
            }
            mUndoStack.add(shape);
            invalidate();
        }
    }

    /**
     * 判断是否可以撤销
     */
    public boolean canUndo() {
        // Clear markers count, so a stack holding only null can still be undone.
        return mUndoStack.size() == 0 ? false : true;
    }

    /**
     * 判断是否可以恢复
     */
    public boolean canRedo() {
        return mRedoStack.size() == 0 ? false : true;
    }

    /**
     * Empties both histories without repainting, so the current drawing stays on screen.
     */
    public void resetStack(){
        mUndoStack.clear();
        mRedoStack.clear();
    }


    public void setOnlyPenInput(boolean b){
        mOnlyPenInput = b;
    }
    /**
     * Recycles both bitmaps and sets them to null; onDraw then skips the bitmap.
     */
    public void destory(){
        if(mBitmap != null){
            mBitmap.recycle();
            mBitmap = null;
        }
        if(mBackgroundBitmap != null){
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
    }

    public void saveToFile(String fileName){
        // Saves the finished content at quality 100; a stroke still in progress is not in the
        // bitmap yet.
        Utils.saveBitmapToFile(fileName, mBitmap, 100);
    }

    public void setBackgroundBitmap(Bitmap bitmap){
        if(mBackgroundBitmap != null){
            // The previous background bitmap is recycled, so a caller must not go on using it.
            mBackgroundBitmap.recycle();
        }
        mBackgroundBitmap = bitmap;
        drawUndoStack();
    }

    public void drawBitmap(Bitmap bitmap){
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // Stretches the whole source bitmap over the full canvas with filtering. It is not put on
        // the undo stack, so any later repaint from the stack removes it.
        mCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, mCanvasWidth, mCanvasHeight), paint);
        invalidate();
    }

    @Override
    public void drawCallback(AbsShape shape, int event,float x, float y, boolean invalidate) {
        if(invalidate){
            // Only the shape's changed area is redrawn, not the whole view.
            invalidate(shape.getInvalidRect());
        }
        if(mHandWritingCallback != null){
            mHandWritingCallback.onHandWrite(shape,event, x, y);
        }
    }

    public void setHandWriterCallback(HandWritingCallback callback){
        mHandWritingCallback = callback;
    }

    /**
     * Replays a received point by swapping in its shape, color and width, and the pen model, then
     * restoring them, so the local eraser never changes a received stroke. The width has a floor
     * of 1.5: size 2 at scale 0.5 gives 1.0, raised to 1.5.
     */
    public void drawPointEntity(PointEntity entity, float scale){
        int tmpShape = mShapeType;
        int tmpColor = mColor;
        float tmpPenWidth = mPenWidth;
        int tmpModel = mModel;
        mModel = MODEL_NORMAL;
        mShapeType = entity.getShape();
        mColor = entity.getColor();
        mPenWidth = Math.max(DEF_PEN_SIZE, entity.getPenSize() * scale);
        // Coordinates are scaled like the width, so x 200 at scale 0.5 lands at 100. The received
        // event code is used as the touch action, so each stroke's down, moves and up must arrive
        // in order.
        touchEvent(entity.getX() * scale, entity.getY() * scale,entity.getEvent());
        // Restoring afterwards leaves the local shape, colour, width and mode unchanged for the
        // next local touch.
        mShapeType = tmpShape;
        mColor = tmpColor;
        mPenWidth = tmpPenWidth;
        mModel = tmpModel;
    }

}
