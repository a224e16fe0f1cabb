/*
 * Holds the process-wide SDK singleton that sets up networking, fetches provisioning for the
 * widget feature, and routes events over EventBus instances. initialize sets up logging, builds
 * the shared OkHttp client and the location service, then starts an asynchronous provisioning
 * request. Its result arrives on the main thread, where it stores the provisioning data, applies
 * caller overrides to the widget parameters and builds the weather service. Listeners queued while
 * that request runs are told of success or failure once, in onProvisioningFinished, which also
 * posts a sticky state event on the global bus. Widget events use one bus per widget instance id,
 * with a parallel listener set so teardown can unregister each listener.
 */
package com.belronor.wtinsight;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.belronor.wtinsight.ProvisioningInfo.Feature;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Also a LifecycleObserver, so stop() runs when an observed lifecycle reaches ON_STOP.
 */
public final class WtInsightSDK implements LifecycleObserver {

    /**
     * Eagerly created single instance; the private constructor makes getInstance the only way to
     * reach it.
     */
    private final static WtInsightSDK INSTANCE = new WtInsightSDK();
    private final static String TAG = WtInsightSDK.class.getSimpleName();
    /**
     * Rewritten on every initialize call from the host app's debuggable flag.
     */
    public static boolean isDebug = false;

    /**
     * Global bus for SDK-wide events such as WxWorksInitStateChangedEvent; it is separate from the
     * per-widget buses.
     */
    private final EventBus wxWorksEventBus = EventBus.builder().build();
    /**
     * Keyed by widget instance id; a bus exists only between initWidgetEventsBus and
     * releaseWidgetEventsBus for that id.
     */
    private final Map<String, EventBus> widgetEventBuses = new HashMap<>();
    /**
     * Mirrors which listeners were registered on each widget bus, so releaseWidgetEventsBus can
     * unregister them all, one by one.
     */
    private final Map<String, Set<Object>> widgetEventsListeners = new HashMap<>();

    @Nullable private Context appContext;
    @Nullable private OkHttpClient httpClient;
    @Nullable private RxJava2CallAdapterFactory callAdapterFactory;

    @Nullable private ProvisioningInfo provisioningInfo;
    @Nullable private SunLocationService sunLocationService;
    @Nullable private WeatherNetworkService weatherNetworkService;

    private final ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {

        // Only logs when the SDK is not yet initialized; no memory is released here in either
        // case.
        @Override public void onTrimMemory(int level) {
            if (!initialized) {
                ALog.d.tagFmt(TAG, "onTrimMemory :: level = %d[%s]; skipping, WtInsightSDK is not initialized",
                        level, Utils.getTrimMemoryLevelStr(level));
            }
        }

        @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
            ALog.d.tagFmt(TAG, "onConfigurationChanged :: newConfig = %s", newConfig);
        }

