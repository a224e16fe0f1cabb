/*
 * Holds a multi-day forecast as parallel lists indexed by day, plus DayPart lists indexed by
 * half-day segment, and turns them into WxWeatherSample objects. asSamples resolves each requested
 * time to a day index with getDay. getSample(int) then builds a daily sample and attaches day and
 * night sub-samples, each made by getSample(int, Boolean). Ordering, equality and hashing go
 * through hashData, which folds in the base data, every day list and every daypart. Parceling
 * writes the lists in a fixed order, and the private Parcel constructors read them back in that
 * same order.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Daily forecast model.
 */
class WxDailyForecast extends BaseWeatherData implements Comparable<WxDailyForecast>, Parcelable {

    /**
     * getDay returns this when no day matches, and getSample returns null for it because the index
     * is negative.
     */
    static final int BAD_DAY = -1;
    private static final int PERIOD_HOURS = 12;
    /**
     * 12 hours is 43,200,000 ms, which fits in an int.
     */
    private static final int PERIOD_MILLI = (int)TimeUnit.HOURS.toMillis(PERIOD_HOURS);
    /**
     * A single shared instance with every list null, so valid(EMPTY) is false.
     */
    static WxDailyForecast EMPTY = new WxDailyForecast();

    ArrayList<String> dayOfWeek;
    ArrayList<Long> expirationTimeUtc;
    ArrayList<String> moonPhase;
    ArrayList<String> moonPhaseCode;
    ArrayList<Integer> moonPhaseDay;
    ArrayList<DateTime> moonriseTimeLocal;
    ArrayList<Long> moonriseTimeUtc;
    ArrayList<DateTime> moonsetTimeLocal;
    ArrayList<Long> moonsetTimeUtc;
    ArrayList<String> narrative;
    ArrayList<Float> qpf;
    ArrayList<Float> qpfSnow;
    ArrayList<DateTime> sunriseTimeLocal;
    ArrayList<Long> sunriseTimeUtc;
    ArrayList<DateTime> sunsetTimeLocal;
    ArrayList<Long> sunsetTimeUtc;
    ArrayList<Integer> temperatureMax;
    ArrayList<Integer> temperatureMin;
    /**
     * Its size is the day count: getDay searches it and getSample bounds the day index by it. The
     * other day lists are read with a fallback value, so a shorter list yields NaN, null or an
     * empty string for the missing days.
     */
    ArrayList<DateTime> validTimeLocal;
    ArrayList<Long> validTimeUtc;
    /**
     * getSample reads only element 0 of this list.
     */
    ArrayList<DayPart> daypart;
    String source;

    WxDailyForecast() {}

    static WxDailyForecast empty() {
        return EMPTY;
    }

    /**
     * A forecast counts as valid only if it has at least one day start time.
     */
    static boolean valid(WxDailyForecast item) {
        return (item != null && item.validTimeLocal != null && item.validTimeLocal.size() > 0);
    }

    @Override
    public WxWeatherSample asSample() {
        // Single-sample conversion is not supported for daily data; asSamples is the conversion
        // entry point.
        ALog.throwIt(this, new AbstractMethodError("asSample not implemented WxDailyForecast"));
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        // Until setAuxData has supplied all four values, only the placeholder text is returned.
        if (wxLocation == null || wxUnit == null || wxLanguage == null || wxTime == null) {
            return "WxDailyForecast (not initialized)";
        }
        return "WxDailyForecast " +
                " Loc=" + wxLocation.getLocationName() +
                " " + wxLocation.getAdminDistrictCode() +
                " Unit=" + wxUnit.name() +
                " Lang=" + wxLanguage.name() +
                " Time=" + wxTime.toString() +
                " Source=" + source;
    }

    /**
     * Returns the last index whose start time is at or before milli, scanning down from the end,
     * so the list must be in ascending order. Example: for starts D0, D1, D2 and milli = D1 + 15
     * h, index 2 fails (milli < D2) and index 1 matches, giving 1. A time before D0 runs down to
     * -1 (BAD_DAY), and a time after D2 returns 2.
     */
    int getDay(long milli) {
        int day = BAD_DAY;
        if (validTimeLocal == null || validTimeLocal.isEmpty()) {
            return day;
        }
        // assume there's a match
        day = validTimeLocal.size() - 1;
        // Check down to earliest match
        while (day >= 0 && milli < validTimeLocal.get(day).getMillis()) {
            --day;
        }
        return day;
    }

