/*
 * Binds the day-parts insight card. onBind takes the forecast and alert headlines from the state
 * and fills up to four day-part slots, which it finds by resource name. It hides any slot without
 * data and records each shown forecast in shownDayParts under its slot number. The highlight
 * support builds on that record: initHighlightableFieldsIfNecessary creates five highlightable
 * fields per shown slot. Each field holds its position relative to the card's padded origin and a
 * detached copy of the field view. updateHighlightableFields picks lists by weather-event
 * category, and highlightableFieldsChanged compares the stored geometry with the current layout.
 * The same setter methods fill both the on-screen fields and the detached copies, so the two
 * always show the same text and icons.
 */
package com.belronor.wtinsight;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belronor.wtinsight.WxDayPartsForecast.WxDayPartForecast;
import com.belronor.wtinsight.WxWeatherEvent.WxWeatherEventCategory;
import com.belronor.wtinsight.WxWeatherEvent.WxWeatherEventPeriod;
import com.belronor.wtinsight.WxWeatherEvent.WxWeatherEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

class WtInsightItemDayPartsViewHolder extends WtInsightItemViewHolder
{

    /**
     * Filled with a 1-based slot number to give a view id name, e.g. slot 3 resolves
     * "wt_insight_day_parts_day_part3".
     */
    private static final String DAY_PART_LAYOUT_ID_FORMAT = "wt_insight_day_parts_day_part%d";
    /**
     * Precipitation chance in percent below which the precipitation chance label shows 0% and the precipitation icon <br/>
     * is rendered faded (transparent).
     */
    private static final int PRECIPITATION_CHANCE_THRESHOLD = 10;
    /**
     * The number of day-part slots the layout offers; forecasts past this count are never shown.
     */
    private static final int FORECAST_SECTIONS_TO_SHOW_SIZE = 4;
    private WxDayPartsForecast dayPartsForecast;
    private WxAlertHeadlines alertHeadlines;
    /**
     * Refreshed on each bind and read later by fixDimensForSmallDevice.
     */
    private boolean isSmallDevice = false;
    /**
     * Maps 1-based slot number to the forecast shown in it. Iteration order (keyAt/valueAt index
     * i) is the order in which the highlight lists below are filled.
     */
    private final SparseArray<WxDayPartForecast> shownDayParts = new SparseArray<>( FORECAST_SECTIONS_TO_SHOW_SIZE );
    /**
     * Each of these five lists holds one field per shown slot. They are appended in the same loop,
     * so index i in any list refers to the same slot as index i in shownDayParts.
     */
    private final List<WtInsightHighlightableField> titleHighlightableFields = new ArrayList<>();
    private final List<WtInsightHighlightableField> temperatureHighlightableFields = new ArrayList<>();
    private final List<WtInsightHighlightableField> skyConditionHighlightableFields = new ArrayList<>();
    private final List<WtInsightHighlightableField> weatherConditionPhraseHighlightableFields = new ArrayList<>();
    private final List<WtInsightHighlightableField> precipitationHighlightableFields = new ArrayList<>();
    /**
     * Links each highlightable field to the live on-screen view it was measured from; handed to
     * the superclass through updateHighlightableFieldViews.
     */
    private final Map<WtInsightHighlightableField, View> highlightableFieldViews = new HashMap<>();

    WtInsightItemDayPartsViewHolder( @NonNull ViewGroup parent )
    {
        super( LayoutInflater.from( parent.getContext() ).inflate( R.layout.wt_insight_day_parts_item, parent, false ), WtInsightItem.DAY_PARTS );
    }

