/*
 * Callbacks an AdProvider fires on ad load, failure or open, each with the provider and its holder
 * view.
 */
package com.belronor.wtinsight;

import android.view.ViewGroup;

public interface AdListener {

    void onAdLoaded(final AdProvider adProvider, final ViewGroup adHolder);

    void onAdFailed(final AdProvider adProvider, final ViewGroup adHolder);

    void onAdOpened(final AdProvider adProvider, final ViewGroup adHolder);

}
