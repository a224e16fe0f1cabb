/*
 * Fetches current conditions together with rain and nowcast data, and delivers one combined
 * WxCurrentConditions on the main thread. doFetch builds three network observables, zips them so
 * that rain and nowcast are attached to the conditions, then subscribes and keeps the subscription
 * in loadDisposable. getFetchObservable starts a fetch only while no subscription is active, and
 * onFetchCompleted clears it so that a later call can start another. A nested serializer saves and
 * restores the fetched data through Parcel.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;

/**
 * Fetcher for the current conditions data.
 *
 * <p>The returned data is {@link WxCurrentConditions} object.
 */
class WxCurrentFetcher extends BaseWxWeatherBasedFetcher<WxCurrentConditions> {

    private Observable<WxCurrentConditions> fetchObservable;
    private Observable<WxCurrentConditions> fetchCombine;
    private Observable<WxNowcast> fetchNowcast;
    private Observable<WxRain> fetchRain;

    /**
     * Default constructor.
     */
    WxCurrentFetcher() {
        super(true);
    }

    /**
     * State-based constructor.
     *
     * @param state state to restore
     */
    WxCurrentFetcher(@NonNull BaseWxLocationBasedFetcher.State<WxCurrentConditions> state) {
        super(state);
    }

    @Override
    public long getDefaultAutoFetchIntervalMillis() {
        return WxServiceUtils.CurrentsRefreshInterval;
    }

    /**
     * Initiate process of data fetching.
     */
    @Override
    @SuppressWarnings("unchecked")
    void doFetch() {

        // Both early returns leave fetchCombine and loadDisposable as they were, and nothing is
        // reported through onFetchCompleted.
        if (networkService == null) {
            ALog.w.tagMsg(this, "Current network service is not available");
            return;
        }

        // The API key of the mobile widgets feature authenticates all three requests.
        final ServiceInfoParams accountParams = WtInsightSDK.getInstance()
                .getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS);

        if (accountParams == null) {
            ALog.w.tagMsg(this, "Account not provisioned");
            return;
        }

        final WxTime wxTime = getTime();
        final WxLocation wxLocation = getLocation();
        final WxUnit wxUnit = getUnit();

        final String authCode = accountParams.getSunAPIKey();
        final WxLanguage wxLanguage = getLanguage();

        // Built before the requests, so a failed rain or nowcast call can be replaced by these
        // empty values.
        final WxRain emptyWxRain = WxRain.empty();
        final WxNowcast emptyWxNowcast = WxNowcast.empty();

        // The conditions call takes one combined coordinate string, while rain and nowcast take
        // latitude and longitude separately, formatted by getLLStr.
        fetchObservable =
                networkService.getCurrentConditionsObservable(WxLocation.latLngStr(wxLocation), authCode,
                        wxLanguage.apiValue(), wxUnit.id, "json");


        fetchRain =
                networkService.getRainObservable(
                        getLLStr(wxLocation.getLatitude()),
                        getLLStr(wxLocation.getLongitude()),
                        authCode,
                        wxLanguage.apiValue(),
                        wxUnit.id);
        fetchNowcast =
                networkService.getNowcastObservable(
                        getLLStr(wxLocation.getLatitude()),
                        getLLStr(wxLocation.getLongitude()),
                        authCode,
                        wxLanguage.apiValue(),
                        wxUnit.id);

        // zip waits for one item from each source. Only a conditions failure reaches the error
        // handler, because rain and nowcast errors are turned into the empty values. The zipped
        // result is the conditions object itself, with rain and nowcast set on it.
        fetchCombine =
                Observable.zip(fetchObservable,
                        fetchRain.onErrorReturnItem(emptyWxRain),
                        fetchNowcast.onErrorReturnItem(emptyWxNowcast),
                        (conditions, wxRain, wxNowcast) -> {
                            conditions.rain = wxRain;
                            conditions.nowcast = wxNowcast;
                            return conditions;
                        });

        // Results are observed on the main thread, so onFetchCompleted runs there. setAuxData is
        // applied with an empty debug URL before delivery, so getSample and toString have their
        // context.
        loadDisposable = fetchCombine
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        wxData -> {
                            wxData.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, "");
                            onFetchCompleted(wxData, null);
                        },
                        e -> {
                            ALog.w.tagMsg(this, "Failed to get current conditions ", e);
                            onFetchCompleted(null, e);
                        });

    }

    /**
     * Four fixed decimals with Locale.US keep a dot as the separator whatever the device locale;
     * 40.712776 becomes "40.7128".
     */
    private String getLLStr(double l) {
        return String.format(Locale.US, "%.4f", l);
    }

    @Override
    @NonNull
    public Observable<WxCurrentConditions> getFetchObservable() {
        // Starts a fetch only when none is running, then returns the combined observable of the
        // current fetch. If doFetch has never got past its early returns, fetchCombine is still
        // null and an error observable is returned.
        if (loadDisposable == null ||
                loadDisposable.isDisposed()) {
            doFetch();
        }
        return startedOrError(fetchCombine);
    }

    @Override
    void onFetchCompleted(WxCurrentConditions data, Throwable error) {
        // Cleared before the base class runs, so getFetchObservable sees no active fetch and a
        // later call starts a new one.
        loadDisposable = null;
        super.onFetchCompleted(data, error);
    }

    @Override
    BaseWxFetcher.DataSerializer<WxCurrentConditions> createDataSerializer() {
        return new DataSerializerImpl();
    }

    private static class DataSerializerImpl implements BaseWxFetcher.DataSerializer<WxCurrentConditions> {

        @Override
        public void writeToParcel(Parcel dest, WxCurrentConditions data, int flags) {
            // The conditions travel as a nested Parcelable and come back through
            // WxCurrentConditions.CREATOR.
            dest.writeParcelable(data, flags);
        }

        @Override
        public WxCurrentConditions readFromParcel(Parcel in) {
            return in.readParcelable(WxCurrentConditions.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The serializer carries no state of its own. It writes nothing, and its CREATOR
            // builds a fresh instance without reading anything.
            ALog.w.tagMsg(this, "WxCurrentFetcher writeToParcel not implemented");
        }

        public static final Parcelable.Creator<DataSerializerImpl> CREATOR
                = new Parcelable.Creator<DataSerializerImpl>() {
            public DataSerializerImpl createFromParcel(Parcel in) {
                return new DataSerializerImpl();
            }

            public DataSerializerImpl[] newArray(int size) {
                return new DataSerializerImpl[size];
            }
        };
    }

}
