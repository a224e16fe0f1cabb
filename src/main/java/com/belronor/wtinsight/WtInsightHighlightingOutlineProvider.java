/*
 * Gives a view a fully opaque rounded-rectangle outline, shifted by fixed horizontal and vertical
 * offsets. The horizontal extent always follows the view's left and right. The vertical extent
 * follows the view's top and bottom unless custom bounds are switched on; then the stored
 * customTop and customBottom are used, and both stay 0 until set.
 */
package com.belronor.wtinsight;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

public class WtInsightHighlightingOutlineProvider extends ViewOutlineProvider
{
    private boolean useCustomShadowBounds = false;
    private final int horizontalOffset;
    private final int verticalOffset;
    private final float cornerRadius;

    private int customTop;
    private int customBottom;

    WtInsightHighlightingOutlineProvider(int xOffset, int yOffset, float cornerRadius) {
        this.cornerRadius = cornerRadius;
        this.horizontalOffset = xOffset;
        this.verticalOffset = yOffset;
    }

    void setUseCustomShadowBounds(boolean useCustomShadowBounds) {
        this.useCustomShadowBounds = useCustomShadowBounds;
    }

    int getCustomTop() {
        return customTop;
    }

    int getCustomBottom() {
        return customBottom;
    }

    void setCustomTop(int customTop) {
        this.customTop = customTop;
    }

    void setCustomBottom(int customBottom) {
        this.customBottom = customBottom;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // Choosing the source on every call means toggling setUseCustomShadowBounds only changes
        // the outline when the platform next asks for it.
        final Rect shadowRect = useCustomShadowBounds ? getCustomShadowRect(view) : getShadowRect(view);

        outline.setAlpha(1.0f);
        outline.setRoundRect(shadowRect, cornerRadius);
    }

    private Rect getCustomShadowRect(View view) {
        int left = view.getLeft() + horizontalOffset;
        // Shifts the custom values by the same offset as the normal path. For example, customTop
        // 50 with verticalOffset 4 gives 54.
        int top = customTop + verticalOffset;
        int right = view.getRight() + horizontalOffset;
        int bottom = customBottom + verticalOffset;

        return new Rect(left, top, right, bottom);
    }

    private Rect getShadowRect(View view) {
        int left = view.getLeft() + horizontalOffset;
        // Uses the view's own position values. For example, left 10, top 20 and offsets (4, 6)
        // give a rectangle starting at (14, 26).
        int top = view.getTop() + verticalOffset;
        int right = view.getRight() + horizontalOffset;
        int bottom = view.getBottom() + verticalOffset;

        return new Rect(left, top, right, bottom);
    }
}
