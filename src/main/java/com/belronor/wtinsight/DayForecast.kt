package com.belronor.wtinsight

import org.joda.time.Interval

/**
 * One day row of the 7-day page; day, date and temperatures are display strings, and icon fields
 * hold -111 when no icon is found.
 */
internal data class DayForecast(
    val dayOfWeek: String,
    val date: String,
    val minTemperature: String,
    val maxTemperature: String,
    val weatherIcon: Int,
    val precipitation: Int,
    val precipitationIcon: Int,
    val timeInterval: Interval
)
