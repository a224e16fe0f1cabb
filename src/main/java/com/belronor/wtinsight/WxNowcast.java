/*
 * Represents a nowcast as base weather data plus an optional nested rain forecast whose narrative
 * comes in four lengths. Equality, ordering and hash codes of both classes all go through
 * hashData, a long built from the base fields and, when present, the forecast fields. Parcelling
 * writes the base fields, then an int presence marker, then the forecast fields, and the Parcel
 * constructors read them back in that same order. Any new field must therefore be added
 * consistently to hashData, writeToParcel and the reading constructor.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class WxNowcast extends BaseWeatherData implements Comparable<WxNowcast>, Parcelable {
    /**
     * One shared instance made by the no-argument constructor, so its forecast is null; empty()
     * hands out this same reference on every call.
     */
    static WxNowcast EMPTY = new WxNowcast();

    static WxNowcast empty() {
        return EMPTY;
    }

    /**
     * Rebuilds instances through the private Parcel constructor, which reads the base fields first
     * and then the forecast marker.
     */
    public static final Creator<WxNowcast> CREATOR = new Creator<WxNowcast>() {
        @Override
        public WxNowcast createFromParcel(Parcel in) {
            return new WxNowcast(in);
        }

        @Override
        public WxNowcast[] newArray(int size) {
            return new WxNowcast[size];
        }
    };

    /**
     * Holds one rain forecast; the JSON key class maps onto wxclass because class is a reserved
     * word in Java.
     */
    static class RainForecast implements Comparable<RainForecast>, Parcelable {
        @SerializedName("class")
        String wxclass;
        Long expire_time_gmt;
        Long fcst_valid;
        DateTime fcst_valid_local;
        Integer icon_code;
        Float qpf;
        Integer peak_wind;
        Integer peak_severity;
        String narrative_512char;
        String narrative_256char;
        String narrative_128char;
        String narrative_32char;

        /**
         * Ordering compares hashData values rather than any time field, and equals relies on it,
         * so two forecasts whose hashData match are treated as equal.
         */
        @Override
        public int compareTo(@NonNull RainForecast o) {
            return Long.compare(hashData(), o.hashData());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RainForecast)) return false;
            return compareTo((RainForecast) o) == 0;
        }

        @Override
        public int hashCode() {
            // The cast keeps the low 32 bits of hashData, so forecasts that are equal here also
            // share a hash code.
            return (int) hashData();
        }

        /**
         * Folds all twelve fields into one long via ObjUtils.hashLong; a field left out here would
         * be ignored by equals, compareTo and hashCode.
         */
        public long hashData() {
            return ObjUtils.hashLong(wxclass,
                    expire_time_gmt,
                    fcst_valid,
                    fcst_valid_local,
                    icon_code,
                    qpf,
                    peak_wind,
                    peak_severity,
                    narrative_512char,
                    narrative_256char,
                    narrative_128char,
                    narrative_32char
            );
        }

        //
        // Parcelable
        //
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // writeValue stores a type tag with each value, so null fields survive the round trip;
            // this sequence must match the reads in the private constructor below.
            parcel.writeValue(wxclass);
            parcel.writeValue(expire_time_gmt);
            parcel.writeValue(fcst_valid);
            parcel.writeValue(fcst_valid_local);
            parcel.writeValue(icon_code);
            parcel.writeValue(qpf);
            parcel.writeValue(peak_wind);
            parcel.writeValue(peak_severity);
            parcel.writeValue(narrative_512char);
            parcel.writeValue(narrative_256char);
            parcel.writeValue(narrative_128char);
            parcel.writeValue(narrative_32char);
        }

        private RainForecast(Parcel parcel) {
            // Each readValue result is cast to the type written at the same position, so reading
            // out of order would assign values to the wrong fields or fail the cast.
            wxclass = (String) parcel.readValue(String.class.getClassLoader());
            expire_time_gmt = (Long) parcel.readValue(Long.class.getClassLoader());
            fcst_valid = (Long) parcel.readValue(Long.class.getClassLoader());
            fcst_valid_local = (DateTime) parcel.readValue(DateTime.class.getClassLoader());
            icon_code = (Integer) parcel.readValue(Integer.class.getClassLoader());
            qpf = (Float) parcel.readValue(Float.class.getClassLoader());
            peak_wind = (Integer) parcel.readValue(Integer.class.getClassLoader());
            peak_severity = (Integer) parcel.readValue(Integer.class.getClassLoader());
            narrative_512char = (String) parcel.readValue(String.class.getClassLoader());
            narrative_256char = (String) parcel.readValue(String.class.getClassLoader());
            narrative_128char = (String) parcel.readValue(String.class.getClassLoader());
            narrative_32char = (String) parcel.readValue(String.class.getClassLoader());
        }

        public static final Creator<RainForecast> CREATOR = new Creator<RainForecast>() {
            @Override
            public RainForecast createFromParcel(Parcel source) {
                return new RainForecast(source);
            }

            @Override
            public RainForecast[] newArray(int size) {
                return new RainForecast[size];
            }
        };
    }

    /**
     * Stays null when there is no forecast; getNarrative, hashData and writeToParcel each check
     * for that.
     */
    RainForecast forecast;

    @NonNull
    @Override
    public String toString()  {
       // The inherited fields can be null, so each is checked before any of them is dereferenced.
       if (wxLocation == null || wxUnit == null || wxLanguage == null || wxTime == null) {
          return "WxNowcast (not initialized)";
       }
       return "WxNowcast " +
            " Loc=" + wxLocation.getLocationName() + " " + wxLocation.getAdminDistrictCode() +
            " Unit=" + wxUnit.name() +
            " Lang=" + wxLanguage.name() +
            " Time=" + wxTime.toString();
    }

    // Returns the longest non-empty narrative available
    public String getNarrative() {
        // Checks run from the longest narrative down; with no forecast, or all four null or empty,
        // the result is an empty string, never null.
        if (forecast != null) {
            if (!TextUtils.isEmpty(forecast.narrative_512char))
                return forecast.narrative_512char;

            if (!TextUtils.isEmpty(forecast.narrative_256char))
                return forecast.narrative_256char;

            if (!TextUtils.isEmpty(forecast.narrative_128char))
                return forecast.narrative_128char;

            if (!TextUtils.isEmpty(forecast.narrative_32char))
                return forecast.narrative_32char;
        }
        return "";
    }

    @Override
    public WxWeatherSample asSample() {
        ALog.throwIt(this, new AbstractMethodError("asSample not implemented for WxNowcast"));
        return null;
    }

    @NonNull
    @Override
    public WxWeatherSamples asSamples() {
        ALog.throwIt(this, new AbstractMethodError("asSamples not implemented"));
        return null;
    }


    @Override
    public int compareTo(@NonNull WxNowcast o) {
        return Long.compare(hashData(), o.hashData());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof WxNowcast)) return false;

        return compareTo((WxNowcast) o) == 0;
    }

    @Override
    public long hashData() {
        // Scales the base hash by 11 and adds the forecast hash, with a null forecast adding 0;
        // for example, base 5 and forecast 3 give 58, and long overflow wraps silently.
        return super.hashData()*11L + (forecast == null ? 0L : forecast.hashData());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Base fields are written first, then a presence marker and the forecast, in the order the
        // Parcel constructor reads them.
        super.writeToParcel(parcel, i);
        // Writing 0 instead of calling forecast.writeToParcel keeps a null forecast from being
        // dereferenced.
        parcel.writeInt(forecast != null ? 1 : 0);
        if (forecast != null) {
            forecast.writeToParcel(parcel, i);
        }
    }

    /**
     * Leaves every field unset, including forecast; EMPTY is built this way.
     */
    WxNowcast() {}

    private WxNowcast(Parcel parcel) {
        super.readFromParcel(parcel);
        // The marker after the base fields tells whether a forecast follows.
        forecast = parcel.readInt() != 0 ? RainForecast.CREATOR.createFromParcel(parcel) : null;
    }
}
