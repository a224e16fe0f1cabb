/*
 * Converts unsuccessful Retrofit responses into errors on the stream. Successful ones pass through
 * unchanged. Callers attach ResponseError through compose on an Observable<Response<T>>.
 */
package com.belronor.wtinsight;

import android.accounts.NetworkErrorException;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import retrofit2.Response;

class Rx2Transform {
    static class ResponseError<T> implements ObservableTransformer<Response<T>, Response<T>> {
        ResponseError() {
        }

        /**
         * isSuccessful is true only for HTTP status codes 200 through 299. Any other response ends
         * the stream with the exception built below.
         */
        @NonNull
        public ObservableSource<Response<T>> apply(Observable<Response<T>> response) {
            // onErrorResumeNext with Observable.error re-emits an upstream error as it was,
            // before the status check.
            return response
                .onErrorResumeNext((Throwable t) -> Observable.error(t))
                .flatMap((singleResponse) -> singleResponse.isSuccessful() ? Observable
                    .just(singleResponse) : Observable
                        .error(convertToInternalExceptions(singleResponse)
                    ));
        }

        /**
         * A 404 response yields the message "http error 404". A null response yields "unexpected
         * network exception".
         */
        @NonNull
        private NetworkErrorException convertToInternalExceptions(Response singleResponse) {
            String msg = singleResponse != null ? "http error " + singleResponse
                .code() : "unexpected network exception";
            return new NetworkErrorException(msg);
        }
    }
}
