/*
 * Keeps one process-wide OkHttp builder and a client built lazily from it, adds a retry-on-408
 * interceptor that also tallies failed responses and loaded bytes, sets up on-disk HTTP caching
 * plus a Picasso singleton that downloads through the shared client, and reports cache and traffic
 * counters. Static state is guarded by the NetUtils class monitor, shared by the synchronized
 * accessors and the interceptor's counter update. Builder changes such as the cache reach only a
 * client built after them; setOkHttpBuilder drops the stored client to force a rebuild.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.annotation.NonNull;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp related methods.
 */
public class NetUtils {
    private NetUtils() {}

    /**
     * Connect, read and write timeouts all share this 20-second value.
     */
    private static final long TIMEOUT_SECONDS = 20;
    private static final long TIMEOUT_CONNECTION_SECONDS = TIMEOUT_SECONDS;
    private static final long TIMEOUT_READ_SECONDS = TIMEOUT_SECONDS;
    private static final long TIMEOUT_WRITE_SECONDS = TIMEOUT_SECONDS;

    /**
     * Lazily created builder; OKHTTP_CLIENT is the client built from it, or null until the next
     * getOkHttpClient call builds one.
     */
    private static OkHttpClient.Builder OKHTTP_BUILDER;
    private static OkHttpClient OKHTTP_CLIENT;

    public static synchronized void setOkHttpBuilder(OkHttpClient.Builder okHttpBuilder) {
        OKHTTP_BUILDER = okHttpBuilder;
        OKHTTP_CLIENT = null;
    }

    public static synchronized OkHttpClient.Builder getOkHttpBuilder() {
        if (OKHTTP_BUILDER == null) {
            // Default builder: 20-second timeouts and the retry interceptor, with
            // NetworkInterceptor added only in debug builds.
            OKHTTP_BUILDER = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_CONNECTION_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_READ_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_WRITE_SECONDS, TimeUnit.SECONDS)
                    .addInterceptor(new WxRetryInterceptor());

            if (BuildConfig.DEBUG) {
                OKHTTP_BUILDER.addInterceptor(new NetworkInterceptor(null, ""));
            }

            // Drops any stored client so the next getOkHttpClient builds from this new builder.
            OKHTTP_CLIENT = null;
        }

