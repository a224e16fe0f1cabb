package com.belronor.wtinsight

/**
 * Filled with a day number, so 3 gives "wt_insight_daily_item_grid_day3_row".
 */
private const val DAY_ROW_ID_FORMAT = "wt_insight_daily_item_grid_day%d_row"
