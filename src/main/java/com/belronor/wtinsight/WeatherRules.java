/*
 * Builds the catalogue of weather alert rules once, in a static block, and runs every rule against
 * fetched weather data to produce a list of events sorted by priority. Each EventSpec pairs a
 * category, id and priority with a Tester, the simple class name of the data it reads, a period, a
 * handler object and message string resources, and its constructor adds it to the shared
 * EVENT_SPECS map. generateEvents first calls init to fill shared unit-name tables. It then walks
 * the map and feeds each rule's handler per-day sample groups, the whole sample list or a single
 * sample, always in the order init, add, release. Finally it sorts the collected events by
 * ascending priority and optionally logs them as CSV lines.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.belronor.wtinsight.WeatherRulesTesters.Equal;
import com.belronor.wtinsight.WeatherRulesTesters.Greater;
import com.belronor.wtinsight.WeatherRulesTesters.GreaterEqual;
import com.belronor.wtinsight.WeatherRulesTesters.InsideF;
import com.belronor.wtinsight.WeatherRulesTesters.Less;
import com.belronor.wtinsight.WeatherRulesTesters.LessEqual;
import com.belronor.wtinsight.WeatherRulesTesters.RangeF;
import com.belronor.wtinsight.WeatherRulesTesters.RangeFGreater;
import com.belronor.wtinsight.WeatherRulesTesters.RangeFLess;
import com.belronor.wtinsight.WeatherRulesTesters.Tester;
import com.belronor.wtinsight.WeatherRulesTesters.Values;
import com.belronor.wtinsight.WeatherRulesUtils.AddAverageAlmanac;
import com.belronor.wtinsight.WeatherRulesUtils.AddChange;
import com.belronor.wtinsight.WeatherRulesUtils.AddDewpoint;
import com.belronor.wtinsight.WeatherRulesUtils.AddEventForRule;
import com.belronor.wtinsight.WeatherRulesUtils.AddFeelsChange;
import com.belronor.wtinsight.WeatherRulesUtils.AddFrostbiteTimes;
import com.belronor.wtinsight.WeatherRulesUtils.AddHeatIndex;
import com.belronor.wtinsight.WeatherRulesUtils.AddHighTemperatureHour;
import com.belronor.wtinsight.WeatherRulesUtils.AddIcon;
import com.belronor.wtinsight.WeatherRulesUtils.AddLowTemperatureHour;
import com.belronor.wtinsight.WeatherRulesUtils.AddRain;
import com.belronor.wtinsight.WeatherRulesUtils.AddRecordAlmanac;
import com.belronor.wtinsight.WeatherRulesUtils.AddSnow;
import com.belronor.wtinsight.WeatherRulesUtils.AddTemperatureChange;
import com.belronor.wtinsight.WeatherRulesUtils.AddTemperatureMaxChange;
import com.belronor.wtinsight.WeatherRulesUtils.AddVisibility;
import com.belronor.wtinsight.WeatherRulesUtils.AddWeekend;
import com.belronor.wtinsight.WeatherRulesUtils.AddWindspeed;
import com.belronor.wtinsight.WeatherRulesUtils.WeatherHolder;
import com.belronor.wtinsight.WxWeatherEvent.WxWeatherEventCategory;
import com.belronor.wtinsight.WxWeatherEvent.WxWeatherEventPeriod;
import com.belronor.wtinsight.WxWeatherEvent.WxWeatherEvents;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

/**
 * Has only static members and nested types, so callers use it without an instance.
 */
class WeatherRules {
    /**
     * Registry of all rules, keyed by rule id and filled as a side effect of each EventSpec
     * constructor. A second spec with the same id would silently replace the first. Being a
     * HashMap, its iteration order is unspecified, so the order in which generateEvents evaluates
     * rules is arbitrary; only the final priority sort gives the output a defined order.
     */
    static final HashMap<String, EventSpec> EVENT_SPECS = new HashMap<>();

    public static final boolean logEvensJson = false;
    /**
     * Compile-time constant that gates the CSV dump at the end of generateEvents; with it true,
     * every event is logged on every run.
     */
    public static final boolean logEventsCsv = true;

