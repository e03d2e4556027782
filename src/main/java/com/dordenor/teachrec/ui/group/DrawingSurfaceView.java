/*
 * Runs a DrawingThread on this surface: the thread is created and started when the surface
 * appears, told the size on each surface change, and stopped and joined when the surface goes.
 * setHandler must come before the surface is created, because the handler is passed to the thread
 * only then. A path set at any time is loaded by prepare once the thread exists, and again on each
 * size change. play and pause need the surface to have been created.
 */
package com.dordenor.teachrec.ui.group;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DrawingSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = getClass().getName();
    private DrawingThread mDrawThread;
    private Context mContext;

    private Handler mHandler;
    private String mPath;

    public DrawingSurfaceView(Context context) {
        this(context, null);
    }

    public DrawingSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.mDrawThread = new DrawingThread(holder, mContext);

        mDrawThread.setRunning(true);
        mDrawThread.setHandler(mHandler);
        mDrawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.mDrawThread.setSurfaceSize(width, height);
        // prepare is run again on every size change once a path is set.
        if (mPath != null)
            prepare();
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public void prepare() {
        if (mDrawThread != null && mPath != null)
            mDrawThread.prepare(mPath);
    }

    public void play() {
        // The thread exists only once surfaceCreated has run.
        mDrawThread.play();
    }

    public void pause() {
        mDrawThread.pause();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        mDrawThread.setRunning(false);
        // Keeps retrying join after an interrupt, so this returns only after the thread has ended.
        while (retry) {
            try {
                mDrawThread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
