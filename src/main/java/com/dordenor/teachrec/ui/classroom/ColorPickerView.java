/*
 * A popup panel for choosing a whiteboard color from nine swatches and a pen width from three
 * swatches. Tapping a swatch stores the choice, marks that swatch with a selection drawable and
 * posts a message to a Handler supplied by the caller. The constructor inflates the layout, looks
 * up each swatch and attaches a listener that calls setColor or setPenSize and then sends
 * MSG_WHITEBOARD_SELECT_COLOR. The message carries no data, so the receiver reads the current
 * values through getColor and getPenSize. A caller can also invoke the setters directly to show a
 * preselected state, and no message is sent in that case.
 */
package com.dordenor.teachrec.ui.classroom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;

/**
 * The current pick lives only in mColor and mPenSize; the swatch images just mirror it. Both
 * fields start at zero, which matches no swatch, so nothing is marked until a setter runs.
 */
public class ColorPickerView extends LinearLayout {
    /**
     * These are ARGB ints with alpha 0xFF, so each one is fully opaque. They are stored as the
     * picked color and also used as case labels in setColor. They must therefore stay compile-time
     * constants with distinct values, because two equal case labels would not compile.
     */
    public static final int RED = 0xFFFF3136;
    public static final int BLACK = 0xFF404040;
    public static final int GREEN = 0xFF00B050;
    public static final int WHITE = 0xFFF6F6F6;
    public static final int YELLOW = 0xFFF2F200;
    public static final int BLUE = 0xFF00B0F0;
    public static final int PURPLE = 0xFF7030A0;
    public static final int PINK = 0xFFEA179B;
    public static final int LIGHT = 0xFFBCFF00;

    /**
     * Each swatch's image serves only as a selection mark. The picked swatch shows
     * ic_color_picker_selected, and every other swatch gets a transparent color, so nothing is
     * drawn over it.
     */
    private ImageView colorRed;
    private ImageView colorBlack;
    private ImageView colorGreen;
    private ImageView colorWhite;
    private ImageView colorYellow;
    private ImageView colorBlue;
    private ImageView colorPurple;
    private ImageView colorPink;
    private ImageView colorLight;

    /**
     * These use the same marking scheme as the color swatches, driven by setPenSize instead of
     * setColor.
     */
    private ImageView penSizeSmall;
    private ImageView penSizeMedium;
    private ImageView penSizeLarge;

    /**
     * Holds the last value passed to setColor, including values outside the nine constants. It is
     * 0 until the first call.
     */
    private int mColor;
    /**
     * Holds the last width passed to setPenSize, even one that matches no swatch. It is 0 until
     * set.
     */
    private float mPenSize;
    /**
     * Every click message goes to this handler, and the field is never reassigned after
     * construction.
     */
    private Handler mHandler;

    public ColorPickerView(Context context) {
        // Without a caller's handler the picks still land; their messages go unheard.
        this(context, new Handler());
    }

