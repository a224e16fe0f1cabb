/*
 * Holds an ordered list of insight items, with a per-item state and a background string at
 * matching positions, plus the total expected display time. The package constructor copies the
 * three lists and sums each item's displayTimeMillis. The Parcelable path writes items as ids and
 * rebuilds them through WtInsightItem.valueOfID. Readers use the positional getters, so position i
 * in each list must refer to the same item.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure to hold {@link WtInsightItem} list with metadata
 */
class WtInsight implements Parcelable {

    public static final Parcelable.Creator<WtInsight> CREATOR = new Creator<WtInsight>() {

        @Override
        public WtInsight createFromParcel(Parcel source) {
            return new WtInsight(source);
        }

        @Override
        public WtInsight[] newArray(int size) {
            return new WtInsight[size];
        }
    };

    private final List<WtInsightItem> wtInsight = new ArrayList<>();
    private final List<WtInsightItemHolder.State> wtInsightState = new ArrayList<>();
    private final List<String> itemBackgrounds = new ArrayList<>();
    private final long expectedDurationMillis;

    /*package*/ WtInsight(@NonNull List<WtInsightItem> wtInsight, @NonNull List<WtInsightItemHolder.State> wtInsightState,
                          @NonNull List<String> insightBackgrounds) {
        // Elements are copied into this object's own lists, so later changes to the caller's lists
        // do not show up here.
        this.wtInsight.addAll(wtInsight);
        this.wtInsightState.addAll(wtInsightState);
        this.itemBackgrounds.addAll(insightBackgrounds);

        long expectedDurationMillis = 0;
        // Sums display times: items of 5000 and 8000 ms give 13000, and an empty list gives 0.
        for (WtInsightItem insightItem : wtInsight) {
            expectedDurationMillis += insightItem.displayTimeMillis;
        }
        this.expectedDurationMillis = expectedDurationMillis;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: item ids, states, background
     * strings, then the stored duration, which is read back rather than recomputed.
     */
    private WtInsight(Parcel source) {
        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            wtInsight.add(WtInsightItem.valueOfID(source.readInt()));
        }

        size = source.readInt();
        for (int i = 0; i < size; i++) {
            wtInsightState.add(source.<WtInsightItemHolder.State>readParcelable(WtInsightItemHolder.State.class.getClassLoader()));
        }

        size = source.readInt();
        for (int i = 0; i < size; i++) {
            itemBackgrounds.add(source.readString());
        }

        expectedDurationMillis = source.readLong();
    }

    int size() {
        return wtInsight.size();
    }

    boolean isEmpty() {
        return wtInsight.isEmpty();
    }

    @NonNull
    WtInsightItem getItemAt(int position) {
        // Throws IndexOutOfBoundsException outside 0 to size() - 1. The state and background lists
        // are sized separately, so their getters are bounded by their own lengths.
        return wtInsight.get(position);
    }

    @NonNull
    WtInsightItemHolder.State getItemStateAt(int position) {
        return wtInsightState.get(position);
    }

    @NonNull
    String getItemBackgroundAt(int position) {
        return itemBackgrounds.get(position);
    }

    long getExpectedDurationMillis() {
        return expectedDurationMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(wtInsight.size());
        for (WtInsightItem item : wtInsight) {
            dest.writeInt(item.id);
        }

        dest.writeInt(wtInsightState.size());
        for (WtInsightItemHolder.State itemState : wtInsightState) {
            dest.writeParcelable(itemState, flags);
        }

        dest.writeInt(itemBackgrounds.size());
        for (String itemBackground : itemBackgrounds) {
            dest.writeString(itemBackground);
        }

        dest.writeLong(expectedDurationMillis);
    }
}
