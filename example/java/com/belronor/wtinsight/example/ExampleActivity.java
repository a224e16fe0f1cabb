/*
 * Shows how a host screen drives the SDK through its public API. onCreate sets a theme and starts
 * SDK initialization with API_KEY; only the success callback runs the city search, and only a
 * non-empty search result leads to a widget for the first match. The widget's lifecycle follows
 * the Activity through the observer. PrintingDelegate writes each callback to standard output and
 * finishes the Activity when the tour ends. If initialization or the search fails, the failure is
 * printed and the screen stays without a widget.
 */
package com.belronor.wtinsight.example;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.belronor.wtinsight.WtAnalyticEvent;
import com.belronor.wtinsight.WtInsightSDK;
import com.belronor.wtinsight.WxLanguage;
import com.belronor.wtinsight.WxLocation;
import com.belronor.wtinsight.WxUnit;
import com.belronor.wtinsight.WxWorksInitializationException;
import com.belronor.wtinsight.WxWtInsightWidget;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A host app's screen, using only the SDK's public API: it initializes the SDK with the host's key,
 * finds Springfield IL through the SDK's location search and fills the screen with a widget whose
 * Delegate prints every callback and analytics event. When the tour ends, the screen closes.
 */
public class ExampleActivity extends AppCompatActivity {
    /** The host's key; the replacement server in stubs/server provisions it. */
    public static final String API_KEY = "stub-host-key-standard";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate so that the window is created with this
        // AppCompat theme.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        // The listener is called later; nothing is put on screen until both this initialization
        // and the location search below have succeeded.
        WtInsightSDK.getInstance().initialize(getApplicationContext(), API_KEY, new WtInsightSDK.InitializationListener() {
            @Override
            public void onWxWorksInitializationSucceeded() {
                System.out.println("host: SDK initialized");
                WxLocation.locationsForCity("Springfield", "IL", "US", WxLanguage.ENGLISH_US, (locations, throwable) -> {
                    // A failed search prints its throwable; an empty list with no error prints
                    // "null". In both cases no widget is created.
                    if (throwable != null || locations.isEmpty()) {
                        System.out.println("host: location search failed: " + throwable);
                        return;
                    }
                    System.out.println("host: location " + locations.get(0).getDescription());
                    // The first match is used, in the order the search returned the results.
                    showWidget(locations.get(0));
                });
            }

            @Override
            public void onWxWorksInitializationFailed(WxWorksInitializationException error) {
                System.out.println("host: SDK initialization failed: " + error);
            }
        });
    }

    /**
     * The setters run before refresh so the first load already uses this location, these units and
     * this language. setContentView makes the widget the content's only child, which is where
     * ExampleRunner looks for it.
     */
    private void showWidget(WxLocation location) {
        WxWtInsightWidget widget = new WxWtInsightWidget(this);
        widget.setLocation(location);
        widget.setUnits(WxUnit.Imperial);
        widget.setLanguage(WxLanguage.ENGLISH_US);
        widget.setDelegate(new PrintingDelegate());
        getLifecycle().addObserver(widget);
        setContentView(widget);
        widget.refresh();
    }

    private class PrintingDelegate extends WxWtInsightWidget.Delegate {
        @Override
        public void onWtInsightStarted(WxWtInsightWidget widget) {
            System.out.println("delegate: onWtInsightStarted");
        }

        @Override
        public void onWtInsightItemFinishedInfo(String itemName, String enterDirection, String exitDirection,
                                                long expectedViewTime, long elapsedViewTime) {
            System.out.println("delegate: onWtInsightItemFinishedInfo " + itemName + ", entered " + enterDirection
                    + ", left " + exitDirection + ", expected " + expectedViewTime + " ms, viewed " + elapsedViewTime + " ms");
        }

        @Override
        public void onWtInsightFinishedInfo(long expectedViewTime, long elapsedViewTime) {
            System.out.println("delegate: onWtInsightFinishedInfo expected " + expectedViewTime + " ms, viewed "
                    + elapsedViewTime + " ms");
        }

        @Override
        public void onWtInsightFinished(WxWtInsightWidget widget, Throwable throwable) {
            System.out.println("delegate: onWtInsightFinished error " + throwable);
            // The tour ending, with or without an error, closes the screen.
            finish();
        }

        @Override
        public void onWtInsightEvent(String eventName, WtAnalyticEvent event) {
            // Copying the parameters into a TreeMap prints them sorted by key, so the printed
            // order is the same from run to run.
            System.out.println("delegate: onWtInsightEvent " + eventName + " " + new TreeMap<>(event.parameters));
        }

        @Override
        public List<View> getWtInsightOutroViews() {
            System.out.println("delegate: getWtInsightOutroViews");
            // The host adds no outro views of its own.
            return Collections.emptyList();
        }
    }
}