    @NonNull
    @Override
    public WxWeatherSamples asSamples() {
        final WxWeatherSamples samples = new WxWeatherSamples();

        // One sample is added per resolved time, in order; for a time before the first day,
        // getSample returns null and that null is what gets added.
        if (wxTime.representsArray()) {
            // convert list of millis to discrete list of forecasts
            for (Long time : wxTime.resolveToTimeList()) {
                samples.add(getSample(getDay(time)));
            }
        } else {
            samples.add(getSample(getDay(wxTime.resolveToMilli())));
        }
        // The samples carry this class's simple name with the request parameters and debugURL.
        samples.setAuxData(
                getClass().getSimpleName(),
                wxTime, wxLocation, wxUnit, wxLanguage, debugURL);
        return samples;
    }

    @Nullable
    WxWeatherSample getSample(int day) {
        // Passing null lets the data choose the segment for the daily sample; the day and night
        // sub-samples are then forced to segments 2*day and 2*day+1. The sub-samples have their
        // own day and night left null, so there is no nesting past one level.
        WxWeatherSample sample = getSample(day, null);
        if (sample != null) {
            sample.day = getSample(day, false);
            sample.night = getSample(day, true);
        }
        return sample;
    }

    @Nullable
    WxWeatherSample getSample(int day, Boolean isNight) {
        // Assume a null daypart means there is no weather data in this forecast.
        WxWeatherSample s = null;
        // Returns no sample when the daypart data is missing or the day index lies outside the day
        // count.
        if (daypart == null || day < 0 || day >= validTimeLocal.size()) {
            return s; // No sample. A daypart == null means API failure.
        }
        s = new WxWeatherSample();

        // Start with the date.
        s.validTimeLocal = ArrayListEx.get(validTimeLocal, day, null);

        // Since this is bundled data, the period is one-half day, 12 hours.
        s.periodMilli = PERIOD_MILLI;

        // Set the original reference variables.
        s.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, debugURL, this);
        // Highs and lows, and sunrise, sunset, moonrise, moonset, lunar phase and phrase.
        s.highTemperature = ArrayListEx.getFloat(temperatureMax, day, Float.NaN);
        s.lowTemperature = ArrayListEx.getFloat(temperatureMin, day, Float.NaN);
        s.sunrise = ArrayListEx.get(sunriseTimeLocal, day, null);
        s.sunset = ArrayListEx.get(sunsetTimeLocal, day, null);
        s.moonrise = ArrayListEx.get(moonriseTimeLocal, day, null);
        s.moonset = ArrayListEx.get(moonsetTimeLocal, day, null);
        // A missing phase code is passed to fromCode as an empty string.
        s.lunarPhase = WxLunarPhase.fromCode(ArrayListEx.get(moonPhaseCode, day, ""));
        s.lunarPhaseString = ArrayListEx.get(moonPhase, day, null);

        // Precipitation amounts missing for this day become NaN.
        s.precipAmount = ArrayListEx.get(qpf, day, Float.NaN);;
        s.snowAmount = ArrayListEx.get(qpfSnow, day, Float.NaN);;

