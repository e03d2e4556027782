package com.dordenor.teachrec.ui.whiteboard.hardware;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dordenor.teachrec.ui.whiteboard.HandwritingView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The stylus: whether the device has one, whether a touch comes from it, and its side button,
 * which turns the registered writing views into erasers while it is held.
 */
public class Hardware {

    private static Hardware instance;
    // Held weakly, so a closed screen's view is not kept.
    private final Set<View> mPenButtonViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private Hardware() {
    }

    public static synchronized Hardware getInstance(Context context) {
        if (instance == null) {
            instance = new Hardware();
        }
        return instance;
    }

    /**
     * The view takes key focus so that it receives the pen button's key events.
     */
    public void addPenButtonEvent(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        mPenButtonViews.add(view);
    }

    public boolean hasPenDigitizer() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && device.supportsSource(InputDevice.SOURCE_STYLUS)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPenEvent(MotionEvent event) {
        int toolType = event.getToolType(0);
        return toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return setErase(keyCode, true);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return setErase(keyCode, false);
    }

    private boolean setErase(int keyCode, boolean erase) {
        if (keyCode != KeyEvent.KEYCODE_STYLUS_BUTTON_PRIMARY) {
            return false;
        }
        for (View view : mPenButtonViews) {
            if (view instanceof HandwritingView) {
                ((HandwritingView) view).setModel(erase ? HandwritingView.MODEL_ERASE : HandwritingView.MODEL_NORMAL);
            }
        }
        return true;
    }
}
