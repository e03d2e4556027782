package com.dordenor.teachrec.ui.classroom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.ui.whiteboard.HandwritingView;
import com.dordenor.teachrec.ui.whiteboard.shape.AbsShape;

/**
 * Draws on the host's screen image (extra "filePath"). The points are sent in the image's pixels
 * scaled to the host's screen size, and leaving ends the host's annotation.
 */
public class AnnotateActivity extends BaseSocketActivity implements HandwritingView.HandWritingCallback {

    private HandwritingView mHandwritingView;
    // The image's size and how much it was scaled to fit the view. Without an image the view's own
    // size is used at scale 1.
    private int mImageWidth;
    private int mImageHeight;
    private float mScale = 1f;
    private long mTimeTag;
    private boolean mIsEnded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotate);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.label_annotate);

        final String filePath = getIntent().getStringExtra("filePath");
        mHandwritingView = (HandwritingView) findViewById(R.id.handwriting_view);
        mHandwritingView.setOnlyPenInput(mPref.getBoolean(Constants.SharedPreference.PREF_ONLY_PEN, false));
        // The view's size is known only after layout; the image is fitted to it then, once.
        mHandwritingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mHandwritingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mImageWidth = mHandwritingView.getWidth();
                mImageHeight = mHandwritingView.getHeight();
                Bitmap image = filePath != null ? BitmapFactory.decodeFile(filePath) : null;
                if (image != null) {
                    mImageWidth = image.getWidth();
                    mImageHeight = image.getHeight();
                    // Fitted whole and drawn at the top left, keeping its proportions.
                    mScale = Math.min(mHandwritingView.getWidth() / (float) mImageWidth,
                            mHandwritingView.getHeight() / (float) mImageHeight);
                    Bitmap scaled = Bitmap.createScaledBitmap(image, Math.round(mImageWidth * mScale),
                            Math.round(mImageHeight * mScale), true);
                    if (scaled != image) {
                        image.recycle();
                    }
                    mHandwritingView.setBackgroundBitmap(scaled);
                }
                mHandwritingView.setHandWriterCallback(AnnotateActivity.this);
            }
        });
        mTimeTag = System.currentTimeMillis();
    }

    @Override
    public void onHandWrite(AbsShape shape, int event, float x, float y) {
        if (getSocketService() == null) {
            return;
        }
        long time = System.currentTimeMillis();
        PointEntity point = new PointEntity();
        // View to image pixels, then image pixels to the host's screen.
        point.setX(x / mScale * mPref.getInt(Constants.SharedPreference.PREF_REMOTE_WIDTH, mImageWidth) / mImageWidth);
        point.setY(y / mScale * mPref.getInt(Constants.SharedPreference.PREF_REMOTE_HEIGHT, mImageHeight) / mImageHeight);
        point.setColor(shape.getColor());
        point.setPenSize(shape.getPenWidth());
        point.setShape(shape.getShapeType());
        point.setEvent(event);
        point.setDelay((int) (time - mTimeTag));
        mTimeTag = time;
        getSocketService().doDrawing(Constants.SocketMsgTag.TAG_ANNOTATION_DRAWING, point);
    }

    /**
     * Back, up and the session's end all come here; the host's annotation is ended once.
     */
    @Override
    public void finish() {
        if (!mIsEnded && getSocketService() != null) {
            mIsEnded = true;
            getSocketService().doEndAnnotation();
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
