/*
 * Holds the state of the seven-day item: alert headlines and a daily forecast on top of a base
 * state tagged with WtInsightItem.SEVEN_DAY. It is written to and rebuilt from a Parcel, so the
 * item holder's State can save it and read it back with readParcelable. It also compares and
 * hashes by value, so a restored state with the same data equals the one that was saved.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * <p><b>WtInsightItemSevenDayState</b> maintains seven-day state.</p>
 */
class WtInsightItemSevenDayState extends WtInsightItemState
{
    /**
     * Parcel.readParcelable finds this public static field named CREATOR on the class it wrote, so
     * the field's name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<WtInsightItemSevenDayState> CREATOR = new Parcelable.Creator<WtInsightItemSevenDayState>()
    {
        public WtInsightItemSevenDayState createFromParcel(Parcel in)
        {
            return new WtInsightItemSevenDayState(in);
        }

        public WtInsightItemSevenDayState[] newArray(int size)
        {
            return new WtInsightItemSevenDayState[size];
        }
    };

    private final WxAlertHeadlines alertHeadlines;
    private final WxDailyForecast dailyForecast;

    WtInsightItemSevenDayState(final WxAlertHeadlines alertHeadlines, final WxDailyForecast dailyForecast)
    {
        super(WtInsightItem.SEVEN_DAY);
        this.alertHeadlines = alertHeadlines;
        this.dailyForecast = dailyForecast;
    }

    WtInsightItemSevenDayState(final Parcel in)
    {
        // These reads must follow the order in writeToParcel: the base state first, then the
        // headlines, then the daily forecast. A different order would read the wrong values from
        // the stream.
        super(in);
        alertHeadlines = in.readParcelable(WxAlertHeadlines.class.getClassLoader());
        dailyForecast = in.readParcelable(WxDailyForecast.class.getClassLoader());
    }

    WxAlertHeadlines getAlertHeadlines()
    {
        return alertHeadlines;
    }

    WxDailyForecast getDailyForecast()
    {
        return dailyForecast;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        // The base state goes first because the Parcel constructor calls super(in) before it reads
        // its own fields.
        super.writeToParcel(out, flags);
        out.writeParcelable(alertHeadlines,flags);
        out.writeParcelable(dailyForecast, flags);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof WtInsightItemSevenDayState))
        {
            return false;
        }
        // The base fields are checked before this class's own fields, so two seven-day states
        // whose own data match but whose base data differ are not equal.
        if(!super.equals(obj))
        {
            return false;
        }
        final WtInsightItemSevenDayState that = (WtInsightItemSevenDayState) obj;
        // Objects.equals treats two nulls as equal, so a state that has no headlines or no
        // forecast can still be compared.
        return Objects.equals(alertHeadlines, that.alertHeadlines) &&
                Objects.equals(dailyForecast, that.dailyForecast);
    }

    @Override
    public int hashCode()
    {
        // The base hash is folded in alongside both fields, which keeps hashCode consistent with
        // equals.
        return Objects.hash(super.hashCode(),alertHeadlines, dailyForecast);
    }

    @Override
    public @NonNull
    String toString()
    {
        return "WtInsightItemSevenDayState{" +
                "alertHeadlines=" + alertHeadlines +
                ", dailyForecast=" + dailyForecast +
                "} "+ super.toString();
    }
}