        // Use the first daypart to get the daily averages.
        DayPart dp = daypart.get(0);
        // Each array index is for a single day (one 1/2 of the 24-hour period).
        // daypart array indexes will be just over twice the length of other arrays.
        // Therefore, the daypart index must be doubled when the day index is used.
        // In addition, the daypart arrays contain data in 1/2-day-period elements.
        // That is, contain a night time-period and an immediately following day time-period.
        int dayPart = day * 2;
        // Daypart index is twice the day index; for example, day 3 reads segment 6. If the
        // temperature list has 6 or fewer entries, the sample keeps its daily values only.
        if (dp == null || dayPart >= dp.temperature.size()) {
            return s; // Daily values only; no 12-hour segment data.
        }
        // Check to see if the segment is for day or night.
        // @param isNight: when NULL, then use segment from array.
        // @param isNight: when TRUE or FALSE use value provided.
        // @param day: is the daily forecast index, from 0 to NumberOfDays.
        // @param dayPart: is the 12-hour segment index = (2*day).
        // Do not confuse these indexes; the 'day' index refers to the
        // data that is not "split" into 12-hour fractional parts, whereas
        // the 'dayPart' index refers to the daypart data.
        int dayOrNight = ( (isNight == null)
                ? TextUtils.isEmpty(ArrayListEx.get(dp.dayOrNight, dayPart, ""))
                : isNight)
                ? 1 : 0;
        // Set daypart data at the current or next index.
        final int firstDay = dayPart; // initialized for using value as day
        // With isNight null, the segment at 2*day is used unless its dayOrNight entry is empty, in
        // which case the next element is used. With isNight given, true adds 1 and false adds 0.
        // firstDay keeps the unshifted index so the precipitation-type fallback reaches the other
        // half: firstDay + 1 - dayOrNight gives 7 when dayPart is 6, and 6 when dayPart is 7.
        dayPart += dayOrNight;        // increment to next element if night

        // Get the temperature.
        s.temperature = ArrayListEx.getFloat(dp.temperature, dayPart, Float.NaN);
        // If Temperature is less than 65 Deg F, then calculate wind chill.
        // If Temperature is 65 Deg F or greater then use heat index.
        // Otherwise, use the temperature as feels like.
        if ( WxWeatherSample.isNumber( s.temperature)
                && WxWeatherSample.toFahrenheit( s.temperature.floatValue(), s) >= 65) {
            // The 65 threshold is tested on the temperature converted by toFahrenheit with this
            // sample's settings.
            s.feelsLikeTemperature = ArrayListEx.getFloat(dp.temperatureHeatIndex, dayPart, Float.NaN);
        } else {
            // A missing (NaN) temperature also takes this branch.
            s.feelsLikeTemperature = ArrayListEx.getFloat(dp.temperatureWindChill, dayPart, Float.NaN);
        }
        // The temperature is passed as the alternative when the chosen feels-like value is NaN.
        s.feelsLikeTemperature = WxWeatherSample.notNaN( s.feelsLikeTemperature.floatValue(), s.temperature.floatValue());

        // Get the wind speed and direction.
        s.windSpeed = ArrayListEx.getFloat(dp.windSpeed, dayPart, Float.NaN);
        s.windDirection = ArrayListEx.getFloat(dp.windDirection, dayPart, Float.NaN);
        // The cardinal direction is derived from both degrees and speed.
        s.windDirectionCardinal = WxWindDirectionCardinal.fromDegrees(s.windDirection.floatValue(), s.windSpeed.floatValue());
        s.windDirectionCardinalString = s.windDirectionCardinal.name();

        // Get the humidity.
        s.relativeHumidity = ArrayListEx.getFloat(dp.relativeHumidity, dayPart, Float.NaN);
        // Get the UV index and phrase.
        s.UVIndex = ArrayListEx.getFloat(dp.uvIndex, dayPart, Float.NaN);
        s.UVIndexString = ArrayListEx.get(dp.uvDescription, dayPart, "");
        // Get the weather phrases today/tonight.
        s.weatherPhrase = ArrayListEx.get(dp.wxPhraseShort, dayPart, "");
        s.weatherNarrative = ArrayListEx.get(dp.wxPhraseLong, dayPart, "");

        // Format the precipitation chance to one decimal.
        float chance = ArrayListEx.getFloat(dp.precipChance, dayPart, 0f);
        // Locale.US forces a dot separator on any device locale; a chance of 40 gives "40.0", and
        // a missing chance gives "0.0".
        s.precipPhrase = String.format(Locale.US, "%.1f", chance );
        // Hours are fixed at 24 for every daily sample.
        s.precipHours = 24;

