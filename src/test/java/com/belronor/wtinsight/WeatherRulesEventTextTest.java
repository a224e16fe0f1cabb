/*
 * Checks the text of weather events that WeatherRules derives from data fetched through the test
 * server. Before each test a fetch of current conditions and hourly data for Springfield in metric
 * units completes, and each test then filters the generated events by identifier. Two tests
 * overwrite the fetched current conditions' one-hour snow amount in place before generating, so
 * the rules read the changed value from the same fetchers.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules run on Springfield IL's fetched weather: rain now, 26 km/h wind now. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesEventTextTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WtInsightDataFetcher fetcher;

    @Before
    public void fetch() {
        fetcher = WtInsightSdkTest.fetch(Arrays.asList(WtInsightItem.CURRENTS, WtInsightItem.HOURLY),
                TestServer.springfieldIl(), WxUnit.Metric);
    }

    /**
     * Regenerates every event from the fetcher's data on each call and keeps only the texts whose
     * identifier matches, in generated order; an empty list means the rule produced nothing.
     */
    private List<String> events(String id) {
        return WeatherRules.generateEvents(context, TestServer.springfieldIl(), WxLanguage.ENGLISH_US, WxUnit.Metric,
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
        // A missing snow amount must not stop the rain total event from being produced.
        current.snow1Hour = null;
        assertFalse(events("PR016").isEmpty());
    }

    @Test
    public void heavySnowNowGivesTheHourlyRateText() {
        WxCurrentConditions current = (WxCurrentConditions) fetcher.getWtInsightItemData(WtInsightItem.CURRENTS)
                .get(WxCurrentFetcher.class);
        current.snow1Hour = 3f;
        assertEquals(Arrays.asList("Heavy snow, 3.0 cm per hour."), events("PR201"));
    }
}
