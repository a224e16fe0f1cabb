/*
 * Holds the state of the map item. It is a base state tagged with WtInsightItem.MAP and has no
 * fields of its own, so the inherited writeToParcel writes everything it has, and the Parcel
 * constructor only reads the base part back.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p><b>WtInsightItemMapState</b> keeps the map item state.</p>
 */
class WtInsightItemMapState extends WtInsightItemState
{
    public static final Parcelable.Creator<WtInsightItemMapState> CREATOR = new Parcelable.Creator<WtInsightItemMapState>()
    {
        public WtInsightItemMapState createFromParcel(Parcel in)
        {
            return new WtInsightItemMapState(in);
        }

        public WtInsightItemMapState[] newArray(int size)
        {
            return new WtInsightItemMapState[size];
        }
    };

    WtInsightItemMapState()
    {
        super(WtInsightItem.MAP);
    }

    WtInsightItemMapState(final Parcel in)
    {
        super(in);
    }
}