        return OKHTTP_BUILDER;
    }

    /**
     * Replaces the client without touching the builder; getOkHttpClient then returns this one
     * until a builder reset clears it.
     */
    static synchronized void setOkHttpClient(OkHttpClient okHttpClient) {
        OKHTTP_CLIENT = okHttpClient;
    }

    static synchronized OkHttpClient getOkHttpClient() {
        // Builds and stores a client on the first call; later calls return the stored one.
        return (OKHTTP_CLIENT == null) ? OKHTTP_CLIENT = getOkHttpBuilder().build() : OKHTTP_CLIENT;
    }

    /** Retries requests that fail with HTTP request timeout. */
    private static class WxRetryInterceptor implements Interceptor {
        static final int HTTP_REQUEST_TIMEOUT = 408;

        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);

            // Updated under the NetUtils class lock shared with the synchronized static methods,
            // and only for the first attempt, not the retries. A non-2xx response adds one error,
            // while a success adds its body length only when known, since contentLength is -1 when
            // unknown.
            synchronized (NetUtils.class) {
                if (!response.isSuccessful()) {
                    errorCallCnt++;
                } else if (response.body().contentLength() >= 0) {
                    loadReadSize += response.body().contentLength();
                }
            }

            int cnt = 0;
            // Retries only 408 responses, at most twice after the first attempt, waiting 2 seconds
            // before each: a server answering 408 three times gets three calls and the third 408
            // is returned.
            while (!response.isSuccessful() && response.code() == HTTP_REQUEST_TIMEOUT && cnt < 2) {
                cnt++;

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and the retry goes ahead at once.
                    ALog.e.tagMsg(this, e);
                }

                // The previous response is closed before proceeding again so its connection is
                // released.
                response.close();
                response = chain.proceed(request);
            }

            return response;
        }
    }

    /** Per URL request counters. */
    private static final Map<String, MutableLong> urlRequestCnt = new HashMap<>();

    private static final boolean DEBUG_SAVE_URLS = false;

    /**
     * Returns the live map itself, so callers read and change the same counters.
     */
    static Map<String, MutableLong>getUrlRequestCnt() {
        return urlRequestCnt;
    }

    private static long loadReadSize;
    private static long errorCallCnt;

    /**
     * Selects which counter getHttpCnt returns.
     */
    public enum HttpValues {
        LOAD_CALL,
        LOAD_NET,
        LOAD_CACHE,
        LOAD_ERRORS,
        LOAD_SIZE
    }

    /**
     * Mutable long holder, letting a counter stored in a map be bumped in place without putting it
     * again.
     */
    public static class MutableLong {
        public long value;
        public MutableLong(long initial) {
            this.value = initial;
        }
    }

    @NonNull
    static <T> T getServiceSafe(Context context, String service) {
        // Unchecked cast to the caller's type; requireNonNull throws NullPointerException if the
        // service is unavailable.
        return Objects.requireNonNull((T) context.getSystemService(service));
    }

    static boolean cacheEnabled;

    static void enableHttpCaching(Context context) {
        if (cacheEnabled) {
            return;
        }

        // Set before the work, so a call that fails part way is not repeated by later calls.
        cacheEnabled = true;

        try {
            final File cacheBaseDir = context.getCacheDir();
            final File httpCacheDir = new File(cacheBaseDir, "http");

            httpCacheDir.mkdirs();

            final StorageManager storageManager = getServiceSafe(context, Context.STORAGE_SERVICE);
            final UUID storageUuid = storageManager.getUuidForPath(Environment.getDataDirectory());

            // Starts from the cache quota the system grants this app on the data volume.
            long httpCacheSize = storageManager.getCacheQuotaBytes(storageUuid);

            if (httpCacheSize <= 0) {
                final long deviceFree = httpCacheDir.getFreeSpace();
                final long deviceTotal = httpCacheDir.getTotalSpace();

                ALog.d.tagMsg("HTTP Cache", " device free=", deviceFree,
                        " total=", deviceTotal, " path=", httpCacheDir.getAbsoluteFile());

                // With a quota of zero or less the right side is at most zero, so any free space
                // passes and the size becomes a thousandth of it: 20,000,000,000 free bytes give
                // 20,000,000, while 5,000,000,000 give 5,000,000, below the 10 MiB required
                // further down.
                if (deviceFree > 1000L * httpCacheSize) {
                    httpCacheSize = deviceFree / 1000L;
                }
            }

            if (httpCacheSize <= 0) {
                // Fallback of 10 MiB (10,485,760 bytes) when no positive size was found.
                httpCacheSize = 10 * 1024 * 1024;
            }

            // Installs both the platform HttpResponseCache, used by HttpURLConnection, and an
            // OkHttp Cache on the shared builder, over the same directory and size; neither is
            // installed below 10 MiB or if the directory does not exist.
            if (httpCacheSize >= 10 * 1024 * 1024 && httpCacheDir.exists()) {
                ALog.i.tagMsg("HTTP Cache", "HTTP cache size=", httpCacheSize);
                HttpResponseCache.install(httpCacheDir, httpCacheSize);

                final Cache cache = new Cache(httpCacheDir, httpCacheSize);
                NetUtils.getOkHttpBuilder().cache(cache);
            }

            // Picasso loads images through the shared OkHttp client, which carries the cache only
            // if it had not been built before this point.
            final Picasso picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(NetUtils.getOkHttpClient()))
                    .build();

            picasso.setLoggingEnabled(AppLog.LOG_PICASSO.isLogSys());
            // setSingletonInstance throws IllegalStateException if a Picasso singleton already
            // exists; the catch below logs that like any other failure.
            Picasso.setSingletonInstance(picasso);
        } catch (Exception e) {
            ALog.e.msg("HTTP response cache failed:", e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    static long getHttpCnt(HttpValues what) {
        // Call, network and hit counts come from the current client's OkHttp cache and are 0 when
        // it has none; errors and size come from the interceptor's tallies.
        switch (what) {
            case LOAD_CALL:
                return NetUtils.getOkHttpClient().cache() == null ? 0 :
                        NetUtils.getOkHttpClient().cache().requestCount();
            case LOAD_NET:
                return NetUtils.getOkHttpClient().cache() == null ? 0 :
                        NetUtils.getOkHttpClient().cache().networkCount();
            case LOAD_CACHE:
                return NetUtils.getOkHttpClient().cache() == null ? 0 :
                        NetUtils.getOkHttpClient().cache().hitCount();
            case LOAD_ERRORS:
                return errorCallCnt;
            case LOAD_SIZE:
                return loadReadSize;
        }

        // Returned only when no case above matched.
        return -1L;
    }
}