    static {
        // Receives each new spec only so the constructor call is a statement. The spec stays alive
        // because the constructor puts it into EVENT_SPECS, not because of this variable.
        EventSpec spec;

        // Short local aliases for enum constants that keep the long list of constructor calls
        // readable; they have no effect beyond this block.
        final WxWeatherEventCategory WIND = WxWeatherEventCategory.WIND;
        final WxWeatherEventPeriod NOW = WxWeatherEventPeriod.NOW;
        final WxWeatherEventPeriod HOUR_RANGE = WxWeatherEventPeriod.HOUR_RANGE;
        final WxWeatherEventPeriod DAY_RANGE = WxWeatherEventPeriod.DAY_RANGE;

        // Argument order for every rule: category, unique id, priority (lower sorts earlier),
        // tester, simple class name of the data source, period, handler, then one or more message
        // resources. Current-condition rules with period NOW mostly pass one message, while
        // forecast range rules pass a single-period message followed by a range message.
        spec = new EventSpec(WIND, "W001", 10,
                new GreaterEqual(157),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddWindspeed(),
                R.string.rule_windspeed_now_157);
        // Same tester and handler as W001, but reads the hourly forecast. W002 and W003 differ
        // only in period (HOUR_RANGE against DAY_RANGE) and priority, and the same triple pattern
        // repeats for each wind band below.
        spec = new EventSpec(WIND, "W002", 20,
                new GreaterEqual(157),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_157, R.string.rule_windspeed_will_157_range);
        spec = new EventSpec(WIND, "W003", 30,
                new GreaterEqual(157),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_157, R.string.rule_windspeed_will_157_range);
        // The wind bands below use testers whose bounds meet end to end (157, 130, 111, 96, 74,
        // then 40, 30, 15 further down). Priority grows as the band's numbers fall, so higher
        // bands sort first in the output.
        spec = new EventSpec(WIND, "W004", 40,
                new RangeFLess(130, 157),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddWindspeed(),
                R.string.rule_windspeed_now_130_157);
        spec = new EventSpec(WIND, "W005", 50,
                new RangeFLess(130, 157),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_130_157, R.string.rule_windspeed_will_130_157_range);
        spec = new EventSpec(WIND, "W006", 60,
                new RangeFLess(130, 157),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_130_157, R.string.rule_windspeed_will_130_157_range);
        spec = new EventSpec(WIND, "W007", 70,
                new RangeFLess(111, 130),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddWindspeed(),
                R.string.rule_windspeed_now_111_130);
        spec = new EventSpec(WIND, "W008", 80,
                new RangeFLess(111, 130),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_111_130, R.string.rule_windspeed_will_111_130_range);
        spec = new EventSpec(WIND, "W009", 90,
                new RangeFLess(111, 130),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_111_130, R.string.rule_windspeed_will_111_130_range);
        spec = new EventSpec(WIND, "W010", 100,
                new RangeFLess(96, 111),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddWindspeed(),
                R.string.rule_windspeed_now_96_111);
        spec = new EventSpec(WIND, "W011", 110,
                new RangeFLess(96, 111),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_96_111, R.string.rule_windspeed_will_96_111_range);
        spec = new EventSpec(WIND, "W012", 120,
                new RangeFLess(96, 111),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_96_111, R.string.rule_windspeed_will_96_111_range);
        spec = new EventSpec(WIND, "W013", 130,
                new RangeFLess(74, 96),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddWindspeed(),
                R.string.rule_windspeed_now_74_96);
        spec = new EventSpec(WIND, "W014", 140,
                new RangeFLess(74, 96),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_74_96, R.string.rule_windspeed_will_74_96_range);

        final WxWeatherEventCategory PRECIPITATION = WxWeatherEventCategory.PRECIPITATION;

        // Values receives an explicit list of values for the tester, here 8 and 10, and AddIcon is
        // the handler. Which field those values are compared against is decided by the tester and
        // handler classes, not here.
        spec = new EventSpec(PRECIPITATION, "PR001", 150,
                new Values(8, 10),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddIcon(),
                R.string.rule_freezingRain);
        spec = new EventSpec(PRECIPITATION, "PR002", 160,
                new Values(8, 10),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddIcon(),
                R.string.rule_freezingRain, R.string.rule_freezingRain_range);
        spec = new EventSpec(PRECIPITATION, "PR003", 170,
                new Values(8, 10),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddIcon(),
                R.string.rule_freezingRain, R.string.rule_freezingRain_range);

        // Every id starting with "PR" takes the special branch in getExtendTitleMilli, so these
        // precipitation rules get a title extension that the other categories do not.
        spec = new EventSpec(PRECIPITATION, "PR004", 180,
                new GreaterEqual(1),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddSnow(),
                R.string.rule_rapid_snow, R.string.rule_rapid_snow_range);
        // Priorities are not in id order: PR005 has 196, so after sorting its events follow PR007
        // (192) and PR100 (194). Check the priority number, not the declaration order, when
        // placing a new rule.
        spec = new EventSpec(PRECIPITATION, "PR005", 196,
                new RangeFLess(0.1F, 1),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddSnow(),
                R.string.rule_accumlating_snow, R.string.rule_accumlating_snow_range);
        spec = new EventSpec(PRECIPITATION, "PR006", 200,
                new Values(18),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddIcon(),
                R.string.rule_sleet_falling);

        spec = new EventSpec(PRECIPITATION, "PR007", 192,
                new RangeFLess(0.3F, 1),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddRain(),
                R.string.rule_soaking_rain, R.string.rule_soaking_rain_range);

        spec = new EventSpec(PRECIPITATION, "PR008", 220,
                new Values(18),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddIcon(),
                R.string.rule_sleet_expected, R.string.rule_sleet_expected_range);
        // The day-range snow and rain rules build their handlers with two arguments (1, true),
        // while the hour-range ones use the no-argument constructors. Both forms come from the
        // handler classes.
        spec = new EventSpec(PRECIPITATION, "PR009", 182,
                new GreaterEqual(6),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddSnow(1, true),
                R.string.rule_snow_expected_shovel, R.string.rule_snow_expected_shovel_range);
        spec = new EventSpec(PRECIPITATION, "PR010", 184,
                new RangeFLess(3, 6),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddSnow(1, true),
                R.string.rule_snow_expected, R.string.rule_snow_expected_range);
        spec = new EventSpec(PRECIPITATION, "PR011", 188,
                new RangeFLess(1, 5),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddRain(1, true),
                R.string.rule_soaking_expected, R.string.rule_soaking_expected_range);
        spec = new EventSpec(PRECIPITATION, "PR012", 186,
                new GreaterEqual(5),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddRain(1, true),
                R.string.rule_significant_rain, R.string.rule_significant_rain_range);
        // PR013 passes the same resource twice, so its single and range messages are the same
        // text.
        spec = new EventSpec(PRECIPITATION, "PR013", 270,
                new Values(18),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddIcon(),
                R.string.rule_sleet_expected, R.string.rule_sleet_expected);
        spec = new EventSpec(PRECIPITATION, "PR014", 190,
                new GreaterEqual(1),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddRain(),
                R.string.rule_heavy_rainHourly, R.string.rule_heavy_rainHourly_range);
        spec = new EventSpec(PRECIPITATION, "PR015", 215,
                new RangeFLess(0.1F, 3),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddSnow(1, true),
                R.string.rule_snow_dusting, R.string.rule_snow_dusting_range);

        spec = new EventSpec(PRECIPITATION, "PR016", 217,
                new RangeFLess(0.01F, 1),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddRain(1, true),
                R.string.rule_rainHourly, R.string.rule_rainHourly_range);

        // Current-condition precipitation rules use priorities 705 to 707, so they sort well after
        // the hourly precipitation rules that share their testers.
        spec = new EventSpec(PRECIPITATION, "PR201", 705,
                new GreaterEqual(1),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddSnow(),
                R.string.rule_rapid_snow);

        spec = new EventSpec(PRECIPITATION, "PR202", 706,
                new RangeFLess(0.1F, 1),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddSnow(),
                R.string.rule_snow_obs);

        spec = new EventSpec(PRECIPITATION, "PR203", 707,
                new RangeFLess(0.01F, 0.1F),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddRain(),
                R.string.rule_rain_obs);

        final WxWeatherEventCategory WIND_CHILL = WxWeatherEventCategory.WIND_CHILL;

        // Frostbite rules come in the usual NOW, HOUR_RANGE and DAY_RANGE triple per tester band.
        // WC003 swaps in the extreme-frostbite messages for the day range.
        spec = new EventSpec(WIND_CHILL, "WC001", 310,
                new LessEqual(5),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddFrostbiteTimes(),
                R.string.rule_frostbite05);
        spec = new EventSpec(WIND_CHILL, "WC002", 320,
                new LessEqual(5),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddFrostbiteTimes(),
                R.string.rule_frostbite05, R.string.rule_frostbite05_range);
        spec = new EventSpec(WIND_CHILL, "WC003", 330,
                new LessEqual(5),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddFrostbiteTimes(),
                R.string.rule_frostbite_extreme, R.string.rule_frostbite_extreme_range);
        spec = new EventSpec(WIND_CHILL, "WC004", 340,
                new RangeFGreater(5, 10),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddFrostbiteTimes(),
                R.string.rule_frostbite10);
        spec = new EventSpec(WIND_CHILL, "WC005", 350,
                new RangeFGreater(5, 10),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddFrostbiteTimes(),
                R.string.rule_frostbite10, R.string.rule_frostbite10_range);
        spec = new EventSpec(WIND_CHILL, "WC006", 360,
                new RangeFGreater(5, 10),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddFrostbiteTimes(),
                R.string.rule_frostbite10, R.string.rule_frostbite10_range);
        spec = new EventSpec(WIND_CHILL, "WC007", 370,
                new RangeFGreater(10, 30),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddFrostbiteTimes(),
                R.string.rule_frostbite30);
        spec = new EventSpec(WIND_CHILL, "WC008", 380,
                new RangeFGreater(10, 30),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddFrostbiteTimes(),
                R.string.rule_frostbite30, R.string.rule_frostbite30_range);
        spec = new EventSpec(WIND_CHILL, "WC009", 382,
                new RangeFGreater(10, 30),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddFrostbiteTimes(),
                R.string.rule_frostbite30, R.string.rule_frostbite30_range);

        // AddFeelsChange is shared with HI005 and HI006. Here it is built without an argument and
        // paired with LessEqual(-10), whereas the heat rules pass 105 and use GreaterEqual(10).
        spec = new EventSpec(WIND_CHILL, "WC010", 400,
                new LessEqual(-10),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddFeelsChange(),
                R.string.rule_7colder, R.string.rule_7colder_range);

        spec = new EventSpec(WIND_CHILL, "WC011", 410,
                new LessEqual(-10),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddFeelsChange(),
                R.string.rule_7colder);

        final WxWeatherEventCategory HEAT_INDEX = WxWeatherEventCategory.HEAT_INDEX;

        // HI001 and HI002 share a tester but use different single messages (heatindex130 against
        // hottemp) and the same range message.
        spec = new EventSpec(HEAT_INDEX, "HI001", 420,
                new GreaterEqual(130),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddHeatIndex(),
                R.string.rule_heatindex130, R.string.rule_hottemp_range);
        spec = new EventSpec(HEAT_INDEX, "HI002", 430,
                new GreaterEqual(130),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddHeatIndex(),
                R.string.rule_hottemp, R.string.rule_hottemp_range);
        spec = new EventSpec(HEAT_INDEX, "HI003", 440,
                new RangeF(105, 129),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddHeatIndex(),
                R.string.rule_heatindex, R.string.rule_heatindex_range);
        spec = new EventSpec(HEAT_INDEX, "HI004", 450,
                new RangeF(105, 129),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddHeatIndex(),
                R.string.rule_heatindex, R.string.rule_heatindex_range);

        spec = new EventSpec(HEAT_INDEX, "HI005", 460,
                new GreaterEqual(10),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddFeelsChange(105),
                R.string.rule_feelslike, R.string.rule_feelslike_range);
        spec = new EventSpec(HEAT_INDEX, "HI006", 470,
                new GreaterEqual(10),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddFeelsChange(105),
                R.string.rule_feelslike);

        // Declared among other categories but registered like any other spec. Where a call sits in
        // this block changes nothing, because the map is keyed by id and output order comes from
        // priority; PR100 at 194 sorts between PR007 and PR005.
        spec = new EventSpec(PRECIPITATION, "PR100", 194,
                new RangeFLess(0.1F, 0.3F),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddRain(),
                R.string.rule_rain_moderate, R.string.rule_rain_moderate_range);

        spec = new EventSpec(PRECIPITATION, "PR101", 490,
                new RangeFLess(0.01F, 0.1F),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddRain(),
                R.string.rule_rain_light, R.string.rule_rain_light_range);

        // W100 is the day-range rule for the 74 to 96 band. Its priority of 145 places it directly
        // after W014 (140).
        spec = new EventSpec(WIND, "W100", 145,
                new RangeFLess(74, 96),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_will_74_96, R.string.rule_windspeed_will_74_96_range);

        // Unlike most NOW rules, W101 and the lower-band NOW wind rules W104 and W107 also pass a
        // range message.
        spec = new EventSpec(WIND, "W101", 386,
                new RangeFLess(40, 74),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddWindspeed(),
                R.string.rule_windspeed_40, R.string.rule_windspeed_40_range);

        spec = new EventSpec(WIND, "W102", 399,
                new RangeFLess(40, 74),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_40, R.string.rule_windspeed_40_range);
        spec = new EventSpec(WIND, "W103", 390,
                new RangeFLess(40, 74),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_40, R.string.rule_windspeed_40_range);

        spec = new EventSpec(WIND, "W104", 540,
                new RangeFLess(30, 40),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddWindspeed(),
                R.string.rule_windspeed_30_40, R.string.rule_windspeed_30_40_range);
        spec = new EventSpec(WIND, "W105", 550,
                new RangeFLess(30, 40),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_30_40, R.string.rule_windspeed_30_40_range);
        spec = new EventSpec(WIND, "W106", 560,
                new RangeFLess(30, 40),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_30_40_day, R.string.rule_windspeed_30_40_range);

        spec = new EventSpec(WIND, "W107", 570,
                new RangeFLess(15, 30),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddWindspeed(),
                R.string.rule_windspeed_15_30, R.string.rule_windspeed_15_30_range);
        spec = new EventSpec(WIND, "W108", 580,
                new RangeFLess(15, 30),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_15_30, R.string.rule_windspeed_15_30_range);
        spec = new EventSpec(WIND, "W109", 590,
                new RangeFLess(15, 30),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddWindspeed(),
                R.string.rule_windspeed_15_30, R.string.rule_windspeed_15_30_range);

        final WxWeatherEventCategory DEW_POINT = WxWeatherEventCategory.DEW_POINT;

        // The dew-point rules add a current-condition rule only for the top band (DP001); the 75
        // to 80 and 70 to 75 bands have hourly and day-range rules only.
        spec = new EventSpec(DEW_POINT, "DP001", 600,
                new GreaterEqual(80),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddDewpoint(),
                R.string.rule_dewpoint_80, R.string.rule_dewpoint_80_range);
        spec = new EventSpec(DEW_POINT, "DP002", 610,
                new GreaterEqual(80),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddDewpoint(),
                R.string.rule_dewpoint_80, R.string.rule_dewpoint_80_range);
        spec = new EventSpec(DEW_POINT, "DP003", 620,
                new GreaterEqual(80),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddDewpoint(),
                R.string.rule_dewpoint_80, R.string.rule_dewpoint_80_range);
        spec = new EventSpec(DEW_POINT, "DP004", 630,
                new RangeFLess(75, 80),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddDewpoint(),
                R.string.rule_dewpoint_75_80, R.string.rule_dewpoint_75_80_range);
        spec = new EventSpec(DEW_POINT, "DP005", 640,
                new RangeFLess(75, 80),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddDewpoint(),
                R.string.rule_dewpoint_75_80, R.string.rule_dewpoint_75_80_range);

        spec = new EventSpec(DEW_POINT, "DP006", 650,
                new RangeFLess(70, 75),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddDewpoint(),
                R.string.rule_dewpoint_70_75, R.string.rule_dewpoint_70_75_range);
        spec = new EventSpec(DEW_POINT, "DP007", 660,
                new RangeFLess(70, 75),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddDewpoint(),
                R.string.rule_dewpoint_70_75, R.string.rule_dewpoint_70_75_range);

        final WxWeatherEventCategory TEMPERATURE_HIGHER = WxWeatherEventCategory.TEMPERATURE_HIGHER;
        final WxWeatherEventPeriod DAY = WxWeatherEventPeriod.DAY;

        // The record rules read either the current conditions, the hourly forecast or the daily
        // forecast (period DAY), all through AddRecordAlmanac.
        spec = new EventSpec(TEMPERATURE_HIGHER, "TH001", 710,
                new Greater(0),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddRecordAlmanac(),
                R.string.rule_reclikely_high3, R.string.rule_reclikely_high_range);
        spec = new EventSpec(TEMPERATURE_HIGHER, "TH002", 720,
                new Greater(0),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddRecordAlmanac(),
                R.string.rule_reclikely_high, R.string.rule_reclikely_high_range);
        spec = new EventSpec(TEMPERATURE_HIGHER, "TH003", 730,
                new Greater(0),
                WxDailyForecast.class.getSimpleName(), DAY,
                new AddRecordAlmanac(),
                R.string.rule_reclikely_high, R.string.rule_reclikely_high_range);

        // Equal receives 0.5F as its argument; the comparison itself is done inside the Equal
        // class.
        spec = new EventSpec(TEMPERATURE_HIGHER, "TH004", 740,
                new Equal(0.5F),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddRecordAlmanac(),
                R.string.rule_record_high);
        spec = new EventSpec(TEMPERATURE_HIGHER, "TH005", 750,
                new Equal(0.5F),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddRecordAlmanac(),
                R.string.rule_rec_of_high, R.string.rule_rec_of_high_range);
        spec = new EventSpec(TEMPERATURE_HIGHER, "TH006", 760,
                new Equal(0.5F),
                WxDailyForecast.class.getSimpleName(), DAY,
                new AddRecordAlmanac(),
                R.string.rule_rec_of_high, R.string.rule_rec_of_high_range);

        final WxWeatherEventCategory TEMPERATURE_LOWER = WxWeatherEventCategory.TEMPERATURE_LOWER;

        // Only TL001 among the record-low rules uses the record_low message without a range
        // variant.
        spec = new EventSpec(TEMPERATURE_LOWER, "TL001", 770,
                new Less(0),

                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddRecordAlmanac(),
                R.string.rule_record_low);

        spec = new EventSpec(TEMPERATURE_LOWER, "TL002", 780,

                new Less(0),

                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddRecordAlmanac(),
                R.string.rule_reclikely_low, R.string.rule_reclikely_low_range);

        spec = new EventSpec(TEMPERATURE_LOWER, "TL003", 790,

                new Less(0),

                WxDailyForecast.class.getSimpleName(), DAY,
                new AddRecordAlmanac(),
                R.string.rule_reclikely_low, R.string.rule_reclikely_low_range);

        // TH101 and TL101 use mirrored InsideF bounds, (0, 3) and (-3, 0), both on daily data with
        // period DAY.
        spec = new EventSpec(TEMPERATURE_HIGHER, "TH101", 800,
                new InsideF(0, 3),

                WxDailyForecast.class.getSimpleName(), DAY,
                new AddRecordAlmanac(),
                R.string.rule_recnear_high);

        spec = new EventSpec(TEMPERATURE_LOWER, "TL101", 810,
                new InsideF(-3, 0),

                WxDailyForecast.class.getSimpleName(), DAY,
                new AddRecordAlmanac(),
                R.string.rule_recnear_low);

        // The average-almanac rules use symmetric thresholds, GreaterEqual(15) for warm and
        // LessEqual(-15) for cold. The day-range variants TH104 and TL104 read WxDailyForecast
        // with DAY_RANGE rather than hourly data.
        spec = new EventSpec(TEMPERATURE_HIGHER, "TH102", 820,
                new GreaterEqual(15),

                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddAverageAlmanac(),
                R.string.rule_record_warm, R.string.rule_record_warm_range);

        spec = new EventSpec(TEMPERATURE_HIGHER, "TH103", 830,
                new GreaterEqual(15),

                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddAverageAlmanac(),
                R.string.rule_record_warm, R.string.rule_record_warm_range);

        spec = new EventSpec(TEMPERATURE_HIGHER, "TH104", 840,
                new GreaterEqual(15),

                WxDailyForecast.class.getSimpleName(), DAY_RANGE,
                new AddAverageAlmanac(),
                R.string.rule_record_warm, R.string.rule_record_warm_range);

        spec = new EventSpec(TEMPERATURE_LOWER, "TL102", 850,
                new LessEqual(-15),

                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddAverageAlmanac(),
                R.string.rule_record_cold, R.string.rule_record_cold_range);

        spec = new EventSpec(TEMPERATURE_LOWER, "TL103", 860,
                new LessEqual(-15),

                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddAverageAlmanac(),
                R.string.rule_record_cold, R.string.rule_record_cold_range);

        spec = new EventSpec(TEMPERATURE_LOWER, "TL104", 870,
                new LessEqual(-15),

                WxDailyForecast.class.getSimpleName(), DAY_RANGE,
                new AddAverageAlmanac(),
                R.string.rule_record_cold, R.string.rule_record_cold_range);

        // TH105 and TH106 differ only in period (HOURLY_FULLDAY against HOURLY_DAY) and priority;
        // TL105 and TL106 pair the same way with the low-temperature handler.
        spec = new EventSpec(TEMPERATURE_HIGHER, "TH105", 900,
                new RangeFLess(0, 11),
                WxHourlyForecast.class.getSimpleName(), WxWeatherEventPeriod.HOURLY_FULLDAY,
                new AddHighTemperatureHour(),
                R.string.rule_warmest_time, R.string.rule_warmest_time_range);

        spec = new EventSpec(TEMPERATURE_HIGHER, "TH106", 910,
                new RangeFLess(0, 11),
                WxHourlyForecast.class.getSimpleName(), WxWeatherEventPeriod.HOURLY_DAY,
                new AddHighTemperatureHour(),
                R.string.rule_warmest_time, R.string.rule_warmest_time_range);

        spec = new EventSpec(TEMPERATURE_LOWER, "TL105", 880,
                new RangeFLess(12, 18),
                WxHourlyForecast.class.getSimpleName(), WxWeatherEventPeriod.HOURLY_FULLDAY,
                new AddLowTemperatureHour(),
                R.string.rule_coldest_time, R.string.rule_coldest_time_range);

        spec = new EventSpec(TEMPERATURE_LOWER, "TL106", 890,
                new RangeFLess(12, 18),
                WxHourlyForecast.class.getSimpleName(), WxWeatherEventPeriod.HOURLY_DAY,
                new AddLowTemperatureHour(),
                R.string.rule_coldest_time, R.string.rule_coldest_time_range);

        final WxWeatherEventCategory TEMPERATURE_DELTA = WxWeatherEventCategory.TEMPERATURE_DELTA;
        // Both aliases resolve to TEMPERATURE_DELTA, so the COOLING or WARMING name on a TD rule
        // does not change its category. TD002 is labelled WARMING with a LessEqual(-10) tester,
        // and TD003 is labelled COOLING with GreaterEqual(10); all six TD rules end up in the same
        // category.
        final WxWeatherEventCategory TEMPERATURE_COOLING = TEMPERATURE_DELTA;
        final WxWeatherEventCategory TEMPERATURE_WARMING = TEMPERATURE_DELTA;

        // Every id starting with "TD" takes the branch in getExtendMilli, so these rules' event
        // intervals are stretched by one hour or one day, depending on whether their period
        // reports daily.
        spec = new EventSpec(TEMPERATURE_COOLING, "TD001", 920,
                new LessEqual(-10),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddTemperatureChange(),
                R.string.rule_quick_cool_down, R.string.rule_quick_cool_down_range);
        spec = new EventSpec(TEMPERATURE_WARMING, "TD002", 930,
                new LessEqual(-10),
                WxHourlyForecast.class.getSimpleName(), WxWeatherEventPeriod.HOURLY_DAY,
                new AddTemperatureChange(),
                R.string.rule_max_cool_down, R.string.rule_max_cool_down_range);
        spec = new EventSpec(TEMPERATURE_COOLING, "TD003", 940,
                new GreaterEqual(10),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddTemperatureChange(),
                R.string.rule_quick_warm_up, R.string.rule_quick_warm_up_range);
        spec = new EventSpec(TEMPERATURE_WARMING, "TD004", 950,
                new GreaterEqual(10),
                WxHourlyForecast.class.getSimpleName(), WxWeatherEventPeriod.HOURLY_DAY,
                new AddTemperatureChange(),
                R.string.rule_max_warm_up, R.string.rule_max_warm_up_range);

        // TD005 and TD006 use AddTemperatureMaxChange on daily forecast data with wider thresholds
        // (-15 and 15) than the hourly TD rules.
        spec = new EventSpec(TEMPERATURE_COOLING, "TD005", 960,
                new LessEqual(-15),
                WxDailyForecast.class.getSimpleName(), DAY_RANGE,
                new AddTemperatureMaxChange(),
                R.string.rule_big_cool_down, R.string.rule_big_cool_down_range);
        spec = new EventSpec(TEMPERATURE_COOLING, "TD006", 970,
                new GreaterEqual(15),
                WxDailyForecast.class.getSimpleName(), DAY_RANGE,
                new AddTemperatureMaxChange(),
                R.string.rule_big_warm_up, R.string.rule_big_warm_up_range);

        final WxWeatherEventCategory VISIBILITY = WxWeatherEventCategory.VISIBILITY;

        spec = new EventSpec(VISIBILITY, "V001", 980,
                new Less(.125F),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddVisibility(),
                R.string.rule_visibility_one_eight);

        spec = new EventSpec(VISIBILITY, "V002", 990,
                new Less(.125F),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddVisibility(),
                R.string.rule_visibility_one_eight, R.string.rule_visibility_one_eight_range);

        spec = new EventSpec(VISIBILITY, "V003", 1000,
                new Less(.125F),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddVisibility(),
                R.string.rule_visibility_low, R.string.rule_visibility_one_eight_range);

        spec = new EventSpec(VISIBILITY, "V004", 1010,
                new InsideF(.125F, 1),
                WxCurrentConditions.class.getSimpleName(), NOW,
                new AddVisibility(),
                R.string.rule_visibility_is);

        spec = new EventSpec(VISIBILITY, "V005", 1020,
                new InsideF(.125F, 1),
                WxHourlyForecast.class.getSimpleName(), HOUR_RANGE,
                new AddVisibility(),
                R.string.rule_visibility_will_be, R.string.rule_visibility_will_be_range);

        // V006 is the only visibility rule that passes an argument to AddVisibility.
        spec = new EventSpec(VISIBILITY, "V006", 1030,
                new InsideF(.125F, 1),
                WxHourlyForecast.class.getSimpleName(), DAY_RANGE,
                new AddVisibility(2),
                R.string.rule_visibility_one_mile, R.string.rule_visibility_one_mile_range);

        final WxWeatherEventPeriod HOUR = WxWeatherEventPeriod.HOUR;

        // GoodEventSpec differs from EventSpec only in setting impact to 1. V007 reads single-hour
        // data (period HOUR) through AddChange with the VISIBILITY field and the argument 3.
        spec = new GoodEventSpec(VISIBILITY, "V007", 1050,
                new GreaterEqual(1),

                WxHourlyForecast.class.getSimpleName(), HOUR,
                new AddChange(AddChange.Field.VISIBILITY, 3),
                R.string.rule_visibility_improving);

        final WxWeatherEventCategory SKY_CONDITION = WxWeatherEventCategory.SKY_CONDITION;

        // S002 and S003 use the same AddChange handler as V007 with other fields, but as plain
        // EventSpec, so their impact stays at -1.
        spec = new EventSpec(SKY_CONDITION, "S002", 1034,
                new Greater(0),

                WxHourlyForecast.class.getSimpleName(), HOUR,
                new AddChange(AddChange.Field.SNOW, 2),
                R.string.rule_changed_to_snow);

        spec = new EventSpec(SKY_CONDITION, "S003", 1036,
                new Greater(0),

                WxHourlyForecast.class.getSimpleName(), HOUR,
                new AddChange(AddChange.Field.RAIN, 2),
                R.string.rule_changed_to_rain);

        spec = new GoodEventSpec(TEMPERATURE_HIGHER, "TH200", 1090,
                new InsideF(50, 65),
                WxDailyForecast.class.getSimpleName(), DAY_RANGE,
                new AddChange(AddChange.Field.WARM_DAY, 0),
                R.string.rule_warm_day, R.string.rule_warm_day_range);

        // S001 hands six icon-style values to the tester and uses AddWeekend on daily data. It is
        // the last registered spec, but its priority of 1040 puts it before V007 and TH200 in the
        // sorted output.
        spec = new GoodEventSpec(SKY_CONDITION, "S001", 1040,
                new Values(29, 30, 33, 34, 31, 32),
                WxDailyForecast.class.getSimpleName(), DAY,
                new AddWeekend(),
                R.string.rule_weekend);
    }

