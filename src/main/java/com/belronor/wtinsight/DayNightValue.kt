package com.belronor.wtinsight

/**
 * A day's value and its night's value.
 */
internal data class DayNightValue<T>(
    val dayValue: T,
    val nightValue: T
)
