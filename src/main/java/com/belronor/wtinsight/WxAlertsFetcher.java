/*
 * Fetches weather alerts in two phases and publishes the result through the base fetcher and an
 * optional Completable. The first phase requests headlines for the current location and language,
 * stamps them with the request context and drops alerts unfit for display. If any remain, their
 * detailKeys go into a bounded queue, and a repeating Rx chain fetches one detail per pass on an
 * I/O thread until the queue is empty. Each detail is stored into the headlines' details map.
 * Completion keeps only alerts that have a detail, and loadDisposable marks a fetch in flight
 * across both phases so getFetchObservable does not start a second one.
 */
package com.belronor.wtinsight;

import android.os.Parcel;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.EOFException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * WSI Weather Alerts fetcher implementation
 */
public class WxAlertsFetcher extends BaseWxWeatherBasedFetcher<WxAlertHeadlines> implements CompletableOnSubscribe
{
    /**
     * Kept so that getFetchObservable can return the headline request it started.
     */
    private Observable<WxAlertHeadlines> fetchAlertHeadlinesObservable;
    
    private Completable completable;
    /**
     * Stored by subscribe when the cached completable is first subscribed. onFetchCompleted
     * signals it once the whole fetch ends.
     */
    private CompletableEmitter emitter;
    private  Observable<WxAlertDetail> fetchAlertDetailObservable;

    public WxAlertsFetcher() { super(true); }

    WxAlertsFetcher( @NonNull State<WxAlertHeadlines> state ) { super( state ); }

    public long getDefaultAutoFetchIntervalMillis() { return WxServiceUtils.AlertsRefreshInterval; }

    void doFetch()
    {
        if (networkService == null)
        {
            ALog.w.tagMsg(this, "Alert network service is not available");
            return;
        }
        ServiceInfoParams serviceInfoParamsOfFeature = WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS);
        final WxTime wxTime = getTime();
        final WxLocation wxLocation = getLocation();
        final WxUnit wxUnit = getUnit();
        final WxLanguage wxLanguage = getLanguage();
        // Location is sent as a lat/lng string, the API key comes from the provisioning info for
        // the widgets feature, and the response format is fixed to json.
        fetchAlertHeadlinesObservable = networkService.getAlertHeadlinesObservable(WxLocation.latLngStr(wxLocation), serviceInfoParamsOfFeature.getSunAPIKey(), wxLanguage.apiValue(), "json");

        loadDisposable = fetchAlertHeadlinesObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(
                    wxAlertHeadlines ->
                    {
                        // Stamps the response with the context captured when the fetch started.
                        // isValidAlert(false) then removes only cancel and marine alerts, because
                        // no details exist yet.
                        wxAlertHeadlines.setAuxData(wxTime, wxLocation, wxUnit, wxLanguage, "");
                        if(wxAlertHeadlines.isValidAlert(false) )
                        {
                            // headlines available, continue with fetching their details
                            onFetchHeadlineCompleted(wxAlertHeadlines, null);
                        } else {
                            onFetchHeadlineCompleted(null, null);
                        }
                    },
                    error ->
                    {
                        ALog.w.tagMsg(this, "Failed to get alerts ", error);
                        // an empty or unparseable response counts as no alerts rather than as an error
                        error = error instanceof EOFException ? null : error;
                        error = error instanceof java.lang.NullPointerException ? null : error;
                        onFetchHeadlineCompleted(null, error);
                    });
        // cache subscribes to the source once, so a single emitter is kept and its result is
        // shared with every subscriber.
        completable= Completable.create(this).cache();
    }

    public void subscribe(@NonNull CompletableEmitter emitter) {
        this.emitter = emitter;
    }

    /**
     * Runs only the detail phase, and only when the headlines have at least one alert and no
     * details stored yet.
     */
    void doFetchDetails( WxAlertHeadlines alHeads )
    {
        if( alHeads != null &&
            WxAlertHeadlines.valid( alHeads, 0 ) &&
            alHeads.details.isEmpty() )
        {
            onFetchHeadlineCompleted( alHeads, null );
        }
    }

    private void onFetchHeadlineCompleted(WxAlertHeadlines loadedAlerts, Throwable error) {
        // Clears the in-flight marker of the headline phase. The detail subscription sets it again
        // in onSubscribe.
        loadDisposable = null;
        if (error != null || networkService == null)
        {
            onFetchCompleted(null, error);
            return ;
        }

        // With no alerts left, the fetch ends here, passing either null or headlines with an empty
        // list.
        if( ! WxAlertHeadlines.valid( loadedAlerts, 0 ) )
        {
            onFetchCompleted( loadedAlerts, null );
            return;
        }

        // Holds at most 25 keys, and offer returns false for any key beyond that without adding
        // it. Alerts whose keys were not queued get no detail and are later dropped by
        // isValidAlert(true).
        ArrayBlockingQueue<String> fetchQueue = new ArrayBlockingQueue<>(25);
        for(WxAlertHeadlines.Alert alert: loadedAlerts.alerts) {
            fetchQueue.offer(alert.detailKey);
        }

        ServiceInfoParams serviceInfoParamsOfFeature = WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS);
        final String sunAPIKey = serviceInfoParamsOfFeature.getSunAPIKey();

        final WxTime wxTime = getTime();
        final WxLocation wxLocation = getLocation();
        final WxUnit wxUnit = getUnit();
        final WxLanguage language = getLanguage();

        // fetch the details one key at a time until the queue is drained
        Observable.just(0).flatMap(new Function<Integer, ObservableSource<? extends WxAlertDetail>>() {
            @Override
            public ObservableSource<? extends WxAlertDetail> apply(Integer integer) throws Exception {
                // take() runs on the I/O scheduler, removing one key per pass. repeatUntil checks
                // the queue after each pass, so three keys make three detail requests.
                return networkService.getAlertDetailObservable(fetchQueue.take(), sunAPIKey, language.apiValue(),"json" );
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .repeatUntil(()->fetchQueue.isEmpty())
                .subscribe(new Observer<WxAlertDetail>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Replacing the headline disposable with this one keeps the fetch marked
                        // in flight during the detail phase.
                        loadDisposable = d;

                    }

                    @Override
                    public void onNext(@NonNull WxAlertDetail wxAlertDetail) {
                        wxAlertDetail.setAuxData(wxTime, wxLocation, wxUnit, language, "");
                        if(wxAlertDetail.isValidAlert()) {
                            loadedAlerts.details.put(wxAlertDetail.alertDetail.detailKey, wxAlertDetail);
                        } else {
                            // A detail that fails isValidAlert is removed from the map, so
                            // isValidAlert(true) later prunes its alert as well.
                            loadedAlerts.details.remove(wxAlertDetail.alertDetail.detailKey);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        loadedAlerts.detailError = error;
                        // A failure in any detail request ends the whole fetch with no data. The
                        // headlines keep the error only in detailError.
                        onFetchCompleted(null, error);
                    }

                    @Override
                    public void onComplete() {
                        if (loadedAlerts.isValidAlert(true)) {
                            // error here is the method parameter, which the check at the top has
                            // already shown to be null.
                            onFetchCompleted(loadedAlerts, error);
                        } else {
                            onFetchCompleted(null, null);
                        }
                    }
                });
    }

    public Completable getCompletable(){
        return completable;
    }

    @NonNull
    public Observable<WxAlertHeadlines> getFetchObservable() {
        // Starts a fetch only when none is in flight. loadDisposable covers both the headline and
        // the detail phase.
        Disposable disposable =loadDisposable;
        if( disposable==null||disposable.isDisposed() ){
            // Starts a new fetch only when none is pending or the previous one was disposed.
            // Otherwise the current headline observable is returned again.
            doFetch();
        }
        // Stays unset if doFetch returned early because networkService was null; an error
        // observable is returned then.
        return startedOrError(fetchAlertHeadlinesObservable);
    }
    void onFetchCompleted(WxAlertHeadlines data, Throwable error)
    {
        // Clears the in-flight marker before notifying, so a listener may start a new fetch
        // immediately.
        loadDisposable = null;
        super.onFetchCompleted(data, error);
        // emitter stays null until something subscribes to getCompletable(), and then no
        // completion signal is sent.
        if(emitter!=null){
            if(error!=null){
                emitter.onError(error);
            }else{
                emitter.onComplete();
            }
        }
    }

    /**
     * Wraps the headlines as a single Parcelable so the base fetcher can save and restore its
     * data.
     */
    DataSerializer<WxAlertHeadlines> createDataSerializer() { return new DataSerializerImpl(); }

    private static class DataSerializerImpl implements DataSerializer<WxAlertHeadlines>
    {
        public void writeToParcel( Parcel dest, WxAlertHeadlines data, int flags )
        {
            dest.writeParcelable( data, flags );
        }

        public WxAlertHeadlines readFromParcel( Parcel src )
        {
            return src.readParcelable( WxAlertHeadlines.class.getClassLoader() );
        }

        public void writeToParcel( Parcel out, int flags )
        {
            // The serializer has no state of its own, so writing it produces only a warning log.
            // CREATOR rebuilds it as a fresh instance.
            ALog.w.tagMsg(this, "WxAlertsFetcher writeToParcel not implemented");
        }

        public int describeContents() { return 0; }

        public static final Creator<DataSerializerImpl> CREATOR = new Creator<DataSerializerImpl>()
        {
            public DataSerializerImpl createFromParcel( Parcel src ) { return new DataSerializerImpl(); }
            public DataSerializerImpl[] newArray( int size ) { return new DataSerializerImpl[size]; }
        };
    }
}
