/*
 * Fetches almanac data for the current location, unit and language through the network service as
 * an RxJava observable, then passes the result or error to the base fetcher. getFetchObservable
 * runs doFetch when no subscription is live. doFetch checks the service, provisioning and the
 * required parameters, then queries by the day and month of the first resolved time.
 * onFetchCompleted disposes the subscription before passing on, so the next getFetchObservable
 * call starts a new request.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

import org.joda.time.DateTime;

class WxAlmanacDailyFetcher extends BaseWxWeatherBasedFetcher<WxAlmanacDaily> {

    WxAlmanacDailyFetcher() {
        super(true);
        setTime(WxTime.daysFromStartDay(null, 29));
    }

    WxAlmanacDailyFetcher(@NonNull State<WxAlmanacDaily> state) {
        super(state);
    }

    @Override
    public long getDefaultAutoFetchIntervalMillis() {
        return WxServiceUtils.AlmancDailyRefreshInterval;
    }


    @Override
    void doFetch() {

        // Each guard returns without calling onFetchCompleted, so nothing is reported to listeners
        // and fetchDaily keeps its previous value.
        if (networkService == null) {
            ALog.w.tagMsg(this, "Almanac network service is not available");
            return;
        }

        final ServiceInfoParams serviceInfo =
                WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(
                        ProvisioningInfo.Feature.MOBILE_WIDGETS);

        if (serviceInfo == null) {
            ALog.w.tagMsg(this, "Account not provisioned");
            return;
        }

        if (!isReady()) {
            ALog.w.tagMsg(this, "Missing a required parameter: Location, Time, Language or Unit");
            return;
        }

        final WxTime wxTime = getTime();
        final WxLocation wxLoc = getLocation();
        final WxUnit wxUnit = getUnit();

        final String dsxKey = serviceInfo.getSunAPIKey();

        final WxLanguage wxLang = getLanguage();

        // Only the first resolved timestamp is used, and only its day and month are sent; the year
        // is not part of the query.
        final ArrayList<Long> wtimeList = wxTime.resolveToTimeList();
        final Integer dtimeDay = new DateTime(wtimeList.get(0)).getDayOfMonth();
        final Integer dtimeMonth = new DateTime(wtimeList.get(0)).getMonthOfYear();

        ALog.i.tagMsg(this, "Start AlmanacDaily query ", getLocation().getLocationName(),
                " unit=", wxUnit.name(), " lang=", wxLang.name());

        try {
            fetchDaily = networkService.getAlmanacDailyObserable(
                    WxLocation.latLngStr(wxLoc), dsxKey, wxUnit.id, "json", dtimeDay, dtimeMonth);

            loadDisposable = fetchDaily
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        response.setAuxData(wxTime, wxLoc, wxUnit, wxLang, "");
                        onFetchCompleted(response, null);
                    }, fetchError -> {
                        ALog.w.tagMsg(this, "Failed to get AlmanacDaily ", fetchError);
                        onFetchCompleted(null, fetchError);
                    });
        } catch (Exception e) {
            // Exceptions thrown while building or subscribing are only logged; onFetchCompleted is
            // not called for them.
            ALog.e.tagMsg(this, e);
        }
    }

    @Override
    @NonNull
    public Observable<WxAlmanacDaily> getFetchObservable() {
        // Starts a new request only when there is no subscription or the last one has been
        // disposed, so repeated calls during a fetch share one request.
        if (loadDisposable == null || loadDisposable.isDisposed()) {
            doFetch();
        }
        return startedOrError(fetchDaily);
    }

    @Override
    void onFetchCompleted(WxAlmanacDaily data, Throwable error) {

        if (loadDisposable != null) {
            // Disposing marks the subscription finished, which lets the next getFetchObservable
            // call start a fresh fetch.
            loadDisposable.dispose();
        }

        super.onFetchCompleted(data, error);
    }

    @Override
    DataSerializer<WxAlmanacDaily> createDataSerializer() {
        return new DataSerializerImpl();
    }

    /**
     * Stateless, so CREATOR just builds a new instance; the data itself is stored through
     * WxAlmanacDaily's own Parcelable implementation.
     */
    private static class DataSerializerImpl implements DataSerializer<WxAlmanacDaily> {

        public static final Parcelable.Creator<DataSerializerImpl> CREATOR = new Parcelable.Creator<DataSerializerImpl>() {

            @Override
            public DataSerializerImpl createFromParcel(Parcel source) {
                return new DataSerializerImpl();
            }

            @Override
            public DataSerializerImpl[] newArray(int size) {
                return new DataSerializerImpl[size];
            }
        };

        DataSerializerImpl() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The serializer has no state of its own, so this overload writes nothing.
            ALog.w.tagMsg(this, "writeToParcel not implemented");
        }

        @Override
        public void writeToParcel(Parcel out, WxAlmanacDaily data, int flags) {
            out.writeParcelable(data, flags);
        }

        @Override
        public WxAlmanacDaily readFromParcel(Parcel in) {
            // Uses WxAlmanacDaily's class loader so its CREATOR can be found when the data is
            // restored.
            return in.readParcelable(WxAlmanacDaily.class.getClassLoader());
        }
    }

    /**
     * The observable from the latest doFetch, returned by getFetchObservable whether or not a new
     * fetch started.
     */
    private Observable<WxAlmanacDaily> fetchDaily;

}
