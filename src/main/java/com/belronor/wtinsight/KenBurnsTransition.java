package com.belronor.wtinsight;

import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * A pan from a source rectangle of the image to a destiny rectangle over a duration.
 */
class KenBurnsTransition {
    private final RectF srcRect;
    private final RectF dstRect;
    private final long duration;
    private final Interpolator interpolator;

    KenBurnsTransition(RectF srcRect, RectF dstRect, long duration, Interpolator interpolator) {
        this.srcRect = srcRect;
        this.dstRect = dstRect;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    RectF getDestinyRect() {
        return dstRect;
    }

    long getDuration() {
        return duration;
    }

    /**
     * The rectangle shown after elapsedMillis; the destiny rectangle once the duration is over.
     */
    RectF getInterpolatedRect(long elapsedMillis) {
        float t = interpolator.getInterpolation(Math.min(1f, elapsedMillis / (float) duration));
        return new RectF(srcRect.left + t * (dstRect.left - srcRect.left),
                srcRect.top + t * (dstRect.top - srcRect.top),
                srcRect.right + t * (dstRect.right - srcRect.right),
                srcRect.bottom + t * (dstRect.bottom - srcRect.bottom));
    }
}
