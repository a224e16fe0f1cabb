/*
 * Recreates a host Activity in the middle of a tour and checks that the widget comes back on the
 * same page, with the same texts and no new weather requests. The host activity gives the widget
 * id 1 so WidgetHost can find it again after recreation. It calls refresh only on first creation,
 * so any restored page must come from the widget's saved state. Weather requests are counted from
 * the test server's shared log of rewritten URLs.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The tour across a configuration change: the host Activity is recreated mid-tour. */
@RunWith(RobolectricTestRunner.class)
public class WxWtInsightWidgetRestoreTest {
    /** A host that places the widget in onCreate and starts a tour only when it has no saved state. */
    public static class HostActivity extends Activity {
        WxWtInsightWidget widget;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            widget = new WxWtInsightWidget(this);
            // Android saves and restores a view's state only when the view has an id, and
            // WidgetHost also finds the widget by this id.
            widget.setId(1);
            widget.setLocation(TestServer.london());
            widget.setUnits(WxUnit.Metric);
            widget.setLanguage(WxLanguage.ENGLISH_US);
            setContentView(widget);
            if (savedInstanceState == null) {
                widget.refresh();
            }
        }
    }

    private static long weatherRequests() {
        // Paths under /api/ are left out, so only the other requests to the server change the
        // count.
        return TestServer.requests.stream().filter(url -> !url.encodedPath().startsWith("/api/")).count();
    }

    @Test
    public void recreatedMidTourShowsTheSamePageWithTheSameDataAndFetchesNothing() {
        TestServer.start();
        assertEquals("ok", WtInsightSdkTest.initialize(org.robolectric.RuntimeEnvironment.getApplication(), TestServer.API_KEY));
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        WidgetHost host = new WidgetHost(controller);
        TestServer.await(() -> host.page() != null && host.page().itemView.isShown());
        host.tapRight();
        WtInsightItem item = host.page().getItem();
        List<String> texts = WidgetHost.texts(host.page().itemView);
        // The request log is shared across the whole run, so the check compares this count before
        // and after recreation rather than an absolute number.
        long requests = weatherRequests();

        controller.recreate();
        // A new WidgetHost is needed because recreation builds a new Activity and widget, and the
        // old host still points at the destroyed ones.
        WidgetHost restored = new WidgetHost(controller);
        TestServer.await(() -> restored.page() != null && restored.page().itemView.isShown());
        assertEquals(item, restored.page().getItem());
        assertEquals(texts, WidgetHost.texts(restored.page().itemView));
        assertEquals(requests, weatherRequests());
    }
}
