/*
 * Wraps one concrete weather fetcher, chosen once at construction from the requested time, and
 * forwards settings, fetch calls and the Rx stream to it. It registers as the delegate's fetch
 * listener, turns each result into WxWeatherSamples and reports that through its own completion
 * path, so callers see one sample type whichever fetcher ran.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * High level weather fetcher based on WxTime that creates a specific underlying fetcher based on the time of requested information.
 * <ul>
 * <li> WxCurrentFetcher - no time given, or the current hour
 * <li> WxHourlyFetcher - other hours and hourly arrays
 * <li> WxDailyFetcher - times representing a day
 * </ul>
 */

public class WxWeatherFetcher extends BaseWxWeatherBasedFetcher<WxWeatherSamples> implements WxFetcher.Listener {

    /**
     * Delegate chosen by getFetcher; every getter, fetch and stream call goes to it.
     */
    final BaseWxWeatherBasedFetcher fetcher;
    final WxTime wxTime;

    public WxWeatherFetcher(@NonNull WxTime time,
                            @NonNull WxLocation location, @NonNull WxUnit unit, @NonNull WxLanguage language) {
        super(false);

        this.wxTime = time;
        this.fetcher = getFetcher(time);
        // Subscribes to the delegate so its results come back through onFetchCompleted below.
        fetcher.addFetchListener(this);

        fetcher.setTime(time)
            .setUnit(unit)
            .setLanguage(language);

        fetcher.setLocation(location);
        // Registration comes last, once the delegate is fully configured.
        registerForWxWorksEvents();
    }

    @NonNull
    @Override
    public WxLocation getLocation() {
        return fetcher.getLocation();
    }

    @NonNull
    @Override
    public WxTime getTime() {
        return fetcher.getTime();
    }

    @NonNull
    @Override
    public WxUnit getUnit() {
        return fetcher.getUnit();
    }

    @NonNull
    @Override
    public WxLanguage getLanguage() { return fetcher.getLanguage();
    }

    /**
     * Checks run in order: no time gives the current fetcher, then a day gives the daily one
     * before the array test, so a time that is both goes daily, and an array gives hourly.
     */
    @NonNull
    private static BaseWxWeatherBasedFetcher getFetcher(@Nullable WxTime wxTime) {
        BaseWxWeatherBasedFetcher fetcher;
        if (null == wxTime) {
            fetcher = new WxCurrentFetcher();
        } else if (wxTime.representsDay()) {
            fetcher = new WxDailyFetcher();
        } else if (wxTime.representsArray()) {
            fetcher = new WxHourlyFetcher();
        } else {

            // A single hour is split by its offset from now: 0 hours uses the current fetcher,
            // while for example 3 or -2 hours uses the hourly one.
            long forHours = wxTime.relative(TimeUnit.HOURS);
            if (0 == forHours) {
                fetcher = new WxCurrentFetcher();
            } else {
                fetcher = new WxHourlyFetcher();
            }
        }
        return fetcher;
    }

    @Override
    void forceFetch() {
        fetcher.forceFetch();
    }
    @Override
    public long getDefaultAutoFetchIntervalMillis() {
        return fetcher.getDefaultAutoFetchIntervalMillis();
    }
    @Override
    void doFetch() {
        fetcher.doFetch();
    }

    @NonNull
    @Override
    public Observable<? extends BaseWeatherData> getFetchObservable() {
        return fetcher.getFetchObservable();
    }

    /**
     * The delegate is initialised before the base class handles the same event.
     */
    @Override
    void onWxWorksInitialized() {
        fetcher.onWxWorksInitialized();
        super.onWxWorksInitialized();
    }

    /**
     * Data is cast to BaseWeatherData and converted with asSamples; null data passes null samples
     * along with the error to the wrapper's own completion handling.
     */
    @Override
    public void onFetchCompleted(@NonNull BaseWxFetcher fetcher, @Nullable Object data, @Nullable Throwable error) {

        final WxWeatherSamples samples = null == data ? null : ((BaseWeatherData)data).asSamples();

        this.onFetchCompleted(samples, error);
    }

    @Override
    BaseWxFetcher.DataSerializer<WxWeatherSamples> createDataSerializer() {
        return new DataSerializerImpl();
    }


    /**
     * Stores samples as a nested Parcelable and reads them back with the WxWeatherSamples class
     * loader; the serializer holds no state, so CREATOR builds a fresh one without reading the
     * parcel.
     */
    private static class DataSerializerImpl implements BaseWxFetcher.DataSerializer<WxWeatherSamples> {
        public static final Parcelable.Creator<DataSerializerImpl> CREATOR = new Parcelable.Creator<DataSerializerImpl>() {
            @Override
            public DataSerializerImpl createFromParcel(final Parcel in) {
                return new DataSerializerImpl();
            }

            @Override
            public DataSerializerImpl[] newArray(final int size) {
                return new DataSerializerImpl[size];
            }
        };

        @Override
        public void writeToParcel(final Parcel dest, final WxWeatherSamples data, final int flags) {
            dest.writeParcelable(data, flags);
        }

        @Override
        public WxWeatherSamples readFromParcel(final Parcel source) {
            return source.readParcelable(WxWeatherSamples.class.getClassLoader());
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            ALog.throwIt(this, new AbstractMethodError("writeToParcel not implemented"));

        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
