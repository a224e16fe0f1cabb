package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A host Activity with a widget, as a host app places one, and a Delegate that records its calls.
 */
class WidgetHost extends WxWtInsightWidget.Delegate {
    final List<String> calls = new ArrayList<>();
    final List<WtAnalyticEvent> events = new ArrayList<>();
    final List<View> outroViews = new ArrayList<>();
    Throwable finishError;
    final ActivityController<Activity> controller;
    final WxWtInsightWidget widget;

    WidgetHost(WxLocation location, WxUnit units) {
        TestServer.start();
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertEquals("ok", WtInsightSdkTest.initialize(activity.getApplicationContext(), TestServer.API_KEY));
        widget = new WxWtInsightWidget(activity);
        widget.setLocation(location);
        widget.setUnits(units);
        widget.setLanguage(WxLanguage.ENGLISH_US);
        widget.setDelegate(this);
        TextView outroView = new TextView(activity);
        outroView.setText("Host outro");
        outroViews.add(outroView);
        FrameLayout root = new FrameLayout(activity);
        root.addView(widget, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        widget.refresh();
    }

    @Override public void onWtInsightStarted(WxWtInsightWidget w) {
        calls.add("started");
    }

    @Override public void onWtInsightItemFinishedInfo(String itemName, String enterDirection, String exitDirection,
                                                      long expectedViewTime, long elapsedViewTime) {
        calls.add("itemFinished " + itemName);
    }

    @Override public void onWtInsightFinished(WxWtInsightWidget w, Throwable throwable) {
        calls.add("finished");
        finishError = throwable;
    }

    @Override public void onWtInsightEvent(String eventName, WtAnalyticEvent event) {
        calls.add("event " + eventName);
        events.add(event);
    }

    @Override public List<View> getWtInsightOutroViews() {
        return Collections.unmodifiableList(outroViews);
    }
}
