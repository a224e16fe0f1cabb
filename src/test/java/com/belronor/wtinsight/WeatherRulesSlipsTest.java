package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules run on Springfield IL's fetched weather: rain now, 26 km/h wind now. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesSlipsTest {
    private static final WxLocation SPRINGFIELD_IL =
            new WxLocation("Springfield", "IL", "US", "62701", 39.7990, -89.6440, "America/Chicago");
    private final Context context = RuntimeEnvironment.getApplication();
    private final WtInsightDataFetcher fetcher = new WtInsightDataFetcher();

    @Before
    public void fetch() {
        TestServer.start();
        assertEquals("ok", WtInsightSdkTest.initialize(context, TestServer.API_KEY));
        fetcher.initialize(Arrays.asList(WtInsightItem.CURRENTS, WtInsightItem.HOURLY), SPRINGFIELD_IL,
                WxLanguage.ENGLISH_US, WxUnit.Metric);
        AtomicReference<Throwable[]> done = new AtomicReference<>();
        fetcher.addOnFetchCompletedListener(error -> done.set(new Throwable[] {error}));
        fetcher.fetchData();
        TestServer.await(() -> done.get() != null);
        assertNull(done.get()[0]);
    }

    private List<String> events(String id) {
        return WeatherRules.generateEvents(context, SPRINGFIELD_IL, WxLanguage.ENGLISH_US, WxUnit.Metric,
                fetcher.getFetchers()).stream().filter(e -> e.identifier.equals(id)).map(e -> e.text)
                .collect(Collectors.toList());
    }

    @Test
    public void currentWindGivesTheSingleObservationText() {
        assertEquals(Arrays.asList("Breezy, with winds at 26 km/h."), events("W107"));
    }

    @Test
    public void dailyRainTotalSurvivesAnObservationWithoutSnowAmount() {
        WxCurrentConditions current = (WxCurrentConditions) fetcher.getWtInsightItemData(WtInsightItem.CURRENTS)
                .get(WxCurrentFetcher.class);
        current.snow1Hour = null;
        assertFalse(events("PR016").isEmpty());
    }
}
