/*
 * Holds one almanac response as parallel per-day lists and turns it into weather samples; the code
 * treats index i of every list as the same record date. asSamples resolves the requested time to
 * one or more timestamps, maps each day of month to a list index through getDayOnMonth, and builds
 * a sample for that index with getSample, which reads that index from each list. Identity is by
 * content: hashData mixes the base data with all fourteen lists, and compareTo and equals both
 * rest on it. Parcelling writes the base fields first, then the lists in one fixed order.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.NotImplementedError;

import org.joda.time.DateTime;

class WxAlmanacDaily extends BaseWeatherData implements Comparable<WxAlmanacDaily>, Parcelable {

    ArrayList<String> almanacInterval;
    ArrayList<Integer> almanacRecordDate;
    ArrayList<Integer> almanacRecordPeriod;
    ArrayList<Integer> almanacRecordYearMax;
    ArrayList<Integer> almanacRecordYearMin;
    ArrayList<Float> precipitationAverage;
    ArrayList<Float> snowAccumulationAverage;
    ArrayList<String> stationId;
    ArrayList<String> stationName;
    ArrayList<Float> temperatureAverageMax;
    ArrayList<Float> temperatureAverageMin;
    ArrayList<Float> temperatureMean;
    ArrayList<Float> temperatureRecordMax;
    ArrayList<Float> temperatureRecordMin;
    String source;

    WxAlmanacDaily() {
    }

    /**
     * Single shared instance handed out by empty(), so callers that get it all see the same
     * object.
     */
    static WxAlmanacDaily EMPTY = new WxAlmanacDaily();

    public static final Parcelable.Creator<WxAlmanacDaily> CREATOR = new Parcelable.Creator<WxAlmanacDaily>() {
        public WxAlmanacDaily createFromParcel(Parcel in) {
            return new WxAlmanacDaily(in);
        }

        public WxAlmanacDaily[] newArray(int size) {
            return new WxAlmanacDaily[size];
        }
    };

    static WxAlmanacDaily empty() {
        return EMPTY;
    }

    /**
     * True only when the record-date list exists and has at least one entry; the other lists are
     * not checked.
     */
    static boolean valid(@Nullable WxAlmanacDaily b) {

        if (b != null && b.almanacRecordDate != null) {
            return b.almanacRecordDate.size() > 0;
        }

        return false;
    }

    @Override
    public WxWeatherSample asSample() {

        ALog.throwIt(this, new AbstractMethodError("asSample not implemented WxalamanacDaily"));

        return null;
    }

    @Override
    @NonNull
    public String toString() {

        String retval = "WxAlamanacDaily ";

        // All four of location, unit, language and time must be set before any of them is
        // dereferenced; otherwise only the marker text is appended.
        if (wxLocation != null && wxUnit != null && wxLanguage != null && wxTime != null) {
            retval += " Loc=" + wxLocation.getLocationName() + " " + wxLocation.getAdminDistrictCode() +
                    " Unit=" + wxUnit.name() + " Lang=" + wxLanguage.name() + " Time=" + wxTime.toString() +
                    " Source=" + source;
        } else {
            retval += "(not initialized)";
        }
        return retval;
    }

    // Returns BAD_DAY for a missing list, the list size when no entry matches
    int getDayOnMonth(int dayOfMonth) {
        // Stays BAD_DAY (-1) when the list is null or empty, so the loop never runs.
        int dayOffset = BAD_DAY;

        if (almanacRecordDate != null && !almanacRecordDate.isEmpty()) {
            for (dayOffset = 0; dayOffset < almanacRecordDate.size(); dayOffset++) {
                // Only the last two digits of each record date are compared, e.g. 1225 % 100 gives
                // 25, matching day 25. The first match wins, and when none matches the loop ends
                // with dayOffset equal to the list size.
                if (dayOfMonth == (almanacRecordDate.get(dayOffset) % 100)) {
                    break;
                }
            }
        }

        return dayOffset;
    }

    @Override
    @NonNull
    public WxWeatherSamples asSamples() {

        WxWeatherSamples retSample = new WxWeatherSamples();

        // An array time yields one sample per resolved timestamp, in list order; a single time
        // yields exactly one sample.
        if (wxTime.representsArray()) {
            for (long ts : wxTime.resolveToTimeList()) {
                final DateTime dt = new DateTime(ts);
                final int dayOffs = getDayOnMonth(dt.getDayOfMonth());
                // May be null when the day of month has no matching record, because getSample
                // rejects both BAD_DAY and an offset equal to the list size.
                WxWeatherSample sample = getSample(dayOffs);
                retSample.add(sample);
            }
        } else {
            final DateTime dt = new DateTime(wxTime.resolveToMilli());
            final int dayOffs = getDayOnMonth(dt.getDayOfMonth());
            WxWeatherSample sample = getSample(dayOffs);
            retSample.add(sample);
        }
        // Stamps the collection with the same request context each sample carries, plus this
        // class's simple name.
        retSample.setAuxData(getClass().getSimpleName(), wxTime, wxLocation, wxUnit, wxLanguage, debugURL);

        return retSample;
    }

    @Nullable
    WxWeatherSample getSample(int dayOffs) {

        // The combined sample is built first; day and night are attached only when it exists.
        final WxWeatherSample s = getSample(dayOffs, null);

        if (s != null) {
            // Each of the three calls reads the same offset, so day and night carry the same
            // figures as the combined sample.
            s.day = getSample(dayOffs, false);
            s.night = getSample(dayOffs, true);
        }

        return s;
    }

    @Nullable
    WxWeatherSample getSample(int dayOffs, Boolean night) {

        WxWeatherSample s = null;

        // The bounds check is against almanacRecordDate alone; the other lists are read through
        // ArrayListEx with a NaN default, so a shorter or null list gives NaN for that field.
        if (almanacRecordDate != null && dayOffs >= 0 && dayOffs < almanacRecordDate.size()) {

            s = new WxWeatherSample();
            final Integer valPeriod = ArrayListEx.get(almanacRecordDate, dayOffs, null);
            s.validTimeLocal = makeTimeForMMDD(s, valPeriod);
            // Each almanac entry covers one whole day: 24 hours, or 86,400,000 ms, which fits in
            // an int.
            s.periodMilli = PERIOD_MILLI;
            s.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, debugURL, this);
            s.highTemperature = ArrayListEx.getFloat(temperatureAverageMax, dayOffs, Float.NaN);
            s.lowTemperature = ArrayListEx.getFloat(temperatureAverageMin, dayOffs, Float.NaN);
            s.temperature = ArrayListEx.getFloat(temperatureMean, dayOffs, Float.NaN);

            s.precipAmount = ArrayListEx.getFloat(precipitationAverage, dayOffs, Float.NaN);
            s.snowAmount = ArrayListEx.getFloat(snowAccumulationAverage, dayOffs, Float.NaN);

            s.precipHours = PERIOD_HOURS;

            // day/night not relevant, set to NULL
            s.day = null;
            s.night = null;

            // not applicable values, set them to NaN
            s.visibility = Float.NaN;

            // Computed last because it reads the temperatures already set on s.
            s.feelsLikeTemperature = WxWeatherSample.getFeelsLike(s);
        }
        return s;
    }

    private static DateTime makeTimeForMMDD(WxWeatherSample s, int monthDay) {
        throw new NotImplementedError();
    }

    @Override
    public int compareTo(@NonNull WxAlmanacDaily another) {
        // Orders by content hash, so two objects with the same hash compare as equal even when
        // their content differs.
        return Long.compare(hashData(), another.hashData());
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (!(o instanceof WxAlmanacDaily)) return false;

        // Equality delegates to compareTo, so it follows the same hash-based rule.
        return 0 == compareTo((WxAlmanacDaily) o);
    }

    @Override
    public long hashData() {
        // Multiplies the base hash by 11 before adding the list hash so that base fields and list
        // fields shift each other; source is not part of the hash.
        return super.hashData() * 11 + ObjUtils.hashLong(almanacInterval,
                almanacRecordDate, almanacRecordPeriod, almanacRecordYearMax, almanacRecordYearMin,
                precipitationAverage, snowAccumulationAverage, stationId, stationName,
                temperatureAverageMax, temperatureAverageMin, temperatureMean,
                temperatureRecordMax, temperatureRecordMin);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // Base fields go first, matching readFromParcel at the start of the Parcel constructor.
        super.writeToParcel(out, flags);

        // This order must match the read order in the Parcel constructor exactly, or each list is
        // restored into the wrong field.
        out.writeList(almanacInterval);
        out.writeList(almanacRecordDate);
        out.writeList(almanacRecordPeriod);
        out.writeList(almanacRecordYearMax);
        out.writeList(almanacRecordYearMin);
        out.writeList(precipitationAverage);
        out.writeList(snowAccumulationAverage);
        out.writeList(stationId);
        out.writeList(stationName);
        out.writeList(temperatureAverageMax);
        out.writeList(temperatureAverageMin);
        out.writeList(temperatureMean);
        out.writeList(temperatureRecordMax);
        out.writeList(temperatureRecordMin);

    }

    // restore/inflate from Parcel
    private WxAlmanacDaily(Parcel in) {

        super.readFromParcel(in);

        almanacInterval = in.readArrayList(String.class.getClassLoader());
        almanacRecordDate = in.readArrayList(Integer.class.getClassLoader());
        almanacRecordPeriod = in.readArrayList(Integer.class.getClassLoader());
        almanacRecordYearMax = in.readArrayList(Integer.class.getClassLoader());
        almanacRecordYearMin = in.readArrayList(Integer.class.getClassLoader());
        precipitationAverage = in.readArrayList(Float.class.getClassLoader());
        snowAccumulationAverage = in.readArrayList(Float.class.getClassLoader());
        stationId = in.readArrayList(String.class.getClassLoader());
        stationName = in.readArrayList(String.class.getClassLoader());
        temperatureAverageMax = in.readArrayList(Float.class.getClassLoader());
        temperatureAverageMin = in.readArrayList(Float.class.getClassLoader());
        temperatureMean = in.readArrayList(Float.class.getClassLoader());
        temperatureRecordMax = in.readArrayList(Float.class.getClassLoader());
        temperatureRecordMin = in.readArrayList(Float.class.getClassLoader());
    }


    private static final int PERIOD_HOURS = 24;
    /**
     * Derived from PERIOD_HOURS so the hour and millisecond periods cannot drift apart.
     */
    private static final int PERIOD_MILLI = (int) TimeUnit.HOURS.toMillis(PERIOD_HOURS);
    static final int BAD_DAY = -1;
}
