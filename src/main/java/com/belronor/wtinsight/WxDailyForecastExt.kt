/*
 * Builds the per-day forecast rows for a WxDailyForecast by turning its per-index arrays into
 * DayForecast values. sevenDaysForecast first builds three day/night pair lists from the first
 * daypart entry: precipitation chance, weather icon resources and precipitation type icons. For
 * each index it then reads the date, day name, temperatures and local-day interval directly, and
 * takes the chance and icons from those pair lists at the same index. A missing pair falls back to
 * 0 or INVALID_IMAGE_RESOURCE, so a short daypart array gives defaults for the later days.
 */
package com.belronor.wtinsight

import org.joda.time.DateTime
import org.joda.time.Interval

import kotlin.math.roundToInt

/**
 * Index 0 is skipped by default, so the inclusive range 1..7 yields seven entries starting from
 * the second index of each array.
 */
const val SEVEN_DAYS_FORECAST_START_INDEX = 1
const val SEVEN_DAYS_FORECAST_END_INDEX = 7

/**
 * A null receiver yields an empty list; otherwise one DayForecast is built per index in start..end
 * inclusive, so start greater than end also gives an empty list.
 */
internal fun WxDailyForecast?.sevenDaysForecast(start: Int = SEVEN_DAYS_FORECAST_START_INDEX, end: Int = SEVEN_DAYS_FORECAST_END_INDEX): List<DayForecast> = when {
    this == null -> emptyList()
    else -> {
        // The pair lists are built once before the loop, so each per-index lookup is a getOrNull
        // instead of chunking the daypart arrays again.
        val precipitationChanceList = getPrecipitationChanceList()
        val precipitationIconResources = getPrecipitationIconResources()
        val weatherIconResources = getWeatherIconResources()

        (start..end).map { index ->
            DayForecast(
                    dayOfWeek = getDayOfWeekShort(index),
                    date = getDate(index),
                    minTemperature = getMinTemperature(index),
                    maxTemperature = getMaxTemperature(index),
                    weatherIcon = weatherIconResources.getDayNightValueInt(index, INVALID_IMAGE_RESOURCE),
                    precipitation = precipitationChanceList.getDayNightValueInt(index, 0),
                    precipitationIcon = precipitationIconResources.getDayNightValueInt(index, INVALID_IMAGE_RESOURCE),
                    timeInterval = getTimeInterval(index)
            )
        }
    }
}

/**
 * Spans one local calendar day, from midnight in the location's zone to one second before the next
 * midnight; a value on the 5th gives 00:00:00 to 23:59:59 of the 5th.
 */
private fun WxDailyForecast.getTimeInterval(index: Int): Interval {
    val startDateTime = DateTime(validTimeLocal[index])
            .withZone(location.zone)
            .withTimeAtStartOfDay()

    return Interval(
            startDateTime.millis,
            startDateTime.withZone(location.zone).plusDays(1).minusSeconds(1).millis,
            location.zone
    )
}

/**
 * Prefers the pair's day value, then its night value, then default when the list is null, the
 * index is out of range or both values are null; a pair (null, 40) gives 40.
 */
private fun List<DayNightValue<Int?>>?.getDayNightValueInt(index: Int, default: Int): Int =
        this?.run { getOrNull(index)?.dayValue ?: getOrNull(index)?.nightValue } ?: default

private fun List<DayNightValue<String?>>?.getDayNightValueString(index: Int, default: String): String =
        this?.run { getOrNull(index)?.dayValue ?: getOrNull(index)?.nightValue } ?: default

/**
 * isShortName only uppercases the formatted day in the language's locale and does not shorten it;
 * sevenDaysForecast leaves it false. A null format result becomes an empty string.
 */
private fun WxDailyForecast.getDayOfWeekShort(index: Int, isShortName: Boolean = false, now: DateTime = DateTime.now()): String {
    var dayOfWeek = FormatUtils.formatDay(validTimeLocal.get(index, now).millis, language) ?: ""
    if (isShortName) {
        dayOfWeek = dayOfWeek.uppercase(language.locale())
    }
    return dayOfWeek
}

