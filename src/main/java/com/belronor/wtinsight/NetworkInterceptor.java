/*
 * An OkHttp interceptor. It counts each request by its full URL in an optional map shared with the
 * caller, then passes the request on and logs the method, URL, status code and elapsed
 * milliseconds at debug level.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Debug logging of each HTTP call: its URL, status and time. When a map is given, the calls are
 * also counted per URL.
 */
class NetworkInterceptor implements Interceptor {
    /**
     * Owned by the caller; this class locks on the map itself, so other code touching the map
     * needs the same lock.
     */
    @Nullable private final Map<String, NetUtils.MutableLong> requestCounts;
    @NonNull private final String tag;

    NetworkInterceptor(@Nullable Map<String, NetUtils.MutableLong> requestCounts, @NonNull String tag) {
        this.requestCounts = requestCounts;
        this.tag = tag;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        if (requestCounts != null) {
            // Under the lock the first call for a URL stores 1 and later calls increment the same
            // MutableLong, so concurrent requests lose no counts.
            synchronized (requestCounts) {
                NetUtils.MutableLong count = requestCounts.get(url);
                if (count == null) {
                    requestCounts.put(url, new NetUtils.MutableLong(1));
                } else {
                    count.value++;
                }
            }
        }
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        // An empty tag logs under this class's simple name. Dividing nanoseconds by 1000000 gives
        // whole milliseconds; for example 2500000 ns logs as 2 ms. When proceed throws, nothing is
        // logged.
        ALog.d.tagFmt(tag.isEmpty() ? this : tag, "%s %s -> %d in %d ms", request.method(), url,
                response.code(), (System.nanoTime() - start) / 1000000);
        return response;
    }
}
