package com.belronor.wtinsight;

/**
 * Source of one ad; the outcome arrives through AdListener callbacks, not a return value.
 */
public interface AdProvider {

    /**
     * Load the ad to the given ad-view
     *
     * @param adListener Ad listener
     */
    void showAd(AdListener adListener);

}
