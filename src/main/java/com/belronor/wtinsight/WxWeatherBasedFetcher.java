/*
 * Contract for fetchers that, besides a location, carry optional unit, language and time settings
 * and expose an Rx stream of weather data.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Observable;

public interface WxWeatherBasedFetcher<DataT extends BaseData> extends WxLocationBasedFetcher<DataT> {

    @Nullable WxUnit getUnit();
    @Nullable WxLanguage getLanguage();
    @Nullable WxTime getTime();

    @NonNull
    Observable<? extends BaseWeatherData> getFetchObservable();

    /**
     * Setters return the fetcher, so calls can be chained.
     */
    WxWeatherBasedFetcher<DataT> setUnit(@NonNull WxUnit unit);
    WxWeatherBasedFetcher<DataT> setLanguage(@NonNull WxLanguage language);
    WxWeatherBasedFetcher<DataT> setTime(@NonNull WxTime time);
}
