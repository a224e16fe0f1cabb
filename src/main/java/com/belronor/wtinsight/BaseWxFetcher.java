/*
 * Base for fetchers that run a fetch on the main thread, keep the last result and can repeat the
 * fetch on a timer. fetch() posts a fetch message at once when the SDK is initialized; otherwise
 * it sets a deferred flag that the sticky init event later turns into a fetch. The handler checks
 * isReady before calling the subclass's doFetch. The subclass reports back through
 * onFetchCompleted, which stores the result with its time, queues the next auto-fetch and notifies
 * every listener. State and LastFetchState copy the interval, the auto-fetch flag and the last
 * result into a Parcel, and applyStateSnapshot restores them into a new instance.
 */
package com.belronor.wtinsight;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseWxFetcher<DataT extends BaseData>
        implements WxFetcher<DataT>
{
    /**
     * Code of the only message the handler acts on; forceFetch and setAutoFetchInterval remove any
     * queued one before posting a new one.
     */
    private static final int MSG_FETCH_DATA = 1;

    /**
     * Class simple name with every "Fetcher" removed, e.g. "ForecastFetcher" becomes "Forecast";
     * used only in the error text of startedOrError.
     */
    private final String apiName;
    /**
     * Bound to the main looper, so doFetch runs on the main thread whatever thread posted the
     * message.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case MSG_FETCH_DATA :
                    // A fetcher that is not ready still consumes the message and queues no retry,
                    // so nothing happens until fetch is called again.
                    if (isReady()){
                        ALog.d.tagMsg(this, "Do data fetch");
                        doFetch();
                    }else{
                        ALog.d.tagMsg(this, "Missing parameters required to fetch data");
                    }
                    return true;

                default:
                    ALog.w.tagMsg(this, "Uknown message ", msg.what);
                    return false;
            }
        }
    });

    /**
     * Duplicate listeners are ignored, and a listener may add or remove itself while the set is
     * being iterated during a notify.
     */
    private final Set<Listener<? extends BaseData>> fetchListeners = new CopyOnWriteArraySet<>();
    private final WxWorksEventBusListener wxWorksEventBusListener = new WxWorksEventBusListener();

    private boolean autoFetchEnabled;
    /**
     * -1 means no interval was set, and getAutoFetchIntervalMillis then returns the subclass
     * default.
     */
    private long autoFetchIntervalMillis = -1;
    /**
     * Null until the first completion or a restored snapshot; the getters then report null data
     * and a time of 0.
     */
    private LastFetchState<DataT> lastFetchState;

    final WtInsightSDK wxWorks;
    private boolean isRegisteredEventBus;
    private boolean isInitialized;
    /**
     * Set when fetch is called before the SDK is initialized; onWxWorksInitialized turns it into a
     * single fetch however many calls were made, and stopAutoFetch clears it.
     */
    private boolean forceFetchOnWxWorksInitialized;

    BaseWxFetcher(){
        this.wxWorks = WtInsightSDK.getInstance();
        this.apiName = getClass().getSimpleName().replace("Fetcher", "");
    }

    /**
     * applyStateSnapshot runs here, before any subclass constructor body; the fetch it may call
     * finds isInitialized still false and only sets the deferred flag.
     */
    BaseWxFetcher(@NonNull State<DataT> sate){
        this();
        applyStateSnapshot(sate);
    }

    @Override
    public void startAutoFetch() {
        // Repeated starts do not trigger extra fetches; only the transition from disabled fetches
        // at once.
        if (!autoFetchEnabled) {
            autoFetchEnabled = true;
            fetch();
        }
    }

    @Override
    public void stopAutoFetch() {
        // A fetch already running still completes, but onFetchCompleted then queues nothing
        // because the flag is off.
        autoFetchEnabled = false;
        forceFetchOnWxWorksInitialized = false;
        uiHandler.removeMessages(MSG_FETCH_DATA);
    }

    @Override
    public boolean isAutoFetchEnabled() {
        return autoFetchEnabled;
    }

    @Override
    public void setAutoFetchInterval(long autoIntervalRate, @NonNull TimeUnit timeUnits) {
        // A negative rate selects the default, e.g. (-5, SECONDS) stores the default interval
        // instead of -5000.
        if(autoIntervalRate < 0 ){
            long presetAutoFetchIntervalMillis = getDefaultAutoFetchIntervalMillis();
            ALog.w.tagFmt(this, "setAutoFetchIntervalMillis, interval=%d, timeUnits=%s; using default auto fetch interval [%d]",
                    autoIntervalRate, timeUnits, presetAutoFetchIntervalMillis);
            autoFetchIntervalMillis = presetAutoFetchIntervalMillis;
        } else {
            ALog.d.tagFmt(this, "setAutoFetchIntervalMillis, interval=%d",
                    autoIntervalRate);
            // e.g. (15, MINUTES) stores 900000.
            autoFetchIntervalMillis = timeUnits.toMillis(autoIntervalRate);
        }
        if(autoFetchEnabled){
            //reschedule
            if (uiHandler.hasMessages(MSG_FETCH_DATA)) {
                uiHandler.removeMessages(MSG_FETCH_DATA);

                long nextFetchDelay = 0;
                {
                    // With no previous fetch the delta stays Long.MAX_VALUE, which is never below
                    // the interval, so the delay stays 0 and the fetch runs at once.
                    long deltaTimeMillis = Long.MAX_VALUE;
                    if (lastFetchState != null) {
                        //compute passed time since last timeMillis
                        deltaTimeMillis = System.currentTimeMillis() - lastFetchState.timestampMillis;
                    }

                    //not execute fetch operation directly, it's better do it on ui thread
                    if(deltaTimeMillis < autoFetchIntervalMillis){
                        // e.g. an interval of 600000 ms and a last fetch 200000 ms ago give a
                        // delay of 400000; if 700000 ms have passed, the delay stays 0.
                        nextFetchDelay = autoFetchIntervalMillis - deltaTimeMillis;
                    }
                }

                uiHandler.sendEmptyMessageDelayed(MSG_FETCH_DATA, nextFetchDelay);
            }
        }
    }

    /**
     * The fetch's observable, or an error observable when no fetch could be started and none was
     * built before.
     */
    @NonNull
    <T> Observable<T> startedOrError(@Nullable Observable<T> observable) {
        return observable != null ? observable
                : Observable.error(new IllegalStateException(apiName + " fetch could not be started"));
    }

    @Override
    public long getAutoFetchIntervalMillis() {
        // Resolves the -1 sentinel, so callers such as State always see a usable interval.
        return autoFetchIntervalMillis == -1 ? getDefaultAutoFetchIntervalMillis(): autoFetchIntervalMillis;
    }

    @Override
    public void fetch() {
        // Before initialization no message is posted; the fetch waits for the init event.
        if (isInitialized) {
            forceFetch();
        } else {
            ALog.e.tagMsg(this, "fetch :: delaying, WtInsightSDK is not initialized yet");
            forceFetchOnWxWorksInitialized = true;
        }
    }

    @Override
    @Nullable
    public DataT getLastFetchedData() {
        return lastFetchState == null ? null : lastFetchState.data;
    }

    @Override
    public long getLastDataFetchTimeMillis() {
        return lastFetchState == null ? 0 : lastFetchState.timestampMillis;
    }

    @Override
    public void addFetchListener(@NonNull Listener<? extends BaseData> listener) {
        WxPreconditions.checkNotNull(listener);
        ALog.d.tagMsg(this, "addFetchListener ", listener);

        // A duplicate add returns false and replays nothing; a new listener gets the stored data
        // and error as they are, even when both are set.
        if (fetchListeners.add(listener)) {
            if (lastFetchState != null){
                listener.onFetchCompleted(this, lastFetchState.data, lastFetchState.error);
            }
        }
    }

    @Override
    public void removeFetchListener(@NonNull Listener<? extends BaseData> listener) {
        WxPreconditions.checkNotNull(listener);

        if (!fetchListeners.remove(listener)) {
            ALog.w.tagFmt(this, "Failed to remove fetch listener ", listener);
        } else {
            ALog.d.tagMsg(this, "Removed fetch listener ", listener);
        }
    }

    void onFetchCompleted(@Nullable DataT data,
                                  @Nullable Throwable error) {
        ALog.d.tagFmt(this, "onFetchCompleted, data=%s, error=%s", data, error);

        // The timestamp is taken now, and the subclass serializer is stored so the result can
        // later be written to a Parcel.
        lastFetchState = new LastFetchState<>(data, error, createDataSerializer());

        long intervalMillis = getAutoFetchIntervalMillis();
        // Intervals of 1000 ms or less queue no further fetch, e.g. 500 ms ends the auto-fetch
        // cycle after this result.
        if (isAutoFetchEnabled() && intervalMillis > 1000) {
            //execute fetch operation on UI thread
            uiHandler.sendEmptyMessageDelayed(MSG_FETCH_DATA, intervalMillis);
        }

        notifyFetchListenersLastFetchState();
    }

    void registerForWxWorksEvents() {
        // Guards against registering the same listener object twice.
        if (!isRegisteredEventBus) {
            ALog.d.tagMsg(this, "registerForWxWorksEvents ", wxWorksEventBusListener);
            isRegisteredEventBus = true;
            wxWorks.registerForWxWorksEvents(wxWorksEventBusListener);
        }
    }

    void onWxWorksInitialized() {
        ALog.d.tagMsg(this, "onWxWorksInitialized - umregisterForWxWorksEvents");
        // Only a registered fetcher becomes initialized here; the unregister stops further init
        // events, including the sticky one.
        if (isRegisteredEventBus) {
            isRegisteredEventBus = false;
            isInitialized = true;
            wxWorks.unregisterForWxWorksEvents(wxWorksEventBusListener);

            if (forceFetchOnWxWorksInitialized) {
                forceFetchOnWxWorksInitialized = false;
                forceFetch();
            }
        }
    }

    /**
     * isInitialized stays false, and the failure reaches listeners as a completed fetch with null
     * data and the given error.
     */
    void onWxWorksInitializationFailed(@Nullable Throwable error) {
        ALog.w.tagMsg(this, "onWxWorksInitializationFailed - unregisterForWxWorksEvents", error);
        if (isRegisteredEventBus) {
            isRegisteredEventBus = false;
            wxWorks.unregisterForWxWorksEvents(wxWorksEventBusListener);
        }

        onFetchCompleted(null, error);
    }

    @NonNull
    State<DataT> createStateSnapshot(){
        return new State<>(this);
    }

    /**
     * The auto-fetch flag is restored before setAutoFetchInterval so its reschedule step sees it;
     * the stored interval was resolved by the getter, so it is not -1 unless the default is.
     */
    void applyStateSnapshot(@NonNull State<DataT> state){
        //data
        this.lastFetchState = state.lastFetchState;

        //auto-fetch
        this.autoFetchEnabled = state.autoFetchEnabled;
        // setAutoFetchInterval reschedules only when a message is already pending, so a restored
        // auto-fetch with none pending requests a fetch here.
        this.setAutoFetchInterval(state.autoFetchIntervalMillis, TimeUnit.MILLISECONDS);
        if (autoFetchEnabled && !uiHandler.hasMessages(MSG_FETCH_DATA)) {
            fetch();
        }

        //notify observers
        notifyFetchListenersLastFetchState();
    }

    private void notifyFetchListenersLastFetchState(){
        //notify all subscribers
        DataT data = lastFetchState != null ? lastFetchState.data : null;
        Throwable error = lastFetchState != null ? lastFetchState.error : null;
        // Any error hides the data, e.g. data plus an error reaches listeners as (null, error).
        if(data == null || error != null) {
            ALog.d.tagFmt(this, "notifyFetchListenersLastFetchState no data", lastFetchState);
            for (Listener<? extends BaseData> l : fetchListeners) {
                l.onFetchCompleted(this, null, error);
            }
            return;
        }

        ALog.d.tagFmt(this, "notifyFetchListenersLastFetchState :: lastFetchState = %s", lastFetchState);
        for (Listener<? extends BaseData> l : fetchListeners) {
            l.onFetchCompleted(this, data, error);
        }
    }

    /*package*/ void forceFetch(){
        ALog.d.tagMsg(this, "forceFetch");

        // Dropping a queued delayed fetch leaves exactly one immediate message; posting it, rather
        // than calling doFetch directly, keeps the work on the main thread.
        uiHandler.removeMessages(MSG_FETCH_DATA);
        uiHandler.sendEmptyMessage(MSG_FETCH_DATA);
    }

    /**
     * Called on every completion; its result is parceled ahead of the data.
     */
    abstract @NonNull DataSerializer<DataT> createDataSerializer();
    abstract boolean isReady();
    /**
     * Auto-fetch continues only if this eventually leads to onFetchCompleted, the only place that
     * queues the next fetch.
     */
    abstract void doFetch();

    /**
     * Registered on the SDK's event bus; sticky delivery hands over an init event posted before
     * registration, and MAIN delivers it on the main thread.
     */
    public class WxWorksEventBusListener {
        /**
         * Receive initialization result.
         */
        @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
        public void onWxWorksInitStateChangedEvent(@NonNull WxWorksInitStateChangedEvent event) {
            ALog.d.tagMsg(this, "onWxWorksInitStateChangedEvent ", event);
            if (event.initialized) {
                onWxWorksInitialized();
            } else {
                onWxWorksInitializationFailed(event.error);
            }
        }
    }

    /**
     * Parcelable itself so it can be written ahead of the data and read back first to decode the
     * data.
     */
    interface DataSerializer<DataT> extends Parcelable {
        DataT readFromParcel(Parcel in);
        void writeToParcel(Parcel dest, DataT data, int flags);
    }

    private static class LastFetchState<DataT> implements Parcelable {
        final long timestampMillis;
        final @Nullable DataT data;
        final @Nullable Throwable error;
        final DataSerializer<DataT> dataSerializer;

        LastFetchState(@Nullable DataT data,
                              @Nullable Throwable error,
                              DataSerializer<DataT> dataSerializer){
            this.data = data;
            this.error = error;
            this.dataSerializer = dataSerializer;
            // Marks completion time; the Parcel constructor keeps the original timestamp instead.
            timestampMillis = System.currentTimeMillis();
        }

        /**
         * Reads in the order writeToParcel writes: serializer, data, error, timestamp.
         */
        LastFetchState(Parcel in){
            dataSerializer = in.readParcelable(getClass().getClassLoader());
            data = dataSerializer.readFromParcel(in);
            error = (Throwable) in.readSerializable();
            timestampMillis =  in.readLong();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LastFetchState)) {
                return false;
            }
            LastFetchState<?> that = (LastFetchState<?>) o;
            // The serializer is left out of equality and hashing.
            return timestampMillis == that.timestampMillis &&
                    Objects.equals(data, that.data) &&
                    Objects.equals(error, that.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(data, error, timestampMillis);
        }

        @Override
        public @NonNull String toString() {
            return "LastFetchState{" +
                    "data=" + data +
                    ", error=" + error +
                    ", timestampMillis=" + timestampMillis +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(dataSerializer, flags);
            dataSerializer.writeToParcel(dest, data, flags);
            dest.writeSerializable(error);
            dest.writeLong(timestampMillis);
        }

        public static final Creator<LastFetchState> CREATOR = new Creator<LastFetchState>() {
            @Override
            public LastFetchState createFromParcel(Parcel in) {
                return new LastFetchState(in);
            }

            @Override
            public LastFetchState[] newArray(int size) {
                return new LastFetchState[size];
            }
        };
    }

    static class State<DataT> implements Parcelable {
        final long autoFetchIntervalMillis;
        final boolean autoFetchEnabled;
        final LastFetchState<DataT> lastFetchState;

        State(@NonNull BaseWxFetcher source){
            this.lastFetchState = source.lastFetchState;
            // Uses the getter, so a default interval is stored as its value and not as -1.
            this.autoFetchIntervalMillis = source.getAutoFetchIntervalMillis();
            this.autoFetchEnabled = source.autoFetchEnabled;
        }

        State(Parcel in){
            lastFetchState = in.readParcelable(getClass().getClassLoader());
            autoFetchIntervalMillis = in.readLong();
            // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
            autoFetchEnabled = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(lastFetchState, flags);
            dest.writeLong(autoFetchIntervalMillis);
            dest.writeInt(autoFetchEnabled ? 1 : 0);
        }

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
    }
}
