/*
 * Holds a single rain or snow forecast, with its phrases, templates and local times, on top of the
 * shared weather-data fields. RainForecast is filled by field name from JSON, with the JSON key
 * class mapped onto wxclass. It compares and hashes through hashData over every field. The outer
 * object mixes the base hash with the forecast's hash. In a Parcel it writes the base fields, then
 * a presence marker, then the forecast's fields inline.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class WxRain extends BaseWeatherData implements Comparable<WxRain>, Parcelable {
    static class RainForecast implements Comparable<RainForecast>, Parcelable {
        /**
         * class is a Java keyword, so Gson's SerializedName binds that JSON key to wxclass.
         */
        @SerializedName("class") String wxclass;
        Long expire_time_gmt;
        Long fcst_valid;
        DateTime fcst_valid_local;
        Integer overall_type;
        String phrase;
        String terse_phrase;
        String phrase_template;
        String terse_phrase_template;
        String precip_day;
        String precip_time_24hr;
        String precip_time_12hr;
        DateTime precip_time_iso;
        String time_zone_abbrv;

        /**
         * Named codes for overall_type, running from none through thunder.
         */
        static final int OVERALL_TYPE_NONE = 0;
        static final int OVERALL_TYPE_RAIN = 1;
        static final int OVERALL_TYPE_SNOW = 2;
        static final int OVERALL_TYPE_MIX = 3;
        static final int OVERALL_TYPE_THUNDER = 4;


        @Override public int describeContents() { return 0; }
        /**
         * Equality and order follow hashData only, so two forecasts with equal hashes compare as
         * equal.
         */
        @Override public int compareTo(@NonNull RainForecast another) { return Long.compare(hashData(), another.hashData()); }
        @Override public boolean equals(Object another) {
            if(this == another)
                return true;
            if(!(another instanceof RainForecast))
                return false;
            return compareTo((RainForecast)another) == 0;
        }
        /**
         * Truncates the 64-bit hash to its low 32 bits.
         */
        @Override public int hashCode() { return (int)hashData(); }
        public long hashData() {
            return ObjUtils.hashLong(wxclass, expire_time_gmt, fcst_valid, fcst_valid_local,
                    overall_type, phrase, terse_phrase, phrase_template, terse_phrase_template,
                    precip_day, precip_time_24hr, precip_time_12hr, precip_time_iso, time_zone_abbrv);
        }

        /**
         * Each field goes through writeValue so nulls are kept. RainForecast(Parcel) reads them
         * back in the same order, and WxRain calls both sides directly, so any new field must go
         * at the same position in each.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(wxclass);
            dest.writeValue(expire_time_gmt);
            dest.writeValue(fcst_valid);
            dest.writeValue(fcst_valid_local);
            dest.writeValue(overall_type);
            dest.writeValue(phrase);
            dest.writeValue(terse_phrase);
            dest.writeValue(phrase_template);
            dest.writeValue(terse_phrase_template);
            dest.writeValue(precip_day);
            dest.writeValue(precip_time_24hr);
            dest.writeValue(precip_time_12hr);
            dest.writeValue(precip_time_iso);
            dest.writeValue(time_zone_abbrv);
        }

        /**
         * Private, so instances built from a Parcel come only through CREATOR, which
         * WxRain(Parcel) also calls.
         */
        private RainForecast(Parcel p) {
            wxclass = (String)p.readValue(String.class.getClassLoader());
            expire_time_gmt = (Long)p.readValue(Long.class.getClassLoader());
            fcst_valid = (Long)p.readValue(Long.class.getClassLoader());
            fcst_valid_local = (DateTime)p.readValue(DateTime.class.getClassLoader());
            overall_type = (Integer)p.readValue(Integer.class.getClassLoader());
            phrase = (String)p.readValue(String.class.getClassLoader());
            terse_phrase = (String)p.readValue(String.class.getClassLoader());
            phrase_template = (String)p.readValue(String.class.getClassLoader());
            terse_phrase_template = (String)p.readValue(String.class.getClassLoader());
            precip_day = (String)p.readValue(String.class.getClassLoader());
            precip_time_24hr = (String)p.readValue(String.class.getClassLoader());
            precip_time_12hr = (String)p.readValue(String.class.getClassLoader());
            precip_time_iso = (DateTime)p.readValue(DateTime.class.getClassLoader());
            time_zone_abbrv = (String)p.readValue(String.class.getClassLoader());
        }

        public static final Creator<RainForecast> CREATOR = new Creator<RainForecast>() {
            @Override public RainForecast createFromParcel(Parcel p) { return new RainForecast(p); }
            @Override public RainForecast[] newArray(int size) { return new RainForecast[size]; }
        };
    }

    RainForecast forecast;
    WxRain() { }
    /**
     * A shared empty instance with a null forecast; empty() returns this same object every time.
     */
    static WxRain EMPTY = new WxRain();
    static WxRain empty() { return EMPTY; }
    /**
     * Sample conversion is not supported. The error goes to ALog.throwIt, and null is returned
     * only if that call returns.
     */
    @Override public WxWeatherSample asSample() {
        ALog.throwIt(this, new AbstractMethodError("asSample not implemented for WxRain"));
        return null;
    }
    @Override public @NonNull WxWeatherSamples asSamples() {
        ALog.throwIt(this, new AbstractMethodError("asSamples not implemented"));
        return null;
    }

    /**
     * Falls back to fixed text when any of the four base fields is unset, so the details below
     * never dereference null.
     */
    @NonNull @Override public String toString() {
        if(wxLocation == null || wxUnit == null || wxLanguage == null || wxTime == null)
            return "WxRain (not initialized)";

        return "WxRain "
                + " Loc=" + wxLocation.getLocationName() + " " + wxLocation.getAdminDistrictCode()
                + " Unit=" + wxUnit.name()
                + " Lang=" + wxLanguage.name()
                + " Time=" + wxTime.toString()
                ;
    }


    @Override public int describeContents() { return 0; }
    @Override public int compareTo(@NonNull WxRain another) { return Long.compare(hashData(), another.hashData()); }
    @Override public boolean equals(Object another) {
        if(this == another)
            return true;
        if(!(another instanceof WxRain))
            return false;
        return compareTo((WxRain)another) == 0;
    }
    /**
     * Scales the base hash by 11 and adds the forecast's hash, or 0 when there is no forecast; a
     * base of 3 and a forecast of 5 give 38.
     */
    @Override public long hashData() {
        long v = super.hashData() * 11;
        v += forecast != null ? forecast.hashData() : 0;
        return v;
    }

    public static final Parcelable.Creator<WxRain> CREATOR = new Parcelable.Creator<WxRain>() {
        public WxRain createFromParcel(Parcel p) { return new WxRain(p); }
        public WxRain[] newArray(int size) { return new WxRain[size]; }
    };
    @Override public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // forecast is written inline after a presence marker and with no class name, so the
        // reader checks the marker before expecting one forecast block.
        dest.writeInt(forecast != null ? 1 : 0);
        if(forecast != null)
            forecast.writeToParcel(dest, flags);
    }
    private WxRain(Parcel p) {
        super.readFromParcel(p);
        // A non-zero marker means a forecast block follows. Reading it through CREATOR keeps the
        // same field order that writeToParcel used.
        forecast = p.readInt() != 0 ? RainForecast.CREATOR.createFromParcel(p) : null;
    }
}
