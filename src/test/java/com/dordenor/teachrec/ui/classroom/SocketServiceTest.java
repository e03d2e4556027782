/*
 * Feeds SocketService.receiveFile a file in parts and checks what lands on disk. part wraps a
 * ReqFileEntity, serialized to JSON as the message text, with the raw bytes as the message's
 * binary payload; the finish flag marks the last part. Parts for one name are expected to be
 * appended in call order, and the call returns true only for the finishing part.
 */
package com.dordenor.teachrec.ui.classroom;

import com.dordenor.teachrec.net.socket.entity.req.ReqFileEntity;
import com.dordenor.teachrec.net.socket.msg.Message;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

    private static Message part(String name, boolean finish, byte... data) throws Exception {
        ReqFileEntity entity = new ReqFileEntity();
        entity.setFileName(name);
        entity.setLength(data.length);
        entity.setFinish(finish);
        Message msg = new Message((byte) 9);
        msg.setTxtData(new ObjectMapper().writeValueAsString(entity));
        msg.setImgData(data);
        return msg;
    }

    @Test
    public void receiveFileWritesPartsInsideItsFolderOnly() throws Exception {
        // Robolectric runs onCreate, so the service's cache folder is available.
        SocketService service = Robolectric.buildService(SocketService.class).create().get();
        File dir = new File(service.getCacheDir(), "annotation");
        dir.mkdirs();
        // Non-final parts return false; the bytes 1 and 2, then 3, must add up to the three bytes
        // read back below.
        assertFalse(service.receiveFile(dir.getPath(), part("screen.png", false, (byte) 1, (byte) 2)));
        assertFalse(service.receiveFile(dir.getPath(), part("screen.png", false, (byte) 3)));
        // The finishing part carries no bytes and a length of 0.
        assertTrue(service.receiveFile(dir.getPath(), part("screen.png", true)));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "screen.png").toPath()));

        // The '..' name would resolve to the cache folder itself; the part is refused and no
        // outside.png appears there.
        assertFalse(service.receiveFile(dir.getPath(), part("../outside.png", false, (byte) 1)));
        assertFalse(new File(service.getCacheDir(), "outside.png").exists());
    }
}
