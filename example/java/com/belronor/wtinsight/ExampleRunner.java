package com.belronor.wtinsight;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belronor.wtinsight.example.ExampleActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the example host app against the replacement server in stubs/server (through
 * TestServer), lets the tour play and taps forward through it as a user would, saving a picture of
 * the screen at the intro, on each page, with the alert's details open and at the outro under
 * target/example/. The Activity's Delegate prints the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {
    private static final File OUT = new File("target/example");

    private ActivityController<ExampleActivity> controller;
    private WxWtInsightWidget widget;

    @Test
    public void playTheTour() throws IOException {
        TestServer.start();
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        TestServer.await(() -> content.getChildCount() > 0);
        widget = (WxWtInsightWidget) content.getChildAt(0);
        ViewGroup introOutro = widget.findViewById(R.id.wt_insight_intro_outro_holder);
        pause(500);
        save("intro");

        // The intro fades out when the weather is in and the first page starts.
        TestServer.await(() -> introOutro.getChildCount() == 0 && page() != null);
        pause(1500);
        List<WtInsightItem> pages = new ArrayList<>();
        boolean alertShown = false;
        for (int i = 0; i < 12 && introOutro.getChildCount() == 0; i++) {
            WtInsightItem item = page().getItem();
            if (!pages.contains(item)) {
                pages.add(item);
                save(item.name().toLowerCase(Locale.US));
            }
            View alertBar = page().itemView.findViewById(R.id.wt_insight_animated_alert_bar);
            if (!alertShown && alertBar != null && alertBar.isShown()) {
                tap(alertBar);
                View details = widget.findViewById(R.id.wt_insight_alert_bar_details);
                assertTrue(details.isShown());
                save("alert-details");
                tap(details.findViewById(R.id.closeButton));
                assertFalse(details.isShown());
                alertShown = true;
            }
            tap(widget.getWidth() - 5, widget.getHeight() / 2f);
        }
        assertTrue(alertShown);
        assertTrue(introOutro.getChildAt(0) instanceof WtInsightOutroView);
        TestServer.await(() -> introOutro.getChildAt(0).getAlpha() == 1f);
        save("outro");

        // The host closes its screen when the tour ends.
        TestServer.await(() -> controller.get().isFinishing());
        controller.pause().stop().destroy();
        System.out.println("example: pages " + pages + ", pictures in " + OUT);
    }

    /** The page the pager shows. */
    private WtInsightItemHolder page() {
        RecyclerView pager = widget.findViewById(R.id.wt_insight_pager);
        int position = ((LinearLayoutManager) pager.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        return (WtInsightItemHolder) pager.findViewHolderForAdapterPosition(position);
    }

    /** Draws the window into target/example/name.png. */
    private void save(String name) throws IOException {
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        OUT.mkdirs();
        File file = new File(OUT, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("example: saved " + file);
    }

    /** A tap at x, y of the widget, as a finger gives it, then time for the gesture to run. */
    private void tap(float x, float y) {
        int[] origin = new int[2];
        widget.getLocationOnScreen(origin);
        View decor = controller.get().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, origin[0] + x, origin[1] + y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, origin[0] + x, origin[1] + y, 0));
        pause(1500);
    }

    /** A tap on the middle of a view. */
    private void tap(View view) {
        int[] origin = new int[2];
        widget.getLocationOnScreen(origin);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        tap(location[0] - origin[0] + view.getWidth() / 2f, location[1] - origin[1] + view.getHeight() / 2f);
    }

    /** Lets the main looper run for that many milliseconds of its clock. */
    private static void pause(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        TestServer.await(() -> SystemClock.uptimeMillis() >= end);
    }
}
