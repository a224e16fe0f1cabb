package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;

/**
 * {@code WxHourlyFetcher} is responsible for fetching the hourly forecast for the given location.
 * The hourly forecast is fetched together with precipitation and daily forecast data, and all of them are
 * combined into a single result available via {@link #getFetchObservable()}.
 *
 * @see BaseWxWeatherBasedFetcher
 * @see BaseWxLocationBasedFetcher
 */
class WxHourlyFetcher extends BaseWxWeatherBasedFetcher<WxHourlyForecast> {

    @Override
    public long getDefaultAutoFetchIntervalMillis() {
        return WxServiceUtils.HourlyRefreshInterval;
    }

    private Observable<WxHourlyForecast> fetchHourlyEdits;
    private Observable<WxHourlyForecast> fetch15DayHourly;
    private Observable<WxPrecipitation> fetchPrecipitation;
    private Observable<WxHourlyForecast> fetchCombine;
    private Observable<WxDailyForecast> fetchDaily;

    WxHourlyFetcher() {
        super(true);
        // 360 coming hours is 15 days (360 / 24), which matches the 15-day hourly request.
        setTime(WxTime.comingHours(360));
    }

    WxHourlyFetcher(@NonNull State<WxHourlyForecast> state) {
        super(state);
    }

    /**
     * Fetches hourly forecast, precipitation and daily forecast data asynchronously from the network
     */
    @Override
    @SuppressWarnings({"WeakerAccess", "ConstantConditions"})
    void doFetch() {
        if (networkService == null) {
            ALog.w.tagMsg(this, "Hourly network service is not available");
            return;
        }
        ServiceInfoParams serviceInfo = WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(
                ProvisioningInfo.Feature.MOBILE_WIDGETS);

        if (!isReady())
            return;

        final WxTime time = getTime();
        final WxLocation location = getLocation();
        final WxUnit unit = getUnit();
        final String apiKey = serviceInfo.getSunAPIKey();
        final WxLanguage language = getLanguage();
        final String clientId = serviceInfo.getSunClientId();
        final WxHourlyForecast emptyForecast = WxHourlyForecast.empty();
        WxHourlyHistorical.empty();
        final WxPrecipitation emptyPrecipitation = WxPrecipitation.empty();
        final WxDailyForecast emptyDaily = WxDailyForecast.empty();

        ALog.i.tagMsg(this, "Start Hourly query ", getLocation().getLocationName(),
                " unit=", unit.name(), " lang=", language.name());

        try {
            // Get the HOURLY forecast first
            fetchHourlyEdits = null;
            if (!TextUtils.isEmpty(clientId)) {
                // The custom 2-day edits are requested only when a client id is provisioned.
                // Without one, the zip below combines three sources instead of four.
                fetchHourlyEdits = networkService.getHourly2DayForecastCustomObserable(
                        WxLocation.latLngStr(location), apiKey, language.apiValue(),
                        unit.id, "json", clientId);
            }
            // This request is made with or without a client id and is the base of the result.
            fetch15DayHourly = networkService.getHourly15DayForecastObserable(
                    WxLocation.latLngStr(location), apiKey, language.apiValue(),
                    unit.id, "json");
            // Get the DAY forecast
            if (TextUtils.isEmpty(clientId))
                fetchDaily = networkService.getDailyForecastStdObserable(
                        WxLocation.latLngStr(location), apiKey, language.apiValue(),
                        unit.id, "json");
            else
                fetchDaily = networkService.getDailyForecastCustomObserable(
                        WxLocation.latLngStr(location), apiKey, language.apiValue(),
                        unit.id, "json", clientId);

            // Get the PRECIP forecast
            fetchPrecipitation = networkService.getPrecipitationObservable(
                    getLLStr(location.getLatitude()), getLLStr(location.getLongitude()),
                    apiKey, language.apiValue(), unit.id);

            // The 15-day hourly source has no fallback, so its failure fails the whole combined
            // result. The other sources fall back to empty values, so their failure still yields a
            // forecast. Zip emits only once every source has emitted.
            if (fetchHourlyEdits != null)
                fetchCombine = Observable.zip(fetch15DayHourly, fetchHourlyEdits.onErrorReturnItem(emptyForecast),
                        fetchPrecipitation.onErrorReturnItem(emptyPrecipitation),
                        fetchDaily.onErrorReturnItem(emptyDaily),
                        (fcLarge, fcEdits, pr, dy) -> {
                            // The 2-day custom edits are merged into the 15-day forecast. That
                            // object carries the merged result and is the one emitted.
                            merge(fcLarge, fcEdits);
                            fcLarge.precipitation = pr;
                            // The precipitation gets the request's time, location, unit and
                            // language here. The forecast itself gets them in the subscriber
                            // below.
                            pr.setAuxData(time, location, unit, language, "");
                            fcLarge.setDailyForecast(dy);
                            return fcLarge;
                        });
            else
                fetchCombine = Observable.zip(fetch15DayHourly,
                        fetchPrecipitation.onErrorReturnItem(emptyPrecipitation),
                        fetchDaily.onErrorReturnItem(emptyDaily), (fcLarge, pr, dy) -> {
                            fcLarge.precipitation = pr;
                            pr.setAuxData(time, location, unit, language, "");
                            fcLarge.setDailyForecast(dy);
                            return fcLarge;
                        });

            // Results are delivered on the Android main thread, so onFetchCompleted runs there.
            loadDisposable = fetchCombine.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(forecast -> {
                                // Aux data uses the values captured when the fetch started. A
                                // location or unit changed while the request was running does not
                                // relabel this result.
                                forecast.setAuxData(time, location, unit, language, "");
                                onFetchCompleted(forecast, null);
                            },
                            e -> {
                                ALog.w.tagMsg(this, "Failed to get hourly forecast ", e);
                                onFetchCompleted(null, e);
                            });
        } catch (Exception e) {
            // This catches exceptions thrown while building the requests. Request failures reach
            // the subscriber's error handler instead.
            ALog.e.tagMsg(this, e);
        }
    }

