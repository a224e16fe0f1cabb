package com.belronor.wtinsight;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
    private WidgetHost host;

    @Test
    public void playTheTour() throws IOException {
        TestServer.start();
        WidgetHost.frameByFrame();
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        TestServer.await(() -> content.getChildCount() > 0);
        widget = (WxWtInsightWidget) content.getChildAt(0);
        host = new WidgetHost(controller, widget);
        ViewGroup introOutro = widget.findViewById(R.id.wt_insight_intro_outro_holder);
        // The intro shows the place while the weather loads.
        TestServer.await(() -> introOutro.getChildCount() > 0 && introOutro.getChildAt(0).isLaidOut());
        save("intro");

        // The intro fades out when the weather is in and the first page starts.
        TestServer.await(() -> introOutro.getChildCount() == 0 && host.page() != null);
        WidgetHost.pause(1500);
        List<WtInsightItem> pages = new ArrayList<>();
        boolean alertShown = false;
        for (int i = 0; i < 12 && introOutro.getChildCount() == 0; i++) {
            WtInsightItem item = host.page().getItem();
            if (!pages.contains(item)) {
                pages.add(item);
                save(item.name().toLowerCase(Locale.US));
            }
            View alertBar = host.page().itemView.findViewById(R.id.wt_insight_animated_alert_bar);
            if (!alertShown && alertBar != null && alertBar.isShown()) {
                // The bar slides on to the second alert after 7 s; by then the page's hint has faded.
                TextView counter = alertBar.findViewById(R.id.wt_insight_animated_alert_bar_counter_text);
                TestServer.await(() -> counter.getText().toString().startsWith("2 of"));
                WidgetHost.pause(1000);
                host.tap(alertBar);
                View details = widget.findViewById(R.id.wt_insight_alert_bar_details);
                assertTrue(details.isShown());
                save("alert-details");
                host.tap(details.findViewById(R.id.closeButton));
                assertFalse(details.isShown());
                alertShown = true;
            }
            host.tapRight();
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
}
