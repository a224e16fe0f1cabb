/*
 * Fetches hourly historical weather over the network with RxJava for the fetcher's location, unit
 * and language, then passes each result or error to onFetchCompleted. doFetch builds the request,
 * observes it on the Android main thread and keeps the subscription in loadDisposable.
 * onFetchCompleted disposes that subscription, which lets the next getFetchObservable call start a
 * new fetch. DataSerializerImpl lets saved state carry a result through a Parcel.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

class WxHourlyHistoricalFetcher extends BaseWxWeatherBasedFetcher<WxHourlyHistorical> {

    private Observable<WxHourlyHistorical> fetchHourlyHistorical;

    WxHourlyHistoricalFetcher() {
        super(true);
        // Initial time: the last 24 hours, going backward from the current hour.
        final int implicitHours = 24;
        setTime(WxTime.hoursFromStartHour(WxTime.currentHour(), implicitHours, WxTime.WxTimeDirection.Backward));
    }

    /**
     * Restores a fetcher from saved state; the default 24-hour time set by the other constructor
     * is not applied here.
     */
    WxHourlyHistoricalFetcher(@NonNull final BaseWxLocationBasedFetcher.State<WxHourlyHistorical> savedState) {
        super(savedState);
    }

    @Override
    public long getDefaultAutoFetchIntervalMillis() {
        // Automatic refresh uses the shared daily interval.
        return WxServiceUtils.DailyRefreshInterval;
    }

    @Override
    void doFetch() {

        // Both early returns leave fetchHourlyHistorical and loadDisposable as they were, so
        // getFetchObservable falls back to its earlier observable or an error.
        if (networkService == null) {
            ALog.w.tagMsg(this, "Hourly Historical network service is not available");
            return;
        }

        final ServiceInfoParams serviceInfo = WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(
                ProvisioningInfo.Feature.MOBILE_WIDGETS);

        if (!isReady()) {
            ALog.w.tagMsg(this, "Missing a required parameter: Location, Time, Language or Unit");
            return;
        }

        // The context is captured into final locals so the callback stamps the result with the
        // values this request used, even if the fetcher's settings change before it completes.
        final WxTime wxTime = getTime();
        final WxLocation wxLocation = getLocation();
        final WxUnit wxUnit = getUnit();
        final String apiKey = serviceInfo.getSunAPIKey();
        final WxLanguage wxLanguage = getLanguage();

        ALog.i.tagMsg(this, "Start HourlyHistorical query ", getLocation().getLocationName(), " unit=", wxUnit.name(),
                " lang=", wxLanguage.name());

        try {
            // The request carries location, API key, language, unit and the format "json"; the
            // time is not sent and only tags the result through setAuxData.
            fetchHourlyHistorical = networkService.getHourly1DayHistoricalObserable(
                    WxLocation.latLngStr(wxLocation),
                    apiKey,
                    wxLanguage.apiValue(),
                    wxUnit.id,
                    "json");

            loadDisposable = fetchHourlyHistorical
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(hourlyHistorical -> {
                                // The debug URL is left empty because the request URL is not
                                // available at this point.
                                hourlyHistorical.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, "");
                                onFetchCompleted(hourlyHistorical, null);
                            },
                            e -> {
                                ALog.w.tagMsg(this, "Failed to get  HourlyHistorical ", e);
                                onFetchCompleted(null, e);
                            }
                    );
        } catch (Exception e) {
            // A failure while building or subscribing is only logged, so onFetchCompleted is not
            // called for it.
            ALog.e.tagMsg(this, e);
        }
    }

    @NonNull
    @Override
    public Observable<WxHourlyHistorical> getFetchObservable() {
        // A new fetch starts only when none is in flight. If doFetch returns early, the last
        // assigned observable is returned, or an error observable if none was ever assigned.
        if (loadDisposable == null || loadDisposable.isDisposed()) {
            doFetch();
        }
        return startedOrError(fetchHourlyHistorical);
    }

    @Override
    void onFetchCompleted(@Nullable WxHourlyHistorical data, @Nullable Throwable throwable) {
        if (loadDisposable != null) {
            // Disposing here marks the fetch as finished, and getFetchObservable checks exactly
            // that before starting another.
            loadDisposable.dispose();
        }

        super.onFetchCompleted(data, throwable);
    }

    @Override
    BaseWxFetcher.DataSerializer<WxHourlyHistorical> createDataSerializer() {
        return new DataSerializerImpl();
    }

    private static class DataSerializerImpl implements BaseWxFetcher.DataSerializer<WxHourlyHistorical>  {
        @Override
        public void writeToParcel(Parcel parcel, WxHourlyHistorical data, int flags) {
            // The result is written through its own Parcelable implementation.
            parcel.writeParcelable(data, flags);
        }

        @Override
        public WxHourlyHistorical readFromParcel(Parcel parcel) {
            // WxHourlyHistorical's class loader is passed so its CREATOR can be found when
            // reading.
            return parcel.readParcelable(WxHourlyHistorical.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The serializer holds no fields, so the creator below can build a fresh instance
            // without reading anything.
            ALog.w.tagMsg(this, "writeToParcel not implemented");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<DataSerializerImpl> CREATOR = new Parcelable.Creator<DataSerializerImpl>() {
            @Override
            public DataSerializerImpl createFromParcel(Parcel in) {
                return new DataSerializerImpl();
            }

            @Override
            public DataSerializerImpl[] newArray(int size) {
                return new DataSerializerImpl[size];
            }
        };
    }
}
