/*
 * Holds one weather sample for an hour, half day or day: nullable readings, text phrases, sun and
 * moon times, and optional nested day and night samples. Equality, ordering and hashCode all
 * derive from hashData, which folds the inherited hash with the sample's own readings, phrases and
 * times. writeToParcel and the private Parcel constructor must handle fields in exactly the same
 * order. Static helpers convert units between Imperial and the non-Imperial unit, derive
 * feels-like values, test numbers for null or NaN and shorten long weather phrases.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

public class WxWeatherSample extends BaseWeatherData implements Comparable<WxWeatherSample>, Parcelable {

  /**
   * Must be non-null: the validity window, day-of-year and weekday helpers all dereference it.
   */
  public DateTime validTimeLocal;                // Local date/time of forecast

  @Nullable
  public Number temperature;            // Air temperature reported at the weather station
  @Nullable
  public Number feelsLikeTemperature;   // The composite human perception of hot or cold based on the temperature and other factors (Wind Speed,relative humidity, etc.)
  @Nullable
  public Number highTemperature;        // The high air temperature forecast.
  @Nullable
  public Number lowTemperature;         // The low air temperature forecast.
  @Nullable
  public Number windSpeed;              // Intensity of wind

  @Nullable
  public Number windDirection;          // Wind direction
  /**
   * Must be non-null before parcelling, because writeToParcel calls name() on it.
   */
  public WxWindDirectionCardinal windDirectionCardinal; // Wind direction as cardinal point (like N, NNE, NE)
  public String windDirectionCardinalString;
  @Nullable
  public Number relativeHumidity;       // Relative humidity
  @Nullable
  public Number dewpoint;               // dew point temperature

  @Nullable
  public Number UVIndex;                // UV index
  public String UVIndexString;       // UV Index description text
  public String weatherPhrase;       // Text weather phrase, like "Mainly Cloudy"
  public String weatherNarrative;    // Longer full day forecast
  public String precipPhrase;        // Long precipitation phrase
  public int iconCode;                    // Weather icon index
  @Nullable
  public DateTime sunrise;               // Time of sunrise
  @Nullable
  public DateTime sunset;                // Time of sunset
  @Nullable
  public DateTime moonrise;              // Time of moonrise
  @Nullable
  public DateTime moonset;               // Time of moonset
  public WxLunarPhase lunarPhase;        // Lunar phase enum
  public String lunarPhaseString;    // Lunar phase phrase

  /**
   * Nested samples are hashed and parcelled recursively, so deep nesting multiplies the cost of
   * both.
   */
  public WxWeatherSample day;   // Day part forecast
  public WxWeatherSample night; // Night part forecast

  public String precipType;   // Type of precipitation, "precip", "rain", "snow"
  @Nullable
  public Number precipAmount;          // Precip depth from AccumulationData
  @Nullable
  public Number snowAmount;            // Snow amount from AccumulationData
  public int precipHours;     // Hours of precip in accumulation period
  @Nullable
  public Number visibility;            // Visibility

  /**
   * Hour, half-day and day lengths take dedicated branches in the validity methods. Any other
   * value is used as an epoch-aligned bucket size, and zero makes them throw ArithmeticException.
   */
  public int periodMilli; // How long after the valid time is the forecast good for

  public WxWeatherSample() {
    super();
  }

  /**
   * Hourly samples floor to the hour in the valid time's own zone. Daily and half-daily samples
   * both start at midnight in the location's zone, so getLocation() must be set for them. Other
   * periods floor to a multiple of periodMilli since the epoch: with a 3 h period of 10,800,000
   * ms, a time of 10,900,000 ms begins at 10,800,000.
   */
  public long beginValidMillis() { // Time when this piece of forecast is starting in effect
    if (periodMilli == PERIOD_HOUR)
      return validTimeLocal.hourOfDay().roundFloorCopy().getMillis();
    else if (periodMilli == PERIOD_DAY || periodMilli == PERIOD_HALFDAY)
      return validTimeLocal.withZone(getLocation().getZone()).withTimeAtStartOfDay().getMillis();
    else
      return (validTimeLocal.getMillis() / periodMilli) * periodMilli;
  }

  /**
   * Each branch returns one second before the next window starts. A 10:00 hourly sample ends at
   * 10:59:59. Half-day samples, like daily ones, run until 23:59:59 local time.
   */
  public long endValidMillis() {
    if (periodMilli == PERIOD_HOUR) // Ending time is one second before the beginning of the next hour
      return beginValidMillis() + periodMilli - 1000L;

    if (periodMilli == PERIOD_DAY || periodMilli == PERIOD_HALFDAY)
      return validTimeLocal.withZone(getLocation().getZone()).plusDays(1).withTimeAtStartOfDay().getMillis() - 1000L;

    return (validTimeLocal.getMillis() / periodMilli) * periodMilli + periodMilli - 1000L;
  }

  int getDayOfYear() {
    return validTimeLocal.getDayOfYear();
  }

  /**
   * True only when the inherited dataClass equals the simple name of WxDailyForecast.
   */
  boolean isDayPeriod() {
    return WxDailyForecast.class.getSimpleName().equals(dataClass);
  }

  /**
   * Orders by hash value, not by time. Two different samples whose hashes collide compare as 0 and
   * are therefore also equal.
   */
  @Override
  public int compareTo(@NonNull WxWeatherSample that) {
    return Long.compare(this.hashData(), that.hashData());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof WxWeatherSample))
      return false;
    WxWeatherSample that = (WxWeatherSample) obj;
    return this.compareTo(that) == 0;
  }

  @Override
  public int hashCode() {
    // Keeps the low 32 bits of hashData, so samples that are equal by hashData also share a
    // hashCode.
    return (int) hashData();
  }

  @Override
  public long hashData() {
    // Multiplying by 11 before adding mixes the inherited hash into the field hash, so base
    // metadata also affects equality.
    return super.hashData() * 11 + ObjUtils.hashLong(validTimeLocal, temperature,  feelsLikeTemperature, highTemperature, lowTemperature, windSpeed,
            windDirection, windDirectionCardinal, windDirectionCardinalString, relativeHumidity, dewpoint,
            UVIndex, UVIndexString, weatherPhrase, weatherNarrative, precipPhrase, iconCode, sunrise, sunset,
            moonrise, moonset, lunarPhase, lunarPhaseString, day, night, precipAmount, snowAmount, precipHours, visibility, periodMilli);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeValue(validTimeLocal);
    dest.writeValue(temperature);
    dest.writeValue(feelsLikeTemperature);
    dest.writeValue(highTemperature);
    dest.writeValue(lowTemperature);
    dest.writeValue(windSpeed);
    dest.writeValue(windDirection);
    // Written by name and read back with valueOf, so renaming a constant breaks previously written
    // parcels.
    dest.writeString(windDirectionCardinal.name());
    dest.writeString(windDirectionCardinalString);
    dest.writeValue(relativeHumidity);
    dest.writeValue(dewpoint);
    dest.writeValue(UVIndex);
    dest.writeString(UVIndexString);
    dest.writeString(weatherPhrase);
    dest.writeString(weatherNarrative);
    dest.writeString(precipPhrase);
    dest.writeInt(iconCode);
    dest.writeValue(sunrise);
    dest.writeValue(sunset);
    dest.writeValue(moonrise);
    dest.writeValue(moonset);
    // Read back as a string through WxLunarPhase.fromName, so this writer and that reader must
    // stay paired.
    WxServiceUtils.writeValue(dest, lunarPhase);
    dest.writeString(lunarPhaseString);
    dest.writeValue(day); // Recursive reference from entity WxWeatherSample to itself
    dest.writeValue(night);
    dest.writeValue(precipAmount);
    dest.writeValue(snowAmount);
    dest.writeInt(precipHours);
    dest.writeValue(visibility);
    dest.writeInt(periodMilli);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Reads fields in the same order writeToParcel wrote them; any mismatch shifts every later
   * field. valueOf throws if the stored cardinal name is not a constant.
   */
  private WxWeatherSample(Parcel in) {
    super();
    super.readFromParcel(in);
    validTimeLocal = (DateTime) in.readValue(DateTime.class.getClassLoader());
    temperature = (Number) in.readValue(Number.class.getClassLoader());
    feelsLikeTemperature = (Number) in.readValue(Number.class.getClassLoader());
    highTemperature = (Number) in.readValue(Number.class.getClassLoader());
    lowTemperature = (Number) in.readValue(Number.class.getClassLoader());
    windSpeed = (Number) in.readValue(Number.class.getClassLoader());
    windDirection = (Number) in.readValue(Number.class.getClassLoader());
    windDirectionCardinal = WxWindDirectionCardinal.valueOf(in.readString());
    windDirectionCardinalString = in.readString();
    relativeHumidity = (Number) in.readValue(Number.class.getClassLoader());
    dewpoint = (Number) in.readValue(Number.class.getClassLoader());
    UVIndex = (Number) in.readValue(Number.class.getClassLoader());
    UVIndexString = in.readString();
    weatherPhrase = in.readString();
    weatherNarrative = in.readString();
    precipPhrase = in.readString();
    iconCode = in.readInt();
    sunrise = (DateTime) in.readValue(DateTime.class.getClassLoader());
    sunset = (DateTime) in.readValue(DateTime.class.getClassLoader());
    moonrise = (DateTime) in.readValue(DateTime.class.getClassLoader());
    moonset = (DateTime) in.readValue(DateTime.class.getClassLoader());
    lunarPhase = WxLunarPhase.fromName(in.readString());
    lunarPhaseString = in.readString();
    day = (WxWeatherSample) in.readValue(WxWeatherSample.class.getClassLoader());
    night = (WxWeatherSample) in.readValue(WxWeatherSample.class.getClassLoader());
    precipAmount = (Number) in.readValue(Number.class.getClassLoader());
    snowAmount = (Number) in.readValue(Number.class.getClassLoader());
    precipHours = in.readInt();
    visibility = (Number) in.readValue(Number.class.getClassLoader());
    periodMilli = in.readInt();
  }

  /**
   * Parcel.readValue also uses this to rebuild the nested day and night samples, and
   * WxWeatherSamples uses it for its typed list.
   */
  public static final Creator<WxWeatherSample> CREATOR = new Creator<WxWeatherSample>() {
    @Override
    public WxWeatherSample createFromParcel(Parcel source) {
      return new WxWeatherSample(source);
    }

    @Override
    public WxWeatherSample[] newArray(int size) {
      return new WxWeatherSample[size];
    }
  };

  static final Map<WxUnit, WeatherRules.SinglePlural> TEMPERATURE_UNIT_NAMES = new HashMap<>();
  static final Map<WxUnit, WeatherRules.SinglePlural> SPEED_UNIT_NAMES = new HashMap<>();
  static final Map<WxUnit, WeatherRules.SinglePlural> DISTANCE_UNIT_NAMES = new HashMap<>();
  static final Map<WxUnit, WeatherRules.SinglePlural> RAIN_UNIT_NAMES = new HashMap<>();
  static final Map<WxUnit, WeatherRules.SinglePlural> SNOW_UNIT_NAMES = new HashMap<>();

  public static final String PRECIPTYPE_PRECIP = "precip";
  public static final String PRECIPTYPE_RAIN = "rain";
  public static final String PRECIPTYPE_SNOW = "snow";

  /**
   * Lengths in milliseconds: 86,400,000, 43,200,000 and 3,600,000, all within int range.
   */
  private static final int PERIOD_DAY = 24 * 60 * 60000;
  private static final int PERIOD_HALFDAY = 12 * 60 * 60000;
  private static final int PERIOD_HOUR = 60 * 60000;

  /**
   * Uses the heat index of the high when that high is at least 80 °F, and otherwise the wind chill
   * of the low. Either way the result is in the sample's own unit, or NaN when neither temperature
   * is usable. For example, a 30 °C high is 86 °F, so heatIndex(30, day) is chosen.
   * relativeHumidity must be non-null on the heat-index path, and windSpeed on the wind-chill
   * path.
   */
  static float getFeelsLike(WxWeatherSample day) { // Returns heat index or wind chill in the unit of the sample
    if (isNumber(day.highTemperature)) {
      if (toFahrenheit(day.highTemperature.floatValue(), day) >= 80f)
        return heatIndex(day.highTemperature.floatValue(), day);
      else if (isNumber(day.lowTemperature))
        return windchill(day.lowTemperature.floatValue(), day);
      else
        return Float.NaN;
    } else if (isNumber(day.lowTemperature))
      return windchill(day.lowTemperature.floatValue(), day);
    else
      return Float.NaN;
  }

  /**
   * Works in Fahrenheit. It first takes a simple average-based estimate and only switches to the
   * full regression when that estimate reaches 80. For 90 °F at 50 % humidity, the estimate is
   * (0.5·(90+61+26.4+4.7)+90)/2 ≈ 90.5, so the regression result is used.
   */
  static float heatIndex(float temperature, WxWeatherSample day) { // temperature and result are in the same unit as day parameter
    float result;
    WxUnit destUnit = day.getUnit();
    WxUnit sourceUnit = WxUnit.Imperial; // This computations is valid only for Imperial units
    // Converts from the sample's unit to Fahrenheit.
    double tf = convertTemperature(temperature, destUnit, sourceUnit);
    double rh = day.relativeHumidity.floatValue();
    double simple = (0.5 * (tf + 61.0 + ((tf - 68.0) * 1.2) + (rh * 0.094)) + tf) / 2.0;
    result = (float) simple;
    if (simple >= 80) {
      result = (float) (-42.379 + 2.04901523 * tf + 10.14333127 *
              rh + -0.22475541 * tf * rh + -0.00683783 * tf * tf +
              -0.05481717 * rh * rh + 0.00122874 * tf * tf * rh + tf *
              0.00085282 * rh * rh + tf * tf * -0.00000199 * rh * rh);
    }
    // Converts back from Fahrenheit to the sample's wxUnit.
    result = convertTemperature(result, sourceUnit, day.wxUnit);
    return result;
  }

  /**
   * No conversion is done: the Imperial formula expects °F and mph, the other expects °C and km/h.
   * For 0 °C at 20 km/h: 20^0.16 ≈ 1.615, giving 13.12 − 11.37·1.615 ≈ −5.2 °C.
   */
  static float windchill(float temperature, WxWeatherSample day) { // temperature and result are in the same unit as day parameter
    if (day.getUnit() == WxUnit.Imperial)
      return (float) (35.74 + 0.6215 * temperature - 35.75 * Math.pow(day.windSpeed.floatValue(), 0.16) + 0.4275 * temperature * Math.pow(day.windSpeed.floatValue(), 0.16));
    else
      return (float) (13.12 + 0.6215 * temperature - 11.37 * Math.pow(day.windSpeed.floatValue(), 0.16) + 0.3965 * temperature * Math.pow(day.windSpeed.floatValue(), 0.16));
  }

  /**
   * Any destination other than Imperial is treated as Celsius. The speed, distance, rain and snow
   * converters below follow the same rule, with km/h, km, mm and cm as the non-Imperial units.
   */
  static float convertTemperature(float temperature, WxUnit sourceUnit, WxUnit destUnit) {
    if (sourceUnit == destUnit)
      return temperature;
    else
      return destUnit == WxUnit.Imperial ? toFahrenheit(temperature) : toCelsius(temperature);
  }

  /**
   * Converts from the sample's own unit, unlike the single-argument toFahrenheit, which always
   * assumes Celsius input.
   */
  static float toFahrenheit(float temperature, WxWeatherSample day) {
    return convertTemperature(temperature, day.getUnit(), WxUnit.Imperial);
  }

  static float convertSpeed(float speed, WxUnit sourceUnit, WxUnit destUnit) {
    if (sourceUnit == destUnit)
      return speed;
    else
      return destUnit == WxUnit.Imperial ? toMPH(speed) : toKPH(speed);
  }

  static float toMPH(float speed, WxWeatherSample day) {
    return convertSpeed(speed, day.getUnit(), WxUnit.Imperial);
  }

  static float converDistance(float distance, WxUnit sourceUnit, WxUnit destUnit) {
    if (sourceUnit == destUnit)
      return distance;
    else
      return destUnit == WxUnit.Imperial ? toMiles(distance) : toKm(distance);
  }

  static float toMiles(float distance, WxWeatherSample day) {
    return converDistance(distance, day.getUnit(), WxUnit.Imperial);
  }

  static float convertRainDepth(float depth, WxUnit sourceUnit, WxUnit destUnit) {
    if (sourceUnit == destUnit)
      return depth;
    else
      return destUnit == WxUnit.Imperial ? toInchesRain(depth) : toMM(depth);
  }

  static float toInchesRain(float distance, WxWeatherSample day) {
    return convertRainDepth(distance, day.getUnit(), WxUnit.Imperial);
  }

  static float convertSnowDepth(float depth, WxUnit sourceUnit, WxUnit destUnit) {
    if (sourceUnit == destUnit)
      return depth;
    else
      return destUnit == WxUnit.Imperial ? toInchesSnow(depth) : toCM(depth);
  }

  static float toInchesSnow(float distance, WxWeatherSample day) {
    return convertSnowDepth(distance, day.getUnit(), WxUnit.Imperial);
  }

  static String dayOfWeek(WxWeatherSample day) {
    long millis = day.validTimeLocal.getMillis();
    // Full weekday name in the sample's language, evaluated in the valid time's own zone rather
    // than the device default. Any periods in the name are stripped.
    SimpleDateFormat simpleDate = new SimpleDateFormat("EEEE", day.getLanguage().locale());
    simpleDate.setTimeZone(day.validTimeLocal.getZone().toTimeZone());
    return simpleDate.format(millis).replaceAll("\\.", "");
  }

  /**
   * True only if every argument is non-null and not NaN; with no arguments it returns true.
   */
  static boolean isNumber(Number... items) {
    for (Number item : items)
      if (Objects.isNull(item) || Float.isNaN(item.floatValue()))
        return false;
    return true;
  }

  /**
   * Like isNumber, but also rejects exact zero.
   */
  static boolean notZero(Number... items) {
    for (Number item : items)
      if (Objects.isNull(item) || Float.isNaN(item.floatValue()) || item.floatValue() == 0)
        return false;
    return true;
  }

  /**
   * Returns the first non-NaN argument, or NaN when all are NaN or none are given.
   */
  static float notNaN(float...items) {
    for (float item: items)
      if (!Float.isNaN(item))
        return item;
    return Float.NaN;
  }

  static float min(float a, float b) {
    // Math.min yields NaN if either input is NaN, so the fallback returns the other input:
    // min(NaN, 5) is 5.
    return notNaN(Math.min(a, b), a, b);
  }

  static float max(float a, float b) {
    return notNaN(Math.max(a, b), a, b);
  }

  static float getFloat(Number n, float dflt) {
    if (Objects.isNull(n) || Float.isNaN(n.floatValue()))
      return dflt;
    else
      return n.floatValue();
  }

  static String abbreviateWeatherPhrase(@NonNull String phrase, @NonNull WxLanguage wxLang, int maxLength) {
    // Every non-English language uses the Spanish table.
    Map<String, String> abbrMap = wxLang.isEnglish() ? abbreviateWxPhraseEnglish : abbreviateWxPhraseSpanish;
    // Length is rechecked before each entry, so replacing stops once the phrase fits. "Scattered
    // Thunderstorms" (23 chars) with maxLength 15 becomes "Sctd TStorms".
    for (Map.Entry<String, String> e: abbrMap.entrySet())
      if (phrase.length() > maxLength)
        phrase = phrase.replace(e.getKey(), e.getValue());
    return phrase;
  }

  static float toCelsius(float Fahrenheit) {
    return (Fahrenheit - 32) * 5 / 9;
  }

  static float toFahrenheit(float Celsius) {
    return Celsius * 9 / 5 + 32;
  }

  static float toKPH(float MPH) {
    return MPH * 1.60934f;
  }

  static float toKm(float miles) {
    return miles * 1.60934f;
  }

  static float toMPH(float KPH) {
    return KPH / 1.60934f;
  }

  static float toMiles(float km) {
    return km / 1.60934f;
  }

  /**
   * Rain depths use millimetres (25.4 per inch); snow depths below use centimetres (2.54 per
   * inch).
   */
  static float toMM(float inches) {
    return inches * 25.4f;
  }

  static float toInchesRain(float mm) {
    return mm / 25.4f;
  }

  static float toInchesSnow(float cm) {
    return cm / 2.54f;
  }

  static float toCM(float inches) {
    return inches * 2.54f;
  }

  /**
   * HashMap order is unspecified. Each plural key contains its singular key, though, so either
   * order gives the same text: "Thunderstorms" becomes "TStorms" either way.
   */
  static final Map<String, String> abbreviateWxPhraseSpanish = new HashMap<>();
  static final Map<String, String> abbreviateWxPhraseEnglish = new HashMap<>();

  static {
    abbreviateWxPhraseSpanish.put("Tormentas", "Tmentas");
    abbreviateWxPhraseSpanish.put("Tormenta", "Tmenta");
    abbreviateWxPhraseSpanish.put("Precipitación", "Precip");

    abbreviateWxPhraseEnglish.put("Thunderstorms", "TStorms");
    abbreviateWxPhraseEnglish.put("Thunderstorm", "TStorm");
    abbreviateWxPhraseEnglish.put("Thundershowers", "TShowers");
    abbreviateWxPhraseEnglish.put("Thundershower", "TShower");
    abbreviateWxPhraseEnglish.put("Rainshowers", "Showers");
    abbreviateWxPhraseEnglish.put("Rainshower", "Shower");
    abbreviateWxPhraseEnglish.put("Wintry Mix", "Mix");
    abbreviateWxPhraseEnglish.put("Precipitation", "Precip");
    abbreviateWxPhraseEnglish.put("Scattered", "Sctd");
  }
}
