/*
 * Holds a list of precipitation event forecasts on top of the shared weather-data fields, and
 * turns their start and end times into keyed event markers. Each PrecipitationForecast carries
 * epoch-second start and end times plus type and intensity codes, and the lookups consider only
 * entries with a positive event_type and intensity. findForecastFor matches one exact start or end
 * second. getEventMilli collects every start and end inside a window and tags each with its list
 * index and a flag. Equality, ordering and hashing of both classes rest on hashData, and in a
 * Parcel the base fields are written before the forecast list.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class WxPrecipitation extends BaseWeatherData implements Comparable<WxPrecipitation>, Parcelable {
    /**
     * This is null on a fresh or EMPTY instance, and findForecastFor and getEventMilli expect it
     * to be set.
     */
    ArrayList<PrecipitationForecast> forecasts;

    // Event flags combined with the forecast index in getEventMilli values
    public final static int START_EVENT = 1 << 12;
    public final static int END_EVENT = 1 << 13;
    /**
     * This masks the low 12 bits that hold the index, giving 4095. For example, index 3 as a start
     * gives 3 | 4096 = 4099; 4099 & IDX_EVENT gives back 3, while 4099 & START_EVENT is non-zero.
     * An index survives this round trip only while it is below 4096.
     */
    public final static int IDX_EVENT = START_EVENT - 1;

    static class PrecipitationForecast implements Comparable<PrecipitationForecast>, Parcelable {
        Long expire_time_gmt;
        Integer num;
        Long event_start;
        Long event_end;
        DateTime event_start_local;
        DateTime event_end_local;
        Integer event_type;
        Integer intensity;
        Integer severity;
        Integer characteristic;
        Integer imminence;
        Float qpf;
        Float snow_qpf;

        /**
         * An entry counts only if event_type and intensity are both non-null and positive, so a
         * zero in either drops it from both lookups.
         */
        static boolean valid(PrecipitationForecast f) {
            return (f != null && f.event_type != null && f.event_type > 0 && f.intensity != null && f.intensity > 0);
        }

        @Override public int describeContents() { return 0; }
        /**
         * Ordering and equality come from hashData alone, so two forecasts with the same 64-bit
         * hash compare as equal.
         */
        @Override public int compareTo(@NonNull PrecipitationForecast another) { return Long.compare(hashData(), another.hashData()); }
        @Override public boolean equals(Object another) {
            if(this == another)
                return true;
            if(!(another instanceof PrecipitationForecast))
                return false;
            return compareTo((PrecipitationForecast)another) == 0;
        }
        /**
         * Keeps only the low 32 bits of hashData.
         */
        @Override public int hashCode() { return (int)hashData(); }
        public long hashData() {
            return ObjUtils.hashLong(expire_time_gmt, num,
                    event_start, event_end,
                    event_start_local, event_end_local,
                    event_type, intensity, severity, characteristic, imminence,
                    qpf, snow_qpf);
        }

        /**
         * Each field goes through writeValue so that null boxes survive, and the private
         * constructor below must read them back in this exact order.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(expire_time_gmt);
            dest.writeValue(num);
            dest.writeValue(event_start);
            dest.writeValue(event_end);
            dest.writeValue(event_start_local);
            dest.writeValue(event_end_local);
            dest.writeValue(event_type);
            dest.writeValue(intensity);
            dest.writeValue(severity);
            dest.writeValue(characteristic);
            dest.writeValue(imminence);
            dest.writeValue(qpf);
            dest.writeValue(snow_qpf);
        }

        private PrecipitationForecast(Parcel p) {
            expire_time_gmt = (Long)p.readValue(Long.class.getClassLoader());
            num = (Integer)p.readValue(Integer.class.getClassLoader());
            event_start = (Long)p.readValue(Long.class.getClassLoader());
            event_end = (Long)p.readValue(Long.class.getClassLoader());
            event_start_local = (DateTime)p.readValue(DateTime.class.getClassLoader());
            event_end_local = (DateTime)p.readValue(DateTime.class.getClassLoader());
            event_type = (Integer)p.readValue(Integer.class.getClassLoader());
            intensity = (Integer)p.readValue(Integer.class.getClassLoader());
            severity = (Integer)p.readValue(Integer.class.getClassLoader());
            characteristic = (Integer)p.readValue(Integer.class.getClassLoader());
            imminence = (Integer)p.readValue(Integer.class.getClassLoader());
            qpf = (Float)p.readValue(Float.class.getClassLoader());
            snow_qpf = (Float)p.readValue(Float.class.getClassLoader());
        }

        public static final Creator<PrecipitationForecast> CREATOR = new Creator<PrecipitationForecast>() {
            public PrecipitationForecast createFromParcel(Parcel p) { return new PrecipitationForecast(p); }
            public PrecipitationForecast[] newArray(int size) { return new PrecipitationForecast[size]; }
        };
    }

    WxPrecipitation() { }
    /**
     * One shared instance: empty() returns the same object every time, and because its forecasts
     * is null, valid(EMPTY) is false.
     */
    static WxPrecipitation EMPTY = new WxPrecipitation();
    static WxPrecipitation empty() { return EMPTY; }
    static boolean valid(WxPrecipitation r) { return r != null && r.forecasts != null && r.forecasts.size() > 0; }
    /**
     * Neither sample conversion is supported. Both report an AbstractMethodError through
     * ALog.throwIt, and the null return is reached only if that call comes back.
     */
    @Override public WxWeatherSample asSample() { ALog.throwIt(this, new AbstractMethodError("asSample not implemented for WxPrecipitation")); return null; }
    @Override public @NonNull WxWeatherSamples asSamples() { ALog.throwIt(this, new AbstractMethodError("asSamples not implemented")); return null; }
    /**
     * time is in milliseconds but event times are epoch seconds, so the input is divided by 1000
     * and must match to the second; 1,700,000,000,999 ms matches an event_start of 1,700,000,000.
     * The first valid entry in list order wins, and null comes back when none matches.
     */
    public @Nullable PrecipitationForecast findForecastFor(long time, boolean start) {
        long t = time / 1000;
        for(int i = 0; i < forecasts.size(); i++) {
            PrecipitationForecast pf = forecasts.get(i);
            if(!PrecipitationForecast.valid(pf)) continue;
            if(start && pf.event_start != null && pf.event_start == t)
                return pf;
            if(!start && pf.event_end != null && pf.event_end == t)
                return pf;
        }
        return null;
    }
    @NonNull Map<Long, Integer> getEventMilli(long start, long end) {
        // Sized for one start and one end per forecast.
        Map<Long, Integer> ret = new HashMap<>(forecasts.size() * 2);
        // The window bounds are cut to seconds in the same way as the event times, so membership
        // is tested in seconds.
        RangeUtils.LRange range = RangeUtils.Range(start / 1000, end / 1000);
        for(int i = 0; i < forecasts.size(); i++) {
            PrecipitationForecast pf = forecasts.get(i);
            if(!PrecipitationForecast.valid(pf)) continue;

            // Keys go back to milliseconds. When a start and an end fall on the same second they
            // share one key, and the end overwrites the start. A later forecast with the same time
            // replaces an earlier one.
            if(pf.event_start != null && range.isMember(pf.event_start)) ret.put(pf.event_start * 1000, i | START_EVENT);
            if(pf.event_end != null && range.isMember(pf.event_end)) ret.put(pf.event_end * 1000, i | END_EVENT);
        }
        return ret;
    }

    @NonNull @Override public String toString() {
        if(wxLocation == null || wxUnit == null || wxLanguage == null || wxTime == null)
            return "WxPrecipitation (not initialized)";

        return "WxPrecipitation "
                + " Loc=" + wxLocation.getLocationName() + " " + wxLocation.getAdminDistrictCode()
                + " Unit=" + wxUnit.name()
                + " Lang=" + wxLanguage.name()
                + " Time=" + wxTime.toString()
                ;
    }

    @Override public int describeContents() { return 0; }
    @Override public int compareTo(@NonNull WxPrecipitation another) { return Long.compare(hashData(), another.hashData()); }
    @Override public boolean equals(Object another) {
        if(this == another)
            return true;
        if(!(another instanceof WxPrecipitation))
            return false;
        return compareTo((WxPrecipitation)another) == 0;
    }
    /**
     * Folds in each forecast in list order, so reordering the list changes the result. With a base
     * of 2 and forecast hashes 5 and 7, v becomes 11*2+5 = 27 and then 11*27+7 = 304.
     */
    @Override public long hashData() {
        long v = super.hashData();
        if(forecasts != null)
            for(PrecipitationForecast f: forecasts)
                v = 11 * v + f.hashData();
        return v;
    }

    public static final Parcelable.Creator<WxPrecipitation> CREATOR = new Parcelable.Creator<WxPrecipitation>() {
        public WxPrecipitation createFromParcel(Parcel p) { return new WxPrecipitation(p); }
        public WxPrecipitation[] newArray(int size) { return new WxPrecipitation[size]; }
    };
    @Override public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, matching the read order in the private constructor.
        dest.writeList(forecasts);
    }
    private WxPrecipitation(Parcel p) { super.readFromParcel(p); forecasts = p.readArrayList(PrecipitationForecast.class.getClassLoader()); }

}
