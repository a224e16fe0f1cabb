/*
 * Adds a location to the base fetcher and carries it through state snapshots and Parcels; isReady
 * is always true here, so only subclasses add further preconditions.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/*package*/ abstract class BaseWxLocationBasedFetcher<DataT extends BaseData>
        extends BaseWxFetcher<DataT>
        implements WxLocationBasedFetcher<DataT> {

    /**
     * Null until setLocation or a restored snapshot; changing it queues no fetch.
     */
    protected WxLocation location;

    BaseWxLocationBasedFetcher() {
    }

    BaseWxLocationBasedFetcher(@NonNull State<DataT> sate) {
        super(sate);
    }

    @Override
    public void setLocation(@NonNull WxLocation location) {
        ALog.d.tagMsg(this, "setLocation ", location);

        // Compares references, so an equal but distinct location object still replaces the stored
        // one.
        if (this.location != location) {
            this.location = location;
        }
    }

    @Override
    @Nullable
    public WxLocation getLocation() {
        return location;
    }

    @Override
    @NonNull
    State<DataT> createStateSnapshot() {
        return new State<>(this);
    }

    @Override
    void applyStateSnapshot(@NonNull BaseWxFetcher.State<DataT> state) {
        // The cast expects a snapshot from this class's State; the location is set before the base
        // restore, so any fetch or listener notification it triggers already sees it.
        this.location = ((State<DataT>) state).location;

        super.applyStateSnapshot(state);
    }

    @Override
    boolean isReady() {
        //this fetcher doesn't need any parameters to fetch data
        return true;
    }

    /**
     * Writes the location after the base fields, and the Parcel constructor reads it in the same
     * order.
     */
    static class State<DataT> extends BaseWxFetcher.State<DataT> {
        final WxLocation location;

        State(@NonNull BaseWxLocationBasedFetcher source) {
            super(source);
            this.location = source.location;
        }

        State(Parcel in) {
            super(in);
            location = in.readParcelable(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(location, flags);
        }

        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }
}
