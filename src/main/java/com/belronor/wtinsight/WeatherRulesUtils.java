/*
 * Turns weather samples into WxWeatherEvent entries according to rule specs. WeatherHolder
 * collects the last fetched weather data of the fetchers by class simple name, converts it lazily
 * into single samples or sample lists, and gathers the events created. Each AddEventForRule
 * subclass supplies test(), which returns a non-null Number for a sample that meets the spec's
 * tester; the base addEvent and addRangeEvent turn matching samples, or runs of them, into events
 * through addNewEvent, which fills a string resource with the values from getValues. Rules with
 * per-run state (samples, almanac data, extremes, day totals) expect init before testing and
 * release afterwards, and addRangeEvent calls eventSpec.addEvent.init again with each day's
 * samples for HOURLY_DAY and HOURLY_FULLDAY. The static helpers find runs of matches, sum or pick
 * extremes between two samples, and format values, hours and dates for the messages.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

class WeatherRulesUtils {

    static class WeatherHolder {
        /**
         * Last fetched data of each fetcher that is BaseWeatherData, keyed by the data object's
         * simple class name; a later fetcher whose data has the same simple name overwrites the
         * earlier one.
         */
        @NonNull
        final HashMap<String, BaseWeatherData>      data = new HashMap<>();
        /**
         * Lazily built sample lists per data class name; getSamples mutates the hourly list only
         * when it first builds it, so the merge of the current observation happens once per
         * clearCache.
         */
        @NonNull
        final HashMap<String, WxWeatherSamples> samplesCache = new HashMap<>();
        /**
         * Lazily built single samples per data class name, filled by getSample; a null result of
         * asSample is stored but treated as a miss on the next call, so it is converted again.
         */
        @NonNull
        final HashMap<String, WxWeatherSample> sampleCache = new HashMap<>();
        /**
         * Receives every event that addNewEvent creates successfully.
         */
        @NonNull
        final WxWeatherEvent.WxWeatherEvents          events;
        /**
         * Held weakly; addNewEvent resolves message strings through it, and if the context is gone
         * the resulting exception is caught there and no event is added.
         */
        @NonNull
        final WeakReference<Context>          refContext;
        @NonNull
        final WxLocation location;
        @NonNull
        final WxLanguage language;
        @NonNull
        final WxUnit units;
        int dayOfYear;
        /**
         * Stays null until getSamples merges a current observation into the hourly list, then
         * holds that observation's zone.
         */
        TimeZone timeZone = null;

        WeatherHolder(@NonNull Context context, @NonNull WxLocation location, @NonNull WxLanguage wxLanguage, @NonNull WxUnit wxUnit) {
            events = new WxWeatherEvent.WxWeatherEvents(0);
            this.refContext = new WeakReference<>(context);
            this.location = location;
            this.language = wxLanguage;
            this.units = wxUnit;
        }

        /**
         * Collects weather data from the fetchers' last results; data of any other BaseData type
         * is skipped, so get and getSample return null for its name.
         */
        WeatherHolder(@NonNull Context context, @NonNull WxLocation location, @NonNull WxLanguage wxLanguage, @NonNull WxUnit wxUnit, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            this(context, location, wxLanguage, wxUnit);
            for (final BaseWxFetcher<? extends BaseData> wxFetcher : wxFetchers) {
                final BaseData baseData = wxFetcher.getLastFetchedData();
                if (baseData instanceof BaseWeatherData) {
                    data.put(baseData.getClass().getSimpleName(), (BaseWeatherData)baseData);
                }
            }
        }

        BaseWeatherData get(final String name) {
            return data.get(name);
        }

        /**
         * Returns the cached sample for the data class name or converts the stored data once;
         * returns null, without caching anything, when no data of that name was collected.
         */
        WxWeatherSample getSample(@NonNull final String classCName) {
            WxWeatherSample wtSample = sampleCache.get(classCName);
            final BaseWeatherData wData = data.get(classCName);
            if (wtSample == null && wData != null) {
                wtSample = wData.asSample();
                sampleCache.put(classCName, wtSample);
            }
            return wtSample;
        }

        /**
         * Same lazy caching as getSample, for sample lists. For the hourly forecast the freshly
         * converted list also receives the current observation at index 0, taken through getSample
         * so the conversion is shared with the sample cache.
         */
        WxWeatherSamples getSamples(@NonNull final String classCName) {
            WxWeatherSamples wtSamples = samplesCache.get(classCName);
            final BaseWeatherData wData = data.get(classCName);
            if (wtSamples == null && wData != null) {
                wtSamples = wData.asSamples();
                samplesCache.put(classCName, wtSamples);

                if (classCName.equals(WxHourlyForecast.class.getSimpleName())) {
                    final WxWeatherSample sample = getSample(WxCurrentConditions.class.getSimpleName());
                    if (sample != null) {
                        // The current observation replaces the first hourly sample of the same hour and is put first
                        if (wtSamples.first(null).validTimeLocal.hourOfDay().roundFloorCopy().getHourOfDay()
                                == sample.validTimeLocal.hourOfDay().roundFloorCopy().getHourOfDay()) {
                            // Only hour of day is compared after flooring: an observation at 14:35
                            // replaces a first hourly sample at 14:00, while a first sample at
                            // 15:00 stays and the observation is put before it.
                            wtSamples.getList().remove(0);
                        }
                        wtSamples.getList().add(0, sample);

                        // Set only on the path where an observation was merged; otherwise the
                        // previous value, or null, remains.
                        timeZone =  sample.getLocation().getZone().toTimeZone();
                    }

                }
            }
            return wtSamples;
        }

        /**
         * Drops only the derived samples; the collected data and events stay, and the next
         * getSample or getSamples call rebuilds from data, including a new hourly merge.
         */
        void clearCache() {
            samplesCache.clear();
            sampleCache.clear();
        }

    }

    /**
     * Base of the rules: a subclass decides per sample through test, the base class groups
     * matching samples by the spec's period and emits events through addNewEvent with the
     * arguments from getValues, which subclasses override to fill the message placeholders.
     */
    public static abstract class AddEventForRule {
        /**
         * HOUR_MIN_SERIES is the shortest run accepted by findNextSeries, so a single matching
         * sample already makes a run; HOUR_BEGIN_DAY is the hour that starts a new day in
         * DAY_RANGE grouping.
         */
        static final int HOUR_MIN_SERIES = 1;  // count of hours
        static final int HOUR_BEGIN_DAY = 0;  // start of day
        static final int DAY_MIN_SERIES = 3;  // how many days in series

        /**
         * Sample list of the current run, set by init and read by helpers such as getNextSample,
         * maxSamples and sumSamples inside getValues; null before init and after release.
         */
        @Nullable WxWeatherSamples samples;
        /**
         * Minimum number of consecutive matching samples within one day for that day to count in
         * DAY_RANGE; DAY_MIN_SERIES unless a constructor sets another value.
         */
        final int dayMinSeries;
        /**
         * Spec of the current run, set by init; formatTimeRange reads its period and extension, so
         * it must be set before any values are formatted.
         */
        WeatherRules.EventSpec eventSpec;

        AddEventForRule() {
            dayMinSeries = DAY_MIN_SERIES;
        }

        AddEventForRule(int dayMinSeries) {
            this.dayMinSeries = dayMinSeries;
        }

        /**
         * Returns the tested value when the sample meets eventSpec's tester and null otherwise;
         * every grouping path treats any non-null result, even zero, as a match.
         */
        @Nullable
        abstract public Number test(@NonNull final WeatherHolder weatherHolder, @NonNull final WxWeatherSample currentSample, @NonNull final WeatherRules.EventSpec eventSpec);

        /**
         * Default message arguments: value and time of the first sample, plus the time of the
         * second when the two differ in validTimeLocal. A subclass that keeps the defaults of
         * formatValue and formatTime yields only empty strings.
         */
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            return isSingleSample(samples)
                    ? new String[]{formatValue(samples[0]), formatTime(samples[0])}
                    : new String[]{formatValue(samples[0]), formatTime(samples[0]), formatTime(samples[1])};
        }

        public String formatValue(@NonNull final WxWeatherSample sample) {
            return "";
        }

        public String formatTime(@NonNull final WxWeatherSample sample) {
            return "";
        }

        /**
         * Single-sample path: emits one event whose first and last sample are the same, only when
         * the period is a single period and test matches; the fetchers are not used here.
         */
        void addEvent(@NonNull final WeatherHolder weatherHolder, @NonNull final WxWeatherSample currentSample, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            if (test(weatherHolder, currentSample, eventSpec) != null &&
                    eventSpec.period.isSinglePeriod())
                addNewEvent(weatherHolder, currentSample, currentSample, eventSpec, getValues(currentSample));
        }

        /**
         * Stores the spec and sample list for the coming test and getValues calls; overrides call
         * this first and then derive their own state from the samples.
         */
        void init(@NonNull final WeatherHolder weatherHolder, @Nullable final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            this.eventSpec = eventSpec;
            this.samples = samples;
        }

        /**
         * Drops references held between runs; a subclass that keeps more state clears it in its
         * override after calling this.
         */
        void release() {
            eventSpec = null;
            samples = null;
        }

        /**
         * Groups matching samples by eventSpec.period. A null list does nothing, and a period not
         * listed in the switch produces no event.
         */
        void addRangeEvent(@NonNull final WeatherHolder weatherHolder, @NonNull final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            if (notNull(samples)) {
                // Reused buffer whose entries are the matching sample or null at the same index,
                // so every non-match splits runs.
                final ArrayListEx<WxWeatherSample> valueSeries = new ArrayListEx<>(samples.size());
                switch (eventSpec.period) {
                    case HOUR_RANGE: { // every sequence of valid samples gives one event
                        int pos = 0;
                        for (int i = 0; i < samples.samples.size(); i++) {
                            final WxWeatherSample currentSample = samples.samples.get(i);
                            final Number testValue = test(weatherHolder, currentSample, eventSpec);
                            valueSeries.add(testValue != null ? currentSample : null);
                        }
                        Series<WxWeatherSample> sample;
                        // Each call returns the next run of consecutive matches from pos. Example:
                        // matches at indexes 0, 1 and 4 of five samples give the run 0..1 with
                        // nextIdx 3, then the run 4..4, then null ends the loop.
                        while ((sample = Series.findNextSeries(pos, valueSeries, HOUR_MIN_SERIES)) != null) {
                            final WxWeatherEvent wxEvent = addNewEvent(weatherHolder, sample.first, sample.last, eventSpec, getValues(sample.first, sample.last));
                            // postProcess receives the event just added, or the shared placeholder
                            // if adding failed; only this period calls it.
                            postProcess(wxEvent, weatherHolder, sample.first, sample.last, eventSpec, getValues(sample.first, sample.last));
                            pos = sample.nextIdx;
                        }
                    }
                    break;
                    case DAY_RANGE: { // valid sequences of days, no event per day Grab longest sequence of days.

                        final ArrayListEx<Series<WxWeatherSample>> daySeries = new ArrayListEx<>();
                        // The extra iteration with no sample closes the final day, so its run is
                        // judged like every other day's.
                        for (int i = 0; i <= samples.samples.size(); i++) {
                            final WxWeatherSample currentSample = samples.samples.get(i, null);
                            if (currentSample == null || // last iteration i == samples.size()
                                    currentSample.validTimeLocal.getHourOfDay() == HOUR_BEGIN_DAY || currentSample.isDayPeriod()) {
                                // A sample at hour 0, or one for which isDayPeriod holds, starts a
                                // new day: the longest run of the day just ended, or null when it
                                // is shorter than dayMinSeries, is appended, so daySeries holds
                                // one entry per day. A boundary at the very first sample appends a
                                // null for the empty day before it.
                                daySeries.add(Series.findLongestSeries(valueSeries, dayMinSeries));
                                valueSeries.clear();
                            }
                            // The boundary sample is added after the clear, so it belongs to the
                            // day it starts.
                            final Number testValue = currentSample != null ? test(weatherHolder, currentSample, eventSpec) : null;
                            valueSeries.add(testValue != null ? currentSample : null);
                        }
                        Series<Series<WxWeatherSample>> sample;
                        // convert list of days to list of samples
                        int pos = 0;
                        // Consecutive days that each had a qualifying run merge into one event
                        // from the first run's first sample to the last run's last sample; a day
                        // without a run splits events. Example: entries null, run, run, null, run
                        // give one event over entries 1 and 2 and another for entry 4.
                        while ((sample = Series.findNextSeries(pos, daySeries, HOUR_MIN_SERIES)) != null) {
                            addNewEvent(weatherHolder, sample.first.first, sample.last.last, eventSpec, getValues(sample.first.first, sample.last.last));
                            pos = sample.nextIdx;
                        }
                    }
                    break;
                    case HOURLY_FULLDAY:
                    case HOURLY_DAY: { // event for all valid samples per day
                        // Buckets are keyed by day of year and visited in ascending key order,
                        // with at most one event per bucket.
                        final SparseArray<WxWeatherSamples> dayMap = getSamplesPerDay(samples);
                        // look if some samples per day has valid value
                        for (int i = 0; i < dayMap.size(); i++) {
                            final WxWeatherSamples daySamples = dayMap.valueAt(i);
                            // Re-initialises the spec's rule with only this day's samples, so
                            // stateful rules compute their extremes, deltas or totals per day
                            // before test is called on them.
                            eventSpec.addEvent.init(weatherHolder, daySamples, eventSpec, wxFetchers);
                            valueSeries.clear();
                            // extract valid samples by day
                            for (int j = 0; j < daySamples.getList().size(); j++) {
                                final WxWeatherSample currentSample = daySamples.samples.get(j, null);
                                final Number testValue = currentSample != null ? test(weatherHolder, currentSample, eventSpec) : null;
                                if (testValue != null)
                                    valueSeries.add(currentSample);
                            }
                            if (valueSeries.size() > 0) {
                                // refine may shrink or replace the list, as AddTemperatureChange
                                // does, before its first and last entries bound the event.
                                refine(valueSeries);
                                addNewEvent(weatherHolder, valueSeries.first(), valueSeries.last(), eventSpec, getValues(valueSeries.first(), valueSeries.last()));
                            }
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Hook run on one day's matching samples before its HOURLY_DAY or HOURLY_FULLDAY event is
         * built; the base leaves the list unchanged.
         */
        void refine(final ArrayListEx<WxWeatherSample> wxWeatherSamples) {    }

        /**
         * Hook run after each HOUR_RANGE event is added, with the same values that built its
         * message; the base does nothing.
         */
        void postProcess(@NonNull WxWeatherEvent wxEvent, @NonNull WeatherHolder weatherHolder, final WxWeatherSample first, final WxWeatherSample last, @NonNull WeatherRules.EventSpec eventSpec, Object... values) {    }

        /**
         * Formats one end of a range: index 0 gives the start as is, any other index the sample's
         * time extended by getExtendMilli. A start on the same day as a separate end omits the day
         * name, and DAY_RANGE gives full day names instead of hours. Example: 2 PM to 5 PM Tuesday
         * with a one-hour extension gives "2PM" for index 0 and "6PM Tuesday" for index 1 in a
         * 12-hour language.
         */
        String formatTimeRange(final int index, @NonNull final WxWeatherSample ...samples) {
            final boolean isDayOnly = !isSingleSample(eventSpec, samples) && index == 0 && sameDay(samples);
            final WxWeatherSample sample = samples[index];
            final DateTime date = index == 0 ? sample.validTimeLocal : sample.validTimeLocal.plusMillis(eventSpec.getExtendMilli());
            return eventSpec.period == WxWeatherEvent.WxWeatherEventPeriod.DAY_RANGE ?
                    formatDate(date, sample.getLanguage().locale(),  false) :
                    formatHour(date, sample, isDayOnly, false);
        }

        /**
         * With addDayName, per-day periods are titled like daily ones; without it only daily
         * periods are.
         */
        boolean isTitleDaily(@NonNull WeatherRules.EventSpec eventSpec, boolean addDayName) {
            return addDayName ? eventSpec.period.isDaily() || eventSpec.period.isPerDay() : eventSpec.period.isDaily();
        }

        /**
         * Builds the upper-case title in the first sample's language locale. A normal spec with a
         * single period, or whose samples count as one, gets one day name or one hour; otherwise a
         * range is formatted whose end is stretched by getExtendTitleMilli.
         */
        String createTimeRangeTitle(@NonNull WeatherRules.EventSpec eventSpec, @NonNull WxWeatherSample firstSample, @NonNull WxWeatherSample lastSample) {
            final Locale locale = firstSample.wxLanguage.locale();
            if (eventSpec.isNormal() && (eventSpec.period.isSinglePeriod() || isSingleSample(eventSpec, firstSample, lastSample))) {
                return isTitleDaily(eventSpec, false) ?
                        formatDOW(firstSample.validTimeLocal, firstSample,false ).toUpperCase(locale) :
                        formatHour(firstSample, false, false).toUpperCase(locale);
            } else {
                final DateTime firstDate =firstSample.validTimeLocal;
                final DateTime lastDate = lastSample.validTimeLocal.plusMillis(eventSpec.getExtendTitleMilli());

                if (isTitleDaily(eventSpec, true)) {
                    final String firstDay = formatDate(firstDate,  locale,   true ).toUpperCase(locale);
                    final String lastDay = formatDate(lastDate,  locale,  true ).toUpperCase(locale);
                    // Abbreviated names are compared first and equal names collapse to one full
                    // day name, so Monday to Monday gives "MONDAY", while Monday to Wednesday
                    // gives "MON" + toStr + "WED".
                    return firstDay.equals(lastDay) ?
                            formatDate(lastDate, locale, false).toUpperCase(locale) :
                            firstDay + WeatherRules.EventSpec.toStr + lastDay;
                }
                // Hourly ranges drop the day name from the start when both ends share a day of
                // year, while the end always carries an abbreviated day name.
                return formatHour(firstDate, firstSample, firstDate.getDayOfYear() == lastDate.getDayOfYear(), true).toUpperCase(locale) +
                                WeatherRules.EventSpec.toStr +
                                formatHour(lastDate, lastSample , false, true).toUpperCase(locale);
            }
        }
    } // END AddEventForRule class


    // ================ HELPERS =================

    static SparseArray<WxWeatherSamples> getSamplesPerDay(@NonNull final WxWeatherSamples samples) {
        // Groups samples into per-day containers keyed by getDayOfYear, each created with cloneAux
        // from the source and filled in source order; the key ignores the year, and the capacity
        // hint assumes about 24 samples per day.
        final SparseArray<WxWeatherSamples> fullDaysMap = new SparseArray<>(samples.size() / 24 + 1);
        for (WxWeatherSample sample : samples.getList()) {
            final int day = sample.getDayOfYear();
            if (fullDaysMap.get(day) == null)
                fullDaysMap.put(day, WxWeatherSamples.cloneAux(samples));
            final WxWeatherSamples daySample = fullDaysMap.get(day);
            daySample.add(sample);
        }
        return fullDaysMap;
    }

    /**
     * Extracts the number that minSamples, maxSamples and sumSamples compare or add; the rule
     * classes that implement it pass themselves.
     */
    interface GetValue {
        Number getValue(final WxWeatherSample sample);
    }

    /**
     * Returns the sample with the smallest value between the positions of the first and, if given,
     * the second pair sample in samples, both inclusive. Without a list, or when either sample is
     * not found by getSamplePosition, the first pair sample is returned.
     */
    private static WxWeatherSample minSamples(@Nullable final WxWeatherSamples samples, @NonNull GetValue getValue, final WxWeatherSample ...pairSamples) {
        if (samples == null)
            return pairSamples[0];
        int idx = getSamplePosition(pairSamples[0], samples);
        int idxLast = pairSamples.length > 1 ? getSamplePosition(pairSamples[1], samples) : idx;
        WxWeatherSample minSamples = pairSamples[0];
        while (idx >= 0 && idx <= idxLast) {
            final WxWeatherSample sample = samples.get(idx++);
            // Values are compared as floats and strict < keeps the earliest on ties; with values
            // 70, 68, 68 at positions 2 to 4 the sample at position 3 is returned.
            final float valueMin = getValue.getValue(minSamples).floatValue();
            final float valueSample = getValue.getValue(sample).floatValue();
            if (valueSample < valueMin)
                minSamples = sample;
        }
        return minSamples;
    }

    /**
     * Mirror of minSamples for the largest value, again keeping the earliest sample on ties and
     * falling back to the first pair sample.
     */
    private static WxWeatherSample maxSamples(@Nullable final WxWeatherSamples samples, @NonNull GetValue getValue, final WxWeatherSample ...pairSamples) {
        if (samples == null)
            return pairSamples[0];
        int idx = getSamplePosition(pairSamples[0], samples);
        int idxLast = pairSamples.length > 1 ? getSamplePosition(pairSamples[1], samples) : idx;
        WxWeatherSample maxSample = pairSamples[0];
        while (idx >= 0 && idx <= idxLast) {
            final WxWeatherSample sample = samples.get(idx++);
            final float valueMax = getValue.getValue(maxSample).floatValue();
            final float valueSample = getValue.getValue(sample).floatValue();
            if (valueSample > valueMax)
                maxSample = sample;
        }
        return maxSample;
    }

    /**
     * Adds the values of all samples from start to end inclusive in list order. Without a list
     * only start's value is returned; an unknown position or an end before the start logs an error
     * and yields 0.
     */
    private static float sumSamples(@Nullable final WxWeatherSamples samples, @NonNull final WxWeatherSample start, final WxWeatherSample end, @NonNull GetValue getValue) {
        if (samples == null)
            return getValue.getValue(start).floatValue();
        final int idxStart = getSamplePosition(start, samples);
        final int idxEnd = getSamplePosition(end, samples);
        float sum = 0;
        if (idxStart >= 0 && idxStart <= idxEnd) {
            for (int i = idxStart; i <= idxEnd; i++) {
                final WxWeatherSample sample = samples.getList().get(i);
                final float value = getValue.getValue(sample).floatValue();
                sum += value;
            }
        } else
            ALog.e.tagMsg("sumSamples", "Cannot sum series");

        return sum;
    }

    /**
     * Sums the values stored between the two day keys, both inclusive, in the SparseArray's
     * ascending key order, wrapping past the last key when the start key is after the end key.
     * Days with no entry are simply not in the range. A missing key logs and returns 0.
     */
    private static float sumFloats(@NonNull final SparseArray<Float> floats, final int startDay, final int endDay) {
        final int idxStart = floats.indexOfKey(startDay);
        final int idxEnd = floats.indexOfKey(endDay);
        float sum = 0;
        if (idxStart >= 0 && idxStart <= idxEnd) {
            for (int i = idxStart; i <= idxEnd; i++)
                sum += floats.valueAt(i);
        } else if (idxEnd >= 0 && idxStart > idxEnd) {
            for (int i = idxStart; i < floats.size(); i++)
                sum += floats.valueAt(i);
            for (int i = 0; i <= idxEnd; i++)
                sum += floats.valueAt(i);
        } else
            ALog.e.tagMsg("sumSamples", "Cannot sum series");

        return sum;
    }

    /**
     * Decide if this period is a single sample event or a range sample event.
     * @param samples List of samples
     * @return true if the event is a single sample
     */
    private static boolean isSingleSample(final WxWeatherSample ...samples) {
        // Also true for a null array. The comparison uses DateTime.equals, so two distinct objects
        // for the same instant and chronology count as one sample.
        return samples == null || // single sample
                samples.length == 1 ||
                samples[0].validTimeLocal.equals(samples[1].validTimeLocal); // single sample
    }

    /**
     * Example: for a daily period, samples at 06:00 and 18:00 of the same day count as one; a lone
     * sample under a spec with a one-hour extension does not.
     */
    private static boolean isSingleSample(final WeatherRules.EventSpec eventSpec, final WxWeatherSample ...samples) {
        //  if start.validTime == last.validTime or array length = 1, it's single sample
        if (isSingleSample(samples)) // single sample or
            return eventSpec.getExtendMilli() == 0; // single sample only when there is no extend period
        else // a daily range within one day
            return eventSpec.period.isDaily() && sameDay(samples);
    }

    /**
     * Formats a number with its unit name. The first format is used for Imperial units or when
     * only one is given, the second otherwise; the value is formatted once with an empty unit to
     * decide the singular form, then again with the unit name chosen by it.
     */
    private static String wxFormat(final Number value, final WxUnit wxUnit, final Map<WxUnit, WeatherRules.SinglePlural> unitMap, final String ...format) {
        final String sFormat = wxUnit == WxUnit.Imperial || format.length == 1 ? format[0] : format[1];
        final String testFormat = String.format(Locale.getDefault(), sFormat, value.floatValue(), "");
        // Matches outputs like "1", "1.0" or "1,0" under the default locale, and digit fractions;
        // with "%.0f%s", 0.6 prints "1" and takes the singular unit, while 1.6 prints "2" and
        // takes the plural.
        final boolean isSingle = testFormat.matches("(1|1[.,]0*|[0-9]/[0-9])[^0-9]*$");
        final String unitName = unitMap.get(wxUnit).get(isSingle);
        return String.format(Locale.getDefault(), sFormat, value.floatValue(), unitName);
    }

    /**
     * Variant for values already formatted as text, such as fractions from asFraction; the value
     * is inserted through %s as given.
     */
    private static String wxFormat(final String value, final WxUnit wxUnit, final Map<WxUnit, WeatherRules.SinglePlural> unitMap, final String ...format) {
        final String sFormat = wxUnit == WxUnit.Imperial || format.length == 1 ? format[0] : format[1];
        final boolean isSingle = value.matches("(1|1.0*|[0-9]/[0-9])[^0-9]*$"); // represent 1, 1.x. 1/x
        final String unitName = unitMap.get(wxUnit).get(isSingle);
        return String.format(Locale.getDefault(), sFormat, value, unitName);
    }

    /**
     * Minutes read by frostbiteMinutes: rows are wind speed from 0 to 60 mph in 5 mph steps,
     * columns air temperature from -45 to 15 °F in 5 °F steps.
     */
    private static final int[][] FROST_MINUTES = {
            // -45  -40  -35  -30  -25  -20  -15  -10   -5    0    5   10   15 (air temperature F)
            {  99,  99,  99,  99,  99,  99,  99,  99,  99,  99,  99,  99,  99}, //   0 (wind speed mph)
            {  10,  10,  30,  30,  30,  30,  30,  30,  99,  99,  99,  99,  99}, //   5
            {  10,  10,  10,  10,  10,  30,  30,  30,  30,  99,  99,  99,  99}, //  10
            {   5,   5,  10,  10,  10,  10,  30,  30,  30,  30,  99,  99,  99}, //  15
            {   5,   5,   5,  10,  10,  10,  10,  30,  30,  30,  99,  99,  99}, //  20
            {   5,   5,   5,   5,  10,  10,  10,  10,  30,  30,  99,  99,  99}, //  25
            {   5,   5,   5,   5,  10,  10,  10,  10,  10,  30,  30,  99,  99}, //  30
            {   5,   5,   5,   5,   5,   5,  10,  10,  10,  30,  30,  99,  99}, //  35
            {   5,   5,   5,   5,   5,   5,  10,  10,  10,  30,  30,  99,  99}, //  40
            {   5,   5,   5,   5,   5,   5,   5,  10,  10,  30,  30,  99,  99}, //  45
            {   5,   5,   5,   5,   5,   5,   5,  10,  10,  30,  30,  99,  99}, //  50
            {   5,   5,   5,   5,   5,   5,   5,  10,  10,  10,  30,  30,  99}, //  55
            {   5,   5,   5,   5,   5,   5,   5,   5,  10,  10,  30,  30,  99}, //  60
    };

    //F = (ºC × 1.8) + 32

    private static int frostbiteMinutes(final float airTemperatureCelsius, final float windSpeedKmh, final WxUnit wxUnit) {
        // For Imperial units the arguments are taken as mph and °F already, despite the parameter
        // names; other units are converted first.
        final float windSpeedMph =  wxUnit == WxUnit.Imperial ? windSpeedKmh : WxWeatherSample.toMPH(windSpeedKmh);
        final float airTemperatureFahrenheit =  wxUnit == WxUnit.Imperial ? airTemperatureCelsius : WxWeatherSample.toFahrenheit(airTemperatureCelsius);
        // Indexes are rounded to the nearest 5-degree and 5-mph step and clamped to the table
        // edges. Example: 0 °F and 20 mph give column round(45 / 5) = 9 and row 4, so 30 minutes;
        // -60 °F clamps to column 0 and 80 mph to row 12.
        final int tempCol = Math.max(0, Math.min(12, Math.round((airTemperatureFahrenheit + 45.f) / 5.f)));
        final int windSpeedRow = Math.max(0, Math.min(12, Math.round(windSpeedMph / 5.f)));
        return FROST_MINUTES[windSpeedRow][tempCol];
    }

    /**
     * Turns a distance into display text: 0 or less gives "0", above 1.5 one decimal in US format,
     * anything between the nearest of the listed fractions.
     */
    private static String asFraction(final Number distance) {
        final float distanceF = distance.floatValue();

        if (distanceF <= 0)
            return "0";
        if (distanceF > 1.5f )
            return String.format(Locale.US, "%.1f", distanceF);

        // fractions
        final float valuesFractions[]   = {0.f, 0.125f, 0.25f, 0.5f,  0.75f, 1.f};
        final String strFractions[] = {"0",  "1/8", "1/4", "1/2",  "3/4", "1"};
        double minDiff = Integer.MAX_VALUE;
        String retValue = strFractions[0];
        // Strict < keeps the earlier fraction on ties. Example: 0.3 is 0.05 from 1/4 and 0.2 from
        // 1/2, giving "1/4"; 0.375 is equally far from 1/4 and 1/2 and also gives "1/4"; 1.4 gives
        // "1".
        for (int i = 0; i < valuesFractions.length; i++) {
            final double value = valuesFractions[i];
            final double diff = Math.abs(distanceF - value);
            if (diff < minDiff) {
                minDiff = diff;
                retValue = strFractions[i];
            }
        }
        return retValue;
    }

    /**
     * True for fewer than two samples; otherwise only the first two are compared, by day of year
     * alone.
     */
    private static boolean sameDay(@NonNull final WxWeatherSample ...samples) {
        return samples.length < 2 || samples[0].getDayOfYear() == samples[1].getDayOfYear();
    }

    private static String formatHour(@NonNull final WxWeatherSample sample, final boolean withoutDay) {
        return formatHour(sample.validTimeLocal, sample, withoutDay, false);
    }

    private static String formatHour(@NonNull final WxWeatherSample wxSample, final boolean withoutDay, boolean abbrevDow) {
        return formatHour(wxSample.validTimeLocal, wxSample, withoutDay, abbrevDow);
    }

    /**
     * Uses the 12-hour pattern "ha" when the language's time format has an am/pm marker and "H:00"
     * otherwise, then appends the short or full day name unless withoutDay. Example: 15:00 on a
     * Tuesday gives "3PM Tue" or "15:00 Tuesday".
     */
    private static String formatHour(@NonNull final DateTime dateTime, @NonNull final WxWeatherSample wxSample, final boolean withoutDay, boolean abbrevDow) {
        final String fmt = wxSample.getLanguage().timeFmt().contains("a") ? "ha" : "H:00";
        DateTimeFormatter fmtTime = withoutDay ? DateTimeFormat.forPattern(fmt) : DateTimeFormat.forPattern(fmt + (abbrevDow ? " EEE" : " EEEE"));
        fmtTime = fmtTime.withLocale(wxSample.getLanguage().locale());
        return dateTime.toString(fmtTime);
    }

    /**
     * Day name of dateTime in the sample's language; the sample supplies only the locale.
     */
    private static String formatDOW(@NonNull final DateTime dateTime, @NonNull final WxWeatherSample wxSample, final boolean singleLine) {
        return formatDate(dateTime, wxSample.getLanguage().locale(), singleLine);
    }

    /**
     * Abbreviated day name of the sample's own time.
     */
    static String formatDate(@NonNull final WxWeatherSample sample) {
        return formatDate(sample.validTimeLocal, sample.getLanguage().locale(), true);
    }

    /**
     * EEE gives the abbreviated day name and EEEE the full one, in the given locale.
     */
    private static String formatDate(@NonNull final DateTime dateTime, final Locale locale, final boolean singleLine) {
        DateTimeFormatter fmtTime = DateTimeFormat.forPattern(singleLine ? "EEE" : "EEEE");
        fmtTime = fmtTime.withLocale(locale);
        return dateTime.toString(fmtTime);
    }

    /**
     * Prepends the current observation only when the list is not empty and the observation is
     * earlier than its first sample; a new list is built for that, so the list passed in keeps its
     * contents.
     */
    private static ArrayListEx<WxWeatherSample> insertCurrentObs(@NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers, @NonNull ArrayListEx<WxWeatherSample> samples) {
        if (samples.size() > 0) {
            final WxWeatherSample current = getSampleFor(wxFetchers, WxCurrentFetcher.class); // Add current obs
            if (current != null && current.validTimeLocal.isBefore(samples.get(0).validTimeLocal.getMillis())) {
                final ArrayListEx<WxWeatherSample> tmp = new ArrayListEx<>(samples.size() + 1);
                tmp.add(current);
                tmp.addAll(samples);
                samples = tmp;
            }
        }
        return samples;
    }

    /**
     * Creates, registers and returns an event from firstSample's begin to lastSample's end in
     * firstSample's zone. The message resource is chosen by whether the pair counts as one sample
     * (index 0) or a range (index 1), falling back to index 0 when the spec has only one. Any
     * exception is logged and DUMMY_EVENT is returned without being added to the holder.
     */
    @NonNull
    private static WxWeatherEvent addNewEvent(@NonNull final WeatherHolder weatherHolder, @NonNull final WxWeatherSample firstSample, @NonNull final WxWeatherSample lastSample, @NonNull final WeatherRules.EventSpec eventSpec, final Object ...params) {
        try {
            final int idx = isSingleSample(eventSpec, firstSample, lastSample) ? 0 : 1;
            final int msgResId = idx < eventSpec.msgSingleOrRangeRes.length ? eventSpec.msgSingleOrRangeRes[idx] : eventSpec.msgSingleOrRangeRes[0];
            final WxWeatherEvent wxEvent = new WxWeatherEvent(eventSpec.id,
                    eventSpec.priority,
                    eventSpec.impact,
                    eventSpec.category,
                    eventSpec.period,
                    eventSpec.createInterval(firstSample.beginValidMillis(), lastSample.endValidMillis(), firstSample.getLocation().getZone()),
                    weatherHolder.refContext.get().getString(msgResId, params), eventSpec);

            // Registration follows the message and title, so a failure in either leaves the
            // holder's events unchanged.
            wxEvent.timeRangeTitle = eventSpec.createTimeRangeTitle(firstSample, lastSample);
            weatherHolder.events.add(wxEvent);

            return wxEvent;
        }
        catch (Exception e) {
            ALog.e.tagMsg("TWC-event", "Failed to add WeatherRule for ", eventSpec.id, e);
        }
        return DUMMY_EVENT;
    }

    /**
     * Shared placeholder so callers never get null; every failure returns this same object.
     */
    private static final WxWeatherEvent DUMMY_EVENT = new WxWeatherEvent();

    /**
     * True when the tester matches the hour the sample starts in or the last hour before it ends.
     * Example: a 1-hour sample at 23:00 ends at 0:00 and (0 + 23) % 24 = 23, so both checks test
     * 23; a 3-hour sample at 13:00 tests 13 and 15.
     */
    private static boolean testHourlyPeriod(WeatherRules.EventSpec eventSpec, DateTime dateTime, final WxWeatherSample sample) {
        return dateTime != null && sample != null && (
                eventSpec.tester.match(dateTime.getHourOfDay()) ||
                  eventSpec.tester.match((dateTime.plusMillis(sample.periodMilli ).getHourOfDay() + 23) % 24)
                );
    }

    /**
     * Returns the last fetched data of the first fetcher of the given class whose data is
     * BaseWeatherData; a matching fetcher holding other data is passed over, and null means none
     * qualified.
     */
    @Nullable
    private static BaseWeatherData getWeatherDataFor(@NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers, final Class<? extends BaseWxFetcher> wxFetchClass) {
        for(BaseWxFetcher<? extends BaseData> wxFetch: wxFetchers) {
            if (wxFetchClass.isInstance(wxFetch)) {
                final BaseData wxData = wxFetch.getLastFetchedData();
                if (wxData instanceof BaseWeatherData)
                    return (BaseWeatherData)wxData;
            }
        }
        return null;
    }

    /**
     * Converts that data to one sample with asSample, or returns null when there is none.
     */
    @Nullable
    private static WxWeatherSample getSampleFor(@NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers, final Class<? extends BaseWxFetcher> wxFetchClass) {
        final BaseWeatherData weatherData = getWeatherDataFor(wxFetchers, wxFetchClass);
        if (weatherData != null)
            return weatherData.asSample();
        return null;
    }

    /**
     * First non-null sample on the given Joda day of week, from 1 for Monday to 7 for Sunday; null
     * when none falls on it.
     */
    @Nullable
    private static WxWeatherSample getSampleForDayOfWeek(int dayOfWeek, @NonNull final WxWeatherSamples samples) {
        for(final WxWeatherSample sample: samples.samples) {
            if (sample != null) {
                if (sample.validTimeLocal.getDayOfWeek() == dayOfWeek) {
                    return sample;
                }
            }
        }
        return null;
    }

    /**
     * Neighbour by list position; the position comes from getSamplePosition, so the sample must
     * share its DateTime object with a list entry; null without a list.
     */
    @Nullable
    private static WxWeatherSample getPreviousSample(@NonNull final WxWeatherSample currentSample, @Nullable final WxWeatherSamples samples) {
        final int idx = getSamplePosition(currentSample, samples);
        return samples != null ? samples.get(idx -1, null) : null;
    }

    /**
     * Same as getPreviousSample, one position later.
     */
    @Nullable
    private static WxWeatherSample getNextSample(@NonNull final WxWeatherSample currentSample, @Nullable final WxWeatherSamples samples) {
        final int idx = getSamplePosition(currentSample, samples);
        return samples != null ? samples.get(idx +1, null) : null;
    }

    /**
     * Linear search comparing validTimeLocal by reference (==), not equals, so only a sample
     * sharing the same DateTime object is found; -1 when absent or when the list is null.
     */
    private static int getSamplePosition(@NonNull final WxWeatherSample currentSample, @Nullable final WxWeatherSamples samples) {
        if (samples != null)
            for (int i = 0; i < samples.size(); i++)
                if (currentSample.validTimeLocal == samples.get(i).validTimeLocal)
                    return i;
        return -1;
    }

    /**
     * False as soon as any argument is null; true when there are none.
     */
    private static boolean notNull(final Object...objects) {
        for(final Object object: objects) {
            if (object == null)
                return false;
        }
        return true;
    }


    /**
     * A run found in a list that uses nulls as separators: its first and last element, its length,
     * and nextIdx, the index after the separator that ended it.
     */
    private static class Series<T> {
        /**
         * -1 marks that no run was found, so any run of length 1 or more replaces it.
         */
        int sequenceLength = -1;
        T first;
        T last;
        int nextIdx;

        @NonNull
        @Override
        public String toString() {
            return String.valueOf(sequenceLength);
        }

        /**
         * Scans every run of non-null entries and keeps the longest, the earliest on ties; returns
         * null when there is no run or the longest is shorter than minSeriesLength, and leaves
         * nextIdx at 0. Example: a, b, null, c, d, e gives c..e of length 3.
         */
        static <T> Series<T> findLongestSeries(final ArrayListEx<T> sequence, final int minSeriesLength) {
            int i = 0;
            final Series<T> maxSeries = new Series<>();

            while (true) {
                while (i < sequence.size() && sequence.get(i) == null) i++;
                int j = i+1;
                while (j < sequence.size() && sequence.get(j) != null) j++;

                // j can exceed the size only when the skip reached the end, so no run is recorded
                // then.
                if (j <= sequence.size()) {
                    final int thisLength = j - i;
                    if (thisLength > maxSeries.sequenceLength) {
                        maxSeries.first = sequence.get(i);
                        maxSeries.last = sequence.get(j - 1);
                        maxSeries.sequenceLength = thisLength;
                    }
                }
                // Index j holds a null or is the end, so the scan resumes after it.
                i = j+1;
                if (i >= sequence.size())
                    break;
            }
            return maxSeries.sequenceLength < minSeriesLength ? null : maxSeries;
        }

        /**
         * Returns the first run starting at or after pos, with nextIdx set past the null that ends
         * it, or null when none remains or it is shorter than minSeriesLength.
         */
        static <T> Series<T> findNextSeries(int pos, final ArrayListEx<T> sequence, final int minSeriesLength) {
            int i = pos;
            final Series<T> maxSeries = new Series<>();

            while (i < sequence.size() && sequence.get(i) == null) i++;
            int j = i+1;
            while (j < sequence.size() && sequence.get(j) != null) j++;

            if (j <= sequence.size()) {
                final int thisLength = j - i;
                if (thisLength > maxSeries.sequenceLength) {
                    maxSeries.first = sequence.get(i);
                    maxSeries.last = sequence.get(j - 1);
                    maxSeries.sequenceLength = thisLength;
                    maxSeries.nextIdx = j+1;
                }
            }

            return maxSeries.sequenceLength < minSeriesLength ? null : maxSeries;
        }
    }

    /**
     * Rule that walks the samples itself instead of through test, which never matches: field
     * selects one check, and for VISIBILITY, SNOW and RAIN a counter of preceding samples of the
     * relevant kind must reach gapLength before an event fires.
     */
    static class AddChange extends AddEventForRule {
        WxAlmanacDaily almanacDaily;
        String dateStr;
        Float valueAlmanac;
        Number valueTest;
        WeatherHolder weatherHolder;
        Integer yearAlmanac;
        Field field;
        /**
         * Samples that must precede a match for VISIBILITY, SNOW and RAIN events; 0 lets any match
         * fire.
         */
        int gapLength;

        AddChange(final Field field, final int gapLength) {
            this.field = field;
            this.gapLength = gapLength;
        }

        /**
         * Besides the base state keeps weatherHolder, which getPtype needs, so init must precede
         * addRangeEvent.
         */
        @Override
        void init(@NonNull final WeatherHolder weatherHolder, @Nullable final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            super.init(weatherHolder, samples, eventSpec, wxFetchers);
            this.almanacDaily = (WxAlmanacDaily) getWeatherDataFor(wxFetchers, WxAlmanacDailyFetcher.class);
            this.eventSpec = eventSpec;
            this.weatherHolder = weatherHolder;
        }

        @Override
        void release() {
            super.release();
            this.weatherHolder = null;
            this.almanacDaily = null;
        }

        /**
         * Visits every sample once in list order; null samples never match, and for SNOW and RAIN
         * a null sample also resets the gap.
         */
        @Override
        public void addRangeEvent(@NonNull final WeatherHolder weatherHolder, @Nullable final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            if (samples != null) {
                String prevPrecipType = "";
                // count of samples since the last matching one
                int gap = 0;
                for (final WxWeatherSample sample : samples.samples) {
                    switch (field) {
                        case VISIBILITY:
                            if (sample != null && WxWeatherSample.isNumber(sample.visibility)) {
                                final float visibilityMiles = WxWeatherSample.toMiles(sample.visibility.floatValue(), sample);
                                if (eventSpec.tester.match(visibilityMiles)) {
                                    // An event needs at least gapLength non-matching samples with
                                    // numeric visibility right before it; samples without a number
                                    // leave gap unchanged, and every match resets it. Example:
                                    // with gapLength 2 and a tester matching 0.5 but not 5,
                                    // visibilities 5, 5, 0.5 fire at the third sample.
                                    if (gap >= gapLength)
                                        addNewEvent(weatherHolder, sample, sample, eventSpec, formatTimeRange(0, sample));
                                    gap = 0;
                                } else {
                                    gap++;
                                }
                            }
                            break;
                        case SNOW:
                            if (sample != null && WxWeatherSample.isNumber(sample.snowAmount) && "snow".equals(sample.precipType)) {
                                final float snowfallImp = WxWeatherSample.toInchesSnow(sample.snowAmount.floatValue(), sample);
                                // Fires on a snow sample when the run of other precipitation right
                                // before it is long enough; the previous sample's type names what
                                // turned into snow.
                                if (eventSpec.tester.match(snowfallImp) && gap >= gapLength) {
                                    addNewEvent(weatherHolder, sample, sample, eventSpec, formatTimeRange(0, sample), getPtype(prevPrecipType));
                                    gap = -1000;
                                }
                            }
                            // gap counts consecutive samples with nonzero precipitation of another
                            // type, and any other sample, the snow sample included, resets it to
                            // 0. Example: with gapLength 2, rain, rain, snow fires at the snow
                            // sample with the rain type name.
                            if (sample != null && WxWeatherSample.notZero(sample.precipAmount) && !"snow".equals(sample.precipType))
                                gap++;
                            else
                                gap = 0;
                            break;
                        case RAIN:
                            if (sample != null && WxWeatherSample.isNumber(sample.precipAmount) && "rain".equals(sample.precipType)) {
                                final float precipImp = WxWeatherSample.toInchesRain(sample.precipAmount.floatValue(), sample);
                                // Mirror of SNOW for rain, except that gap counts consecutive
                                // samples with a nonzero snow amount whatever their type.
                                if (eventSpec.tester.match(precipImp) && gap >= gapLength) {
                                    addNewEvent(weatherHolder, sample, sample, eventSpec, formatTimeRange(0, sample), getPtype(prevPrecipType));
                                    gap = -1000;
                                }
                            }
                            if (sample != null && WxWeatherSample.notZero(sample.snowAmount))
                                gap++;
                            else
                                gap = 0;
                            break;
                        case COOL_DAY:
                            // A sample without nonzero precipitation whose low in °F matches and
                            // whose wind is under 10 mph makes its own event, a missing wind
                            // counting as calm; there is no gap rule here.
                            if (sample != null && WxWeatherSample.isNumber(sample.lowTemperature) && !WxWeatherSample.notZero(sample.precipAmount)) {
                                final float lowTemp_f = WxWeatherSample.toFahrenheit(sample.lowTemperature.floatValue(), sample);
                                final float windspeedMph = WxWeatherSample.isNumber(sample.windSpeed) ? WxWeatherSample.toMPH(sample.windSpeed.floatValue(), sample) : 0.f;
                                if (eventSpec.tester.match(lowTemp_f) && windspeedMph < 10.f) {
                                    addNewEvent(weatherHolder, sample, sample, eventSpec, formatTimeRange(0, sample));
                                }
                            }
                            break;
                        case WARM_DAY:
                            // dry day where the feels like temperature is close to the high temperature
                            if (sample != null && WxWeatherSample.isNumber(sample.highTemperature) && WxWeatherSample.isNumber(sample.feelsLikeTemperature)
                                    && !WxWeatherSample.notZero(sample.precipAmount)
                                    && Math.abs(WxWeatherSample.toFahrenheit(sample.feelsLikeTemperature.floatValue(), sample)
                                        - WxWeatherSample.toFahrenheit(sample.highTemperature.floatValue(), sample)) <= 3.f) {
                                // Needs almanac data for the sample's day of month; without it no
                                // WARM_DAY event is made.
                                if (almanacDaily != null) {
                                    final int i = almanacDaily.getDayOnMonth(sample.validTimeLocal.getDayOfMonth());
                                    if (i != -1) {
                                        valueAlmanac = almanacDaily.temperatureAverageMax.get(i);
                                        // Fires when the high is more than 10 °F above the almanac
                                        // average maximum; the message shows the difference in the
                                        // sample's own units. Example: 78 °F against an average of
                                        // 65 °F differs by 13, so the message gets "13" with the
                                        // temperature unit.
                                        if (WxWeatherSample.isNumber(valueAlmanac)
                                                && WxWeatherSample.toFahrenheit(sample.highTemperature.floatValue(), sample)
                                                    > WxWeatherSample.toFahrenheit(valueAlmanac.floatValue(), sample) + 10.f) {
                                            final WxWeatherEvent wxEvent = addNewEvent(weatherHolder, sample, sample, eventSpec,
                                                    wxFormat(sample.highTemperature.floatValue() - valueAlmanac.floatValue(), sample.getUnit(), WxWeatherSample.TEMPERATURE_UNIT_NAMES, "%.0f%s"),
                                                    formatTimeRange(0, sample));
                                            final float testValue_f = WxWeatherSample.toFahrenheit(sample.highTemperature.floatValue(), sample);
                                            // Highs strictly between 50 and 87 °F give a positive
                                            // impact, all others a negative one.
                                            wxEvent.impact = testValue_f > 50f && testValue_f < 87f ? 1 : -1;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Only non-null samples update it, so getPtype sees the type of the last
                    // non-null sample before the current one.
                    if (sample != null)
                        prevPrecipType = sample.precipType;
                }
            }
        }

        /**
         * "precip" and "snow" get their own resources and any other string the rain wording,
         * resolved through the holder stored by init.
         */
        private String getPtype(final String precipType) {
            final int resId;
            switch (precipType) {
                case "precip":
                    resId = R.string.rule_ptype_precip;
                    break;
                case "snow":
                    resId = R.string.rule_ptype_snow;
                    break;
                default:
                    resId = R.string.rule_ptype_rain;
                    break;
            }
            return weatherHolder.refContext.get().getString(resId);
        }

        /**
         * Always null, so the base grouping paths find no match for this rule.
         */
        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            return null;
        }

        enum Field {
            VISIBILITY,
            SNOW,
            RAIN,
            COOL_DAY,
            WARM_DAY
        }
    }

    /**
     * Rules comparing a forecast temperature with almanac values for the same day of month:
     * getAlmanac fills valueAlmanac, valueTest, yearAlmanac and dateStr for a sample, and test
     * hands the almanac value and the tested value, both in °F, to the spec's tester.
     */
    static abstract class AddAlmanac extends AddEventForRule {
        WxAlmanacDaily almanacDaily;
        Number valueTest;
        Float valueAlmanac;
        Integer yearAlmanac;
        String dateStr;
        String debugMsg = "";

        /**
         * Runs of a single sample are enough.
         */
        AddAlmanac() {
            super(AddEventForRule.HOUR_MIN_SERIES);
        }

        /**
         * Almanac data is looked up once per init from the fetchers; without it test never
         * matches.
         */
        @Override
        void init(@NonNull final WeatherHolder weatherHolder, @Nullable final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            super.init(weatherHolder, samples, eventSpec, wxFetchers);
            this.almanacDaily = (WxAlmanacDaily) getWeatherDataFor(wxFetchers, WxAlmanacDailyFetcher.class);
        }

        @Override
        void release() {
            super.release();
            this.almanacDaily = null;
        }

        abstract boolean getAlmanac(@NonNull final WxWeatherSample sample);

        /**
         * Returns the sample's tested temperature in its own units on a match; null when almanac
         * data or either value is missing.
         */
        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (almanacDaily != null && getAlmanac(sample) && WxWeatherSample.isNumber(valueAlmanac, valueTest)) {
                final boolean testValue_f = eventSpec.tester.match(
                        WxWeatherSample.toFahrenheit(valueAlmanac.floatValue(), sample),
                        WxWeatherSample.toFahrenheit(valueTest.floatValue(), sample));
                if (testValue_f) {
                    return valueTest;
                }
            }
            return null;
        }

        /**
         * Calls getAlmanac again, which also refreshes the almanac fields for this sample; empty
         * when the day has no almanac entry.
         */
        @NonNull
        @Override
        public String formatValue(@NonNull final WxWeatherSample sample) {
            return getAlmanac(sample)  ? wxFormat(valueTest.floatValue(), sample.wxUnit, WxWeatherSample.TEMPERATURE_UNIT_NAMES, "%.0f%s") : "";
        }

        @NonNull
        @Override
        public String formatTime(@NonNull final WxWeatherSample sample) {
            return super.formatTime(sample);
        }

        /**
         * Array elements are evaluated left to right, so formatValue refreshes valueAlmanac,
         * yearAlmanac and dateStr for the first sample before they are read; the almanac value is
         * formatted in the almanac's own units.
         */
        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            return new Object[]{formatValue(samples[0]),
                    wxFormat(valueAlmanac, almanacDaily.wxUnit, WxWeatherSample.TEMPERATURE_UNIT_NAMES, "%.0f%s"),
                    yearAlmanac, dateStr};
        }
    }

    /**
     * Compares against averages: a Greater tester uses the high and the average maximum, any other
     * tester the low and the average minimum.
     */
    static class AddAverageAlmanac extends AddAlmanac {
        AddAverageAlmanac() {
            debugMsg = "AlmanacAvg";
        }

        /**
         * Returns false, leaving the fields from the previous sample in place, when the day of
         * month has no almanac entry.
         */
        @Override
        boolean getAlmanac(@NonNull final WxWeatherSample sample) {
            final DateTime dateTime = sample.validTimeLocal;
            final int i = almanacDaily.getDayOnMonth(dateTime.getDayOfMonth());
            if (i != -1) {
                // The pattern gives text such as "March 5" with no locale set on the formatter, so
                // Joda's default locale applies.
                final DateTimeFormatter fmtTime = new DateTimeFormatterBuilder().appendPattern("MMMM d").toFormatter();
                dateStr = sample.validTimeLocal.toString(fmtTime);
                if (eventSpec.tester instanceof WeatherRulesTesters.Greater) {
                    valueAlmanac = almanacDaily.temperatureAverageMax.get(i);
                    yearAlmanac = almanacDaily.almanacRecordYearMax.get(i);
                    valueTest = sample.highTemperature;
                } else  {
                    valueAlmanac = almanacDaily.temperatureAverageMin.get(i);
                    yearAlmanac = almanacDaily.almanacRecordYearMin.get(i);
                    valueTest = sample.lowTemperature;
                }
            }
            return i != -1;
        }
    }

    /**
     * Compares against records: a Less tester or a negative first tester value selects the record
     * minimum and the low, otherwise the record maximum and the high.
     */
    static class AddRecordAlmanac extends AddAlmanac {
        AddRecordAlmanac() {
            debugMsg = "AlmanacRec";
        }

        @Override
        boolean getAlmanac(@NonNull final WxWeatherSample sample) {
            final DateTime dateTime = sample.validTimeLocal;
            final int i = almanacDaily.getDayOnMonth(dateTime.getDayOfMonth());
            if (i != -1) {
                final DateTimeFormatter fmtTime = new DateTimeFormatterBuilder().appendPattern("MMMM d").toFormatter();
                dateStr = sample.validTimeLocal.toString(fmtTime);
                // if >=0 then Must be a warm/warmest run scenario, else it is a chill/coolest run scenario
                if (eventSpec.tester instanceof WeatherRulesTesters.Less || eventSpec.tester.get(0).floatValue() < 0)  {
                    valueAlmanac = almanacDaily.temperatureRecordMin.get(i);
                    yearAlmanac = almanacDaily.almanacRecordYearMin.get(i);
                    valueTest = sample.lowTemperature;
                } else {
                    valueAlmanac = almanacDaily.temperatureRecordMax.get(i);
                    yearAlmanac = almanacDaily.almanacRecordYearMax.get(i);
                    valueTest = sample.highTemperature;
                }
            }
            return i != -1;
        }

        /**
         * Re-runs test on the run's first sample, which matched in HOUR_RANGE, and sets a positive
         * impact only for a tested value strictly between 50 and 87 °F.
         */
        @Override
        void postProcess(@NonNull WxWeatherEvent wxEvent, @NonNull WeatherHolder weatherHolder, final WxWeatherSample first, final WxWeatherSample last, final @NonNull WeatherRules.EventSpec eventSpec, final Object... values) {
            final float testValue_f = WxWeatherSample.toFahrenheit(test(weatherHolder, first, eventSpec).floatValue(), first); // Only one day for the property "wtValue".
            wxEvent.impact = (testValue_f) > 50f && (testValue_f) < 87f ? 1 : -1;
        }
    }

    /**
     * Finds rises or falls between consecutive samples. test must run once per sample in list
     * order after init: each sample whose step to the next one matches joins a running series, and
     * the series with the largest summed absolute change is kept in the max fields for the
     * message.
     */
    static class AddTemperatureChange extends AddEventForRule {
        WxWeatherSample maxBegSample;
        WxWeatherSample maxEndSample;
        float maxDelta_f;
        WxWeatherSample tmpEndSample;
        WxWeatherSample tmpBegSample;
        /**
         * Running series: begin, end and summed absolute change in °F; the max fields hold the
         * best closed series.
         */
        float tmpDelta_f;

        AddTemperatureChange() {
            super(AddEventForRule.HOUR_MIN_SERIES);

        }
        /**
         * Resets both series so runs from an earlier day or list do not carry over.
         */
        @Override
        void init(@NonNull final WeatherHolder weatherHolder, @Nullable final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            super.init(weatherHolder, samples, eventSpec, wxFetchers);
            this.maxEndSample = null;
            this.maxBegSample = null;
            this.tmpEndSample = null;
            this.tmpBegSample = null;
            this.maxDelta_f = 0.0f;
            this.tmpDelta_f = 0.0f;
        }

        @Override
        void release() {
            super.release();
            this.maxEndSample = null;
            this.maxBegSample = null;
            this.tmpEndSample = null;
            this.tmpBegSample = null;
            this.maxDelta_f = 0.0f;
            this.tmpDelta_f = 0.0f;
        }

        /**
         * Returns next minus current in °F on a match. A non-match, a missing value or the last
         * sample closes the running series through finishSeries.
         */
        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample currentSample, @NonNull final WeatherRules.EventSpec eventSpec) {
            Float rminusl_f = null;
            boolean endOfSeries = false;
            final WxWeatherSample nextSample = getNextSample(currentSample, samples);
            // if negative, the temperature is falling.
            if (nextSample != null && WxWeatherSample.isNumber(getValue(currentSample), getValue(nextSample))) {
                // Both values are converted with the current sample's unit settings.
                final float delta_f =  WxWeatherSample.toFahrenheit(getFloat(nextSample), currentSample) - WxWeatherSample.toFahrenheit(getFloat(currentSample), currentSample);
                if (eventSpec.tester.match(delta_f)) {
                    rminusl_f = delta_f;
                    // update tmp before maximum
                    tmpBegSample = tmpBegSample == null ? currentSample : tmpBegSample;
                    tmpEndSample = currentSample;
                    // The end is the sample where the matching step starts; the change itself
                    // reaches the following sample. Example: 60, 64, 70, 69 °F with a tester
                    // matching rises gives steps +4 and +6, then -1 closes a series from 60 to 64
                    // with a sum of 10.
                    tmpDelta_f += Math.abs(delta_f);
                } else {
                    endOfSeries = true;
                }
            } else {
                endOfSeries = true;
            }

            if (endOfSeries)
                finishSeries();

            return rminusl_f;
        }

        private float getFloat(final WxWeatherSample wtWeatherSample) {
            return getValue(wtWeatherSample).floatValue();
        }

        protected Number getValue(final WxWeatherSample sample) {
            return sample.temperature;
        }

        /**
         * Message arguments: the change from the first sample to the one after the last, the
         * range, then the best series' change and range. maxDelta_f is kept in °F, so it is
         * divided by 1.8 for other units; being a difference it needs no offset.
         */
        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            final WxWeatherSample nextSample = getNextSample(samples[samples.length-1], this.samples);
            // Continuing the example, the sample after 64 is 70, so the change shown is |60 - 70|
            // = 10 in the sample's units; 0 when there is no following sample.
            float delta = nextSample != null ? Math.abs(getFloat(samples[0]) - getFloat(nextSample)) : 0.f;
            return new String[] {
                    wxFormat(delta, samples[0].getUnit(), WxWeatherSample.TEMPERATURE_UNIT_NAMES,  "%.0f%s"),
                    formatTimeRange(0, samples),
                    formatTimeRange(1, samples),
                    wxFormat(samples[0].getUnit() == WxUnit.Imperial ? this.maxDelta_f : this.maxDelta_f / 1.8f, samples[0].getUnit(), WxWeatherSample.TEMPERATURE_UNIT_NAMES,  "%.0f%s"),
                    formatTimeRange(0, this.maxBegSample, this.maxEndSample),
                    formatTimeRange(1, this.maxBegSample, this.maxEndSample)
            };
        }

        /**
         * For HOURLY_DAY the day's matches are replaced by the best series' begin and end, after
         * closing the series still open at the end of the day; HOURLY_FULLDAY keeps all matches.
         */
        @Override
        void refine(final ArrayListEx<WxWeatherSample> wxWeatherSamples) {
            if (this.eventSpec.period == WxWeatherEvent.WxWeatherEventPeriod.HOURLY_DAY) {
                finishSeries();
                wxWeatherSamples.clear();
                wxWeatherSamples.add(this.maxBegSample);
                wxWeatherSamples.add(this.maxEndSample);
            }
        }

        /**
         * Keeps the running series only when its sum is strictly larger, so the earlier of equal
         * series stays, then clears it for the next one.
         */
        private void finishSeries() {
            if (tmpDelta_f > this.maxDelta_f) {
                this.maxBegSample = tmpBegSample;
                this.maxEndSample = tmpEndSample;
                this.maxDelta_f = tmpDelta_f;
            }
            tmpEndSample = null;
            tmpBegSample = null;
            tmpDelta_f = 0.f;
        }

        /**
         * Ignores addDayName so per-day periods always get day titles.
         */
        boolean isTitleDaily(@NonNull WeatherRules.EventSpec eventSpec, boolean addDayName) {
            return eventSpec.period.isDaily() || eventSpec.period.isPerDay();
        }
    }

    /**
     * Same change search on the daily high.
     */
    static class AddTemperatureMaxChange extends AddTemperatureChange {

        @Override
        protected Number getValue(final WxWeatherSample sample) {
            return sample.highTemperature;
        }

    }

    /**
     * Picks the lowest temperature of a day that has at least FULL_DAY samples; among equal lows a
     * later sample inside the tested hours replaces one outside them. With fewer samples
     * extremeTemp stays null and nothing matches.
     */
    static class AddLowTemperatureHour extends AddHighLowTemperatureHour {
        @Override
        void init(@NonNull final WeatherHolder weatherHolder, @Nullable final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            super.init(weatherHolder, samples, eventSpec, wxFetchers);
            final boolean isValid = samples != null && samples.size() >= FULL_DAY;

            extremeTemp = null;
            if (isValid) {
                for (final WxWeatherSample sample: samples.samples) {
                    if (WxWeatherSample.isNumber(sample.temperature)) {
                        if (extremeTemp == null || sample.temperature.floatValue() < extremeTemp.temperature.floatValue()) {
                            extremeTemp = sample;
                            continue;
                        }
                        // On an equal minimum prefer a sample inside the tested hours
                        if (sample.temperature.floatValue() == extremeTemp.temperature.floatValue()
                                && testHourlyPeriod(eventSpec, sample.validTimeLocal, sample)
                                && !testHourlyPeriod(eventSpec, extremeTemp.validTimeLocal, extremeTemp))
                            extremeTemp = sample;
                    }
                }
            }
        }
    }

    /**
     * Picks the highest temperature with the same size rule; the first of equal highs is kept.
     */
    static class AddHighTemperatureHour extends AddHighLowTemperatureHour {
        @Override
        void init(@NonNull final WeatherHolder weatherHolder, @Nullable final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            super.init(weatherHolder, samples, eventSpec, wxFetchers);
            final boolean isValid = samples != null && samples.size() >= FULL_DAY;

            this.extremeTemp = null;

            if (isValid) {
                // Search max temperature in interval
                for (final WxWeatherSample sample: samples.samples) {
                    if (WxWeatherSample.isNumber(sample.temperature)) {
                        if (this.extremeTemp == null || sample.temperature.floatValue() > this.extremeTemp.temperature.floatValue())
                            this.extremeTemp = sample;
                    }
                }
            }
        }
    }

    /**
     * Matches at most one sample per init: the extreme chosen by the subclass, and only when its
     * hours pass testHourlyPeriod.
     */
    static abstract class AddHighLowTemperatureHour extends AddEventForRule {
        WxWeatherSample extremeTemp = null;
        /**
         * Minimum sample count for a day to be searched for an extreme.
         */
        final int FULL_DAY = 23;

        AddHighLowTemperatureHour() {
            super(AddEventForRule.HOUR_MIN_SERIES);
        }

        @Override
        void release() {
            super.release();
            extremeTemp = null;
        }

        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (extremeTemp != null && testHourlyPeriod(eventSpec, this.extremeTemp.validTimeLocal, this.extremeTemp)) {
                // The DateTime objects are compared by identity, so only the extreme sample itself
                // matches; its time in milliseconds serves as the non-null result.
                if (sample.validTimeLocal == this.extremeTemp.validTimeLocal) {
                    return this.extremeTemp.validTimeLocal.getMillis();
                }
            }
            return null;
        }

        /**
         * Single argument: the extreme sample's hour with its full day name, or its date for
         * DAY_RANGE.
         */
        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            return new String[] {formatTimeRange(HOUR_BEGIN_DAY, this.extremeTemp)};
        }


        boolean isTitleDaily(@NonNull WeatherRules.EventSpec eventSpec, boolean addDayName) {
            return eventSpec.period.isDaily() || eventSpec.period.isPerDay();
        }

    }

    /**
     * Checks the first Saturday and the first Sunday in the samples against the almanac, bypassing
     * test.
     */
    static class AddWeekend extends AddEventForRule {

        @Override
        public void addRangeEvent(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            if (notNull(samples)) {
                final WxAlmanacDaily almanacDaily = (WxAlmanacDaily) getWeatherDataFor(wxFetchers, WxAlmanacDailyFetcher.class);
                addEvent(weatherHolder, getSampleForDayOfWeek(DateTimeConstants.SATURDAY, samples), eventSpec, almanacDaily);
                addEvent(weatherHolder, getSampleForDayOfWeek(DateTimeConstants.SUNDAY, samples ), eventSpec, almanacDaily);
            }
        }

        /**
         * Adds an event when the icon code matches and the high lies within 5 °F of the average
         * maximum for that day of month; message arguments are the abbreviated day name and month
         * name in the default locale. A missing almanac entry only logs a warning, and missing
         * almanac data or sample does nothing.
         */
        void addEvent(@NonNull final WeatherHolder weatherHolder, @Nullable final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec, WxAlmanacDaily almanacDaily) {
            if (almanacDaily != null && sample != null) {
                final int i = almanacDaily.getDayOnMonth(sample.validTimeLocal.getDayOfMonth());
                if (i != -1) {
                    final DateTimeFormatter fmtDow = new DateTimeFormatterBuilder().appendPattern("EEE").toFormatter();
                    final DateTimeFormatter fmtMth = new DateTimeFormatterBuilder().appendPattern("MMMM").toFormatter();
                    final String sDow = sample.validTimeLocal.toString(fmtDow);
                    final String sMonth = sample.validTimeLocal.toString(fmtMth);
                    final Float valueAlmanac = almanacDaily.temperatureAverageMax.get(i);
                    final Number valueTest = sample.highTemperature;
                    final boolean testValue = eventSpec.tester.match(sample.iconCode);
                    if (testValue && WxWeatherSample.isNumber(valueAlmanac, valueTest) && Math.abs(WxWeatherSample.toFahrenheit(valueTest.floatValue(), sample) - WxWeatherSample.toFahrenheit(valueAlmanac.floatValue(), sample)) < 5) {
                        addNewEvent(weatherHolder, sample, sample, eventSpec, sDow, sMonth);
                    }
                }  else
                    ALog.w.tagMsg("TWC-event", "missing almanac for ", sample.validTimeLocal);
            }
        }

        /**
         * Always null; events come only from addRangeEvent.
         */
        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            return null;
        }

        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            return new Object[] {formatTimeRange(HOUR_BEGIN_DAY, samples)};
        }
    }

    /**
     * Matches on feels-like temperature; the reported value is the highest feels-like value
     * between the two ends.
     */
    static class AddHeatIndex extends AddEventForRule implements  GetValue {

        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            // Searches this.samples, set by init, between the two given samples; without a list
            // the first sample is used.
            final WxWeatherSample maxSample = maxSamples(this.samples, this, samples);
            return isSingleSample(eventSpec, samples) ?
                    new String[]{formatValue(maxSample), formatTime(samples[0])} :
                    new String[]{formatValue(maxSample), formatTime(samples[0]), formatTime(samples[1])};
        }

        /**
         * Returns the feels-like value converted to °F on a match.
         */
        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (WxWeatherSample.isNumber(sample.feelsLikeTemperature)) {
                final float tmpF = WxWeatherSample.toFahrenheit(sample.feelsLikeTemperature.floatValue(), sample);
                final boolean testValue = eventSpec.tester.match(tmpF);
                if (testValue) {
                    return tmpF;
                }
            }
            return null;
        }

        @Override
        public String formatValue(@NonNull WxWeatherSample sample) {
            return wxFormat(sample.feelsLikeTemperature, sample.getUnit(), WxWeatherSample.TEMPERATURE_UNIT_NAMES, "%.0f%s");
        }

        @Override
        public Number getValue(final WxWeatherSample sample) {
            return sample.feelsLikeTemperature;
        }
    }

    /**
     * Matches on nonzero wind speed converted to mph; a range reports its strongest wind.
     */
    static class AddWindspeed extends AddEventForRule implements  GetValue {
        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (WxWeatherSample.notZero(sample.windSpeed)) {
                final float windspeedMph = WxWeatherSample.toMPH(sample.windSpeed.floatValue(), sample);
                final boolean testValue = eventSpec.tester.match(windspeedMph);
                if (testValue) {
                    return windspeedMph;
                }
            }
            return null;
        }

        @Override
        public String formatValue(@NonNull WxWeatherSample sample) {
            return wxFormat(sample.windSpeed, sample.getUnit(), WxWeatherSample.SPEED_UNIT_NAMES, "%.0f%s");
        }

        /**
         * A single sample reports its own speed, formatted from the stored value in the sample's
         * units.
         */
        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            if (isSingleSample(eventSpec, samples))
                return new String[]{formatValue(samples[0]), formatTime(samples[0])};

            final WxWeatherSample maxSample = maxSamples(this.samples, this, samples);
            return new String[]{formatValue(maxSample), formatTime(samples[0]), formatTime(samples[1])};
        }

        @Override
        public Number getValue(final WxWeatherSample sample) {
            return sample.windSpeed;
        }
    }

    /**
     * Matches on the minutes FROST_MINUTES gives for the sample's temperature and wind; the
     * message shows the coldest feels-like value of the range.
     */
    static class AddFrostbiteTimes extends AddEventForRule implements  GetValue {
        /**
         * Set from the tester's first value on each match and printed by formatTime in place of
         * the looked-up minutes.
         */
        int timeInMinutes;

        @Override
        public Number getValue(final WxWeatherSample sample) {
            return sample.feelsLikeTemperature;
        }

        /**
         * Needs temperature, wind and feels-like as numbers; returns the table minutes when the
         * tester accepts them.
         */
        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (WxWeatherSample.isNumber(sample.temperature, sample.windSpeed, sample.feelsLikeTemperature)){
                final float FT_f = frostbiteMinutes(sample.temperature.floatValue(), sample.windSpeed.floatValue(), sample.getUnit());
                if (FT_f > 0 && eventSpec.tester.match(FT_f)) {
                    timeInMinutes = eventSpec.tester.get(0).intValue();
                    return FT_f;
                }
            }
            return null;
        }

        @Override
        public String formatValue(@NonNull WxWeatherSample sample) {
            return wxFormat(sample.feelsLikeTemperature, sample.getUnit(), WxWeatherSample.TEMPERATURE_UNIT_NAMES, "%.0f%s");
        }

        @Override
        public String formatTime(@NonNull WxWeatherSample sample) {
            return String.valueOf(timeInMinutes);
        }

        /**
         * The coldest sample between the two ends supplies the value; a range adds the start hour
         * without a day name.
         */
        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            final WxWeatherSample minSample = minSamples(this.samples, this, samples);
            if (isSingleSample(eventSpec, samples)) {
                return new String[] {formatValue(minSample), formatTime(samples[0])};
            } else {
                final boolean sameDays = sameDay(samples);
                return new String[]{formatValue(minSample),
                        formatHour(samples[0], true, true),
                        formatHour(samples[1], !sameDays, true)};
            }
        }

    }

    /**
     * Matches when the gap between feels-like and air temperature passes the tester, while
     * feels-like stays below maxFeelslikeF.
     */
    static class AddFeelsChange extends AddEventForRule {
        float maxFeelslikeF;

        AddFeelsChange() {
            // Default cap of 999 °F, which ordinary readings stay under.
            maxFeelslikeF = 999.0f;
        }

        AddFeelsChange(final float maxFeelslike) {
            this.maxFeelslikeF = maxFeelslike;
        }

        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (WxWeatherSample.isNumber(sample.temperature , sample.feelsLikeTemperature)) {
                // Delta is feels-like minus air, in °F. Example: 40 °F air and 31 °F feels-like
                // give -9, which a tester for -8 or lower accepts.
                final float feelsLikeDelta_f = WxWeatherSample.toFahrenheit(sample.feelsLikeTemperature.floatValue(), sample) - WxWeatherSample.toFahrenheit(sample.temperature.floatValue(), sample);
                final boolean testValue = eventSpec.tester.match(feelsLikeDelta_f);
                if (testValue && WxWeatherSample.toFahrenheit(sample.feelsLikeTemperature.floatValue(), sample) < maxFeelslikeF) {
                    return feelsLikeDelta_f;
                }
            }
            return null;
        }

        @Override
        public String formatValue(@NonNull WxWeatherSample sample) {
            return wxFormat(sample.feelsLikeTemperature, sample.getUnit(), WxWeatherSample.TEMPERATURE_UNIT_NAMES, "%.0f%s");
        }
    }

    /**
     * Matches on nonzero dewpoint converted to °F.
     */
    static class AddDewpoint extends AddEventForRule {
        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (WxWeatherSample.notZero(sample.dewpoint)) {
                final float dewpointImp = WxWeatherSample.toFahrenheit(sample.dewpoint.floatValue(), sample);
                final boolean testValue = eventSpec.tester.match(dewpointImp);
                if (testValue) {
                    return dewpointImp;
                }
            }
            return null;
        }

        @Override
        public String formatValue(@NonNull WxWeatherSample sample) {
            return wxFormat(sample.dewpoint, sample.getUnit(), WxWeatherSample.TEMPERATURE_UNIT_NAMES, "%.0f%s");
        }

    }

    /**
     * Matches on a nonzero icon code, which is returned as the tested value.
     */
    static class AddIcon extends AddEventForRule {
        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (WxWeatherSample.notZero(sample.iconCode)) {
                final boolean testValue = eventSpec.tester.match(sample.iconCode);
                if (testValue) {
                    return sample.iconCode;
                }
            }
            return null;
        }
    }

    /**
     * Matches on nonzero visibility in miles; the no-argument constructor accepts runs of one
     * sample.
     */
    static class AddVisibility extends AddEventForRule {
        AddVisibility() {
            super(AddEventForRule.HOUR_MIN_SERIES);
        }

        AddVisibility(int seriesDaysLen) {
            super(seriesDaysLen);
        }

        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (WxWeatherSample.notZero(sample.visibility)) {
                final float visibilityMiles = WxWeatherSample.toMiles(sample.visibility.floatValue(), sample);
                final boolean testValue = eventSpec.tester.match(visibilityMiles);
                if (testValue) {
                    return visibilityMiles;
                }
            }
            return null;
        }

        /**
         * Keeps the first two entries of the default arguments and adds the threshold.
         */
        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            final String res[] = (String[]) super.getValues(samples);
            // The threshold is the tester's second value, taken as miles, converted to km for
            // non-Imperial units and shown as a fraction; 0.25 miles gives "1/4".
            final float visibility = samples[0].getUnit() == WxUnit.Imperial ? eventSpec.tester.get(1).floatValue() : WxWeatherSample.toKm(eventSpec.tester.get(1).floatValue());
            return new String[]{res[0], res[1],wxFormat(asFraction(visibility), samples[0].getUnit(), WxWeatherSample.DISTANCE_UNIT_NAMES, "%s%s")};
        }

        @Override
        public String formatValue(@NonNull WxWeatherSample sample) {
            return wxFormat(asFraction(sample.visibility), sample.getUnit(), WxWeatherSample.DISTANCE_UNIT_NAMES, "%s%s");
        }
    }

    /**
     * Rain rule: the sample's precipitation, or with day totals its day's rain sum, converted to
     * inches for the tester.
     */
    static class AddRain extends AddPrecip {
        AddRain() {
        }

        /**
         * The second argument switches on day totals in AddPrecip.
         */
        AddRain(int seriesDaysLen, boolean isMonthlySeries) {
            super(seriesDaysLen, isMonthlySeries);
        }

        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            if (WxWeatherSample.notZero(getValue(sample))) {
                final float precipImp = WxWeatherSample.toInchesRain(getValue(sample).floatValue(), sample);
                final boolean testValue;
                testValue = eventSpec.tester.match(precipImp);
                if (testValue) {
                    return precipImp;
                }
            }
            return null;
        }

        @Override
        public String formatValue(@NonNull WxWeatherSample sample) {
            return wxFormat(getValue(sample), sample.getUnit(), WxWeatherSample.RAIN_UNIT_NAMES, "%.2f%s");
        }

        @Override
        public Number getValue(final WxWeatherSample sample) {
            // With day totals every sample of a day reads the same total, keyed by day of year as
            // built in init.
            return dayTotals ?
                    (Number) dayRainTotal.get(sample.getDayOfYear()) : sample.precipAmount;
        }

        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            // One argument means one sample; otherwise the amount is summed from the first to the
            // second sample, over the day totals when enabled or over this.samples otherwise, and
            // shown with two decimals.
            if (samples.length == 1)
                return new String[]{formatValue(samples[0]), formatTime(samples[0])};

            final float sum = dayTotals ?
                    sumFloats(dayRainTotal, samples[0].getDayOfYear(), samples[1].getDayOfYear()) :
                    sumSamples(this.samples, samples[0], samples[1], this);
            return new String[]{wxFormat(sum, samples[0].getUnit(), WxWeatherSample.RAIN_UNIT_NAMES, "%.2f%s"),
                    formatTime(samples[0]),
                    formatTime(samples[1])
            };
        }
    }

    /**
     * Same structure as AddRain for snow, shown with one decimal.
     */
    static class AddSnow extends AddPrecip {
        AddSnow() {
        }

        AddSnow(int seriesDaysLen, boolean isMonthlySeries) {
            super(seriesDaysLen, isMonthlySeries);
        }

        @Nullable
        @Override
        public Number test(@NonNull WeatherHolder weatherHolder, @NonNull final WxWeatherSample sample, @NonNull final WeatherRules.EventSpec eventSpec) {
            final Number value = getValue(sample);
            if (WxWeatherSample.notZero(value)) {
                final float snowfallImp = WxWeatherSample.toInchesSnow(value.floatValue(), sample);
                final boolean testValue = eventSpec.tester.match(snowfallImp);
                if (testValue) {
                    return snowfallImp;
                }
            }
            return null;
        }

        @Override
        public String formatValue(@NonNull WxWeatherSample sample) {
            return wxFormat(getValue(sample),  sample.getUnit(), WxWeatherSample.SNOW_UNIT_NAMES, "%.1f%s");
        }

        @Override
        public Number getValue(final WxWeatherSample sample) {
            // With day totals the day's snow sum replaces the sample's own amount.
            return dayTotals ? (Number) daySnowTotal.get(sample.getDayOfYear()) : sample.snowAmount;
        }

        @Override
        public Object[] getValues(@NonNull final WxWeatherSample ...samples) {
            if (samples.length == 1)
                return new String[]{formatValue(samples[0]), formatTime(samples[0])};

            final float sum = dayTotals ?
                    sumFloats(daySnowTotal, samples[0].getDayOfYear(), samples[1].getDayOfYear()) :
                    sumSamples(this.samples, samples[0], samples[1], this);
            return new String[]{wxFormat(sum, samples[0].getUnit(), WxWeatherSample.SNOW_UNIT_NAMES, "%.1f%s"),
                    formatTime(samples[0]),
                    formatTime(samples[1])
            };
        }
    }

    /**
     * Shared base of rain and snow: when dayTotals is set, init precomputes per-day sums of both.
     */
    static abstract class AddPrecip extends AddEventForRule implements GetValue {
        /**
         * Off by default; only the two-argument constructor sets it.
         */
        boolean dayTotals = false;
        SparseArray<Float> dayRainTotal;
        SparseArray<Float> daySnowTotal;

        AddPrecip() {
        }

        AddPrecip(final int dayRange) {
            super(dayRange);
        }

        AddPrecip(final int dayRange, boolean dayTotals) {
            super(dayRange);
            this.dayTotals = dayTotals;
        }

        @Override
        void init(@NonNull final WeatherHolder weatherHolder, @Nullable final WxWeatherSamples samples, @NonNull final WeatherRules.EventSpec eventSpec, @NonNull List<BaseWxFetcher<? extends BaseData>> wxFetchers) {
            super.init(weatherHolder, samples, eventSpec, wxFetchers);
            // Totals are keyed by day of year through getSamplesPerDay; without dayTotals or a
            // list the maps stay unset.
            if (dayTotals && samples != null) {
                final SparseArray<WxWeatherSamples> fullDaysMap = getSamplesPerDay(samples);
                this.dayRainTotal = new SparseArray<>(samples.size() / 24 + 1);
                this.daySnowTotal = new SparseArray<>(samples.size() / 24 + 1);
                // sum the rain and snow of every day
                for (int i = 0; i < fullDaysMap.size(); i++) {
                   final WxWeatherSamples daySamples = fullDaysMap.valueAt(i);
                   float totalR = 0;
                   float totalS = 0;
                   // all samples in one day
                   for (final WxWeatherSample sample : daySamples.samples) {
                       // Each amount is read through getFloat with 0.0f as its fallback value.
                       totalR += WxWeatherSample.getFloat(sample.precipAmount, 0.0f);
                       totalS += WxWeatherSample.getFloat(sample.snowAmount, 0.0f);
                   }
                   final int day = fullDaysMap.keyAt(i);
                   this.dayRainTotal.put(day, totalR);
                   this.daySnowTotal.put(day, totalS);
                }
            }
        }

        /**
         * Clears the per-day maps together with the base state.
         */
        @Override
        void release() {
            super.release();
            this.daySnowTotal = null;
            this.dayRainTotal = null;
        }
    }

}
