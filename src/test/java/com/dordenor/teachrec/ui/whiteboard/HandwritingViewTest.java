/*
 * Robolectric tests for HandwritingView's stroke history (undo, redo, clear), for keeping strokes
 * across a resize, and for the pen of a stroke drawn from a received PointEntity, plus one
 * ColorPickerView check. Strokes are made with synthetic touch events; shown() renders the view to
 * a bitmap and reads Robolectric's drawing log to learn which strokes are on screen.
 */
package com.dordenor.teachrec.ui.whiteboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.ui.classroom.ColorPickerView;
import com.dordenor.teachrec.ui.whiteboard.shape.AbsShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HandwritingViewTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * view.
     */
    private final HandwritingView view = new HandwritingView(RuntimeEnvironment.getApplication());

    /**
     * Sends down, move and up at (x, x), (x+5, x+5) and (x+10, x+10); the stroke's path starts at
     * x, and that is the number shown() reports.
     */
    private void stroke(float x) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0));
            x += 5;
        }
    }

    /**
     * The start x of each stroke on screen. Robolectric's canvas logs what is drawn; a fill with
     * the background colour wipes what came before.
     */
    private List<Integer> shown() {
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        String log = shadowOf(screen).getDescription();
        // Only the log after the last "draw color" fill counts, so strokes wiped by a background
        // fill are dropped; the regex takes the integer part of each path's first point.
        Matcher m = Pattern.compile("Path \\[Point\\((\\d+)").matcher(log.substring(log.lastIndexOf("draw color")));
        List<Integer> starts = new ArrayList<>();
        while (m.find()) {
            starts.add(Integer.parseInt(m.group(1)));
        }
        return starts;
    }

    /**
     * Measures the view with EXACTLY specs and lays it out as a side-by-side square, which sets
     * its size as a parent would.
     */
    private void size(int side) {
        view.measure(View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, side, side);
    }

    @Test
    public void undoRedoAndClearFollowTheHistory() {
        size(100);
        stroke(10);
        stroke(50);
        assertEquals(Arrays.asList(10, 50), shown());
        view.undo();
        assertEquals(Arrays.asList(10), shown());
        view.redo();
        assertEquals(Arrays.asList(10, 50), shown());
        // Clear is itself a history step: undoing it brings back both strokes, and redoing it
        // wipes them again.
        view.clear();
        assertEquals(Arrays.asList(), shown());
        view.undo();
        assertEquals(Arrays.asList(10, 50), shown());
        view.redo();
        assertEquals(Arrays.asList(), shown());
        // Two undos leave [10] with redo entries pending; a new stroke then drops those entries,
        // so redo does nothing, and two undos empty both the screen and the history.
        view.undo();
        view.undo();
        assertTrue(view.canRedo());
        stroke(30);
        assertFalse(view.canRedo());
        view.redo();
        assertEquals(Arrays.asList(10, 30), shown());
        view.undo();
        view.undo();
        assertFalse(view.canUndo());
        assertEquals(Arrays.asList(), shown());
    }

    @Test
    public void strokesOutliveAResize() {
        size(100);
        stroke(10);
        size(80);
        assertEquals(Arrays.asList(10), shown());
    }

    @Test
    public void aReceivedStrokeKeepsItsOwnPenInEraseMode() {
        size(100);
        // Points received while the view is in erase mode must draw with their own colour and pen
        // size, red and 4 here, and must leave the view's mode as erase.
        view.setModel(HandwritingView.MODEL_ERASE);
        List<AbsShape> drawn = new ArrayList<>();
        view.setHandWriterCallback((shape, event, x, y) -> drawn.add(shape));
        for (int event : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            PointEntity point = new PointEntity();
            point.setX(20);
            point.setY(20);
            point.setColor(Color.RED);
            point.setPenSize(4);
            point.setShape(1);
            point.setEvent(event);
            view.drawPointEntity(point, 1);
        }
        AbsShape received = drawn.get(drawn.size() - 1);
        assertEquals(Color.RED, received.getColor());
        assertEquals(4f, received.getPenWidth(), 0);
        assertEquals(HandwritingView.MODEL_ERASE, view.getModel());
    }

    @Test
    public void aColourPickerWithoutAHandlerStillPicks() {
        // No handler is set on the picker; clicking red must still update getColor().
        ColorPickerView picker = new ColorPickerView(RuntimeEnvironment.getApplication());
        picker.findViewById(R.id.color_red).performClick();
        assertEquals(ColorPickerView.RED, picker.getColor());
    }
}
