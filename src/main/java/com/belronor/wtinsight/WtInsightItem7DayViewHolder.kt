/*
 * Binds a seven-day forecast card: it sets the location and title labels, then fills one grid row
 * per day with date, high and low temperature, sky icon and precipitation, sized by a Standard or
 * Small resource set. It returns alerts for the seven whole UTC days that follow today. For
 * weather events, it lazily builds highlightable fields: for every day row and each of five cells,
 * a detached copy of the cell plus its position relative to the card. These are grouped into
 * per-category lists and a field-to-live-view map. `highlightableFieldsChanged` compares the
 * stored geometry against the live cells, and `clearHighlightableFields` empties the lists so they
 * are rebuilt. `onBind` must run first, because it assigns the grid and fills `dailyForecasts`,
 * which the highlight code walks.
 */
package com.belronor.wtinsight

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.DimenRes
import androidx.annotation.StyleRes
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

private const val DAY_ROW_ID_FORMAT = "wt_insight_daily_item_grid_day%d_row"

//region Constants
private const val GRID_DAY_ROW_PREFIX = "wt_insight_daily_item_grid_day"
//endregion

internal class WtInsightItem7DayViewHolder(root: ViewGroup) : WtInsightItemViewHolder(
    LayoutInflater.from(root.context).inflate(R.layout.wt_insight_daily_view_holder, root, false),
    WtInsightItem.SEVEN_DAY
) {
    /**
     * Assigned in `onBind`; calling grid code before the first bind throws.
     */
    private lateinit var dailyGridLayout: GridLayout
    private lateinit var alertBar: WtInsightAnimatedAlertBarView
    private var alertHeadlines: WxAlertHeadlines? = null
    private var dailyForecast: WxDailyForecast? = null
    private var adjustForSmallDevice: Boolean = false

    /**
     * Read on every use, so it always reflects the flag last passed to `setAdjustForSmallDevice`.
     */
    private val style: Style
        get() = if (adjustForSmallDevice) Style.Small else Style.Standard

    /**
     * Entry i belongs to grid row i + 1, and entry i of every highlight list below describes that
     * same day.
     */
    private val dailyForecasts = arrayListOf<DayForecast>()
    private val dateHighlightableFields = arrayListOf<WtInsightHighlightableField>()
    private val highTempHighlightableFields = arrayListOf<WtInsightHighlightableField>()
    private val lowTempHighlightableFields = arrayListOf<WtInsightHighlightableField>()
    private val skyConditionHighlightableFields = arrayListOf<WtInsightHighlightableField>()
    private val precipitationChanceHighlightableFields = arrayListOf<WtInsightHighlightableField>()
    /**
     * Links each highlight field to the live grid cell it was measured from.
     */
    private val highlightableFieldViews = hashMapOf<WtInsightHighlightableField, View>()

    override fun onBind(
        widget: WxWtInsightWidget,
        state: WtInsightItemState,
        progressBar: ProgressBar,
        location: WxLocation,
        units: WxUnit,
        language: WxLanguage,
        weatherEvents: WxWeatherEvent.WxWeatherEvents
    ) {
        // Throws `ClassCastException` if this holder is bound with any other state type.
        val sevenDayState = state as WtInsightItemSevenDayState

        // Stored before `super.onBind`, so if the base class calls overrides such as
        // `getAlertsInfo` during bind, they read this bind's data.
        alertHeadlines = sevenDayState.alertHeadlines
        dailyForecast = sevenDayState.dailyForecast

        super.onBind(widget, state, progressBar, location, units, language, weatherEvents)

        with(itemView.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_location_label)) {
            setFontFamily("OpenSansRegular")
            Utils.setText(this, location.description)
        }

        with(itemView.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_item_title_label)) {
            setFontFamily("OpenSansSemibold")
            Utils.setText(this@WtInsightItem7DayViewHolder.context, language, C.StringResNames.WT_INSIGHT_DAILY_TITLE, this)
        }

        dailyGridLayout = itemView.findViewById(R.id.wt_insight_daily_item_grid)
        alertBar = itemView.findViewById(R.id.wt_insight_animated_alert_bar)

        // Runs after both view lookups, because the grid setup writes padding and margins on
        // `dailyGridLayout`.
        initDailyForecastGrid()
    }

    //region ---------- Lifecycle

    override fun onRecycled() {
        // `dailyForecasts` must be emptied here, because `initDailyForecastGrid` appends to it;
        // without the clear, a rebind would carry the old days before the new ones.
        super.onRecycled()
        alertHeadlines = null
        dailyForecast = null
        dailyForecasts.clear()
    }

    //endregion

    private fun setAdjustForSmallDevice(adjustForSmallDevice: Boolean) {
        // The flag is stored first because `style` reads it to choose which padding dimensions
        // apply.
        this.adjustForSmallDevice = adjustForSmallDevice

        val paddingTop = itemView.dimen(style.layoutPaddingTopDimen).toInt()
        val paddingBottom = itemView.dimen(style.layoutPaddingBottomDimen).toInt()

        dailyGridLayout.setPadding(dailyGridLayout.paddingLeft, paddingTop, dailyGridLayout.paddingRight, paddingBottom)
    }

    /**
     * Fits when the bottom edge plus the margin lies above the ad holder: a bottom of 900 px, a
     * margin of 16 and an ad top of 920 give 916 < 920, so it fits.
     */
    override fun canFitAd(): Boolean {
        // Check the bottom most widget depending on if there is an active alert
        // 1/ If there is an active alert check the alert bar
        // 2/ If there is not an active alert check the daily forecast grid
        with(context.resources) {
            val fitPadding = getDimension(R.dimen.wt_insight_ad_holder_top_margin)
            return itemView.findViewById<View>(if (getAlertsInfo().isNullOrEmpty()) {
                R.id.wt_insight_daily_item_grid
            } else {
                R.id.wt_insight_animated_alert_bar
            }).rectOnScreen.bottom + fitPadding < widget.adHolderRect.top
        }
    }

    /**
     * Once these lists are empty, the next `updateHighlightableFields` rebuilds them from the
     * current layout.
     */
    override fun clearHighlightableFields() {
        dateHighlightableFields.clear()
        highTempHighlightableFields.clear()
        lowTempHighlightableFields.clear()
        skyConditionHighlightableFields.clear()
        precipitationChanceHighlightableFields.clear()
        highlightableFieldViews.clear()
        super.clearHighlightableFields()
    }

    //region ---------- Alerts

    override fun getAlertsInfo(): List<AlertInfo>? {
        // Starts at 00:00:00 UTC of tomorrow, so today's alerts are excluded and the window covers
        // days one to seven.
        val from = DateTime.now(DateTimeZone.UTC).plusDays(1).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC)
        // Ends one second before the start of day D+8; that start of day is taken in UTC, like the
        // window start.
        val to = DateTime.now(DateTimeZone.UTC).plusDays(8).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).minusSeconds(1)
        // Returns null when no headlines were bound.
        return alertHeadlines?.let { WxAlertHeadlinesUtils.getAlertInfoList(it, context, from, to) }
    }

    //endregion

    //region ---------- Weather Events

    override fun getHighlightableFieldPopOutHeightScaling(index: Int): Float {
        // Fields after the first two pop out 5% taller; indices 0 and 1 keep the base scaling.
        return if (index > 1) {
            1.05f
        } else super.getHighlightableFieldPopOutHeightScaling(index)
    }

    /**
     * Adds three day-based periods to the base list, so this card takes part in events for those
     * periods.
     */
    override fun getWeatherEventPeriods(): MutableList<WxWeatherEvent.WxWeatherEventPeriod> {
        return super.getWeatherEventPeriods().apply {
            add(WxWeatherEvent.WxWeatherEventPeriod.HOURLY_DAY)
            add(WxWeatherEvent.WxWeatherEventPeriod.DAY)
            add(WxWeatherEvent.WxWeatherEventPeriod.DAY_RANGE)
        }
    }

    override fun updateHighlightableFields(
        period: WxWeatherEvent.WxWeatherEventPeriod,
        category: WxWeatherEvent.WxWeatherEventCategory,
        highlightableFields: MutableList<WtInsightHighlightableField>
    ) {
        // Initialize highlight fields lazily
        initHighlightableFieldsIfNecessary()

        // Several categories share one group: precipitation and visibility events highlight the
        // sky-condition cells, and wind or derived temperatures highlight the date cells. Unlisted
        // categories add nothing.
        highlightableFields.addAll(when (category) {
            WxWeatherEvent.WxWeatherEventCategory.WIND_CHILL,
            WxWeatherEvent.WxWeatherEventCategory.HEAT_INDEX,
            WxWeatherEvent.WxWeatherEventCategory.DEW_POINT,
            WxWeatherEvent.WxWeatherEventCategory.TEMPERATURE_DELTA,
            WxWeatherEvent.WxWeatherEventCategory.WIND -> dateHighlightableFields
            WxWeatherEvent.WxWeatherEventCategory.TEMPERATURE_LOWER -> lowTempHighlightableFields
            WxWeatherEvent.WxWeatherEventCategory.TEMPERATURE_HIGHER -> highTempHighlightableFields
            WxWeatherEvent.WxWeatherEventCategory.PRECIPITATION,
            WxWeatherEvent.WxWeatherEventCategory.SKY_CONDITION,
            WxWeatherEvent.WxWeatherEventCategory.VISIBILITY -> skyConditionHighlightableFields
            else -> listOf()
        })

        super.updateHighlightableFields(period, category, highlightableFields)
    }

    override fun updateHighlightableFieldViews(highlightableFieldViews: MutableMap<WtInsightHighlightableField, View>) {
        highlightableFieldViews.putAll(this@WtInsightItem7DayViewHolder.highlightableFieldViews)
        super.updateHighlightableFieldViews(highlightableFieldViews)
    }

    override fun showDividersForHighlightableFieldsGroup(): Boolean {
        return true
    }

    /**
     * The geometry is checked only once fields exist. Each list must hold one entry per day, or
     * the indexing below throws.
     */
    override fun highlightableFieldsChanged(): Boolean {
        val initialized = dateHighlightableFields.isNotEmpty() ||
                highTempHighlightableFields.isNotEmpty() ||
                lowTempHighlightableFields.isNotEmpty() ||
                skyConditionHighlightableFields.isNotEmpty() ||
                precipitationChanceHighlightableFields.isNotEmpty()

        if (initialized) {
            // One array is reused for the card's position and for each cell's position.
            val position = IntArray(2)
            itemView.getLocationOnScreen(position)
            // Positions are measured from the card's padded content corner. A card at (0,200) with
            // padding (16,8) and a cell at (40,260) gives x=24, y=52.
            val rootX = position[0] + itemView.paddingLeft
            val rootY = position[1] + itemView.paddingTop

            dailyForecasts.forEachIndexed { index, dailyForecast ->
                val layoutName = "$GRID_DAY_ROW_PREFIX%d_row".format(Locale.ENGLISH, index + 1)
                val row = itemView.findViewById<ViewGroup>(Utils.getIdRes(context, language, layoutName))

                val dateField = row.findViewById<View>(R.id.wt_insight_daily_item_day_day_of_week_and_date_field)
                dateField.getLocationOnScreen(position)
                dateHighlightableFields[index].apply {
                    // Exact equality: a shift or resize of even one pixel reports a change and
                    // ends the check early.
                    if (!(x == (position[0] - rootX).toFloat() &&
                          y == (position[1] - rootY).toFloat() &&
                          width == dateField.width &&
                          height == dateField.height)) {
                        return true
                    }
                }

                val highTempField = row.findViewById<View>(R.id.wt_insight_daily_item_day_high_temperature_field)
                highTempField.getLocationOnScreen(position)
                highTempHighlightableFields[index].apply {
                    if (!(x == (position[0] - rootX).toFloat() &&
                          y == (position[1] - rootY).toFloat() &&
                          width == highTempField.width &&
                          height == highTempField.height)) {
                        return true
                    }
                }

                val lowTempField = row.findViewById<View>(R.id.wt_insight_daily_item_day_low_temperature_field)
                lowTempField.getLocationOnScreen(position)
                lowTempHighlightableFields[index].apply {
                    if (!(x == (position[0] - rootX).toFloat() &&
                          y == (position[1] - rootY).toFloat() &&
                          width == lowTempField.width &&
                          height == lowTempField.height)) {
                        return true
                    }
                }

                val skyConditionField = row.findViewById<View>(R.id.wt_insight_daily_item_day_sky_condition_field)
                skyConditionField.getLocationOnScreen(position)
                skyConditionHighlightableFields[index].apply {
                    if (!(x == (position[0] - rootX).toFloat() &&
                          y == (position[1] - rootY).toFloat() &&
                          width == skyConditionField.width &&
                          height == skyConditionField.height)) {
                        return true
                    }
                }

                val precipitationChanceField = row.findViewById<View>(R.id.wt_insight_daily_item_day_precipitation_chance_field)
                precipitationChanceField.getLocationOnScreen(position)
                precipitationChanceHighlightableFields[index].apply {
                    if (!(x == (position[0] - rootX).toFloat() &&
                          y == (position[1] - rootY).toFloat() &&
                          width == precipitationChanceField.width &&
                          height == precipitationChanceField.height)) {
                        return true
                    }
                }
            }
        }

        // Reached only when nothing differs or no fields exist yet; the base class then decides.
        return super.highlightableFieldsChanged()
    }

    //endregion

    //region ---------- Daily Forecast Grid

    private fun initDailyForecastGrid() {
        // The size class is fixed before any row is filled, since every row reads `style`.
        val isSmallDevice = context.isSmallDevice()
        setAdjustForSmallDevice(isSmallDevice)

        applyMarginsForGridLayout(isSmallDevice)

        // Create the daily forecasts
        val forecasts = dailyForecast.sevenDaysForecast()
        // Each forecast fills the row with the same number plus one and is also kept in
        // `dailyForecasts` for the highlight code.
        forecasts.forEachIndexed { index, dailyForecast ->
            val day = index + 1

            dailyForecasts.add(dailyForecast)

            val layoutName = "$GRID_DAY_ROW_PREFIX%d_row".format(Locale.ENGLISH, day)
            val row = itemView.findViewById<ViewGroup>(Utils.getIdRes(context, language, layoutName))

            // Date
            setDateField(row.findViewById(R.id.wt_insight_daily_item_day_day_of_week_and_date_field), dailyForecast)

            // High temp
            setHighTempField(row.findViewById(R.id.wt_insight_daily_item_day_high_temperature_field), dailyForecast)

            // Low temp
            setLowTempField(row.findViewById(R.id.wt_insight_daily_item_day_low_temperature_field), dailyForecast)

            // Sky condition
            setSkyConditionField(row.findViewById(R.id.wt_insight_daily_item_day_sky_condition_field), dailyForecast)

            // Precipitation chance
            setPrecipitationChanceField(row.findViewById(R.id.wt_insight_daily_item_day_precipitation_chance_field), dailyForecast)

            // The row height comes from the style; layout params are reassigned and layout is
            // requested so the new height takes effect.
            with(row.layoutParams) {
                height = itemView.dimen(style.dayRowHeightDimen).toInt()
                row.layoutParams = this
            }
            row.requestLayout()
        }
    }

    /**
     * Only small devices change the margin, and only when the grid's params are
     * `MarginLayoutParams`; other margins keep their values.
     */
    private fun applyMarginsForGridLayout(isSmallDevice: Boolean) {
        // Only small devices get the reduced bottom margin
        if (!isSmallDevice) return

        dailyGridLayout.layoutParams?.also { layoutParams ->
            (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                val bottomMargin = context.dimen(R.dimen.wt_insight_daily_grid_padding_bottom_small).toInt()
                setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
                dailyGridLayout.layoutParams = this
                dailyGridLayout.requestLayout()
            }
        }
    }

    private fun setDateField(field: View, dailyForecast: DayForecast) {
        // Day of the week
        with(field.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_daily_item_day_day_of_week)) {
            setTextAppearance(style.dayOfWeekTextStyle)
            setFontFamily("OpenSansBold")
            text = dailyForecast.dayOfWeek
        }

        // Date
        with(field.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_daily_item_day_date)) {
            setTextAppearance(style.dateTextStyle)
            setFontFamily("OpenSansRegular")
            text = dailyForecast.date
        }
    }

    /**
     * Used both for live grid cells and for the detached copies, so both look the same.
     */
    private fun setHighTempField(field: View, dailyForecast: DayForecast) {
        with(field.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_daily_item_day_high_temperature)) {
            text = dailyForecast.maxTemperature
            setTextAppearance(style.maxTemperatureStyle)
            setFontFamily("OpenSansSemibold")
        }
    }

    private fun setLowTempField(field: View, dailyForecast: DayForecast) {
        with(field.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_daily_item_day_low_temperature)) {
            text = dailyForecast.minTemperature
            setTextAppearance(style.minTemperatureStyle)
            setFontFamily("OpenSansLight")
        }
    }

    private fun setSkyConditionField(field: View, dailyForecast: DayForecast) {
        with(field.findViewById<ImageView>(R.id.wt_insight_daily_item_day_sky_condition)) {

            // Layout params
            with(layoutParams) {
                // The icon size comes from the style; the params are reassigned so the view
                // applies them.
                width = itemView.dimen(style.skyConditionIconWidthDimen).toInt()
                height = itemView.dimen(style.skyConditionIconHeightDimen).toInt()
                layoutParams = this
            }

            setImageResource(dailyForecast.weatherIcon)
        }
    }

    private fun setPrecipitationChanceField(field: View, dailyForecast: DayForecast) {
        // The style's start padding is written into the left slot; the other three sides keep
        // their values.
        field.setPadding(
                itemView.dimen(style.precipitationFieldPaddingStartDimen).toInt(),
                field.paddingTop,
                field.paddingRight,
                field.paddingBottom)

        // Precipitation type icon
        with(field.findViewById<ImageView>(R.id.wt_insight_daily_item_day_precipitation_type_icon)) {
            // Fades the type icon when the value is below 1: 0 gives 0.5 alpha, and 20 gives 1.0.
            alpha = if (dailyForecast.precipitation >= 1) 1.0f else 0.5f
            // -111 means there is no precipitation icon
            if (dailyForecast.precipitationIcon != -111) {
                setImageResource(dailyForecast.precipitationIcon)
            }
        }

        // Precipitation chance text
        with(field.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_daily_item_day_precipitation_chance)) {
            // Skips the text when the inflated layout has no precipitation text view.
            if (this != null) {
                text = formatPrecipitation(dailyForecast.precipitation)
                setTextAppearance(style.precipitationChanceTextStyle)
                setFontFamily("OpenSansSemibold")
            }
        }
    }

    //endregion

    private fun initHighlightableFieldsIfNecessary() {
        // Rebuilds when any of the five lists is empty; a full build appends one entry per day to
        // each list.
        if (dateHighlightableFields.isEmpty() || highTempHighlightableFields.isEmpty() ||
            lowTempHighlightableFields.isEmpty() || skyConditionHighlightableFields.isEmpty() ||
            precipitationChanceHighlightableFields.isEmpty()) {

            // Each cell is inflated again with no parent, filled through the same setters as the
            // live row, and handed to the field as its detached view. The live cell supplies the
            // position and size.
            val inflater = LayoutInflater.from(context)
            val position = IntArray(2)
            itemView.getLocationOnScreen(position)

            val rootX = position[0] + itemView.paddingLeft
            val rootY = position[1] + itemView.paddingTop

            dailyForecasts.forEachIndexed { index, dailyForecast ->
                val layoutName = "$GRID_DAY_ROW_PREFIX%d_row".format(Locale.ENGLISH, index + 1)
                val row = itemView.findViewById<ViewGroup>(Utils.getIdRes(context, language, layoutName))

                // Date
                val dateField = inflater.inflate(R.layout.wt_insight_daily_day_row_day_of_week_and_date_field, null)
                setDateField(dateField, dailyForecast)
                val dateFieldView = row.findViewById<View>(R.id.wt_insight_daily_item_day_day_of_week_and_date_field)
                dateFieldView.getLocationOnScreen(position)
                // Titles combine day of week and date, and the others add a bracketed suffix such
                // as the max temperature or "[sky condition]".
                val dateFieldTitle = "${dailyForecast.dayOfWeek} - ${dailyForecast.date}"
                WtInsightHighlightableField(
                        dateFieldTitle,
                        (position[0] - rootX).toFloat(),
                        (position[1] - rootY).toFloat(),
                        dateFieldView.width,
                        dateFieldView.height,
                        dateField,
                        dailyForecast.timeInterval
                ).apply {
                    dateHighlightableFields.add(this)
                    highlightableFieldViews[this] = dateFieldView
                }

                // High temp
                val highTempField = inflater.inflate(R.layout.wt_insight_daily_day_row_high_temp_field, null)
                setHighTempField(highTempField, dailyForecast)
                val highTempFieldView = row.findViewById<View>(R.id.wt_insight_daily_item_day_high_temperature_field)
                highTempFieldView.getLocationOnScreen(position)
                val highTempFieldTitle = "$dateFieldTitle [${dailyForecast.maxTemperature}]"
                WtInsightHighlightableField(
                        highTempFieldTitle,
                        (position[0] - rootX).toFloat(),
                        (position[1] - rootY).toFloat(),
                        highTempFieldView.width,
                        highTempFieldView.height,
                        highTempField,
                        dailyForecast.timeInterval
                ).apply {
                    highTempHighlightableFields.add(this)
                    highlightableFieldViews[this] = highTempFieldView
                }

                // Low Temp
                val lowTempField = inflater.inflate(R.layout.wt_insight_daily_day_row_low_temp_field, null)
                setLowTempField(lowTempField, dailyForecast)
                val lowTempFieldView = row.findViewById<View>(R.id.wt_insight_daily_item_day_low_temperature_field)
                lowTempFieldView.getLocationOnScreen(position)
                val lowTempFieldTitle = "$dateFieldTitle [${dailyForecast.minTemperature}]"
                WtInsightHighlightableField(
                        lowTempFieldTitle,
                        (position[0] - rootX).toFloat(),
                        (position[1] - rootY).toFloat(),
                        lowTempFieldView.width,
                        lowTempFieldView.height,
                        lowTempField,
                        dailyForecast.timeInterval
                ).apply {
                    lowTempHighlightableFields.add(this)
                    highlightableFieldViews[this] = lowTempFieldView
                }

                // Sky Condition
                val skyConditionField = inflater.inflate(R.layout.wt_insight_daily_day_row_sky_condition_field, null)
                setSkyConditionField(skyConditionField, dailyForecast)
                val skyConditionFieldView = row.findViewById<View>(R.id.wt_insight_daily_item_day_sky_condition_field)
                skyConditionFieldView.getLocationOnScreen(position)
                val skyConditionFieldTitle = "$dateFieldTitle [sky condition]"
                WtInsightHighlightableField(
                        skyConditionFieldTitle,
                        (position[0] - rootX).toFloat(),
                        (position[1] - rootY).toFloat(),
                        skyConditionFieldView.width,
                        skyConditionFieldView.height,
                        skyConditionField,
                        dailyForecast.timeInterval
                ).apply {
                    skyConditionHighlightableFields.add(this)
                    highlightableFieldViews[this] = skyConditionFieldView
                }

                // Precipitation Chance
                val precipitationChanceField = inflater.inflate(R.layout.wt_insight_daily_day_row_precipitation_chance_field, null)
                setPrecipitationChanceField(precipitationChanceField, dailyForecast)
                val precipitationChanceFieldView = row.findViewById<View>(R.id.wt_insight_daily_item_day_precipitation_chance_field)
                precipitationChanceFieldView.getLocationOnScreen(position)
                val precipitationChanceFieldTitle = "$dateFieldTitle [precipitation chance]"
                WtInsightHighlightableField(
                        precipitationChanceFieldTitle,
                        (position[0] - rootX).toFloat(),
                        (position[1] - rootY).toFloat(),
                        precipitationChanceFieldView.width,
                        precipitationChanceFieldView.height,
                        precipitationChanceField,
                        dailyForecast.timeInterval
                ).apply {
                    precipitationChanceHighlightableFields.add(this)
                    highlightableFieldViews[this] = precipitationChanceFieldView
                }
            }
        }
    }

    //region ---------- Styles

    private sealed class Style(@DimenRes val layoutPaddingTopDimen: Int,
                               @DimenRes val layoutPaddingBottomDimen: Int,
                               @StyleRes val dayOfWeekTextStyle: Int,
                               @StyleRes val dateTextStyle: Int,
                               @StyleRes val maxTemperatureStyle: Int,
                               @StyleRes val minTemperatureStyle: Int,
                               @DimenRes val skyConditionIconWidthDimen: Int,
                               @DimenRes val skyConditionIconHeightDimen: Int,
                               @StyleRes val precipitationChanceTextStyle: Int,
                               @DimenRes val precipitationFieldPaddingStartDimen: Int,
                               @DimenRes val dayRowHeightDimen: Int) {
        /**
         * Constructor arguments are positional, so each value must sit in the slot its parameter
         * names; `Small` swaps every resource for its smaller variant.
         */
        object Standard : Style(
                R.dimen.wt_insight_daily_grid_padding_top,
                R.dimen.wt_insight_daily_grid_padding_bottom,
                R.style.WtInsightDailyDayOfWeekText,
                R.style.WtInsightDailyDateText,
                R.style.WtInsightDailyMaxTemperatureText,
                R.style.WtInsightDailyMinTemperatureText,
                R.dimen.wt_insight_daily_grid_weather_conditions_icon_width,
                R.dimen.wt_insight_daily_grid_weather_conditions_icon_height,
                R.style.WtInsightDailyPrecipitationChanceText,
                R.dimen.wt_insight_daily_item_day_precipitation_chance_field_paddingStart,
                R.dimen.wt_insight_daily_item_grid_day_row_height
        )

        object Small : Style(
                R.dimen.wt_insight_daily_grid_padding_top_small,
                R.dimen.wt_insight_daily_grid_padding_bottom_small,
                R.style.WtInsightDailyDayOfWeekTextSmall,
                R.style.WtInsightDailyDateTextSmall,
                R.style.WtInsightDailyMaxTemperatureTextSmall,
                R.style.WtInsightDailyMinTemperatureTextSmall,
                R.dimen.wt_insight_daily_grid_weather_conditions_icon_width_small,
                R.dimen.wt_insight_daily_grid_weather_conditions_icon_height_small,
                R.style.WtInsightDailyPrecipitationChanceTextSmall,
                R.dimen.wt_insight_daily_item_day_precipitation_chance_field_paddingStart_small,
                R.dimen.wt_insight_daily_item_grid_day_row_height_small
        )
    }

    //endregion
}
