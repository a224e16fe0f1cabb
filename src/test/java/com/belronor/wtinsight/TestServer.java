package com.belronor.wtinsight;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.Request;
import stubserver.ReplacementServer;

/**
 * Starts the replacement server in stubs/ once per test JVM and sends the hosts the SDK names to it,
 * through the SDK's public OkHttp builder, as a host app would.
 */
final class TestServer {
    static final String API_KEY = "stub-host-key-standard";
    static final List<String> HOSTS = Arrays.asList("config.media.example", "api.weather.com",
            "b2b-test-data.media.weather.com");
    /** Every request URL that was sent to the server, in order. */
    static final List<HttpUrl> requests = new CopyOnWriteArrayList<>();

    private static final AtomicInteger inFlight = new AtomicInteger();
    private static ReplacementServer server;

    private TestServer() {}

    static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = ReplacementServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int port = server.port();
        NetUtils.getOkHttpBuilder().addInterceptor(chain -> {
            Request request = chain.request();
            if (HOSTS.contains(request.url().host())) {
                HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                requests.add(url);
                request = request.newBuilder().url(url).build();
            }
            inFlight.incrementAndGet();
            try {
                return chain.proceed(request);
            } finally {
                inFlight.decrementAndGet();
            }
        });
    }

    static WxLocation london() {
        return new WxLocation("London", null, "GB", "EC1A", 51.5074, -0.1278, "Europe/London");
    }

    /** Rain, wind and an active Flood Warning. */
    static WxLocation springfieldIl() {
        return new WxLocation("Springfield", "IL", "US", "62701", 39.7990, -89.6440, "America/Chicago");
    }

    /**
     * Runs the main looper until the condition holds, advancing its clock while no request is
     * under way (so that a slow answer does not look like the widget's load timeout); fails after
     * 20 s.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (inFlight.get() > 0) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
