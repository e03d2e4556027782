/*
 * Replays a recorded drawing, read from a JSON file, on a SurfaceHolder's canvas one point at a
 * time, each point after its recorded delay. prepare reads the file and scales it to the surface
 * size set by setSurfaceSize, so that call must come first or the scale is zero. It also turns the
 * points into preview strokes. play starts or resumes the replay and pause freezes it. The run
 * loop, active while setRunning(true) holds, shows the original and preview strokes when idle.
 * While playing, it draws each due point and messages the handler when the last one is done. The
 * surface holder doubles as the lock for state shared between callers and the loop.
 */
package com.dordenor.teachrec.ui.group;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.DrawingEntity;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.ui.whiteboard.shape.AbsShape;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawingThread extends Thread {
    private final String TAG = getClass().getName();

    private final SurfaceHolder surfaceHolder;

    private ObjectMapper mapper = new ObjectMapper();

    private int mViewWidth;
    private int mViewHeight;
    /**
     * One factor for both axes, the smaller of the width and height ratios, so the whole drawing
     * fits undistorted; e.g. a 1000x500 drawing on an 800x800 surface gives min(0.8, 1.6) = 0.8.
     */
    private float mScale;

    private List<PointEntity> mPoints;

    /**
     * The whole recording as finished strokes, shown only while idle.
     */
    private List<PathEntity> mPreviewPaths;
    /**
     * Strokes completed during the current replay; play replaces it with an empty list.
     */
    private List<PathEntity> mDrawingPaths;
    /**
     * Strokes from the entity's old points, drawn beneath everything else; stays null when the
     * file has none.
     */
    private List<PathEntity> mOriginalPaths;

    private Paint mPaint;
    private float mStartX;
    private float mStartY;
    private Path mPath;
    /**
     * Previous sample of the stroke being replayed; (0,0) means no move has happened since the
     * stroke's down.
     */
    private float mPreX;
    private float mPreY;

    /**
     * Time the last point was drawn; each point's delay counts from it, and play shifts it forward
     * by the paused span.
     */
    private long mStartTime;
    private int mCurrentPointIndex;

    private long mPauseTime;

    private Context mContext;

    // Read by the drawing loop without the lock.
    private volatile boolean mRunning = false;

    private boolean playing = false;
    private volatile boolean isPaused = false;
    private boolean isPrepared = false;

    private Handler mHandler;

    public DrawingThread(SurfaceHolder surfaceHolder, Context context) {
        this.surfaceHolder = surfaceHolder;
        mContext = context;
    }

    public void pause() {
        synchronized (surfaceHolder) {
            if (playing) {
                // Pausing only takes effect while a replay is running.
                mPauseTime = System.currentTimeMillis();
                isPaused = true;
            }
        }
    }

    public void play() {
        synchronized (surfaceHolder) {
            if (isPaused) {
                long time = System.currentTimeMillis();
                // Moving the start forward by the paused span keeps the pending point's remaining
                // delay; paused at 10,000 ms and resumed at 13,000 ms moves it 3,000 ms later.
                mStartTime += (time - mPauseTime);
                isPaused = false;
            }
            else if (isPrepared) {
                // A play call during a running replay does nothing; once a replay ends, play
                // starts again from the first point.
                if (!playing) {
                    mDrawingPaths = new ArrayList<>();
                    mStartTime = System.currentTimeMillis();
                    mCurrentPointIndex = 0;
                    playing = true;
                }
            }
        }
    }

    public void setRunning(boolean run) {
        synchronized (surfaceHolder) {
            mRunning = run;
        }
    }

    public void setSurfaceSize(int width, int height) {
        synchronized (surfaceHolder) {
            mViewWidth = width;
            mViewHeight = height;
        }
    }

    public void prepare (String path) {
        synchronized (surfaceHolder) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setDither(true);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);

            // If reading fails, the trace is printed and isPrepared keeps its old value, so play
            // does nothing if no earlier prepare succeeded.
            try {
                DrawingEntity entity = mapper.readValue(new File(path), DrawingEntity.class);
                float xScale = mViewWidth / (float) entity.getWidth();
                float yScale = mViewHeight / (float) entity.getHeight();
                mScale = Math.min(xScale, yScale);

                mPoints = entity.getPoints();
                mPreviewPaths = convertPointToPath(entity.getPoints());
                if (entity.getOldPoints() != null)
                    mOriginalPaths = convertPointToPath(entity.getOldPoints());
                // Only a drawing that was read can be played.
                isPrepared = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setHandler(Handler handler) {
        synchronized (surfaceHolder) {
            this.mHandler = handler;
        }
    }

    /**
     * EVENT_DOWN starts a stroke, EVENT_MOVE adds a point and EVENT_UP ends the stroke and emits
     * it. Points outside a stroke are skipped by the null checks.
     */
    private List<PathEntity> convertPointToPath(List<PointEntity> points) {
        // Each move adds a quadratic curve controlled by the previous sample and ending halfway to
        // the current one. For example, previous (10,10) and current (20,30) curve to (15,20). The
        // first move after a down instead draws a straight line to the midpoint between the start
        // and the current sample.
        List<PathEntity> retList = new ArrayList<>();
        Path path = null;
        float startX = 0;
        float startY = 0;
        float preX = 0;
        float preY = 0;

        for (PointEntity p: points) {
            float x = p.getX() * mScale;
            float y = p.getY() * mScale;

            switch (p.getEvent()) {
                case AbsShape.EVENT_DOWN:
                    startX = x;
                    startY = y;
                    path = new Path();
                    path.moveTo(startX, startY);
                    break;
                case AbsShape.EVENT_UP:
                    if (path != null)
                        path.lineTo(x, y);
                    // Resetting makes the next stroke's first move take the straight-line branch;
                    // a real sample at exactly (0,0) is also treated as having no previous point.
                    preX = preY = 0;

                    PathEntity pathEntity = new PathEntity();
                    pathEntity.color = p.getColor();
                    pathEntity.penSize = p.getPenSize();
                    pathEntity.path = path;
                    retList.add(pathEntity);
                    break;
                case AbsShape.EVENT_MOVE:
                    float endX;
                    float endY;
                    if (preX == 0 && preY == 0) {
                        endX = (x + startX) / 2;
                        endY = (y + startY) / 2;
                        if (path != null)
                            path.lineTo(endX, endY);
                    }
                    else {
                        endX = (x + preX) / 2;
                        endY = (y + preY) / 2;
                        if (path != null)
                            path.quadTo(preX, preY, endX, endY);
                    }

                    preX = x;
                    preY = y;
                    break;
            }
        }

        return retList;
    }

    @Override
    public void run() {
        Canvas c;
        long time;
        // The loop ends when setRunning(false) is called or when lockCanvas returns null, which
        // breaks out.
        while (mRunning) {
            c = null;
            if (playing) {
                // While paused, the loop spins without drawing until play clears the flag.
                if (isPaused)
                    continue;
                time = System.currentTimeMillis();
                if (mCurrentPointIndex < mPoints.size()) {
                    PointEntity p = mPoints.get(mCurrentPointIndex);
                    if ((time - mStartTime) >= p.getDelay()) {
                        // Resetting here makes every delay relative to the previous point rather
                        // than to the start of the replay.
                        mStartTime = time;
                        try {
                            c = surfaceHolder.lockCanvas(null);
                            // Drawing under the lock keeps prepare and play from replacing the
                            // lists mid-frame.
                            synchronized (surfaceHolder) {
                                if (c == null)
                                    break;
                                drawPoint(c, p);
                            }
                        }
                        finally {
                            if (c != null) {
                                surfaceHolder.unlockCanvasAndPost(c);
                            }
                        }

                        mCurrentPointIndex++;
                        if (mCurrentPointIndex >= mPoints.size()) {
                            this.playing = false;
                            if (mHandler != null) {
                                // The handler is told once the last point has been drawn.
                                mHandler.sendEmptyMessage(Constants.HandlerMsgType.MSG_QUESTION_PLAY_DONE);
                            }
                        }
                    }
                    else {
                        // Until the first point is due, the frame shows only the original strokes,
                        // which hides the preview before replay begins.
                        if (mCurrentPointIndex == 0) {
                            try {
                                c = surfaceHolder.lockCanvas(null);
                                synchronized (surfaceHolder) {
                                    if (c == null)
                                        break;
                                    c.drawColor(Color.WHITE);
                                    drawPaths(c, mOriginalPaths);
                                }
                            }
                            finally {
                                if (c != null)
                                    surfaceHolder.unlockCanvasAndPost(c);
                            }
                        }
                    }
                }
            }
            else {
                // Idle frame: the original strokes with the full preview on top.
                try {
                    c = surfaceHolder.lockCanvas(null);
                    synchronized (surfaceHolder) {
                        if (c == null)
                            break;
                        c.drawColor(Color.WHITE);
                        drawPaths(c, mOriginalPaths);
                        drawPaths(c, mPreviewPaths);
                    }
                } finally {
                    if (c != null)
                        surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    private void drawPaths(Canvas c, List<PathEntity> paths) {
        if (paths != null) {
            for (PathEntity p : paths) {
                mPaint.setColor(p.color);
                // Pen width is scaled at draw time but never drops below one pixel; pen size 3 at
                // scale 0.2 gives 0.6, drawn as 1.
                mPaint.setStrokeWidth(Math.max(1, (p.penSize * mScale)));
                c.drawPath(p.path, mPaint);
            }
        }
    }

    /**
     * Redraws the whole frame for one point: white background, original strokes and strokes
     * finished so far, then the stroke in progress extended by this point. The smoothing matches
     * convertPointToPath. On an up the stroke joins mDrawingPaths, so later frames keep it.
     */
    private void drawPoint(Canvas c, PointEntity p) {
        float endX;
        float endY;
        float x;
        float y;

        c.drawColor(Color.WHITE);
        drawPaths(c, mOriginalPaths);
        drawPaths(c, mDrawingPaths);

        mPaint.setColor(p.getColor());
        mPaint.setStrokeWidth(Math.max(1, (p.getPenSize() * mScale)));
        x = p.getX() * mScale;
        y = p.getY() * mScale;

        switch (p.getEvent()) {
            case AbsShape.EVENT_DOWN:
                mStartX = x;
                mStartY = y;
                mPath = new Path();
                mPath.moveTo(mStartX, mStartY);
                c.drawPath(mPath, mPaint);
                break;
            case AbsShape.EVENT_UP:
                // Relies on an earlier down having created mPath.
                mPath.lineTo(x, y);
                mPreX = mPreY = 0;
                c.drawPath(mPath, mPaint);

                PathEntity pathEntity = new PathEntity();
                pathEntity.color = p.getColor();
                pathEntity.path = mPath;
                pathEntity.penSize = p.getPenSize();
                mDrawingPaths.add(pathEntity);

                break;
            case AbsShape.EVENT_MOVE:
                if (mPreX == 0 && mPreY == 0) {
                    endX = (mStartX + x) / 2;
                    endY = (mStartY + y) / 2;
                    mPath.lineTo(endX, endY);
                }
                else {
                    endX = (mPreX + x) / 2;
                    endY = (mPreY + y) / 2;
                    mPath.quadTo(mPreX, mPreY, endX, endY);
                }

                mPreX = x;
                mPreY = y;
                c.drawPath(mPath, mPaint);
                break;
        }
    }

    /**
     * One finished stroke with its recorded color and unscaled pen size; the path itself is
     * already in surface coordinates.
     */
    private class PathEntity {
        public Path path;
        public int color;
        public float penSize;
    }
}
