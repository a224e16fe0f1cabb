/*
 * Holds the data the day-parts insight item needs: a day-parts forecast and the alert headlines.
 * It also lets that data cross a Parcel. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, after the superclass part, so the two methods must always
 * change together. Equality and hashing combine the superclass state with both fields.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

class WtInsightItemDayPartsState extends WtInsightItemState
{
    /**
     * Android uses this creator to rebuild the state from a Parcel; createFromParcel delegates to
     * the Parcel constructor below.
     */
    public static final Parcelable.Creator<WtInsightItemDayPartsState> CREATOR = new Parcelable.Creator<WtInsightItemDayPartsState>()
    {
        @Override
        public WtInsightItemDayPartsState createFromParcel( Parcel in )
        {
            return new WtInsightItemDayPartsState( in );
        }

        @Override
        public WtInsightItemDayPartsState[] newArray( int size )
        {
            return new WtInsightItemDayPartsState[size];
        }

    };

    private final WxDayPartsForecast dayPartsForecast;
    private final WxAlertHeadlines alertHeadlines;

    WtInsightItemDayPartsState( WxDayPartsForecast dayPartsForecast, WxAlertHeadlines alertHeadlines )
    {
        // Tags the state with the DAY_PARTS item kind, the same kind the matching view holder
        // passes for itself.
        super( WtInsightItem.DAY_PARTS );
        this.dayPartsForecast = dayPartsForecast;
        this.alertHeadlines = alertHeadlines;
    }

    WtInsightItemDayPartsState( Parcel in )
    {
        // The superclass part is read first because writeToParcel writes it first; reading the
        // forecast before it would shift every later value.
        super( in );
        dayPartsForecast = in.readParcelable( WxDayPartsForecast.class.getClassLoader() );
        alertHeadlines = in.readParcelable( WxAlertHeadlines.class.getClassLoader() );
    }

    WxDayPartsForecast getDayPartsForecast()
    {
        return dayPartsForecast;
    }

    WxAlertHeadlines getAlertHeadlines()
    {
        return alertHeadlines;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        // The forecast is written before the headlines, matching the read order in the Parcel
        // constructor.
        dest.writeParcelable( dayPartsForecast, flags );
        dest.writeParcelable( alertHeadlines, flags );
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( !(o instanceof WtInsightItemDayPartsState) )
        {
            return false;
        }
        if( !super.equals( o ) )
        {
            return false;
        }
        WtInsightItemDayPartsState that = (WtInsightItemDayPartsState) o;
        // Objects.equals lets either field be null on both sides and still compare equal.
        return Objects.equals( dayPartsForecast, that.dayPartsForecast ) && Objects.equals( alertHeadlines, that.alertHeadlines );
    }

    @Override
    public int hashCode()
    {
        // The superclass hash is mixed in so that two states that differ only in superclass fields
        // get different hashes, in line with equals.
        return Objects.hash( super.hashCode(), dayPartsForecast, alertHeadlines );
    }

    @NonNull
    @Override
    public String toString()
    {
        return "WtInsightItemDayPartsState{" +
                "dayPartsForecast=" + dayPartsForecast +
                ", alertHeadlines=" + alertHeadlines +
                "} " + super.toString();
    }

}