private fun WxDailyForecast.getDate(index: Int): String = FormatUtils.formatDate(location.zone, index, language, false)

/**
 * The value is rounded to a whole number before the degree sign is added, so 21.6 gives "22°".
 */
private fun WxDailyForecast.getMaxTemperature(index: Int, default: Int = 0): String {
    val maxTemp = temperatureMax.get(index, default)
    return String.format("%d°", maxTemp.toDouble().roundToInt())
}

private fun WxDailyForecast.getMinTemperature(index: Int, default: Int = 0): String {
    val minTemp = temperatureMin.get(index, default)
    return String.format("%d°", minTemp.toDouble().roundToInt())
}

/**
 * A null code stays null, so the fallback in getDayNightValueInt can use the other half of the
 * pair.
 */
private fun getWeatherIconResource(iconCode: Int?, isDay: Boolean) =
        if (iconCode == null) null else WeatherUtils.getWxIcon(iconCode, isDay)

// Values come as consecutive day/night pairs; a trailing incomplete pair is dropped.
private fun WxDailyForecast.getPrecipitationChanceList(): ArrayList<DayNightValue<Int?>> {
    return arrayListOf<DayNightValue<Int?>>().apply {
        daypart.get(0, null)?.run {
            // Only the last chunk of chunked(2) can be short, and indexOfLast finds the last full
            // pair: five values give chunk sizes 2, 2, 1, index 1 and take(2). A single value
            // gives -1 and take(0), an empty list.
            precipChance.chunked(2)
                    .let { dayNightPrecipChance ->
                        dayNightPrecipChance.take(dayNightPrecipChance.indexOfLast { it.size == 2 } + 1)
                    }
                    .forEach { (dayPrecipitationChance, nightPrecipitationChance) ->
                        add(DayNightValue(
                                dayValue = dayPrecipitationChance,
                                nightValue = nightPrecipitationChance
                        ))
                    }
        }
    }
}

private fun WxDailyForecast.getWeatherIconCodes(): MutableList<DayNightValue<Int?>> {
    return mutableListOf<DayNightValue<Int?>>().apply {
        // Only the first daypart entry is read; when it is absent the list stays empty and every
        // lookup for these icons uses its default.
        daypart.get(0, null)?.run {
            iconCode.chunked(2)
                    .let { iconCodes ->
                        iconCodes.take(iconCodes.indexOfLast { it.size == 2 } + 1)
                    }
                    .forEach { (dayWeatherIconCode, nightWeatherIconCode) ->
                        add(DayNightValue(
                                dayValue = dayWeatherIconCode,
                                nightValue = nightWeatherIconCode
                        ))
                    }
        }
    }
}

/**
 * The day code is resolved with isDay true and the night code with false.
 */
private fun WxDailyForecast.getWeatherIconResources(): List<DayNightValue<Int?>> = getWeatherIconCodes().map { dayNightWeatherIconCodes ->
    val dayWeatherIconResourceId = getWeatherIconResource(dayNightWeatherIconCodes.dayValue, true)
    val nightWeatherIconResourceId = getWeatherIconResource(dayNightWeatherIconCodes.nightValue, false)
    DayNightValue(dayWeatherIconResourceId, nightWeatherIconResourceId)
}

/**
 * Types are converted to drawables inside the pair loop; an unrecognised type gives null, which
 * falls back to the other half of the pair or to INVALID_IMAGE_RESOURCE.
 */
private fun WxDailyForecast.getPrecipitationIconResources(): MutableList<DayNightValue<Int?>> {
    return mutableListOf<DayNightValue<Int?>>().apply {
        daypart.get(0, null)?.run {
            precipType.chunked(2)
                    .let { precipTypes ->
                        precipTypes.take(precipTypes.indexOfLast { it.size == 2 } + 1)
                    }
                    .forEach { (dayPrecipitationType, nightPrecipitationType) ->
                        add(DayNightValue(
                                dayValue = getPrecipitationTypeIconResource(dayPrecipitationType),
                                nightValue = getPrecipitationTypeIconResource(nightPrecipitationType)
                        ))
                    }
        }
    }
}
