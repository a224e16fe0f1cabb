/*
 * Builds the short hourly outlook. getFiveHoursForecast walks offsets 1 to 5, maps each one to an
 * entry index of a WxHourlyForecast and turns every valid entry into a HourForecast through the
 * private readers below. Each reader takes that index and falls back to a default when a value is
 * missing, so sparse data yields placeholders rather than exceptions. An entry that fails
 * validation is skipped entirely.
 */
package com.belronor.wtinsight

import org.joda.time.DateTime
import org.joda.time.Interval

internal const val HOURS_START_INDEX = 1
internal const val HOURS_END_OFFSET = 5

internal fun WxHourlyForecast?.getFiveHoursForecast(language: WxLanguage): List<HourForecast> {
    val hourlyForecast = this ?: return emptyList()
    val now = WxTime.now()

    val hours = mutableListOf<HourForecast>()

    // With a start of 1 and an offset of 5, i runs from 1 to 5. Entries failing valid are dropped,
    // so the list can hold fewer than five items, and a null receiver gives an empty list.
    for (i in HOURS_START_INDEX until HOURS_END_OFFSET + HOURS_START_INDEX) {
        val h = hourlyForecast.getHour(WxTime.hour(now, i.toLong()).resolveToMilli())
        if (WxHourlyForecast.valid(hourlyForecast, h)) {
            hours.add(
                HourForecast(
                    timeInterval = hourlyForecast.getTimeInterval(h),
                    hour = hourlyForecast.getHour(h, language),
                    temperature = hourlyForecast.getTemperature(h),
                    weatherIcon = hourlyForecast.getWeatherConditionsIcon(h, language),
                    precipitationIcon = hourlyForecast.getPrecipitationIntensity(h),
                    precipitation = hourlyForecast.getPrecipitationChance(h)
                )
            )
        }
    }

    return hours
}

private fun WxHourlyForecast.getTimeInterval(hour: Int): Interval {
    val start = validTimeLocal[hour].millis
    // The interval runs from the entry's hour to its last second, for example 14:00:00 to
    // 14:59:59, in the entry's own time zone.
    val end = DateTime(validTimeLocal[hour])
        .plusHours(1)
        .minusSeconds(1)
        .millis
    val zone = validTimeLocal[hour].zone

    return Interval(start, end, zone)
}

@Suppress("SameParameterValue")
private fun WxHourlyForecast.getHour(hour: Int, language: WxLanguage): String {
    // An index outside validTimeLocal yields an empty label instead of throwing.
    if (hour !in validTimeLocal.indices) {
        this.logWarn("validTimeLocal array doesn't contain '$hour' hour offset")
        return ""
    }
    return FormatUtils.formatHour(validTimeLocal[hour], language)
}

private fun WxHourlyForecast.getTemperature(hour: Int, defValue: Int = 0): String {
    val value = ArrayListEx.get<Int>(this.temperature, hour, defValue)
    // For example, 21 becomes "21°", and a missing value shows as 0°.
    return String.format(language.locale(), "%d°", value)
}

// -111 marks a missing conditions code / icon resource
private fun WxHourlyForecast.getWeatherConditionsIcon(
    hour: Int,
    language: WxLanguage,
    defValue: Int = -111
): Int {
    // A missing day/night flag counts as day.
    val isDay = "d" == ArrayListEx.get(this.dayOrNight, hour, "d").lowercase(language.locale())
    val code = ArrayListEx.get(this.iconCode, hour, defValue)
    // A missing icon code passes through unchanged, so the -111 marker reaches HourForecast in
    // place of a resource id.
    return if (code == -111) {
        defValue
    } else {
        WeatherUtils.getWxIcon(code, isDay)
    }
}

private fun WxHourlyForecast.getPrecipitationChance(hour: Int, defValue: Int = 0): Int {
    val value = ArrayListEx.get<Int>(this.precipChance, hour, defValue)
    return getRoundedPrecipitation(value)
}

private fun WxHourlyForecast.getPrecipitationIntensity(hour: Int, defValue: String = "rain"): Int {
    val rainType = ArrayListEx.get<String>(this.precipType, hour, defValue)
    // A missing precipitation type is drawn as rain, and a type with no icon resource gives the
    // -111 marker.
    return getPrecipitationTypeIconResource(rainType) ?: -111
}
