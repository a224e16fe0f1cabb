/*
 * Holds hourly historical weather as many lists read in parallel, where the same index in each
 * list describes one hour, and turns chosen hours into WxWeatherSample objects. asSamples resolves
 * the request time to one or more instants, getHour maps each instant to the latest hour whose
 * local start is not after it, and getSample copies that hour's values out of the lists. Ordering
 * and equality both rest on hashData. The object crosses component boundaries as a Parcelable, so
 * the write order in writeToParcel and the read order in the Parcel constructor must match field
 * by field.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Each list field holds one value per hour, and index i across the lists is treated as the same
 * hour; getSample reads every list at one index and falls back to a default where a list is too
 * short or absent.
 */
public class WxHourlyHistorical extends BaseWeatherData implements Comparable<WxHourlyHistorical>, Parcelable {
    /**
     * Returned by getHour when no hour can be matched; getSample treats it as out of range and
     * returns null.
     */
    public static final int BAD_HOUR = -1;
    private static final int PERIOD_HOURS = 1;
    /**
     * One hour in milliseconds, 3,600,000, which fits in an int; stamped on every sample as its
     * period.
     */
    private static final int PERIOD_MILLI = (int) TimeUnit.HOURS.toMillis(PERIOD_HOURS);

    /**
     * Shared instance with every list null, so valid reports false for it and getHour returns
     * BAD_HOUR.
     */
    static WxHourlyHistorical EMPTY = new WxHourlyHistorical();

    String source;
    ArrayList<Integer> cloudCeiling;
    ArrayList<String> dayOfWeek;
    ArrayList<String> dayOrNight;
    ArrayList<Long> expirationTimeUtc;
    ArrayList<Integer> iconCode;
    ArrayList<Integer> iconCodeExtend;
    ArrayList<Float> pressureMeanSeaLevel;
    ArrayList<Integer> relativeHumidity;
    ArrayList<Integer> temperature;
    ArrayList<Integer> temperatureDewPoint;
    ArrayList<Integer> temperatureFeelsLike;
    ArrayList<Integer> temperatureHeatIndex;
    ArrayList<Integer> temperatureWindChill;
    ArrayList<String> uvDescription;
    ArrayList<Integer> uvIndex;
    /**
     * getHour scans this list from the end and expects start times in ascending order; its length
     * is also what valid checks against.
     */
    ArrayList<DateTime> validTimeLocal;
    ArrayList<Long> validTimeUtc;
    ArrayList<Float> visibility;
    ArrayList<Integer> windDirection;
    ArrayList<String> windDirectionCardinal;
    ArrayList<Integer> windGust;
    ArrayList<Integer> windSpeed;
    ArrayList<String> wxPhraseLong;
    /**
     * This list and the ones below it are parceled but not read by getSample and not part of
     * hashData, so they do not affect samples or equality.
     */
    ArrayList<Float> precip24Hour;
    ArrayList<Float> snow24Hour;
    ArrayList<Integer> temperatureMax24Hour;
    ArrayList<Integer> temperatureMaxSince7Am;
    ArrayList<Integer> temperatureMin24Hour;
    ArrayList<Float> pressureAltimeter;
    ArrayList<Float> pressureChange;
    ArrayList<String> pressureTendencyTrend;
    ArrayList<Integer> pressureTendencyCode;
    ArrayList<Integer> temperatureChange24Hour;
    ArrayList<Long> sunriseTimeUtc;
    ArrayList<Long> sunsetTimeUtc;
    ArrayList<DateTime> sunriseTimeLocal;
    ArrayList<DateTime> sunsetTimeLocal;

    /**
     * Leaves every list null; the Parcel constructor and the fields' package-private access are
     * the ways shown to fill them.
     */
    WxHourlyHistorical() {
    }


    @Override
    public void setAuxData(@NonNull WxTime time, @NonNull WxLocation location,
                           @NonNull WxUnit unit, @NonNull WxLanguage language, @NonNull String url) {
        // The time, location, unit, language and URL used later by toString, asSamples and
        // getSample come from the inherited fields set here.
        super.setAuxData(time, location, unit, language, url);

        for (int i = 0; i < validTimeUtc.size(); i++) {
            ObjUtils.intern(dayOfWeek, dayOrNight, uvDescription, windDirectionCardinal, wxPhraseLong);
        }
    }

