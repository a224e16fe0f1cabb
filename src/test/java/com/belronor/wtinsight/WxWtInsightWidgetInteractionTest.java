/*
 * Drives the widget for Springfield through taps and looper time to test the weather events
 * callout, the animated alert bar with its details panel, and the ad slot. Each test builds its
 * own WidgetHost, waits for the tour to start, and finds views by resource id on the shown page or
 * on the widget. The alert bar checks tell which of its two bars is at rest from their horizontal
 * translation. The ad checks depend on an SDK-wide setting that one test turns off and restores.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Callouts, alerts and the ad, in Springfield IL, where rain, a Flood Warning and a Wind Advisory are on. */
@RunWith(RobolectricTestRunner.class)
public class WxWtInsightWidgetInteractionTest {
    /**
     * Depth-first search in child order: returns the view itself, or the first descendant that is
     * an instance of type, or null when there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tapOnAHighlightedFieldShowsTheWeatherEventsCallout() {
        WidgetHost host = new WidgetHost(TestServer.springfieldIl(), WxUnit.Imperial);
        host.awaitStarted();
        View page = host.goTo(WtInsightItem.HOURLY).itemView;
        View overlay = page.findViewById(R.id.wt_insight_item_content_highlighting_overlay);
        // Before the tap the overlay must not yet show any text equal to one of the widget's
        // weather events.
        assertFalse(WidgetHost.texts(overlay).stream().anyMatch(text -> isEventText(host, text)));

        host.tap(overlay.findViewById(R.id.wt_insight_item_highlighting_overlay_item_content_holder));
        assertTrue(WidgetHost.texts(overlay).stream().anyMatch(text -> isEventText(host, text)));
    }

    /**
     * Compares whole strings, so a text counts only when it equals an event's text exactly.
     */
    private static boolean isEventText(WidgetHost host, String text) {
        return host.widget.getWeatherEvents().stream().anyMatch(event -> event.text.equals(text));
    }

    @Test
    public void alertBarCountsTheAlertsSlidesToTheNextAndItsDetailsListThemAll() {
        WidgetHost host = new WidgetHost(TestServer.springfieldIl(), WxUnit.Imperial);
        host.awaitStarted();
        View alertBar = host.page().itemView.findViewById(R.id.wt_insight_animated_alert_bar);
        TextView counter = alertBar.findViewById(R.id.wt_insight_animated_alert_bar_counter_text);
        assertEquals("1 of 2", counter.getText().toString());
        assertEquals("Flood Warning", shownAlert(alertBar));

        // Waits for the bar's own slide to the second alert. While no request is in flight, await
        // advances the looper clock by 100 ms per step, so the slide comes without a real wait.
        TestServer.await(() -> "Wind Advisory".equals(shownAlert(alertBar)));
        assertEquals("2 of 2", counter.getText().toString());

        host.tap(alertBar);
        View details = host.widget.findViewById(R.id.wt_insight_alert_bar_details);
        assertTrue(details.isShown());
        ViewGroup list = details.findViewById(R.id.alertBarList);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            listed.add(((WtInsightAlertBarView) list.getChildAt(i)).getTitleText().getText().toString());
        }
        assertEquals(Arrays.asList("Flood Warning", "Wind Advisory"), listed);
        List<String> texts = WidgetHost.texts(details.findViewById(R.id.alertDetailsText));
        assertTrue(texts.toString(), texts.get(0).startsWith("Issued by") && texts.get(0).contains("WIND ADVISORY"));

        host.tap(details.findViewById(R.id.closeButton));
        assertFalse(details.isShown());
    }

    @Test
    public void alertBarRestartedWithinASecondRunsOneSlideChain() {
        WidgetHost host = new WidgetHost(TestServer.springfieldIl(), WxUnit.Imperial);
        host.awaitStarted();
        WtInsightAnimatedAlertBarView alertBar = host.page().itemView.findViewById(R.id.wt_insight_animated_alert_bar);
        // Stops the chain and lets more than a second pass. Then it rewinds to the first alert and
        // starts, stops and starts again with no looper time between. After another 1100 ms the
        // bar must still rest on the first alert, which it would not if the two starts had run two
        // slide chains.
        alertBar.stopAnimation();
        WidgetHost.pause(1100);
        alertBar.moveToFirst();
        alertBar.startAnimation();
        alertBar.stopAnimation();
        alertBar.startAnimation();
        WidgetHost.pause(1100);
        assertEquals("Flood Warning", shownAlert(alertBar));
    }

    /** The title of the alert bar's bar that is in place, not sliding. */
    private static String shownAlert(View alertBar) {
        // Checks the front bar first; returns null while both bars are away from zero translation,
        // as during a slide.
        for (int id : new int[]{R.id.wt_insight_animated_alert_bar_front_view, R.id.wt_insight_animated_alert_bar_back_view}) {
            WtInsightAlertBarView bar = alertBar.findViewById(id);
            if (bar.getTranslationX() == 0) {
                return bar.getTitleText().getText().toString();
            }
        }
        return null;
    }

    @Test
    public void afterTheFirstForwardPageTheAdShowsUnderAPageItFits() {
        WidgetHost host = new WidgetHost(TestServer.springfieldIl(), WxUnit.Imperial);
        host.awaitStarted();
        View ad = host.widget.findViewById(R.id.wt_insight_ad);
        // The ad stays hidden on the first page and appears only after a forward page.
        assertFalse(ad.isShown());

        host.tapRight();
        assertTrue(host.page().canFitAd());
        AdManagerAdView banner = (AdManagerAdView) find(ad, AdManagerAdView.class);
        assertTrue(banner.isShown());
        // 320 dp converted to pixels with the display density and rounded; at density 1.5 this
        // gives 480.
        assertEquals(Math.round(320 * ad.getResources().getDisplayMetrics().density), banner.getWidth());
        int[] adLocation = new int[2];
        banner.getLocationOnScreen(adLocation);
        // The banner's top on screen must lie at or below the top of the widget's ad holder
        // rectangle.
        assertTrue(adLocation[1] >= host.widget.getAdHolderRect().top);
    }

    @Test
    public void theHostCanTurnAdsOff() {
        WidgetHost host = new WidgetHost(TestServer.springfieldIl(), WxUnit.Imperial);
        // Turned off after construction but before the tour starts. The finally block restores it
        // because the setting lives on the SDK singleton and would carry over to later tests in
        // the same JVM.
        WtInsightSDK.getInstance().setShowAds(false);
        try {
            host.awaitStarted();
            host.tapRight();
            assertTrue(host.page().canFitAd());
            View banner = find(host.widget.findViewById(R.id.wt_insight_ad), AdManagerAdView.class);
            // Passes whether the banner was never created or exists but is not shown.
            assertTrue(banner == null || !banner.isShown());
        } finally {
            WtInsightSDK.getInstance().setShowAds(true);
        }
    }
}
