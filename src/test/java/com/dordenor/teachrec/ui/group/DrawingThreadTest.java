/*
 * Plays a drawing file through DrawingSurfaceView with a hand-made SurfaceHolder. holder returns a
 * Java proxy whose lockCanvas draws into a 200 by 100 bitmap and whose unlockCanvasAndPost counts
 * frames, so the tests can tell when the drawing thread renders. The first test writes a
 * three-point drawing and plays it. It pauses for longer than the whole drawing, resumes, and
 * waits for the end message sent to the view's handler. The second points the view at a file that
 * does not exist and checks that frames keep coming after play.
 */
package com.dordenor.teachrec.ui.group;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.dordenor.teachrec.net.comm.DrawingEntity;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawingThreadTest {

    /** Robolectric's SurfaceHolder gives no canvas; this one draws into a bitmap and counts the frames. */
    private static SurfaceHolder holder(AtomicInteger frames) {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        return (SurfaceHolder) Proxy.newProxyInstance(DrawingThreadTest.class.getClassLoader(),
                new Class[]{SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        return new Canvas(bitmap);
                    }
                    if (method.getName().equals("unlockCanvasAndPost")) {
                        frames.incrementAndGet();
                    }
                    // Every other call returns null; hashCode answers 0 because a null return for
                    // a primitive type makes the proxy throw.
                    return method.getName().equals("hashCode") ? 0 : null;
                });
    }

    @Test
    public void playsPausesAndReportsTheEnd() throws Exception {
        DrawingEntity drawing = new DrawingEntity();
        drawing.setWidth(400);
        // 400 by 200 is twice the 200 by 100 surface in each direction.
        drawing.setHeight(200);
        List<PointEntity> points = new ArrayList<>();
        for (int event : new int[]{0, 2, 1}) {
            PointEntity point = new PointEntity();
            // x runs 10, 60, 110 for the down, move and up points (events 0, 2, 1).
            point.setX(10 + 50 * points.size());
            point.setY(20);
            point.setPenSize(4);
            point.setEvent(event);
            // 300 ms before the first point and 50 ms before each later one: 400 ms for the whole
            // drawing.
            point.setDelay(points.isEmpty() ? 300 : 50);
            points.add(point);
        }
        drawing.setPoints(points);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drawing.json");
        new ObjectMapper().writeValue(file, drawing);

        AtomicInteger frames = new AtomicInteger();
        SurfaceHolder holder = holder(frames);
        AtomicInteger done = new AtomicInteger();
        DrawingSurfaceView view = new DrawingSurfaceView(RuntimeEnvironment.getApplication());
        // The handler counts messages whose what is 109, which the test waits for as the end of
        // playback; every message is consumed.
        view.setHandler(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 109) {
                done.incrementAndGet();
            }
            return true;
        }));
        view.setPath(file.getPath());
        // After surfaceCreated and surfaceChanged, a frame is expected even before play is called.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, 200, 100);
        waitFor("the preview", () -> frames.get() > 0);

        view.play();
        view.pause();
        long paused = System.currentTimeMillis();
        // 500 ms exceeds the 400 ms of delays, so an ignored pause would already have ended
        // playback and made the count 1.
        waitFor("a pause longer than the drawing", () -> System.currentTimeMillis() - paused > 500);
        assertEquals(0, done.get());
        long resumed = System.currentTimeMillis();
        view.play();
        waitFor("the end", () -> done.get() == 1);
        // The paused time does not count towards the first point's delay.
        assertTrue(System.currentTimeMillis() - resumed >= 300);
        view.surfaceDestroyed(holder);
    }

    @Test
    public void aMissingDrawingIsNotPlayed() {
        AtomicInteger frames = new AtomicInteger();
        SurfaceHolder holder = holder(frames);
        DrawingSurfaceView view = new DrawingSurfaceView(RuntimeEnvironment.getApplication());
        // The file is never written, so the path names nothing.
        view.setPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.json").getPath());
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, 200, 100);
        view.play();
        // This is the frame count before play; later frames show the thread still running.
        int played = frames.get();
        // The blank board is still drawn: the drawing thread goes on.
        waitFor("frames after play", () -> frames.get() > played + 10);
        view.surfaceDestroyed(holder);
    }
}
