/*
 * Renders a weekend card with one or two day columns of day-part forecasts and a temperature
 * chart, and exposes the on-screen rectangles of their labels as highlightable fields. onBind
 * loads the state's day-part and hourly forecasts. On Saturday, or on Sunday before 22:00, it
 * first prepends past observations to both; it then groups day parts by weekday into WeekendData
 * and fills each day view group through showDayData. The highlightable field lists are built
 * lazily from the laid-out views, compared with fresh positions by highlightableFieldsChanged and
 * emptied by clearHighlightableFields; all of this reads weekendData, so onBind must have run and
 * onRecycled must not have run since. Which days count as the weekend comes from static
 * day-of-week numbers shared by every instance and set through setStartOfWeekendDOW.
 */
package com.belronor.wtinsight;

import android.content.res.Resources;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

class WtInsightItemWeekendViewHolder extends WtInsightItemViewHolder {

    /**
     * Weekend days in java.util.Calendar numbering (Sunday = 1, Saturday = 7); these are not final
     * because setStartOfWeekendDOW overwrites them for every instance at once.
     */
    private static int CAL_DOW_SATURDAY = Calendar.SATURDAY;
    private static int CAL_DOW_SUNDAY = Calendar.SUNDAY;
    /**
     * The same two weekend days in Joda numbering (Monday = 1 … Sunday = 7), which is what
     * fcstValidLocal.getDayOfWeek() returns when createWeekendData matches day parts.
     */
    private static int SUN_DOW_SATURDAY = org.joda.time.DateTimeConstants.SATURDAY;
    private static int SUN_DOW_SUNDAY = org.joda.time.DateTimeConstants.SUNDAY;
    /**
     * An hourly time counts as matching a day-part time when they differ by less than 1200
     * seconds; see isSecondsSimilar.
     */
    private static final long FCST_HOUR_TOLERANCE_TIME_SECONDS = TimeUnit.MINUTES.toSeconds(20);
    /**
     * Each day part is treated as six hours long, both to decide whether it is already in the past
     * (start + 6 h before now) and as the number of hourly points it contributes to the chart.
     */
    private static final int DAY_PART_DURATION_HOURS = 6;
    /**
     * A precipitation chance below this percentage is shown as zero and dimmed by
     * setPrecipitationField.
     */
    private static final int PRECIPITATION_CHANCE_THRESHOLD = 10;
    /**
     * Format strings filled with a 1-based index and resolved through Utils.getIdRes into view
     * ids, so day1/day2 and the day-part fields _1, _2, _3 in the layout must exist under exactly
     * these names.
     */
    private static final String DAY_VIEW_ID_FORMAT = "wt_insight_weekend_item_day%d";
    private static final String DAY_PART_FIELD_ID_FORMAT = "wt_insight_weekend_item_day_day_part_field_%d";
    private static final String DAY_PART_TEMPERATURE_FIELD_ID_FORMAT = "wt_insight_weekend_item_day_day_part_temperature_field_%d";
    private static final String DAY_PART_PRECIPITATION_FIELD_ID_FORMAT = "wt_insight_weekend_item_day_day_part_precipitation_field_%d";
    private static final String DAY_PART_SKY_CONDITION_FIELD_ID_FORMAT = "wt_insight_weekend_item_day_day_part_sky_condition_icon_field_%d";

    /**
     * Alpha applied to labels and icons of day parts whose six-hour slot has already ended.
     */
    private static final float OBS_ALPHA = 0.55f;

    /**
     * Built by createWeekendData during onBind and set to null in onRecycled; canFitAd,
     * highlightableFieldsChanged and initHighlightableFieldsIfNecessary dereference it without a
     * check.
     */
    private WeekendData weekendData;
    /**
     * Each entry is detached from its view and removed in onRecycled.
     */
    private final Map<View, View.OnLayoutChangeListener> registeredOnLayoutChangeListeners = new HashMap<>();
    /**
     * Per-bind forecast wrappers; addHistoricalToDayParts and mergeHistoricalIntoForecast change
     * their lists before any view is filled.
     */
    private WxHourlyForecast hourlyForecast;
    private WxDayPartsForecast dayPartsForecast;
    private WxAlertHeadlines alertHeadlines;

    private boolean isSmallDevice = false;

    /**
     * The date list holds one field per shown day; the other four lists hold one field per
     * non-overnight day part, concatenated day after day in the order
     * initHighlightableFieldsIfNecessary walks them, and highlightableFieldsChanged relies on that
     * same index order.
     */
    private final List<WtInsightHighlightableField> dateHighlightableFields = new ArrayList<>();
    private final List<WtInsightHighlightableField> dayPartHighlightableFields = new ArrayList<>();
    private final List<WtInsightHighlightableField> temperatureHighlightableFields = new ArrayList<>();
    private final List<WtInsightHighlightableField> skyConditionHighlightableFields = new ArrayList<>();
    private final List<WtInsightHighlightableField> precipitationChanceHighlightableFields = new ArrayList<>();
    /**
     * Maps each highlightable field to the live view in this item whose rectangle it recorded.
     */
    private final Map<WtInsightHighlightableField, View> highlightableFieldViews = new HashMap<>();

