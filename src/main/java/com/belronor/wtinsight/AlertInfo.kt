package com.belronor.wtinsight

/**
 * One alert as the alert bar and the alert details show it.
 */
data class AlertInfo(
    val title: String,
    val subtitle: String,
    val source: String,
    val officeName: String,
    val details: String
)
