/*
 * Tests SDK initialization and data fetching against the test server. It also holds two helpers
 * that other test classes call. initialize turns the asynchronous listener into a blocking result,
 * and fetch initializes and then runs a data fetcher to completion. Each helper starts the server
 * itself, so callers need no fixture, and start returns at once when the server already runs. Both
 * wait through TestServer.await, which runs the main looper and fails after 20 seconds.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WtInsightSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        TestServer.start();
    }

    /** Initializes with the key and returns "ok" or the failure. */
    static Object initialize(Context context, String key) {
        // Stays null until a listener method fires; the wait below ends on the first non-null
        // value.
        AtomicReference<Object> result = new AtomicReference<>();
        WtInsightSDK.getInstance().initialize(context, key, new WtInsightSDK.InitializationListener() {
            @Override public void onWxWorksInitializationFailed(WxWorksInitializationException error) {
                result.set(error);
            }

            @Override public void onWxWorksInitializationSucceeded() {
                result.set("ok");
            }
        });
        TestServer.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void initializeWithKnownKeySucceeds() {
        assertEquals("ok", initialize(context, TestServer.API_KEY));
        assertTrue(WtInsightSDK.getInstance().isInitialized());
    }

    @Test
    public void emptyKeyThrows() {
        // An empty key must be rejected at once with IllegalArgumentException; fail() is reached
        // only if initialize returns normally.
        try {
            WtInsightSDK.getInstance().initialize(context, "", new WtInsightSDK.InitializationListener() {
                @Override public void onWxWorksInitializationFailed(WxWorksInitializationException error) {}
                @Override public void onWxWorksInitializationSucceeded() {}
            });
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Initializes the SDK and fetches the items' data for the location, without error. */
    static WtInsightDataFetcher fetch(List<WtInsightItem> items, WxLocation location, WxUnit units) {
        TestServer.start();
        assertEquals("ok", initialize(RuntimeEnvironment.getApplication(), TestServer.API_KEY));
        WtInsightDataFetcher fetcher = new WtInsightDataFetcher();
        fetcher.initialize(items, location, WxLanguage.ENGLISH_US, units);
        // The array wrapper lets a null error still mark completion: the wait checks for the
        // array, then the assertion checks that its single element, the error, is null.
        AtomicReference<Throwable[]> done = new AtomicReference<>();
        fetcher.addOnFetchCompletedListener(error -> done.set(new Throwable[] {error}));
        fetcher.fetchData();
        TestServer.await(() -> done.get() != null);
        assertNull(done.get()[0]);
        return fetcher;
    }

    @Test
    public void fetchesCurrentConditionsWithTheProvisionedWeatherKey() {
        WtInsightDataFetcher fetcher = fetch(Collections.singletonList(WtInsightItem.CURRENTS), TestServer.london(),
                WxUnit.Metric);
        Map<Class<? extends BaseWxFetcher<? extends BaseData>>, BaseData> data =
                fetcher.getWtInsightItemData(WtInsightItem.CURRENTS);
        WxCurrentConditions current = (WxCurrentConditions) data.get(WxCurrentFetcher.class);
        assertEquals(WxUnit.Metric, current.getUnit());
        assertEquals(Integer.valueOf(12), current.temperature); // London's current hour in stubs/server/data
        // The fetch must have used the observations path with the weather key
        // stub-weather-key-standard rather than the host API key. The recorded URLs are already
        // rewritten to the local server, so only path and query are compared.
        assertTrue(TestServer.requests.stream().anyMatch(url -> url.encodedPath().equals("/v3/wx/observations/current")
                && "stub-weather-key-standard".equals(url.queryParameter("apiKey"))));
    }
}
