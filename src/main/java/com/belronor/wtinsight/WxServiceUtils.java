/*
 * Shared service settings. It picks the base address for each service from process-wide test flags
 * or request parameters, fixes how often each kind of data is refreshed, and writes enum-like
 * values into a Parcel by name.
 */
package com.belronor.wtinsight;

import android.os.Parcel;

class WxServiceUtils {
    private static final String STD_SERVICE_BASE_URL = "https://api.weather.com";
    private static final String TEST_SERVICE_BASE_URL = "https://b2b-test-data.media.weather.com/sun/";
    private static final String HEADLINES_SERVICE_STAGING_BASE_URL = "https://hl-stg.media.weather.com";
    private static final String HEADLINES_SERVICE_PRODUCTION_BASE_URL = "https://hl.media.weather.com";

    /**
     * The same 20 minutes as CurrentsRefreshInterval, kept as a plain count of minutes.
     */
    static final int CURRENTS_REFRESH_INTERVAL_MINUTES = 20;

    static final long CurrentsRefreshInterval = TimeInternal.minutes(20);
    static final long HourlyRefreshInterval = TimeInternal.minutes(20);
    static final long DailyRefreshInterval = TimeInternal.minutes(20);
    static final long AlertsRefreshInterval = TimeInternal.minutes(5);
    static final long HeadlinesRefreshInterval = TimeInternal.minutes(5);
    static final long DayPartsRefreshInterval = TimeInternal.minutes(20);
    static final long AlmancDailyRefreshInterval = TimeInternal.minutes(60);

    /**
     * Process-wide switches read on every root lookup, so flipping one sends every later lookup to
     * the test root.
     */
    static boolean isSunTest = false;
    static boolean isLocationTest = false;

    /**
     * A null value is written as an empty string, so the reader gets an empty name rather than
     * null.
     */
    static <T extends WxEnum> void writeValue(Parcel dest, T v) {
        if(v == null)
            dest.writeString("");
        else
            dest.writeString(v.name());
    }

    static String getSunRoot() {
        return isSunTest ? TEST_SERVICE_BASE_URL : STD_SERVICE_BASE_URL;
    }
    static String getLocationRoot() {
        return isLocationTest ? TEST_SERVICE_BASE_URL : STD_SERVICE_BASE_URL;
    }

    static String getHeadlineRoot(ServiceInfoParams params) {
        return params.isStagingHeadlinesServicePlatform() ? HEADLINES_SERVICE_STAGING_BASE_URL : HEADLINES_SERVICE_PRODUCTION_BASE_URL;
    }
}