    /**
     * Builds the panel and wires twelve listeners: nine colors and three sizes. The handler must
     * be non-null, because each click calls sendMessage on it directly.
     */
    public ColorPickerView(Context context, Handler handler) {
        super(context);

        mHandler = handler;

        // Because the layout is inflated with a null parent, the root's own layout_ attributes are
        // not applied. The inflated tree is then attached with this LinearLayout's default
        // parameters.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_popup_color, null);
        addView(view);

        // findViewById searches this view's children, so these lookups succeed only after the
        // addView above. Before that, each lookup would return null and the following
        // setOnClickListener would throw.
        colorRed = (ImageView) findViewById(R.id.color_red);
        colorRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is stored before the message is sent. A receiver that reads getColor()
                // or getPenSize() on this message then sees the value just picked.
                setColor(RED);
                Message message = new Message();
                // Color and pen-size clicks all send the same code with no arguments. The
                // receiver cannot tell which one changed and has to read both getters.
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                // Every click in this view posts to mHandler; the one-argument constructor makes one.
                mHandler.sendMessage(message);
            }
        });
        // The remaining color listeners repeat the red one step for step and differ only in the
        // constant passed to setColor.
        colorBlack = (ImageView) findViewById(R.id.color_black);
        colorBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(BLACK);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });
        colorBlue = (ImageView) findViewById(R.id.color_blue);
        colorBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(BLUE);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });
        colorGreen = (ImageView) findViewById(R.id.color_green);
        colorGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(GREEN);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });
        colorWhite = (ImageView) findViewById(R.id.color_white);
        colorWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(WHITE);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });
        colorYellow = (ImageView) findViewById(R.id.color_yellow);
        colorYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(YELLOW);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });
        colorLight = (ImageView) findViewById(R.id.color_light);
        colorLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(LIGHT);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });
        colorPurple = (ImageView) findViewById(R.id.color_purple);
        colorPurple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(PURPLE);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });
        colorPink = (ImageView) findViewById(R.id.color_pink);
        colorPink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColor(PINK);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });

        // The size listeners call setPenSize rather than setColor but send the same message code
        // as the color swatches.
        penSizeSmall = (ImageView) findViewById(R.id.pen_small);
        penSizeSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 4.5f * 2f / 3f folds to exactly 3.0f (9.0 / 3), the same constant setPenSize
                // compares against, so the small mark lights.
                setPenSize(4.5f * 2f / 3f);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });

        penSizeMedium = (ImageView) findViewById(R.id.pen_medium);
        penSizeMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 3.5f * 2f is exactly 7.0f, which matches the medium branch in setPenSize.
                setPenSize(3.5f * 2f);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });

        penSizeLarge = (ImageView) findViewById(R.id.pen_large);
        penSizeLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 5.5f * 2f is exactly 11.0f, which matches the large branch in setPenSize.
                setPenSize(5.5f * 2f);
                Message message = new Message();
                message.what = Constants.HandlerMsgType.MSG_WHITEBOARD_SELECT_COLOR;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Returns the stored width without consulting the marks, so a width set directly that matches
     * no swatch is still returned.
     */
    public float getPenSize() {
        return mPenSize;
    }

    /**
     * Stores the width first, then marks at most one of the three size swatches by exact float
     * equality.
     */
    public void setPenSize(float penSize) {
        mPenSize = penSize;
        // The three expressions fold to 3.0f, 7.0f and 11.0f, all exactly representable, so
        // equality holds for the values the listeners pass. A caller passing 3f directly also
        // selects small, while 3.01f falls through to the final branch.
        if (mPenSize == 4.5f * 2f / 3f) {
            penSizeSmall.setImageResource(R.drawable.ic_color_picker_selected);
            penSizeMedium.setImageResource(android.R.color.transparent);
            penSizeLarge.setImageResource(android.R.color.transparent);
        } else if (mPenSize == 3.5f * 2f) {
            penSizeSmall.setImageResource(android.R.color.transparent);
            penSizeMedium.setImageResource(R.drawable.ic_color_picker_selected);
            penSizeLarge.setImageResource(android.R.color.transparent);
        } else if (mPenSize == 5.5f * 2f) {
            penSizeSmall.setImageResource(android.R.color.transparent);
            penSizeMedium.setImageResource(android.R.color.transparent);
            penSizeLarge.setImageResource(R.drawable.ic_color_picker_selected);
        } else {
            penSizeSmall.setImageResource(android.R.color.transparent);
            penSizeMedium.setImageResource(android.R.color.transparent);
            penSizeLarge.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Returns the stored ARGB int, which can be any value given to setColor, not only one of the
     * nine constants.
     */
    public int getColor() {
        return mColor;
    }

    /**
     * Stores the color, then rewrites all nine swatch images. Exactly one mark shows for a known
     * constant, and none shows for any other value.
     */
    public void setColor(int color) {
        mColor = color;
        // Matching uses the full 32-bit value, alpha included. For example, 0x00FF3136 does not
        // count as RED and reaches the default branch.
        switch (color) {
            case RED:
                // Every branch sets all nine views, not just the new one. This clears the previous
                // mark without tracking which swatch held it.
                colorRed.setImageResource(R.drawable.ic_color_picker_selected);
                colorBlack.setImageResource(android.R.color.transparent);
                colorBlue.setImageResource(android.R.color.transparent);
                colorGreen.setImageResource(android.R.color.transparent);
                colorWhite.setImageResource(android.R.color.transparent);
                colorYellow.setImageResource(android.R.color.transparent);
                colorPink.setImageResource(android.R.color.transparent);
                colorLight.setImageResource(android.R.color.transparent);
                colorPurple.setImageResource(android.R.color.transparent);
                break;
            case BLACK:
                colorRed.setImageResource(android.R.color.transparent);
                colorBlack.setImageResource(R.drawable.ic_color_picker_selected);
                colorBlue.setImageResource(android.R.color.transparent);
                colorGreen.setImageResource(android.R.color.transparent);
                colorWhite.setImageResource(android.R.color.transparent);
                colorYellow.setImageResource(android.R.color.transparent);
                colorPink.setImageResource(android.R.color.transparent);
                colorLight.setImageResource(android.R.color.transparent);
                colorPurple.setImageResource(android.R.color.transparent);
                break;
            case BLUE:
                colorRed.setImageResource(android.R.color.transparent);
                colorBlack.setImageResource(android.R.color.transparent);
                colorBlue.setImageResource(R.drawable.ic_color_picker_selected);
                colorGreen.setImageResource(android.R.color.transparent);
                colorWhite.setImageResource(android.R.color.transparent);
                colorYellow.setImageResource(android.R.color.transparent);
                colorPink.setImageResource(android.R.color.transparent);
                colorLight.setImageResource(android.R.color.transparent);
                colorPurple.setImageResource(android.R.color.transparent);
                break;
            case GREEN:
                colorRed.setImageResource(android.R.color.transparent);
                colorBlack.setImageResource(android.R.color.transparent);
                colorBlue.setImageResource(android.R.color.transparent);
                colorGreen.setImageResource(R.drawable.ic_color_picker_selected);
                colorWhite.setImageResource(android.R.color.transparent);
                colorYellow.setImageResource(android.R.color.transparent);
                colorPink.setImageResource(android.R.color.transparent);
                colorLight.setImageResource(android.R.color.transparent);
                colorPurple.setImageResource(android.R.color.transparent);
                break;
            case WHITE:
                colorRed.setImageResource(android.R.color.transparent);
                colorBlack.setImageResource(android.R.color.transparent);
                colorBlue.setImageResource(android.R.color.transparent);
                colorGreen.setImageResource(android.R.color.transparent);
                colorWhite.setImageResource(R.drawable.ic_color_picker_selected);
                colorYellow.setImageResource(android.R.color.transparent);
                colorPink.setImageResource(android.R.color.transparent);
                colorLight.setImageResource(android.R.color.transparent);
                colorPurple.setImageResource(android.R.color.transparent);
                break;
            case YELLOW:
                colorRed.setImageResource(android.R.color.transparent);
                colorBlack.setImageResource(android.R.color.transparent);
                colorBlue.setImageResource(android.R.color.transparent);
                colorGreen.setImageResource(android.R.color.transparent);
                colorWhite.setImageResource(android.R.color.transparent);
                colorYellow.setImageResource(R.drawable.ic_color_picker_selected);
                colorPink.setImageResource(android.R.color.transparent);
                colorLight.setImageResource(android.R.color.transparent);
                colorPurple.setImageResource(android.R.color.transparent);
                break;
            case LIGHT:
                colorRed.setImageResource(android.R.color.transparent);
                colorBlack.setImageResource(android.R.color.transparent);
                colorBlue.setImageResource(android.R.color.transparent);
                colorGreen.setImageResource(android.R.color.transparent);
                colorWhite.setImageResource(android.R.color.transparent);
                colorYellow.setImageResource(android.R.color.transparent);
                colorPink.setImageResource(android.R.color.transparent);
                colorLight.setImageResource(R.drawable.ic_color_picker_selected);
                colorPurple.setImageResource(android.R.color.transparent);
                break;
            case PINK:
                colorRed.setImageResource(android.R.color.transparent);
                colorBlack.setImageResource(android.R.color.transparent);
                colorBlue.setImageResource(android.R.color.transparent);
                colorGreen.setImageResource(android.R.color.transparent);
                colorWhite.setImageResource(android.R.color.transparent);
                colorYellow.setImageResource(android.R.color.transparent);
                colorPink.setImageResource(R.drawable.ic_color_picker_selected);
                colorLight.setImageResource(android.R.color.transparent);
                colorPurple.setImageResource(android.R.color.transparent);
                break;
            case PURPLE:
                colorRed.setImageResource(android.R.color.transparent);
                colorBlack.setImageResource(android.R.color.transparent);
                colorBlue.setImageResource(android.R.color.transparent);
                colorGreen.setImageResource(android.R.color.transparent);
                colorWhite.setImageResource(android.R.color.transparent);
                colorYellow.setImageResource(android.R.color.transparent);
                colorPink.setImageResource(android.R.color.transparent);
                colorLight.setImageResource(android.R.color.transparent);
                colorPurple.setImageResource(R.drawable.ic_color_picker_selected);
                break;
            // Unknown colors, such as the initial 0, leave every swatch unmarked, while mColor
            // still keeps the value for getColor.
            default:
                colorRed.setImageResource(android.R.color.transparent);
                colorBlack.setImageResource(android.R.color.transparent);
                colorBlue.setImageResource(android.R.color.transparent);
                colorGreen.setImageResource(android.R.color.transparent);
                colorWhite.setImageResource(android.R.color.transparent);
                colorYellow.setImageResource(android.R.color.transparent);
                colorPink.setImageResource(android.R.color.transparent);
                colorLight.setImageResource(android.R.color.transparent);
                colorPurple.setImageResource(android.R.color.transparent);
                break;
        }
    }
}
