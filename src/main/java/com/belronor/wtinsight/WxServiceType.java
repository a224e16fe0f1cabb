/*
 * Names the kinds of weather data service the library requests.
 */
package com.belronor.wtinsight;

public enum WxServiceType {
    Current, Hourly, Daily, Alert, Location, Headline, General;
}
