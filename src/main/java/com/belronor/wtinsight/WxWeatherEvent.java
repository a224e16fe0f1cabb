/*
 * Models one weather insight event with its priority, impact score, category, period kind, time
 * span and text, and orders events by priority and then by start time. Nested enums classify what
 * an event concerns and how its time span is shaped, and a list type collects events.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;

import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WxWeatherEvent implements Comparable<WxWeatherEvent> {

    /**
     * Impact runs from bad at -1 to happy at 1; events built with the no-argument constructor
     * start at bad.
     */
    public static final float IMPACT_BAD = -1;
    public static final float IMPACT_HAPPY = 1;

    enum WxWeatherEventCategory {
        UNKNOWN,

        PRECIPITATION,
        WIND,
        DEW_POINT,
        TEMPERATURE,
        WIND_CHILL,
        HEAT_INDEX,
        TEMPERATURE_HIGHER,
        TEMPERATURE_LOWER,
        TEMPERATURE_DELTA,
        SKY_CONDITION,
        VISIBILITY
    }

    enum WxWeatherEventPeriod {
        NOW,
        HOUR,
        HOUR_RANGE,
        DAY,
        DAY_RANGE,
        HOURLY_DAY,
        HOURLY_FULLDAY,
        ;


        /**
         * True only for NOW, HOUR and DAY; the range and hourly kinds cover several slots.
         */
        boolean isSinglePeriod () {
            return this == NOW || this == HOUR || this == DAY;
        }

        boolean isDaily() {
            return this == DAY_RANGE || this == DAY;
        }

        boolean isPerDay() {
            return this == HOURLY_FULLDAY || this == WxWeatherEventPeriod.HOURLY_DAY;
        }

    }

    final String identifier;
    final int priority;
    float impact;
    WxWeatherEventCategory category;
    WxWeatherEventPeriod period;
    final Interval timeInterval;
    final String text;
    String timeRangeTitle;
    WeatherRules.EventSpec eventSpec;

    WxWeatherEvent(String identifier, int priority, float impact, WxWeatherEventCategory category, WxWeatherEventPeriod period,
                          final Interval timeInterval, String text, WeatherRules.EventSpec eventSpec) {
        this.identifier = identifier;
        this.priority = priority;
        this.impact = impact;
        this.category = category;
        this.period = period;
        this.timeInterval = timeInterval;
        this.text = text;
        this.eventSpec = eventSpec;
    }

    /**
     * Yields a placeholder with an empty, zero-length interval at the epoch; period,
     * timeRangeTitle and eventSpec stay null.
     */
    public WxWeatherEvent() {
        category = WxWeatherEventCategory.UNKNOWN;

        identifier = "";
        timeInterval = new Interval(0,0);
        priority = 0;
        impact = IMPACT_BAD;
        text = "";
    }

    /**
     * Sorts by ascending priority, and on a tie puts the later start first: with equal priority,
     * starts of 10 and 20 ms give Long.compare(20, 10) = 1, so this event sorts after the other.
     */
    @Override
    public int compareTo(@NonNull final WxWeatherEvent o) {
        int cmp = Integer.compare(this.priority, o.priority);
        if (0 == cmp) {
            cmp = Long.compare(o.timeInterval.getStartMillis(), this.timeInterval.getStartMillis());
        }
        return cmp;
    }

    public static class WxWeatherEvents extends ArrayListEx<WxWeatherEvent> {
        public WxWeatherEvents(final int initialCapacity) {
            super(initialCapacity);
        }
    }


    @NonNull
    @Override
    public String toString() {
        // A 12-hour pattern with no year or minutes, printed in the formatter's default time zone.
        DateTimeFormatter sf = DateTimeFormat.forPattern("MMM dd hh a");
        return "WxWeatherEvent{" +
                "identifier='" + identifier + '\'' +
                ", priority=" + priority +
                ", period=" + period +
                ", from=" + sf.print(timeInterval.getStart()) +
                ", to=" + sf.print(timeInterval.getEnd()) +
                ", impact=" + impact +
                ", category=" + category +
                ", text='" + text + '\'' +
                ", title='" + timeRangeTitle + '\'' +

                ", eventSpec=" + eventSpec +
                '}';
    }
}