    /**
     * One rule definition. Apart from impact, all instance state is fixed at construction, and the
     * time helpers below derive interval and title extensions from the id prefix and the period.
     */
    static class EventSpec {
        final WxWeatherEventCategory category;
        final String id;
        final int priority;
        final Tester tester;
        final String dataClassName;
        final WxWeatherEventPeriod period;
        @StringRes
        final int[] msgSingleOrRangeRes;
        /**
         * Not final. The constructor sets it to -1, and GoodEventSpec overwrites it with 1 once
         * the super constructor returns.
         */
        float impact;
        final AddEventForRule addEvent;
        /**
         * Shared by all specs, empty until init reads the localized "to" text. It is reassigned on
         * every init call, so it follows the most recent context passed in.
         */
        static String toStr = "";

        /**
         * Registers this in EVENT_SPECS before returning. For a GoodEventSpec the map therefore
         * briefly holds the object while impact is still -1, which does no harm because the whole
         * registry is built inside the single static initializer.
         */
        EventSpec(WxWeatherEventCategory category, String id, int priority, Tester tester, String dataClassName,
                  WxWeatherEventPeriod period, AddEventForRule addEvent, @StringRes int... msgSingleOrRangeRes) {
            this.category = category;
            this.id = id;
            this.priority = priority;
            this.tester = tester;
            this.dataClassName = dataClassName;
            this.period = period;
            this.msgSingleOrRangeRes = msgSingleOrRangeRes;
            this.impact = -1.F;
            this.addEvent = addEvent;
            EVENT_SPECS.put(id, this);
        }

