/*
 * Holds a day-parts forecast: metadata plus a list of six-hour WxDayPartForecast entries. It turns
 * them into WxWeatherSamples for the times in wxTime. For each requested instant, getForecast
 * picks the latest part whose fcstValid is not after it, and getSample maps that part's fields
 * onto a sample. setAuxData also interns the text fields of every part. All three classes here
 * write to a Parcel in a fixed field order, and each CREATOR reads them back in that same order.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Interval;

class WxDayPartsForecast
	extends BaseWeatherData
	implements Comparable<WxDayPartsForecast>, Parcelable
{
	private static final int PERIOD_HOURS = 6;
	/**
	 * Six hours is 21,600,000 ms, which fits in an int.
	 */
	private static final int PERIOD_MILLI = (int)TimeUnit.HOURS.toMillis(PERIOD_HOURS);

	private WxDayPartsForecastMetaData metadata;

	/**
	 * getForecast scans this list by position, so it relies on ascending fcstValid order.
	 */
	ArrayList<WxDayPartForecast> forecasts;

	private WxDayPartsForecast()
	{
		super();
	}

	/**
	 * The metadata is copied field by field. The list is new, but it holds the same part objects
	 * as the source.
	 */
	WxDayPartsForecast( WxDayPartsForecast wxDayPartsForecast )
	{
		this.metadata = new WxDayPartsForecastMetaData(wxDayPartsForecast.metadata);
		this.forecasts = new ArrayList<>(wxDayPartsForecast.forecasts);

		setAuxData(
			wxDayPartsForecast.wxTime,
			wxDayPartsForecast.wxLocation,
			wxDayPartsForecast.wxUnit,
			wxDayPartsForecast.wxLanguage,
			wxDayPartsForecast.debugURL);
	}

	/**
	 * The list must already be set, because every part in forecasts is shrunk after the base aux
	 * data is stored.
	 */
	@Override
	public void setAuxData( @NonNull WxTime time, @NonNull WxLocation location, @NonNull WxUnit unit, @NonNull WxLanguage language, @NonNull String debugUrl )
	{
		super.setAuxData(time, location, unit, language, debugUrl);

		for ( WxDayPartForecast forecast : forecasts )
		{
			forecast.shrink();
		}
	}

	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeParcelable(metadata, flags);

		// A null list is written as count 0, so reading it back gives an empty list, not null.
		final int count = forecasts == null ? 0 : forecasts.size();
		out.writeInt(count);
		for ( int i = 0; i < count; ++i )
			out.writeParcelable(forecasts.get(i), flags);
	}

	@Override
	protected void readFromParcel( Parcel in )
	{
		// Reads in the same order writeToParcel writes: metadata, count, then that many parts.
		metadata = in.readParcelable(WxDayPartsForecastMetaData.class.getClassLoader());

		final int count = in.readInt();
		forecasts = new ArrayList<>(count);
		for ( int i = 0; i < count; ++i )
			forecasts.add(in.readParcelable(WxDayPartForecast.class.getClassLoader()));
	}

	/**
	 * Walks back from the last part and returns the index of the first one whose fcstValid is at
	 * most milli. It returns -1 for an empty list or for a time before every part. With fcstValid
	 * values 100, 200 and 300: milli 250 gives 1, milli 400 gives 2, and milli 50 gives -1.
	 */
	private int getForecast( long milli )
	{
		if ( forecasts == null || forecasts.isEmpty() )
			return -1;
		int forecastIndex = forecasts.size() - 1;
		for ( ; forecastIndex >= 0; --forecastIndex )
		{
			if ( milli >= forecasts.get(forecastIndex).fcstValid )
				break;
		}
		return forecastIndex;
	}

	@Override
	public WxWeatherSample asSample()
	{
		// No single-sample view is offered. Callers should use asSamples.
		ALog.throwIt(this, new AbstractMethodError("asSample not implemented for WxDayPartsForecast"));
		return null;
	}

	/**
	 * Builds one entry per resolved time when wxTime represents an array, and one entry otherwise.
	 * getSample yields null where no part covers a time, and that null is added as is, so entries
	 * keep their place against the requested times.
	 */
	@NonNull
	@Override
	public WxWeatherSamples asSamples()
	{
		WxWeatherSamples weatherSamples = new WxWeatherSamples();
		if ( wxTime.representsArray() )
		{
			for( Long timeLong: wxTime.resolveToTimeList() )
			{
				int forecastIndex = getForecast(timeLong);
				weatherSamples.add(getSample(forecastIndex));
			}
		}
		else
		{
			long forecastTime = wxTime.resolveToMilli();
			int forecastIndex = getForecast(forecastTime);
			weatherSamples.add(getSample(forecastIndex));
		}
		weatherSamples.setAuxData(this.getClass().getSimpleName(),
			wxTime, wxLocation, wxUnit, wxLanguage, debugURL);
		return weatherSamples;
	}

	@Nullable
	private WxWeatherSample getSample( int forecastIndex )
	{
		WxWeatherSample sample = null;
		if (forecasts != null && forecastIndex >= 0 && forecastIndex < forecasts.size())
		{
			WxDayPartForecast forecast = forecasts.get(forecastIndex);
			sample = new WxWeatherSample();

			sample.validTimeLocal = forecast.fcstValidLocal;
			sample.periodMilli = PERIOD_MILLI;

			sample.setAuxData( wxTime, wxLocation, wxUnit, wxLanguage, debugURL, this );

			// A day part carries one temperature, so high, low, current and feels-like all start
			// from it.
			sample.highTemperature = sample.lowTemperature =
				sample.temperature = sample.feelsLikeTemperature = (float)forecast.temp;

			sample.windSpeed = (float)forecast.wspd;
			sample.windDirection = (float)forecast.wdir;
			// The cardinal direction is derived from both the degrees and the speed just set.
			sample.windDirectionCardinal =
				WxWindDirectionCardinal.fromDegrees(sample.windDirection.floatValue(), sample.windSpeed.floatValue());
			sample.windDirectionCardinalString = sample.windDirectionCardinal.name();

			sample.relativeHumidity = forecast.rh;
			sample.UVIndex = Float.NaN;
			sample.UVIndexString = "";

			sample.weatherPhrase = sample.weatherNarrative = forecast.phrase32Char;

			// pop is shown with one decimal, so 40 becomes "40.0".
			sample.precipPhrase =
				String.format(Locale.US, "%.1f", (float)forecast.pop);
			sample.precipAmount = Float.NaN;
			sample.snowAmount = Float.NaN;
			sample.precipHours = PERIOD_HOURS;

			sample.iconCode = -1;
			sample.day = sample.night = null;

			sample.visibility = Float.NaN;

			// Runs last, so getFeelsLike sees the fully filled-in sample and replaces the raw
			// temperature set above.
			sample.feelsLikeTemperature = WxWeatherSample.getFeelsLike(sample);
		}
		return sample;
	}

	@Override
	public int compareTo( @NonNull WxDayPartsForecast o )
	{
		return Long.compare(hashData(), o.hashData());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Response metadata. Its Parcel layout is the eight fields in declaration order.
	 */
	static class WxDayPartsForecastMetaData implements Parcelable
	{
		String language;

		@Expose
		@SerializedName("transaction_id")
		String transactionId;

		String version;

		double latitude;

		double longitude;

		String units;

		@Expose
		@SerializedName("expire_time_gmt")
		long expireTimeGmt;

		@Expose
		@SerializedName("status_code")
		int statusCode;

		WxDayPartsForecastMetaData()
		{

		}

		WxDayPartsForecastMetaData( WxDayPartsForecastMetaData m )
		{
			this.language = m.language;
			this.transactionId = m.transactionId;
			this.version = m.version;
			this.latitude = m.latitude;
			this.longitude = m.longitude;
			this.units = m.units;
			this.expireTimeGmt = m.expireTimeGmt;
			this.statusCode = m.statusCode;
		}

		@Override
		public void writeToParcel( Parcel out, int flags )
		{
			out.writeString(language);
			out.writeString(transactionId);
			out.writeString(version);
			out.writeDouble(latitude);
			out.writeDouble(longitude);
			out.writeString(units);
			out.writeLong(expireTimeGmt);
			out.writeInt(statusCode);
		}

		protected void readFromParcel( Parcel in )
		{
			language = in.readString();
			transactionId = in.readString();
			version = in.readString();
			latitude = in.readDouble();
			longitude = in.readDouble();
			units = in.readString();
			expireTimeGmt = in.readLong();
			statusCode = in.readInt();
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		/**
		 * Builds an empty instance, then fills it with readFromParcel.
		 */
		public static final Parcelable.Creator<WxDayPartsForecastMetaData> CREATOR =
			new Parcelable.Creator<WxDayPartsForecastMetaData>()
			{

				@Override
				public WxDayPartsForecastMetaData createFromParcel( Parcel source )
				{
					WxDayPartsForecastMetaData data = new WxDayPartsForecastMetaData();
					data.readFromParcel(source);
					return data;
				}

				@Override
				public WxDayPartsForecastMetaData[] newArray( int size )
				{
					return new WxDayPartsForecastMetaData[size];
				}
			};

		@Override
		public boolean equals( Object o )
		{
			if ( this == o ) return true;
			if ( !(o instanceof WxDayPartsForecastMetaData) ) return false;
			WxDayPartsForecastMetaData that = (WxDayPartsForecastMetaData)o;
			// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
			// matches how Double.hashCode inside Objects.hash behaves.
			return Double.compare(that.latitude, latitude) == 0 &&
				Double.compare(that.longitude, longitude) == 0 &&
				expireTimeGmt == that.expireTimeGmt &&
				statusCode == that.statusCode &&
				Objects.equals(language, that.language) &&
				Objects.equals(transactionId, that.transactionId) &&
				Objects.equals(version, that.version) &&
				Objects.equals(units, that.units);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(language, transactionId, version, latitude, longitude, units, expireTimeGmt, statusCode);
		}

		@NonNull
		@Override
		public String toString()
		{
			return "WxDayPartsForecastMetaData{" +
				"language='" + language + '\'' +
				", transactionId='" + transactionId + '\'' +
				", version='" + version + '\'' +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", units='" + units + '\'' +
				", expireTimeGmt=" + expireTimeGmt +
				", statusCode=" + statusCode +
				'}';
		}
	}

	/**
	 * A single six-hour part, starting at fcstValidLocal.
	 */
	static class WxDayPartForecast
		implements Parcelable
	{
		static final String PRECIP_TYPE_RAIN = "rain";
		static final String PRECIP_TYPE_SNOW = "snow";
		static final String PRECIP_TYPE_MIXED = "mixed";
		@Expose
		@SerializedName("expire_time_gmt")
		long expireTimeGmt;

		@Expose
		@SerializedName("fcst_valid")
		long fcstValid;

		@Expose
		@SerializedName("fcst_valid_local")
		DateTime fcstValidLocal;

		/**
		 * Local hours of day at which evening and overnight parts start. isEvening and isOvernight
		 * match fcstValidLocal against them.
		 */
		static final int DAY_PART_EVENING_VALID_HOUR_OF_DAY = 19;
		static final int DAY_PART_OVERNIGHT_VALID_HOUR_OF_DAY = 1;

		int num;
		int temp;
		int pop;

		@Expose
		@SerializedName("icon_extd")
		int iconExtd;

		@Expose
		@SerializedName("icon_code")
		int iconCode;

		String dow;

		@Expose
		@SerializedName("daypart_name")
		String daypartName;

		@Expose
		@SerializedName("phrase_12char")
		String phrase12Char;

		@Expose
		@SerializedName("phrase_22char")
		String phrase22Char;

		@Expose
		@SerializedName("phrase_32char")
		String phrase32Char;

		@Expose
		@SerializedName("precip_type")
		String precipType;

		int rh;
		int wspd;
		int wdir;
		int clds;

		/**
		 * Needs fcstValidLocal to be set.
		 */
		static boolean isOvernight( @NonNull WxDayPartForecast forecast )
		{
			return forecast.fcstValidLocal.getHourOfDay() == DAY_PART_OVERNIGHT_VALID_HOUR_OF_DAY;
		}

		static boolean isEvening( @NonNull WxDayPartForecast forecast )
		{
			return forecast.fcstValidLocal.getHourOfDay() == DAY_PART_EVENING_VALID_HOUR_OF_DAY;
		}

		/**
		 * Spans from the part's start to six hours later minus one second, in the start's zone. A
		 * 19:00 part runs to 00:59:59 the next day.
		 */
		Interval getTimeInterval()
		{
			return new Interval(
				fcstValidLocal.getMillis(),
				new DateTime(fcstValidLocal).plusHours(PERIOD_HOURS).minusSeconds(1).getMillis(),
				fcstValidLocal.getZone());
		}

		/**
		 * Replaces the part-name and three phrase strings with the values ObjUtils.intern returns.
		 * dow and precipType are left as they are.
		 */
		void shrink()
		{
			daypartName = ObjUtils.intern(daypartName);
			phrase12Char = ObjUtils.intern(phrase12Char);
			phrase22Char = ObjUtils.intern(phrase22Char);
			phrase32Char = ObjUtils.intern(phrase32Char);
		}

		@Override
		public void writeToParcel( Parcel out, int flags )
		{
			out.writeLong(expireTimeGmt);
			out.writeLong(fcstValid);
			// Joda DateTime is Serializable, so it goes through writeSerializable. The order of
			// all writes here must match readFromParcel.
			out.writeSerializable(fcstValidLocal);
			out.writeInt(num);
			out.writeInt(temp);
			out.writeInt(pop);
			out.writeInt(iconExtd);
			out.writeInt(iconCode);
			out.writeString(dow);
			out.writeString(daypartName);
			out.writeString(phrase12Char);
			out.writeString(phrase22Char);
			out.writeString(phrase32Char);
			out.writeString(precipType);
			out.writeInt(rh);
			out.writeInt(wspd);
			out.writeInt(wdir);
			out.writeInt(clds);
		}

		protected void readFromParcel( Parcel in )
		{
			expireTimeGmt = in.readLong();
			fcstValid = in.readLong();
			// The cast relies on the slot holding the DateTime that writeToParcel wrote.
			fcstValidLocal = (DateTime)in.readSerializable();
			num = in.readInt();
			temp = in.readInt();
			pop = in.readInt();
			iconExtd = in.readInt();
			iconCode = in.readInt();
			dow = in.readString();
			daypartName = in.readString();
			phrase12Char = in.readString();
			phrase22Char = in.readString();
			phrase32Char = in.readString();
			precipType = in.readString();
			rh = in.readInt();
			wspd = in.readInt();
			wdir = in.readInt();
			clds = in.readInt();
		}

		@Override
		public boolean equals( Object o )
		{
			if ( this == o ) return true;
			if ( !(o instanceof WxDayPartForecast) ) return false;
			WxDayPartForecast that = (WxDayPartForecast)o;
			// Compares all eighteen fields, the same set that hashCode hashes.
			return expireTimeGmt == that.expireTimeGmt &&
				fcstValid == that.fcstValid &&
				num == that.num &&
				temp == that.temp &&
				pop == that.pop &&
				iconExtd == that.iconExtd &&
				iconCode == that.iconCode &&
				rh == that.rh &&
				wspd == that.wspd &&
				wdir == that.wdir &&
				clds == that.clds &&
				Objects.equals(fcstValidLocal, that.fcstValidLocal) &&
				Objects.equals(dow, that.dow) &&
				Objects.equals(daypartName, that.daypartName) &&
				Objects.equals(phrase12Char, that.phrase12Char) &&
				Objects.equals(phrase22Char, that.phrase22Char) &&
				Objects.equals(phrase32Char, that.phrase32Char) &&
				Objects.equals(precipType, that.precipType);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(
				expireTimeGmt, fcstValid, fcstValidLocal, num, temp, pop, iconExtd, iconCode, dow, daypartName,
				phrase12Char, phrase22Char, phrase32Char, precipType, rh, wspd, wdir, clds);
		}

		@NonNull
		@Override
		public String toString()
		{
			return "WxDayPartForecast{" +
				", expireTimeGmt=" + expireTimeGmt +
				", fcstValid=" + fcstValid +
				", fcstValidLocal=" + fcstValidLocal +
				", num=" + num +
				", temp=" + temp +
				", pop=" + pop +
				", iconExtd=" + iconExtd +
				", iconCode=" + iconCode +
				", dow='" + dow + '\'' +
				", daypartName='" + daypartName + '\'' +
				", phrase12Char='" + phrase12Char + '\'' +
				", phrase22Char='" + phrase22Char + '\'' +
				", phrase32Char='" + phrase32Char + '\'' +
				", precipType='" + precipType + '\'' +
				", rh=" + rh +
				", wspd=" + wspd +
				", wdir=" + wdir +
				", clds=" + clds +
				'}';
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		public static final Parcelable.Creator<WxDayPartForecast> CREATOR =
			new Parcelable.Creator<WxDayPartForecast>()
			{

				@Override
				public WxDayPartForecast createFromParcel( Parcel source )
				{
					// Uses the implicit no-argument constructor, then reads the fields in order.
					WxDayPartForecast forecast = new WxDayPartForecast();
					forecast.readFromParcel(source);
					return forecast;
				}

				@Override
				public WxDayPartForecast[] newArray( int size )
				{
					return new WxDayPartForecast[size];
				}
			};
	}

	public static final Parcelable.Creator<WxDayPartsForecast> CREATOR =
		new Parcelable.Creator<WxDayPartsForecast>()
		{

			@Override
			public WxDayPartsForecast createFromParcel( Parcel source )
			{
				// Uses the private empty constructor, then reads the metadata and the parts.
				WxDayPartsForecast forecast = new WxDayPartsForecast();
				forecast.readFromParcel(source);
				return forecast;
			}

			@Override
			public WxDayPartsForecast[] newArray( int size )
			{
				return new WxDayPartsForecast[size];
			}
		};
}