        @Override public void onLowMemory() {
            ALog.d.tagMsg(TAG, "onLowMemory");
        }
    };

    /**
     * Insertion-ordered and duplicate-free, so listeners are notified in the order they first
     * called initialize, and each one once.
     */
    private final Set<InitializationListener> initializationListeners = new LinkedHashSet<>();

    /**
     * Set only by the provisioning error path and consumed, then cleared, by
     * onProvisioningFinished.
     */
    @Nullable
    private WxWorksInitializationException initializationError;
    /**
     * True from the start of initialize until onProvisioningFinished runs; while true, further
     * initialize calls just queue their listener.
     */
    private boolean initializing;
    private boolean initialized;
    private boolean calloutDebug = false;

    /**
     * Returns the host package's versionName, or "unknown" if the package lookup throws.
     */
    public static String getVersion(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    private WtInsightSDK() {
    }

    public static WtInsightSDK getInstance() {
        return INSTANCE;
    }

    public static void enableLogging(boolean enabled) {
        // Log.DEBUG is the same level used for debuggable builds and adb-enabled logging. 8 is
        // used when logging is turned off.
        ALog.minLevel = enabled ? Log.DEBUG : 8;
    }

    /**
     * Delegates to a static setting on the weekend view holder, so it applies to every widget.
     */
    public static void setStartOfWeekendDOW(int startOfWeekendDOW) {
        WtInsightItemWeekendViewHolder.setStartOfWeekendDOW(startOfWeekendDOW);
    }

    public void initialize(@NonNull Context appContext,
                           @NonNull String apiKey,
                           @NonNull InitializationListener initializationListener) throws IllegalArgumentException {
        initialize(appContext, apiKey, initializationListener, null);
    }

    /**
     * The returned Disposable from the provisioning subscription is not kept, which is why
     * CheckResult is suppressed.
     */
    @SuppressLint("CheckResult")
    public void initialize(@NonNull Context appContext,
                           @NonNull String apiKey,
                           @NonNull InitializationListener initializationListener,
                           @Nullable Map<String, String> overrideParams) throws IllegalArgumentException {

        // All three arguments are checked before any logging or state change happens.
        WxPreconditions.checkNotNull(appContext);
        WxPreconditions.checkNotNull(apiKey);
        WxPreconditions.checkNotNull(initializationListener);

        // if logging was enabled using adb, use a verbose default
        int defaultLogLevel = ALog.minLevel;
        // The "ALog" tag can be made loggable at DEBUG through adb, which lifts the default to
        // DEBUG without a code change.
        if(Log.isLoggable("ALog", Log.DEBUG)) {
            defaultLogLevel = Log.DEBUG;
        }
        // A debuggable build always logs at Log.DEBUG, whatever enableLogging or the adb setting
        // chose.
        isDebug = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AppLog.setMinLevel(isDebug ? Log.DEBUG : defaultLogLevel);
        ALogFileWriter.init(appContext);

        // The "WXTEST" tag switches the static sun-test flag on for the whole process before any
        // service is built.
        if(Log.isLoggable("WXTEST", Log.DEBUG)) {
            setSunTest(true);
            ALog.i.tagMsg(this, "Enabled Test SUN data service");
        }

        // Logging setup and the test flag above have already run by this point, so an empty key
        // still leaves them in effect.
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("API key cannot be null or empty; apiKey = '" + apiKey + "'");
        }

        // An already initialized SDK answers synchronously, and the listener is not stored.
        if (initialized) {
            initializationListener.onWxWorksInitializationSucceeded();
            return;
        }
        initializationListeners.add(initializationListener);
        // A request is already running; the listener added just above will be notified when that
        // request finishes.
        if (initializing) {
            ALog.i.tagFmt(TAG, "already initialized ", appContext);
            return;
        }
        ALog.d.tagFmt(TAG, "initialize ", appContext);
        initializing = true;

        // Must run before the next line, because registerComponentCallbacks uses this.appContext,
        // which initStuff assigns.
        initStuff(appContext);
        this.appContext.registerComponentCallbacks(componentCallbacks);
        // Location service built on the shared client and the io-scheduled call adapter; its Gson
        // parses DateTime values and SunLocation arrays with custom deserializers.
        sunLocationService = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(WxServiceUtils.getLocationRoot())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                                .registerTypeAdapter(DateTime.class, new DateTimeJsonDeserializer())
                                .registerTypeAdapter(SunLocation[].class, new SunLocationJsonDeserializer())
                                .create())
                        )
                .addCallAdapterFactory(callAdapterFactory)
                .build()
                .create(SunLocationService.class);

        // Returns at once; initialization finishes later, when the provisioning request completes
        // or fails.
        initProvisioning(appContext, apiKey, overrideParams);
        ALog.d.tagMsg(TAG, "initialize :: done");
    }

    /**
     * Public and callable on its own: it repeats initStuff so the client and adapter exist, but
     * when initializing is false, onProvisioningFinished notifies no one and leaves initialized
     * false.
     */
    @SuppressLint("CheckResult")
    public void initProvisioning(@NonNull Context appContext,
                           @NonNull String apiKey,
                           @Nullable Map<String, String> overrideParams) {
        initStuff(appContext);
        ALog.d.tagFmt(TAG, "initialize :: provisioning");
               // The request runs on the io scheduler set in the call adapter factory, and its
               // result is observed on the main thread, so all field writes below happen there.
               new Retrofit.Builder()
                .client(httpClient)
                .baseUrl("https://config.media.example")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(callAdapterFactory)
                .build()
                .create(ProvisioningInfoService.class)
                .getProvisioningInfo(apiKey, ProvisioningInfo.Feature.MOBILE_WIDGETS.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loadedInfo -> {
                    // Stored first, because getServiceInfoParamsOfFeature on the next lines reads
                    // this field.
                    provisioningInfo = loadedInfo;
                    ALog.d.tagFmt(TAG, "initialize :: loaded provisioning");
                    ServiceInfoParams widgetsServiceInfoParams = getServiceInfoParamsOfFeature(Feature.MOBILE_WIDGETS);
                    ALog.d.tagFmt(TAG, "initialize :: widgetsServiceInfoParams = %s", widgetsServiceInfoParams);
                    // Override values replace the provisioned widget parameters, and the mutated
                    // params object stays inside provisioningInfo for later readers.
                    widgetsServiceInfoParams.override(overrideParams);
                    ALog.d.tagFmt(TAG, "initialize :: applied override values; widgetsServiceInfoParams = %s", widgetsServiceInfoParams);
                    // The weather service is built only after provisioning succeeds, so
                    // getWeatherService returns null before this point.
                    initNetwork(callAdapterFactory);
                    },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) {
                                // Wraps the cause, so failed listeners receive the underlying
                                // throwable through the exception.
                                initializationError = new WxWorksInitializationException("Failed to obtain provisioning info",
                                        throwable);
                                ALog.e.tagMsg(WtInsightSDK.this, throwable);
                                // Error and completion both end in onProvisioningFinished; with
                                // provisioningInfo still null, listeners are told initialization
                                // failed.
                                onProvisioningFinished();
                            }},
                        this::onProvisioningFinished);
    }


    /**
     * The application context is kept so that no Activity is retained; the client, the caching
     * setup, FormatUtils and the call adapter are created only while httpClient is null, so
     * repeated calls are cheap.
     */
    private void initStuff(Context appContext) {
        this.appContext = appContext.getApplicationContext();

        if (httpClient == null) {
            NetUtils.enableHttpCaching(appContext);
            httpClient = NetUtils.getOkHttpClient();
            FormatUtils.init(appContext);
            callAdapterFactory = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
        }
    }

    /**
     * Takes any object: a RxJava2CallAdapterFactory is used as given, and anything else, including
     * null, gets a new factory bound to Schedulers.io().
     */
    public void initNetwork(Object object) {
        RxJava2CallAdapterFactory factory;
        if(object instanceof RxJava2CallAdapterFactory) {
            factory = (RxJava2CallAdapterFactory) object;
        } else {
            factory = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
        }
        // Weather service on the sun root URL, sharing the same OkHttp client; only DateTime needs
        // a custom deserializer here.
        weatherNetworkService = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(WxServiceUtils.getSunRoot())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .registerTypeAdapter(DateTime.class, new DateTimeJsonDeserializer())
                        .create()))
                .addCallAdapterFactory(factory)
                .build()
                .create(WeatherNetworkService.class);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void stop() {
        // Disposes whatever subscriptions Rx2DisposableManager holds, for the whole process, not
        // just this SDK instance.
        Rx2DisposableManager.dispose();
    }

    boolean isInitialized() {
        return initialized;
    }

    @Nullable
    OkHttpClient getHttpClient() {
        return httpClient;
    }

    @Nullable
    SunLocationService getLocationService() {
        return sunLocationService;
    }

    @Nullable
    WeatherNetworkService getWeatherService() {
        return weatherNetworkService;
    }

    @Nullable
    ProvisioningInfo getProvisioningInfo() {
        return provisioningInfo;
    }

    @NonNull
    ServiceInfoParams getServiceInfoParamsOfFeature(Feature feature) throws InvalidParameterException {
        if(provisioningInfo == null) {
            ALog.throwIt(TAG, new InvalidParameterException("Not provisioned for " + feature));
        }
        // noinspection ConstantConditions
        FeatureInfo featureInfo = provisioningInfo.getFeatureInfo(feature);
        if(featureInfo == null) {
            ALog.throwIt(TAG, new InvalidParameterException("Not provisioned for " + feature));
        }
        // noinspection ConstantConditions
        return featureInfo.getParameters();
    }

    public void setAdTagDFP(String adTagDFP) {
        // Like the three setters below, this mutates the MOBILE_WIDGETS parameters inside
        // provisioningInfo, so it only takes effect after provisioning has loaded.
        WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(Feature.MOBILE_WIDGETS).setDefaultDFPTag(adTagDFP);
    }

    public void setAdTagVideo(String adTagVideo) {
        WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(Feature.MOBILE_WIDGETS).setDefaultVASTTag(adTagVideo);
    }

    public void setShowAds(boolean showAds) {
        WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(Feature.MOBILE_WIDGETS).setShowAds(showAds);
    }

    public void setAdDoNotSell(boolean adDoNotSell) {
        WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(Feature.MOBILE_WIDGETS).setAdDoNotSell(adDoNotSell);
    }


    public boolean getIsSunTest() {
        return WxServiceUtils.isSunTest;
    }

    public boolean getIsLocationTest() {
        return WxServiceUtils.isLocationTest;
    }

    /**
     * Writes a static flag in WxServiceUtils, so the change is process-wide and is shared with the
     * WXTEST switch in initialize.
     */
    public void setSunTest(boolean isSunTest) {
        WxServiceUtils.isSunTest = isSunTest;
    }

    public void setLocationTest(boolean isLocationTest) {
        WxServiceUtils.isLocationTest = isLocationTest;
    }

    public void setCalloutDebug(boolean calloutDebug) {
        this.calloutDebug = calloutDebug;
    }

    // TODO: rename getter to match setter or vice versa
    boolean isCalloutDebug() {
        return calloutDebug;
    }

    /**
     * Registers a given listener object to receive WT Insight global events.
     *
     * @param listener to register
     */
    void registerForWxWorksEvents(@NonNull Object listener) {
        // Checked first because EventBus rejects registering the same subscriber twice; here a
        // repeat call only logs a warning.
        if (isRegisteredForWxWorksEvents(listener)) {
            ALog.w.tagFmt(TAG, "registerForWxWorksGlobalEvents :: listener = %s; skipping, already registered", listener);
            return;
        }
        ALog.d.tagFmt(TAG, "registerForWxWorksGlobalEvents :: listener = %s", listener);
        wxWorksEventBus.register(listener);
    }

    /**
     * Unregisters a given listener object from receiving WT Insight global events.
     *
     * @param listener to unregister
     */
    void unregisterForWxWorksEvents(@NonNull Object listener) {
        ALog.d.tagMsg(this, "unregisterForWxWorksEvents ", listener);
        wxWorksEventBus.unregister(listener);
    }

    /**
     * Tells whether a given listener object is currently registered for WT Insight global events listening.
     *
     * @param listener to query
     *
     * @return true if registered, otherwise returns false.
     */
    boolean isRegisteredForWxWorksEvents(@NonNull Object listener) {
        boolean isRegistered = wxWorksEventBus.isRegistered(listener);
        ALog.d.tagFmt(TAG, "isRegisteredForWxWorksEvents :: listener = %s, isRegistered = %b", listener, isRegistered);
        return isRegistered;
    }

    /**
     * Registers a given listener object to receive given widget instance events
     *
     * @param listener to register
     */
    void registerForWidgetEvents(@NonNull String widgetInstanceId, @NonNull Object listener) {
        ALog.d.tagFmt(TAG, "registerForWidgetEvents :: widgetInstanceId = %s, listener = %s", widgetInstanceId, listener);

        // The bus must already exist via initWidgetEventsBus; otherwise the call only logs and
        // registers nothing.
        EventBus widgetEventBus = widgetEventBuses.get(widgetInstanceId);
        if (widgetEventBus == null) {
            ALog.e.tagFmt(TAG, "registerForWidgetEvents :: widgetInstanceId = %s, listener = %s; skipping, event bus is null",
                          widgetInstanceId, listener);
            return;
        }

        // The listener set is created lazily, on the first registration for this widget id.
        Set<Object> widgetListeners = widgetEventsListeners.get(widgetInstanceId);
        if (widgetListeners == null) {
            ALog.d.tagFmt(TAG, "registerForWidgetEvents :: widgetInstanceId = %s, listener = %s; creating new listeners set",
                          widgetInstanceId, listener);
            widgetListeners = new HashSet<>();
            widgetEventsListeners.put(widgetInstanceId, widgetListeners);
        }
        // A duplicate only logs here; the EventBus check below still decides whether register
        // runs.
        if (!widgetListeners.add(listener)) {
            ALog.e.tagFmt(TAG, "registerForWidgetEvents :: widgetInstanceId = %s, listener = %s; listener is already in listeners set",
                          widgetInstanceId, listener);
        }

        if (widgetEventBus.isRegistered(listener)) {
            ALog.e.tagFmt(TAG, "registerForWidgetEvents :: widgetInstanceId = %s, listener = %s; skipping listener is registered already",
                          widgetInstanceId, listener);
            return;
        }
        widgetEventBus.register(listener);
    }

    /**
     * Unregisters a given listener object from receiving given widget instance events
     *
     * @param listener to unregister
     */
    void unregisterForWidgetEvents(@NonNull String widgetInstanceId, @NonNull Object listener) {
        ALog.d.tagFmt(TAG, "unregisterForWidgetEvents :: widgetInstanceId = %s, listener = %s", widgetInstanceId, listener);

        EventBus widgetEventBus = widgetEventBuses.get(widgetInstanceId);
        if (widgetEventBus == null) {
            ALog.e.tagFmt(TAG, "unregisterForWidgetEvents :: widgetInstanceId = %s, listener = %s; skipping, event bus is null",
                          widgetInstanceId, listener);
            return;
        }

        // A missing set or a missing listener only logs; the bus unregister below runs regardless.
        Set<Object> widgetListeners = widgetEventsListeners.get(widgetInstanceId);
        if (widgetListeners != null) {
            if (!widgetListeners.remove(listener)) {
                ALog.e.tagFmt(TAG, "unregisterForWidgetEvents :: widgetInstanceId = %s, listener = %s; listener was not present in listeners set",
                              widgetInstanceId, listener);
            }
        } else {
            ALog.e.tagFmt(TAG, "unregisterForWidgetEvents :: widgetInstanceId = %s, listener = %s; listeners set is null, cannot remove listener",
                          widgetInstanceId, listener);
        }

        widgetEventBus.unregister(listener);
    }

    /**
     * Ask EventBus to distribute given event to all listeners listening for events of the given widget instance.
     *
     * @param event to post.
     */
    void postWidgetEvent(@NonNull String widgetInstanceId, @NonNull Object event, boolean isSticky) {
        ALog.d.tagFmt(TAG, "postWidgetEvent :: widgetInstanceId = %s, event = %s, sticky = %b", widgetInstanceId, event, isSticky);

        EventBus widgetEventBus = widgetEventBuses.get(widgetInstanceId);
        if (widgetEventBus == null) {
            ALog.e.tagFmt(TAG, "postWidgetEvent :: widgetInstanceId = %s, event = %s, sticky = %b; skipping, event bus is null", widgetInstanceId, event, isSticky);
            return;
        }

        // A sticky post keeps the last event of its class on this widget's bus, so subscribers
        // that register later with sticky delivery still receive it.
        if (isSticky) {
            widgetEventBus.postSticky(event);
        } else {
            widgetEventBus.post(event);
        }
    }

    void initWidgetEventsBus(@NonNull String widgetInstanceId) {
        // Idempotent: an existing bus for the id is kept, along with its subscribers and sticky
        // events.
        if (widgetEventBuses.get(widgetInstanceId) == null) {
            ALog.d.tagFmt(TAG, "initWidgetEventsBus :: widgetInstanceId = %s; creating new event bus for widget instance", widgetInstanceId);
            widgetEventBuses.put(widgetInstanceId, EventBus.builder().build());
        } else {
            ALog.d.tagFmt(TAG, "initWidgetEventsBus :: widgetInstanceId = %s; skipping event bus already exists for given widget instance", widgetInstanceId);
        }
    }

    void releaseWidgetEventsBus(@NonNull String widgetInstanceId) {
        // Removing the bus first means later posts or registrations for this id find no bus and
        // only log.
        EventBus widgetEventBus = widgetEventBuses.remove(widgetInstanceId);

        if (widgetEventBus == null) {
            ALog.d.tagFmt(TAG, "releaseWidgetEventsBus :: widgetInstanceId = %s; skipping, widget event bus is null", widgetInstanceId);
            return ;
        }

        // Only listeners recorded through registerForWidgetEvents are unregistered here; the bus
        // itself, with any sticky events, is dropped.
        Set<Object> widgetListeners = widgetEventsListeners.remove(widgetInstanceId);
        if (widgetListeners != null) {
            for (Object listener : widgetListeners) {
                widgetEventBus.unregister(listener);
            }
        }
    }

    private void onProvisioningFinished() {
        ALog.d.tagFmt(TAG, "onProvisioningFinished :: initializationError = %s, initializationListeners = %s",
                      initializationError, initializationListeners);

        // Success needs both loaded provisioning and an in-flight initialize; for example, a
        // direct initProvisioning call with initializing false yields false here even if
        // provisioning loaded.
        initialized = provisioningInfo != null && initializing;

        // Outside an initialize run nothing is notified and no state event is posted.
        if(initializing) {
            initializing = false;

            // The error is taken and cleared, so a later attempt does not report a stale failure;
            // it can be null when the request completes without data.
            WxWorksInitializationException error = initializationError;
            initializationError = null;

            // Cleared before notifying so a later initialize() after a failure, including one
            // made from a listener callback, collects a fresh set of listeners rather than
            // re-notifying these ones.
            Set<InitializationListener> listeners = new LinkedHashSet<>(initializationListeners);
            initializationListeners.clear();

            // Each queued listener gets exactly one callback, chosen by the initialized value
            // computed above.
            for(InitializationListener listener : listeners) {
                if(initialized) {
                    listener.onWxWorksInitializationSucceeded();
                } else {
                    listener.onWxWorksInitializationFailed(error);
                }
            }

            // Sticky, so global-bus subscribers that register after initialization still receive
            // the final state and any error.
            wxWorksEventBus.postSticky(new WxWorksInitStateChangedEvent(isInitialized(), error));
        }
    }

    /**
     * Callbacks from a provisioning result arrive on the main thread; an already initialized SDK
     * calls back synchronously on the caller's thread.
     */
    public interface InitializationListener {
        /**
         * Called when WT Insight initialization failed
         *
         * @param error failed initialization error explains failure reason
         */
        void onWxWorksInitializationFailed(@Nullable WxWorksInitializationException error);

        /**
         * Called when WT Insight initialization succeeded
         */
        void onWxWorksInitializationSucceeded();
    }
}
