/*
 * Declares the weather HTTP API for Retrofit, which builds the implementation from these
 * annotations. Each method maps to one GET endpoint resolved against the Retrofit instance's base
 * URL and returns an RxJava Observable of the parsed response body. v3 endpoints locate data by a
 * geocode query or an alert id; v1 endpoints put latitude and longitude into the URL path. The
 * constants keep query parameter names shared across methods.
 */
package com.belronor.wtinsight;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface WeatherNetworkService {

    // query parameters names
    String API_KEY_PARAM = "apiKey";
    String LANGUAGE_PARAM = "language";
    String UNITS_PARAM = "units";
    String FORMAT_PARAM = "format";
    String GEOCODE_QUERY_PARAM = "geocode";
    String ALERTID_PARAM = "alertId";
    /**
     * Sent only by the custom forecast variants.
     */
    String CLIENT_ID = "clientId";
    /**
     * START_DAY and START_MONTH are used only by the almanac request.
     */
    String START_DAY = "startDay";
    String START_MONTH = "startMonth";

    /**
     * Retrofit leaves out any query parameter passed as null, so optional values can be omitted by
     * passing null.
     */
    @GET("v3/wx/conditions/historical/hourly/1day")
    Observable<WxHourlyHistorical> getHourly1DayHistoricalObserable(
            @Query(GEOCODE_QUERY_PARAM) String geocode,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units,
            @Query(FORMAT_PARAM) String format
    );

    @GET("v3/wx/forecast/hourly/2day")
    Observable<WxHourlyForecast> getHourly2DayForecastStdObserable(
            @Query(GEOCODE_QUERY_PARAM) String geocode,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units,
            @Query(FORMAT_PARAM) String format
    );

    /**
     * Same parameters as the standard 2-day request plus clientId.
     */
    @GET("v3/wx/forecast/hourly/2day/custom")
    Observable<WxHourlyForecast> getHourly2DayForecastCustomObserable(
            @Query(GEOCODE_QUERY_PARAM) String geocode,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units,
            @Query(FORMAT_PARAM) String format,
            @Query(CLIENT_ID) String clientId
    );

    @GET("v3/wx/forecast/hourly/15day")
    Observable<WxHourlyForecast> getHourly15DayForecastObserable(
            @Query(GEOCODE_QUERY_PARAM) String geocode,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units,
            @Query(FORMAT_PARAM) String format
    );

    @GET("v3/wx/forecast/daily/10day")
    Observable<WxDailyForecast> getDailyForecastStdObserable(
            @Query(GEOCODE_QUERY_PARAM) String geocode,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units,
            @Query(FORMAT_PARAM) String format
    );

    @GET("v3/wx/forecast/daily/10day/custom")
    Observable<WxDailyForecast> getDailyForecastCustomObserable(
            @Query(GEOCODE_QUERY_PARAM) String geocode,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units,
            @Query(FORMAT_PARAM) String format,
            @Query(CLIENT_ID) String clientId
    );

    @GET("v3/wx/observations/current")
    Observable<WxCurrentConditions> getCurrentConditionsObservable(
            @Query(GEOCODE_QUERY_PARAM) String geocode,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units,
            @Query(FORMAT_PARAM) String format
    );

    /**
     * Unlike most v3 calls, alert headlines take no units parameter.
     */
    @GET("v3/alerts/headlines")
    Observable<WxAlertHeadlines> getAlertHeadlinesObservable(
            @Query(GEOCODE_QUERY_PARAM) String geocode,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(FORMAT_PARAM) String format
    );

    /**
     * Locates the alert by alertId instead of a geocode.
     */
    @GET("v3/alerts/detail")
    Observable<WxAlertDetail> getAlertDetailObservable(
            @Query(ALERTID_PARAM) String alertID,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(FORMAT_PARAM) String format
    );

    /**
     * Takes no language. The boxed Integer start values allow null, which leaves them out of the
     * query.
     */
    @GET("v3/wx/almanac/daily/30day")
    Observable<WxAlmanacDaily> getAlmanacDailyObserable(
            @Query(GEOCODE_QUERY_PARAM) String geocode,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(UNITS_PARAM) String units,
            @Query(FORMAT_PARAM) String format,
            @Query(START_DAY) Integer startDay,
            @Query(START_MONTH) Integer startMonth
    );

    /**
     * Latitude and longitude fill the path segments and must not be null, because Retrofit rejects
     * null path values. These v1 calls send no format parameter.
     */
    @GET("v1/geocode/{lat}/{lng}/forecast/wwir.json")
    Observable<WxRain> getRainObservable(
            @Path("lat") String lat,
            @Path("lng") String lng,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units
    );

    @GET("v1/geocode/{lat}/{lng}/forecast/intraday/10day.json")
    Observable<WxDayPartsForecast> getDayPartsObservable(
            @Path("lat") String lat,
            @Path("lng") String lng,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units
    );

    @GET("v1/geocode/{lat}/{lng}/forecast/nowcast.json")
    Observable<WxNowcast> getNowcastObservable(
            @Path("lat") String lat,
            @Path("lng") String lng,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units
    );

    @GET("v1/geocode/{lat}/{lng}/forecast/precipitation.json")
    Observable<WxPrecipitation> getPrecipitationObservable(
            @Path("lat") String lat,
            @Path("lng") String lng,
            @Query(API_KEY_PARAM) String apiKey,
            @Query(LANGUAGE_PARAM) String language,
            @Query(UNITS_PARAM) String units
    );
}
