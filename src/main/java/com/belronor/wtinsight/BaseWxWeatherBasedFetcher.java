/*
 * Adds unit, language and time to the location-based fetcher, with defaults so that a location is
 * the usual missing piece. isReady requires all four before the base handler calls doFetch. On SDK
 * initialization it takes the weather service and the widget service parameters before running the
 * base logic that may queue the deferred fetch. stopAutoFetch also disposes the subscription held
 * in loadDisposable.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;

import io.reactivex.disposables.Disposable;

/*package*/ abstract class BaseWxWeatherBasedFetcher<DataT extends BaseData>
        extends BaseWxLocationBasedFetcher<DataT>
        implements WxWeatherBasedFetcher<DataT> {

    /**
     * Defaults so a new fetcher needs only a location to pass isReady.
     */
    private WxUnit unit = WxUnit.Imperial;
    private WxLanguage language = WxLanguage.ENGLISH_US;
    private WxTime time = WxTime.now();

    /**
     * Set outside this class; stopAutoFetch disposes and clears it.
     */
    Disposable loadDisposable;
    ServiceInfoParams widgetsServiceInfoParams;
    WeatherNetworkService networkService;

    BaseWxWeatherBasedFetcher(@NonNull State<DataT> sate) {
        super(sate);
    }

    /**
     * With false the fetcher never registers, so the base onWxWorksInitialized does nothing and a
     * fetch stays deferred.
     */
    BaseWxWeatherBasedFetcher(boolean registerEvents) {
        if (registerEvents) {
            registerForWxWorksEvents();
        }
    }

    @Override
    @NonNull
    public WxLocation getLocation() {
        return WxPreconditions.checkNotNull(super.getLocation());
    }

    @Override
    public void setLocation(@NonNull WxLocation location) {
        // Same reference check as the parent, but without logging.
        if (this.location != location) {
            this.location = location;
        }
    }

    @Override
    public WxWeatherBasedFetcher<DataT> setTime(@NonNull WxTime time) {
        this.time = time;
        return this;
    }

    @Override
    @NonNull
    public WxTime getTime() {
        return WxPreconditions.checkNotNull(this.time);
    }

    @Override
    public WxWeatherBasedFetcher<DataT> setUnit(@NonNull WxUnit newUnit) {
        this.unit = newUnit;
        return this;
    }

    @Override
    @NonNull
    public WxUnit getUnit() {
        return WxPreconditions.checkNotNull(this.unit);
    }

    @Override
    public WxWeatherBasedFetcher<DataT> setLanguage(@NonNull WxLanguage language) {
        this.language = language;
        return this;
    }

    @Override
    @NonNull
    public WxLanguage getLanguage() {
        return WxPreconditions.checkNotNull(this.language);
    }

    @Override
    boolean isReady() {
        boolean canFetch = location != null &&
                           time != null &&
                           language != null &&
                           unit != null;

        //check and print warnings
        if (!canFetch) {
            // Lists each missing name, e.g. a null location and unit give "Location Unit ".
            String msg = "";
            if (location == null) {
                msg += "Location ";
            }
            if (time == null) {
                msg += "Time ";
            }
            if (language == null) {
                msg += "Language ";
            }
            if (unit == null) {
                msg += "Unit ";
            }
            ALog.w.tagMsg(this, "Missing a required parameters: ", msg);
        }

        return canFetch;
    }

    @Override
    public void stopAutoFetch() {
        super.stopAutoFetch();

        // Disposing ends the current subscription; clearing the reference makes a second stop a
        // no-op.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
    }

    @Override
    void onWxWorksInitialized() {
        // Assigned before the super call, so both are in place before any deferred fetch is
        // queued.
        networkService = wxWorks.getWeatherService();
        widgetsServiceInfoParams = wxWorks.getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS);

        super.onWxWorksInitialized();
    }
}