    /**
     * Getter for the Observable handling hourly forecast fetching/reading.
     *
     * @return Observable to get hourly forecast from
     * @see Observable
     */
    @Override
    @NonNull
    public Observable<WxHourlyForecast> getFetchObservable() {
        // A new fetch starts only when none is in progress. While the disposable is live, the
        // existing fetchCombine is returned again.
        if (loadDisposable == null || loadDisposable.isDisposed())
            doFetch();
        // fetchCombine is still null if doFetch returned before building it and no earlier fetch
        // built one; an error observable is returned then.
        return startedOrError(fetchCombine);
    }

    @Override
    void onFetchCompleted(WxHourlyForecast newForecast, Throwable exception) {
        // Disposing marks the load as finished, so the next getFetchObservable call starts a fresh
        // fetch.
        if (loadDisposable != null)
            loadDisposable.dispose();
        super.onFetchCompleted(newForecast, exception);
    }

    @Override
    DataSerializer<WxHourlyForecast> createDataSerializer() {
        return new DataSerializerImpl();
    }

    /**
     * Serialized methods for converting to/from {@link Parcel} for saving into and restoring from {@link android.os.Bundle}
     *
     * @see Parcel
     * @see android.os.Bundle
     */
    private static class DataSerializerImpl implements DataSerializer<WxHourlyForecast> {

        public static final Creator<DataSerializerImpl> CREATOR = new Creator<DataSerializerImpl>() {
            /**
             * Create a new instance of the Parcelable class, instantiating it
             * from the given Parcel whose data had previously been written by
             * writeToParcel().
             *
             * @param in The Parcel to read the object's data from.
             * @return Returns a new instance of the Parcelable class.
             */
            @Override
            public DataSerializerImpl createFromParcel(Parcel in) {
                // The serializer holds no state, so nothing is read from the parcel.
                return new DataSerializerImpl();
            }

            /**
             * Create a new array of the Parcelable class.
             *
             * @param size Size of the array.
             * @return Returns an array of the Parcelable class, with every entry
             * initialized to null.
             */
            @Override
            public DataSerializerImpl[] newArray(int size) {
                return new DataSerializerImpl[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, WxHourlyForecast data, int flags) {
            dest.writeParcelable(data, flags);
        }

        @Override
        public WxHourlyForecast readFromParcel(Parcel source) {
            // The forecast was written as a nested Parcelable. It is read back with its own class
            // loader so the class can be resolved.
            return source.readParcelable(WxHourlyForecast.class.getClassLoader());
        }

        /**
         * Flatten this object in to a Parcel.
         *
         * @param dest  The Parcel in which the object should be written.
         * @param flags Additional flags about how the object should be written.
         *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ALog.w.tagMsg(this, "writeToParcel not implemented");
        }

        /**
         * Describe the kinds of special objects contained in this Parcelable
         * instance's marshaled representation. For example, if the object will
         * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
         * the return value of this method must include the
         * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
         *
         * @return a bitmask indicating the set of special object types marshalled
         * by the Parcelable.
         */
        @Override
        public int describeContents() {
            return 0;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private String getLLStr(double d) {
        // Locale.US keeps a dot as the decimal separator in every device locale, with four
        // decimals. For example, 47.60621 becomes "47.6062".
        return String.format(Locale.US, "%.4f", d);
    }

    private static void merge(@NonNull WxHourlyForecast large, @NonNull WxHourlyForecast edits) {
        large.merge(edits);
    }
}