    @Override
    void onBind( @NonNull WxWtInsightWidget widget, @NonNull WtInsightItemState itemState, @NonNull ProgressBar progressBar,
                 @NonNull WxLocation location, @NonNull WxUnit units, @NonNull WxLanguage language, @NonNull WxWeatherEvents weatherEvents )
    {
        // Read before anything else so that updateDayPartViewGroupLayoutParams and
        // fixDimensForSmallDevice see the value for this bind.
        isSmallDevice = Extensions.isSmallDevice( getContext() );
        WtInsightItemDayPartsState dayPartsState = (WtInsightItemDayPartsState) itemState;
        // Both fields are stored before super.onBind and hideAlertBarIfNoAlerts, because
        // getAlertsInfo reads alertHeadlines.
        this.dayPartsForecast = dayPartsState.getDayPartsForecast();
        this.alertHeadlines = dayPartsState.getAlertHeadlines();
        super.onBind( widget, itemState, progressBar, location, units, language, weatherEvents );
        // Runs after super.onBind so the alert bar decision is made with the alert headlines of
        // this bind.
        hideAlertBarIfNoAlerts();
        // location
        CustomFontTextViewCompat locationLabel = itemView.findViewById( R.id.wt_insight_location_label );
        locationLabel.setFontFamily( "OpenSansRegular" );
        Utils.setText( locationLabel, location.getDescription() );
        // title
        CustomFontTextViewCompat titleLabel = itemView.findViewById( R.id.wt_insight_item_title_label );
        titleLabel.setFontFamily( "OpenSansSemibold" );
        // The title text comes from a string resource resolved by name for the chosen language,
        // not from the forecast.
        Utils.setText( getContext(), language, C.StringResNames.WT_INSIGHT_DAY_PARTS_TITLE, (TextView) itemView.findViewById( R.id.wt_insight_item_title_label ) );
        // day parts data preparation and validation
        ArrayList<WxDayPartForecast> dayPartForecasts = dayPartsForecast.forecasts;
        // A null or empty list is only logged; the loop below still runs and hides every slot.
        boolean dayPartsDataIsNullOrEmpty = dayPartForecasts == null || dayPartForecasts.isEmpty();
        if( dayPartsDataIsNullOrEmpty )
        {
            ALog.d.tagFmt( tag, "onBind :: day parts forecasts data is null or empty; dayPartsForecast.forecasts = %s", dayPartsForecast.forecasts );
        }
        // process day parts
        for( int i = 0; i < FORECAST_SECTIONS_TO_SHOW_SIZE; i++ )
        {
            // Slots are numbered from 1 in resource names while the forecast list is indexed from
            // 0, so slot 1 shows forecasts.get(0).
            final int currentDayPartIndex = i + 1;
            String currentDayPartResId = String.format( Locale.ENGLISH, DAY_PART_LAYOUT_ID_FORMAT, currentDayPartIndex );
            // The id is looked up by name at runtime, so a layout without a given slot gives no
            // view rather than a compile error.
            int currentDayPartResIdInt = Utils.getIdRes( getContext(), language, currentDayPartResId );
            ViewGroup dayPartViewGroup = itemView.findViewById( currentDayPartResIdInt );
            if( dayPartViewGroup == null )
            {
                // A slot missing from the layout is skipped without hiding anything and leaves no
                // entry in shownDayParts.
                ALog.d.tagFmt( tag, "onBind :: dayPartViewGroup = %s; skipping day part %d", dayPartViewGroup, currentDayPartIndex );
            }
            else if( dayPartsDataIsNullOrEmpty || i >= dayPartForecasts.size() )
            {
                // if day part data is null, empty or has no entry for this position, hide the view group for a day part
                dayPartViewGroup.setVisibility( View.GONE );
            }
            else
            {
                // Set explicitly because a recycled view may have been hidden by an earlier bind
                // with fewer forecasts.
                dayPartViewGroup.setVisibility( View.VISIBLE );
                updateDayPartViewGroupLayoutParams( dayPartViewGroup, isSmallDevice );
                // Positions past the end of the list are hidden above, so get(i) stays in range.
                WxDayPartForecast dayPartForecast = dayPartForecasts.get( i );
                // Recorded before setDayPartTitleField runs, because the title logic searches
                // shownDayParts for this very forecast.
                shownDayParts.append( currentDayPartIndex, dayPartForecast );
                // day part title label (something like "Thursday Day")
                setDayPartTitleField( dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_title_field ), dayPartForecast );
                // day part temperature label (something like "72°F")
                setDayPartTemperatureField( dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_temperature_field ), dayPartForecast );
                // weather condition icon
                setDayPartSkyConditionField( dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_sky_condition_field ), dayPartForecast );
                // weather condition description label (something like "Partly sunny")
                setDayPartWeatherConditionTextField( dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_weather_condition_text_field ), dayPartForecast );
                // precipitation info field
                setDayPartPrecipitationInfoField( dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_precipitation_field ), dayPartForecast );
            }
        }
        // Runs once after all slots are filled; it only touches the title section margin.
        fixDimensForSmallDevice();
    }

    @Override
    void onRecycled()
    {
        // Drops the bound data and the shown-slot record. The highlight lists are emptied
        // separately by clearHighlightableFields.
        super.onRecycled();
        dayPartsForecast = null;
        alertHeadlines = null;
        shownDayParts.clear();
    }

    @Override
    boolean canFitAd()
    {
        // The ad fits only when the alert bar's bottom edge plus the ad top margin lies strictly
        // above the ad holder's top edge.
        View alertBarContainer = itemView.findViewById( R.id.alert_bar_container );
        int adHolderTopMargin = (int) getContext().getResources().getDimension( R.dimen.wt_insight_ad_holder_top_margin );
        // Example: bar bottom 800 + margin 16 = 816 is less than holder top 820, so true; with
        // holder top 816 the result is false.
        return Extensions.getRectOnScreen( alertBarContainer ).bottom + adHolderTopMargin < widget.getAdHolderRect().top;
    }

    @Nullable
    @Override
    List<AlertInfo> getAlertsInfo()
    {
        // The alert window starts now in UTC and ends one second short of 24 hours later, e.g.
        // from 10:00:00 to 09:59:59 the next day.
        DateTime startDateTime = DateTime.now( DateTimeZone.UTC );
        DateTime endDateTime = DateTime.now( DateTimeZone.UTC ).plusDays( 1 ).minusSeconds( 1 );
        return WxAlertHeadlinesUtils.getAlertInfoList( alertHeadlines, getContext(), startDateTime, endDateTime );
    }

    @NonNull
    @Override
    List<WxWeatherEventPeriod> getWeatherEventPeriods()
    {
        // Extends the superclass list in place by adding three hour-based periods, so this card
        // also reacts to hourly events.
        List<WxWeatherEventPeriod> super_ = super.getWeatherEventPeriods();
        super_.add( WxWeatherEventPeriod.HOUR );
        super_.add( WxWeatherEventPeriod.HOURLY_FULLDAY );
        super_.add( WxWeatherEventPeriod.HOUR_RANGE );
        return super_;
    }

    @Override
    void updateHighlightableFields( @NonNull WxWeatherEventPeriod weatherEventPeriod,
                                    @NonNull WxWeatherEventCategory weatherEventCategory,
                                    @NonNull List<WtInsightHighlightableField> relevantHighlightableFields )
    {
        // Built lazily here because the fields need measured view positions, which exist only
        // after layout, not at bind time.
        initHighlightableFieldsIfNecessary();
        switch( weatherEventCategory )
        {
            case TEMPERATURE:
            case TEMPERATURE_HIGHER:
            case TEMPERATURE_LOWER:
            case TEMPERATURE_DELTA:
            case DEW_POINT:
            case HEAT_INDEX:
            case WIND_CHILL:
                // All temperature-like categories highlight the temperature field of every shown
                // slot.
                relevantHighlightableFields.addAll( temperatureHighlightableFields );
                break;
            case PRECIPITATION:
            case VISIBILITY:
                // Precipitation and visibility events highlight the weather icon fields rather
                // than the precipitation chance fields.
                relevantHighlightableFields.addAll( skyConditionHighlightableFields );
                break;
            case WIND:
                relevantHighlightableFields.addAll( titleHighlightableFields );
                // Categories without a case add nothing here; only the superclass may add fields
                // for them.
                break;
        }
        super.updateHighlightableFields( weatherEventPeriod, weatherEventCategory, relevantHighlightableFields );
    }

    @Override
    void updateHighlightableFieldViews( @NonNull Map<WtInsightHighlightableField, View> highlightableFieldsMap )
    {
        // The fields created in initHighlightableFieldsIfNecessary are added before the superclass
        // adds its own.
        highlightableFieldsMap.putAll( highlightableFieldViews );
        super.updateHighlightableFieldViews( highlightableFieldsMap );
    }

    @Override
    boolean highlightableFieldsChanged()
    {
        // Geometry is checked only once fields exist; otherwise the decision is left to the
        // superclass.
        if( !titleHighlightableFields.isEmpty()
                || !temperatureHighlightableFields.isEmpty()
                || !skyConditionHighlightableFields.isEmpty()
                || !weatherConditionPhraseHighlightableFields.isEmpty()
                || !precipitationHighlightableFields.isEmpty() )
        {
            int[] coordinates = new int[2];
            itemView.getLocationOnScreen( coordinates );
            // The card's screen origin shifted by its left and top padding; stored positions are
            // relative to this point, so both sides of the comparison use the same base.
            final int paddingsOffsetX = coordinates[0] + itemView.getPaddingLeft();
            final int paddingsOffsetY = coordinates[1] + itemView.getPaddingTop();
            // Walks the shown slots in the same order the lists were filled, so get(i) on each
            // list matches the slot whose views are measured here.
            for( int i = 0; i < shownDayParts.size(); i++ )
            {
                final int currentDayPartNumber = shownDayParts.keyAt( i );
                String currentDayPartResId = String.format( Locale.ENGLISH, DAY_PART_LAYOUT_ID_FORMAT, currentDayPartNumber );
                int currentDayPartResIdInt = Utils.getIdRes( getContext(), language, currentDayPartResId );
                ViewGroup dayPartViewGroup = itemView.findViewById( currentDayPartResIdInt );
                View view;
                // title
                view = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_title_field );
                view.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldTitle = titleHighlightableFields.get( i );
                // Any change in x, y, width or height of one field returns true at once; the
                // remaining fields are not checked.
                if( highlightableFieldTitle.getX() != coordinates[0] - paddingsOffsetX
                        || highlightableFieldTitle.getY() != coordinates[1] - paddingsOffsetY
                        || highlightableFieldTitle.getWidth() != view.getWidth()
                        || highlightableFieldTitle.getHeight() != view.getHeight() )
                {
                    return true;
                }
                // temperature
                view = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_temperature_field );
                view.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldTemperature = temperatureHighlightableFields.get( i );
                if( highlightableFieldTemperature.getX() != coordinates[0] - paddingsOffsetX
                        || highlightableFieldTemperature.getY() != coordinates[1] - paddingsOffsetY
                        || highlightableFieldTemperature.getWidth() != view.getWidth()
                        || highlightableFieldTemperature.getHeight() != view.getHeight() )
                {
                    return true;
                }
                // sky condition
                view = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_sky_condition_field );
                view.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldSkyCondition = skyConditionHighlightableFields.get( i );
                if( highlightableFieldSkyCondition.getX() != coordinates[0] - paddingsOffsetX
                        || highlightableFieldSkyCondition.getY() != coordinates[1] - paddingsOffsetY
                        || highlightableFieldSkyCondition.getWidth() != view.getWidth()
                        || highlightableFieldSkyCondition.getHeight() != view.getHeight() )
                {
                    return true;
                }
                // weather condition phrase
                view = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_weather_condition_text_field );
                view.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldWeatherConditionPhrase = weatherConditionPhraseHighlightableFields.get( i );
                if( highlightableFieldWeatherConditionPhrase.getX() != coordinates[0] - paddingsOffsetX
                        || highlightableFieldWeatherConditionPhrase.getY() != coordinates[1] - paddingsOffsetY
                        || highlightableFieldWeatherConditionPhrase.getWidth() != view.getWidth()
                        || highlightableFieldWeatherConditionPhrase.getHeight() != view.getHeight() )
                {
                    return true;
                }
                // precipitation
                view = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_precipitation_field );
                view.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldPrecipitation = precipitationHighlightableFields.get( i );
                if( highlightableFieldPrecipitation.getX() != coordinates[0] - paddingsOffsetX
                        || highlightableFieldPrecipitation.getY() != coordinates[1] - paddingsOffsetY
                        || highlightableFieldPrecipitation.getWidth() != view.getWidth()
                        || highlightableFieldPrecipitation.getHeight() != view.getHeight() )
                {
                    return true;
                }
            }
        }
        // Reached only when every stored field still matches its view, or when no fields exist
        // yet.
        return super.highlightableFieldsChanged();
    }

    private void initHighlightableFieldsIfNecessary()
    {
        // Fields are rebuilt when any of the five lists is empty; after clearHighlightableFields
        // all are empty and the whole set is created again.
        if( titleHighlightableFields.isEmpty()
                || temperatureHighlightableFields.isEmpty()
                || skyConditionHighlightableFields.isEmpty()
                || weatherConditionPhraseHighlightableFields.isEmpty()
                || precipitationHighlightableFields.isEmpty() )
        {
            LayoutInflater inflater = LayoutInflater.from( getContext() );
            int[] coordinates = new int[2];
            itemView.getLocationOnScreen( coordinates );
            final int paddingsOffsetX = coordinates[0] + itemView.getPaddingLeft();
            // Example: card at screen (0, 200) with padding left 16 and top 8 gives the base (16,
            // 208); a title at (40, 260) is stored as (24, 52).
            final int paddingsOffsetY = coordinates[1] + itemView.getPaddingTop();
            for( int i = 0; i < shownDayParts.size(); i++ )
            {
                final int currentDayPartNumber = shownDayParts.keyAt( i );
                WxDayPartForecast dayPartForecast = shownDayParts.valueAt( i );
                // Each field carries its slot's time interval, so the highlight can be tied to the
                // period the slot covers.
                Interval dayPartTimeInterval = dayPartForecast.getTimeInterval();
                String currentDayPartResId = String.format( Locale.ENGLISH, DAY_PART_LAYOUT_ID_FORMAT, currentDayPartNumber );
                int currentDayPartResIdInt = Utils.getIdRes( getContext(), language, currentDayPartResId );
                ViewGroup dayPartViewGroup = itemView.findViewById( currentDayPartResIdInt );
                View view;
                // title
                view = inflater.inflate( R.layout.wt_insight_day_part_title_field, null );
                setDayPartTitleField( view, dayPartForecast );
                // Position and size are taken from the live view in the slot, not from the
                // detached copy, which has never been laid out.
                View titleView = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_title_field );
                titleView.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldTitle = new WtInsightHighlightableField(
                        "title",
                        coordinates[0] - paddingsOffsetX,
                        coordinates[1] - paddingsOffsetY,
                        titleView.getWidth(),
                        titleView.getHeight(),
                        view,
                        dayPartTimeInterval );
                titleHighlightableFields.add( highlightableFieldTitle );
                // Maps the field to the live view it was measured from.
                highlightableFieldViews.put( highlightableFieldTitle, titleView );
                // temperature
                view = inflater.inflate( R.layout.wt_insight_day_part_temperature_field, null );
                setDayPartTemperatureField( view, dayPartForecast );
                View temperatureView = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_temperature_field );
                temperatureView.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldTemperature = new WtInsightHighlightableField(
                        "temperature",
                        coordinates[0] - paddingsOffsetX,
                        coordinates[1] - paddingsOffsetY,
                        temperatureView.getWidth(),
                        temperatureView.getHeight(),
                        view,
                        dayPartTimeInterval );
                temperatureHighlightableFields.add( highlightableFieldTemperature );
                highlightableFieldViews.put( highlightableFieldTemperature, temperatureView );
                // sky condition
                view = inflater.inflate( R.layout.wt_insight_day_part_sky_condition_field, null );
                setDayPartSkyConditionField( view, dayPartForecast );
                View skyConditionView = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_sky_condition_field );
                skyConditionView.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldSkyCondition = new WtInsightHighlightableField(
                        "sky condition",
                        coordinates[0] - paddingsOffsetX,
                        coordinates[1] - paddingsOffsetY,
                        skyConditionView.getWidth(),
                        skyConditionView.getHeight(),
                        view,
                        dayPartTimeInterval );
                skyConditionHighlightableFields.add( highlightableFieldSkyCondition );
                highlightableFieldViews.put( highlightableFieldSkyCondition, skyConditionView );
                // weather condition phrase
                view = inflater.inflate( R.layout.wt_insight_day_part_weather_condition_text_field, null );
                setDayPartWeatherConditionTextField( view, dayPartForecast );
                View weatherConditionPhraseView = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_weather_condition_text_field );
                weatherConditionPhraseView.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldWeatherConditionPhrase = new WtInsightHighlightableField(
                        "weather condition text",
                        coordinates[0] - paddingsOffsetX,
                        coordinates[1] - paddingsOffsetY,
                        weatherConditionPhraseView.getWidth(),
                        weatherConditionPhraseView.getHeight(),
                        view,
                        dayPartTimeInterval );
                weatherConditionPhraseHighlightableFields.add( highlightableFieldWeatherConditionPhrase );
                highlightableFieldViews.put( highlightableFieldWeatherConditionPhrase, weatherConditionPhraseView );
                // precipitation
                view = inflater.inflate( R.layout.wt_insight_day_part_precipitation_info_field, null );
                setDayPartPrecipitationInfoField( view, dayPartForecast );
                View precipitationView = dayPartViewGroup.findViewById( R.id.wt_insight_item_day_part_precipitation_field );
                precipitationView.getLocationOnScreen( coordinates );
                WtInsightHighlightableField highlightableFieldPrecipitation = new WtInsightHighlightableField(
                        "precipitation info",
                        coordinates[0] - paddingsOffsetX,
                        coordinates[1] - paddingsOffsetY,
                        precipitationView.getWidth(),
                        precipitationView.getHeight(),
                        view,
                        dayPartTimeInterval );
                precipitationHighlightableFields.add( highlightableFieldPrecipitation );
                highlightableFieldViews.put( highlightableFieldPrecipitation, precipitationView );
            }
        }
    }

    @Override
    void clearHighlightableFields()
    {
        titleHighlightableFields.clear();
        temperatureHighlightableFields.clear();
        skyConditionHighlightableFields.clear();
        weatherConditionPhraseHighlightableFields.clear();
        precipitationHighlightableFields.clear();
        // Clears the live-view map together with the lists so no field remains without its list
        // entry.
        highlightableFieldViews.clear();
        super.clearHighlightableFields();
    }

    private void setDayPartTitleField( View dayPartTitleFieldLayout, @NonNull WxDayPartForecast dayPartForecast )
    {
        CustomFontTextViewCompat titleLabel = dayPartTitleFieldLayout.findViewById( R.id.wt_insight_item_day_part_title );
        // Both values stay -1 until a matching entry is found. They are positions in shownDayParts
        // (0-based), not slot numbers.
        int overnightDayPartNumber = -1;
        int currentDayPartNumber = -1;
        for( int i = 0; i < shownDayParts.size(); i++ )
        {
            int dayPartNumberKey = shownDayParts.keyAt( i );
            WxDayPartForecast entry = shownDayParts.get( dayPartNumberKey );
            if( entry != null )
            {
                // Matched by equals, so when two shown forecasts are equal the later position
                // wins.
                if( entry.equals( dayPartForecast ) )
                {
                    currentDayPartNumber = i;
                }
                if( WxDayPartForecast.isOvernight( entry ) )
                {
                    // Overwritten on each match, so the last overnight entry in the record is
                    // used.
                    overnightDayPartNumber = i;
                }
            }
        }
        // The day of week is prepended only for a part that comes after an overnight part.
        // Example: overnight at position 1, current at position 2 gives "dow daypartName";
        // positions 0 and 1 show just daypartName, as does a card with no overnight part.
        String formattedTitleLabelText = (overnightDayPartNumber != -1 && currentDayPartNumber > overnightDayPartNumber)
                ? String.format( Locale.ENGLISH, "%s %s", dayPartForecast.dow, dayPartForecast.daypartName )
                : dayPartForecast.daypartName;
        titleLabel.setText( formattedTitleLabelText );
        titleLabel.setFontFamily( "OpenSansRegular" );
    }

    private void setDayPartTemperatureField( View dayPartTemperatureFieldLayout, @NonNull WxDayPartForecast dayPartForecast )
    {
        CustomFontTextViewCompat temperatureLabel = dayPartTemperatureFieldLayout.findViewById( R.id.wt_insight_item_day_part_temperature );
        temperatureLabel.setText( FormatUtils.formatTemperature( dayPartForecast.temp, units ) );
        temperatureLabel.setFontFamily( "OpenSansRegular" );
    }

    private void setDayPartSkyConditionField( View dayPartSkyConditionFieldLayout, @NonNull WxDayPartForecast dayPartForecast )
    {
        ImageView skyConditionIcon = dayPartSkyConditionFieldLayout.findViewById( R.id.wt_insight_item_day_part_weather_condition_icon );
        // Evening and overnight parts get night icons; every other part counts as daytime.
        boolean isDaytime = !WxDayPartForecast.isEvening( dayPartForecast ) && !WxDayPartForecast.isOvernight( dayPartForecast );
        int iconId = WeatherUtils.getWxIcon( dayPartForecast.iconCode, isDaytime );
        skyConditionIcon.setImageDrawable( getContext().getDrawable( iconId ) );
    }

    private void setDayPartWeatherConditionTextField( View dayPartWeatherConditionTextFieldLayout, @NonNull WxDayPartForecast dayPartForecast )
    {
        CustomFontTextViewCompat weatherCondition = dayPartWeatherConditionTextFieldLayout.findViewById( R.id.wt_insight_item_day_part_weather_condition_text );
        weatherCondition.setFontFamily( "OpenSansRegular" );
        // Utils.getFirst chooses among the three phrase lengths, and the result is abbreviated for
        // the language with 12 as the length argument.
        weatherCondition.setText( WxWeatherSample.abbreviateWeatherPhrase( Utils.getFirst( dayPartForecast.phrase12Char, dayPartForecast.phrase22Char, dayPartForecast.phrase32Char ), language, 12 ) );
    }

    private void setDayPartPrecipitationInfoField( View dayPartPrecipitationInfoFieldLayout, @NonNull WxDayPartForecast dayPartForecast )
    {
        String precipitationIconName;
        // equalsIgnoreCase on the constant tolerates a null precipType, which falls through to the
        // rain icon like any unknown type.
        if( "rain".equalsIgnoreCase( dayPartForecast.precipType ) )
        {
            precipitationIconName = "wxworks_precip_rain";
        }
        else if( "snow".equalsIgnoreCase( dayPartForecast.precipType ) )
        {
            precipitationIconName = "wxworks_precip_snow";
        }
        else if( "mixed".equalsIgnoreCase( dayPartForecast.precipType ) )
        {
            precipitationIconName = "wxworks_precip_mixed";
        }
        else
        {
            precipitationIconName = "wxworks_precip_rain";
        }
        ImageView precipitationIcon = dayPartPrecipitationInfoFieldLayout.findViewById( R.id.wt_insight_item_day_part_precipitation_icon );
        Drawable precipitationDrawable = Utils.getDrawable( getContext(), language, precipitationIconName );
        precipitationIcon.setImageDrawable( precipitationDrawable );
        int precipChance = dayPartForecast.pop;
        CustomFontTextViewCompat precipitationValueLabel = dayPartPrecipitationInfoFieldLayout.findViewById( R.id.wt_insight_item_day_part_precipitation_chance );
        precipitationValueLabel.setFontFamily( "OpenSansRegular" );
        // Below the threshold the label shows 0% and the icon is half transparent. Example: pop 9
        // shows 0%, while pop 10 takes the else branch.
        if( precipChance < PRECIPITATION_CHANCE_THRESHOLD )
        {
            precipitationValueLabel.setText( FormatUtils.formatPrecipPercent( 0 ) );
            precipitationIcon.setAlpha( 0.5f );
        }
        else
        {
            // The alpha is reset to opaque explicitly because a reused view may still be faded
            // from an earlier bind.
            precipitationIcon.setAlpha( 1.0f );
            // Only values at or above the threshold are passed through Utils.round with 5 before
            // formatting.
            precipitationValueLabel.setText( FormatUtils.formatPrecipPercent( Utils.round( precipChance, 5 ) ) );
        }
    }

    private void hideAlertBarIfNoAlerts()
    {
        List<AlertInfo> alertsInfo = getAlertsInfo();
        // A null or empty alert list hides the bar. With alerts the bar's visibility is left as
        // the layout or superclass set it.
        if( alertsInfo == null || alertsInfo.isEmpty() )
        {
            View alertBar = itemView.findViewById( R.id.alert_bar_container );
            if( alertBar != null )
            {
                alertBar.setVisibility( View.GONE );
            }
        }
    }

    private void fixDimensForSmallDevice()
    {
        if( isSmallDevice )
        {
            View titleSection = itemView.findViewById( R.id.title_section );
            RelativeLayout.LayoutParams titleSectionLayoutParams = (RelativeLayout.LayoutParams) titleSection.getLayoutParams();
            int titleMargin = (int) getContext().getResources().getDimension( R.dimen.wt_insight_weekend_item_title_marginBottom_small );
            // Only the bottom margin is replaced; the other three margins are kept as they are.
            titleSectionLayoutParams.setMargins( titleSectionLayoutParams.leftMargin, titleSectionLayoutParams.topMargin, titleSectionLayoutParams.rightMargin, titleMargin );
            titleSection.setLayoutParams( titleSectionLayoutParams );
        }
    }

    private void updateDayPartViewGroupLayoutParams( ViewGroup dayPartViewGroup, boolean isSmallDevice )
    {
        // Small devices get a smaller slot height and bottom margin. The instanceof check also
        // skips parents whose params carry no margins.
        if( isSmallDevice && dayPartViewGroup != null && dayPartViewGroup.getLayoutParams() instanceof ViewGroup.MarginLayoutParams )
        {
            ViewGroup.MarginLayoutParams dayPartViewGroupLayoutParams = (ViewGroup.MarginLayoutParams) dayPartViewGroup.getLayoutParams();
            Resources resources = getContext().getResources();
            dayPartViewGroupLayoutParams.height = (int) resources.getDimension( R.dimen.wt_insight_day_part_item_size_small );
            dayPartViewGroupLayoutParams.bottomMargin = (int) resources.getDimension( R.dimen.wt_insight_day_parts_item_day_part_margin_bottom_small );
            dayPartViewGroup.setLayoutParams( dayPartViewGroupLayoutParams );
        }
    }
}
