/*
 * Holds a list of analytic entries, each pairing a type string with a parameter map, plus a set of
 * string constants.
 */
package com.belronor.wtinsight;

import java.util.ArrayList;
import java.util.Map;

/**
 * Analytic Settings
 */
class AnalyticSettings {
    static final String WT_INSIGHT_STR = "WeatherTour";
    static final String SDK_STR = "SDK";
    static final String PUSH_STR = "Push";
    static final String WIDGET_STR = "Widget";
    static final String VIDEO_VIEW_STR = "VideoView";
    static final String DATA_SERVICES_API_STR = "DataServiceAPI";

    static class Analytic {
        String type;
        /**
         * Values are untyped Objects, so readers must cast each parameter.
         */
        Map<String, Object> params;
    }

    /**
     * Each type can be associated with some parameters
     */
    ArrayList<Analytic> types;

}