        @NonNull
        @Override
        public String toString() {
            // Used when logging rule exceptions in generateEvents. The tester and period appear
            // through their own toString methods.
            return String.format(Locale.US, "%s %s %s %s %s Priority %d", category, id, tester, dataClassName, period, priority);
        }

        /**
         * Daily periods give numOfDays whole days in milliseconds; all other periods give one
         * hour, whatever numOfDays is. For example, getPeriodMilli(1) is 86,400,000 when daily and
         * 3,600,000 otherwise. The int cast holds values up to about 24 days; the callers here
         * pass only 0 and 1.
         */
        private int getPeriodMilli(int numOfDays) {
            return (int) (period.isDaily() ? TimeUnit.DAYS.toMillis(numOfDays) : TimeUnit.HOURS.toMillis(1));
        }

        /**
         * For "PR" rules, the result is getPeriodMilli(0): 0 when the period is daily, 3,600,000
         * otherwise. Every other rule falls back to getExtendMilli.
         */
        int getExtendTitleMilli() {
            return id.startsWith("PR") ? getPeriodMilli(0) : getExtendMilli();
        }

        /**
         * Only "TD" rules are extended: by 86,400,000 ms when their period is daily, or 3,600,000
         * ms otherwise. All other rules get 0.
         */
        int getExtendMilli() {
            return id.startsWith("TD") ? getPeriodMilli(1) : 0;
        }

