/*
 * Checks AsyncImageLoader. loadDrawable returns null for a path not yet cached, then hands the
 * scaled bitmap, or null for an unreadable file, to the callback on the main thread. A later
 * request for a loaded path returns the cached bitmap directly and does not call back.
 */
package com.dordenor.teachrec.comm;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsScaledImagesInTheBackgroundAndCachesThem() throws Exception {
        // As on a device: no bitmap from a missing file.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File image = folder.newFile("board.png");
        // A 400 by 300 PNG. With the loader built for 100, it comes back 100 wide and, keeping the
        // 4:3 ratio, 300 * 100 / 400 = 75 high.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", image);
        String missing = new File(folder.getRoot(), "missing.png").getPath();

        Map<String, Bitmap> loaded = new HashMap<>();
        int[] calls = new int[1];
        // Fails if the loader calls back from its background thread instead of the main one.
        AsyncImageLoader.ImageCallback callback = (bitmap, path) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            loaded.put(path, bitmap);
            calls[0]++;
        };
        AsyncImageLoader loader = new AsyncImageLoader(100);
        assertNull(loader.loadDrawable(image.getPath(), callback));
        assertNull(loader.loadDrawable(missing, callback));
        waitFor("two callbacks", () -> loaded.size() == 2);

        Bitmap bitmap = loaded.get(image.getPath());
        assertEquals(100, bitmap.getWidth());
        assertEquals(75, bitmap.getHeight());
        // A missing file still gets a callback, with a null bitmap.
        assertNull(loaded.get(missing));
        // Same instance from the cache; idling the main looper afterwards shows no third callback
        // was posted.
        assertSame(bitmap, loader.loadDrawable(image.getPath(), callback));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls[0]);
    }
}