        // Get the precipitation type from the day/night part.
        // If the preferred part is blank, then use the other part,
        // else use the preferred part, in all cases once or twice,
        // don't have to worry about getting a null from the array.
        s.precipType = TextUtils.isEmpty(ArrayListEx.get(dp.precipType, dayPart, ""))
                ? ArrayListEx.get(dp.precipType, firstDay + 1 - dayOrNight, "")
                : ArrayListEx.get(dp.precipType, dayPart, "");
        // A missing icon code becomes 0.
        s.iconCode = ArrayListEx.get(dp.iconCode, dayPart, 0);

        // Clear unused attributes
        s.visibility = Float.NaN;

        // Day and night sub-samples are filled by getSample(int).
        s.day = null;
        // These stay null here; getSample(int) fills them only on the top-level sample.
        s.night = null;

        return s;
    }

    @Override
    public int compareTo(@NonNull WxDailyForecast another) {
        // Ordering follows hashData values, not forecast time, and equals treats equal hashData as
        // equal forecasts.
        return Long.compare(hashData(), another.hashData());
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(!(obj instanceof WxDailyForecast))
            return false;

        return compareTo((WxDailyForecast)obj)==0;
    }

    @Override
    public long hashData() {
        // The base hash is multiplied by 11 and the day lists' hash is added. Each daypart is then
        // folded in with another multiply by 11, so the order of dayparts changes the result. Long
        // arithmetic wraps silently on overflow.
        long hash = super.hashData() * 11
                + ObjUtils.hashLong(dayOfWeek,
                expirationTimeUtc,
                moonPhase,
                moonPhaseCode,
                moonPhaseDay,
                moonriseTimeLocal,
                moonriseTimeUtc,
                moonsetTimeLocal,
                moonsetTimeUtc,
                narrative,
                qpf,
                qpfSnow,
                sunriseTimeLocal,
                sunriseTimeUtc,
                sunsetTimeLocal,
                sunsetTimeUtc,
                temperatureMax,
                temperatureMin,
                validTimeLocal,
                validTimeUtc);
        if(daypart!=null) for(DayPart dp : daypart)
            hash = hash * 11 + dp.hashData();
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first; every list after it must keep the order read back by the
        // Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeList(dayOfWeek);
        dest.writeList(expirationTimeUtc);
        dest.writeList(moonPhase);
        dest.writeList(moonPhaseCode);
        dest.writeList(moonPhaseDay);
        dest.writeList(moonriseTimeLocal);
        dest.writeList(moonriseTimeUtc);
        dest.writeList(moonsetTimeLocal);
        dest.writeList(moonsetTimeUtc);
        dest.writeList(narrative);
        dest.writeList(qpf);
        dest.writeList(qpfSnow);
        dest.writeList(sunriseTimeLocal);
        dest.writeList(sunriseTimeUtc);
        dest.writeList(sunsetTimeLocal);
        dest.writeList(sunsetTimeUtc);
        dest.writeList(temperatureMax);
        dest.writeList(temperatureMin);
        dest.writeList(validTimeLocal);
        dest.writeList(validTimeUtc);
        // Each DayPart goes through writeList as a Parcelable, so reading it back needs DayPart's
        // class loader to find its CREATOR.
        dest.writeList(daypart);
    }

    /**
     * Reads the base data, then each list in the exact order writeToParcel wrote them; any
     * reordering on either side shifts every later field.
     */
    private WxDailyForecast(Parcel in) {
        super.readFromParcel(in);

        dayOfWeek = in.readArrayList(String.class.getClassLoader());
        expirationTimeUtc = in.readArrayList(Long.class.getClassLoader());
        moonPhase = in.readArrayList(String.class.getClassLoader());
        moonPhaseCode = in.readArrayList(String.class.getClassLoader());
        moonPhaseDay = in.readArrayList(Integer.class.getClassLoader());
        moonriseTimeLocal = in.readArrayList(DateTime.class.getClassLoader());
        moonriseTimeUtc = in.readArrayList(Long.class.getClassLoader());
        moonsetTimeLocal = in.readArrayList(DateTime.class.getClassLoader());
        moonsetTimeUtc = in.readArrayList(Long.class.getClassLoader());
        narrative = in.readArrayList(String.class.getClassLoader());
        qpf = in.readArrayList(Float.class.getClassLoader());
        qpfSnow = in.readArrayList(Float.class.getClassLoader());
        sunriseTimeLocal = in.readArrayList(DateTime.class.getClassLoader());
        sunriseTimeUtc = in.readArrayList(Long.class.getClassLoader());
        sunsetTimeLocal = in.readArrayList(DateTime.class.getClassLoader());
        sunsetTimeUtc = in.readArrayList(Long.class.getClassLoader());
        temperatureMax = in.readArrayList(Integer.class.getClassLoader());
        temperatureMin = in.readArrayList(Integer.class.getClassLoader());
        validTimeLocal = in.readArrayList(DateTime.class.getClassLoader());
        validTimeUtc = in.readArrayList(Long.class.getClassLoader());
        daypart = in.readArrayList(DayPart.class.getClassLoader());
    }

    /**
     * readParcelable in the fetcher's serializer rebuilds forecasts through this creator.
     */
    public static final Parcelable.Creator<WxDailyForecast> CREATOR =
            new Parcelable.Creator<WxDailyForecast>() {
                public WxDailyForecast createFromParcel(Parcel in) {
                    return new WxDailyForecast(in);
                }

                public WxDailyForecast[] newArray(int size) {
                    return new WxDailyForecast[size];
                }
            };

    //--------------------------------------------------------------------------------------------
    // Daypart
    //--------------------------------------------------------------------------------------------
    static public class DayPart implements Comparable<DayPart>, Parcelable {
        /**
         * Each list is indexed by half-day segment, two per forecast day, so day d uses segments
         * 2*d and 2*d+1.
         */
        ArrayList<Integer> cloudCover;
        /**
         * In getSample, an empty entry at segment 2*d makes the daily sample take segment 2*d+1
         * instead.
         */
        ArrayList<String> dayOrNight;
        ArrayList<String> daypartName;
        ArrayList<Integer> iconCode;
        ArrayList<Integer> iconCodeExtend;
        ArrayList<String> narrative;
        ArrayList<Integer> precipChance;
        ArrayList<String> precipType;
        ArrayList<Float> qpf;
        ArrayList<Float> qpfSnow;
        ArrayList<String> qualifierCode;
        ArrayList<String> qualifierPhrase;
        ArrayList<Integer> relativeHumidity;
        ArrayList<String> snowRange;
        /**
         * Its size decides whether getSample adds half-day data at all.
         */
        ArrayList<Integer> temperature;
        ArrayList<Integer> temperatureHeatIndex;
        ArrayList<Integer> temperatureWindChill;
        ArrayList<String> thunderCategory;
        ArrayList<Integer> thunderIndex;
        ArrayList<String> uvDescription;
        ArrayList<Integer> uvIndex;
        ArrayList<Integer> windDirection;
        ArrayList<String> windDirectionCardinal;
        ArrayList<String> windPhrase;
        ArrayList<Integer> windSpeed;
        ArrayList<String> wxPhraseLong;
        ArrayList<String> wxPhraseShort;

        @Override
        public int compareTo(@NonNull DayPart another) {
            // Like the outer class, ordering and equality rest on hashData alone.
            return Long.compare(hashData(), another.hashData());
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj)
                return true;
            if(!(obj instanceof DayPart))
                return false;

            return compareTo((DayPart)obj)==0;
        }

        @Override
        public int hashCode() {
            // The 64-bit hashData is narrowed to its low 32 bits, so DayParts that are equal by
            // equals also share a hashCode.
            return (int)hashData();
        }

        public long hashData() {
            // The hash covers all 27 lists, in declaration order.
            return ObjUtils.hashLong(cloudCover,
                    dayOrNight,
                    daypartName,
                    iconCode,
                    iconCodeExtend,
                    narrative,
                    precipChance,
                    precipType,
                    qpf,
                    qpfSnow,
                    qualifierCode,
                    qualifierPhrase,
                    relativeHumidity,
                    snowRange,
                    temperature,
                    temperatureHeatIndex,
                    temperatureWindChill,
                    thunderCategory,
                    thunderIndex,
                    uvDescription,
                    uvIndex,
                    windDirection,
                    windDirectionCardinal,
                    windPhrase,
                    windSpeed,
                    wxPhraseLong,
                    wxPhraseShort);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order must match the reads in the private Parcel constructor.
            dest.writeList(cloudCover);
            dest.writeList(dayOrNight);
            dest.writeList(daypartName);
            dest.writeList(iconCode);
            dest.writeList(iconCodeExtend);
            dest.writeList(narrative);
            dest.writeList(precipChance);
            dest.writeList(precipType);
            dest.writeList(qpf);
            dest.writeList(qpfSnow);
            dest.writeList(qualifierCode);
            dest.writeList(qualifierPhrase);
            dest.writeList(relativeHumidity);
            dest.writeList(snowRange);
            dest.writeList(temperature);
            dest.writeList(temperatureHeatIndex);
            dest.writeList(temperatureWindChill);
            dest.writeList(thunderCategory);
            dest.writeList(thunderIndex);
            dest.writeList(uvDescription);
            dest.writeList(uvIndex);
            dest.writeList(windDirection);
            dest.writeList(windDirectionCardinal);
            dest.writeList(windPhrase);
            dest.writeList(windSpeed);
            dest.writeList(wxPhraseLong);
            dest.writeList(wxPhraseShort);
        }

        /**
         * Reads the lists back in the order writeToParcel wrote them.
         */
        private DayPart(Parcel in) {
            cloudCover = in.readArrayList(Integer.class.getClassLoader());
            dayOrNight = in.readArrayList(String.class.getClassLoader());
            daypartName = in.readArrayList(String.class.getClassLoader());
            iconCode = in.readArrayList(Integer.class.getClassLoader());
            iconCodeExtend = in.readArrayList(Integer.class.getClassLoader());
            narrative = in.readArrayList(String.class.getClassLoader());
            precipChance = in.readArrayList(Integer.class.getClassLoader());
            precipType = in.readArrayList(String.class.getClassLoader());
            qpf = in.readArrayList(Float.class.getClassLoader());
            qpfSnow = in.readArrayList(Float.class.getClassLoader());
            qualifierCode = in.readArrayList(String.class.getClassLoader());
            qualifierPhrase = in.readArrayList(String.class.getClassLoader());
            relativeHumidity = in.readArrayList(Integer.class.getClassLoader());
            snowRange = in.readArrayList(String.class.getClassLoader());
            temperature = in.readArrayList(Integer.class.getClassLoader());
            temperatureHeatIndex = in.readArrayList(Integer.class.getClassLoader());
            temperatureWindChill = in.readArrayList(Integer.class.getClassLoader());
            thunderCategory = in.readArrayList(String.class.getClassLoader());
            thunderIndex = in.readArrayList(Integer.class.getClassLoader());
            uvDescription = in.readArrayList(String.class.getClassLoader());
            uvIndex = in.readArrayList(Integer.class.getClassLoader());
            windDirection = in.readArrayList(Integer.class.getClassLoader());
            windDirectionCardinal = in.readArrayList(String.class.getClassLoader());
            windPhrase = in.readArrayList(String.class.getClassLoader());
            windSpeed = in.readArrayList(Integer.class.getClassLoader());
            wxPhraseLong = in.readArrayList(String.class.getClassLoader());
            wxPhraseShort = in.readArrayList(String.class.getClassLoader());
        }

        /**
         * The outer constructor's readArrayList call, given DayPart's class loader, rebuilds each
         * daypart through this creator.
         */
        public static final Parcelable.Creator<WxDailyForecast.DayPart> CREATOR =
                new Parcelable.Creator<WxDailyForecast.DayPart>() {
                    public WxDailyForecast.DayPart createFromParcel(Parcel in) {
                        return new WxDailyForecast.DayPart(in);
                    }

                    public WxDailyForecast.DayPart[] newArray(int size) {
                        return new WxDailyForecast.DayPart[size];
                    }
                };
    }
}
