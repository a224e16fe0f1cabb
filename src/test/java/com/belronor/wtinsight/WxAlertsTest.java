/*
 * Round-trips the currents page state through an Android Parcel and checks that the Springfield
 * flood alert and the state as a whole come back equal.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Springfield IL has an active Flood Warning. */
@RunWith(RobolectricTestRunner.class)
public class WxAlertsTest {
    @Test
    public void currentsStateKeepsItsAlertsThroughAParcel() {
        WtInsightDataFetcher fetcher = WtInsightSdkTest.fetch(Collections.singletonList(WtInsightItem.CURRENTS),
                TestServer.springfieldIl(), WxUnit.Imperial);

        WtInsightItemState state = WtInsightItem.CURRENTS.createState(fetcher, 0);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds to the start so the creator reads from the first byte written; otherwise reading
        // would begin at the end of the data.
        parcel.setDataPosition(0);
        WtInsightItemCurrentsState restored = WtInsightItemCurrentsState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("stub-alert-0001-flood-warning", restored.getAlertHeadlines().alerts.get(0).detailKey);
        assertEquals(state, restored);
    }
}
