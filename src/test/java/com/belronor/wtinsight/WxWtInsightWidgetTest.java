package com.belronor.wtinsight;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WxWtInsightWidgetTest {
    @Test
    public void tourStarts() {
        WidgetHost host = new WidgetHost(TestServer.london(), WxUnit.Metric);
        TestServer.await(() -> host.calls.contains("started") || host.calls.contains("finished"));
        System.out.println("CALLS " + host.calls + " " + host.finishError);
        assertTrue(host.calls.contains("started"));
    }
}
