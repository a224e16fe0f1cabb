/*
 * Fetches the day-parts forecast for the fetcher's current location, unit and language, then hands
 * it to onFetchCompleted. doFetch returns early, logging a warning for a missing service, unless
 * isReady passes, a network service is present and widget service params are set. The service key
 * comes from those params. The request's result is observed on the Android main thread, where aux
 * data is attached before completion is reported. Cached results are parcelled through the nested
 * DataSerializerImpl.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Locale;

class WxDayPartsFetcher extends BaseWxWeatherBasedFetcher<WxDayPartsForecast>
{
	WxDayPartsFetcher()
	{
		super(true);

		// The default time window is set here, so a fetcher built with no arguments already has a
		// time for getTime() when a result arrives.
		setTime(WxTime.comingDays(11));
	}

	WxDayPartsFetcher( @NonNull State<WxDayPartsForecast> state )
	{
		super(state);
	}

	@Override
	void doFetch()
	{
		if ( !isReady() )
			return;
		if ( networkService == null )
		{
			ALog.w.tagFmt(this, "dayPart fetch requires network service");
			return;
		}
		// Read once into a local, so the null check and the later key lookup both use the same
		// object.
		ServiceInfoParams widgetsServiceInfoParams = this.widgetsServiceInfoParams;
		if ( widgetsServiceInfoParams == null )
		{
			ALog.w.tagMsg(this, "dayPart fetch requires widget service");
			return;
		}

		final String sunAPIKey = widgetsServiceInfoParams.getSunAPIKey();

		final WxLocation location = getLocation();
		final WxUnit unit = getUnit();
		final WxLanguage language = getLanguage();
		// The subscription is kept in loadDisposable. Success and failure both end in
		// onFetchCompleted, with the unused argument passed as null.
		loadDisposable = networkService
			.getDayPartsObservable(
				getLLStr(location.getLatitude()),
				getLLStr(location.getLongitude()),
				sunAPIKey,
				language.apiValue(),
				unit.id
			)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				wxDayPartsForecast ->
				{
					ALog.d.tagFmt(this, "Successfully fetcher data; wxDayPartsForecast = %s", wxDayPartsForecast);
					// Aux data is set before completion is reported, so listeners see a forecast
					// that already carries its time, location, unit and language. The debug URL is
					// empty.
					wxDayPartsForecast.setAuxData(getTime(), location, unit, language, "");
					onFetchCompleted(wxDayPartsForecast, null);
				},
				t ->
				{
					ALog.e.tagMsg(this, "Failed to fetcher day parts forecast ", t);
					onFetchCompleted(null, t);
				}
			);
	}

	@Override
	@NonNull
	public Observable<? extends BaseWeatherData> getFetchObservable()
	{
		// This fetcher loads only through doFetch and has no observable to return.
		throw new UnsupportedOperationException();
	}

	@Override
	DataSerializer<WxDayPartsForecast> createDataSerializer()
	{
		return new DataSerializerImpl();
	}

	@Override
	public long getDefaultAutoFetchIntervalMillis()
	{
		return WxServiceUtils.DayPartsRefreshInterval;
	}

	/**
	 * Formats a coordinate to four decimals, so 12.34567 becomes "12.3457".
	 */
	private static String getLLStr( double lat )
	{
		// Locale.US keeps a dot as the decimal separator
		return String.format(Locale.US, "%.4f", lat);
	}

	/**
	 * Stores the forecast as a nested Parcelable. The serializer has no state of its own, so its
	 * own writeToParcel writes nothing and CREATOR just builds a new instance.
	 */
	private static class DataSerializerImpl implements DataSerializer<WxDayPartsForecast>
	{
		private DataSerializerImpl()
		{

		}

		@Override
		public void writeToParcel( Parcel out, WxDayPartsForecast data, int flags )
		{
			out.writeParcelable(data, flags);
		}

		@Override
		public WxDayPartsForecast readFromParcel( Parcel in )
		{
			return in.readParcelable(WxDayPartsForecast.class.getClassLoader());
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel( Parcel dest, int flags )
		{

		}

		public static final Parcelable.Creator<DataSerializerImpl> CREATOR =
			new Parcelable.Creator<DataSerializerImpl>()
			{

				@Override
				public DataSerializerImpl createFromParcel( Parcel source )
				{
					return new DataSerializerImpl();
				}

				@Override
				public DataSerializerImpl[] newArray( int size )
				{
					return new DataSerializerImpl[size];
				}
			};
	}
}
