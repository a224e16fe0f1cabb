/*
 * Binds the hourly insight card: it takes alert headlines and an hourly forecast from the item
 * state, labels the location and title, and fills one grid row per entry of getFiveHoursForecast.
 * Each row has four cells (hour, temperature, sky condition, precipitation chance), and
 * hourlyForecasts records the rows in order so that row index i pairs with entry i of each
 * highlightable list. When highlighting is requested, initHighlightableFieldsIfNecessary builds
 * detached copies of each cell, records the live cell's offset and size relative to the item's
 * padded origin, and the category decides which group goes to the base class.
 * highlightableFieldsChanged compares those stored rectangles with the current layout to detect a
 * re-layout. The grid must be filled by onBind before the highlight methods run, because both of
 * them iterate hourlyForecasts.
 */
package com.belronor.wtinsight

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.RectF
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.belronor.wtinsight.WtInsightHighlightableField.ContentCenteringAnimationProvider
import com.belronor.wtinsight.WxWeatherEvent.WxWeatherEventCategory
import com.belronor.wtinsight.WxWeatherEvent.WxWeatherEventPeriod
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.Locale

/**
 * Inflates the hourly layout with root supplying layout params but not attached (attachToRoot
 * false), and tags the holder as the HOURLY item.
 */
internal class WtInsightItemHourlyViewHolder(root: ViewGroup) :
    /* item view BEGIN */WtInsightItemViewHolder(LayoutInflater.from(root.getContext())
    .inflate(R.layout.wt_insight_hourly_view_holder, root, false), WtInsightItem.HOURLY) {

    /**
     * Forecasts actually written to rows, in row order; its indices drive the row id lookups and
     * index the four highlightable lists.
     */
    private val hourlyForecasts = ArrayList<HourForecast>()
    /**
     * Copied from the bound state in onBind and nulled in onRecycled; getAlertsInfo returns null
     * while it is null.
     */
    private var  alertHeadlines: WxAlertHeadlines? = null
    private var  hourlyForecast: WxHourlyForecast? = null

    /**
     * The four lists run in parallel, one field per grid row in row order, so entry i of each
     * describes row i + 1.
     */
    private val highlightableHourFields = ArrayList<WtInsightHighlightableField>()
    private val highlightableTemperatureFields = ArrayList<WtInsightHighlightableField>()
    private val highlightableSkyConditionFields = ArrayList<WtInsightHighlightableField>()
    private val highlightablePrecipitationFields = ArrayList<WtInsightHighlightableField>()
    /**
     * Maps each highlightable field to the live cell view in the grid whose position it was
     * measured from.
     */
    private val highlightableFieldViews = HashMap<WtInsightHighlightableField, View>()

    /* lifecycle BEGIN */
    override fun onBind(
        widget: WxWtInsightWidget,
        state: WtInsightItemState,
        progressBar: ProgressBar,
        location: WxLocation,
        units: WxUnit,
        language: WxLanguage,
        weatherEvents: WxWeatherEvent.WxWeatherEvents
    ) {
        // The cast throws ClassCastException if the holder is bound with any state other than
        // WtInsightItemHourlyState; the values are stored before super.onBind so anything it
        // invokes that reads them sees this bind's data.
        with(state as WtInsightItemHourlyState) {
            this@WtInsightItemHourlyViewHolder.alertHeadlines = alertHeadlines
            this@WtInsightItemHourlyViewHolder.hourlyForecast = hourlyForecast
        }

        super.onBind(widget, state, progressBar, location, units, language, weatherEvents)

        with(itemView.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_location_label)) {
            setFontFamily("OpenSansRegular")
            Utils.setText(this, location.description)
        }

        with(itemView.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_item_title_label)) {
            setFontFamily("OpenSansSemibold")
            Utils.setText(this@WtInsightItemHourlyViewHolder.context, language, C.StringResNames.WT_INSIGHT_HOURLY_TITLE, this)
        }

        // Runs after the base bind; setRow needs the holder's language to be non-null and throws
        // IllegalArgumentException otherwise.
        initFiveHoursGrid()
    }

    /**
     * Resets the grid data and the cached state; the highlightable field lists are emptied
     * separately through clearHighlightableFields.
     */
    override fun onRecycled() {
        super.onRecycled()
        hourlyForecasts.clear()
        alertHeadlines = null
        hourlyForecast = null
    }
    /* lifecycle END */

    override fun getAlertsInfo(): List<AlertInfo>? {
        // Alerts are limited to the next five whole UTC hours: at 14:20 UTC, from rounds up to
        // 15:00 and to is 20:00, while exactly 14:00:00.000 stays 14:00.
        val from = DateTime.now(DateTimeZone.UTC).hourOfDay().roundCeilingCopy()
        val to = from.plusHours(5)
        return alertHeadlines?.let { WxAlertHeadlinesUtils.getAlertInfoList(it, context, from, to) }
    }

    override fun getWeatherEventPeriods(): MutableList<WxWeatherEventPeriod> {
        // Extends the base list, so the hourly periods come after whatever periods the base class
        // supplies.
        val weatherEventPeriods = super.getWeatherEventPeriods()
        weatherEventPeriods.add(WxWeatherEventPeriod.HOUR)
        weatherEventPeriods.add(WxWeatherEventPeriod.HOURLY_FULLDAY)
        weatherEventPeriods.add(WxWeatherEventPeriod.HOUR_RANGE)
        return weatherEventPeriods
    }

    /**
     * Empties this holder's groups and view map before the base clears its own, so
     * initHighlightableFieldsIfNecessary rebuilds them on the next highlight request.
     */
    override fun clearHighlightableFields() {
        highlightableHourFields.clear()
        highlightableTemperatureFields.clear()
        highlightableSkyConditionFields.clear()
        highlightablePrecipitationFields.clear()
        highlightableFieldViews.clear()
        super.clearHighlightableFields()
    }

    override fun updateHighlightableFields(
        period: WxWeatherEventPeriod,
        category: WxWeatherEventCategory,
        highlightableFields: MutableList<WtInsightHighlightableField>
    ) {
        // Builds the fields first if any group is still empty, so the additions below are not
        // empty lists.
        initHighlightableFieldsIfNecessary()
        when (category) {
            // Wind events highlight the hour cells; precipitation, sky and visibility events use
            // the sky-condition cells, and the precipitation-chance group is not added for any
            // category.
            WxWeatherEventCategory.WIND -> highlightableFields.addAll(highlightableHourFields)

            WxWeatherEventCategory.DEW_POINT,
            WxWeatherEventCategory.TEMPERATURE,
            WxWeatherEventCategory.TEMPERATURE_HIGHER,
            WxWeatherEventCategory.TEMPERATURE_LOWER,
            WxWeatherEventCategory.TEMPERATURE_DELTA,
            WxWeatherEventCategory.HEAT_INDEX,
            WxWeatherEventCategory.WIND_CHILL -> highlightableFields.addAll(highlightableTemperatureFields)

            WxWeatherEventCategory.PRECIPITATION,
            WxWeatherEventCategory.SKY_CONDITION,
            WxWeatherEventCategory.VISIBILITY -> highlightableFields.addAll(highlightableSkyConditionFields)

            else -> this.logDebug("Highlightable fields weren't updated. Unknown category provided: $category")
        }
        // The base call runs after this holder's fields have been appended to the caller's list.
        super.updateHighlightableFields(period, category, highlightableFields)
    }

    override fun updateHighlightableFieldViews(highlightableFieldViews: MutableMap<WtInsightHighlightableField, View>) {
        // Merges this holder's field-to-view pairs into the caller's map before the base adds its
        // own.
        highlightableFieldViews.putAll(this.highlightableFieldViews)
        super.updateHighlightableFieldViews(highlightableFieldViews)
    }

    override fun showDividersForHighlightableFieldsGroup() = true

    override fun getHighlightableFieldPopOutHeightScaling(position: Int): Float {
        // Fields at positions 2 and above pop out 5% taller; positions 0 and 1 keep the base
        // scaling.
        if (position > 1) {
            return 1.05f
        }
        return super.getHighlightableFieldPopOutHeightScaling(position)
    }

    /**
     * Centers the hour text within a target rectangle: forward animations move the label so its
     * center meets the target's center, and reverse animations move it back to where it started.
     */
    object HourFieldContentCenteringAnimationProvider :
        ContentCenteringAnimationProvider {
        override fun getContentCenteringAnimation(
            targetFieldRect: RectF,
            fieldView: View
        ): Pair<List<Animator>, List<Animator>> {
            val forwardAnimations = ArrayList<Animator>()
            val reverseAnimations = ArrayList<Animator>()

            val contentView = fieldView.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_hourly_item_hour_time)
            // The label's bounds in the target's coordinate space; x and y already include the
            // current translation. For a target (100, 200, 180, 260) and a 40 by 20 label at x 10,
            // y 5, this is (110, 205, 150, 225).
            val contentRect = RectF(
                contentView.x + targetFieldRect.left,
                contentView.y + targetFieldRect.top,
                contentView.x + targetFieldRect.left + contentView.width,
                contentView.y + targetFieldRect.top + contentView.height
            )
            val contentCenterX = contentRect.centerX()
            val contentCenterY = contentRect.centerY()
            val targetFieldCenterX = targetFieldRect.centerX()
            val targetFieldCenterY = targetFieldRect.centerY()
            // Continuing the example, the target center (140, 230) minus the label center (130,
            // 215) gives an offset of (10, 15).
            val offsetX = targetFieldCenterX - contentCenterX
            val offsetY = targetFieldCenterY - contentCenterY

            // The offset is added to the existing translation because x and y already include it,
            // so a label at translation 0 ends at (10, 15).
            val translationX = contentView.translationX + offsetX
            val translationY = contentView.translationY + offsetY

            forwardAnimations.add(ObjectAnimator.ofFloat(contentView, View.TRANSLATION_X, contentView.translationX, translationX))
            forwardAnimations.add(ObjectAnimator.ofFloat(contentView, View.TRANSLATION_Y, contentView.translationY, translationY))
            reverseAnimations.add(ObjectAnimator.ofFloat(contentView, View.TRANSLATION_X, translationX, contentView.translationX))
            reverseAnimations.add(ObjectAnimator.ofFloat(contentView, View.TRANSLATION_Y, translationY, contentView.translationY))

            // First holds the forward animators and second the reverse ones, each with one X and
            // one Y translation.
            return Pair(forwardAnimations, reverseAnimations)
        }
    }
    /* item view END */

    /* 5H grid BEGIN */
    private fun initFiveHoursGrid() {
        // Cleared before refilling so row indices start again at 0; if the forecast or its
        // five-hour list is null, the grid is left as it was and the list stays empty.
        hourlyForecasts.clear()
        hourlyForecast?.getFiveHoursForecast(language)?.forEachIndexed { index, hourForecast ->
            setRow(index, hourForecast)
        }
    }

    private fun setRow(index: Int, hourForecast: HourForecast) {
        // Shadows the nullable property with a non-null local, or stops here with an exception
        // before anything is written.
        val language = language ?:
            throw IllegalArgumentException("Set language using: setLanguage(WxLanguage)")
        this.logDebug("setRow :: index = $index, forecast = $hourForecast")

        hourlyForecasts.add(hourForecast)

        // Row ids are 1-based: index 0 formats to wt_insight_hourly_item_hour1_row, which
        // Utils.getIdRes resolves to an id; Locale.ENGLISH keeps the digits ASCII whatever the
        // default locale.
        itemView.findViewById<ViewGroup>(
            Utils.getIdRes(context, language, String.format(Locale.ENGLISH, HOUR_ROW_ID_FORMAT, index + 1))
        ).apply {
            // Each setter is also applied to a detached copy of a cell in
            // initHighlightableFieldsIfNecessary, so a grid cell and its highlight copy show the
            // same content.
            setHourField(findViewById(R.id.wt_insight_hourly_item_hour_time_field), hourForecast)
            setTemperatureField(findViewById(R.id.wt_insight_hourly_item_hour_temperature_field), hourForecast)
            setSkyConditionField(findViewById(R.id.wt_insight_hourly_item_hour_sky_condition_field), hourForecast)
            setPrecipitationChanceField(findViewById(R.id.wt_insight_hourly_item_hour_precipitation_chance_field), hourForecast)
        }
    }

    private fun setHourField(fieldView: View, hourForecast: HourForecast) {
        with(fieldView.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_hourly_item_hour_time)) {
            setFontFamily("OpenSansSemibold")
            text = hourForecast.hour
        }
    }

    private fun setTemperatureField(fieldView: View, hourForecast: HourForecast) {
        with(fieldView.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_hourly_item_hour_temperature)) {
            setFontFamily("OpenSansRegular")
            text = hourForecast.temperature
        }
    }

    private fun setSkyConditionField(fieldView: View, hourForecast: HourForecast) {
        with(fieldView.findViewById<ImageView>(R.id.wt_insight_hourly_item_hour_sky_condition)) {
            setImageResource(hourForecast.weatherIcon)
        }
    }

    private fun setPrecipitationChanceField(fieldView: View, hourForecast: HourForecast) {
        with(fieldView.findViewById<ImageView>(R.id.wt_insight_hourly_item_hour_precipitation_chance_icon)) {
            setImageResource(hourForecast.precipitationIcon)
            // The icon is fully opaque when precipitation is 1 or more and half transparent below
            // 1.
            alpha = if (hourForecast.precipitation >= 1) {
                1.0f
            } else {
                0.5f
            }
        }

        with(fieldView.findViewById<CustomFontTextViewCompat>(R.id.wt_insight_hourly_item_hour_precipitation_chance)) {
            text = formatPrecipitation(hourForecast.precipitation)
            // Any precipitation above 0 switches the text to the semibold font.
            setFontFamily(if (hourForecast.precipitation > 0) {
                "OpenSansSemibold"
            } else {
                "OpenSansRegular"
            })
        }
    }

    /**
     * Returns true at the first cell whose stored offset or size no longer matches the current
     * layout, otherwise defers to the base; it indexes the four lists by row, so each list is
     * expected to hold one entry per hourlyForecasts row.
     */
    override fun highlightableFieldsChanged(): Boolean {
        if (highlightableHourFields.isNotEmpty() ||
            highlightableTemperatureFields.isNotEmpty() ||
            highlightableSkyConditionFields.isNotEmpty() ||
            highlightablePrecipitationFields.isNotEmpty()) {
            // One array is reused for every getLocationOnScreen call, each call overwriting it.
            val screenViewLocation = IntArray(2)
            itemView.getLocationOnScreen(screenViewLocation)
            // Offsets are measured from the item's padded top-left: an item at screen (0, 300)
            // with padding 16 left and 8 top has origin (16, 308), so a cell at (56, 340) is
            // stored as (40, 32).
            val itemX = screenViewLocation[0] + itemView.paddingLeft
            val itemY = screenViewLocation[1] + itemView.paddingTop

            hourlyForecasts.forEachIndexed { index, hourForecast ->
                val rowView = itemView.findViewById<ViewGroup>(
                    Utils.getIdRes(
                        context,
                        language,
                        String.format(Locale.ENGLISH, HOUR_ROW_ID_FORMAT, index + 1)
                    )
                )

                var fieldView: View = rowView.findViewById(R.id.wt_insight_hourly_item_hour_time_field)
                fieldView.getLocationOnScreen(screenViewLocation)
                var hourField = highlightableHourFields[index]
                if (hourField.x != (screenViewLocation[0] - itemX).toFloat() ||
                    hourField.y != (screenViewLocation[1] - itemY).toFloat() ||
                    hourField.width != fieldView.width ||
                    hourField.height != fieldView.height) {
                    return true
                }

                fieldView = rowView.findViewById(R.id.wt_insight_hourly_item_hour_temperature_field)
                fieldView.getLocationOnScreen(screenViewLocation)
                var temperatureField = highlightableTemperatureFields[index]
                if (temperatureField.x != (screenViewLocation[0] - itemX).toFloat() ||
                    temperatureField.y != (screenViewLocation[1] - itemY).toFloat() ||
                    temperatureField.width != fieldView.width ||
                    temperatureField.height != fieldView.height) {
                    return true
                }

                fieldView = rowView.findViewById(R.id.wt_insight_hourly_item_hour_sky_condition_field)
                fieldView.getLocationOnScreen(screenViewLocation)
                var skyConditionField = highlightableSkyConditionFields[index]
                if (skyConditionField.x != (screenViewLocation[0] - itemX).toFloat() ||
                    skyConditionField.y != (screenViewLocation[1] - itemY).toFloat() ||
                    skyConditionField.width != fieldView.width ||
                    skyConditionField.height != fieldView.height) {
                    return true
                }

                fieldView = rowView.findViewById(R.id.wt_insight_hourly_item_hour_precipitation_chance_field)
                fieldView.getLocationOnScreen(screenViewLocation)
                var precipitationField = highlightablePrecipitationFields[index]
                if (precipitationField.x != (screenViewLocation[0] - itemX).toFloat() ||
                    precipitationField.y != (screenViewLocation[1] - itemY).toFloat() ||
                    precipitationField.width != fieldView.width ||
                    precipitationField.height != fieldView.height) {
                    return true
                }
            }
        }

        return super.highlightableFieldsChanged()
    }

    private fun initHighlightableFieldsIfNecessary() {
        // Builds fields when any group is empty, such as after clearHighlightableFields; the
        // geometry comes from the live layout, so it reflects the positions at the moment of the
        // call.
        if (highlightableHourFields.isEmpty() ||
            highlightableTemperatureFields.isEmpty() ||
            highlightableSkyConditionFields.isEmpty() ||
            highlightablePrecipitationFields.isEmpty()) {
            // Cell copies are inflated with a null parent, so they stay detached from the grid and
            // serve only as the content shown for the highlight.
            val inflater = LayoutInflater.from(context)
            val screenViewLocation = IntArray(2)
            itemView.getLocationOnScreen(screenViewLocation)
            val itemX = screenViewLocation[0] + itemView.paddingLeft
            val itemY = screenViewLocation[1] + itemView.paddingTop

            hourlyForecasts.forEachIndexed { index, hourForecast ->
                val rowView = itemView.findViewById<ViewGroup>(
                    Utils.getIdRes(
                        context,
                        language,
                        String.format(Locale.ENGLISH, HOUR_ROW_ID_FORMAT, index + 1)
                    )
                )

                // The detached copy becomes the field's content view, while its offset and size
                // are taken from the matching live cell in the row.
                inflater.inflate(R.layout.wt_insight_hourly_item_hour_row_hour_field, null).also {
                    setHourField(it, hourForecast)
                }.let {
                    val fieldView: View = rowView.findViewById(R.id.wt_insight_hourly_item_hour_time_field)
                    fieldView.getLocationOnScreen(screenViewLocation)

                    // The key joins the row's hour text with a cell tag, and only the hour field
                    // gets the centering animation provider.
                    val highlightableField = WtInsightHighlightableField(
                        "${hourForecast.hour}[time]",
                        (screenViewLocation[0] - itemX).toFloat(), (screenViewLocation[1] - itemY).toFloat(),
                        fieldView.width, fieldView.height,
                        it, hourForecast.timeInterval,
                        HourFieldContentCenteringAnimationProvider
                    )

                    highlightableHourFields.add(highlightableField)
                    highlightableFieldViews[highlightableField] = fieldView
                }

                // Temperature cells follow the same pattern as the hour cells but use no
                // content-centering provider.
                inflater.inflate(R.layout.wt_insight_hourly_item_hour_row_temperature_field, null).also {
                    setTemperatureField(it, hourForecast)
                }.let {
                    val fieldView: View = rowView.findViewById(R.id.wt_insight_hourly_item_hour_temperature_field)
                    fieldView.getLocationOnScreen(screenViewLocation)

                    val highlightableField = WtInsightHighlightableField(
                        "${hourForecast.hour}[temperature]",
                        (screenViewLocation[0] - itemX).toFloat(), (screenViewLocation[1] - itemY).toFloat(),
                        fieldView.width, fieldView.height,
                        it, hourForecast.timeInterval
                    )

                    highlightableTemperatureFields.add(highlightableField)
                    highlightableFieldViews[highlightableField] = fieldView
                }

                // Sky-condition cells follow the same pattern; these are the fields handed out for
                // precipitation, sky and visibility events.
                inflater.inflate(R.layout.wt_insight_hourly_item_hour_row_sky_condition_field, null).also {
                    setSkyConditionField(it, hourForecast)
                }.let {
                    val fieldView: View = rowView.findViewById(R.id.wt_insight_hourly_item_hour_sky_condition_field)
                    fieldView.getLocationOnScreen(screenViewLocation)

                    val highlightableField = WtInsightHighlightableField(
                        "${hourForecast.hour}[sky condition]",
                        (screenViewLocation[0] - itemX).toFloat(), (screenViewLocation[1] - itemY).toFloat(),
                        fieldView.width, fieldView.height,
                        it, hourForecast.timeInterval
                    )

                    highlightableSkyConditionFields.add(highlightableField)
                    highlightableFieldViews[highlightableField] = fieldView
                }

                // Precipitation-chance cells are built and mapped like the others, and
                // highlightableFieldsChanged checks them too.
                inflater.inflate(R.layout.wt_insight_hourly_item_hour_row_precipitation_chance_field, null).also {
                    setPrecipitationChanceField(it, hourForecast)
                }.let {
                    val fieldView: View = rowView.findViewById(R.id.wt_insight_hourly_item_hour_precipitation_chance_field)
                    fieldView.getLocationOnScreen(screenViewLocation)

                    val highlightableField = WtInsightHighlightableField(
                        "${hourForecast.hour}[precipitation chance]",
                        (screenViewLocation[0] - itemX).toFloat(), (screenViewLocation[1] - itemY).toFloat(),
                        fieldView.width, fieldView.height,
                        it, hourForecast.timeInterval
                    )

                    highlightablePrecipitationFields.add(highlightableField)
                    highlightableFieldViews[highlightableField] = fieldView
                }
            }
        }
    }
    /* 5H grid END */

    companion object {
        const val HOUR_ROW_ID_FORMAT = "wt_insight_hourly_item_hour%d_row" // formatted with the 1-based row index
    }
}
