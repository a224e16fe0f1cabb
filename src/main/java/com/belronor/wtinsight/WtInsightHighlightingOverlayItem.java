/*
 * Builds one overlay entry from an inflated layout by placing two stacked backgrounds and a
 * caller-supplied content view into its holders. The lower background is a bottom-to-top gradient
 * from colorStart to colorEnd. The upper one is a solid color that starts fully transparent, so it
 * only shows once its alpha is raised; setPoppedOutBackgroundColor replaces its color. The item
 * keeps its position and size with bounds derived from them, and release removes the children from
 * both holders. Equality and hashing use the same views, colors and geometry, and leave the
 * content and background views out.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
class WtInsightHighlightingOverlayItem {
    @NonNull private final View view;
    @NonNull private final FrameLayout backgroundHolder;
    @NonNull private final FrameLayout contentHolder;

    @NonNull private final View highlightedBackground;
    @NonNull private final View poppedOutBackground;
    @NonNull private final View dividerView;
    @NonNull private final View content;

    private final int colorStart;
    private final int colorEnd;

    private final float x;
    private final float y;
    private final int width;
    private final int height;

    @NonNull private final RectF bounds;

    WtInsightHighlightingOverlayItem(@NonNull Context context,
                                     @NonNull View content,
                                     @ColorInt int colorStart,
                                     @ColorInt int colorEnd,
                                     float x,
                                     float y,
                                     int width,
                                     int height) {
        // The layout is inflated with no parent, so the returned root is not attached anywhere
        // until a caller adds it.
        view = LayoutInflater.from(context).inflate(R.layout.wt_insight_highlighting_overlay_item, null);

        backgroundHolder = view.findViewById(R.id.wt_insight_item_highlighting_overlay_item_background_holder);
        contentHolder = view.findViewById(R.id.wt_insight_item_highlighting_overlay_item_content_holder);
        dividerView = view.findViewById(R.id.wt_insight_item_highlighting_overlay_item_divider);

        this.colorStart = colorStart;
        this.colorEnd = colorEnd;

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        // Right is x + width and bottom is y + height, so x 0, y 100, width 50 and height 20 give
        // (0, 100, 50, 120).
        bounds = new RectF(x, y, x + width, y + height);

        // BOTTOM_TOP puts colorStart at the bottom edge and fades to colorEnd at the top.
        final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{colorStart, colorEnd});
        gradientDrawable.setCornerRadius(0);

        highlightedBackground = new View(context);
        highlightedBackground.setBackground(gradientDrawable);

        poppedOutBackground = new View(context);
        // Starts invisible while the gradient view below it shows. It is added after the gradient,
        // so it draws over it when made visible.
        poppedOutBackground.setAlpha(0);
        // Starts with the same color as the bottom of the gradient.
        setPoppedOutBackgroundColor(colorStart);

        backgroundHolder.addView(highlightedBackground, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundHolder.addView(poppedOutBackground, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.content = content;
        // A view can have only one parent, so content must not already be attached elsewhere when
        // it is passed in.
        contentHolder.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @NonNull
    View getView() {
        return view;
    }

    @NonNull
    FrameLayout getBackgroundHolder() {
        return backgroundHolder;
    }

    @NonNull
    FrameLayout getContentHolder() {
        return contentHolder;
    }

    @NonNull
    View getHighlightedBackground() {
        return highlightedBackground;
    }

    @NonNull
    View getPoppedOutBackground() {
        return poppedOutBackground;
    }

    @NonNull
    View getDividerView() {
        return dividerView;
    }

    @NonNull
    View getContent() {
        return content;
    }

    float getX() {
        return x;
    }

    float getY() {
        return y;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    @NonNull
    RectF getBounds() {
        return bounds;
    }

    int getColorStart() {
        return colorStart;
    }

    int getColorEnd() {
        return colorEnd;
    }

    void setPoppedOutBackgroundColor(@ColorInt int color) {
        // A new drawable is made on each call, so earlier color drawables are not changed.
        final ColorDrawable colorDrawable = new ColorDrawable(color);
        poppedOutBackground.setBackground(colorDrawable);
    }

    void release() {
        // Detaching the children lets the content view be added to another parent afterwards. The
        // item keeps its references, and adding views back to these holders is up to the caller.
        backgroundHolder.removeAllViews();
        contentHolder.removeAllViews();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WtInsightHighlightingOverlayItem that = (WtInsightHighlightingOverlayItem) o;
        // Compares the views with equals, together with the colors and geometry. The content and
        // both background views take no part.
        return colorStart == that.colorStart &&
                colorEnd == that.colorEnd &&
                x == that.x &&
                y == that.y &&
                width == that.width &&
                height == that.height &&
                Objects.equals(view, that.view) &&
                Objects.equals(backgroundHolder, that.backgroundHolder) &&
                Objects.equals(contentHolder, that.contentHolder);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal items get equal hash codes.
        return Objects.hash(view, backgroundHolder, contentHolder, colorStart, colorEnd, x, y, width, height);
    }

    @NonNull
    @Override
    public String toString() {
        return "WtInsightHighlightingOverlayItem{" +
                "view=" + view +
                ", backgroundHolder=" + backgroundHolder +
                ", contentHolder=" + contentHolder +
                ", colorStart=" + colorStart +
                ", colorEnd=" + colorEnd +
                ", x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
