/*
 * Describes one tappable region of an insight view by its position, size, text description and
 * time interval. Bounds are built once from x, y, width and height, and serve both tap tests and
 * edge queries. A provider can supply animations that move content away from the region, and
 * NONE_CONTENT_CENTERING_ANIMATION_PROVIDER supplies none. Adjacency checks let callers tell
 * whether two fields sit edge to edge within three units.
 */
package com.belronor.wtinsight;

import android.animation.Animator;
import android.graphics.RectF;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import org.joda.time.Interval;

class WtInsightHighlightableField {
    /**
     * Largest gap, in the same units as x, y and height, at which two fields still count as
     * touching.
     */
    private static final float ADJOINED_FIELD_THRESHOLD = 3f;

    @NonNull static final ContentCenteringAnimationProvider NONE_CONTENT_CENTERING_ANIMATION_PROVIDER
            = new ContentCenteringAnimationProvider() {
        // One shared pair of immutable empty lists is returned on every call, so no allocation
        // happens per request.
        @NonNull final Pair<List<Animator>, List<Animator>> noAnimationPair
                = new Pair<>(Collections.<Animator>emptyList(), Collections.<Animator>emptyList());

        @Override
        public Pair<List<Animator>, List<Animator>> getContentCenteringAnimation(@NonNull RectF boundsToCenter, @NonNull View moveableContent) {
            return noAnimationPair;
        }
    };

    @NonNull private final String description;
    @NonNull private final RectF bounds;
    @NonNull private final View view;
    @NonNull private final Interval timeInterval;
    @NonNull private final ContentCenteringAnimationProvider contentCenteringAnimationProvider;

    private final float x;
    private final float y;
    private final int width;
    private final int height;

    WtInsightHighlightableField(@NonNull String description,
                                float x, float y, int width, int height,
                                @NonNull View view,
                                @NonNull Interval interval) {
        this(description, x, y, width, height, view, interval, NONE_CONTENT_CENTERING_ANIMATION_PROVIDER);
    }

    WtInsightHighlightableField(@NonNull String description,
                                float x, float y, int width, int height,
                                @NonNull View view,
                                @NonNull Interval timeInterval,
                                @NonNull ContentCenteringAnimationProvider contentCenteringAnimationProvider) {
        this.description = description;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.view = view;
        this.timeInterval = timeInterval;
        this.contentCenteringAnimationProvider = contentCenteringAnimationProvider;

        // Right is x + width and bottom is y + height. For example, x 10, y 20, width 30 and
        // height 40 give the rectangle (10, 20, 40, 60).
        bounds = new RectF(x, y, x + width, y + height);
    }

    @NonNull
    View getView() {
        return view;
    }

    float getX() {
        return x;
    }

    float getY() {
        return y;
    }

    float getTop() {
        return bounds.top;
    }

    float getBottom() {
        return bounds.bottom;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    @NonNull
    Interval getTimeInterval() {
        return timeInterval;
    }

    @NonNull
    String getDescription() {
        return description;
    }

    boolean isTapped(int x, int y) {
        // RectF.contains includes the left and top edges and excludes the right and bottom edges,
        // so with bounds (10, 20, 40, 60) the point (40, 30) is not a tap.
        return bounds.contains(x, y);
    }

    @NonNull
    ContentCenteringAnimationProvider getContentCenteringAnimationProvider() {
        return contentCenteringAnimationProvider;
    }

    boolean isAdjoinedAbove(@NonNull WtInsightHighlightableField top) {
        // Holds this field's lower edge. The check passes when the other field starts within 3
        // units of it: y 100 and height 50 give 150, and another field at y 152 differs by 2, so
        // the result is true.
        float myTop = y + height;
        return Math.abs(top.getY() - myTop) <= ADJOINED_FIELD_THRESHOLD;
    }

    boolean isAdjoinedBelow(@NonNull WtInsightHighlightableField bottom) {
        float myBottom = y;
        // The other field's lower edge. For example, this y 200 against another field at y 150
        // with height 48 gives 198, a difference of 2, so the result is true.
        float bottomTop = bottom.getY() + bottom.getHeight();
        return Math.abs(myBottom - bottomTop) <= ADJOINED_FIELD_THRESHOLD;
    }

    @NonNull
    @Override
    public String toString() {
        return "WtInsightHighlightableField{" +
                "description='" + description + '\'' +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                ", view=" + view +
                ", timeInterval=" + timeInterval +
                ", bounds=" + bounds +
                '}';
    }

    interface ContentCenteringAnimationProvider {
        /**
         * @param boundsToCenter   bounds which should be centered.
         * @param moveableContent  View which may be moved to <b>not</b> overlap <code>boundsToCenter</code>.
         * @return a pair of animator lists for centering the content.
         */
        @NonNull
        Pair<List<Animator>, List<Animator>> getContentCenteringAnimation(@NonNull RectF boundsToCenter, @NonNull View moveableContent);


    }
}
