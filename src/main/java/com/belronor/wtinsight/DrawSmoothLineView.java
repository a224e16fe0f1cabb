/*
 * Draws a smoothed white line chart with a gradient-filled area under it, optional white circles
 * at marked points and an optional rectangle that is darkened on top of everything. Callers build
 * the data in chart units first: setStart, then addPoint for each sample, then setEnd to close the
 * area path, plus addMark and setDarkenMask as needed. The first onDraw derives the x and y scales
 * from the recorded x extent and y range and transforms both paths in place to view pixels. Data
 * or mask changes made after that first draw are not rescaled.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class DrawSmoothLineView extends View {

    /**
     * Alpha of 128 out of 255, so the mask paint is half transparent.
     */
    private static final int DARKEN_ALPHA = 0x80;

    /**
     * Cleared by the first onDraw so the one-time scaling and transform of the paths run only
     * once.
     */
    private boolean firstDraw = true;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Matrix lineMatrix = new Matrix();

    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path areaPath = new Path();

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<PointF> markPoints = new ArrayList<>();
    private float markRadius = 24f;

    private final Paint darkenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF darkenMaskRect;
    private boolean darkenMaskIsPercent;

    private final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private final PorterDuffXfermode mult = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

    // measure info:
    private float mCurX = 0;
    private float mCurY = 0;
    /**
     * Start at the infinities so any first value replaces them; setStart resets both to the start
     * y.
     */
    private float minY = Float.POSITIVE_INFINITY;
    private float maxY = Float.NEGATIVE_INFINITY;
    private float scaleY;
    private float scaleX;
    /**
     * Each gap is 10% of the view height, so the data fills the middle 80%.
     */
    private float padHeight = 0f;  // vertical pad to the top and bottom.

    public DrawSmoothLineView(Context context) {
        super(context);
        init(context);
    }

    public DrawSmoothLineView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawSmoothLineView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(@NonNull Context context) {
        linePaint.setColor(0xffffffff);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.wt_insight_weekend_line_width));

        areaPaint.setStyle(Paint.Style.FILL);

        markPaint.setColor(0xffffffff);

        markRadius = context.getResources().getDimension(R.dimen.wt_insight_weekend_line_radius);
        firstDraw = true;
    }

    /**
     * With isPercent, the rect holds fractions of the view size that are turned into pixels on the
     * first draw. Call this before that draw.
     */
    void setDarkenMask(RectF darkenRect, boolean isPercent) {
        darkenMaskIsPercent = isPercent;
        darkenMaskRect = darkenRect;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (firstDraw) {
            firstDraw = false;
            // The y range is at least 10 units, so a flat line does not divide by zero. For
            // example, with minY 0, maxY 40 and height 100, padHeight is 10 and scaleY is 80 / 40
            // = 2.
            float deltaY = Math.max(10f, maxY - minY);
            scaleX = (float) getWidth() / Math.max(1f, mCurX);
            padHeight = getHeight() * (1f - .8f) / 2f;
            scaleY = (getHeight() * .8f) / deltaY;

            lineMatrix.reset();
            lineMatrix.setScale(scaleX, scaleY);
            lineMatrix.postTranslate(0, -minY * scaleY + padHeight);
            // This flips the path around the view centre so larger y is drawn higher. In the
            // example, y 40 maps to 40 * 2 + 10 = 90, which the flip turns into 10.
            lineMatrix.postScale(1f, -1f, getWidth() / 2f, getHeight() / 2f);

            linePath.transform(lineMatrix);
            areaPath.transform(lineMatrix);

            LinearGradient mShader = new LinearGradient(0, 0, 0, getHeight(), 
                    0xffffffff, 0x00000000,
                    Shader.TileMode.CLAMP);
            areaPaint.setShader(mShader);

            if (darkenMaskIsPercent && darkenMaskRect != null) {
                darkenMaskIsPercent = false;
                darkenMaskRect = new RectF(darkenMaskRect.left * getWidth(), darkenMaskRect.top * getHeight(),
                        darkenMaskRect.right * getWidth(), darkenMaskRect.bottom * getHeight());
            }
            if (darkenMaskRect != null) {
                // Switches the view to a software layer before the CLEAR and MULTIPLY draws below
                // act on the pixels.
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                darkenPaint.setColor(0xffffffff);
                darkenPaint.setAlpha(DARKEN_ALPHA);
            }
        }
        canvas.drawPath(areaPath, areaPaint);
        if (darkenMaskRect != null) {
            // Erases the area fill inside the mask rect before the line and marks are drawn over
            // it.
            darkenPaint.setXfermode(clear);
            canvas.drawRect(darkenMaskRect, darkenPaint);
        }

        canvas.drawPath(linePath, linePaint);

        for (PointF pt : markPoints) {
            // Marks are kept in chart units and mapped by hand with the same scale, pad and flip
            // as lineMatrix. In the example, y 40 gives 100 - 80 - 10 = 10.
            canvas.drawCircle(pt.x * scaleX, this.getHeight() - (pt.y - minY) * scaleY - padHeight, markRadius, markPaint);
        }
        if (darkenMaskRect != null) {
            // The second pass blends over the line and marks already drawn in the rect.
            darkenPaint.setXfermode(mult);
            canvas.drawRect(darkenMaskRect, darkenPaint);
        }
    }

    void setStart(float x, float y) {
        linePath.moveTo(x, y);
        mCurX = x;
        mCurY = y;
        maxY = mCurY;
        minY = maxY;
    }

    /**
     * The previous point becomes the control point and the midpoint becomes the end of the
     * segment, which rounds each corner. The last half segment is added by setEnd.
     */
    void addPoint(float x, float y) {
        float midX = (x + mCurX) / 2f;
        float midY = (y + mCurY) / 2f;

        linePath.quadTo(mCurX, mCurY, midX, midY);
        mCurX = x;
        mCurY = y;
        minY = Math.min(minY, mCurY);
        maxY = Math.max(maxY, mCurY);
    }

    void setEnd() {
        linePath.lineTo(mCurX, mCurY);

        areaPath.reset();
        areaPath.addPath(linePath);
        // Drops to just below the lowest point, then runs back to x 0, so the fill assumes the
        // line starts at x 0.
        areaPath.lineTo(mCurX, minY - 1f);
        areaPath.lineTo(0, minY - 1f);
        areaPath.close();
    }

    void addMark(float x, float y) {
        markPoints.add(new PointF(x, y));
    }
}
