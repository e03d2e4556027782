/*
 * Runs AbsRequest.httpPost against a local HttpServer that answers every request with the body the
 * test set last, and records which callback fired and with what code and message. post sets the
 * body, sends one request and blocks until the callback has run. The test then walks through the
 * result codes and, after stopping the server, checks a failed connection.
 */
package com.dordenor.teachrec.net.http;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AbsRequestTest {
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String mBody;
    private String mUrl;

    /** What reached the callback ("ok" or "code:message") when the server answers the body. */
    private String post(String body) {
        mBody = body;
        AtomicReference<String> got = new AtomicReference<>();
        new AbsRequest<ResultEntity>() {
            @Override
            protected HttpCallback<ResultEntity> getCallback() {
                return new HttpCallback<ResultEntity>() {
                    @Override
                    public void onSuccess(ResultEntity res) {
                        got.set("ok");
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        got.set(errCode + ":" + msg);
                    }
                };
            }

            @Override
            protected String getUrl() {
                return mUrl;
            }

            @Override
            protected boolean needLogin() {
                return true;
            }
        }.httpPost();
        TestSupport.waitFor(body, () -> got.get() != null);
        return got.get();
    }

    @Test
    public void resultCodesReachTheCallback() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for mUrl below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] data = mBody.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        mUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
        String connectErr = RuntimeEnvironment.getApplication().getString(R.string.connect_err);
        // Code 0 goes to onSuccess; codes 1 and 2 pass the server's message through.
        assertEquals("ok", post("{\"resultCode\":0,\"message\":\"fine\"}"));
        assertEquals("1:Name taken", post("{\"resultCode\":1,\"message\":\"Name taken\"}"));
        // An empty message is replaced by the connect_err string.
        assertEquals("1:" + connectErr, post("{\"resultCode\":1,\"message\":\"\"}"));
        assertEquals("2:Please log in", post("{\"resultCode\":2,\"message\":\"Please log in\"}"));
        // Code -1 reports connect_err and ignores the server's message.
        assertEquals("-1:" + connectErr, post("{\"resultCode\":-1,\"message\":\"boom\"}"));
        // An unknown code (7) is reported as code 3 with the unknown_error text.
        assertEquals("3:" + RuntimeEnvironment.getApplication().getString(R.string.unknown_error),
                post("{\"resultCode\":7,\"extra\":true}"));
        server.stop(0);
        // With the server down the connection fails, and that also comes back as -1 with
        // connect_err.
        assertEquals("-1:" + connectErr, post("{}"));
    }
}
