/*
 * Playback state for the weekend insight item, holding the day-part forecast, hourly forecast,
 * optional hourly history and alert headlines it is built from. It fixes its item to
 * WtInsightItem.WEEKEND and relies on the parent for timing and progress. Parcelling writes the
 * parent's fields first and then the four data objects in a fixed order that the Parcel
 * constructor reads back. CREATOR supplies that constructor to Android's unmarshalling.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

class WtInsightItemWeekendState extends WtInsightItemState {

    private final WxDayPartsForecast dayPartsForecast;
    private final WxAlertHeadlines alertHeadlines;
    private final WxHourlyForecast hourlyForecast;
    /**
     * May be null; writeParcelable records a null marker for it and readParcelable gives null
     * back.
     */
    @Nullable
    private final WxHourlyHistorical hourlyHistorical;

    /**
     * Parameter order differs from the parcel order; only the Parcel constructor and writeToParcel
     * must match each other.
     */
    WtInsightItemWeekendState(
            WxDayPartsForecast dayPartsForecast,
            WxHourlyForecast hourlyForecast,
            @Nullable WxHourlyHistorical hourlyHistorical,
            WxAlertHeadlines alertHeadlines
    ) {
        super(WtInsightItem.WEEKEND);
        this.dayPartsForecast = dayPartsForecast;
        this.hourlyForecast = hourlyForecast;
        this.hourlyHistorical = hourlyHistorical;
        this.alertHeadlines = alertHeadlines;
    }

    /**
     * Must read in exactly writeToParcel's order: parent fields, day parts, alert headlines,
     * hourly forecast, hourly history; reordering either side shifts every later read.
     */
    WtInsightItemWeekendState(Parcel in) {
        super(in);
        // Each class loader lets readParcelable find that type's Creator.
        this.dayPartsForecast = in.readParcelable(WxDayPartsForecast.class.getClassLoader());
        this.alertHeadlines = in.readParcelable(WxAlertHeadlines.class.getClassLoader());
        this.hourlyForecast = in.readParcelable(WxHourlyForecast.class.getClassLoader());
        this.hourlyHistorical = in.readParcelable(WxHourlyHistorical.class.getClassLoader());
    }

    // ---------------------------------------------------------------------------------------------
    // Package-specific
    // ---------------------------------------------------------------------------------------------

    WxDayPartsForecast getDayPartsForecast() {
        return dayPartsForecast;
    }

    public WxHourlyForecast getHourlyForecast() {
        return hourlyForecast;
    }

    @Nullable
    public WxHourlyHistorical getHourlyHistorical() {
        return hourlyHistorical;
    }

    WxAlertHeadlines getAlertHeadlines() {
        return alertHeadlines;
    }

    // ---------------------------------------------------------------------------------------------
    // Parcelable
    // ---------------------------------------------------------------------------------------------

    public static final Parcelable.Creator<WtInsightItemWeekendState> CREATOR =
            new Parcelable.Creator<WtInsightItemWeekendState>() {

                @Override
                public WtInsightItemWeekendState createFromParcel(Parcel in) {
                    return new WtInsightItemWeekendState(in);
                }

                @Override
                public WtInsightItemWeekendState[] newArray(int size) {
                    return new WtInsightItemWeekendState[size];
                }

            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first to match super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(dayPartsForecast, flags);
        dest.writeParcelable(alertHeadlines, flags);
        dest.writeParcelable(hourlyForecast, flags);
        dest.writeParcelable(hourlyHistorical, flags);
    }

    // ---------------------------------------------------------------------------------------------
    // Object
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof WtInsightItemWeekendState)) {
            result = false;
        } else if (!super.equals(o)) {
            result = false;
        } else {
            WtInsightItemWeekendState that = (WtInsightItemWeekendState) o;
            // Objects.equals treats two null fields as equal, which matters for hourlyHistorical.
            result = Objects.equals(dayPartsForecast, that.dayPartsForecast) &&
                    Objects.equals(alertHeadlines, that.alertHeadlines) &&
                    Objects.equals(hourlyForecast, that.hourlyForecast) &&
                    Objects.equals(hourlyHistorical, that.hourlyHistorical);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes only a subset of what equals compares, so equal states still get equal hashes.
        return Objects.hash(super.hashCode(), dayPartsForecast, alertHeadlines);
    }

    @NonNull
    @Override
    public String toString() {
        // Lists this class's fields before appending the parent's toString.
        return "WtInsightItemWeekendState{" +
                "dayPartsForecast=" + dayPartsForecast +
                ", hourlyForecast=" + hourlyForecast +
                ", alertHeadlines=" + alertHeadlines +
                "} " + super.toString();
    }

}
