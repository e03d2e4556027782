/*
 * Tests the upload path against a JDK HttpServer on a free loopback port, one server per test. The
 * first test has TestSupport.upload send a 3000-byte file with a non-ASCII parameter, collects the
 * whole request body on the server and checks the parameter's exact UTF-8 text in it. The second
 * makes the server answer 500 and checks that UploadService reports result code 1 in its
 * STATUS_FINISH message and that the file still exists afterwards.
 */
package com.dordenor.teachrec.ui;

import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.net.http.entity.req.ReqUploadEntity;
import com.dordenor.teachrec.net.http.entity.res.ResUploadResultEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @Test
    public void declaredLengthIsTheBodySent() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Port 0 lets the system choose a free port, read back through getAddress().getPort() when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            // The body is drained fully before the response is sent; body keeps the bytes for the
            // check made after the server stops.
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.write(b);
            }
            // The JSON resultCode of 0 is what the assertion on the upload's result reads back.
            byte[] data = "{\"resultCode\":0,\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // 3000 zero bytes give the file part a known size.
        Files.write(file.toPath(), new byte[3000]);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        // the declared length is computeTotalLength's; a wrong one fails the fixed-length stream
        assertEquals(0, TestSupport.upload(url, file, "title", "Größe ∑ 课").getResultCode());
        server.stop(0);
        // The value must sit between the blank line that ends its part headers and a CRLF. "Größe
        // ∑ 课" is 9 characters but 15 UTF-8 bytes (ö, ß two each, ∑ and 课 three each), so a length
        // counted in characters would fall 6 bytes short.
        assertTrue(new String(body.toByteArray(), StandardCharsets.UTF_8).contains("\r\n\r\nGröße ∑ 课\r\n"));
    }

    @Test
    public void aFailedUploadKeepsTheFileItWasToDelete() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            while (in.read() >= 0) {
            }
            // A length of -1 sends the 500 status with no response body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "answer.zip");
        Files.write(file.toPath(), new byte[3000]);
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        List<ResUploadResultEntity> done = new ArrayList<>();
        // Only the STATUS_FINISH message is kept; other statuses passing through the listener are
        // ignored, so done fills once the upload has ended.
        service.setHandlerMessageListener(res -> {
            if (res.getStatus() == UploadService.STATUS_FINISH) {
                done.add(res);
            }
        });
        ReqUploadEntity entity = new ReqUploadEntity();
        entity.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
        entity.setFileName(file.getName());
        entity.setFilePath(file.getPath());
        entity.setHeader(new HashMap<>());
        entity.setParams(new HashMap<>());
        service.uploadFile(entity, true);
        // The upload runs off the test thread, so the test polls until the finish message arrives.
        TestSupport.waitFor("the failure", () -> !done.isEmpty());
        server.stop(0);
        assertEquals(1, done.get(0).getResultCode());
        assertTrue(file.exists());
    }
}