        /**
         * Whole days are added as calendar days in the given zone, so a day that crosses a
         * daylight-saving change adds 23 or 25 hours instead of 24. Any leftover under a day is
         * dropped: 90,000,000 ms gives numOfDays 1 and loses the extra 3,600,000. Values under one
         * day, including zero and negatives, are added as raw milliseconds.
         */
        long extendMilli(long sourceTime, long extendInMilliseconds, DateTimeZone timeZone) {
            long numOfDays = extendInMilliseconds / TimeUnit.DAYS.toMillis(1);
            if (numOfDays > 0) {
                DateTime dateTime = new DateTime(sourceTime, timeZone);
                return dateTime.plusDays((int) numOfDays).getMillis();
            } else {
                return sourceTime + extendInMilliseconds;
            }
        }

        /**
         * True only when neither extension applies. Wind rules are always normal. "TD" rules never
         * are, since getExtendMilli is at least one hour for them. "PR" rules are normal only when
         * their period is daily, because getPeriodMilli(0) then returns 0.
         */
        boolean isNormal() {
            return this.getExtendTitleMilli() == 0 && this.getExtendMilli() == 0;
        }

        /**
         * Only the end is extended, using getExtendMilli and this rule's zone. Joda's Interval
         * rejects an end earlier than the start, which can only happen if endTime is already
         * before startTime.
         */
        Interval createInterval(long startTime, long endTime, DateTimeZone dateTimeZone) {
            return new Interval(startTime, this.extendMilli(endTime, this.getExtendMilli(), dateTimeZone), dateTimeZone);
        }

