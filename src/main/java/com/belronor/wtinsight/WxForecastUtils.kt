/*
 * Maps precipitation types to drawable ids and rounds and formats precipitation percentages for
 * display.
 */
@file:JvmName("WxForecastUtils")

package com.belronor.wtinsight

import java.util.Locale

const val INVALID_IMAGE_RESOURCE = -111

const val MIN_PRECIPITATION_VALUE_TO_SHOW = 10
const val PRECIPITATION_ROUNDING_RULE = 5

const val PRECIP_TYPE_RAIN = "rain"
const val PRECIP_TYPE_SNOW = "snow"
const val PRECIP_TYPE_MIXED = "mixed"
const val PRECIP_TYPE_PRECIP = "precip"

/**
 * Matching ignores case. A null type becomes an empty one, falls to the else branch, is logged and
 * yields null. "mixed" and "precip" share one icon.
 */
fun getPrecipitationTypeIconResource(precipitationType: String?): Int? = when (val type = precipitationType?.lowercase(Locale.ROOT) ?: "") {
    PRECIP_TYPE_RAIN -> R.drawable.wxworks_precip_rain
    PRECIP_TYPE_SNOW -> R.drawable.wxworks_precip_snow
    PRECIP_TYPE_MIXED, PRECIP_TYPE_PRECIP -> R.drawable.wxworks_precip_mixed

    else -> {
        logError("Cannot get precipitation icon for type: $type")
        null
    }
}

/**
 * Null counts as 0, and any value below 10 shows as 0; only values of 10 or more are passed to
 * round with 5.
 */
fun getRoundedPrecipitation(precipitation: Int?): Int =
        (precipitation ?: 0).let { if (it >= MIN_PRECIPITATION_VALUE_TO_SHOW) it.round(PRECIPITATION_ROUNDING_RULE) else 0 }

fun formatPrecipitation(precipitation: Int?): String = FormatUtils.formatPrecipPercent(getRoundedPrecipitation(precipitation))
