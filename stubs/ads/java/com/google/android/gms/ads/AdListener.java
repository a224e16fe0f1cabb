// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served. Not the real SDK.
package com.google.android.gms.ads;

/**
 * Ad events; subclasses override the ones they need.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }
}
