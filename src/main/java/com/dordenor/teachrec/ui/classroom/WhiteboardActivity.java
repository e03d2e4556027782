package com.dordenor.teachrec.ui.classroom;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.ui.whiteboard.HandwritingView;
import com.dordenor.teachrec.ui.whiteboard.shape.AbsShape;

/**
 * The host's whiteboard, opened when the host echoes tag 12. Every point drawn here is sent to
 * the host in its screen size; undo, redo and clear are sent too, and leaving closes the host's
 * whiteboard.
 */
public class WhiteboardActivity extends BaseSocketActivity implements HandwritingView.HandWritingCallback {

    /**
     * The type sent with undo, redo and clear for the whiteboard.
     */
    private static final int WHITEBOARD_TYPE = 1;

    private HandwritingView mHandwritingView;
    private ColorPickerView mColorPicker;
    private PopupWindow mColorPopup;
    private long mTimeTag;
    private boolean mIsClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whiteboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.label_whiteboard);

        mHandwritingView = (HandwritingView) findViewById(R.id.handwriting_view);
        mHandwritingView.setOnlyPenInput(mPref.getBoolean(Constants.SharedPreference.PREF_ONLY_PEN, false));
        mHandwritingView.setHandWriterCallback(this);

        // The picker starts with no value, so it is given the pen it will show as chosen.
        mColorPicker = new ColorPickerView(this, getHandler());
        mColorPicker.setColor(ColorPickerView.BLACK);
        mColorPicker.setPenSize(4.5f * 2f / 3f);
        mHandwritingView.setPenColor(mColorPicker.getColor());
        mHandwritingView.setPenWidth(mColorPicker.getPenSize());
        mColorPopup = new PopupWindow(mColorPicker, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup close it.
        mColorPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        findViewById(R.id.btn_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mColorPopup.showAsDropDown(v);
            }
        });
        findViewById(R.id.btn_shape).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(WhiteboardActivity.this)
                        .setItems(R.array.whiteboard_shapes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The items are in shape-type order, 1 curve to 6 oval.
                                mHandwritingView.setShape(which + 1);
                            }
                        })
                        .show();
            }
        });
        findViewById(R.id.btn_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandwritingView.undo();
                getSocketService().doWhiteboardUndo(WHITEBOARD_TYPE);
            }
        });
        findViewById(R.id.btn_redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandwritingView.redo();
                getSocketService().doWhiteboardRedo(WHITEBOARD_TYPE);
            }
        });
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandwritingView.clear();
                getSocketService().doWhiteboardClear(WHITEBOARD_TYPE);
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
        // The view's coordinates are scaled to the host's screen.
        point.setX(x * mPref.getInt(Constants.SharedPreference.PREF_REMOTE_WIDTH, mHandwritingView.getWidth())
                / mHandwritingView.getWidth());
        point.setY(y * mPref.getInt(Constants.SharedPreference.PREF_REMOTE_HEIGHT, mHandwritingView.getHeight())
                / mHandwritingView.getHeight());
        point.setColor(shape.getColor());
        point.setPenSize(shape.getPenWidth());
        point.setShape(shape.getShapeType());
        point.setEvent(event);
        // Milliseconds since the previous point, or since the screen opened for the first one.
        point.setDelay((int) (time - mTimeTag));
        mTimeTag = time;
        getSocketService().doDrawing(Constants.SocketMsgTag.TAG_WHITEBOARD_DRAWING, point);
    }

    /**
     * ColorPickerView posts MSG_WHITEBOARD_SELECT_COLOR for both a colour and a pen size, so both
     * are read.
     */
    @Override
    protected void onHandleMessage(android.os.Message msg) {
        super.onHandleMessage(msg);
        if (msg.what == Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR) {
            mHandwritingView.setPenColor(mColorPicker.getColor());
            mHandwritingView.setPenWidth(mColorPicker.getPenSize());
        }
    }

    /**
     * Back, up and the session's end all come here; the host's whiteboard is closed once.
     */
    @Override
    public void finish() {
        if (!mIsClosed && getSocketService() != null) {
            mIsClosed = true;
            getSocketService().doCloseWhiteboard();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        mColorPopup.dismiss();
        super.onDestroy();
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
