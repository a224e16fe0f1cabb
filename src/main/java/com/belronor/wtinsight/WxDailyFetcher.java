/*
 * Builds and runs the daily-forecast network request for the fetcher's location, unit and
 * language, then passes the parsed forecast or the error to the base fetcher's completion
 * handling. doFetch checks the network service, the provisioning parameters and readiness. It then
 * picks the standard or the client-specific request, subscribes on the main thread and keeps the
 * disposable. getFetchObservable starts a fetch only when no live subscription exists.
 * onFetchCompleted disposes that subscription before delegating, so the next getFetchObservable
 * call starts a fresh request. A Parcelable serializer writes and reads the forecast as a single
 * parcelable.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Daily Fetcher
 */
class WxDailyFetcher extends BaseWxWeatherBasedFetcher<WxDailyForecast> {

    private Observable<WxDailyForecast> fetchDaily;

    WxDailyFetcher() {
        super(true);
        // The no-argument constructor asks for WxTime.comingDays(11); the constructor taking a
        // State leaves the time to that state.
        setTime(WxTime.comingDays(11));
    }

    WxDailyFetcher(@NonNull BaseWxLocationBasedFetcher.State<WxDailyForecast> state) {
        super(state);
    }

    @Override
    public long getDefaultAutoFetchIntervalMillis() {
        return WxServiceUtils.DailyRefreshInterval;
    }

    @Override
    void doFetch() {
        // Each early return leaves fetchDaily and loadDisposable as they were, so no request
        // starts and no completion is reported.
        if (networkService == null) {
            ALog.w.tagMsg(this, "Daily network service is not available");
            return;
        }

        ServiceInfoParams serviceInfoParams =
                WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS);
        if (serviceInfoParams == null) {
            ALog.w.tagMsg(this, "Account not provisioned");
            return;
        }

        if (!isReady()) {
            ALog.w.tagMsg(this, "Missing a required parameter: Location, Time, Language or Unit");
            return;
        }

        // The parameters are captured in finals so the success lambda stamps the forecast with the
        // values the request was made with, even if the fetcher's settings change before the
        // response arrives.
        final WxTime wxTime = getTime();
        final WxLocation wxLocation = getLocation();
        final WxUnit wxUnit = getUnit();
        final String apiKey = serviceInfoParams.getSunAPIKey();
        final WxLanguage wxLanguage = getLanguage();
        final String customerId = serviceInfoParams.getSunClientId();

        ALog.i.tagMsg(this, "Start Daily query ",
                getLocation().getLocationName(), " unit=", wxUnit.name(), " lang=", wxLanguage.name());

        try {
            // A null or empty client id selects the standard request; otherwise the custom request
            // is used with the client id as an extra argument. Both ask for "json".
            if (TextUtils.isEmpty(customerId)) {
                fetchDaily = networkService.getDailyForecastStdObserable(
                        WxLocation.latLngStr(wxLocation),
                        apiKey,
                        wxLanguage.apiValue(),
                        wxUnit.id,
                        "json");
            } else {
                fetchDaily = networkService.getDailyForecastCustomObserable(
                        WxLocation.latLngStr(wxLocation),
                        apiKey,
                        wxLanguage.apiValue(),
                        wxUnit.id,
                        "json",
                        customerId);
            }

            // Callbacks are moved to the main thread. The disposable is kept so getFetchObservable
            // can tell whether a request is live, and so onFetchCompleted can dispose it.
            loadDisposable = fetchDaily
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            daily -> {
                                // The forecast gets the request parameters before completion,
                                // because asSamples later resolves times against wxTime.
                                daily.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, "");
                                onFetchCompleted(daily, null);
                            },
                            err -> {
                                ALog.w.tagMsg(this, "Failed to get daily forecast ", err);
                                onFetchCompleted(null, err);
                            }
                    );

        } catch (Exception e) {
            // An exception while building or subscribing is only logged; onFetchCompleted is not
            // called for it.
            ALog.e.tagMsg(this, e);
        }
    }

    @Override
    @NonNull
    public Observable<WxDailyForecast> getFetchObservable() {
        // A new request starts only when nothing was subscribed or the previous subscription was
        // disposed; otherwise the observable already in flight is returned.
        if (loadDisposable == null || loadDisposable.isDisposed()) {
            doFetch();
        }
        // If doFetch has never got past its early returns, fetchDaily is still null here and an
        // error observable is returned.
        return startedOrError(fetchDaily);
    }

    @Override
    void onFetchCompleted(WxDailyForecast result, Throwable err) {
        // Disposing here makes isDisposed() true, which is what lets the next getFetchObservable
        // call start a new fetch.
        if (loadDisposable != null) {
            // Actually cancel the subscription
            loadDisposable.dispose();
        }

        super.onFetchCompleted(result, err);
    }

    @Override
    BaseWxFetcher.DataSerializer<WxDailyForecast> createDataSerializer() {
        return new WxDailyFetcher.DataSerializerImpl();
    }

    //--------------------------------------------------------------------------------------------
    // Data Serializer
    //--------------------------------------------------------------------------------------------
    private static class DataSerializerImpl implements BaseWxFetcher.DataSerializer<WxDailyForecast> {
        @Override
        public void writeToParcel(Parcel dest, WxDailyForecast data, int flags) {
            // The whole forecast goes in as one parcelable; readFromParcel must pass the
            // forecast's class loader so its CREATOR can be found.
            dest.writeParcelable(data, flags);
        }

        @Override
        public WxDailyForecast readFromParcel(Parcel in) {
            return in.readParcelable(WxDailyForecast.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The serializer holds no fields; its CREATOR ignores the parcel and builds a fresh
            // instance.
            ALog.w.tagMsg(this, "writeToParcel not implemented");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<WxDailyFetcher.DataSerializerImpl> CREATOR =
                new Parcelable.Creator<WxDailyFetcher.DataSerializerImpl>() {
                    public WxDailyFetcher.DataSerializerImpl createFromParcel(Parcel in) {
                        return new WxDailyFetcher.DataSerializerImpl();
                    }

                    public WxDailyFetcher.DataSerializerImpl[] newArray(int size) {
                        return new WxDailyFetcher.DataSerializerImpl[size];
                    }
                };
    }
}
