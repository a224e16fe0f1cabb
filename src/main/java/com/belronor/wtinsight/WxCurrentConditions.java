/*
 * Holds one current-weather observation with its optional rain and nowcast parts, and turns it
 * into a single WxWeatherSample. setAuxData hands the shared time, location, unit and language
 * context down to the rain and nowcast parts, and getSample and toString read that context later.
 * Equality and ordering both come from hashData, a long folded over the fields, so two objects
 * that fold to the same value count as equal. Parcel support writes the fields in a fixed order,
 * and the private Parcel constructor reads them back in that same order.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Interval;

class WxCurrentConditions extends BaseWeatherData implements Comparable<WxCurrentConditions>, Parcelable {
    /**
     * PERIOD_HOURS is used to calculate the precipHours - the number of hours
     * the precip amount covers.
     */
    private static final int PERIOD_HOURS = 1;

    /**
     * One hour in milliseconds, 3,600,000, which fits in an int; getSample copies it into
     * periodMilli, so the sample covers the same one-hour span as precipHours.
     */
    private static final int PERIOD_MILLI = (int) TimeUnit.HOURS.toMillis(PERIOD_HOURS);

    String cloudCoverPhrase;

    Integer cloudCeiling;

    String dayOfWeek;

    String dayOrNight;

    Long expirationTimeUtc;

    Integer iconCode;

    Integer iconCodeExtend;

    String obsQualifierCode;

    Integer obsQualifierSeverity;

    /**
     * Of the precipitation and snow amounts, only the one-hour values reach the sample; the 6- and
     * 24-hour ones are used only in hashing and parceling.
     */
    Float precip1Hour;

    Float precip6Hour;

    Float precip24Hour;

    Float pressureAltimeter;

    Float pressureChange;

    Float pressureMeanSeaLevel;

    Integer pressureTendencyCode;

    String pressureTendencyTrend;

    Integer relativeHumidity;

    Float snow1Hour;

    Float snow6Hour;

    Float snow24Hour;

    DateTime sunriseTimeLocal;

    Long sunriseTimeUtc;

    DateTime sunsetTimeLocal;

    Long sunsetTimeUtc;

    /**
     * Parceled and shown by toString, but not folded into hashData, so it never affects equality
     * or ordering.
     */
    String source;

    Integer temperature;

    Integer temperatureChange24Hour;

    Integer temperatureDewPoint;

    Integer temperatureFeelsLike;

    Integer temperatureHeatIndex;

    Integer temperatureMax24Hour;

    Integer temperatureMaxSince7Am;

    Integer temperatureMin24Hour;

    Integer temperatureWindChill;

    String uvDescription;

    Integer uvIndex;

    DateTime validTimeLocal;

    Long validTimeUtc;

    Float visibility;

    Integer windDirection;

    String windDirectionCardinal;

    Integer windGust;

    Integer windSpeed;

    String wxPhraseLong;

    String wxPhraseMedium;

    String wxPhraseShort;

    /**
     * Null-checked by setAuxData, getSample and hashData; the fetcher sets this and nowcast on the
     * conditions object after all three requests finish.
     */
    WxRain rain;

    WxNowcast nowcast;

    WxCurrentConditions() {
    }

    /**
     * Runs from validTimeLocal to half a period later. With PERIOD_HOURS of 1, 1 * 60 / 2 gives 30
     * minutes, so an observation at 10:00 covers 10:00 to 10:30 in the observation's own zone.
     * validTimeLocal must be non-null.
     */
    Interval getTimeInterval() {
        return new Interval(
                validTimeLocal.getMillis(),
                new DateTime(validTimeLocal)
                        .plusMinutes(PERIOD_HOURS * 60 / 2)
                        .getMillis(),
                validTimeLocal.getZone());
    }

    boolean isDay() {
        // Null, or any value other than "D" or "d", counts as night.
        return "D".equalsIgnoreCase(dayOrNight);
    }

    @SuppressWarnings("unused")
    String getWxPhrase() {
        // Falls back from the long phrase to the medium and then the short one. TextUtils.isEmpty
        // treats null and an empty string alike, so the empty string is returned only when all
        // three are missing.
        if (!TextUtils.isEmpty(wxPhraseLong)) {
            return wxPhraseLong;
        }
        if (!TextUtils.isEmpty(wxPhraseMedium)) {
            return wxPhraseMedium;
        }
        if (!TextUtils.isEmpty(wxPhraseShort)) {
            return wxPhraseShort;
        }
        return "";
    }

    @Override
    public void setAuxData(@NonNull WxTime wxTime, @NonNull WxLocation wxLocation, @NonNull WxUnit wxUnit,
                           @NonNull WxLanguage wxLanguage, @NonNull String debugURL) {
        // The base class stores the context first, and the nested rain and nowcast parts then get
        // the same values, so their output matches this object's.
        super.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, debugURL);
        if (rain != null) {
            rain.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, debugURL);
        }
        if (nowcast != null) {
            nowcast.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, debugURL);
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Any missing context means setAuxData has not run yet, and this short form avoids
        // dereferencing null.
        if (wxLocation == null || wxUnit == null || wxLanguage == null || wxTime == null) {
            return "WxCurrentConditions (not initialized)";
        }
        return "WxCurrentConditions "
                + " Loc=" + wxLocation.getLocationName()
                + " " + wxLocation.getAdminDistrictCode()
                + " Unit=" + wxUnit.name()
                + " Lang=" + wxLanguage.name()
                + " Time=" + wxTime.toString()
                + " Source=" + source;
    }

    @Override
    public WxWeatherSamples asSamples() {
        // Current conditions give one sample, not a series, so this returns null and callers use
        // asSample.
        return null;
    }

    @Override
    public WxWeatherSample asSample() {
        return getSample();
    }

    @NonNull
    WxWeatherSample getSample() {
        String phrase;

        WxWeatherSample aSample = new WxWeatherSample();
        aSample.validTimeLocal = validTimeLocal;

        aSample.periodMilli = PERIOD_MILLI;

        // The sample gets the same context as this object, plus this object itself.
        aSample.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, debugURL, this);

        aSample.temperature = temperature;
        aSample.feelsLikeTemperature = temperatureFeelsLike;
        // A single observation has no range, so high and low both repeat the current temperature.
        aSample.highTemperature = temperature;
        aSample.lowTemperature = temperature;
        aSample.windSpeed = windSpeed;
        aSample.windDirection = windDirection;
        // windDirection and windSpeed are unboxed here, so both must be non-null. The cardinal is
        // computed again from degrees and speed, not copied from windDirectionCardinal.
        aSample.windDirectionCardinal = WxWindDirectionCardinal.fromDegrees(windDirection.floatValue(),
                aSample.windSpeed.floatValue());
        aSample.windDirectionCardinalString = aSample.windDirectionCardinal.name();
        aSample.relativeHumidity = relativeHumidity;
        aSample.dewpoint = temperatureDewPoint;
        aSample.UVIndex = uvIndex;
        aSample.UVIndexString = uvDescription;
        aSample.weatherPhrase = wxPhraseLong;

        // The long phrase is the default narrative, and a present nowcast replaces it with its
        // own. After a fetch through WxCurrentFetcher, nowcast is never null, because a failed
        // nowcast call yields WxNowcast.empty().
        aSample.weatherNarrative = wxPhraseLong;
        if (nowcast != null) {
            aSample.weatherNarrative = nowcast.getNarrative();
        }

        WxRain.RainForecast f;
        // The assignment inside the condition reads rain.forecast once. A missing rain or forecast
        // gives an empty phrase, not null.
        if (rain != null && (f = rain.forecast) != null) {
            phrase = f.phrase;
        } else {
            phrase = "";
        }
        aSample.precipPhrase = phrase;
        aSample.precipAmount = precip1Hour;
        aSample.snowAmount = snow1Hour;
        aSample.precipHours = PERIOD_HOURS;
        aSample.sunrise = sunriseTimeLocal;
        aSample.sunset = sunsetTimeLocal;
        aSample.iconCode = iconCode;
        // No day or night part is attached to a current-conditions sample.
        aSample.day = null;
        aSample.night = null;
        aSample.visibility = visibility;

        return aSample;
    }

    @Override
    public int compareTo(@NonNull WxCurrentConditions o) {
        // Ordering is by hashData, not by time or any single field. Equal hashes give 0, which
        // equals relies on.
        return Long.compare(hashData(), o.hashData());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WxCurrentConditions)) {
            return false;
        }

        WxCurrentConditions that = (WxCurrentConditions) o;

        // Equal exactly when hashData matches, so fields left out of hashData, such as source,
        // have no effect here.
        return compareTo(that) == 0;

    }

    @Override
    public long hashData() {
        // Starts from the base class's hash, then folds in each field as result = 11 * result +
        // hash, in long arithmetic that wraps on overflow. For example, a running result of 2 and
        // a field hash of 5 give 27. Reordering these lines changes every value, and with it
        // ordering and equality.
        long result = super.hashData();
        result = 11 * result + ObjUtils.hashCode(cloudCeiling);
        result = 11 * result + ObjUtils.hashCode(cloudCoverPhrase);
        result = 11 * result + ObjUtils.hashCode(dayOfWeek);
        result = 11 * result + ObjUtils.hashCode(dayOrNight);
        result = 11 * result + ObjUtils.hashCode(expirationTimeUtc);
        result = 11 * result + ObjUtils.hashCode(iconCode);
        result = 11 * result + ObjUtils.hashCode(iconCodeExtend);
        result = 11 * result + ObjUtils.hashCode(obsQualifierCode);
        result = 11 * result + ObjUtils.hashCode(obsQualifierSeverity);
        result = 11 * result + ObjUtils.hashCode(precip1Hour);
        result = 11 * result + ObjUtils.hashCode(precip6Hour);
        result = 11 * result + ObjUtils.hashCode(precip24Hour);
        result = 11 * result + ObjUtils.hashCode(pressureAltimeter);
        result = 11 * result + ObjUtils.hashCode(pressureChange);
        result = 11 * result + ObjUtils.hashCode(pressureMeanSeaLevel);
        result = 11 * result + ObjUtils.hashCode(pressureTendencyCode);
        result = 11 * result + ObjUtils.hashCode(pressureTendencyTrend);
        result = 11 * result + ObjUtils.hashCode(relativeHumidity);
        result = 11 * result + ObjUtils.hashCode(snow1Hour);
        result = 11 * result + ObjUtils.hashCode(snow6Hour);
        result = 11 * result + ObjUtils.hashCode(snow24Hour);
        result = 11 * result + ObjUtils.hashCode(sunriseTimeLocal);
        result = 11 * result + ObjUtils.hashCode(sunriseTimeUtc);
        result = 11 * result + ObjUtils.hashCode(sunsetTimeLocal);
        result = 11 * result + ObjUtils.hashCode(sunsetTimeUtc);
        result = 11 * result + ObjUtils.hashCode(temperature);
        result = 11 * result + ObjUtils.hashCode(temperatureChange24Hour);
        result = 11 * result + ObjUtils.hashCode(temperatureDewPoint);
        result = 11 * result + ObjUtils.hashCode(temperatureFeelsLike);
        result = 11 * result + ObjUtils.hashCode(temperatureHeatIndex);
        result = 11 * result + ObjUtils.hashCode(temperatureMax24Hour);
        result = 11 * result + ObjUtils.hashCode(temperatureMaxSince7Am);
        result = 11 * result + ObjUtils.hashCode(temperatureMin24Hour);
        result = 11 * result + ObjUtils.hashCode(temperatureWindChill);
        result = 11 * result + ObjUtils.hashCode(uvDescription);
        result = 11 * result + ObjUtils.hashCode(uvIndex);
        result = 11 * result + ObjUtils.hashCode(validTimeLocal);
        result = 11 * result + ObjUtils.hashCode(validTimeUtc);
        result = 11 * result + ObjUtils.hashCode(visibility);
        result = 11 * result + ObjUtils.hashCode(windDirection);
        result = 11 * result + ObjUtils.hashCode(windDirectionCardinal);
        result = 11 * result + ObjUtils.hashCode(windGust);
        result = 11 * result + ObjUtils.hashCode(windSpeed);
        result = 11 * result + ObjUtils.hashCode(wxPhraseLong);
        result = 11 * result + ObjUtils.hashCode(wxPhraseMedium);
        result = 11 * result + ObjUtils.hashCode(wxPhraseShort);

        // Nested parts fold in their own hashData, or 0 when missing, so rain and nowcast contents
        // count toward equality.
        result = 11 * result + ((rain != null) ? rain.hashData() : 0);
        result = 11 * result + ((nowcast != null) ? nowcast.hashData() : 0);

        return result;
    }

    //region parcelable

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, and the Parcel constructor reads them first through
        // super.readFromParcel. Every writeValue below must keep the exact order of the reads
        // there.
        super.writeToParcel(dest, flags);

        dest.writeValue(cloudCeiling);
        dest.writeValue(cloudCoverPhrase);
        dest.writeValue(dayOfWeek);
        dest.writeValue(dayOrNight);
        dest.writeValue(expirationTimeUtc);
        dest.writeValue(iconCode);
        dest.writeValue(iconCodeExtend);
        dest.writeValue(obsQualifierCode);
        dest.writeValue(obsQualifierSeverity);
        dest.writeValue(precip1Hour);
        dest.writeValue(precip6Hour);
        dest.writeValue(precip24Hour);
        dest.writeValue(pressureAltimeter);
        dest.writeValue(pressureChange);
        dest.writeValue(pressureMeanSeaLevel);
        dest.writeValue(pressureTendencyCode);
        dest.writeValue(pressureTendencyTrend);
        dest.writeValue(relativeHumidity);
        dest.writeValue(snow1Hour);
        dest.writeValue(snow6Hour);
        dest.writeValue(snow24Hour);
        dest.writeValue(sunriseTimeLocal);
        dest.writeValue(sunriseTimeUtc);
        dest.writeValue(sunsetTimeLocal);
        dest.writeValue(sunsetTimeUtc);
        // source sits between sunsetTimeUtc and temperature both here and in the reader.
        // writeValue tags each value with its type, so null fields also survive the trip.
        dest.writeValue(source);
        dest.writeValue(temperature);
        dest.writeValue(temperatureChange24Hour);
        dest.writeValue(temperatureDewPoint);
        dest.writeValue(temperatureFeelsLike);
        dest.writeValue(temperatureHeatIndex);
        dest.writeValue(temperatureMax24Hour);
        dest.writeValue(temperatureMaxSince7Am);
        dest.writeValue(temperatureMin24Hour);
        dest.writeValue(temperatureWindChill);
        dest.writeValue(uvDescription);
        dest.writeValue(uvIndex);
        dest.writeValue(validTimeLocal);
        dest.writeValue(validTimeUtc);
        dest.writeValue(visibility);
        dest.writeValue(windDirection);
        dest.writeValue(windDirectionCardinal);
        dest.writeValue(windGust);
        dest.writeValue(windSpeed);
        dest.writeValue(wxPhraseLong);
        dest.writeValue(wxPhraseMedium);
        dest.writeValue(wxPhraseShort);
        // The nested parts go last and are read back with the class loader of their own types.
        dest.writeValue(rain);
        dest.writeValue(nowcast);
    }

    /**
     * Android finds this field by the exact name CREATOR when unparceling, for example through
     * readParcelable in the fetcher's serializer.
     */
    public static final Parcelable.Creator<WxCurrentConditions> CREATOR
            = new Parcelable.Creator<WxCurrentConditions>() {
        @Override
        public WxCurrentConditions createFromParcel(Parcel in) {
            return new WxCurrentConditions(in);
        }

        @Override
        public WxCurrentConditions[] newArray(int size) {
            return new WxCurrentConditions[size];
        }
    };

    /**
     * Mirrors writeToParcel step for step. A read out of order would either silently swap fields
     * of the same type or fail its cast with ClassCastException.
     */
    private WxCurrentConditions(Parcel in) {
        super();
        super.readFromParcel(in);
        cloudCeiling = (Integer) in.readValue(Integer.class.getClassLoader());
        cloudCoverPhrase = (String) in.readValue(String.class.getClassLoader());
        dayOfWeek = (String) in.readValue(String.class.getClassLoader());
        dayOrNight = (String) in.readValue(String.class.getClassLoader());
        expirationTimeUtc = (Long) in.readValue(Long.class.getClassLoader());
        iconCode = (Integer) in.readValue(Integer.class.getClassLoader());
        iconCodeExtend = (Integer) in.readValue(Integer.class.getClassLoader());
        obsQualifierCode = (String) in.readValue(String.class.getClassLoader());
        obsQualifierSeverity = (Integer) in.readValue(Integer.class.getClassLoader());
        precip1Hour = (Float) in.readValue(Float.class.getClassLoader());
        precip6Hour = (Float) in.readValue(Float.class.getClassLoader());
        precip24Hour = (Float) in.readValue(Float.class.getClassLoader());
        pressureAltimeter = (Float) in.readValue(Float.class.getClassLoader());
        pressureChange = (Float) in.readValue(Float.class.getClassLoader());
        pressureMeanSeaLevel = (Float) in.readValue(Float.class.getClassLoader());
        pressureTendencyCode = (Integer) in.readValue(Integer.class.getClassLoader());
        pressureTendencyTrend = (String) in.readValue(String.class.getClassLoader());
        relativeHumidity = (Integer) in.readValue(Integer.class.getClassLoader());
        snow1Hour = (Float) in.readValue(Float.class.getClassLoader());
        snow6Hour = (Float) in.readValue(Float.class.getClassLoader());
        snow24Hour = (Float) in.readValue(Float.class.getClassLoader());
        sunriseTimeLocal = (DateTime) in.readValue(DateTime.class.getClassLoader());
        sunriseTimeUtc = (Long) in.readValue(Long.class.getClassLoader());
        sunsetTimeLocal = (DateTime) in.readValue(DateTime.class.getClassLoader());
        sunsetTimeUtc = (Long) in.readValue(Long.class.getClassLoader());
        source = (String) in.readValue(String.class.getClassLoader());
        temperature = (Integer) in.readValue(Integer.class.getClassLoader());
        temperatureChange24Hour = (Integer) in.readValue(Integer.class.getClassLoader());
        temperatureDewPoint = (Integer) in.readValue(Integer.class.getClassLoader());
        temperatureFeelsLike = (Integer) in.readValue(Integer.class.getClassLoader());
        temperatureHeatIndex = (Integer) in.readValue(Integer.class.getClassLoader());
        temperatureMax24Hour = (Integer) in.readValue(Integer.class.getClassLoader());
        temperatureMaxSince7Am = (Integer) in.readValue(Integer.class.getClassLoader());
        temperatureMin24Hour = (Integer) in.readValue(Integer.class.getClassLoader());
        temperatureWindChill = (Integer) in.readValue(Integer.class.getClassLoader());
        uvDescription = (String) in.readValue(String.class.getClassLoader());
        uvIndex = (Integer) in.readValue(Integer.class.getClassLoader());
        validTimeLocal = (DateTime) in.readValue(DateTime.class.getClassLoader());
        validTimeUtc = (Long) in.readValue(Long.class.getClassLoader());
        visibility = (Float) in.readValue(Float.class.getClassLoader());
        windDirection = (Integer) in.readValue(Integer.class.getClassLoader());
        windDirectionCardinal = (String) in.readValue(String.class.getClassLoader());
        windGust = (Integer) in.readValue(Integer.class.getClassLoader());
        windSpeed = (Integer) in.readValue(Integer.class.getClassLoader());
        wxPhraseLong = (String) in.readValue(String.class.getClassLoader());
        wxPhraseMedium = (String) in.readValue(String.class.getClassLoader());
        wxPhraseShort = (String) in.readValue(String.class.getClassLoader());
        rain = (WxRain) in.readValue(WxRain.class.getClassLoader());
        nowcast = (WxNowcast) in.readValue(WxNowcast.class.getClassLoader());
    }

    //endregion
}
