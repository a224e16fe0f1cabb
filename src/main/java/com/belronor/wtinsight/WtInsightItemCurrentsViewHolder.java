/*
 * Binds the current-conditions card of the insight list. On each bind it reads alert headlines and
 * current conditions from the item state, picks a gauge or regular sub-layout from dew point and
 * wind chill, and inflates that sub-layout into a placeholder. It then fills in the temperature,
 * feels-like value, sky icon, phrase, precipitation, wind, turbine animations and gauge. The bound
 * conditions and the chosen layout flag are state that the highlight, gauge and formatting methods
 * read later, so onBind must run before them, and onRecycled empties both the data and the
 * placeholder. For weather-event highlights it lazily builds detached copies of four fields,
 * records their offsets from the item's padded origin, and reports a change when the live views
 * move or resize.
 */
package com.belronor.wtinsight;

import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

/**
 * View holder for the CURRENTS insight item; all per-bind data lives in the fields below, and the
 * highlight fields are rebuilt on demand from the views shown in the placeholder.
 */
class WtInsightItemCurrentsViewHolder extends WtInsightItemViewHolder {
	/**
	 * Headlines from the last bind, turned into alert info by getAlertsInfo; null before the first
	 * bind and after recycling.
	 */
	@Nullable
	WxAlertHeadlines alertHeadlines;
	/**
	 * Conditions from the last bind; almost every show method dereferences it, so those methods
	 * are only valid between onBind and onRecycled.
	 */
	@Nullable
	WxCurrentConditions currentConditions;
	/**
	 * Set once per bind by showGaugeLayout and read again by showFeelsLikeTemperature and
	 * initHighlightableFieldsIfNecessary to pick matching layouts and formatting.
	 */
	boolean isGaugeLayout;
	/**
	 * The four highlight fields stay null until initHighlightableFieldsIfNecessary builds them,
	 * and clearHighlightableFields sets them back to null.
	 */
	private WtInsightHighlightableField temperatureField;
	private WtInsightHighlightableField feelsLikeTemperatureField;
	private WtInsightHighlightableField skyConditionField;
	private WtInsightHighlightableField windField;
	/**
	 * Maps each highlight field to the live anchor view inside the card that it was measured from;
	 * updateHighlightableFieldViews hands these pairs to the caller.
	 */
	private final Map<WtInsightHighlightableField, View> highlightableFieldViews = new HashMap<>();

