/*
 * Tracks how far one insight item has played, keeping a visible time in milliseconds and a
 * percentage progress in step with each other against the item's displayTimeMillis, and carries
 * both across a Parcel. Setting either value recomputes the other, and both rewind methods go
 * through setTimeVisibleMillis so progress follows. Subclasses add their own data after the fields
 * written here, so they must write and read the parent part first.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.Objects;

// Base class for all item states
abstract class WtInsightItemState implements Parcelable {

    private static final String TAG = WtInsightItemState.class.getSimpleName();

    /**
     * Identity of the item; supplies displayTimeMillis for every conversion and is compared by
     * reference in equals.
     */
    @NonNull
    private final WtInsightItem item;
    private int progress;
    private long timeVisibleMillis;

    WtInsightItemState(@NonNull WtInsightItem item) {
        this.item = item;
    }

    /**
     * Reads in the same order writeToParcel writes: item id, visible time, progress.
     */
    WtInsightItemState(Parcel in) {
        this.item = WtInsightItem.valueOfID(in.readInt());
        this.timeVisibleMillis = in.readLong();
        this.progress = in.readInt();
    }

    // ---------------------------------------------------------------------------------------------
    // Package-specific
    // ---------------------------------------------------------------------------------------------

    void setTimeVisibleMillis(@IntRange(from = 0) long timeVisibleMillis) {
        ALog.d.tagFmt(TAG, "setTimeVisibleMillis :: timeVisibleMillis = %d", timeVisibleMillis);
        this.timeVisibleMillis = timeVisibleMillis;
        // Truncates toward zero, e.g. 2500 of 5000 ms gives 50, and 2999 of 10000 ms gives 29.99,
        // stored as 29.
        progress = (int) (((double) timeVisibleMillis / item.displayTimeMillis) * 100);
    }

    /**
     * Goes negative once the visible time passes displayTimeMillis.
     */
    long getTimeLeftVisibleMillis() {
        return item.displayTimeMillis - timeVisibleMillis;
    }

    int getProgress() {
        return progress;
    }

    void setProgress(int progress) {
        ALog.d.tagFmt(TAG, "setProgress :: progress = %d", progress);
        this.progress = progress;
        // Inverse of setTimeVisibleMillis, e.g. progress 25 on an 8000 ms item gives 2000 ms;
        // values outside 0..100 are not clamped.
        this.timeVisibleMillis = (long) (((double) progress / 100) * item.displayTimeMillis);
    }

    void rewindToBeginning() {
        ALog.d.tagMsg(TAG, "rewindToBeginning");
        setTimeVisibleMillis(0);
    }

    void rewindToEnd() {
        ALog.d.tagMsg(TAG, "rewindToEnd");
        setTimeVisibleMillis(item.displayTimeMillis);
    }

    // ---------------------------------------------------------------------------------------------
    // Parcelable
    // ---------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        // Zero means the parcelled data carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(item.id);
        dest.writeLong(timeVisibleMillis);
        dest.writeInt(progress);
    }

    // ---------------------------------------------------------------------------------------------
    // Object
    // ---------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public String toString() {
        return "WtInsightItemState{" + "item=" + item +
                ", timeVisibleMillis=" + timeVisibleMillis +
                ", progress=" + progress +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            WtInsightItemState that = (WtInsightItemState) o;
            result = timeVisibleMillis == that.timeVisibleMillis &&
                    progress == that.progress &&
                    item == that.item;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, timeVisibleMillis, progress);
    }

}
