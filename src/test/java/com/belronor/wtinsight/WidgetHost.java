package com.belronor.wtinsight;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * A host Activity with a widget, as a host app places one, and a Delegate that records its calls.
 */
class WidgetHost extends WxWtInsightWidget.Delegate {
    final List<String> calls = new ArrayList<>();
    final List<WtAnalyticEvent> events = new ArrayList<>();
    final List<View> outroViews = new ArrayList<>();
    Throwable finishError;
    final ActivityController<? extends Activity> controller;
    final WxWtInsightWidget widget;

    /** For the widget of a host Activity that places it itself, with id 1. */
    WidgetHost(ActivityController<? extends Activity> controller) {
        this(controller, controller.get().findViewById(1));
    }

    /** For a widget that a host Activity placed itself. */
    WidgetHost(ActivityController<? extends Activity> controller, WxWtInsightWidget widget) {
        this.controller = controller;
        this.widget = widget;
    }

    WidgetHost(WxLocation location, WxUnit units) {
        TestServer.start();
        controller = Robolectric.buildActivity(Activity.class).setup();
        // After the host's window has drawn its first frame, as on a device by the time a host
        // places a widget on a shown screen.
        frameByFrame();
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

    /**
     * Draws frames every 16 ms of the looper's clock, as a device does. By default each frame
     * moves the clock on by itself, so an animation that starts the next one when it ends (the
     * alert bar's slides between two alerts) never lets the looper go idle.
     */
    static void frameByFrame() {
        ShadowChoreographer.setPostFrameCallbackDelay(16);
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

    void awaitStarted() {
        TestServer.await(() -> calls.contains("started") || calls.contains("finished"));
        assertEquals("[started]", calls.toString());
    }

    /** The page the pager shows. */
    WtInsightItemHolder page() {
        RecyclerView pager = widget.findViewById(R.id.wt_insight_pager);
        int position = ((LinearLayoutManager) pager.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        return (WtInsightItemHolder) pager.findViewHolderForAdapterPosition(position);
    }

    /** A tap at x, y of the widget, as a user's finger gives it, then time for the gesture to run. */
    void tap(float x, float y) {
        int[] origin = new int[2];
        widget.getLocationOnScreen(origin);
        View decor = controller.get().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, origin[0] + x, origin[1] + y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, origin[0] + x, origin[1] + y, 0));
        pause(1500);
    }

    /** Lets the main looper run for that many milliseconds of its clock. */
    static void pause(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        TestServer.await(() -> SystemClock.uptimeMillis() >= end);
    }

    /** A tap on the middle of a view. */
    void tap(View view) {
        // A finger finds a view once it has been laid out and drawn.
        pause(16);
        int[] origin = new int[2];
        widget.getLocationOnScreen(origin);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        tap(location[0] - origin[0] + view.getWidth() / 2f, location[1] - origin[1] + view.getHeight() / 2f);
    }

    /** Pages forward to the page of the item. */
    WtInsightItemHolder goTo(WtInsightItem item) {
        for (int i = 0; i < 6 && page().getItem() != item; i++) {
            tapRight();
        }
        assertEquals(item, page().getItem());
        return page();
    }

    void tapRight() {
        tap(widget.getWidth() - 5, widget.getHeight() / 2f);
    }

    void tapLeft() {
        tap(5, widget.getHeight() / 2f);
    }

    /** The texts shown under a view. */
    static List<String> texts(View view) {
        return texts(view, false);
    }

    /**
     * The texts under a view; with hidden, also those of hidden views, such as a highlighted field
     * whose highlighted copy shows over it.
     */
    static List<String> texts(View view, boolean hidden) {
        List<String> texts = new ArrayList<>();
        if (!hidden && view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), hidden));
            }
        }
        return texts;
    }
}
