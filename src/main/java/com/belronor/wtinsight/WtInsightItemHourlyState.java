/*
 * Holds the state of the hourly item: alert headlines and an hourly forecast on top of a base
 * state tagged with WtInsightItem.HOURLY. It is written to and rebuilt from a Parcel, so the item
 * holder's State can save it and read it back with readParcelable. It also compares and hashes by
 * value, so a restored state with the same data equals the one that was saved.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * <p><b>WtInsightItemHourlyState</b> used to keep hourly state.</p>
 */
class WtInsightItemHourlyState extends WtInsightItemState
{
    /**
     * Parcel.readParcelable finds this public static field named CREATOR on the class it wrote, so
     * the field's name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<WtInsightItemHourlyState> CREATOR = new Parcelable.Creator<WtInsightItemHourlyState>()
    {
        public WtInsightItemHourlyState createFromParcel(Parcel in)
        {
            return new WtInsightItemHourlyState(in);
        }

        public WtInsightItemHourlyState[] newArray(int size)
        {
            return new WtInsightItemHourlyState[size];
        }
    };

    private final WxAlertHeadlines alertHeadlines;
    private final WxHourlyForecast hourlyForecast;

    WtInsightItemHourlyState(final WxAlertHeadlines alertHeadlines, final WxHourlyForecast hourlyForecast)
    {
        super(WtInsightItem.HOURLY);
        this.alertHeadlines = alertHeadlines;
        this.hourlyForecast = hourlyForecast;
    }

    WtInsightItemHourlyState(final Parcel in)
    {
        // These reads must follow the order in writeToParcel: the base state first, then the
        // headlines, then the forecast. A different order would read the wrong values from the
        // stream.
        super(in);
        alertHeadlines = in.readParcelable(WxAlertHeadlines.class.getClassLoader());
        hourlyForecast = in.readParcelable(WxHourlyForecast.class.getClassLoader());
    }

    WxAlertHeadlines getAlertHeadlines()
    {
        return alertHeadlines;
    }

    WxHourlyForecast getHourlyForecast()
    {
        return hourlyForecast;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        super.writeToParcel(out, flags);
        out.writeParcelable(alertHeadlines,flags);
        out.writeParcelable(hourlyForecast, flags);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof WtInsightItemHourlyState))
        {
            return false;
        }
        // The base fields are checked before this class's own fields, so two hourly states whose
        // own data match but whose base data differ are not equal.
        if(!super.equals(obj))
        {
            return false;
        }
        final WtInsightItemHourlyState that = (WtInsightItemHourlyState) obj;
        // Objects.equals treats two nulls as equal, so a state that has no headlines or no
        // forecast can still be compared.
        return Objects.equals(alertHeadlines, that.alertHeadlines) &&
                Objects.equals(hourlyForecast, that.hourlyForecast);
    }

    @Override
    public int hashCode()
    {
        // The base hash is folded in alongside both fields, which keeps hashCode consistent with
        // equals.
        return Objects.hash(super.hashCode(),alertHeadlines, hourlyForecast);
    }

    @Override
    public @NonNull
    String toString()
    {
        return "WtInsightItemHourlyState{" +
                "alertHeadlines=" + alertHeadlines +
                ", hourlyForecast=" + hourlyForecast +
                "} "+ super.toString();
    }
}
