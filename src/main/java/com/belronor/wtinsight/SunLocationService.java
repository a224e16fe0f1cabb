/*
 * Retrofit interface for two location lookups, each a GET with format=json fixed in the path,
 * returning RxJava Observables. A free-text search yields an array of SunLocation, while a point
 * lookup by geocode, postal key or airport code yields the single-location wrapper. The string
 * constants supply the query parameter names, and Retrofit leaves out any @Query argument passed
 * as null, so the nullable filters can simply be skipped.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Observable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import retrofit2.http.GET;
import retrofit2.http.Query;

interface SunLocationService {
	String QUERY_PARAM = "query";
	String LOCATION_TYPE_PARAM = "locationType";
	String API_KEY_PARAM = "apiKey";
	String COUNTRY_CODE_PARAM = "countryCode";
	String ADMIN_DISTRICT_CODE_PARAM = "adminDistrictCode";
	String LANGUAGE_PARAM = "language";
	String GEO_CODE_PARAM = "geocode";
	String POSTAL_KEY_PARAM = "postalKey";
	String IATA_CODE_PARAM = "iataCode";
	String ICAO_CODE_PARAM = "icaoCode";

	/**
	 * SOURCE retention drops this annotation after compilation, so it only marks intent and lists
	 * no allowed values; LOCATION_TYPE_CITY is the one value defined here.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@interface LocationType {
	}

	String LOCATION_TYPE_CITY = "city";

	/**
	 * Results come back as SunLocation[], the target type of SunLocationJsonDeserializer.
	 */
	@GET("/v3/location/search?format=json")
	Observable<SunLocation[]> searchLocationQuery(
			@Query(API_KEY_PARAM) @NonNull String apiKey,
			@Query(LANGUAGE_PARAM) @NonNull String language,
			@Query(QUERY_PARAM) @NonNull String query,
			@Query(ADMIN_DISTRICT_CODE_PARAM) @Nullable String adminDistrictCode,
			@Query(COUNTRY_CODE_PARAM) @Nullable String countryCode,
			@Query(LOCATION_TYPE_PARAM) @Nullable @LocationType String locationType);

	/**
	 * All four lookup keys are nullable, and a null key leaves its parameter out of the request.
	 */
	@GET("/v3/location/point?format=json")
	Observable<SunLocation.SunLocationV3> searchLocationPoint(@Query(API_KEY_PARAM) @NonNull String apiKey,
															  @Query(LANGUAGE_PARAM) @NonNull String language,
															  @Query(GEO_CODE_PARAM) @Nullable String geocode,
															  @Query(POSTAL_KEY_PARAM) @Nullable String postalKey,
															  @Query(IATA_CODE_PARAM) @Nullable String iataCode,
															  @Query(ICAO_CODE_PARAM) @Nullable String icaoCode);

}
