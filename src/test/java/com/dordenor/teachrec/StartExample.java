/*
 * A Robolectric test with native graphics that starts the local API server and classroom host,
 * builds LauncherActivity, moves the pager to each of its three pages in turn and draws the window
 * into a PNG file for each page. It makes no assertions; its output is the image files and the
 * printed paths. The finally block stops both servers even if building or drawing fails.
 */
package com.dordenor.teachrec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dordenor.teachrec.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.ApiServer;
import standin.ClassroomHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here: the stand-in servers, then MainApplication and LauncherActivity
 * under Robolectric, and writes a picture of each tab to target/start-&lt;tab&gt;.png.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        ApiServer api = TestSupport.startApi();
        ClassroomHost host = TestSupport.startHost();
        try {
            LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.pager);
            // These names label the output files only; their order follows the pager indices 0, 1
            // and 2.
            String[] names = {"classroom", "groups", "videos"};
            for (int i = 0; i < names.length; i++) {
                // false switches pages without the scroll animation.
                pager.setCurrentItem(i, false);
                // Runs queued main-looper work for two seconds, so the page and any posted
                // responses are shown before drawing.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                View root = activity.getWindow().getDecorView();
                // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero
                // width or height.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File("target/start-" + names[i] + ".png");
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                System.out.println("wrote " + file.getAbsolutePath());
            }
        } finally {
            host.stop();
            api.stop();
        }
    }
}
