/*
 * Builds one Ad Manager request in the constructor and reuses it for every showAd call. When
 * non-personalized ads are requested, the request carries AdMob network extras. showAd creates a
 * new banner view sized to the given AdSize and starts loading it. The view is added to the holder
 * only once it has loaded. Load, failure and open events are passed to the caller's AdListener
 * together with this provider and the holder.
 */
package com.belronor.wtinsight;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

public class AdDfpProvider implements AdProvider {

    /**
     * Built once in the constructor and shared by each showAd call.
     */
    private final AdManagerAdRequest mAdRequest;
    private final AdSize mAdSize;
    /**
     * Holds the view created by the most recent showAd call.
     */
    private AdManagerAdView mAdView;
    private final String adTag;
    private final ViewGroup adHolder;

    /**
     * Converts dp to pixels with the system display density, rounding to the nearest pixel; e.g.
     * 50 dp at density 2.75 gives 137.5, which rounds to 138.
     */
    private static int DpToPx(final int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    AdDfpProvider(@NonNull final ViewGroup adHolder, final String adTag, final AdSize adSize,
                  final boolean bNonPersonalized) {
        this.adHolder = adHolder;
        this.adTag = adTag;
        this.mAdSize = adSize;
        final AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        // Without this flag the request carries no extras; with it, the bundle is attached for the
        // AdMob adapter.
        if (bNonPersonalized) {
            final Bundle extras = new Bundle();
            extras.putString("personalizedAds", "false"); // no personalized ad
            extras.putString("npa", "1"); // compliance
            extras.putString("rdp", "1"); // restricted data processing
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        mAdRequest = builder.build();
    }

    @Override
    public void showAd(final AdListener adListener) {
        // A new view is made per call, so the listener below captures this call's view and layout
        // params, not a later one.
        final AdManagerAdView adView = new AdManagerAdView(adHolder.getContext());
        mAdView = adView;
        mAdView.setAdUnitId(adTag);
        mAdView.setAdSizes(mAdSize);
        // AdSize is in dp, so width and height are converted to pixels for the layout params, and
        // the view is centered in the holder.
        final int adHeightPx = DpToPx(mAdSize.getHeight());
        final int adWidthPx = DpToPx(mAdSize.getWidth());
        final FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(adWidthPx, adHeightPx);
        adLayoutParams.gravity = Gravity.CENTER;
        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull final LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adListener.onAdFailed(AdDfpProvider.this, adHolder);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adListener.onAdOpened(AdDfpProvider.this, adHolder);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The parent check stops a view that reports a second load from being added again,
                // since a view can have only one parent.
                if (adView.getParent() == null) {
                    adHolder.addView(adView, adLayoutParams);
                }
                adListener.onAdLoaded(AdDfpProvider.this, adHolder);
            }
        });
        try {
            mAdView.loadAd(mAdRequest);
        } catch (Exception ex) {
            // Exceptions from loadAd are logged here, so they do not reach the caller.
            ALog.e.tagMsg(this, "DFP ad load failed ", ex);
        }
    }

}
