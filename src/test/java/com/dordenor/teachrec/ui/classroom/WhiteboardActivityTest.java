/*
 * Drives the whiteboard screen end to end against a ClassroomHost shared by the class. It opens
 * the board from the controller, sets colour, pen size and shape, draws one stroke, then undoes,
 * redoes, clears and leaves, and reads back the messages the host received. The host is started
 * once before all tests and stopped after them, and each test's controller service gets onDestroy
 * afterwards. Only messages received after the controller is open are compared, and one stroke
 * point is decoded to check how board coordinates are scaled.
 */
package com.dordenor.teachrec.ui.classroom;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.net.socket.msg.Message;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ClassroomHost;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhiteboardActivityTest {

    private static ClassroomHost host;
    /**
     * Set by the test so that closeService can reach its socket service.
     */
    private ControllerActivity controller;

    @BeforeClass
    public static void startHost() throws Exception {
        host = TestSupport.startHost();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @After
    public void closeService() {
        controller.getSocketService().onDestroy();
    }

    /**
     * xy holds three x, y pairs for the down, move and up events in that order; a shorter array
     * throws when indexed.
     */
    static void stroke(View view, float... xy) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], xy[2 * i], xy[2 * i + 1], 0));
        }
    }

    @Test
    public void drawsUndoesRedoesClearsAndClosesOnTheHost() throws Exception {
        controller = ControllerActivityTest.openController();
        // Messages already received while opening the controller are skipped by starting from this
        // index.
        int from = host.getReceived().size();
        controller.findViewById(R.id.btn_whiteboard).performClick();
        // Under Robolectric the button only records an intent, so the screen is built from it by
        // hand.
        Intent intent = TestSupport.nextStarted(controller, WhiteboardActivity.class);
        WhiteboardActivity activity = Robolectric.buildActivity(WhiteboardActivity.class, intent).setup().get();
        // The service arrives asynchronously, so the test waits for it before drawing.
        waitFor("the service", () -> activity.getSocketService() != null);

        activity.findViewById(R.id.btn_color).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.color_red).performClick();
        popup.getContentView().findViewById(R.id.pen_large).performClick();
        activity.findViewById(R.id.btn_shape).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        View board = activity.findViewById(R.id.handwriting_view);
        // A zero width would put the move point at x 0, so layout must finish first.
        waitFor("the layout", () -> board.getWidth() > 0);
        // Down at (10, 20), move to the middle of the width at y 30, up at the same spot.
        stroke(board, 10, 20, board.getWidth() / 2f, 30, board.getWidth() / 2f, 30);
        activity.findViewById(R.id.btn_undo).performClick();
        activity.findViewById(R.id.btn_redo).performClick();
        activity.findViewById(R.id.btn_clear).performClick();
        shadowOf(activity).clickMenuItem(android.R.id.home);

        List<Integer> tags = new ArrayList<>();
        // waitFor polls the lambda, so tags is rebuilt from scratch on each try until a tag 13 is
        // seen.
        waitFor("the close", () -> {
            tags.clear();
            for (Message msg : host.getReceived().subList(from, host.getReceived().size())) {
                tags.add((int) msg.getTag());
            }
            return tags.contains(13);
        });
        // The three 14s line up with the three touch events of the stroke, followed by one message
        // each after undo, redo and clear, with 13 last.
        assertEquals(Arrays.asList(12, 14, 14, 14, 15, 16, 17, 13), tags);
        // Index from + 2 is the third message: the move point, after 12 and the down point.
        PointEntity move = new ObjectMapper().readValue(host.getReceived().get(from + 2).getTxtData(), PointEntity.class);
        assertEquals(ColorPickerView.RED, move.getColor());
        assertEquals(11f, move.getPenSize(), 0f);
        assertEquals(2, move.getShape());
        // 2 is the value of MotionEvent.ACTION_MOVE.
        assertEquals(2, move.getEvent());
        // Half the width is expected at x 960, which means a 1920-wide frame. y is scaled by 1080
        // over the board height, so a 540-pixel-high board would give y 60.
        assertEquals(960f, move.getX(), 0.01f);
        assertEquals(30f * 1080 / board.getHeight(), move.getY(), 0.01f);
    }
}
