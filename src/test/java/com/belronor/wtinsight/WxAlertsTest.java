package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Springfield IL has an active Flood Warning. */
@RunWith(RobolectricTestRunner.class)
public class WxAlertsTest {
    private static final WxLocation SPRINGFIELD_IL =
            new WxLocation("Springfield", "IL", "US", "62701", 39.7990, -89.6440, "America/Chicago");

    @Test
    public void currentsStateKeepsItsAlertsThroughAParcel() {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.start();
        assertEquals("ok", WtInsightSdkTest.initialize(context, TestServer.API_KEY));
        WtInsightDataFetcher fetcher = new WtInsightDataFetcher();
        fetcher.initialize(Collections.singletonList(WtInsightItem.CURRENTS), SPRINGFIELD_IL, WxLanguage.ENGLISH_US,
                WxUnit.Imperial);
        AtomicReference<Throwable[]> done = new AtomicReference<>();
        fetcher.addOnFetchCompletedListener(error -> done.set(new Throwable[] {error}));
        fetcher.fetchData();
        TestServer.await(() -> done.get() != null);
        assertNull(done.get()[0]);

        WtInsightItemState state = WtInsightItem.CURRENTS.createState(fetcher, 0);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WtInsightItemCurrentsState restored = WtInsightItemCurrentsState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("stub-alert-0001-flood-warning", restored.getAlertHeadlines().alerts.get(0).detailKey);
        assertEquals(state, restored);
    }
}
