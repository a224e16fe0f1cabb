/*
 * Creates Ken Burns pan transitions by splitting the bounds into four side-by-side panels of full
 * height. Each transition moves one panel width left or right from where the last one ended. The
 * last transition is kept so a chain of calls continues from it, and generateNewTransition clears
 * it to restart at the second panel.
 */
package com.belronor.wtinsight;

import android.graphics.RectF;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

class KenBurnsTransitionGenerator {

    private static final long TRANSITION_DURATION_MILLIS = 40000L;
    private final Interpolator transitionInterpolator
            = new LinearInterpolator();
    private static final int NUM_PANELS = 4;
    private boolean goForward = true;
    private KenBurnsTransition lastTransition;

    KenBurnsTransitionGenerator() {
    }

    /**
     * Generate a Ken Burns transition within bounds, starting over from the initial panel.
     */
    KenBurnsTransition generateNewTransition(RectF bounds, RectF imageBounds, boolean right) {
        lastTransition = null;
        return generateNextTransition(bounds, imageBounds, right);
    }

    KenBurnsTransition generateNextTransition(RectF bounds, RectF imageBounds, boolean right) {
        RectF src = new RectF();
        RectF dest = new RectF();

        // For example, with a width of 400, stepW is 100. The first source is 100 to 200, and a
        // rightward step ends at 200 to 300.
        float stepW = bounds.width() / NUM_PANELS;
        float stepH = bounds.height();
        if (lastTransition != null) {
            // The next pan starts at the previous destination, so panning stays continuous across
            // calls.
            src = lastTransition.getDestinyRect();
        } else {
            src.left = stepW;
            src.top = 0;
            src.right = stepW + stepW;
            src.bottom = stepH;
        }
        if (right) {
            dest.left = src.right;
        } else {
            dest.left = src.left - stepW;
        }
        dest.top = 0;
        dest.right = dest.left + stepW;
        dest.bottom = stepH;
        lastTransition = new KenBurnsTransition(src, dest, TRANSITION_DURATION_MILLIS, transitionInterpolator);
        goForward = right;
        return lastTransition;
    }

    boolean isForward() {
        return goForward;
    }

    long getDuration() {
        return TRANSITION_DURATION_MILLIS;
    }

    float getScaledX(int level, int maxLevel) {
        // Level as a fraction of a panel, scaled by the level count. Level 2 of 4 gives 2 / 4 / 4
        // = 0.125.
        return level / (float) NUM_PANELS / maxLevel;
    }

    float getScaledY(int level, int maxLevel) {
        return 0f;
    }
}