    /**
     * Returns the one shared EMPTY instance, not a new object, so callers must not fill it in.
     */
    static WxHourlyHistorical empty() {
        return EMPTY;
    }

    /**
     * True when the object and its hour-time list exist and the list holds more than hour entries;
     * for example, 24 entries make hour 23 valid and hour 24 not.
     */
    static boolean valid(WxHourlyHistorical historical, int hour) {
        return historical != null && historical.validTimeLocal != null
                && historical.validTimeLocal.size() > hour;
    }

    @NonNull
    @Override
    public String toString() {
        // Until setAuxData has supplied all four context values, the short form is returned so
        // this method never dereferences a null.
        if (wxLocation != null && wxUnit != null && wxLanguage != null && wxTime != null) {
            return "WxHourlyHistorical " +
                    " Loc=" + wxLocation.getLocationName() + " " + wxLocation.getAdminDistrictCode() +
                    " Unit=" + wxUnit.name() +
                    " Lang=" + wxLanguage.name() +
                    " Time=" + wxTime.toString() +
                    " Source=" + source;
        }
        return "WxHourlyHistorical (not initialized)";
    }

    @Override
    public WxWeatherSample  asSample() {
        // Single-sample access is not supported here: the error is passed to ALog.throwIt, and
        // null is returned if that call returns.
        ALog.throwIt(this, new AbstractMethodError("asSample not implemented for WxHourlyHistorical"));
        return null;
    }

    @NonNull
    @Override
    public WxWeatherSamples asSamples() {
        WxWeatherSamples samples = new WxWeatherSamples();

        // An array time yields one sample per resolved instant, in the order resolveToTimeList
        // gives them; otherwise exactly one sample is added.
        if (wxTime.representsArray()) {
            // Process multiple samples
            for (Long time : wxTime.resolveToTimeList()) {
                // getSample returns null when getHour gives BAD_HOUR, that is when the instant
                // falls before the first hour's start.
                WxWeatherSample snapshot = getSample(getHour(time));
                samples.add(snapshot);
            }
        } else {
            // Process a single sample
            WxWeatherSample snapshot = getSample(getHour(wxTime.resolveToMilli()));
            samples.add(snapshot);
        }
        // The collection is tagged with this class's simple name and the same context every sample
        // received.
        samples.setAuxData(getClass().getSimpleName(), wxTime, wxLocation, wxUnit, wxLanguage, debugURL);
        return samples;
    }


    /**
     * Returns the index of the last hour whose local start is at or before time. With starts at
     * 10:00, 11:00 and 12:00, a time of 11:30 stops the loop at 1, 15:00 stops at 2, and 09:00
     * runs the loop down to -1, which equals BAD_HOUR. A null or empty list also leaves BAD_HOUR.
     */
    int getHour(long time) {
        int hour = BAD_HOUR;
        if (validTimeLocal != null && !validTimeLocal.isEmpty()) {
            // Counting down from the end means the first match is the latest start not after time,
            // which works only while the list is ascending.
            for (hour = validTimeLocal.size() - 1; hour >= 0; hour--)
                if (time >= validTimeLocal.get(hour).getMillis())
                    break;
        }
        return hour;
    }

