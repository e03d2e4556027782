package com.dordenor.teachrec.ui.whiteboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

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

    private final HandwritingView view = new HandwritingView(RuntimeEnvironment.getApplication());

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
        Matcher m = Pattern.compile("Path \\[Point\\((\\d+)").matcher(log.substring(log.lastIndexOf("draw color")));
        List<Integer> starts = new ArrayList<>();
        while (m.find()) {
            starts.add(Integer.parseInt(m.group(1)));
        }
        return starts;
    }

    @Test
    public void undoRedoAndClearFollowTheHistory() {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        stroke(10);
        stroke(50);
        assertEquals(Arrays.asList(10, 50), shown());
        view.undo();
        assertEquals(Arrays.asList(10), shown());
        view.redo();
        assertEquals(Arrays.asList(10, 50), shown());
        view.clear();
        assertEquals(Arrays.asList(), shown());
        view.undo();
        assertEquals(Arrays.asList(10, 50), shown());
        view.redo();
        assertEquals(Arrays.asList(), shown());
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
}
