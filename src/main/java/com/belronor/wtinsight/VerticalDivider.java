/*
 * Adds a fixed-width vertical separator to the right of each RecyclerView item and paints it in
 * one color. getItemOffsets reserves the gap, and onDraw fills it beneath the items using the same
 * position test, so reserved space and painting match. A transparent color keeps the gap but skips
 * drawing.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class VerticalDivider extends RecyclerView.ItemDecoration {

    /**
     * Pixel width that is both reserved to the right of each item and filled when drawn.
     */
    private final int separatorWidthPx;
    private final Paint paint;

    public VerticalDivider(Context context, int separatorWidthPx, @ColorInt int separatorColor) {
        this.separatorWidthPx = separatorWidthPx;

        paint = new Paint();
        paint.setColor(separatorColor);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int specialBottomDividerPos = state.getItemCount();
        // Items whose adapter position is below the current item count get the right-side gap;
        // with 5 items, positions 0 through 4 qualify, and anything else gets no offset.
        boolean paintSeparator = lp.getAbsoluteAdapterPosition() < specialBottomDividerPos;
        if (paintSeparator) {
            outRect.set(0, 0, separatorWidthPx, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas,
                       @NonNull RecyclerView parent,
                       @NonNull RecyclerView.State state) {
        // A transparent color skips painting entirely, while the offsets from getItemOffsets still
        // leave the gap.
        if (paint.getColor() != Color.TRANSPARENT) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                int specialBottomDividerPos = state.getItemCount();
                boolean paintSeparator = lp.getAbsoluteAdapterPosition() < specialBottomDividerPos;
                if (paintSeparator) {
                    // Fills from the child's right edge across separatorWidthPx and over the
                    // child's full height, matching the space reserved for it.
                    canvas.drawRect(
                            view.getRight(), view.getTop(),
                            view.getRight() + separatorWidthPx, view.getBottom(),
                            paint
                    );
                }
            }
        }
    }
}