	WtInsightItemCurrentsViewHolder(@NonNull ViewGroup parent) {
		// Inflates with attachToRoot false because the adapter's parent attaches the item view
		// itself.
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.wt_insight_currents_item, parent, false), WtInsightItem.CURRENTS);
	}

	@Override
	void onBind(
		@NonNull WxWtInsightWidget widget,
		@NonNull WtInsightItemState itemState,
		@NonNull ProgressBar progressBar,
		@NonNull WxLocation location,
		@NonNull WxUnit units,
		@NonNull WxLanguage language,
		@NonNull WxWeatherEvent.WxWeatherEvents events
	) {
		// The cast assumes the adapter always pairs CURRENTS items with a
		// WtInsightItemCurrentsState; any other state type throws ClassCastException here.
		final WtInsightItemCurrentsState currentsItemState = (WtInsightItemCurrentsState)itemState;
		// Assigned before super.onBind, so that overrides such as getAlertsInfo read this bind's
		// data if the base class calls them there.
		alertHeadlines = currentsItemState.getAlertHeadlines();
		currentConditions = currentsItemState.getCurrentConditions();

		super.onBind(widget, itemState, progressBar, location, units, language, events);

		ViewGroup layoutPlaceholder = itemView.findViewById(R.id.wt_insight_currents_item_layout_placeholder);
		// The layout choice must be made before inflation and before the show methods below,
		// because they branch on isGaugeLayout.
		isGaugeLayout = showGaugeLayout();
		// Inflated with a null root, so the layout's own root params are dropped and explicit
		// MATCH_PARENT params are supplied on addView instead.
		final View viewLayout =
			(isGaugeLayout ?
				LayoutInflater.from(getContext()).inflate(R.layout.wt_insight_currents_item_layout_gauge, null, false) :
				LayoutInflater.from(getContext()).inflate(R.layout.wt_insight_currents_item_layout_regular, null, false)
			);
		// Adds one sub-layout per bind; onRecycled removes it, otherwise a later bind would stack
		// a second layout in the same placeholder.
		layoutPlaceholder.addView(viewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		CustomFontTextViewCompat locationLabel = itemView.findViewById(R.id.wt_insight_location_label);
		locationLabel.setFontFamily("OpenSansRegular");
		Utils.setText(locationLabel, location.getDescription());

		CustomFontTextViewCompat label = itemView.findViewById(R.id.wt_insight_item_title_label);
		label.setFontFamily("OpenSansSemibold");
		Utils.setText(getContext(), language, C.StringResNames.WT_INSIGHT_CURRENTS_TITLE, label);

		// These lookups go through itemView after the sub-layout has been added, because the field
		// views live inside that sub-layout.
		View temperatureView = itemView.findViewById(R.id.wt_insight_currents_item_temperature_field);
		showTemperature(temperatureView);

		View feelsLikeTempView = itemView.findViewById(R.id.wt_insight_currents_item_feels_like_temperature_field);
		showFeelsLikeTemperature(feelsLikeTempView);

		View skyConditionView = itemView.findViewById(R.id.wt_insight_currents_item_sky_condition_field);
		showWeatherConditionIcon(skyConditionView);
		// The phrase view may not exist in the chosen layout, and showWeatherConditionPhrase then
		// skips on null.
		View weatherConditionPhraseView = itemView.findViewById(R.id.wt_insight_currents_item_weather_condition_phrase_field);
		showWeatherConditionPhrase(weatherConditionPhraseView);
		View rainForecastView = itemView.findViewById(R.id.wt_insight_currents_item_precipitation_forecast_field);
		showPrecipitationInfo(rainForecastView);

		View windView = itemView.findViewById(R.id.wt_insight_currents_item_wind_field);
		showWindInfo(windView);
		// Turbine speed follows the same windSpeed shown by showWindInfo, but converted to mph for
		// the speed bands.
		setupWindTurbines();

		// The gauge field is looked up in both layouts, and showGaugeInfo skips when the gauge
		// view cannot be found.
		View gaugeView = itemView.findViewById(R.id.wt_insight_currents_item_gauge_field);
		showGaugeInfo(gaugeView);

		initAlertBar();

		adjustTitleStyles();
	}

	@Override
	void onRecycled() {
		super.onRecycled();
		// Dropping the data makes any show method called after recycling fail fast instead of
		// drawing stale conditions.
		alertHeadlines = null;
		currentConditions = null;
		ViewGroup layoutPlaceholder = itemView.findViewById(R.id.wt_insight_currents_item_layout_placeholder);
		// Removes the sub-layout inflated in onBind so the next bind starts from an empty
		// placeholder.
		layoutPlaceholder.removeAllViews();
	}

	@Override
	boolean highlightableFieldsChanged() {
		// Compares the rectangles stored when the fields were built with the current on-screen
		// rectangles of the live views; any difference in offset or size returns true so the
		// caller can rebuild the highlights.
		if (temperatureField != null || feelsLikeTemperatureField != null || skyConditionField != null || windField != null) {
			int[] location = new int[2];
			itemView.getLocationOnScreen(location);
			// Offsets are measured from the item's padded origin: with the item at (0,100) and 8px
			// padding, the origin is (8,108), so a view at (20,150) must still match a stored
			// (12,42).
			final int left = location[0] + itemView.getPaddingLeft(), top = location[1] + itemView.getPaddingTop();

			final View temperatureView = itemView.findViewById(R.id.wt_insight_currents_item_temperature_field);
			temperatureView.getLocationOnScreen(location);
			// Each field is checked in turn and the first mismatch returns at once; the rest are
			// not measured.
			if (temperatureField.getX() != location[0] - left ||
				temperatureField.getY() != location[1] - top ||
				temperatureField.getWidth() != temperatureView.getWidth() ||
				temperatureField.getHeight() != temperatureView.getHeight()
			) {
				return true;
			}

			final View feelsLikeTemperatureView = itemView.findViewById(R.id.wt_insight_currents_item_feels_like_temperature_field);
			feelsLikeTemperatureView.getLocationOnScreen(location);
			if (feelsLikeTemperatureField.getX() != location[0] - left ||
				feelsLikeTemperatureField.getY() != location[1] - top ||
				feelsLikeTemperatureField.getWidth() != feelsLikeTemperatureView.getWidth() ||
				feelsLikeTemperatureField.getHeight() != feelsLikeTemperatureView.getHeight()
			) {
				return true;
			}

			final View skyConditionView = itemView.findViewById(R.id.wt_insight_currents_item_sky_condition_field);
			skyConditionView.getLocationOnScreen(location);
			if (skyConditionField.getX() != location[0] - left ||
				skyConditionField.getY() != location[1] - top ||
				skyConditionField.getWidth() != skyConditionView.getWidth() ||
				skyConditionField.getHeight() != skyConditionView.getHeight()
			) {
				return true;
			}

			final View windView = itemView.findViewById(R.id.wt_insight_currents_item_wind_field);
			windView.getLocationOnScreen(location);
			if (windField.getX() != location[0] - left ||
				windField.getY() != location[1] - top ||
				windField.getWidth() != windView.getWidth() ||
				windField.getHeight() != windView.getHeight()
			) {
				return true;
			}
		}
		// Falls through to the base check when none of this item's fields differ.
		return super.highlightableFieldsChanged();
	}

	@Override
	boolean canFitAd() {
		// With no active alerts the content block is the lowest element; otherwise the alert bar
		// sits below it and becomes the bottom edge.
		final List<AlertInfo> alerts = getAlertsInfo();
		final int contentBottomViewId =
			(alerts == null || alerts.isEmpty() ? R.id.wt_insight_currents_item_content : R.id.wt_insight_animated_alert_bar);
		final View contentBottomView = itemView.findViewById(contentBottomViewId);
		final Rect contentBottomRect = Extensions.getRectOnScreen(contentBottomView);
		final Resources resources = getContext().getResources();
		// The ad fits only if the bottom edge plus the ad holder's top margin stays above the ad
		// holder; for example a bottom of 900 with a 16px margin gives 916, which fits under a top
		// of 920 but not under 910.
		final float adHolderTopMargin = resources.getDimension(R.dimen.wt_insight_ad_holder_top_margin),
			contentBottomOffset = contentBottomRect.bottom + adHolderTopMargin;
		return contentBottomOffset < widget.getAdHolderRect().top;
	}

	@Override
	void onChickletShown() {
		super.onChickletShown();
		// The gauge view exists only in the gauge layout, so in the regular layout findViewById
		// returns null and nothing plays.
		LottieAnimationView gaugeView = itemView.findViewById(R.id.wt_insight_currents_item_gauge);
		if (gaugeView != null) {
			gaugeView.playAnimation();
		}
	}

	@Nullable
	@Override
	List<AlertInfo> getAlertsInfo() {
		// Headlines are filtered against the current UTC time; the result may be null, which
		// canFitAd treats like an empty list.
		DateTime now = DateTime.now(DateTimeZone.UTC);
		DateTime expired = DateTime.now(DateTimeZone.UTC).plusSeconds(1).toDateTime();
		return WxAlertHeadlinesUtils.getAlertInfoList(alertHeadlines, getContext(), now, expired);
	}

	@NonNull
	@Override
	List<WxWeatherEvent.WxWeatherEventPeriod> getWeatherEventPeriods() {
		// Extends the base period list with NOW so current-condition events also qualify for this
		// card.
		List<WxWeatherEvent.WxWeatherEventPeriod> eventPeriods = super.getWeatherEventPeriods();
		eventPeriods.add(WxWeatherEvent.WxWeatherEventPeriod.NOW);
		return eventPeriods;
	}

	@Override
	boolean showWeatherEventCalloutTitle() {
		// The callout title is suppressed for this item.
		return false;
	}

	@Override
	void updateHighlightableFields(
		@NonNull WxWeatherEvent.WxWeatherEventPeriod period,
		@NonNull WxWeatherEvent.WxWeatherEventCategory category,
		@NonNull List<WtInsightHighlightableField> fields
	) {
		// Fields are built lazily here, because their positions can only be measured once the card
		// has been laid out.
		initHighlightableFieldsIfNecessary();

		// Maps the event category to the one card field it highlights; a category not listed here
		// adds no field.
		switch (category) {
			case TEMPERATURE:
			case TEMPERATURE_HIGHER:
			case TEMPERATURE_LOWER: {
				fields.add(temperatureField);
				break;
			}
			case DEW_POINT:
			case HEAT_INDEX:
			case WIND_CHILL: {
				fields.add(feelsLikeTemperatureField);
				break;
			}
			case VISIBILITY:
			case PRECIPITATION: {
				fields.add(skyConditionField);
				break;
			}
			case WIND: {
				fields.add(windField);
				break;
			}
		}

		highlightableFieldViews.putAll(highlightableFieldViews);
		super.updateHighlightableFields(period, category, fields);
	}

	@Override
	void updateHighlightableFieldViews(@NonNull Map<WtInsightHighlightableField, View> fields) {
		// Hands the caller the field-to-anchor pairs recorded when the fields were built.
		fields.putAll(highlightableFieldViews);
		super.updateHighlightableFieldViews(fields);
	}

	private void initHighlightableFieldsIfNecessary() {
		 // Rebuilds all four fields if any is missing, so they are always created together from
		 // one measurement of the item's origin.
		 if (temperatureField == null || feelsLikeTemperatureField == null || skyConditionField == null || windField == null) {
			 final LayoutInflater inflater = LayoutInflater.from(getContext());
			 int[] location = new int[2];
			 itemView.getLocationOnScreen(location);
			 // The same padded-origin offset used in highlightableFieldsChanged, so stored and
			 // re-measured values are comparable.
			 final int left = location[0] + itemView.getPaddingLeft(), top = location[1] + itemView.getPaddingTop();

			 // All four fields share the conditions' time interval.
			 final Interval timeInterval = currentConditions.getTimeInterval();

			 // Each highlight gets a detached copy of its field, inflated without a parent and
			 // filled by the same show method as the live view, while the position and size come
			 // from the live anchor view in the card.
			 View temperatureView = inflater.inflate((isGaugeLayout ? R.layout.wt_insight_currents_item_temperature_field_gauge : R.layout.wt_insight_currents_item_temperature_field_regular), null);
			 showTemperature(temperatureView);
			 View anchorView = itemView.findViewById(R.id.wt_insight_currents_item_temperature_field);
			 anchorView.getLocationOnScreen(location);
			 temperatureField =
				new WtInsightHighlightableField("temperature", location[0] - left, location[1] - top, anchorView.getWidth(), anchorView.getHeight(), temperatureView, timeInterval);
			 highlightableFieldViews.put(temperatureField, anchorView);

			 // The gauge and regular variants differ here because showFeelsLikeTemperature formats
			 // the value differently per layout.
			 View feelsLikeTempView = inflater.inflate((isGaugeLayout ? R.layout.wt_insight_currents_item_feels_like_temp_field_gauge : R.layout.wt_insight_currents_item_feels_like_temp_field_regular), null);
			 showFeelsLikeTemperature(feelsLikeTempView);
			 anchorView = itemView.findViewById(R.id.wt_insight_currents_item_feels_like_temperature_field);
			 anchorView.getLocationOnScreen(location);
			 feelsLikeTemperatureField =
				new WtInsightHighlightableField("feels like temperature", location[0] - left, location[1] - top, anchorView.getWidth(), anchorView.getHeight(), feelsLikeTempView, timeInterval);
			 highlightableFieldViews.put(feelsLikeTemperatureField, anchorView);

			 View skyConditionView = inflater.inflate(R.layout.wt_insight_currents_item_sky_condition_field, null);
			 showWeatherConditionIcon(skyConditionView);
			 anchorView = itemView.findViewById(R.id.wt_insight_currents_item_sky_condition_field);
			 anchorView.getLocationOnScreen(location);
			 skyConditionField =
				new WtInsightHighlightableField("sky condition", location[0] - left, location[1] - top, anchorView.getWidth(), anchorView.getHeight(), skyConditionView, timeInterval);
			 highlightableFieldViews.put(skyConditionField, anchorView);

			 View windView = inflater.inflate(R.layout.wt_insight_currents_item_wind_field, null);
			 showWindInfo(windView);
			 anchorView = itemView.findViewById(R.id.wt_insight_currents_item_wind_field);
			 anchorView.getLocationOnScreen(location);
			 windField =
				new WtInsightHighlightableField("wind", location[0] - left, location[1] - top, anchorView.getWidth(), anchorView.getHeight(), windView, timeInterval);
			 highlightableFieldViews.put(windField, anchorView);
		 }
	}

	@Override
	void clearHighlightableFields() {
		// Nulling the fields makes the next updateHighlightableFields re-measure and rebuild them,
		// for example after the card has moved.
		temperatureField = null;
		feelsLikeTemperatureField = null;
		skyConditionField = null;
		windField = null;
		highlightableFieldViews.clear();
		super.clearHighlightableFields();
	}

	/**
	 * Metric and Hybrid treat the input as Celsius and convert it, while Imperial and any other
	 * unit pass the value through, so the gauge thresholds below always compare Fahrenheit.
	 */
	private float temperatureFahrenheits(float temperatureRealValue) {
		float temperatureFahrenheits;
		switch (units) {
			case Metric:
			case Hybrid:
				temperatureFahrenheits = Utils.celsiusToFahrenheit(temperatureRealValue);
				break;
			case Imperial:
			default:
				temperatureFahrenheits = temperatureRealValue;
		}
		return temperatureFahrenheits;
	}

	/**
	 * Only Metric speeds are treated as kph and converted, while Hybrid and Imperial are taken as
	 * already mph; the cast truncates any fraction.
	 */
	private int windSpeedMph(final int windSpeed) {
		switch (units) {
			case Metric:
				return (int) Utils.kphToMph(windSpeed);
			case Hybrid:
			case Imperial:
			default:
				return windSpeed;
		}
	}

	private boolean showGaugeLayout() {
		// Casting truncates toward zero, so a dew point of 64.9°F becomes 64 and does not select
		// the gauge.
		int dewPointTempFahrenheits = (int) temperatureFahrenheits(currentConditions.temperatureDewPoint);
		int windChillTemperatureFahrenheits = (int) temperatureFahrenheits(currentConditions.temperatureWindChill);
		// The gauge layout is used when the air is humid (dew point at least 65°F) or cold (wind
		// chill 20°F or lower); these are the same ranges that showGaugeInfo covers.
		return (dewPointTempFahrenheits >= 65 || windChillTemperatureFahrenheits < 21);
	}

	private void showTemperature(@NonNull View itemView) {
		ALog.d.tagFmt(this, "showTemperature :: temperature = %d", currentConditions.temperature);
		CustomFontTextViewCompat temperature = itemView.findViewById(R.id.wt_insight_currents_item_temperature);
		temperature.setFontFamily("OpenSansLight");
		// The raw value is shown with a degree sign and no unit conversion or FormatUtils
		// formatting.
		temperature.setText(currentConditions.temperature + "°");
	}

	private void showFeelsLikeTemperature(@NonNull View currentsItemView) {
		ALog.d.tagFmt(this, "showFeelsLikeTemperature :: feelsLikeTemperature = %d", currentConditions.temperatureFeelsLike);

		final CustomFontTextViewCompat feelsLikeLabelView = currentsItemView.findViewById(R.id.wt_insight_currents_item_feels_like_temperature_label);
		// The localized label is set here and, in the regular layout, overwritten below with the
		// label alone or with the label plus the value.
		Utils.setText(getContext(), language, C.StringResNames.WT_INSIGHT_CURRENTS_FEELS_LIKE_LABEL, feelsLikeLabelView);
		feelsLikeLabelView.setFontFamily("OpenSansRegular");

		final CustomFontTextViewCompat feelsLikeValueView = currentsItemView.findViewById(R.id.wt_insight_currents_item_feels_like_temperature);
		feelsLikeValueView.setFontFamily("OpenSansRegular");

		String feelsLikeTemperature = FormatUtils.formatTemperature(currentConditions.temperatureFeelsLike, units);
		if (isGaugeLayout) {
			// Pad odd-length values with a leading space
			String valueText = (feelsLikeTemperature.length() % 2 > 0 ? " " + feelsLikeTemperature : feelsLikeTemperature);
			feelsLikeValueView.setText(valueText);
		} else {
			String feelsLikeLabel = Utils.getLocalizeString(getContext(), language, R.string.wt_insight_currents_feels_like_label);
			// When the feels-like value equals the actual temperature, the value is folded into a
			// start-aligned label and the separate value view is hidden with INVISIBLE, which
			// keeps its space in the row.
			if (currentConditions.temperature.equals(currentConditions.temperatureFeelsLike)) {
				feelsLikeLabelView.setText(feelsLikeLabel + " " + feelsLikeTemperature);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) feelsLikeLabelView.getLayoutParams();
				params.gravity = Gravity.START;
				feelsLikeLabelView.setLayoutParams(params);
				// hide value
				feelsLikeValueView.setVisibility(View.INVISIBLE);
			} else {
				feelsLikeLabelView.setText(feelsLikeLabel);
				// Visibility is reset explicitly because the same view may have been hidden by the
				// equal-temperature branch.
				feelsLikeValueView.setVisibility(View.VISIBLE);
				feelsLikeValueView.setText(feelsLikeTemperature);
			}
		}
	}

	private void showWeatherConditionIcon(@NonNull View itemView) {
		int weatherIconCode = currentConditions.iconCode;
		ALog.d.tagFmt(this, "showWeatherConditionIcon :: weatherIconCode = %d", weatherIconCode);
		ImageView weatherConditionIcon = itemView.findViewById(R.id.wt_insight_currents_item_weather_condition_icon);
		// The icon depends on both the condition code and whether it is day, so the same code can
		// map to a day or a night drawable.
		weatherConditionIcon.setImageDrawable(getContext().getDrawable(WeatherUtils.getWxIcon(weatherIconCode, currentConditions.isDay())));
	}

	private void showWeatherConditionPhrase(@Nullable View currentsItemView) {
		// Accepts a null view and a missing phrase view, and logs and skips in either case.
		final CustomFontTextViewCompat weatherConditionPhraseView = (currentsItemView == null ? null : currentsItemView.findViewById(R.id.wt_insight_currents_item_weather_condition_phrase));
		if (weatherConditionPhraseView == null) {
			ALog.d.tagMsg(this, "showWeatherConditionPhrase :: skipping, weather condition phrase is not present on the view");
		} else {
			weatherConditionPhraseView.setFontFamily("OpenSansSemibold");
			weatherConditionPhraseView.setText(currentConditions.wxPhraseLong);
		}
	}

	private void showPrecipitationInfo(@NonNull View currentsItemView) {
		ViewGroup rainForecastSectionView = currentsItemView.findViewById(R.id.wt_insight_currents_item_precipitation_forecast_field);
		final WxRain rain = currentConditions.rain;
		final WxRain.RainForecast rainForecast = (rain == null ? null : rain.forecast);
		// The whole section is hidden with INVISIBLE, keeping its space, when there is no forecast
		// or its terse phrase is empty.
		if (rainForecast == null || TextUtils.isEmpty(rainForecast.terse_phrase)) {
			ALog.d.tagMsg(this, "showPrecipitationInfo :: hiding rain forecast section, rain forecast is not available");
			rainForecastSectionView.setVisibility(View.INVISIBLE);
		} else {
			rainForecastSectionView.setVisibility(View.VISIBLE);

			String precipitationTypeIconResName = null;
			// Codes 1 to 4 choose an icon resource name; any other code leaves the name null, so
			// the icon is hidden while the phrase is still shown.
			switch (currentConditions.rain.forecast.overall_type) {
				case 1:
					precipitationTypeIconResName = "wxworks_precip_rain";
					break;
				case 2:
					precipitationTypeIconResName = "wxworks_precip_snow";
					break;
				case 3:
					precipitationTypeIconResName = "wxworks_precip_mixed";
					break;
				case 4:
					precipitationTypeIconResName = "wxworks_precip_thunderstorm";
					break;
			}
			ALog.d.tagMsg(this, "showRainForecast :: precipitationTypeIconResName = %s, info = '%s'",
						  precipitationTypeIconResName, currentConditions.rain.forecast.terse_phrase);

			ImageView precipitationTypeIconView = itemView.findViewById(R.id.wt_insight_currents_item_precipitation_forecast_icon);
			if (TextUtils.isEmpty(precipitationTypeIconResName)) {
				precipitationTypeIconView.setVisibility(View.INVISIBLE);
			} else {
				precipitationTypeIconView.setVisibility(View.VISIBLE);
				// The drawable is resolved by resource name through Utils.getDrawable with the
				// current language.
				precipitationTypeIconView.setImageDrawable(Utils.getDrawable(getContext(), language, precipitationTypeIconResName));
			}

			AppCompatTextView precipitationForecastPhraseView = itemView.findViewById(R.id.wt_insight_currents_item_precipitation_forecast_phrase);
			Extensions.setFontFamily(precipitationForecastPhraseView, "OpenSansRegular");
			precipitationForecastPhraseView.setText(currentConditions.rain.forecast.terse_phrase);
		}
	}

	private void showWindInfo(@NonNull View currentsItemView) {
		// The label is filled through the same localized-text helper as the card title.
		Utils.setText(getContext(), language, C.StringResNames.WT_INSIGHT_CURRENTS_WIND_LABEL, (TextView)currentsItemView.findViewById(R.id.wt_insight_currents_item_wind_label));

		final int windSpeed = currentConditions.windSpeed;
		// The cardinal direction is derived from both degrees and speed, then localized for the
		// current language.
		final String windDir = WxWindDirectionCardinal.fromDegrees(currentConditions.windDirection, currentConditions.windSpeed).getLocalizedName(language, getContext());

		ALog.d.tagFmt(this, "showWindInfo :: windSpeed = %d, windDir = %s", windSpeed, windDir);

		CustomFontTextViewCompat labelView = currentsItemView.findViewById(R.id.wt_insight_currents_item_wind_label);
		CustomFontTextViewCompat speedView = currentsItemView.findViewById(R.id.wt_insight_currents_item_wind_speed);
		CustomFontTextViewCompat directionView = currentsItemView.findViewById(R.id.wt_insight_currents_item_wind_direction);
		CustomFontTextViewCompat speedUnitsView = currentsItemView.findViewById(R.id.wt_insight_currents_item_wind_speed_units);

		labelView.setFontFamily("OpenSansRegular");
		speedView.setFontFamily("OpenSansSemibold");
		directionView.setFontFamily("OpenSansSemibold");
		speedUnitsView.setFontFamily("OpenSansRegular");

		// Without wind only the direction stays visible
		if (windSpeed <= 0) {
			labelView.setVisibility(View.GONE);
			speedView.setVisibility(View.GONE);
			directionView.setVisibility(View.VISIBLE);
			speedUnitsView.setVisibility(View.GONE);

			directionView.setText(windDir);
		} else {
			labelView.setVisibility(View.VISIBLE);
			speedView.setVisibility(View.VISIBLE);
			directionView.setVisibility(View.VISIBLE);
			speedUnitsView.setVisibility(View.VISIBLE);

			// The speed is shown as bound, in the user's units; only the turbine animation
			// converts it to mph.
			speedView.setText(String.valueOf(windSpeed));
			directionView.setText(windDir);
			// The units abbreviation follows the current unit setting.
			Utils.setText(getContext(), language, WxUnitUtils.WINDSPEED.abbr(units), speedUnitsView);
		}
	}

	private void setupWindTurbines() {
		final int windSpeed = currentConditions.windSpeed;
		ALog.d.tagFmt(this, "setupWindTurbines :: windSpeed = %d", windSpeed);

		LottieAnimationView animationView1 = itemView.findViewById(R.id.wt_insight_currents_item_wind_turbine1);
		LottieAnimationView animationView2 = itemView.findViewById(R.id.wt_insight_currents_item_wind_turbine2);
		// Calm or negative speeds stop both turbines before any unit conversion.
		if (windSpeed <= 0) {
			animationView1.setSpeed(0f);
			animationView2.setSpeed(0f);
		} else {
			final int windSpeedMph = windSpeedMph(windSpeed);
			// Map the wind speed in mph to the turbine animation speed
			float speed = 0.0f;
			// Bands in mph: 0–3 gives 0, 4–10 gives 0.25, 11–20 gives 0.5, 21–32 gives 0.75, and
			// anything higher gives 1.0. For example, an Imperial 25 gives 0.75, and a Metric
			// speed that converts and truncates to 3 mph or less still leaves the turbines
			// stopped.
			if (0 <= windSpeedMph && windSpeedMph <= 3) {
				speed = 0.0f;
			} else if (4 <= windSpeedMph && windSpeedMph <= 10) {
				speed = 0.25f;
			} else if (11 <= windSpeedMph && windSpeedMph <= 20) {
				speed = 0.5f;
			} else if (21 <= windSpeedMph && windSpeedMph <= 32) {
				speed = 0.75f;
			} else {
				speed = 1.0f;
			}
			animationView1.setSpeed(speed);
			animationView2.setSpeed(speed);
		}
    }

    private void showGaugeInfo(@Nullable View currentsItemView) {
        // Skips when the given view is null or when no gauge view is found in the card.
        LottieAnimationView gaugeView = (currentsItemView == null ? null : itemView.findViewById(R.id.wt_insight_currents_item_gauge));
        if (gaugeView == null) {
			ALog.d.tagMsg(this, "showGaugeInfo :: skipping, gauge is not present on the view");
		} else {
			AppCompatTextView gaugeLabel = itemView.findViewById(R.id.wt_insight_currents_item_gauge_label);
			Extensions.setFontFamily(gaugeLabel, "OpenSansRegular");

			// The values are recomputed the same way as in showGaugeLayout, so the branches below
			// line up with the gauge decision.
			final int dewPointTempFahrenheits = (int) temperatureFahrenheits(currentConditions.temperatureDewPoint);
			final int windChillTemperatureFahrenheits = (int) temperatureFahrenheits(currentConditions.temperatureWindChill);
			ALog.d.tagMsg(this, "showGaugeInfo :: dewPointTempFahrenheits = %d, windChillTemperatureFahrenheits = %d", dewPointTempFahrenheits, windChillTemperatureFahrenheits);

			// Dew point is tested first, so when both the humid and cold conditions hold, the
			// comfort gauge wins over wind chill. Its steps cover every value from 65 up, each
			// setting its own line limits for the label.
			if (65 <= dewPointTempFahrenheits && dewPointTempFahrenheits <= 69) {
				gaugeView.setAnimation(R.raw.wxworks_wt_insight_nowcast_comfort_index_gauge_step1);
				gaugeLabel.setText(language.getResources(getContext()).getString(R.string.wt_insight_comfort_index_step1_label));
				gaugeLabel.setLines(1);
				gaugeLabel.setMaxLines(1);
			} else if (70 <= dewPointTempFahrenheits && dewPointTempFahrenheits <= 74) {
				gaugeView.setAnimation(R.raw.wxworks_wt_insight_nowcast_comfort_index_gauge_step2);
				gaugeLabel.setText(language.getResources(getContext()).getString(R.string.wt_insight_comfort_index_step2_label));
				gaugeLabel.setLines(2);
				gaugeLabel.setMaxLines(2);
			} else if (75 <= dewPointTempFahrenheits && dewPointTempFahrenheits <= 79) {
				gaugeView.setAnimation(R.raw.wxworks_wt_insight_nowcast_comfort_index_gauge_step3);
				gaugeLabel.setText(language.getResources(getContext()).getString(R.string.wt_insight_comfort_index_step3_label));
				gaugeLabel.setLines(1);
				gaugeLabel.setMaxLines(2);
			} else if (80 <= dewPointTempFahrenheits) {
				gaugeView.setAnimation(R.raw.wxworks_wt_insight_nowcast_comfort_index_gauge_step4);
				gaugeLabel.setText(language.getResources(getContext()).getString(R.string.wt_insight_comfort_index_step4_label));
				gaugeLabel.setLines(2);
				gaugeLabel.setMaxLines(2);
			} else if (1 <= windChillTemperatureFahrenheits && windChillTemperatureFahrenheits <= 20) {
				gaugeView.setAnimation(R.raw.wxworks_wt_insight_nowcast_windchill_gauge_step1);
				gaugeLabel.setText(language.getResources(getContext()).getString(R.string.wt_insight_wind_chill_step1_label));
			} else if (-19 <= windChillTemperatureFahrenheits && windChillTemperatureFahrenheits <= 0) {
				gaugeView.setAnimation(R.raw.wxworks_wt_insight_nowcast_windchill_gauge_step2);
				gaugeLabel.setText(language.getResources(getContext()).getString(R.string.wt_insight_wind_chill_step2_label));
			} else if (-69 <= windChillTemperatureFahrenheits && windChillTemperatureFahrenheits <= -20) {
				gaugeView.setAnimation(R.raw.wxworks_wt_insight_nowcast_windchill_gauge_step3);
				gaugeLabel.setText(language.getResources(getContext()).getString(R.string.wt_insight_wind_chill_step3_label));
			} else if (windChillTemperatureFahrenheits <= -70) {
				gaugeView.setAnimation(R.raw.wxworks_wt_insight_nowcast_windchill_gauge_step4);
				gaugeLabel.setText(language.getResources(getContext()).getString(R.string.wt_insight_wind_chill_step4_label));
			}
		}
	}

}
