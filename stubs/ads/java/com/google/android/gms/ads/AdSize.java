// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served. Not the real SDK.
package com.google.android.gms.ads;

/**
 * An ad size in dp.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