        /**
         * Delegates to the handler, passing this spec so the handler can read the spec's messages
         * and period.
         */
        String createTimeRangeTitle(@NonNull WxWeatherSample start, @NonNull WxWeatherSample end) {
            return this.addEvent.createTimeRangeTitle(this, start, end);
        }
    }

    /**
     * A rule whose events count as positive: impact is set to 1 instead of the default -1.
     */
    static class GoodEventSpec extends EventSpec {
        GoodEventSpec(WxWeatherEventCategory category, String id, int priority, Tester tester, String dataClassName,
                      WxWeatherEventPeriod period, AddEventForRule addEvent, @StringRes int... msgSingleOrRangeRes) {
            super(category, id, priority, tester, dataClassName, period, addEvent, msgSingleOrRangeRes);
            impact = 1.F;
        }
    }

    /**
     * Pairs singular and plural forms of a unit name; the one-argument constructor uses the same
     * text for both.
     */
    public static class SinglePlural {
        final String single;
        final String plural;

        SinglePlural(String str) {
            single = plural = str;
        }

        SinglePlural(String single, String plural) {
            this.single = single;
            this.plural = plural;
        }

        @NonNull
        @Override
        public String toString() {
            return single;
        }

        /**
         * Always the singular form. Use get(boolean) when the count decides the form.
         */
        public String get() {
            return single;
        }

