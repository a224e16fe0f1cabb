/*
 * Builds one fetcher for each data source a set of insight items needs, starts them all, and tells
 * registered listeners once every fetcher has reported a result. initialize fills fetchers with an
 * almanac fetcher, an hourly-history fetcher, and one instance of each further fetcher class the
 * items name, all wired to the shared fetcherListener. fetchData clears earlier results and starts
 * every fetcher. Each report goes into fetchersFetchSucceeded, and when that map covers every
 * fetcher, a delayed main-thread message notifies the listeners. Callers then read per-item
 * results through getWtInsightItemData and hasAllDataFor, and can save and restore fetcher
 * snapshots through State.
 */
package com.belronor.wtinsight;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Responsible for fetching all data for {@link WtInsightItem WtInsightItems}.
 * Emits {@link OnFetchCompletedListener#onFetchCompleted(Throwable)},
 * when ALL {@link BaseWxFetcher Fetchers} have reported a result (succeeded or failed).
 */
class WtInsightDataFetcher {
    @NonNull private static final String TAG = "WtInsightDataFetcher";

    /**
     * How long the completion message is held before listeners are notified.
     */
    private static final long MSG_NOTIFY_FETCH_COMPLETED_DELAY_MILLIS = 2000L;

    /**
     * The 'what' code of the completion message, used both to post it and to cancel a pending one.
     */
    private static final int MSG_NOTIFY_FETCH_COMPLETED = 1;

    /**
     * A LinkedHashSet, so listeners are called in registration order and adding the same listener
     * twice has no effect.
     */
    @NonNull private final Set<OnFetchCompletedListener> onFetchCompletedListeners = new LinkedHashSet<>();

    /**
     * Holds at most one fetcher per fetcher class requested by the items, because initialize
     * checks with isInstance before creating one.
     */
    @NonNull private final List<BaseWxFetcher<? extends BaseData>> fetchers = new ArrayList<>();
    /**
     * Keyed by fetcher instance; the value is true when that fetcher's last report had no error. A
     * fetcher that has not reported since the last fetchData has no entry.
     */
    @NonNull private final Map<BaseWxFetcher<? extends BaseData>, Boolean> fetchersFetchSucceeded = new HashMap<>();

    /**
     * Runs on the main looper, so listeners are always called on the main thread whatever thread a
     * fetcher reports on. Only msg.obj is read, and any non-Throwable value becomes a null error.
     */
    @NonNull private final Handler notifyFetchCompletedHandler = new Handler(
            Looper.getMainLooper(),
            msg -> {
                Object obj = msg.obj;
                notifyFetchCompleted(obj instanceof Throwable ? (Throwable) obj : null);
                return true;
            });

    void initialize(@NonNull List<WtInsightItem> wtInsightItems,
                    @NonNull WxLocation wxLocation,
                    @NonNull WxLanguage wxLanguage,
                    @NonNull WxUnit wxUnit) {
        ALog.d.tagFmt(TAG, "initialize :: items = %s, location = %s, language = %s, units = %s",
                wtInsightItems, wxLocation, wxLanguage, wxUnit);

        // Detaches the listener from the old fetchers, so stale fetchers cannot write results into
        // the maps rebuilt below.
        for (BaseWxFetcher<? extends BaseData> fetcher : fetchers) {
            fetcher.removeFetchListener(fetcherListener);
        }
        fetchers.clear();
        fetchersFetchSucceeded.clear();

        // The almanac and hourly-history fetchers are added whatever the items ask for. Any item
        // that names one of their classes then reuses them through the isInstance check.
        WxAlmanacDailyFetcher almanacDailyFetcher = new WxAlmanacDailyFetcher();
        almanacDailyFetcher.setUnit(wxUnit).setLanguage(wxLanguage).setLocation(wxLocation);
        almanacDailyFetcher.addFetchListener(fetcherListener);
        fetchers.add(almanacDailyFetcher);

        DateTime.now().getDayOfWeek();

        WxHourlyHistoricalFetcher hourlyHistoricalFetcher = new WxHourlyHistoricalFetcher();
        hourlyHistoricalFetcher.setUnit(wxUnit).setLanguage(wxLanguage).setLocation(wxLocation);
        hourlyHistoricalFetcher.addFetchListener(fetcherListener);
        fetchers.add(hourlyHistoricalFetcher);

        for (WtInsightItem wtInsightItem : wtInsightItems) {
            List<Class<? extends BaseWxFetcher<? extends BaseData>>> fetcherClasses = wtInsightItem.fetcherClasses();
            for (Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass : fetcherClasses) {

                boolean fetcherAlreadyExists = false;
                for (BaseWxFetcher<? extends BaseData> existingFetcher : fetchers) {
                    // isInstance also matches subclasses. A requested class that is a supertype of
                    // an existing fetcher is therefore treated as present and gets no new
                    // instance.
                    fetcherAlreadyExists |= fetcherClass.isInstance(existingFetcher);
                    if (fetcherAlreadyExists) {
                        break;
                    }
                }
                if (fetcherAlreadyExists) {
                    continue;
                }

                BaseWxFetcher<? extends BaseData> fetcher = null;
                try {
                    // newInstance needs an accessible no-argument constructor. Any exception
                    // leaves fetcher null, and that class is skipped silently.
                    fetcher = fetcherClass.newInstance();
                } catch (Exception ignored) {
                }

                if (fetcher != null) {
                    // Location, unit and language are set only for the fetcher types that accept
                    // them.
                    if (fetcher instanceof WxLocationBasedFetcher) {
                        ((WxLocationBasedFetcher) fetcher).setLocation(wxLocation);
                    }

                    if (fetcher instanceof WxWeatherBasedFetcher) {
                        ((WxWeatherBasedFetcher) fetcher).setUnit(wxUnit).setLanguage(wxLanguage);
                    }

                    fetcher.addFetchListener(fetcherListener);
                    fetchers.add(fetcher);
                }
            }
        }
    }

    void fetchData() {
        ALog.d.tagMsg(TAG, "fetchData");

        // Clearing first means completion is only reached again after every fetcher reports from
        // this round.
        fetchersFetchSucceeded.clear();

        // Without provisioning info no fetcher is started, and the case goes to ALog.throwIt with
        // an UnsupportedOperationException.
        if (WtInsightSDK.getInstance().getProvisioningInfo() != null) {
            for (BaseWxFetcher<? extends BaseData> fetcher : fetchers) {
                fetcher.fetch();
            }
        } else {
            ALog.throwIt(this, new UnsupportedOperationException("Weather Insight Widget feature not authorized"));
        }
    }

    void addOnFetchCompletedListener(@NonNull OnFetchCompletedListener listener) {
        ALog.d.tagFmt(TAG, "addOnFetchCompletedListener :: listener = %s", listener);

        // Only a newly added listener, registered after all fetchers have already reported, is
        // called at once and with a null error. A repeat registration is ignored.
        if (onFetchCompletedListeners.add(listener) && isWtInsightDataFetchCompleted()) {
            listener.onFetchCompleted(null);
        }
    }

    void removeOnFetchCompletedListener(@NonNull OnFetchCompletedListener listener) {
        ALog.d.tagFmt(TAG, "addOnFetchCompletedListener :: listener = %s", listener);
        onFetchCompletedListeners.remove(listener);
    }

    /**
     * Returns one entry per fetcher class of the item, keyed by the class the item asked for. The
     * value is that fetcher's last fetched data, or null when no matching fetcher exists.
     */
    Map<Class<? extends BaseWxFetcher<? extends BaseData>>, BaseData> getWtInsightItemData(@NonNull WtInsightItem wtInsightItem) {
        List<Class<? extends BaseWxFetcher<? extends BaseData>>> wtInsightItemFetcherClasses = wtInsightItem.fetcherClasses();

        Map<Class<? extends BaseWxFetcher<? extends BaseData>>, BaseData> wtInsightItemData = new HashMap<>();

        for (Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass : wtInsightItemFetcherClasses) {
            wtInsightItemData.put(fetcherClass, getDataFor(fetcherClass));
        }

        ALog.d.tagFmt(TAG, "getWtInsightItemData :: item = %s, wtInsightItemData = %s", wtInsightItem, wtInsightItemData);
        return wtInsightItemData;
    }

    boolean hasAllDataFor(@NonNull WtInsightItem wtInsightItem) {
        List<Class<? extends BaseWxFetcher<? extends BaseData>>> wtInsightItemFetchers = wtInsightItem.fetcherClasses();

        boolean hasAllData = true;

        for (Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass : wtInsightItemFetchers) {
            // Non-short-circuit operators, so every check runs on each pass.
            hasAllData &= (getSucceededStateFor(fetcherClass) & getDataFor(fetcherClass) != null)
                    | wtInsightItem.isOptional(fetcherClass);

            // Stops at the first class that fails. For example, succeeded true, data null and not
            // optional gives (true & false) | false = false. An optional class passes even when
            // its fetch failed.
            if (!hasAllData) {
                break;
            }
        }

        ALog.d.tagFmt(TAG, "hasAllDataFor :: item = %s, hasAllData = %b", wtInsightItem, hasAllData);
        return hasAllData;
    }

    @Nullable
    Parcelable onSaveInstanceState() {
        State state = new State(this);
        ALog.d.tagFmt(TAG, "onSaveInstanceState :: state = %s", state);
        return state;
    }

    /**
     * Gives each fetcher, built by initialize for the same items, its saved snapshot back.
     */
    @SuppressWarnings("unchecked")
    void onRestoreInstanceState(@NonNull Parcelable state) {
        // Snapshots are matched by each fetcher's concrete class. Restoring only lines up when
        // initialize rebuilt the same fetcher classes, and a fetcher whose class is absent from
        // the saved map receives null.
        final Map<Class<BaseWxFetcher<? extends BaseData>>, Parcelable> fetchersState = ((State) state).fetchersState;
        for (BaseWxFetcher fetcher : fetchers) {
            fetcher.applyStateSnapshot((BaseWxFetcher.State) fetchersState.get(fetcher.getClass()));
        }
    }

    @NonNull
    List<BaseWxFetcher<? extends BaseData>> getFetchers() {
        // Returns the live list, so changes made by the caller affect this fetcher set.
        return fetchers;
    }

    private void notifyFetchCompleted(@Nullable Throwable error) {
        ALog.d.tagMsg(TAG, "notifyFetchCompleted :: onFetchCompletedListeners ", error);
        // Iterates over a copy, so a listener may add or remove listeners during its callback
        // without disturbing the loop.
        List<OnFetchCompletedListener> preRegisteredListeners = new ArrayList<>(onFetchCompletedListeners);
        for (OnFetchCompletedListener listener : preRegisteredListeners) {
            listener.onFetchCompleted(error);
        }
    }

    private boolean isWtInsightDataFetchCompleted() {
        // Compares by fetcher identity. For example, with 3 fetchers and 2 reports so far,
        // completion stays false until the third fetcher reports.
        boolean completed = fetchersFetchSucceeded.keySet().containsAll(fetchers);
        ALog.d.tagFmt(TAG, "isWtInsightDataFetchCompleted :: completed = %b have %d need %d",
                completed, fetchersFetchSucceeded.size(), fetchers.size());

        for (BaseWxFetcher<? extends BaseData> fetcher : fetchers) {
            ALog.d.tagMsg(TAG, "  Want:", fetcher.getClass().getSimpleName(), "  Have:", fetchersFetchSucceeded.get(fetcher));
        }

        return completed;
    }

    @NonNull
    private final WxFetcher.Listener<? extends BaseData> fetcherListener =
            (fetcher, data, fetchError) -> {
                ALog.d.tagFmt(TAG, "onFetchCompleted :: fetcher = %s, data = %s, error = %s", fetcher, data, fetchError);

                // A later report from the same fetcher overwrites its earlier result instead of
                // adding another entry.
                fetchersFetchSucceeded.put(fetcher, fetchError == null);

                if (isWtInsightDataFetchCompleted()) {
                    // Cancels any notification still pending, so reports arriving within 2000 ms
                    // of each other produce one notification, carrying the error of the latest
                    // report.
                    notifyFetchCompletedHandler.removeMessages(MSG_NOTIFY_FETCH_COMPLETED);

                    int failedCount = 0;
                    // For example, 4 entries with one false value give failedCount 1, which is
                    // sent as arg1 with the entry count as arg2.
                    for (Boolean succeeded : fetchersFetchSucceeded.values()) {
                        if (!succeeded) {
                            failedCount++;
                        }
                    }

                    Message message = notifyFetchCompletedHandler.obtainMessage(MSG_NOTIFY_FETCH_COMPLETED, failedCount, fetchersFetchSucceeded.size(), fetchError);
                    notifyFetchCompletedHandler.sendMessageDelayed(message, MSG_NOTIFY_FETCH_COMPLETED_DELAY_MILLIS);
                }
            };

    /**
     * Returns false when no matching fetcher has reported yet. Since fetchersFetchSucceeded is a
     * HashMap, the first entry that matches is taken in no set order.
     */
    private boolean getSucceededStateFor(@NonNull Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass) {
        boolean succeededState = false;
        for (Map.Entry<BaseWxFetcher<? extends BaseData>, Boolean> entry : fetchersFetchSucceeded.entrySet()) {
            if (fetcherClass.isInstance(entry.getKey())) {
                succeededState = entry.getValue().booleanValue();
                break;
            }

        }
        ALog.d.tagFmt(TAG, "getFetchSucceededStateFor :: fetcherClass = %s, succeededState = %b", fetcherClass, succeededState);
        return succeededState;
    }

    @Nullable
    private BaseData getDataFor(@NonNull Class<? extends BaseWxFetcher<? extends BaseData>> fetcherClass) {
        BaseData data = null;
        // Uses the first fetcher in list order whose type matches fetcherClass.
        for (BaseWxFetcher<? extends BaseData> fetcher : fetchers) {
            if (fetcherClass.isInstance(fetcher)) {
                data = fetcher.getLastFetchedData();
                break;
            }
        }
        ALog.d.tagFmt(TAG, "getDataFor :: fetcherClass = %s, data = %s", fetcherClass, data);
        return data;
    }

    static class State implements Parcelable {
        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };

        /**
         * A LinkedHashMap, so the parcel keeps fetcher order. Keys are concrete classes, so one
         * snapshot is kept per class.
         */
        private final Map<Class<BaseWxFetcher<? extends BaseData>>, Parcelable> fetchersState = new LinkedHashMap<>();

        State(@NonNull WtInsightDataFetcher dataFetcher) {
            for (BaseWxFetcher<? extends BaseData> fetcher : dataFetcher.fetchers) {
                fetchersState.put((Class<BaseWxFetcher<? extends BaseData>>) fetcher.getClass(), fetcher.createStateSnapshot());
            }
        }

        State(Parcel in) {
            // Reads the layout written by writeToParcel: a count, then that many pairs of a
            // serialized Class and a Parcelable snapshot.
            final int n = in.readInt();
            for (int i = 0; i < n; i++) {
                fetchersState.put((Class<BaseWxFetcher<? extends BaseData>>) in.readSerializable(),
                        in.readParcelable(getClass().getClassLoader()));
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(fetchersState.size());
            for (Map.Entry<Class<BaseWxFetcher<? extends BaseData>>, Parcelable> entry : fetchersState.entrySet()) {
                // Class objects are Serializable, so the key can be written without a custom
                // format.
                dest.writeSerializable(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        }
    }

    interface OnFetchCompletedListener {
        /**
         * @param error the error of the fetcher that completed last, or <code>null</code>
         *              if it succeeded or the data was already complete.
         */
        void onFetchCompleted(Throwable error);
    }
}
