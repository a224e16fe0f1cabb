/*
 * Plays a whole tour in London with metric units as a host app would: the intro, page contents,
 * edge taps with the progress strip, the outro, the close button, refresh, load timeout and load
 * failure. Each tour test builds a WidgetHost, which initializes the SDK, adds the widget to an
 * Activity and calls refresh. Most tests then wait for the started callback before tapping.
 * Assertions read the delegate's recorded calls and analytic events, and the texts of views.
 * Expected hour and day labels are computed from the current time in the London zone.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tour as a host app plays it, in London with metric units. */
@RunWith(RobolectricTestRunner.class)
public class WxWtInsightWidgetTest {
    private static final DateTimeZone LONDON = DateTimeZone.forID("Europe/London");

    /**
     * Looks the id up by name so a loop can build numbered row ids. Hidden texts are included
     * because a highlighted field's copy may cover the original.
     */
    private static List<String> row(View page, String idName) {
        int id = page.getResources().getIdentifier(idName, "id", page.getContext().getPackageName());
        return WidgetHost.texts(page.findViewById(id), true);
    }

    @Test
    public void aContextWithNoDisplayCountsAsNotSmall() {
        // A plain application context is passed here, and the test expects it to count as not
        // small.
        assertFalse(Extensions.isSmallDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void introShowsThenCurrentsPageShowsTheCurrentWeather() {
        WidgetHost host = new WidgetHost(TestServer.london(), WxUnit.Metric);
        View intro = host.widget.findViewById(R.id.wt_insight_intro_outro_holder);
        // The intro is read right after construction, before waiting for the start, while it still
        // shows the loading text and the location as name and country.
        assertTrue(WidgetHost.texts(intro).toString(), WidgetHost.texts(intro).contains("Loading weather data…"));
        assertTrue(WidgetHost.texts(intro).contains("London, GB"));

        host.awaitStarted();
        assertEquals(WtInsightItem.CURRENTS, host.page().getItem());
        List<String> texts = WidgetHost.texts(host.page().itemView);
        assertTrue(texts.toString(), texts.contains("12°") && texts.contains("Mostly Cloudy"));
    }

    @Test
    public void pagesBindTheirData() {
        WidgetHost host = new WidgetHost(TestServer.london(), WxUnit.Metric);
        host.awaitStarted();
        DateTime now = DateTime.now(LONDON);
        List<WtInsightItem> checked = new ArrayList<>();
        // The order of the pages follows the day of the week.
        for (int i = 0; i < 5; i++, host.tapRight()) {
            View page = host.page().itemView;
            checked.add(host.page().getItem());
            switch (host.page().getItem()) {
                case HOURLY:
                    for (int hour = 1; hour <= 5; hour++) {
                        // Pattern ha gives the hour with its AM/PM marker, such as 3PM, for each
                        // of the five hours after now.
                        String label = DateTimeFormat.forPattern("ha").print(now.plusHours(hour));
                        assertTrue(row(page, "wt_insight_hourly_item_hour" + hour + "_row").contains(label));
                    }
                    break;
                case DAY_PARTS:
                    for (int part = 1; part <= 4; part++) {
                        assertTrue(row(page, "wt_insight_day_parts_day_part" + part).stream().anyMatch(text -> text.endsWith("°")));
                    }
                    break;
                case SEVEN_DAY:
                    for (int day = 1; day <= 7; day++) {
                        DateTime date = now.plusDays(day);
                        List<String> texts = row(page, "wt_insight_daily_item_grid_day" + day + "_row");
                        // Each of the seven days ahead must show its short US English weekday name
                        // and its month/day date without leading zeros.
                        assertTrue(texts.toString(), texts.contains(DateTimeFormat.forPattern("EEE").withLocale(Locale.US).print(date))
                                && texts.contains(DateTimeFormat.forPattern("M/d").print(date)));
                    }
                    break;
                case WEEKEND:
                    // From Saturday 22:00 only Sunday is shown.
                    List<String> days = new ArrayList<>(WidgetHost.texts(page.findViewById(R.id.wt_insight_weekend_item_day1), true));
                    // The second day is read only when shown, which covers the case where only
                    // Sunday remains.
                    if (page.findViewById(R.id.wt_insight_weekend_item_day2).isShown()) {
                        days.addAll(WidgetHost.texts(page.findViewById(R.id.wt_insight_weekend_item_day2), true));
                    }
                    assertTrue(days.toString(), days.contains("Sunday") && !days.contains("Monday") && !days.contains("Friday"));
                    View chart = page.findViewById(R.id.wt_insight_weekend_item_day_temp_chart);
                    assertTrue(chart.isShown() && chart.getHeight() > 0);
                    break;
                default:
            }
        }
        assertTrue(checked.toString(), checked.containsAll(java.util.Arrays.asList(WtInsightItem.HOURLY,
                WtInsightItem.DAY_PARTS, WtInsightItem.SEVEN_DAY, WtInsightItem.WEEKEND)));
    }

    @Test
    public void edgeTapsPageForwardAndBackAndTheProgressBarsFollow() {
        WidgetHost host = new WidgetHost(TestServer.london(), WxUnit.Metric);
        host.awaitStarted();
        host.tapRight();
        assertEquals(WtInsightItem.HOURLY, host.page().getItem());
        // The strip is read child by child, so this list follows the order of its laid-out
        // progress bars.
        assertEquals("[100, 100, 0, 0, 0]", progress(host).toString());

        host.tapLeft();
        assertEquals(WtInsightItem.CURRENTS, host.page().getItem());
        assertEquals("[100, 0, 0, 0, 0]", progress(host).toString());
    }

    private static List<Integer> progress(WidgetHost host) {
        RecyclerView strip = host.widget.findViewById(R.id.wt_insight_progress);
        List<Integer> progress = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            progress.add(((ProgressBar) ((ViewGroup) strip.getChildAt(i)).findViewById(R.id.wt_insight_item_progress)).getProgress());
        }
        return progress;
    }

    @Test
    public void afterTheLastPageTheOutroShowsTheHostViewsAndTheTourFinishes() {
        WidgetHost host = new WidgetHost(TestServer.london(), WxUnit.Metric);
        host.awaitStarted();
        // Five forward taps, one per strip bar, move past the last page into the outro.
        for (int i = 0; i < 5; i++) {
            host.tapRight();
        }
        assertTrue(WidgetHost.texts(host.widget.findViewById(R.id.wt_insight_intro_outro_holder)).contains("Host outro"));
        TestServer.await(() -> host.calls.contains("finished"));
        assertNull(host.finishError);
        assertTrue(host.calls.toString(), host.calls.contains("event finish"));
        WtAnalyticEvent finish = host.events.get(host.events.size() - 1);
        // Sorting the keys through a TreeSet makes the comparison independent of the map's own
        // order.
        assertEquals("[Events, InitializationTime, Path, PercentViewed, TappableEvents, TappedEvents, TimeSpent]",
                new java.util.TreeSet<>(finish.parameters.keySet()).toString());
        assertEquals("100", finish.parameters.get("PercentViewed"));
        // The path must begin with the entry for the currents page.
        assertTrue(finish.parameters.get("Path"), finish.parameters.get("Path").startsWith("|F:CURRENTS:"));
    }

    @Test
    public void closeButtonEndsTheTour() {
        WidgetHost host = new WidgetHost(TestServer.london(), WxUnit.Metric);
        host.awaitStarted();
        host.tap(host.widget.findViewById(R.id.close_wt_insight_btn));
        // Closing records exactly these three calls in this order, with no item-finished call.
        assertEquals("[started, finished, event finish]", host.calls.toString());
        assertNull(host.finishError);
    }

    @Test
    public void refreshAfterPagingForwardStartsTheTourAgain() {
        WidgetHost host = new WidgetHost(TestServer.london(), WxUnit.Metric);
        host.awaitStarted();
        host.tapRight();
        host.widget.refresh();
        // lastIndexOf above 0 means a second started call was recorded after the first one at
        // index 0.
        TestServer.await(() -> host.calls.lastIndexOf("started") > 0);
        assertEquals(WtInsightItem.CURRENTS, host.page().getItem());
    }

    @Test
    public void aSecondTourReportsOnlyItsOwnPathAndPages() {
        WidgetHost host = new WidgetHost(TestServer.london(), WxUnit.Metric);
        host.awaitStarted();
        host.tapRight();
        host.tapLeft();
        host.widget.refresh();
        TestServer.await(() -> host.calls.lastIndexOf("started") > 0);
        host.tap(host.widget.findViewById(R.id.close_wt_insight_btn));
        WtAnalyticEvent finish = host.events.get(host.events.size() - 1);
        // The empty path and 20 percent, one page of five, show that the first tour's paging was
        // not carried into the second tour's report.
        assertEquals("", finish.parameters.get("Path"));
        assertEquals("20", finish.parameters.get("PercentViewed"));
    }

    @Test
    public void aDetachedWidgetReportsNoLoadTimeout() {
        WidgetHost host = new WidgetHost(TestServer.london(), WxUnit.Metric);
        ((ViewGroup) host.widget.getParent()).removeView(host.widget);
        WidgetHost.pause(40000);
        assertEquals("[]", host.calls.toString());
    }

    @Test
    public void aFailedLoadShowsTheFailureScreenWhoseOkEndsTheTour() {
        // The test expects this location to make the load fail.
        WidgetHost host = new WidgetHost(new WxLocation("Nowhere", null, "XX", null, 0, 0, "UTC"), WxUnit.Metric);
        TestServer.await(() -> host.calls.contains("finished"));
        assertTrue(host.finishError != null);
        View intro = host.widget.findViewById(R.id.wt_insight_intro_outro_holder);
        assertTrue(WidgetHost.texts(intro).toString(), WidgetHost.texts(intro).contains("Weather data could not be loaded. Please try again later."));

        host.tap(intro.findViewById(R.id.wt_insight_intro_ok_btn));
        // The failure reports finished with an error. The OK button then reports finished a second
        // time with a null error, which overwrites the stored one.
        assertEquals("[finished, finished]", host.calls.toString());
        assertNull(host.finishError);
    }
}
