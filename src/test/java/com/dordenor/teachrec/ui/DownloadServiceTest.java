/*
 * Tests DownloadService against the ApiServer and against a raw socket. The service reports
 * through the listener given to setHandlerMessageListener: progress reports first, then a
 * STATUS_FINISH report with the result code and the saved file's path, or a report with result
 * code 1 on failure. The first test uploads a file, downloads it back, then asks for a URL that
 * does not exist. The second serves a response by hand to a destination whose folder is missing.
 */
package com.dordenor.teachrec.ui;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.entity.res.DownloadResultEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static ApiServer sApi;

    @BeforeClass
    public static void startApi() throws Exception {
        sApi = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    @Test
    public void downloadReportsProgressAndPathOrTheError() throws Exception {
        TestSupport.login("dan@school.org", "pw");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.pdf");
        byte[] data = new byte[5000];
        // A non-zero last byte, so the byte comparison below would catch a truncated file.
        data[4999] = 9;
        Files.write(file.toPath(), data);
        // The upload's answer carries the file's download URL in its message.
        String url = TestSupport.upload(Constants.URL.UPLOAD_FILE, file).getMessage();

        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        final List<DownloadResultEntity> reports = new ArrayList<>();
        service.setHandlerMessageListener(reports::add);
        service.downloadFile(url);
        // Waits for the last report to be the finishing one, since progress reports come first.
        TestSupport.waitFor("download", () -> !reports.isEmpty()
                && reports.get(reports.size() - 1).getStatus() == DownloadService.STATUS_FINISH);
        DownloadResultEntity last = reports.remove(reports.size() - 1);
        assertEquals(0, last.getResultCode());
        assertArrayEquals(data, Files.readAllBytes(new File(last.getFilePath()).toPath()));
        // With the finish report removed, at least one progress report is left, the last at 100
        // percent and the first below it.
        assertTrue(reports.size() > 1);
        assertEquals(100, reports.get(reports.size() - 1).getPercent());
        assertTrue(reports.get(0).getPercent() < 100);

        reports.clear();
        // A URL the server does not serve ends in result code 1 with the download_file_fail text.
        service.downloadFile(url + ".missing");
        TestSupport.waitFor("failure", () -> !reports.isEmpty());
        assertEquals(1, reports.get(0).getResultCode());
        assertEquals(service.getString(R.string.download_file_fail), reports.get(0).getMessage());
    }

    @Test
    public void aDownloadThatCannotBeSavedReleasesTheConnection() throws Exception {
        // Backlog of 1; the test answers the only connection itself so it can see when the app
        // lets it go.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            final List<DownloadResultEntity> reports = new ArrayList<>();
            service.setHandlerMessageListener(reports::add);
            // The storage fails: the file's folder is not there.
            File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone/notes.pdf");
            // The two-argument downloadFile names the destination file.
            service.downloadFile("http://127.0.0.1:" + server.getLocalPort() + "/notes.pdf", dest.getPath());
            try (Socket client = server.accept()) {
                // A complete 200 response with a four-byte body.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\ndata".getBytes(StandardCharsets.US_ASCII));
                // Limits each read to 10 seconds, so the loop below fails with a timeout instead
                // of hanging if the connection is never released.
                client.setSoTimeout(10000);
                InputStream in = client.getInputStream();
                // Reads the request, then the end of the stream once the app lets the connection go.
                while (in.read() >= 0) {
                }
            }
            // The failed save is reported with result code 1.
            TestSupport.waitFor("the failure", () -> !reports.isEmpty());
            assertEquals(1, reports.get(0).getResultCode());
        }
    }
}