        public String get(boolean single) {
            return single ? this.single : plural;
        }
    }

    /**
     * Runs every registered rule against the data from the given fetchers and returns the holder's
     * event list, sorted by ascending priority. A failure in one rule is logged and skipped, so
     * the result can be partial but is still returned.
     */
    @NonNull
    static WxWeatherEvents generateEvents(@NonNull Context context, @NonNull WxLocation location,
                                          @NonNull WxLanguage language, @NonNull WxUnit unitGroup, @NonNull List<BaseWxFetcher<? extends BaseData>> fetchers) {

        // Must run before any handler builds text, because handlers may read the unit-name tables
        // and EventSpec.toStr that init fills.
        init(context);

        WeatherHolder holder = new WeatherHolder(context, location, language, unitGroup, fetchers);
        // Starts from an empty event list, since the handlers append their events to
        // holder.events.
        holder.events.clear();

        for (EventSpec eventSpec : EVENT_SPECS.values()) {

            // Rule id filter; an empty filter runs every rule
            if (!TextUtils.isEmpty("") && !"".contains(eventSpec.id)) {
                continue;
            }
            // Rules whose data class the holder cannot supply are skipped with no log entry.
            if (holder.get(eventSpec.dataClassName) == null) {
                continue;
            }
            try {
                WxWeatherSamples wxDataList = holder.getSamples(eventSpec.dataClassName);
                if (wxDataList != null) {
                    // For single-period rules, the sample list is split into per-day groups, and
                    // each group runs the full init, per-sample addEvent and release cycle on its
                    // own, so handler state never mixes days.
                    if (eventSpec.period.isSinglePeriod()) {
                        SparseArray<WxWeatherSamples> periodList = WeatherRulesUtils.getSamplesPerDay(wxDataList);
                        for (int i = 0; i < periodList.size(); i++) {
                            WxWeatherSamples periodSamples = periodList.valueAt(i);
                            eventSpec.addEvent.init(holder, periodSamples, eventSpec, fetchers);
                            try {
                                for (WxWeatherSample periodSample : periodSamples.samples) {
                                    eventSpec.addEvent.addEvent(holder, periodSample, eventSpec, fetchers);
                                }
                                // release sits inside the try, so a day that throws skips release.
                                // The next day's init must therefore reset any leftover handler
                                // state.
                                eventSpec.addEvent.release();
                            } catch (Exception e) {
                                // A failing day is logged and the loop goes on to the next day
                                // instead of dropping the whole rule.
                                ALog.e.tagMsg("Failed to generate rule for day", e);
                            }
                        }
                    }
                    // Runs for every rule that has a sample list, including the single-period ones
                    // already handled day by day above. Range events always come from a fresh init
                    // over the whole list.
                    eventSpec.addEvent.init(holder, wxDataList, eventSpec, fetchers);
                    eventSpec.addEvent.addRangeEvent(holder, wxDataList, eventSpec, fetchers);
                    eventSpec.addEvent.release();
                } else {
                    // Data sources without a sample list fall back to one sample. init gets null
                    // samples here, so handlers used on this path must accept a null list.
                    WxWeatherSample data = holder.getSample(eventSpec.dataClassName);
                    if (data != null) {
                        eventSpec.addEvent.init(holder, null, eventSpec, fetchers);
                        eventSpec.addEvent.addEvent(holder, data, eventSpec, fetchers);
                        eventSpec.addEvent.release();
                    }
                }
            } catch (Exception e) {
                // Catches failures anywhere in this rule, including in range handling, logs the
                // spec through its toString, and goes on to the next rule. release is skipped in
                // that case.
                ALog.e.tagMsg("TWC-event-rule", eventSpec, " Rule exception ", e);
            }
        }

        // Ascending priority, so smaller numbers come first. Collections.sort is stable, so events
        // with equal priority keep the order they were added in, which itself follows the
        // unspecified map iteration order.
        Collections.sort(holder.events, (e1, e2) -> Integer.compare(e1.priority, e2.priority));

        if (logEventsCsv) {
            // Times are formatted in the holder's zone when it has one, otherwise in the device
            // default zone.
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.US);
            if (holder.timeZone != null) {
                timeFormat.setTimeZone(holder.timeZone);
            }
            for (WxWeatherEvent e : holder.events) {
                // One semicolon-separated line per event. The fields are fixed-width or truncated
                // (for example, the data class name is cut to 10 characters), so the columns line
                // up in the log.
                ALog.d.tagFmt("TWC-csv-event-rule", "%-5s; %10.10s; %-6.6s; %4d; %-25s; %12s; %12s; %15s; %s", e.identifier, e.eventSpec.dataClassName, e.period, e.priority,
                        e.eventSpec.tester.toString(), timeFormat.format(e.timeInterval.getStartMillis()), timeFormat.format(e.timeInterval.getEndMillis()), e.timeRangeTitle, e.text);
            }
            // Trailer lines record the settings the events were generated with, so a CSV dump can
            // be matched to its inputs.
            ALog.d.tagMsg("TWC-csv-event-rule", "Setting-Version=", WtInsightSDK.getVersion(context));
            ALog.d.tagMsg("TWC-csv-event-rule", "Setting-Location=", location);
            ALog.d.tagMsg("TWC-csv-event-rule", "Setting-Language=", language);
            ALog.d.tagMsg("TWC-csv-event-rule", "Setting-Units=", unitGroup);
            ALog.d.tagMsg("TWC-csv-event-rule", "Setting-Server=", WtInsightSDK.getInstance().getIsSunTest() ? "Test" : "Standard");
        }
        // The returned list is holder.events itself, taken after the cache is cleared. Callers
        // receive the holder's list, not a separate one.
        holder.clearCache();
        return holder.events;
    }

    /**
     * Synchronized, so concurrent first calls cannot both fill the shared unit tables.
     */
    public synchronized static void init(Context context) {
        // The temperature table being empty stands for all five tables being empty, since they are
        // filled together. After the first fill the tables keep the strings of that first
        // context's locale, while toStr below is refreshed on every call.
        if (WxWeatherSample.TEMPERATURE_UNIT_NAMES.isEmpty()) {
            WxWeatherSample.TEMPERATURE_UNIT_NAMES.put(WxUnit.Imperial, new SinglePlural(context.getString(R.string.rule_f)));
            WxWeatherSample.TEMPERATURE_UNIT_NAMES.put(WxUnit.Metric, new SinglePlural(context.getString(R.string.rule_c)));

            WxWeatherSample.RAIN_UNIT_NAMES.put(WxUnit.Imperial, new SinglePlural(context.getString(R.string.rule_in)));
            WxWeatherSample.RAIN_UNIT_NAMES.put(WxUnit.Metric, new SinglePlural(context.getString(R.string.rule_mm)));

            WxWeatherSample.SNOW_UNIT_NAMES.put(WxUnit.Imperial, new SinglePlural(context.getString(R.string.rule_in)));
            WxWeatherSample.SNOW_UNIT_NAMES.put(WxUnit.Metric, new SinglePlural(context.getString(R.string.rule_cm)));

            // Only the imperial distance unit has distinct singular and plural texts; every other
            // unit uses the one-argument SinglePlural.
            WxWeatherSample.DISTANCE_UNIT_NAMES.put(WxUnit.Imperial, new SinglePlural(context.getString(R.string.rule_mile), context.getString(R.string.rule_miles)));
            WxWeatherSample.DISTANCE_UNIT_NAMES.put(WxUnit.Metric, new SinglePlural(context.getString(R.string.rule_km)));

            WxWeatherSample.SPEED_UNIT_NAMES.put(WxUnit.Imperial, new SinglePlural(context.getString(R.string.rule_mph)));
            WxWeatherSample.SPEED_UNIT_NAMES.put(WxUnit.Metric, new SinglePlural(context.getString(R.string.rule_kph)));
        }
        // Runs on every call, outside the empty check, so EventSpec.toStr follows the latest
        // context's resources.
        EventSpec.toStr = context.getString(R.string.rule_time_range_to);
    }
}