    @Nullable
    WxWeatherSample getSample(int hour)
    {
        WxWeatherSample sample = null;

        // The temperature list alone decides whether the hour exists; every other list is read
        // with a default, so a short list gives NaN, an empty string, 0 or null rather than an
        // exception.
        if (temperature != null && hour >= 0 && hour < temperature.size()) {
            // Copy this hour sample
            sample = new WxWeatherSample();

            sample.validTimeLocal = ArrayListEx.get(validTimeLocal, hour, null);
            sample.periodMilli = PERIOD_MILLI;

            sample.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, debugURL, this);

            sample.temperature = ArrayListEx.getFloat(temperature, hour, Float.NaN);
            sample.feelsLikeTemperature = ArrayListEx.getFloat(temperatureFeelsLike, hour, Float.NaN);
            // An hourly value has no separate range, so low and high both take the single
            // temperature, NaN included.
            sample.lowTemperature = sample.highTemperature = sample.temperature;

            sample.windSpeed = ArrayListEx.getFloat(windSpeed, hour, Float.NaN);
            sample.windDirection = ArrayListEx.getFloat(windDirection, hour, Float.NaN);
            // The cardinal direction is derived from the degrees and the speed together, so it
            // depends on both values read above.
            sample.windDirectionCardinal = WxWindDirectionCardinal.fromDegrees(sample.windDirection.floatValue(), sample.windSpeed.floatValue());
            sample.windDirectionCardinalString = sample.windDirectionCardinal.name();

            sample.relativeHumidity = ArrayListEx.getFloat(relativeHumidity, hour, Float.NaN);

            sample.dewpoint = ArrayListEx.getFloat(temperatureDewPoint, hour, Float.NaN);

            sample.UVIndex = ArrayListEx.getFloat(uvIndex, hour, Float.NaN);
            sample.UVIndexString = ArrayListEx.get(uvDescription, hour, "");

            sample.weatherPhrase = ArrayListEx.get(wxPhraseLong, hour, "");
            // The long phrase serves as both the phrase and the narrative, since no separate
            // narrative list exists here.
            sample.weatherNarrative = ArrayListEx.get(wxPhraseLong, hour, "");

            sample.iconCode = ArrayListEx.get(iconCode, hour, 0);

            sample.sunrise = ArrayListEx.get(sunriseTimeLocal, hour, null);
            sample.sunset = ArrayListEx.get(sunsetTimeLocal, hour, null);

            // Day and night parts are cleared because an hourly record has no day or night split.
            sample.day = null;
            sample.night = null;

            sample.visibility = ArrayListEx.getFloat(visibility, hour, Float.NaN);

        }
        return sample;
    }

    @Override
    public int compareTo(@NonNull WxHourlyHistorical o) {
        // Orders by content hash, so two objects with the same hashData compare as 0 even if their
        // lists differ elsewhere.
        return Long.compare(hashData(), o.hashData());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WxHourlyHistorical)) return false;

        // Equality follows compareTo, and therefore hashData: source and the lists outside the
        // hash are ignored.
        return compareTo((WxHourlyHistorical) obj) == 0;
    }

    @Override
    public long hashData() {
        // The base hash is scaled by 11 before the list hash is added, so changes in either part
        // move the result.
        return super.hashData() * 11 +
                ObjUtils.hashLong(cloudCeiling, dayOfWeek, dayOrNight, expirationTimeUtc, iconCode, iconCodeExtend, pressureMeanSeaLevel,
                        relativeHumidity, temperature, temperatureDewPoint, temperatureFeelsLike, temperatureHeatIndex,
                        temperatureWindChill, uvDescription, uvIndex, validTimeLocal, validTimeUtc,
                        visibility, windDirection, windDirectionCardinal, windGust, windSpeed, wxPhraseLong);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Base-class state is written first; the Parcel constructor reads it first for the same
        // reason.
        super.writeToParcel(parcel, flags);

        parcel.writeList(this.cloudCeiling);
        parcel.writeList(this.dayOfWeek);
        parcel.writeList(this.dayOrNight);
        parcel.writeList(this.expirationTimeUtc);
        parcel.writeList(this.iconCode);
        parcel.writeList(this.iconCodeExtend);
        parcel.writeList(this.pressureMeanSeaLevel);
        parcel.writeList(this.relativeHumidity);
        parcel.writeList(this.temperature);
        parcel.writeList(this.temperatureDewPoint);
        parcel.writeList(this.temperatureFeelsLike);
        parcel.writeList(this.temperatureHeatIndex);
        parcel.writeList(this.temperatureWindChill);
        parcel.writeList(this.uvDescription);
        parcel.writeList(this.uvIndex);
        parcel.writeList(this.validTimeLocal);
        parcel.writeList(this.validTimeUtc);
        parcel.writeList(this.visibility);
        parcel.writeList(this.windDirection);
        parcel.writeList(this.windDirectionCardinal);
        parcel.writeList(this.windGust);
        parcel.writeList(this.windSpeed);
        parcel.writeList(this.wxPhraseLong);
        // The source string sits between wxPhraseLong and precip24Hour, and the constructor reads
        // it at that exact position.
        parcel.writeString(this.source);
        parcel.writeList(this.precip24Hour);
        parcel.writeList(this.snow24Hour);
        parcel.writeList(this.temperatureMax24Hour);
        parcel.writeList(this.temperatureMaxSince7Am);
        parcel.writeList(this.temperatureMin24Hour);
        parcel.writeList(this.pressureAltimeter);
        parcel.writeList(this.pressureChange);
        parcel.writeList(this.pressureTendencyTrend);
        parcel.writeList(this.pressureTendencyCode);
        parcel.writeList(this.temperatureChange24Hour);
        parcel.writeList(this.sunriseTimeUtc);
        parcel.writeList(this.sunsetTimeUtc);
        parcel.writeList(this.sunriseTimeLocal);
        parcel.writeList(this.sunsetTimeLocal);
    }

    @SuppressWarnings("unchecked")
    private WxHourlyHistorical(Parcel parcel) {
        // Reads in the same order writeToParcel writes; adding, removing or moving a field on one
        // side without the other shifts every later read.
        super.readFromParcel(parcel);

        this.cloudCeiling = parcel.readArrayList(Integer.class.getClassLoader());
        this.dayOfWeek = parcel.readArrayList(String.class.getClassLoader());
        this.dayOrNight = parcel.readArrayList(String.class.getClassLoader());
        this.expirationTimeUtc = parcel.readArrayList(Long.class.getClassLoader());
        this.iconCode = parcel.readArrayList(Integer.class.getClassLoader());
        this.iconCodeExtend = parcel.readArrayList(Integer.class.getClassLoader());
        this.pressureMeanSeaLevel = parcel.readArrayList(Float.class.getClassLoader());
        this.relativeHumidity = parcel.readArrayList(Integer.class.getClassLoader());
        this.temperature = parcel.readArrayList(Integer.class.getClassLoader());
        this.temperatureDewPoint = parcel.readArrayList(Integer.class.getClassLoader());
        this.temperatureFeelsLike = parcel.readArrayList(Integer.class.getClassLoader());
        this.temperatureHeatIndex = parcel.readArrayList(Integer.class.getClassLoader());
        this.temperatureWindChill = parcel.readArrayList(Integer.class.getClassLoader());
        this.uvDescription = parcel.readArrayList(String.class.getClassLoader());
        this.uvIndex = parcel.readArrayList(Integer.class.getClassLoader());
        // DateTime is not a Parcel primitive type, so this list can be read back only if it was
        // written as a type Parcel can restore with this class loader.
        this.validTimeLocal = parcel.readArrayList(DateTime.class.getClassLoader());
        this.validTimeUtc = parcel.readArrayList(Long.class.getClassLoader());
        this.visibility = parcel.readArrayList(Float.class.getClassLoader());
        this.windDirection = parcel.readArrayList(Integer.class.getClassLoader());
        this.windDirectionCardinal = parcel.readArrayList(String.class.getClassLoader());
        this.windGust = parcel.readArrayList(Integer.class.getClassLoader());
        this.windSpeed = parcel.readArrayList(Integer.class.getClassLoader());
        this.wxPhraseLong = parcel.readArrayList(String.class.getClassLoader());
        this.source = parcel.readString();
        this.precip24Hour = parcel.readArrayList(Float.class.getClassLoader());
        this.snow24Hour = parcel.readArrayList(Float.class.getClassLoader());
        this.temperatureMax24Hour = parcel.readArrayList(Integer.class.getClassLoader());
        this.temperatureMaxSince7Am = parcel.readArrayList(Integer.class.getClassLoader());
        this.temperatureMin24Hour = parcel.readArrayList(Integer.class.getClassLoader());
        this.pressureAltimeter = parcel.readArrayList(Float.class.getClassLoader());
        this.pressureChange = parcel.readArrayList(Float.class.getClassLoader());
        this.pressureTendencyTrend = parcel.readArrayList(String.class.getClassLoader());
        this.pressureTendencyCode = parcel.readArrayList(Integer.class.getClassLoader());
        this.temperatureChange24Hour = parcel.readArrayList(Integer.class.getClassLoader());
        this.sunriseTimeUtc = parcel.readArrayList(Long.class.getClassLoader());
        this.sunsetTimeUtc = parcel.readArrayList(Long.class.getClassLoader());
        this.sunriseTimeLocal = parcel.readArrayList(DateTime.class.getClassLoader());
        this.sunsetTimeLocal = parcel.readArrayList(DateTime.class.getClassLoader());
    }


    /**
     * Parcel.readParcelable uses this creator to rebuild an instance through the private Parcel
     * constructor.
     */
    public static final Creator<WxHourlyHistorical> CREATOR = new Creator<WxHourlyHistorical>() {
        @Override
        public WxHourlyHistorical createFromParcel(Parcel in) {
            return new WxHourlyHistorical(in);
        }

        @Override
        public WxHourlyHistorical[] newArray(int size) {
            return new WxHourlyHistorical[size];
        }
    };
}
