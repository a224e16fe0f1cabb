/*
 * Holds the data for the current-conditions screen: alert headlines and current conditions, tagged
 * with WtInsightItem.CURRENTS. Instances can be written to and rebuilt from a Parcel through
 * writeToParcel, the Parcel constructor and CREATOR. They compare by value, including the base
 * state's fields.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

class WtInsightItemCurrentsState extends WtInsightItemState {
    private final WxAlertHeadlines alertHeadlines;
    private final WxCurrentConditions currentConditions;

    WtInsightItemCurrentsState(WxAlertHeadlines alertHeadlines, WxCurrentConditions currentConditions) {
        super(WtInsightItem.CURRENTS);
        this.alertHeadlines = alertHeadlines;
        this.currentConditions = currentConditions;
    }

    /**
     * Reads in exactly the order writeToParcel writes: base fields first, then alerts, then
     * conditions. Changing either side alone would misread the parcel.
     */
    WtInsightItemCurrentsState(Parcel in) {
        super(in);
        alertHeadlines = in.readParcelable(WxAlertHeadlines.class.getClassLoader());
        currentConditions = in.readParcelable(WxCurrentConditions.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Either field may be null, since createState can pass null alerts.
        dest.writeParcelable(alertHeadlines, flags);
        dest.writeParcelable(currentConditions, flags);
    }

    WxAlertHeadlines getAlertHeadlines() {
        return alertHeadlines;
    }

    WxCurrentConditions getCurrentConditions() {
        return currentConditions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WtInsightItemCurrentsState)) return false;
        if (!super.equals(o)) return false;

        WtInsightItemCurrentsState that = (WtInsightItemCurrentsState) o;

        // Objects.equals treats two null fields as equal, so states built without alert data still
        // compare by value.
        return Objects.equals(alertHeadlines, that.alertHeadlines) &&
                Objects.equals(currentConditions, that.currentConditions);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(super.hashCode(), alertHeadlines, currentConditions);
    }

    @NonNull
    @Override
    public String toString() {
        return "WtInsightItemCurrentsState{" +
                "alertHeadlines=" + alertHeadlines +
                ", currentConditions=" + currentConditions +
                "} " + super.toString();
    }

    /**
     * The Parcelable framework looks up this static CREATOR field by name to rebuild instances.
     */
    public static final Parcelable.Creator<WtInsightItemCurrentsState> CREATOR = new Parcelable.Creator<WtInsightItemCurrentsState>() {
        @Override
        public WtInsightItemCurrentsState createFromParcel(Parcel in) {
            return new WtInsightItemCurrentsState(in);
        }

        @Override
        public WtInsightItemCurrentsState[] newArray(int size) {
            return new WtInsightItemCurrentsState[size];
        }
    };
}
