/*
 * Plain holder for the intro and outro sponsor image URLs; both fields start null.
 */
package com.belronor.wtinsight;

class WeatherTourWidgetSettings {
    String introSponsorImageURL;
    String outroSponsorImageURL;
}
