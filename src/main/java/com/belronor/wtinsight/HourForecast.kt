/*
 * Display-ready values for one forecast hour, as filled by getFiveHoursForecast.
 */
package com.belronor.wtinsight

import org.joda.time.Interval

internal data class HourForecast(
    val timeInterval: Interval,
    val hour: String,
    val temperature: String,
    val weatherIcon: Int,
    val precipitationIcon: Int,
    val precipitation: Int
)
