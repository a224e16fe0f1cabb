/*
 * Contract of a weather fetcher. Listeners get each completed fetch with data or a throwable.
 * fetch triggers one load, and start/stopAutoFetch control periodic loading. The most recent data
 * and its fetch time stay readable.
 */
package com.belronor.wtinsight;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

public interface WxFetcher<DataT extends BaseData>
{
	interface Listener<DataT extends BaseData>
	{
		void onFetchCompleted( @NonNull BaseWxFetcher<? extends BaseData> fetcher, @Nullable Object data, @Nullable Throwable t );
	}

	void addFetchListener( @NonNull Listener<? extends BaseData> l );

	void removeFetchListener( @NonNull Listener<? extends BaseData> l );

	long getDefaultAutoFetchIntervalMillis();

	boolean isAutoFetchEnabled();

	long getAutoFetchIntervalMillis();

	/**
	 * The interval must be zero or more. It is given in any TimeUnit, so callers need not convert
	 * it.
	 */
	void setAutoFetchInterval( @IntRange(from = 0) long interval, @NonNull TimeUnit timeUnit );

	void fetch();

	void startAutoFetch();

	void stopAutoFetch();

	@Nullable
	DataT getLastFetchedData();

	long getLastDataFetchTimeMillis();
}
