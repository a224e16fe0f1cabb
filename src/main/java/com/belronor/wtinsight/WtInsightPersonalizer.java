/*
 * Builds the personalized insight sequence: it generates weather events, keeps items whose data is
 * available and whose showMe accepts them, expands each into one or more states, and gives each
 * entry a background. The results live in three parallel lists, cleared and rebuilt on each
 * personalize call, where index i of each list describes the same entry; getWtInsight hands all
 * three on together. Listeners are told of completion on the main thread two seconds after the
 * latest personalize call.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class WtInsightPersonalizer {

    static private final String TAG = "WtInsightPersonalizer";

    interface OnPersonalizationCompletedListener {
        void onPersonalizationCompleted();
    }

    private static final int MSG_PERSONALIZE = 1;
    /**
     * Delay in milliseconds before listeners hear of completion.
     */
    private static final long MSG_PERSONALIZE_DELAY = 2_000;

    private static final String[] GENERIC_BACKGROUNDS = {
            "wxworks_weather_tour_background_generic_001",
            "wxworks_weather_tour_background_generic_002",
            "wxworks_weather_tour_background_generic_003",
            "wxworks_weather_tour_background_generic_004"
    };

    /**
     * Items that may keep the same background on back-to-back entries of the same item.
     */
    private final static Set<WtInsightItem> ITEMS_WITH_FIXED_BACKGROUD = new HashSet<>();

    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread called
     * personalize; returning false for other messages leaves them to the Handler's default
     * handling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        boolean result;
        switch (message.what) {
            case MSG_PERSONALIZE:
                notifyPersonalizationCompleted();
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    });

    @NonNull
    private final List<OnPersonalizationCompletedListener> listeners = new ArrayList<>();

    @NonNull
    private final List<WtInsightItem> personalizedWtInsight = new ArrayList<>();
    @NonNull
    private final List<WtInsightItemHolder.State> personalizedWtInsightState = new ArrayList<>();
    @NonNull
    private final List<String> itemBackgrounds = new ArrayList<>();

    /**
     * Null until personalize has run once.
     */
    @Nullable
    private WxWeatherEvent.WxWeatherEvents weatherEvents;

    // ---------------------------------------------------------------------------------------------
    // Package-specific
    // ---------------------------------------------------------------------------------------------

    void personalize(@NonNull Context context, @NonNull List<WtInsightItem> items,
                     @NonNull WxLocation wxLocation,
                     @NonNull WxLanguage language,
                     @NonNull WxUnit units,
                     @NonNull WtInsightDataFetcher fetcher) {

        ALog.d.tagFmt(TAG, "personalize :: context = %s, items = %s, location = %s, language = %s, units = %s, fetcher = %s",
                context, items, wxLocation, language, units, fetcher);

        // cleanup
        personalizedWtInsight.clear();
        personalizedWtInsightState.clear();
        itemBackgrounds.clear();

        weatherEvents = WeatherRules.generateEvents(context, wxLocation, language, units, fetcher.getFetchers());

        // add items to WtInsight
        for (WtInsightItem item : items) {
            // check data availability first
            if (fetcher.hasAllDataFor(item) && item.showMe(context, personalizedWtInsight, wxLocation, language, units, fetcher, weatherEvents)) {
                addItemToWtInsight(item, fetcher);
            }
        }

        // pick backgrounds for the items, avoiding the same background on consecutive items
        for (int index = 0; index < personalizedWtInsight.size(); index++) {
            WtInsightItem item = personalizedWtInsight.get(index);
            String background = "";
            boolean backgroundPicked = false;
            // Redraws until the background differs from the previous entry's; each draw repeats
            // the previous one with chance 1/4, e.g. if entry 2 got generic_002 and the draw gives
            // generic_002 again, it draws again.
            while (!backgroundPicked) {
                background = pickBackground(item);
                if (index == 0) {
                    backgroundPicked = true;
                    itemBackgrounds.add(background);
                } else {
                    WtInsightItem prevItem = personalizedWtInsight.get(index - 1);
                    // A repeat is accepted only when the previous entry is the same item and that
                    // item is in ITEMS_WITH_FIXED_BACKGROUD.
                    backgroundPicked = !itemBackgrounds.get(index - 1).equals(background) || (prevItem == item && ITEMS_WITH_FIXED_BACKGROUD.contains(item));
                    if (backgroundPicked) {
                        itemBackgrounds.add(background);
                    }
                }
            }
        }

        // delay personalization listeners notification
        handler.removeMessages(MSG_PERSONALIZE);
        // Removing any pending message first restarts the two-second wait, so quick repeated calls
        // produce one notification.
        handler.sendEmptyMessageDelayed(MSG_PERSONALIZE, MSG_PERSONALIZE_DELAY);
    }

    void addOnPersonalizationCompletedListener(@NonNull OnPersonalizationCompletedListener listener) {
        ALog.d.tagFmt(TAG, "addOnPersonalizationCompletedListener :: listener = %s", listener);
        listeners.add(listener);
    }

    void removeOnPersonalizationCompletedListener(@NonNull OnPersonalizationCompletedListener listener) {
        ALog.d.tagFmt(TAG, "removeOnPersonalizationCompletedListener :: listener = %s", listener);
        listeners.remove(listener);
    }

    WtInsight getWtInsight() {
        return new WtInsight(personalizedWtInsight, personalizedWtInsightState, itemBackgrounds);
    }

    List<WtInsightItemHolder.State> getPersonalizedStateList() {
        // Returns the live list, which the next personalize call clears and refills.
        return this.personalizedWtInsightState;
    }

    @NonNull
    WxWeatherEvent.WxWeatherEvents getWeatherEvents() {
        return weatherEvents;
    }

    // ---------------------------------------------------------------------------------------------
    // Utils
    // ---------------------------------------------------------------------------------------------

    private String pickBackground(@NonNull WtInsightItem item) {
        // Math.random() lies in [0, 1), so the index is 0 to 3, e.g. 0.73 times 4 is 2.92, giving
        // index 2.
        return GENERIC_BACKGROUNDS[(int) (Math.random() * GENERIC_BACKGROUNDS.length)];
    }

    private void notifyPersonalizationCompleted() {
        ALog.d.tagMsg(TAG, "notifyPersonalizationCompleted");
        // Iterates over a copy so a listener can add or remove listeners during its callback.
        for (OnPersonalizationCompletedListener listener : new ArrayList<>(listeners)) {
            listener.onPersonalizationCompleted();
        }
    }

    private void addItemToWtInsight(@NonNull WtInsightItem item, @NonNull WtInsightDataFetcher fetcher) {
        // Stops at the first index whose state is null, so accepted states cover indexes 0, 1, 2
        // and so on with no gaps.
        for (int index = 0; index < item.numOfAllowedItemsOfThisType(); index++) {
            WtInsightItemState state = item.createState(fetcher, index);
            WtInsightItemState childState;
            if (item.hasChild()) {
                // only the first child state is created
                childState = item.child.createState(fetcher, 0);
            } else {
                childState = null;
            }
            if (state != null) {
                personalizedWtInsight.add(item);
                personalizedWtInsightState.add(new WtInsightItemHolder.State(item, state, childState));
            } else {
                break;
            }
        }
    }

}
