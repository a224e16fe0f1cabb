/*
 * Pans across an ImageView's drawable by drawing it through a matrix, so that a moving rectangle
 * of the image fills the view. onDraw asks the generator for a transition whenever none is set,
 * interpolates it by elapsed uptime, adds the accumulated shift, keeps the rectangle inside the
 * image and requests frames until the duration is over. startNewTransition, startNextTransition
 * and release clear the current transition, and the flags they set tell the next draw which kind
 * to build. Views tagged with a given id are clipped out, so the background shows through at their
 * places.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * An image that pans slowly across its drawable, one panel at a time, as KenBurnsTransitionGenerator
 * lays the transitions out. The background shows through the cut regions.
 */
class KenBurnsView extends ImageView {
    private final KenBurnsTransitionGenerator transitionGenerator = new KenBurnsTransitionGenerator();
    private final Matrix drawMatrix = new Matrix();
    private final List<Rect> cutViewRegions = new ArrayList<>();
    /**
     * Null means the next onDraw builds a transition; the start methods and release set it back to
     * null.
     */
    @Nullable private KenBurnsTransition transition;
    private long transitionStartMillis;
    private boolean nextForward = true;
    /**
     * Duration requested by startNextTransition; the draw that builds the transition uses it once
     * and resets it to null.
     */
    @Nullable private Long nextDuration;
    /**
     * Chooses generateNewTransition over generateNextTransition for the next transition built; it
     * is cleared as soon as one is built.
     */
    private boolean newTransition = true;
    /**
     * Accumulated shift in view pixels, applied to every frame; only release resets it.
     */
    private float shiftX;
    private float shiftY;

    public KenBurnsView(Context context) {
        super(context);
        // The MATRIX scale type lets setImageMatrix in onDraw place the image.
        setScaleType(ScaleType.MATRIX);
    }

    public KenBurnsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    KenBurnsTransitionGenerator getTransitionGenerator() {
        return transitionGenerator;
    }

    /**
     * Starts over from the first panel at the next draw.
     */
    void startNewTransition() {
        newTransition = true;
        transition = null;
        invalidate();
    }

    /**
     * Pans on to the next panel, forward or backward, in duration milliseconds.
     */
    void startNextTransition(boolean forward, long duration) {
        nextForward = forward;
        nextDuration = duration;
        transition = null;
        invalidate();
    }

    /**
     * Moves the shown part of the image by the given view pixels.
     */
    void shiftViewPosition(float dx, float dy) {
        shiftX += dx;
        shiftY += dy;
        invalidate();
    }

    /**
     * Lets the image and background go and stops panning until a new image is drawn.
     */
    void release() {
        setImageDrawable(null);
        setBackground(null);
        shiftX = 0;
        shiftY = 0;
        // With the transition cleared and newTransition set, the next image starts again from the
        // first panel.
        startNewTransition();
    }

    void clearCutViewRegions() {
        cutViewRegions.clear();
        invalidate();
    }

    /**
     * Cuts out the regions of the views under topView whose tag is cutViewId.
     */
    void setCutViewRegions(View topView, String cutViewId) {
        cutViewRegions.clear();
        // Regions are stored relative to this view's own screen position, because onDraw clips in
        // view coordinates.
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        addCutViewRegions(topView, cutViewId, origin);
        invalidate();
    }

    private void addCutViewRegions(View view, String cutViewId, int[] origin) {
        // The tag must equal the id string, so views with a null tag or a tag of another type are
        // skipped. Children are searched whether or not their parent matched.
        if (cutViewId.equals(view.getTag())) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int left = location[0] - origin[0];
            int top = location[1] - origin[1];
            cutViewRegions.add(new Rect(left, top, left + view.getWidth(), top + view.getHeight()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addCutViewRegions(group.getChildAt(i), cutViewId, origin);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Without a sized drawable, or before layout, the default drawing is used and no
        // transition is built; this also keeps the scale below from dividing by a zero width.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            super.onDraw(canvas);
            return;
        }
        RectF imageBounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        long now = SystemClock.uptimeMillis();
        if (transition == null) {
            RectF viewBounds = new RectF(0, 0, getWidth(), getHeight());
            transition = newTransition
                    ? transitionGenerator.generateNewTransition(imageBounds, viewBounds, nextForward)
                    : transitionGenerator.generateNextTransition(imageBounds, viewBounds, nextForward);
            // A requested duration replaces the generated one. The transition keeps the generated
            // start and destiny but moves linearly over nextDuration.
            if (nextDuration != null) {
                transition = new KenBurnsTransition(transition.getInterpolatedRect(0), transition.getDestinyRect(),
                        nextDuration, new LinearInterpolator());
                nextDuration = null;
            }
            newTransition = false;
            transitionStartMillis = now;
        }
        long elapsed = now - transitionStartMillis;
        RectF shown = transition.getInterpolatedRect(elapsed);
        // Ratio of view pixels to image pixels. For example, a 540-wide shown rectangle in a
        // 1080-wide view gives 2, so a shift of 100 view pixels moves the rectangle 50 image
        // pixels.
        float scale = getWidth() / shown.width();
        shown.offset(shiftX / scale, shiftY / scale);
        // The shown part stays inside the image.
        shown.offset(Math.max(0, -shown.left) - Math.max(0, shown.right - imageBounds.right),
                Math.max(0, -shown.top) - Math.max(0, shown.bottom - imageBounds.bottom));
        // FILL maps the shown rectangle onto the whole view, stretching it when the aspect ratios
        // differ.
        drawMatrix.setRectToRect(shown, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
        setImageMatrix(drawMatrix);

        canvas.save();
        // clipOutRect keeps the image from being painted inside each region. save and restore
        // limit the clip to this draw.
        for (Rect region : cutViewRegions) {
            canvas.clipOutRect(region);
        }
        super.onDraw(canvas);
        canvas.restore();
        // Frames are requested only while the transition runs; after that, the view redraws only
        // when it is invalidated.
        if (elapsed < transition.getDuration()) {
            postInvalidateOnAnimation();
        }
    }
}
