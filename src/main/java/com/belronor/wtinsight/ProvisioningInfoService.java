/*
 * Retrofit interface whose single call sends GET /api/v1/features?key=<apiKey>&type=<featureType>
 * and emits the decoded ProvisioningInfo.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

interface ProvisioningInfoService {
    String TYPE_KEY_PARAM = "type";
    String API_KEY_PARAM = "key";

    @GET("/api/v1/features")
    Observable<ProvisioningInfo> getProvisioningInfo(@Query(API_KEY_PARAM) @NonNull String apiKey, @Query(TYPE_KEY_PARAM) @NonNull String featureType);
}
