/*
 * Checks the three location lookups of WxLocation, by city, by name and by airport code, against
 * the test server, with the SDK initialized before each test. The search helper turns each
 * asynchronous lookup into a returned list: it passes a listener that asserts no error and stores
 * the locations.
 */
package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WxLocationSearchTest {
    @Before
    public void initialize() {
        TestServer.start();
        assertEquals("ok", WtInsightSdkTest.initialize(RuntimeEnvironment.getApplication(), TestServer.API_KEY));
    }

    /**
     * The Consumer receives the listener and starts one lookup with it. The wait ends when any
     * non-null list arrives, including an empty one, and the no-match test relies on that.
     */
    private static List<WxLocation> search(Consumer<WxLocation.WxLocationCompletionListener> call) {
        AtomicReference<List<WxLocation>> found = new AtomicReference<>();
        call.accept((locations, throwable) -> {
            // Runs inside the callback, so this failure is thrown from wherever the listener is
            // called, not from the test body.
            assertNull(throwable);
            found.set(locations);
        });
        TestServer.await(() -> found.get() != null);
        return found.get();
    }

    @Test
    public void nameMatchingTwoPlacesGivesBoth() {
        List<WxLocation> found = search(listener -> WxLocation.locationsForCity("Springfield", WxLanguage.ENGLISH_US, listener));
        // Sorting the admin codes keeps the check independent of result order.
        assertEquals("[IL, MA]", found.stream().map(WxLocation::getAdminDistrictCode).sorted()
                .collect(Collectors.toList()).toString());
        assertTrue(found.stream().allMatch(location -> location.getLocationName().startsWith("Springfield")));
    }

    @Test
    public void nameWithNoMatchGivesNone() {
        assertTrue(search(listener -> WxLocation.locationsForName("Atlantis", WxLanguage.ENGLISH_US, listener)).isEmpty());
    }

    @Test
    public void pointLookupByAirportCodeGivesThePlace() {
        List<WxLocation> found = search(listener -> WxLocation.locationsForIataCode("CEF", WxLanguage.ENGLISH_US, listener));
        assertEquals(1, found.size());
        assertEquals("MA", found.get(0).getAdminDistrictCode());
        assertEquals("America/New_York", found.get(0).getZone().getID());
    }
}
