/*
 * Holds the default language and unit system, and gives a named constant to each string resource
 * the SDK formats. Code refers to the resources through these names instead of R directly.
 */
package com.belronor.wtinsight;

/**
 * Defaults and the string resources named by constant.
 */
final class C {
    /**
     * Static members only; the private constructor prevents instances.
     */
    private C() {}

    static final WxLanguage DEFAULT_LANGUAGE = WxLanguage.ENGLISH_US;
    static final WxUnit DEFAULT_MEASUREMENT_UNITS = WxUnit.Imperial;

    /**
     * Each constant is a generated int resource id, not the text itself; the text comes from a
     * Context's getString with that id.
     */
    static final class StringResNames {
        private StringResNames() {}

        static final int TEMPERATURE_CELSIUS_LABEL = R.string.temperature_celsius_label;
        static final int TEMPERATURE_FAHRENHEITS_LABEL = R.string.temperature_fahrenheits_label;
        static final int WIND_SPEED_KPH_LABEL = R.string.wind_speed_kph_label;
        static final int WIND_SPEED_MPH_LABEL = R.string.wind_speed_mph_label;
        static final int WT_INSIGHT_CURRENTS_FEELS_LIKE_LABEL = R.string.wt_insight_currents_feels_like_label;
        static final int WT_INSIGHT_CURRENTS_TITLE = R.string.wt_insight_currents_title;
        static final int WT_INSIGHT_CURRENTS_WIND_LABEL = R.string.wt_insight_currents_wind_label;
        static final int WT_INSIGHT_DAILY_TITLE = R.string.wt_insight_daily_title;
        static final int WT_INSIGHT_DAY_PARTS_TITLE = R.string.wt_insight_day_parts_title;
        static final int WT_INSIGHT_HOURLY_TITLE = R.string.wt_insight_hourly_title;
        static final int WT_INSIGHT_INIT_STAGE_LOADING_DATA = R.string.wt_insight_init_stage_loading_data;
        static final int WT_INSIGHT_INIT_STAGE_PERSONALIZING = R.string.wt_insight_init_stage_personalizing;
        static final int WT_INSIGHT_INIT_STAGE_LETS_GO = R.string.wt_insight_init_stage_lets_go;
        static final int WT_INSIGHT_OUTRO_TITLE = R.string.wt_insight_outro_title;
        static final int WT_INSIGHT_WEEKEND_TITLE = R.string.wt_insight_weekend_title;
    }
}
