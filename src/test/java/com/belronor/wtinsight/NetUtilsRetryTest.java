/*
 * Checks that the shared OkHttp client from NetUtils gets past repeated 408 responses. A local
 * server answers 408 to the first two calls and 200 to the third. The test expects the final 200
 * with its body, after exactly three calls.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsRetryTest {
    @Test
    public void requestTimeoutIsRetriedUntilItSucceeds() throws Exception {
        // OkHttp itself repeats a single 408 once, so the SDK's own retry is reached by a second 408.
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which the URL reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "done".getBytes(StandardCharsets.UTF_8);
            // calls counts every request: calls 1 and 2 get 408, and call 3 gets 200, each with
            // the same body.
            exchange.sendResponseHeaders(calls.incrementAndGet() < 3 ? 408 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try (Response response = NetUtils.getOkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/").build()).execute()) {
            assertEquals(200, response.code());
            assertEquals("done", response.body().string());
            assertEquals(3, calls.get());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