    /**
     * The layout is inflated with attachToRoot false, because RecyclerView attaches the item view
     * itself.
     */
    WtInsightItemWeekendViewHolder(@NonNull ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.wt_insight_weekend_item, parent, false), WtInsightItem.WEEKEND);
    }

    /**
     * Forecast adjustment must happen before createWeekendData, because that method and
     * showDayData read the adjusted lists to choose which parts land under Saturday and Sunday.
     */
    @Override
    void onBind(@NonNull WxWtInsightWidget widget, @NonNull WtInsightItemState wtInsightItemState, @NonNull ProgressBar progressBar,
                @NonNull WxLocation location, @NonNull WxUnit units, @NonNull WxLanguage language, @NonNull WxWeatherEvent.WxWeatherEvents wxWeatherEvents) {
        isSmallDevice = Extensions.isSmallDevice(getContext());

        final WtInsightItemWeekendState itemState = (WtInsightItemWeekendState) wtInsightItemState;
        // From here on the code adds to and removes from the lists held by these wrappers.
        dayPartsForecast = new WxDayPartsForecast(itemState.getDayPartsForecast());
        hourlyForecast = new WxHourlyForecast(itemState.getHourlyForecast());

        final WxHourlyHistorical hourlyHistorical = itemState.getHourlyHistorical();

        alertHeadlines = itemState.getAlertHeadlines();
        // On Saturday, or on Sunday before 22:00, past hours are filled in from observations so
        // the already elapsed parts of the shown days still have data. On Sunday from 22:00
        // onward, the card moves to the next weekend.
        if (isWeekend()) {
            addHistoricalToDayParts(hourlyHistorical, dayPartsForecast);
            mergeHistoricalIntoForecast(hourlyHistorical, hourlyForecast);
        } else if (isSundayAfter10PM()) {
            // Leading parts whose start is already past are dropped so that createWeekendData,
            // which takes the first run of matching weekdays, does not pick tonight's Sunday parts
            // instead of next Sunday's. The loop expects at least one part that starts in the
            // future.
            while (dayPartsForecast.forecasts.get(0).fcstValidLocal.isBeforeNow()) {
                dayPartsForecast.forecasts.remove(0);
            }
        }

        // Called only after the forecast lists are adjusted, so that nothing super.onBind triggers
        // sees the raw lists.
        super.onBind(widget, wtInsightItemState, progressBar, location, units, language, wxWeatherEvents);

        final CustomFontTextViewCompat locationLabel = itemView.findViewById(R.id.wt_insight_location_label);
        locationLabel.setFontFamily("OpenSansRegular");
        Utils.setText(locationLabel, location.getDescription());

        final CustomFontTextViewCompat itemTitleLabel = itemView.findViewById(R.id.wt_insight_item_title_label);
        itemTitleLabel.setFontFamily("OpenSansSemibold");
        Utils.setText(getContext(), language, C.StringResNames.WT_INSIGHT_WEEKEND_TITLE, itemTitleLabel);

        // weekendData must exist before fixDimensForSmallDevice and the showDayData calls below,
        // and before any highlightable-field method runs.
        weekendData = createWeekendData();
        fixDimensForSmallDevice();

        // In Sunday-only mode weekend[0] is Sunday, so only the day1 column is filled, and with
        // Sunday's parts; day2 is hidden below.
        final int count = weekendData.isSundayOnly ? 1 : 2;
        for (int index = 0; index < count; index++) {
            showDayData(index, weekendData.weekendDayPartsForecast.get(weekendData.weekend[index]));
        }

        if (weekendData.isSundayOnly) {
            final View day2LinearLayout = itemView.findViewById(R.id.wt_insight_weekend_item_day2);
            day2LinearLayout.setTag(""); // store special marker in tag
            day2LinearLayout.setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.wt_insight_weekend_item_day2).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns how many of the day's three displayed parts have ended, for the chart's darkened
     * area. day starts at 7 / 2 = 3 and drops once per daytime part, so any of the three slots
     * without a part is counted as past too. Example: parts Morning, Afternoon, Evening with the
     * first two ended gives 2 + 0 = 2; only Afternoon and Evening present with neither ended gives
     * 0 + 1 = 1.
     */
    private int countInPast(List<WxDayPartsForecast.WxDayPartForecast> weekendDayPartsForecast) {
        int result = 0;
        int day = DateTimeConstants.DAYS_PER_WEEK / 2;
        for (final WxDayPartsForecast.WxDayPartForecast item : weekendDayPartsForecast) {
            if (WxDayPartsForecast.WxDayPartForecast.isOvernight(item)) {
                continue;
            }

            // week day is displayed using 3 day parts
            day--;
            // week day is considered in past if it's values are past
            if (item.fcstValidLocal.plusHours(DAY_PART_DURATION_HOURS).isBeforeNow()) {
                result++;
            }
        }
        return result + day;
    }

    /**
     * Turns hourly observations, which are read newest first, into synthetic day parts placed in
     * front of the first forecast part. Needs at least two forecast parts to measure the spacing
     * between parts.
     */
    private void addHistoricalToDayParts(@Nullable WxHourlyHistorical hourlyHistorical, @Nullable WxDayPartsForecast forecast) {
        if ((hourlyHistorical == null) || (forecast == null) || (forecast.forecasts == null) || (forecast.forecasts.size() < 2)) {
            return;
        }

        // Padding continues from the newest-first order: each added hour is one hour earlier than
        // the last entry, repeating its temperature and icon, until 36 hourly entries exist. With
        // an empty list the UTC time starts at 0 − 3600 and the local time at now − 1 h.
        DateTime dtLocalNext = ArrayListEx.last(hourlyHistorical.validTimeLocal, DateTime.now());
        while (hourlyHistorical.validTimeUtc.size() < 36) {
            long utcSeconds = ArrayListEx.last(hourlyHistorical.validTimeUtc, 0L) - TimeUnit.HOURS.toSeconds(1);
            hourlyHistorical.validTimeUtc.add(utcSeconds);
            dtLocalNext = dtLocalNext.plusHours(-1);
            hourlyHistorical.validTimeLocal.add(dtLocalNext);
            hourlyHistorical.temperature.add(ArrayListEx.last(hourlyHistorical.temperature, 0));
            hourlyHistorical.iconCode.add(ArrayListEx.last(hourlyHistorical.iconCode, 0));
        }

        // The search time starts half a part interval before the first forecast part. Example:
        // parts at 12:00 and 18:00 give interval 21600 s and shift 10800 s, so the first hour
        // wanted is 09:00, the middle of the 06:00–12:00 slot.
        long tooltipTimeFCSTSeconds = forecast.forecasts.get(0).fcstValid;
        dtLocalNext = forecast.forecasts.get(0).fcstValidLocal;
        long intervalSeconds = forecast.forecasts.get(1).fcstValid - forecast.forecasts.get(0).fcstValid;
        long shiftSeconds = intervalSeconds / 2;
        tooltipTimeFCSTSeconds -= shiftSeconds;
        // Walking hours from newest to oldest, each hour that reaches the search time becomes one
        // new part. That part gets the observed temperature and icon of that middle hour but is
        // restamped to the slot start (09:00 − 3 h = 06:00) and to the previous local start minus
        // 6 h. The search time then steps back one interval, to 03:00, 21:00, and so on.
        for (int fcstRawIndex = 0; fcstRawIndex < hourlyHistorical.validTimeUtc.size(); fcstRawIndex++) {
            long fcstUtcSecondsData = hourlyHistorical.validTimeUtc.get(fcstRawIndex);
            if ((isSecondsSimilar(tooltipTimeFCSTSeconds, fcstUtcSecondsData)) || (fcstUtcSecondsData < tooltipTimeFCSTSeconds)) {
                dtLocalNext = dtLocalNext.plusHours(-DAY_PART_DURATION_HOURS);

                // Each insert goes to index 0, so after the loop the oldest synthetic part comes
                // first and the list stays in time order.
                final WxDayPartsForecast.WxDayPartForecast newItem = insertHistoricalIntoDayParts(fcstRawIndex, hourlyHistorical, forecast);
                newItem.fcstValid = tooltipTimeFCSTSeconds - shiftSeconds;
                newItem.fcstValidLocal = dtLocalNext;

                tooltipTimeFCSTSeconds -= intervalSeconds;
            }
        }
    }

    /**
     * Builds a part from one hourly observation and prepends it. The name is copied from whatever
     * part sits at index 3 at that moment, so the list needs at least four entries. No
     * precipitation is shown for it: precipType is empty and pop is 0.
     */
    private WxDayPartsForecast.WxDayPartForecast insertHistoricalIntoDayParts(int fcstRawIndex, WxHourlyHistorical hourlyHistorical, WxDayPartsForecast forecast) {
        WxDayPartsForecast.WxDayPartForecast newItem = new WxDayPartsForecast.WxDayPartForecast();
        newItem.fcstValid = hourlyHistorical.validTimeUtc.get(fcstRawIndex);
        newItem.fcstValidLocal = hourlyHistorical.validTimeLocal.get(fcstRawIndex);
        newItem.temp = hourlyHistorical.temperature.get(fcstRawIndex);
        newItem.iconCode = hourlyHistorical.iconCode.get(fcstRawIndex);
        newItem.daypartName = forecast.forecasts.get(3).daypartName;
        newItem.precipType = "";
        newItem.pop = 0;

        forecast.forecasts.add(0, newItem);

        return newItem;
    }

    /**
     * Prepends observed hours to the hourly forecast so the chart and temperature lookups can
     * reach past hours. It must run after addHistoricalToDayParts, because it may reverse the
     * historical time and temperature lists in place, which the earlier method reads newest first.
     */
    private void mergeHistoricalIntoForecast(@Nullable WxHourlyHistorical hourlyHistorical, @Nullable WxHourlyForecast forecast) {
        if (hourlyHistorical == null || forecast == null) {
            return;
        }
        // Counts forecast hours that also appear among the observations, so they are skipped when
        // merging. Example: historical 12:00, 11:00, 10:00 and forecast 12:00, 13:00 — only 12:00
        // equals forecast[0], giving indexForMerge = 1.
        int indexForMerge = 0;
        for (int hourlyRawDataIndex = 0; hourlyRawDataIndex < hourlyHistorical.validTimeUtc.size(); hourlyRawDataIndex++) {
            long fcstUtcSeconds = hourlyHistorical.validTimeUtc.get(hourlyRawDataIndex);
            if (forecast.validTimeUtc.get(indexForMerge) == fcstUtcSeconds) {
                indexForMerge++;
            }
        }

        // Only times and temperatures are reversed into ascending order, since those are the only
        // lists merged below; validTimeLocal and iconCode keep newest-first order.
        boolean shouldInvert = hourlyHistorical.validTimeUtc.get(0) > hourlyHistorical.validTimeUtc.get(1);
        if (shouldInvert) {
            invertOrder(hourlyHistorical.validTimeUtc);
            invertOrder(hourlyHistorical.temperature);
        }

        // Continuing the example: ascending 10:00, 11:00, 12:00 followed by forecast from index 1
        // (13:00) gives 10:00 … 13:00 with no repeated hour.
        forecast.validTimeUtc = mergeLists(hourlyHistorical.validTimeUtc, forecast.validTimeUtc, indexForMerge);
        forecast.temperature = mergeLists(hourlyHistorical.temperature, forecast.temperature, indexForMerge);
    }

    /**
     * Returns all of first followed by second starting at indexFrom; neither input is modified,
     * and the capacity is sized to that exact total.
     */
    private <TT> ArrayList<TT> mergeLists(ArrayList<TT> first, ArrayList<TT> second, int indexFrom) {
        ArrayList<TT> result = new ArrayList<>(first.size() + second.size() - indexFrom);
        result.addAll(first);
        for (Iterator<TT> iterator = second.listIterator(indexFrom); iterator.hasNext(); ) {
            result.add(iterator.next());
        }

        return result;
    }

    /**
     * Reverses in place by swapping mirrored pairs across the first half; size holds the last
     * index. Example: 5 items swap (0,4) and (1,3), and the middle stays put; 0 or 1 items are
     * left unchanged.
     */
    private <TT> void invertOrder(ArrayList<TT> list) {
        final int size = list.size() - 1;
        for (int i = 0; i < (size + 1) / 2; i++) {
            final TT temp = list.get(i);
            final int itemToSwapWithIndex = size - i;
            list.set(i, list.get(itemToSwapWithIndex));
            list.set(itemToSwapWithIndex, temp);
        }
    }

    /**
     * Detaches the stored layout listeners and drops the per-bind data; any method that reads
     * weekendData needs a fresh onBind after this.
     */
    @Override
    void onRecycled() {
        super.onRecycled();
        for (final Iterator<Map.Entry<View, View.OnLayoutChangeListener>> iterator = registeredOnLayoutChangeListeners
                .entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<View, View.OnLayoutChangeListener> entry = iterator.next();
            entry.getKey().removeOnLayoutChangeListener(entry.getValue());
            iterator.remove();
        }

        dayPartsForecast = null;
        alertHeadlines = null;
        weekendData = null;
    }

    /**
     * Checks whether the lowest content view ends above the ad holder with the configured margin
     * to spare. That view is the alert bar when an alert is active, otherwise day1 in Sunday-only
     * mode and day2 when both days show.
     */
    @Override
    boolean canFitAd() {
        final List<AlertInfo> alertsInfo = getAlertsInfo();
        final boolean isAlertActive = (alertsInfo != null) && !alertsInfo.isEmpty();
        final int viewId = isAlertActive ? R.id.wt_insight_animated_alert_bar : weekendData.isSundayOnly
                ? R.id.wt_insight_weekend_item_day1 : R.id.wt_insight_weekend_item_day2;
        final View view = itemView.findViewById(viewId);

        final int topMarginPx = (int) getContext().getResources().getDimension(R.dimen.wt_insight_ad_holder_top_margin);
        return (Extensions.getRectOnScreen(view).bottom + topMarginPx) < widget.getAdHolderRect().top;
    }

    /**
     * Collects alerts inside a UTC time window. Joda's dayOfWeek().withMaximumValue() moves the
     * current date to the Sunday of its Monday-to-Sunday week. Example: on a Wednesday,
     * Sunday-only mode is false, so the window runs from the coming Saturday 00:00:00 to Sunday
     * 23:59:59.
     */
    @Nullable
    @Override
    List<AlertInfo> getAlertsInfo() {
        final DateTime start;
        final DateTime end;
        // Sunday-only mode covers just that Sunday, 00:00:00 to 23:59:59 UTC.
        if (isSundayOnly()) {
            // only Sunday
            final DateTimeZone zone = DateTimeZone.UTC;
            start = DateTime.now(zone)
                    .toLocalDate()
                    .dayOfWeek().withMaximumValue()
                    .toDateTimeAtStartOfDay(zone);
            end = start.plusDays(1).minusSeconds(1);
        } else {
            // two days Sat / Sun
            final DateTimeZone zone = DateTimeZone.UTC;
            final LocalDate localEnd = DateTime.now(zone)
                    .toLocalDate()
                    .dayOfWeek().withMaximumValue();
            start = localEnd.minusDays(1).toDateTimeAtStartOfDay(zone);
            end = localEnd.plusDays(1).toDateTimeAtStartOfDay(zone).minusSeconds(1);
        }

        return WxAlertHeadlinesUtils.getAlertInfoList(alertHeadlines, getContext(), start, end);
    }

    /**
     * Extends the list returned by the parent with the six day and hour periods this card can
     * highlight; the parent's list itself is modified and returned.
     */
    @NonNull
    @Override
    List<WxWeatherEvent.WxWeatherEventPeriod> getWeatherEventPeriods() {
        final List<WxWeatherEvent.WxWeatherEventPeriod> result = super.getWeatherEventPeriods();
        result.add(WxWeatherEvent.WxWeatherEventPeriod.DAY_RANGE);
        result.add(WxWeatherEvent.WxWeatherEventPeriod.DAY);
        result.add(WxWeatherEvent.WxWeatherEventPeriod.HOURLY_DAY);
        result.add(WxWeatherEvent.WxWeatherEventPeriod.HOUR);
        result.add(WxWeatherEvent.WxWeatherEventPeriod.HOUR_RANGE);
        result.add(WxWeatherEvent.WxWeatherEventPeriod.HOURLY_FULLDAY);
        return result;
    }

    /**
     * Builds the field lists on first use, then adds fields by period and category before always
     * delegating to the parent exactly once. Day periods with sky-condition or precipitation
     * events mark the dates. Hour periods with temperature-like events mark temperatures, and
     * those with precipitation, visibility or wind mark sky-condition icons. Day-part-label and
     * precipitation-chance fields are never added here.
     */
    @Override
    void updateHighlightableFields(@NonNull WxWeatherEvent.WxWeatherEventPeriod wxWeatherEventPeriod,
                                   @NonNull WxWeatherEvent.WxWeatherEventCategory wxWeatherEventCategory,
                                   @NonNull List<WtInsightHighlightableField> out) {
        initHighlightableFieldsIfNecessary();
        switch (wxWeatherEventPeriod) {
            case HOURLY_DAY:
            case DAY_RANGE:
            case DAY:
                if (wxWeatherEventCategory == WxWeatherEvent.WxWeatherEventCategory.SKY_CONDITION
                        || wxWeatherEventCategory == WxWeatherEvent.WxWeatherEventCategory.PRECIPITATION) {
                    out.addAll(dateHighlightableFields);
                }
                break;
            case HOURLY_FULLDAY:
            case HOUR:
            case HOUR_RANGE:
                switch (wxWeatherEventCategory) {
                    case WIND_CHILL:
                    case HEAT_INDEX:
                    case DEW_POINT:
                    case TEMPERATURE_DELTA:
                    case TEMPERATURE_HIGHER:
                    case TEMPERATURE_LOWER:
                        out.addAll(temperatureHighlightableFields);
                        super.updateHighlightableFields(wxWeatherEventPeriod, wxWeatherEventCategory, out);
                        return;
                    case PRECIPITATION:
                    case VISIBILITY:
                    case WIND:
                        out.addAll(skyConditionHighlightableFields);
                        super.updateHighlightableFields(wxWeatherEventPeriod, wxWeatherEventCategory, out);
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        super.updateHighlightableFields(wxWeatherEventPeriod, wxWeatherEventCategory, out);
    }

    /**
     * The parent's entries are written after this card's, so if both use the same key the parent's
     * view wins.
     */
    @Override
    void updateHighlightableFieldViews(@NonNull Map<WtInsightHighlightableField, View> out) {
        out.putAll(highlightableFieldViews);
        super.updateHighlightableFieldViews(out);
    }

    /**
     * Reports a change when any stored field no longer matches its live view's position, relative
     * to the item's padded origin, or its size. This happens when layout has moved after the
     * fields were captured. With every list empty, only the parent's answer counts.
     */
    @Override
    boolean highlightableFieldsChanged() {
        if (!dateHighlightableFields.isEmpty() || !dayPartHighlightableFields.isEmpty()
                || !temperatureHighlightableFields.isEmpty() || !skyConditionHighlightableFields.isEmpty()
                || !precipitationChanceHighlightableFields.isEmpty()) {
            // The traversal mirrors initHighlightableFieldsIfNecessary exactly, same days and same
            // non-overnight parts in the same order, so that list indices line up with the views.
            final int[] xy = new int[2];
            itemView.getLocationOnScreen(xy);
            // content origin of the item view on screen
            final int originX = xy[0] + itemView.getPaddingLeft();
            final int originY = xy[1] + itemView.getPaddingTop();

            // -1 because last day 'day2' can be hidden for Sunday and should be excluded
            final int dayViewGroupCount = weekendData.weekend.length - (weekendData.isSundayOnly ? 1 : 0);
            for (int dayPartIndex = 0; dayPartIndex < dayViewGroupCount; dayPartIndex++) {
                final ViewGroup dayViewGroup = itemView.findViewById(Utils.getIdRes(getContext(), language,
                        String.format(Locale.ENGLISH, DAY_VIEW_ID_FORMAT, dayPartIndex + 1)));
                // day of week and date
                final View dateLabel = dayViewGroup.findViewById(R.id.wt_insight_weekend_item_day_title_date_field);
                dateLabel.getLocationOnScreen(xy);
                final WtInsightHighlightableField dateField = dateHighlightableFields.get(dayPartIndex);
                final int curX = xy[0] - originX;
                final int curY = xy[1] - originY;
                if (dateField.getX() != curX || dateField.getY() != curY
                        || dateField.getWidth() != dateLabel.getWidth()
                        || dateField.getHeight() != dateLabel.getHeight()) {
                    return true;
                }

                // Example: a day list of four parts (three daytime and one overnight) puts day 2's
                // fields at indices 3, 4 and 5.
                final List<WxDayPartsForecast.WxDayPartForecast> dayPartForecastList =
                        weekendData.weekendDayPartsForecast.get(weekendData.weekend[dayPartIndex]);
                // first field index of this day, assuming one overnight part per day
                final int fieldIndexOffset = dayPartIndex * (dayPartForecastList.size() - 1);

                int dayPartFieldIndex = 0;
                // Day Parts
                for (final WxDayPartsForecast.WxDayPartForecast dayPartForecast : dayPartForecastList) {
                    if (WxDayPartsForecast.WxDayPartForecast.isOvernight(dayPartForecast)) {
                        continue;
                    }
                    dayPartFieldIndex++;
                    // dayPartFieldIndex is 1-based for the view ids, while currentDayPartField is
                    // 0-based into the concatenated lists.
                    final int currentDayPartField = fieldIndexOffset + dayPartFieldIndex - 1;
                    // day_part_label
                    final View dayPartLabel = dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_FIELD_ID_FORMAT, dayPartFieldIndex)));
                    dayPartLabel.getLocationOnScreen(xy);
                    final WtInsightHighlightableField dayPart =
                            dayPartHighlightableFields.get(currentDayPartField);
                    final int curDayPartX = xy[0] - originX;
                    final int curDayPartY = xy[1] - originY;
                    if (dayPart.getX() != curDayPartX || dayPart.getY() != curDayPartY
                            || dayPart.getWidth() != dayPartLabel.getWidth()
                            || dayPart.getHeight() != dayPartLabel.getHeight()) {
                        return true;
                    }

                    // temperature
                    final View temperatureLabel = dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_TEMPERATURE_FIELD_ID_FORMAT, dayPartFieldIndex)));
                    temperatureLabel.getLocationOnScreen(xy);
                    final WtInsightHighlightableField temperature =
                            temperatureHighlightableFields.get(currentDayPartField);
                    final int curTempX = xy[0] - originX;
                    final int curTempY = xy[1] - originY;
                    if (temperature.getX() != curTempX || temperature.getY() != curTempY
                            || temperature.getWidth() != temperatureLabel.getWidth()
                            || temperature.getHeight() != temperatureLabel.getHeight()) {
                        return true;
                    }


                    // sky condition
                    final View skyConditionIcon = dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_SKY_CONDITION_FIELD_ID_FORMAT, dayPartFieldIndex)));
                    skyConditionIcon.getLocationOnScreen(xy);
                    final WtInsightHighlightableField skyCondition =
                            skyConditionHighlightableFields.get(currentDayPartField);
                    final int curSkyX = xy[0] - originX;
                    final int curSkyY = xy[1] - originY;
                    if (skyCondition.getX() != curSkyX || skyCondition.getY() != curSkyY
                            || skyCondition.getWidth() != skyConditionIcon.getWidth()
                            || skyCondition.getHeight() != skyConditionIcon.getHeight()) {
                        return true;
                    }


                    // precipitation
                    final View precipitationLabel = dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_PRECIPITATION_FIELD_ID_FORMAT, dayPartFieldIndex)));
                    precipitationLabel.getLocationOnScreen(xy);
                    final WtInsightHighlightableField precip =
                            precipitationChanceHighlightableFields.get(currentDayPartField);
                    final int curPrecipX = xy[0] - originX;
                    final int curPrecipY = xy[1] - originY;
                    if (precip.getX() != curPrecipX || precip.getY() != curPrecipY
                            || precip.getWidth() != precipitationLabel.getWidth()
                            || precip.getHeight() != precipitationLabel.getHeight()) {
                        return true;
                    }
                }
            }
        }

        return super.highlightableFieldsChanged();
    }

    /**
     * Builds all five field lists together; if any one is empty, it appends to all of them.
     * clearHighlightableFields therefore has to empty them together to avoid duplicates. Each
     * field pairs a standalone inflated copy, filled with the same data as the live label, with
     * the live label's rectangle relative to the item's content origin.
     */
    private void initHighlightableFieldsIfNecessary() {
        if (dateHighlightableFields.isEmpty() || dayPartHighlightableFields.isEmpty()
                || temperatureHighlightableFields.isEmpty() || skyConditionHighlightableFields.isEmpty()
                || precipitationChanceHighlightableFields.isEmpty()) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());

            final int[] xy = new int[2];
            itemView.getLocationOnScreen(xy);
            // content origin of the item view on screen
            final int originX = xy[0] + itemView.getPaddingLeft();
            final int originY = xy[1] + itemView.getPaddingTop();

            // -1 because last day 'day2' can be hidden for Sunday and should be excluded
            final int dayViewGroupCount = weekendData.weekend.length - (weekendData.isSundayOnly ? 1 : 0);
            for (int dayPartIndex = 0; dayPartIndex < dayViewGroupCount; dayPartIndex++) {
                final ViewGroup dayViewGroup = itemView.findViewById(Utils.getIdRes(getContext(), language,
                        String.format(Locale.ENGLISH, DAY_VIEW_ID_FORMAT, dayPartIndex + 1)));
                final List<WxDayPartsForecast.WxDayPartForecast> dayPartForecastList =
                        weekendData.weekendDayPartsForecast.get(weekendData.weekend[dayPartIndex]);

                // day of week and date

                // inflate
                final View dateInflated = inflater.inflate(R.layout.wt_insight_weekend_day_date_field, null);
                // The copy is inflated with no parent, so it has no layout params from a container
                // and is not attached to the item.
                setDateField(dateInflated, dayPartForecastList.get(0));
                // detemine position
                final View dateLabel = dayViewGroup.findViewById(R.id.wt_insight_weekend_item_day_title_date_field);
                dateLabel.getLocationOnScreen(xy);
                // create field
                final WxDayPartsForecast.WxDayPartForecast dpf = dayPartForecastList.get(0);
                final DateTimeZone zone = location.getZone();
                // The date field covers one day starting an hour before the day's first part, in
                // the location's zone. Example: a first part at 07:00 gives 06:00 through 05:59:59
                // the next morning.
                final long start = new DateTime(dpf.fcstValidLocal).withZone(zone).minusHours(1)
                        .getMillis();
                final long end = new DateTime(dpf.fcstValidLocal).withZone(zone).minusHours(1)
                        .plusDays(1).minusSeconds(1).getMillis();
                final WtInsightHighlightableField dateField = new WtInsightHighlightableField("day " + (dayPartIndex + 1) +
                        " date",
                        xy[0] - originX,
                        xy[1] - originY,
                        dateLabel.getWidth(), dateLabel.getHeight(), dateInflated,
                        new Interval(start, end,
                                dayPartForecastList.get(0).fcstValidLocal.getZone()));
                dateHighlightableFields.add(dateField);

                // The live label, not the inflated copy, is stored so later lookups work with the
                // on-screen view.
                highlightableFieldViews.put(dateField, dateLabel);

                int dayPartFieldIndex = 0;
                // Day Parts
                for (final WxDayPartsForecast.WxDayPartForecast dayPartForecast : dayPartForecastList) {
                    if (WxDayPartsForecast.WxDayPartForecast.isOvernight(dayPartForecast)) {
                        continue;
                    }
                    // Every field of the same day part shares this interval, so a highlighted hour
                    // lights up that part's label, temperature, icon and precipitation alike.
                    final Interval timeInterval = dayPartForecast.getTimeInterval();
                    dayPartFieldIndex++;
                    // inflate day part layout
                    final View dayPartInflated = inflater.inflate(R.layout.wt_insight_weekend_day_day_part_field, null);
                    setDayPartField(dayPartInflated, dayPartForecast);
                    // day_part_label
                    final View dayPartLabel = dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_FIELD_ID_FORMAT, dayPartFieldIndex)));
                    dayPartLabel.getLocationOnScreen(xy);
                    final WtInsightHighlightableField dayPart =
                            new WtInsightHighlightableField("day " + (dayPartIndex + 1) + " " + dayPartForecast.daypartName,
                                    xy[0] - originX,
                                    xy[1] - originY,
                                    dayPartLabel.getWidth(), dayPartLabel.getHeight(),
                                    dayPartInflated,
                                    timeInterval);
                    dayPartHighlightableFields.add(dayPart);

                    highlightableFieldViews.put(dayPart, dayPartLabel);

                    // temperature

                    final View tempInflated = inflater.inflate(R.layout.wt_insight_weekend_day_temp_field, null);
                    setTemperatureField(tempInflated, dayPartForecast);
                    // temperature
                    final View temperatureLabel = dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_TEMPERATURE_FIELD_ID_FORMAT, dayPartFieldIndex)));
                    temperatureLabel.getLocationOnScreen(xy);
                    final WtInsightHighlightableField temperature =
                            new WtInsightHighlightableField("day " + (dayPartIndex + 1) + " " + dayPartForecast.daypartName +
                                    " temperature",
                                    xy[0] - originX,
                                    xy[1] - originY,
                                    temperatureLabel.getWidth(), temperatureLabel.getHeight(),
                                    tempInflated,
                                    timeInterval);
                    temperatureHighlightableFields.add(temperature);
                    highlightableFieldViews.put(temperature, temperatureLabel);


                    // sky condition
                    final View skyInflated = inflater.inflate(R.layout.wt_insight_weekend_day_sky_condition_field, null);
                    setSkyConditionField(skyInflated, dayPartForecast);
                    final View skyConditionIcon = dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_SKY_CONDITION_FIELD_ID_FORMAT, dayPartFieldIndex)));
                    skyConditionIcon.getLocationOnScreen(xy);
                    final WtInsightHighlightableField skyCondition =
                            new WtInsightHighlightableField("day " + (dayPartIndex + 1) + " " + dayPartForecast.daypartName +
                                    " sky condition",
                                    xy[0] - originX,
                                    xy[1] - originY,
                                    skyConditionIcon.getWidth(), skyConditionIcon.getHeight(),
                                    skyInflated,
                                    timeInterval);
                    skyConditionHighlightableFields.add(skyCondition);
                    highlightableFieldViews.put(skyCondition, skyConditionIcon);


                    // precipitation chance
                    final View precipitationInflated = inflater.inflate(R.layout.wt_insight_weekend_day_precipitation_field, null);
                    setPrecipitationField(precipitationInflated, dayPartForecast);
                    final View precipitationLabel = dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_PRECIPITATION_FIELD_ID_FORMAT, dayPartFieldIndex)));
                    precipitationLabel.getLocationOnScreen(xy);
                    final WtInsightHighlightableField precipitation =
                            new WtInsightHighlightableField("day " + (dayPartIndex + 1) + " " + dayPartForecast.daypartName +
                                    " precipitation chance",
                                    xy[0] - originX,
                                    xy[1] - originY,
                                    precipitationLabel.getWidth(), precipitationLabel.getHeight(),
                                    precipitationInflated,
                                    timeInterval);
                    precipitationChanceHighlightableFields.add(precipitation);
                    highlightableFieldViews.put(precipitation, precipitationLabel);
                }
            }
        }
    }

    /**
     * Emptying every list makes the next updateHighlightableFields rebuild from current positions.
     */
    @Override
    void clearHighlightableFields() {
        dateHighlightableFields.clear();
        dayPartHighlightableFields.clear();
        temperatureHighlightableFields.clear();
        skyConditionHighlightableFields.clear();
        precipitationChanceHighlightableFields.clear();
        highlightableFieldViews.clear();

        super.clearHighlightableFields();
    }

    /**
     * Groups the day-part forecasts by weekday. In Sunday-only mode Sunday comes first so it fills
     * day1; Saturday is still collected but not displayed.
     */
    @NonNull
    private WeekendData createWeekendData() {
        final boolean isSundayOnly = isSundayOnly();

        final int[] weekend;
        if (isSundayOnly) {
            // consider only sunday (7)
            weekend = new int[]{SUN_DOW_SUNDAY, SUN_DOW_SATURDAY};
        } else {
            // consider both saturday (6) and sunday (7)
            weekend = new int[]{SUN_DOW_SATURDAY, SUN_DOW_SUNDAY};
        }

        // store forecasts only for two upcoming viewable days: saturday + sunday for Mon, Tue, Web, Thu, Fri
        // or sunday only for sat
        final SparseArray<List<WxDayPartsForecast.WxDayPartForecast>> weekendDayPartsForecast =
                new SparseArray<>(weekend.length);
        // Each weekday key always receives a list, possibly empty, so later SparseArray.get calls
        // for these keys never return null.
        for (final int dayOfWeek : weekend) {
            final List<WxDayPartsForecast.WxDayPartForecast> dayForecasts = new ArrayList<>();
            weekendDayPartsForecast.append(dayOfWeek, dayForecasts);

            // Only the first consecutive run of parts on that weekday is kept. Example: parts Fri,
            // Fri, Sat, Sat, Sat, Sun yield Sat × 3, and any later Saturday would be ignored.
            for (final WxDayPartsForecast.WxDayPartForecast forecast : dayPartsForecast.forecasts) {
                if (forecast.fcstValidLocal.getDayOfWeek() == dayOfWeek) {
                    dayForecasts.add(forecast);
                } else if (dayForecasts.size() > 0) {
                    // we already collected this day forecasts
                    break;
                }
            }
        }

        return new WeekendData(weekend, weekendDayPartsForecast, isSundayOnly);
    }

    /**
     * Fills one day column. Labels, icons and precipitation use the day's own parts, while
     * temperatures and the chart also see the part that follows the day's last one.
     */
    private void showDayData(int dayIndex, @NonNull List<WxDayPartsForecast.WxDayPartForecast> data) {
        ALog.d.tagFmt(this, "showDayData :: dayIndex = %d, data = %s", dayIndex, data);

        final ViewGroup dayViewGroup = itemView.findViewById(Utils.getIdRes(getContext(), language,
                String.format(Locale.ENGLISH, DAY_VIEW_ID_FORMAT, dayIndex + 1)));

        final List<WxDayPartsForecast.WxDayPartForecast> dayPartForecastList = new ArrayList<>(data);
        final ArrayList<WxDayPartsForecast.WxDayPartForecast> forecastsResult = dayPartsForecast.forecasts;
        // The part right after the day's last part in the full forecast list is appended, so the
        // chart runs on into the next day. It is found with indexOf, and that following part must
        // exist.
        dayPartForecastList.add(forecastsResult.get(forecastsResult.indexOf(data.get(data.size() - 1)) + 1));

        final List<Integer> temperaturesForChart = getTemperaturesForChart(dayPartForecastList);
        // Counted on the day's own parts only, so the appended next-day part never adds to the
        // darkened area.
        final int countInPast = countInPast(data);
        initTitle(dayViewGroup, data);
        initDayPartsLabels(dayViewGroup, data);
        initDayPartsTemperatures(dayViewGroup, dayPartForecastList);
        initTempChart(dayViewGroup, temperaturesForChart, countInPast);
        initDayPartsWeatherConditionIcons(dayViewGroup, data);
        initDayPartsPrecipitations(dayViewGroup, data);
    }

    private void initTitle(@NonNull ViewGroup dayViewGroup, @NonNull List<WxDayPartsForecast.WxDayPartForecast> data) {
        ALog.d.tagFmt(this, "initTitle :: dayViewGroup = %s, data = %s", dayViewGroup, data);

        setDateField(dayViewGroup.findViewById(R.id.wt_insight_weekend_item_day_title_date_field), data.get(0));
    }

    /**
     * Fills a date title, either the live one or a standalone copy. The weekday text comes from
     * Joda, and the date is formatted as an abbreviated month and day number in the chosen
     * language, using the part's own zone so it matches that part's local calendar day.
     */
    private void setDateField(@NonNull View title, @NonNull WxDayPartsForecast.WxDayPartForecast item) {
        final CustomFontTextViewCompat dayOfWeekLabel =
                title.findViewById(R.id.wt_insight_weekend_item_day_day_of_week);
        dayOfWeekLabel.setFontFamily("OpenSansSemibold");
        dayOfWeekLabel.setText(item.fcstValidLocal.dayOfWeek().getAsText());

        final SimpleDateFormat sdf = new SimpleDateFormat("MMM d", language.locale());
        sdf.setTimeZone(item.fcstValidLocal.getZone().toTimeZone());
        final CustomFontTextViewCompat dateLabel =
                title.findViewById(R.id.wt_insight_weekend_item_day_date);
        dateLabel.setFontFamily("OpenSansRegular");
        dateLabel.setText(sdf.format(item.fcstValidLocal.getMillis()));
        if (isSmallDevice) {
            dayOfWeekLabel.setTextAppearance(R.style.WtInsightWeekendDayOfWeekSmall);
            dateLabel.setTextAppearance(R.style.WtInsightWeekendDayDateSmall);
        }
    }

    /**
     * Day-part field ids are numbered 1, 2, 3 by position among the non-overnight parts only; the
     * same numbering is used for temperatures, icons and precipitation.
     */
    private void initDayPartsLabels(@NonNull ViewGroup dayViewGroup, @NonNull List<WxDayPartsForecast.WxDayPartForecast> data) {
        ALog.d.tagFmt(this, "initDayPartsLabels :: dayViewGroup = %s, data = %s", dayViewGroup, data);

        int index = 0;
        for (final WxDayPartsForecast.WxDayPartForecast item : data) {
            if (WxDayPartsForecast.WxDayPartForecast.isOvernight(item)) {
                continue;
            }

            final View dayPartFieldInflated =
                    dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_FIELD_ID_FORMAT, ++index)));
            setDayPartField(dayPartFieldInflated, item);
        }
    }

    /**
     * Shared by the live labels and the inflated copies for highlight fields.
     */
    private void setDayPartField(@NonNull View dayPartFieldInflated, @NonNull WxDayPartsForecast.WxDayPartForecast item) {
        CustomFontTextViewCompat dayPartLabel = dayPartFieldInflated.findViewById(
                R.id.wt_insight_weekend_item_day_day_part_label);
        dayPartLabel.setFontFamily("OpenSansRegular");
        // The name is lower-cased with a fixed US locale, so case mapping does not change with the
        // device locale.
        dayPartLabel.setText(item.daypartName.toLowerCase(Locale.US));
        if (isSmallDevice) {
            dayPartLabel.setTextAppearance(R.style.WtInsightWeekendDayPartLabelSmall);
        }
        // A part is past once its start plus six hours is before now; the same test dims the
        // temperature and icon and hides precipitation.
        if (item.fcstValidLocal.plusHours(DAY_PART_DURATION_HOURS).isBeforeNow()) {
            // observations/past forecast
            dayPartLabel.setAlpha(OBS_ALPHA);
        }
    }

    private void initDayPartsTemperatures(@NonNull ViewGroup dayViewGroup, @NonNull List<WxDayPartsForecast.WxDayPartForecast> data) {
        ALog.d.tagFmt(this, "initDayPartsTemperatures :: dayViewGroup = %s, data = %s", dayViewGroup, data);

        int index = 0;
        for (final WxDayPartsForecast.WxDayPartForecast item : data) {
            if (WxDayPartsForecast.WxDayPartForecast.isOvernight(item)) {
                continue;
            }

            final View temperatureFieldInflated = dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                    String.format(Locale.ENGLISH, DAY_PART_TEMPERATURE_FIELD_ID_FORMAT, ++index)));
            setTemperatureField(temperatureFieldInflated, item);
        }
    }

    /**
     * Temperature for a day part is taken from the hourly series, not from the part itself. At the
     * first hour that matches the part's start (within 20 minutes) or lies after it, the reading
     * two hours later is used. Example: a 12:00 part with an hourly entry at 12:00 shows the 14:00
     * temperature.
     */
    private void setTemperatureField(@NonNull View temperatureFieldInflated, @NonNull WxDayPartsForecast.WxDayPartForecast item) {
        final CustomFontTextViewCompat temperatureLabel = temperatureFieldInflated.findViewById(R.id.wt_insight_weekend_item_day_day_part_temperature);
        temperatureLabel.setFontFamily("OpenSansSemibold");

        for (int fcstRawIndex = 0; fcstRawIndex < hourlyForecast.temperature.size(); fcstRawIndex++) {
            long fcstUtcSeconds = hourlyForecast.validTimeUtc.get(fcstRawIndex);
            if (isSecondsSimilar(item.fcstValid, fcstUtcSeconds) || fcstUtcSeconds > item.fcstValid) {
                // When the two-hours-later entry is missing, no later hour can have it either, so
                // the label is left untouched.
                if (hourlyForecast.temperature.size() > (fcstRawIndex + 2)) {
                    setTemperatureField(temperatureFieldInflated, hourlyForecast.temperature.get(fcstRawIndex + 2), item);
                    return;
                }
            }
        }
    }

    /**
     * Formats and styles the temperature, dimming it once the part's six-hour slot has ended.
     */
    private void setTemperatureField(@NonNull View temperatureFieldInflated, int temperature, @NonNull WxDayPartsForecast.WxDayPartForecast item) {
        final CustomFontTextViewCompat temperatureLabel = temperatureFieldInflated.findViewById(R.id.wt_insight_weekend_item_day_day_part_temperature);
        temperatureLabel.setFontFamily("OpenSansSemibold");
        temperatureLabel.setText(" " + FormatUtils.formatTemperature(temperature, units));
        if (isSmallDevice) {
            temperatureLabel.setTextAppearance(R.style.WtInsightWeekendDayTemperatureSmall);
        }
        if (item.fcstValidLocal.plusHours(DAY_PART_DURATION_HOURS).isBeforeNow()) {
            // observations/past forecast
            temperatureLabel.setAlpha(OBS_ALPHA);
        }
    }

    /**
     * Builds chart points: six consecutive hourly temperatures per daytime part, read from one
     * cursor shared across parts. Both the parts and the hourly series must therefore be in
     * ascending time order. Temperatures are shifted so none is negative.
     */
    private List<Integer> getTemperaturesForChart(List<WxDayPartsForecast.WxDayPartForecast> weekendDayPartsForecast) {
        List<Integer> temperatures = new ArrayList<>();
        int fcstRawIndex = 0;
        for (final WxDayPartsForecast.WxDayPartForecast item : weekendDayPartsForecast) {
            if (WxDayPartsForecast.WxDayPartForecast.isOvernight(item)) {
                continue;
            }
            // The cursor resumes where the previous part's six hours ended and stops at the first
            // hour matching or after this part's start.
            for (; fcstRawIndex < hourlyForecast.validTimeUtc.size(); fcstRawIndex++) {
                long fcstUtcSeconds = hourlyForecast.validTimeUtc.get(fcstRawIndex);
                if (isSecondsSimilar(item.fcstValid, fcstUtcSeconds) || fcstUtcSeconds > item.fcstValid) {
                    // This copies up to six temperatures, fewer when the series runs out, and
                    // leaves the cursor on the hour after them.
                    for (int nextFcstRawIndex = fcstRawIndex + DAY_PART_DURATION_HOURS; fcstRawIndex < nextFcstRawIndex; fcstRawIndex++) {
                        if (fcstRawIndex < hourlyForecast.temperature.size()) {
                            temperatures.add(hourlyForecast.temperature.get(fcstRawIndex));
                        }
                    }
                    break;
                }
            }
            ALog.d.tagMsg(this, "Graph partTime=", item.fcstValid, " #temp=", temperatures.size());
        }
        ALog.d.tagMsg(this, "Graph #parts=", weekendDayPartsForecast.size(), " #temp=", temperatures.size());
        // Collections.min throws on an empty list, so the empty case returns before the shift.
        if (temperatures.isEmpty()) {
            ALog.w.tagFmt(this, "getTemperaturesForChart :: temperatures list from hourly forecast is empty!");
            return temperatures;
        }
        // handle negative values
        List<Integer> temperaturesResult = new ArrayList<>(temperatures.size());
        // When the minimum is negative, every point rises by its absolute value so the lowest
        // point becomes zero. Example: −3, 2, 5 becomes 0, 5, 8; a non-negative series is copied
        // unchanged.
        int minValue = Collections.min(temperatures, Integer::compare);
        int shift = 0;
        if (minValue < 0) {
            shift = Math.abs(minValue);
        }
        for (int temperature : temperatures) {
            temperaturesResult.add(temperature + shift);
        }
        return temperaturesResult;
    }

    /**
     * Strictly less than 20 minutes: a difference of 1199 s matches, 1200 s does not.
     */
    private boolean isSecondsSimilar(long seconds1, long seconds2) {
        return Math.abs(seconds1 - seconds2) < FCST_HOUR_TOLERANCE_TIME_SECONDS;
    }

    /**
     * Plots one point per hourly value, with the index as x. Marks sit near the middle of each
     * six-point part: 3 for points 0–5, 8.5 for 6–11 (averaging points 8 and 9), and 14 for 12–17.
     * Marks for indices the list does not reach are not drawn.
     */
    private void initTempChart(@NonNull ViewGroup dayViewGroup, List<Integer> temperatures, int countInPast) {
        ALog.d.tagFmt(this, "initTempChart :: dayViewGroup = %s, data = %s", dayViewGroup, temperatures);

        final DrawSmoothLineView tempChart = dayViewGroup.findViewById(R.id.wt_insight_weekend_item_day_temp_chart);
        if (isSmallDevice) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tempChart.getLayoutParams();
            layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.wt_insight_weekend_item_day_small_device_temp_chart_height);
            tempChart.setLayoutParams(layoutParams);
        }
        for (int i = 0; i < temperatures.size(); i++) {
            if (i == 0) {
                tempChart.setStart(i, temperatures.get(i));
            } else {
                tempChart.addPoint(i, temperatures.get(i));
            }

            if ((i == 3) || (i == 14)) {
                tempChart.addMark(i, temperatures.get(i));
            }

            if (i == 9) {
                tempChart.addMark(i - 0.5f, (temperatures.get(i - 1) + temperatures.get(i)) / 2f);
            }
        }
        tempChart.setEnd();

        // The darkened area spans countInPast / 3 of the chart. Example: two ended parts give a
        // right edge of 0.667.
        if (countInPast > 0) {
            float v = (countInPast / 3f);
            tempChart.setDarkenMask(new RectF(0, 0, v, 1f), true);
        }
        tempChart.invalidate();
    }

    private void initDayPartsWeatherConditionIcons(@NonNull ViewGroup dayViewGroup, @NonNull List<WxDayPartsForecast.WxDayPartForecast> data) {
        ALog.d.tagFmt(this, "initDayPartsWeatherConditionIcons :: dayViewGroup = %s, data = %s", dayViewGroup, data);

        int index = 0;
        for (final WxDayPartsForecast.WxDayPartForecast item : data) {
            if (WxDayPartsForecast.WxDayPartForecast.isOvernight(item)) {
                continue;
            }

            final View skyConditionFieldInflated =
                    dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_SKY_CONDITION_FIELD_ID_FORMAT, ++index)));
            setSkyConditionField(skyConditionFieldInflated, item);
        }
    }

    /**
     * Shared by the live icons and the inflated copies. Small devices resize the icon from
     * dimension resources, and the night variant is chosen only for evening parts.
     */
    private void setSkyConditionField(@NonNull View skyConditionFieldInflated, @NonNull WxDayPartsForecast.WxDayPartForecast item) {
        final ImageView conditionIcon =
                skyConditionFieldInflated.findViewById(R.id.wt_insight_weekend_item_day_day_part_sky_condition_icon);
        if (isSmallDevice) {
            Resources res = getContext().getResources();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) conditionIcon.getLayoutParams();
            layoutParams.width = (int) res.getDimension(R.dimen.wt_insight_weekend_item_day_weather_condition_icon_width_small);
            layoutParams.height = (int) res.getDimension(R.dimen.wt_insight_weekend_item_day_weather_condition_icon_height_small);
            conditionIcon.setLayoutParams(layoutParams);
        }

        @DrawableRes int iconRes = WeatherUtils.getWxIcon(item.iconCode, !WxDayPartsForecast.WxDayPartForecast.isEvening(item));
        conditionIcon.setImageDrawable(getContext().getDrawable(iconRes));
        if (item.fcstValidLocal.plusHours(DAY_PART_DURATION_HOURS).isBeforeNow()) {
            // observations/past forecast
            conditionIcon.setAlpha(OBS_ALPHA);
        }
    }

    private void initDayPartsPrecipitations(@NonNull ViewGroup dayViewGroup, @NonNull List<WxDayPartsForecast.WxDayPartForecast> data) {
        ALog.d.tagFmt(this, "initDayPartsPrecipitations :: dayViewGroup = %s, data = %s", dayViewGroup, data);

        int index = 0;
        for (final WxDayPartsForecast.WxDayPartForecast item : data) {
            if (WxDayPartsForecast.WxDayPartForecast.isOvernight(item)) {
                continue;
            }

            final View precipitationFieldInflated =
                    dayViewGroup.findViewById(Utils.getIdRes(getContext(), language,
                            String.format(Locale.ENGLISH, DAY_PART_PRECIPITATION_FIELD_ID_FORMAT, ++index)));
            setPrecipitationField(precipitationFieldInflated, item);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the field's space, so columns stay aligned when a part has
     * no precipitation or is past.
     */
    private void setPrecipitationField(@NonNull View precipitationFieldInflated,
                                       @NonNull WxDayPartsForecast.WxDayPartForecast item) {
        final ImageView precipitationIcon =
                precipitationFieldInflated.findViewById(R.id.wt_insight_weekend_item_day_day_part_precipitation_icon);
        final CustomFontTextViewCompat precipitationLabel =
                precipitationFieldInflated.findViewById(R.id.wt_insight_weekend_item_day_day_part_precipitation_value);

        if (TextUtils.isEmpty(item.precipType)
                || item.fcstValidLocal.plusHours(DAY_PART_DURATION_HOURS).isBeforeNow()) {
            // no precipitation type or observations/past forecast
            precipitationIcon.setVisibility(View.INVISIBLE);
            precipitationLabel.setVisibility(View.INVISIBLE);
        } else {
            precipitationIcon.setVisibility(View.VISIBLE);
            precipitationLabel.setVisibility(View.VISIBLE);
            // An unrecognised precipitation type falls back to the rain icon.
            String icon;
            switch (item.precipType) {
                case "snow":
                    icon = "wxworks_precip_snow";
                    break;
                case "mixed":
                    icon = "wxworks_precip_mixed";
                    break;
                case "rain":
                default:
                    icon = "wxworks_precip_rain";
                    break;
            }
            precipitationIcon.setImageDrawable(Utils.getDrawable(getContext(), language, icon));

            int precipValue = item.pop;
            float alpha = 1.0f;
            // Example: a 7 % chance is shown as 0 with icon and label at half opacity, and 10 % or
            // more is shown normally.
            if (precipValue < PRECIPITATION_CHANCE_THRESHOLD) {
                precipValue = 0;
                alpha = 0.5f;
            }
            precipitationIcon.setAlpha(alpha);
            precipitationLabel.setAlpha(alpha);
            precipitationLabel.setFontFamily("OpenSansSemibold");

            precipitationLabel.setText(FormatUtils.formatPrecipPercent(Utils.round(precipValue, 5)));
            int textSize = isSmallDevice ? R.dimen.wt_insight_weekend_item_day_day_part_precipitation_value_text_size_small :
                    R.dimen.wt_insight_weekend_item_day_day_part_precipitation_value_text_size;
            // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX
            // rather than being scaled again.
            precipitationLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(textSize));
        }
    }

    /**
     * Uses the device's default time zone: true from Saturday 22:00 until Sunday 21:59, counted on
     * the configured weekend days.
     */
    private static boolean isSundayOnly() {
        final Calendar now = Calendar.getInstance();
        final int day = now.get(Calendar.DAY_OF_WEEK);
        final int hour = now.get(Calendar.HOUR_OF_DAY);
        return (CAL_DOW_SATURDAY == day && hour >= 22) || (CAL_DOW_SUNDAY == day && hour < 22);
    }

    /**
     * True only on the second weekend day from 22:00 to 23:59; onBind then trims past parts so the
     * card shows the next weekend.
     */
    private static boolean isSundayAfter10PM() {
        final Calendar now = Calendar.getInstance();
        final int day = now.get(Calendar.DAY_OF_WEEK);
        final int hour = now.get(Calendar.HOUR_OF_DAY);
        return (CAL_DOW_SUNDAY == day && hour >= 22);
    }

    /**
     * True for the whole first weekend day and the second until 21:59. From Saturday 22:00 both
     * this and isSundayOnly hold, so historical data is added while only Sunday is shown.
     */
    private static boolean isWeekend() {
        final Calendar now = Calendar.getInstance();
        final int day = now.get(Calendar.DAY_OF_WEEK);
        final int hour = now.get(Calendar.HOUR_OF_DAY);
        return (CAL_DOW_SATURDAY == day) || (CAL_DOW_SUNDAY == day && hour < 22);
    }

    /**
     * weekend[i] is the Joda weekday shown in day view i + 1 and the key of its parts in
     * weekendDayPartsForecast; in Sunday-only mode only weekend[0] is displayed.
     */
    private static class WeekendData {
        final int[] weekend;
        final SparseArray<List<WxDayPartsForecast.WxDayPartForecast>> weekendDayPartsForecast;
        final boolean isSundayOnly;

        WeekendData(@NonNull int[] weekend,
                    @NonNull SparseArray<List<WxDayPartsForecast.WxDayPartForecast>> weekendDayPartsForecast,
                    boolean isSundayOnly) {
            this.weekend = weekend;
            this.weekendDayPartsForecast = weekendDayPartsForecast;
            this.isSundayOnly = isSundayOnly;
        }
    }

    /**
     * Applies the small-device title margin and day heights. The casts require the title's parent
     * to be a RelativeLayout and the day views' parent to be a GridLayout.
     */
    private void fixDimensForSmallDevice() {
        if (isSmallDevice) {
            Resources resources = getContext().getResources();
            View title = itemView.findViewById(R.id.title_section);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
            int bottomTitleMargin = (int) resources.getDimension(R.dimen.wt_insight_weekend_item_title_marginBottom_small);
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomTitleMargin);
            title.setLayoutParams(layoutParams);


            View weekendDay1 = itemView.findViewById(R.id.wt_insight_weekend_item_day1);
            GridLayout.LayoutParams dayLayoutParams = (GridLayout.LayoutParams) weekendDay1.getLayoutParams();
            dayLayoutParams.height = (int) resources.getDimension(R.dimen.wt_insight_weekend_day_item_size_small);
            int bottomDayMargin = (int) resources.getDimension(R.dimen.wt_insight_weekend_item_day_margin_bottom_small);
            dayLayoutParams.setMargins(dayLayoutParams.leftMargin, dayLayoutParams.topMargin, dayLayoutParams.rightMargin, bottomDayMargin);
            weekendDay1.setLayoutParams(dayLayoutParams);

            View weekendDay2 = itemView.findViewById(R.id.wt_insight_weekend_item_day2);
            GridLayout.LayoutParams dayLayoutParams2 = (GridLayout.LayoutParams) weekendDay2.getLayoutParams();
            dayLayoutParams2.height = (int) resources.getDimension(R.dimen.wt_insight_weekend_day_item_size_small);
            weekendDay2.setLayoutParams(dayLayoutParams2);
        }
    }

    /**
     * Takes the first weekend day in Calendar numbering and derives all four statics, shared by
     * every instance. The second day in Calendar is dow % 7 + 1; since Joda numbers are Calendar
     * numbers minus one, the Joda pair is dow − 1 (wrapped) and dow. Example: dow 7 keeps the
     * defaults (7/1, 6/7); dow 6 gives Calendar 6/7 and Joda 5/6, Friday and Saturday in both.
     */
    static void setStartOfWeekendDOW(int dow) {
        CAL_DOW_SATURDAY = dow;
        CAL_DOW_SUNDAY = (dow % DateTimeConstants.DAYS_PER_WEEK) + 1;
        SUN_DOW_SATURDAY = ((dow + DateTimeConstants.DAYS_PER_WEEK - 2) % DateTimeConstants.DAYS_PER_WEEK) + 1;
        SUN_DOW_SUNDAY = dow;
    }

}
