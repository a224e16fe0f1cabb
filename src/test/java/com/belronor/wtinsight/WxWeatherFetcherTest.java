/*
 * Fetches one hour's weather the way a host app would: a WxWeatherFetcher asks for two hours after
 * the current hour in London, and the test checks the delivered sample's temperature.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WxWeatherFetcherTest {
    @Test
    public void hostFetchForAnHourAheadDeliversItsSample() {
        TestServer.start();
        assertEquals("ok", WtInsightSdkTest.initialize(RuntimeEnvironment.getApplication(), TestServer.API_KEY));
        WxWeatherFetcher fetcher = new WxWeatherFetcher(WxTime.hourFromCurrentHour(2), TestServer.london(), WxUnit.Metric,
                WxLanguage.ENGLISH_US);
        AtomicReference<Object[]> result = new AtomicReference<>();
        // Data and error are stored together in one array, so one non-null check detects
        // completion whether or not an error came.
        fetcher.addFetchListener((f, data, error) -> result.set(new Object[] {data, error}));
        fetcher.fetch();
        TestServer.await(() -> result.get() != null);

        assertNull(result.get()[1]);
        WxWeatherSamples samples = (WxWeatherSamples) result.get()[0];
        assertEquals(13, samples.first(null).temperature.intValue()); // London's temperature 2 hours ahead
    }
}
