/*
 * Defines each screen of the insight rotation as an enum constant that carries a numeric id, how
 * long the screen is shown and an optional child item. Each constant says which fetcher classes it
 * needs, which of them may be missing, how to build its view holder and how to turn the fetched
 * data into a WtInsightItemState. createState reads the item's own data map from
 * WtInsightDataFetcher using the same fetcher classes listed in fetcherClasses, so the two must
 * stay in step. Defaults on the enum cover items with no data, no ad, no visibility rule and one
 * allowed instance.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

enum WtInsightItem {
    /**
     * Shown for 15 * 1000L = 15000 ms. Needs current conditions, with alerts as an optional extra.
     */
    CURRENTS(0, 15 * 1000L, null) {
        @Override
        WtInsightItemViewHolder createViewHolder(@NonNull ViewGroup parent) {
            return new WtInsightItemCurrentsViewHolder(parent);
        }

        @Override
        @NonNull
        List<Class<? extends BaseWxFetcher<? extends BaseData>>> fetcherClasses() {
            // Builds a new list on each call, so callers may change it without affecting other
            // calls.
            List<Class<? extends BaseWxFetcher<? extends BaseData>>> classes = new ArrayList<>();
            classes.add(WxCurrentFetcher.class);
            classes.add(WxAlertsFetcher.class);
            return classes;
        }

        @Override
        boolean isOptional(Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass) {
            // Only the alerts fetcher is optional, so the screen can still be built when alert
            // data is absent.
            return WxAlertsFetcher.class.equals(fetcherClass);
        }

        @Override
        WtInsightItemState createState(@NonNull final WtInsightDataFetcher dataFetcher, int insightItemNumber) {
            //just combine all necessary data for this screen(DataFetchers data) inside WtInsightItemState
            Map<Class<? extends BaseWxFetcher<? extends BaseData>>, BaseData> screenData =
                    dataFetcher.getWtInsightItemData(CURRENTS);

            // Map.get returns null when a fetcher class has no entry, so the state may receive
            // null alert headlines. The casts rely on each fetcher's data being stored under that
            // fetcher's class key.
            WxAlertHeadlines alertHeadlines = (WxAlertHeadlines)screenData.get(WxAlertsFetcher.class);
            WxCurrentConditions currentConditions = (WxCurrentConditions)screenData.get(WxCurrentFetcher.class);

            return new WtInsightItemCurrentsState(alertHeadlines, currentConditions);
        }

        // Each data screen overrides adType to show a standard banner, while the enum default
        // returns WtInsightAd.NO_AD.
        @Override
        AdSize adType() {
            return AdSize.BANNER;
        }
    },
    /**
     * Shown for 13 * 1000L = 13000 ms.
     */
    HOURLY(1, 13 * 1000L, null) {
        @Override
        WtInsightItemViewHolder createViewHolder(@NonNull ViewGroup parent) {
            return new WtInsightItemHourlyViewHolder(parent);
        }

        @Override
        @NonNull
        List<Class<? extends BaseWxFetcher<? extends BaseData>>> fetcherClasses() {
            List<Class<? extends BaseWxFetcher<? extends BaseData>>> classes = new ArrayList<>();
            classes.add(WxHourlyFetcher.class);
            classes.add(WxAlertsFetcher.class);
            return classes;
        }

        @Override
        boolean isOptional(Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass) {
            return WxAlertsFetcher.class.equals(fetcherClass);
        }

        @Override
        WtInsightItemState createState(@NonNull final WtInsightDataFetcher dataFetcher, int insightItemNumber) {
            //just combine all necessary data for this screen(DataFetchers data) inside WtInsightItemState
            Map<Class<? extends BaseWxFetcher<? extends BaseData>>, BaseData> screenData =
                    dataFetcher.getWtInsightItemData(HOURLY);

            // Follows the same pattern as CURRENTS, with the hourly forecast as the required data;
            // alerts may be null.
            WxAlertHeadlines alertHeadlines = (WxAlertHeadlines)screenData.get(WxAlertsFetcher.class);
            WxHourlyForecast hourlyForecast = (WxHourlyForecast) screenData.get(WxHourlyFetcher.class);

            return new WtInsightItemHourlyState(alertHeadlines, hourlyForecast);
        }

        @Override
        AdSize adType() {
            return AdSize.BANNER;
        }
    },
    /**
     * Shown for 14000 ms, with the day-part forecast as required data.
     */
    DAY_PARTS(2, 14 * 1000L, null) {
        @Override
        WtInsightItemViewHolder createViewHolder(@NonNull ViewGroup parent) {
            return new WtInsightItemDayPartsViewHolder(parent);
        }

        @Override
        @NonNull
        List<Class<? extends BaseWxFetcher<? extends BaseData>>> fetcherClasses() {
            List<Class<? extends BaseWxFetcher<? extends BaseData>>> classes = new ArrayList<>();
            classes.add(WxDayPartsFetcher.class);
            classes.add(WxAlertsFetcher.class);
            return classes;
        }

        @Override
        boolean isOptional(Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass) {
            return WxAlertsFetcher.class.equals(fetcherClass);
        }

        @Override
        WtInsightItemState createState(@NonNull final WtInsightDataFetcher dataFetcher, int insightItemNumber) {
            //just combine all necessary data for this screen(DataFetchers data) inside WtInsightItemState
            Map<Class<? extends BaseWxFetcher<? extends BaseData>>, BaseData> screenData =
                    dataFetcher.getWtInsightItemData(DAY_PARTS);

            // The WtInsightItemDayPartsState constructor takes the forecast before the alerts, the
            // reverse of the other states here.
            WxDayPartsForecast dayPartsForecasts = (WxDayPartsForecast) screenData.get(WxDayPartsFetcher.class);
            WxAlertHeadlines alertHeadlines = (WxAlertHeadlines)screenData.get(WxAlertsFetcher.class);

            return new WtInsightItemDayPartsState(dayPartsForecasts, alertHeadlines);
        }

        @Override
        AdSize adType() {
            return AdSize.BANNER;
        }
    },
    /**
     * Uses the 7-day view holder and the daily forecast fetcher, and is shown for 14000 ms.
     */
    SEVEN_DAY(3, 14 * 1000L, null) {
        @Override
        WtInsightItemViewHolder createViewHolder(@NonNull ViewGroup parent) {
            return new WtInsightItem7DayViewHolder(parent);
        }


        @Override
        @NonNull
        List<Class<? extends BaseWxFetcher<? extends BaseData>>> fetcherClasses() {
            List<Class<? extends BaseWxFetcher<? extends BaseData>>> classes = new ArrayList<>();
            classes.add(WxDailyFetcher.class);
            classes.add(WxAlertsFetcher.class);
            return classes;
        }

        @Override
        boolean isOptional(Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass) {
            return WxAlertsFetcher.class.equals(fetcherClass);
        }

        @Override
        WtInsightItemState createState(@NonNull final WtInsightDataFetcher dataFetcher, int insightItemNumber) {
            //just combine all necessary data for this screen(DataFetchers data) inside WtInsightItemState
            Map<Class<? extends BaseWxFetcher<? extends BaseData>>, BaseData> screenData =
                    dataFetcher.getWtInsightItemData(SEVEN_DAY);

            WxAlertHeadlines alertHeadlines = (WxAlertHeadlines)screenData.get(WxAlertsFetcher.class);
            WxDailyForecast dailyForecasts = (WxDailyForecast)screenData.get(WxDailyFetcher.class);

            return  new WtInsightItemSevenDayState(alertHeadlines, dailyForecasts);
        }

        @Override
        AdSize adType() {
            return AdSize.BANNER;
        }
    },
    /**
     * Id 5 follows 3, so no constant has id 4 and valueOfID(4) returns null.
     */
    WEEKEND(5, 14 * 1000L, null) {
        @Override
        WtInsightItemViewHolder createViewHolder(@NonNull ViewGroup parent) {
            return new WtInsightItemWeekendViewHolder(parent);
        }

        @Override
        @NonNull
        List<Class<? extends BaseWxFetcher<? extends BaseData>>> fetcherClasses() {
            // Needs day parts, the hourly forecast and hourly history; only alerts are optional,
            // per isOptional below.
            List<Class<? extends BaseWxFetcher<? extends BaseData>>> classes = new ArrayList<>();
            classes.add(WxDayPartsFetcher.class);
            classes.add(WxHourlyFetcher.class);
            classes.add(WxHourlyHistoricalFetcher.class);
            classes.add(WxAlertsFetcher.class);
            return classes;
        }

        @Override
        boolean isOptional(Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass) {
            return WxAlertsFetcher.class.equals(fetcherClass);
        }

        @Override
        WtInsightItemState createState(@NonNull final WtInsightDataFetcher dataFetcher, int insightItemNumber) {
            //just combine all necessary data for this screen(DataFetchers data) inside WtInsightItemState
            Map<Class<? extends BaseWxFetcher<? extends BaseData>>, BaseData> screenData =
                    dataFetcher.getWtInsightItemData(WEEKEND);

            // Makes four lookups from the same map. If an entry is missing, casting null still
            // succeeds and the state receives null for that value.
            WxDayPartsForecast dayPartsForecasts = (WxDayPartsForecast) screenData.get(WxDayPartsFetcher.class);
            WxHourlyForecast wxHourlyForecast = (WxHourlyForecast) screenData.get(WxHourlyFetcher.class);
            WxHourlyHistorical hourlyHistorical = (WxHourlyHistorical) screenData.get(WxHourlyHistoricalFetcher.class);
            WxAlertHeadlines alertHeadlines = (WxAlertHeadlines)screenData.get(WxAlertsFetcher.class);

            return new WtInsightItemWeekendState(dayPartsForecasts, wxHourlyForecast, hourlyHistorical, alertHeadlines);
        }

        @Override
        AdSize adType() {
            return AdSize.BANNER;
        }
    },
    /**
     * Uses the default empty fetcher list, so its state is built without reading any fetched data.
     */
    MAP(6, 11 * 1000L, null) {
        @Override
        WtInsightItemViewHolder createViewHolder(@NonNull ViewGroup parent) {
            return new WtInsightItemMapViewHolder(parent);
        }

        @Override
        WtInsightItemState createState(@NonNull WtInsightDataFetcher dataFetcher, int insightItemNumber) {
            return new WtInsightItemMapState();
        }

        @Override
        AdSize adType() {
            return AdSize.BANNER;
        }
    },
    /**
     * INTRO and OUTRO return null for both view holder and state, so code that creates holders or
     * states must not assume a non-null result for them. Neither overrides adType, so both get the
     * default.
     */
    INTRO(7, 5 * 1000L, null) {
        @Override
        WtInsightItemViewHolder createViewHolder(@NonNull ViewGroup parent) {
            return null;
        }

        @Override
        WtInsightItemState createState(@NonNull WtInsightDataFetcher dataFetcher, int insightItemNumber) {
            return null;
        }
    },
    OUTRO(8, 5 * 1000L, null) {
        @Override
        WtInsightItemViewHolder createViewHolder(@NonNull ViewGroup parent) {
            return null;
        }

        @Override
        WtInsightItemState createState(@NonNull WtInsightDataFetcher dataFetcher, int insightItemNumber) {
            return null;
        }
    };

    /**
     * Numeric key used by valueOfID. It is separate from ordinal(): for WEEKEND the ordinal is 4
     * while the id is 5.
     */
    final int id;
    final long displayTimeMillis;
    /**
     * Null for every constant declared here, so hasChild returns false for each of them.
     */
    final WtInsightItem child;

    WtInsightItem(int id, long displayTimeMillis, WtInsightItem child) {
        this.id = id;
        this.displayTimeMillis = displayTimeMillis;
        this.child = child;
    }

    /**
     * @return WtInsightItemState for this screen using provided dataFetcher data
     * this method should know best how to build optimal screens data structure.
     */
    abstract WtInsightItemState createState(@NonNull WtInsightDataFetcher dataFetcher, int insightItemNumber);

    /**
     * Create screens view representation.
     */
    abstract WtInsightItemViewHolder createViewHolder(@NonNull ViewGroup parent);

    boolean hasChild() {
        return child != null;
    }

    /**
     * @return ad size shown with this screen, WtInsightAd.NO_AD if none
     */
    AdSize adType() {
        return WtInsightAd.NO_AD;
    }

    static int AdHeightDp(WtInsightItem item) {
        // Calls adType() once for the null check and once for the height. A BANNER item gives
        // AdSize.BANNER's 50 dp, and a null ad size gives 0.
        return item.adType() == null ? 0 : item.adType().getHeight();
    }

    /**
     * Maps each screen to list of WtInsightDataFetchers
     */
    @NonNull
    List<Class<? extends BaseWxFetcher<? extends BaseData>>> fetcherClasses() {
        // Returns an immutable empty list, so items without fetchers need no data and callers must
        // not add to the result.
        return Collections.emptyList();
    }

    boolean isOptional(Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass) {
        return false;
    }

    /**
     * By default every item is shown. An item can override this to decide based on context,
     * location, language, unit, fetched data or weather events.
     */
    boolean showMe(@NonNull Context context,
                   @NonNull List<WtInsightItem> addedAlready,
                   @NonNull WxLocation location,
                   @NonNull WxLanguage language,
                   @NonNull WxUnit unit,
                   @NonNull WtInsightDataFetcher dataFetcher,
                   @NonNull WxWeatherEvent.WxWeatherEvents events) {
        return true;
    }

    /**
     * Defaults to one allowed instance of this item type.
     */
    int numOfAllowedItemsOfThisType() {
        return 1;
    }

    static WtInsightItem valueOfID(int id) {
        // Scans values() linearly and returns null for an unknown id, so callers must check the
        // result.
        for (WtInsightItem r : WtInsightItem.values()) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }
}
