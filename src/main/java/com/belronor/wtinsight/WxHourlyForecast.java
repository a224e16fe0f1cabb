/*
 * Holds an hourly weather forecast as parallel per-hour lists and turns chosen hours into
 * WxWeatherSample objects. asSamples resolves the requested time or times, getHour maps each time
 * to the latest hour whose local start is at or before it, and getSample reads that index from
 * every list, falling back when a list is short or missing. merge overwrites hours of this
 * forecast with hours from another forecast, matched by start time, and setDailyForecast attaches
 * sun and moon times. hashData drives equality and ordering, and the parcel writer and reader must
 * keep the same field order.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class WxHourlyForecast extends BaseWeatherData
    implements Comparable<WxHourlyForecast>, Parcelable
{
    /**
     * Returned by getHour when no hour starts at or before the given time, or when there are no
     * valid times. merge uses it to skip a source hour.
     */
    public static final int BAD_HOUR = -1;

    // 1 hours
    private static final int PERIOD_HOURS = 1;
    /**
     * One hour is 3,600,000 ms, which fits in an int. It is stored on every sample as its period
     * length.
     */
    private static final int PERIOD_MILLI = (int) TimeUnit.HOURS.toMillis(PERIOD_HOURS);
    /**
     * Shared instance returned by empty(). All its lists are null, so getHour on it gives BAD_HOUR
     * and getSample gives null.
     */
    static WxHourlyForecast EMPTY = new WxHourlyForecast();

    WxHourlyForecast()
    {
        // nop ctor
    }

    /**
     * The lists are assigned by reference, not copied, so a later merge on the copy changes the
     * original's lists too. The closing setAuxData call runs the interning loop, which needs
     * validTimeUtc to be non-null.
     */
    WxHourlyForecast(final WxHourlyForecast copy)
    {
        // shallow copy
        this.cloudCover = copy.cloudCover;
        this.dayOfWeek = copy.dayOfWeek;
        this.dayOrNight = copy.dayOrNight;
        this.expirationTimeUtc = copy.expirationTimeUtc;
        this.iconCode = copy.iconCode;
        this.iconCodeExtend = copy.iconCodeExtend;
        this.precipChance = copy.precipChance;
        this.precipType = copy.precipType;
        this.pressureMeanSeaLevel = copy.pressureMeanSeaLevel;
        this.qpf = copy.qpf;
        this.qpfSnow = copy.qpfSnow;
        this.relativeHumidity = copy.relativeHumidity;
        this.temperature = copy.temperature;
        this.temperatureDewPoint = copy.temperatureDewPoint;
        this.temperatureFeelsLike = copy.temperatureFeelsLike;
        this.temperatureHeatIndex = copy.temperatureHeatIndex;
        this.temperatureWindChill = copy.temperatureWindChill;
        this.uvDescription = copy.uvDescription;
        this.uvIndex = copy.uvIndex;
        this.validTimeLocal = copy.validTimeLocal;
        this.validTimeUtc = copy.validTimeUtc;
        this.visibility = copy.visibility;
        this.windDirection = copy.windDirection;
        this.windDirectionCardinal = copy.windDirectionCardinal;
        this.windGust = copy.windGust;
        this.windSpeed = copy.windSpeed;
        this.wxPhraseLong = copy.wxPhraseLong;
        this.wxPhraseShort = copy.wxPhraseShort;
        this.wxSeverity = copy.wxSeverity;
        this.source = copy.source;
        this.precipitation = copy.precipitation;
        setAuxData(copy.wxTime, copy.wxLocation, copy.wxUnit, copy.wxLanguage, copy.debugURL);
    }

    /**
     * Replaces any earlier sunMoon with a new holder. The holder shares the daily forecast's list
     * references rather than copying them.
     */
    void setDailyForecast(final WxDailyForecast forecast)
    {
        sunMoon = new WxSunMoon();
        sunMoon.moonriseTimeUtc = forecast.moonriseTimeUtc;
        sunMoon.moonsetTimeUtc = forecast.moonsetTimeUtc;
        sunMoon.sunriseTimeUtc = forecast.sunriseTimeUtc;
        sunMoon.sunsetTimeUtc = forecast.sunsetTimeUtc;
    }

    //region Members
    ArrayList<Integer> cloudCover;
    /**
     * Each list holds one entry per forecast hour, and the same index in every list describes the
     * same hour. getSample and merge both depend on that alignment.
     */
    ArrayList<String> dayOfWeek;
    ArrayList<String> dayOrNight;
    ArrayList<Long> expirationTimeUtc;
    ArrayList<Integer> iconCode;
    ArrayList<Integer> iconCodeExtend;
    ArrayList<Integer> precipChance;
    ArrayList<String> precipType;
    ArrayList<Float> pressureMeanSeaLevel;
    ArrayList<Float> qpf;
    ArrayList<Float> qpfSnow;
    ArrayList<Integer> relativeHumidity;
    ArrayList<Integer> temperature;
    ArrayList<Integer> temperatureDewPoint;
    ArrayList<Integer> temperatureFeelsLike;
    ArrayList<Integer> temperatureHeatIndex;
    ArrayList<Integer> temperatureWindChill;
    ArrayList<String> uvDescription;
    ArrayList<Integer> uvIndex;
    /**
     * getHour scans this list backwards for the latest start at or before a time. Its entries must
     * therefore be in ascending time order for the result to be the enclosing hour.
     */
    ArrayList<DateTime> validTimeLocal;
    ArrayList<Long> validTimeUtc;
    ArrayList<Float> visibility;
    ArrayList<Integer> windDirection;
    ArrayList<String> windDirectionCardinal;
    ArrayList<Integer> windGust;
    ArrayList<Integer> windSpeed;
    ArrayList<String> wxPhraseLong;
    ArrayList<String> wxPhraseShort;
    ArrayList<Integer> wxSeverity;

    // sun/moon times taken over from the daily forecast
    static class WxSunMoon {
        ArrayList<Long> moonriseTimeUtc;
        ArrayList<Long> moonsetTimeUtc;
        ArrayList<Long> sunriseTimeUtc;
        ArrayList<Long> sunsetTimeUtc;
    }
    /**
     * Set only by setDailyForecast. It is not part of hashData and is not written to or read from
     * a parcel.
     */
    @Nullable WxSunMoon sunMoon;
    /**
     * Shown by toString and kept by the copy constructor. It is excluded from hashData and from
     * the parcel fields.
     */
    String source;

    /**
     * Kept by the copy constructor but left out of hashData and of parcel writing and reading.
     */
    @Nullable WxPrecipitation precipitation;

    //endregion Members

    //region Methods

    @Override
    public void setAuxData(@NonNull WxTime time_, @NonNull WxLocation location_, @NonNull WxUnit unit_, @NonNull WxLanguage language_,
                           @NonNull String debugURL_)
    {
        // The superclass stores the time, location, unit, language and debug URL first; toString
        // and getSample read those values back.
        super.setAuxData(time_, location_, unit_, language_, debugURL_);

        // intern strings
        for (int i = 0; i < validTimeUtc.size(); i++) {
            // Interns the string lists so that equal strings can share one instance. The loop
            // bound dereferences validTimeUtc, so it must be set before this runs.
            ObjUtils.intern(dayOfWeek, dayOrNight, precipType, uvDescription, windDirectionCardinal, wxPhraseLong, wxPhraseShort);
        }
    }

    static WxHourlyForecast empty()
    {
        return EMPTY;
    }

    /**
     * Returns true only when the forecast and its validTimeLocal list exist and index is below
     * that list's size.
     */
    static boolean valid(final WxHourlyForecast forecast, int index)
    {
        if (forecast == null)
            return false;

        if (forecast.validTimeLocal == null)
            return false;

        if (forecast.validTimeLocal.size() <= index)
            return false;

        return true;
    }


    @Override
    @NonNull
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Until setAuxData has supplied all four auxiliary values, a fixed placeholder is returned
        // instead of dereferencing them.
        if (wxLocation == null || wxUnit == null || wxLanguage == null || wxTime == null)
            return "WxHourlyForecast (not initialized)";
        sb.append("WxHourlyForecast")
                .append("  Loc=").append(wxLocation.getLocationName()).append(" ").append(wxLocation.getAdminDistrictCode())
                .append(" Unit=").append(wxUnit.name())
                .append(" Lang=").append(wxLanguage.name())
                .append(" Time=").append(wxTime.toString())
                .append(" Source=").append(source)
                ;

        return sb.toString();
    }

    @Override
    public WxWeatherSample asSample()
    {
        // A single sample is not offered for hourly data; callers use asSamples. The null return
        // below is reached only if ALog.throwIt returns normally.
        ALog.throwIt(this, new AbstractMethodError("asSample not implemented for WxHourlyForecast"));
        return null;
    }

    @NonNull
    @Override
    public WxWeatherSamples asSamples()
    {
        WxWeatherSamples samples = new WxWeatherSamples();
        // When the time is an array, each resolved time adds one sample. A time before the first
        // valid hour gives BAD_HOUR, and getSample then returns null, which is added as it is.
        if (wxTime.representsArray()) {
            for (long time : wxTime.resolveToTimeList()) {
                samples.add(getSample(getHour(time)));
            }
        } else {
            samples.add(getSample(getHour(wxTime.resolveToMilli())));
        }
        // The samples carry this class's simple name as well as the same auxiliary data as the
        // forecast.
        samples.setAuxData(this.getClass().getSimpleName(), wxTime, wxLocation, wxUnit, wxLanguage, debugURL);

        return samples;
    }

    /**
     * Walks from the last hour down to the first and returns the first index whose start is at or
     * before time. With starts at 10:00, 11:00 and 12:00, a time of 11:30 gives 1, a time of 09:30
     * gives BAD_HOUR, and any time after 12:00 gives 2, because there is no upper bound.
     */
    int getHour(long time)
    {
        int hour = BAD_HOUR;
        if (validTimeLocal != null && !validTimeLocal.isEmpty()) {
            for (int i = validTimeLocal.size() - 1; i >= 0; i--) {
                if (time >= validTimeLocal.get(i).getMillis()) {
                    hour = i;
                    break;
                }
            }
        }
        return hour;
    }

    @Nullable
    WxWeatherSample getSample(int hour)
    {
        WxWeatherSample sample = null;
        // Only the temperature list decides whether the index is usable. Every other list is read
        // with a fallback value, so it may be shorter or null.
        if (temperature != null && hour >= 0 && hour < temperature.size()) {
            sample = new WxWeatherSample();

            sample.validTimeLocal = ArrayListEx.get(validTimeLocal, hour, null);
            // Every hourly sample covers exactly one hour, and precipHours below uses the same
            // one-hour period.
            sample.periodMilli = PERIOD_MILLI;
            sample.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, debugURL, this);

            sample.temperature = ArrayListEx.getFloat(temperature, hour, Float.NaN);
            sample.feelsLikeTemperature = ArrayListEx.getFloat(temperatureFeelsLike, hour, Float.NaN);
            // One hour has a single temperature reading, so it serves as both the low and the
            // high.
            sample.lowTemperature = sample.highTemperature = sample.temperature;

            sample.windSpeed = ArrayListEx.getFloat(windSpeed, hour, Float.NaN);
            sample.windDirection = ArrayListEx.getFloat(windDirection, hour, Float.NaN);
            // The cardinal direction is derived from the degrees and speed just read rather than
            // from the windDirectionCardinal list.
            sample.windDirectionCardinal = WxWindDirectionCardinal.fromDegrees(sample.windDirection.floatValue(), sample.windSpeed.floatValue());
            sample.windDirectionCardinalString = sample.windDirectionCardinal.name();
            sample.relativeHumidity = ArrayListEx.getFloat(relativeHumidity, hour, Float.NaN);
            sample.dewpoint = ArrayListEx.getFloat(temperatureDewPoint, hour, Float.NaN);
            sample.UVIndex = ArrayListEx.getFloat(uvIndex, hour, Float.NaN);
            sample.UVIndexString = ArrayListEx.get(uvDescription, hour, "");

            sample.weatherPhrase = ArrayListEx.get(wxPhraseShort, hour, "");
            sample.weatherNarrative = ArrayListEx.get(wxPhraseLong, hour, "");

            // A missing chance falls back to 0 rather than NaN. Locale.US makes the decimal
            // separator a dot on every device, so 40 becomes "40.0".
            float precipChance = ArrayListEx.getFloat(this.precipChance, hour, 0);
            sample.precipPhrase = String.format(Locale.US, "%.1f", precipChance);
            sample.precipAmount = ArrayListEx.getFloat(qpf, hour, Float.NaN);
            sample.precipType = ArrayListEx.get(this.precipType, hour, "");

            sample.snowAmount = ArrayListEx.getFloat(qpfSnow, hour, Float.NaN);

            sample.precipHours = PERIOD_HOURS;

            sample.iconCode = ArrayListEx.get(iconCode, hour, 0);
            sample.day = null;
            sample.night = null;

            sample.visibility = ArrayListEx.getFloat(visibility, hour, Float.NaN);
        }
        return sample;
    }

    /**
     * A source hour is skipped when its start lies before this forecast's first hour. Otherwise it
     * overwrites the slot at or before its start, and a start after the last hour lands in the
     * last slot. This forecast's lists must be non-null and at least that long, because set
     * replaces entries in place.
     */
    public void merge(final WxHourlyForecast source)
    {
        if (source != null && source.validTimeLocal != null) {
            // entries are matched by their valid time, not by index
            for (int i = 0; i < source.validTimeLocal.size(); i++) {
                long validTimeMillis = source.validTimeLocal.get(i).getMillis();
                int to = getHour(validTimeMillis);
                if (to != BAD_HOUR) {
                    // A source list that is too short or null supplies null here, so the target
                    // slot becomes null rather than keeping its old value.
                    cloudCover.set(to, ArrayListEx.get(source.cloudCover, i, null));
                    dayOfWeek.set(to, ArrayListEx.get(source.dayOfWeek, i, null));
                    dayOrNight.set(to, ArrayListEx.get(source.dayOrNight, i, null));
                    expirationTimeUtc.set(to, ArrayListEx.get(source.expirationTimeUtc, i, null));
                    iconCode.set(to, ArrayListEx.get(source.iconCode, i, null));
                    iconCodeExtend.set(to, ArrayListEx.get(source.iconCodeExtend, i, null));
                    precipChance.set(to, ArrayListEx.get(source.precipChance, i, null));
                    precipType.set(to, ArrayListEx.get(source.precipType, i, null));
                    pressureMeanSeaLevel.set(to, ArrayListEx.get(source.pressureMeanSeaLevel, i, null));
                    qpf.set(to, ArrayListEx.get(source.qpf, i, null));
                    qpfSnow.set(to, ArrayListEx.get(source.qpfSnow, i, null));
                    relativeHumidity.set(to, ArrayListEx.get(source.relativeHumidity, i, null));
                    temperature.set(to, ArrayListEx.get(source.temperature, i, null));
                    temperatureDewPoint.set(to, ArrayListEx.get(source.temperatureDewPoint, i, null));
                    temperatureFeelsLike.set(to, ArrayListEx.get(source.temperatureFeelsLike, i, null));
                    temperatureHeatIndex.set(to, ArrayListEx.get(source.temperatureHeatIndex, i, null));
                    temperatureWindChill.set(to, ArrayListEx.get(source.temperatureWindChill, i, null));
                    uvDescription.set(to, ArrayListEx.get(source.uvDescription, i, null));
                    uvIndex.set(to, ArrayListEx.get(source.uvIndex, i, null));
                    // The slot's start time is replaced too, so later getHour calls see the
                    // source's time for this index.
                    validTimeLocal.set(to, ArrayListEx.get(source.validTimeLocal, i, null));
                    validTimeUtc.set(to, ArrayListEx.get(source.validTimeUtc, i, null));
                    visibility.set(to, ArrayListEx.get(source.visibility, i, null));
                    windDirection.set(to, ArrayListEx.get(source.windDirection, i, null));
                    windDirectionCardinal.set(to, ArrayListEx.get(source.windDirectionCardinal, i, null));
                    windGust.set(to, ArrayListEx.get(source.windGust, i, null));
                    windSpeed.set(to, ArrayListEx.get(source.windSpeed, i, null));
                    wxPhraseLong.set(to, ArrayListEx.get(source.wxPhraseLong, i, null));
                    wxPhraseShort.set(to, ArrayListEx.get(source.wxPhraseShort, i, null));
                    wxSeverity.set(to, ArrayListEx.get(source.wxSeverity, i, null));
                }
            }
        }
    }

    //endregion Methods

    //region Comparable
    @Override
    public int compareTo(@NonNull WxHourlyForecast o)
    {
        // Ordering and equality rest only on hashData. Two forecasts whose hashes happen to match
        // compare as equal, and neither sunMoon, source nor precipitation affects the result.
        return Long.compare(this.hashData(), o.hashData());
    }
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WxHourlyForecast)) {
            return false;
        }
        return compareTo((WxHourlyForecast) obj) == 0;
    }

    @Override
    public long hashData()
    {
        final long PRIME = 11L;
        // Multiplying the superclass hash by 11 before adding the list hash keeps the auxiliary
        // data and the hourly lists from contributing interchangeably.
        long rv = super.hashData() * PRIME;
        rv += ObjUtils.hashLong(
                this.cloudCover,
                this.dayOfWeek,
                this.dayOrNight,
                this.expirationTimeUtc,
                this.iconCode,
                this.iconCodeExtend,
                this.precipChance,
                this.precipType,
                this.pressureMeanSeaLevel,
                this.qpf,
                this.qpfSnow,
                this.relativeHumidity,
                this.temperature,
                this.temperatureDewPoint,
                this.temperatureFeelsLike,
                this.temperatureHeatIndex,
                this.temperatureWindChill,
                this.uvDescription,
                this.uvIndex,
                this.validTimeLocal,
                this.validTimeUtc,
                this.visibility,
                this.windDirection,
                this.windDirectionCardinal,
                this.windGust,
                this.windSpeed,
                this.wxPhraseLong,
                this.wxPhraseShort,
                this.wxSeverity
        );
        return rv;
    }
    //endregion Comparable

    //region Parcelable
    @Override
    public int describeContents()
    {
        return 0;
    }
    /**
     * Android uses this creator to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<WxHourlyForecast> CREATOR = new Parcelable.Creator<WxHourlyForecast>() {
        @Override
        public WxHourlyForecast createFromParcel(Parcel in) {
            return new WxHourlyForecast(in);
        }
        @Override
        public WxHourlyForecast[] newArray(int size) {
            return new WxHourlyForecast[size];
        }
    };
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The superclass fields go first; the Parcel constructor reads them back first with
        // readFromParcel.
        super.writeToParcel(out, flags);

        // These 29 lists must be written in exactly the order the Parcel constructor reads them.
        // Inserting or moving one shifts every later field.
        out.writeList(this.cloudCover);
        out.writeList(this.dayOfWeek);
        out.writeList(this.dayOrNight);
        out.writeList(this.expirationTimeUtc);
        out.writeList(this.iconCode);
        out.writeList(this.iconCodeExtend);
        out.writeList(this.precipChance);
        out.writeList(this.precipType);
        out.writeList(this.pressureMeanSeaLevel);
        out.writeList(this.qpf);
        out.writeList(this.qpfSnow);
        out.writeList(this.relativeHumidity);
        out.writeList(this.temperature);
        out.writeList(this.temperatureDewPoint);
        out.writeList(this.temperatureFeelsLike);
        out.writeList(this.temperatureHeatIndex);
        out.writeList(this.temperatureWindChill);
        out.writeList(this.uvDescription);
        out.writeList(this.uvIndex);
        out.writeList(this.validTimeLocal);
        out.writeList(this.validTimeUtc);
        out.writeList(this.visibility);
        out.writeList(this.windDirection);
        out.writeList(this.windDirectionCardinal);
        out.writeList(this.windGust);
        out.writeList(this.windSpeed);
        out.writeList(this.wxPhraseLong);
        out.writeList(this.wxPhraseShort);
        out.writeList(this.wxSeverity);
    }
    @SuppressWarnings("unchecked")
    private WxHourlyForecast(Parcel in) {
        // Fields are read in the same order writeToParcel wrote them. sunMoon, source and
        // precipitation stay null after unparcelling.
        super.readFromParcel(in);

        this.cloudCover = in.readArrayList(Integer.class.getClassLoader());
        this.dayOfWeek = in.readArrayList(String.class.getClassLoader());
        this.dayOrNight = in.readArrayList(String.class.getClassLoader());
        this.expirationTimeUtc = in.readArrayList(Long.class.getClassLoader());
        this.iconCode = in.readArrayList(Integer.class.getClassLoader());
        this.iconCodeExtend = in.readArrayList(Integer.class.getClassLoader());
        this.precipChance = in.readArrayList(Integer.class.getClassLoader());
        this.precipType = in.readArrayList(String.class.getClassLoader());
        this.pressureMeanSeaLevel = in.readArrayList(Float.class.getClassLoader());
        this.qpf = in.readArrayList(Float.class.getClassLoader());
        this.qpfSnow = in.readArrayList(Float.class.getClassLoader());
        this.relativeHumidity = in.readArrayList(Integer.class.getClassLoader());
        this.temperature = in.readArrayList(Integer.class.getClassLoader());
        this.temperatureDewPoint = in.readArrayList(Integer.class.getClassLoader());
        this.temperatureFeelsLike = in.readArrayList(Integer.class.getClassLoader());
        this.temperatureHeatIndex = in.readArrayList(Integer.class.getClassLoader());
        this.temperatureWindChill = in.readArrayList(Integer.class.getClassLoader());
        this.uvDescription = in.readArrayList(String.class.getClassLoader());
        this.uvIndex = in.readArrayList(Integer.class.getClassLoader());
        this.validTimeLocal = in.readArrayList(DateTime.class.getClassLoader());
        this.validTimeUtc = in.readArrayList(Long.class.getClassLoader());
        this.visibility = in.readArrayList(Float.class.getClassLoader());
        this.windDirection = in.readArrayList(Integer.class.getClassLoader());
        this.windDirectionCardinal = in.readArrayList(String.class.getClassLoader());
        this.windGust = in.readArrayList(Integer.class.getClassLoader());
        this.windSpeed = in.readArrayList(Integer.class.getClassLoader());
        this.wxPhraseLong = in.readArrayList(String.class.getClassLoader());
        this.wxPhraseShort = in.readArrayList(String.class.getClassLoader());
        this.wxSeverity = in.readArrayList(Integer.class.getClassLoader());
    }
    //endregion Parcelable
}
