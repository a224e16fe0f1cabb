/*
 * Shows a rotating banner ad inside a two-child ViewSwitcher. show() loads a new ad into the
 * hidden child through AdDfpProvider and fades out the visible one, and the provider reports back
 * through onAdLoaded or onAdFailed. On a load the switcher flips, the load time is recorded and
 * refreshAd is posted to call show() again after 30 seconds while the current child is visible. Ad
 * tag, do-not-sell flag and showAds are reread from provisioning on init, on attach and on each
 * show. shouldHideAd makes an ad that finishes loading after hide() hide itself instead of
 * appearing.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdSize;

import java.util.concurrent.TimeUnit;

/**
 * WeatherTour insight can show a DFP ad. It is changed under the surface every 30 seconds,
 * with an animation
 */
public class WtInsightAd extends FrameLayout implements AdListener {
    private String adTag = "";
    private boolean adDoNotSell = false;
    /**
     * These defaults stay in use when provisioning cannot be read; an empty tag keeps show() from
     * loading anything.
     */
    private boolean showAds = true;
    private AdSize adSize = AdSize.BANNER;
    private ViewSwitcher viewSwitcher;
    private final boolean haveSettings;
    private boolean shouldHideAd = false;

    private static final long REFRESH_AD_MILLI = TimeUnit.SECONDS.toMillis(30);
    private static final long SHOW_UNTIL_MILLI = TimeUnit.SECONDS.toMillis(3);
    private static final int FADE_IN_DURATION_MILLI = 1_000;
    private static final int FADE_OUT_DURATION_MILLI = 2_000;

    /**
     * Zero until the first ad loads, which also tells onAttachedToWindow that there is no refresh
     * to restore.
     */
    private long whenAdLoadedMilli = 0;

    /**
     * Passing this to show() records the size but loads no ad.
     */
    public static final AdSize NO_AD = null;

    public WtInsightAd(@NonNull Context context) {
        super(context);
        haveSettings = false;
        init(context);
    }

    public WtInsightAd(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        haveSettings = false;
        init(context);
    }

    public WtInsightAd(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        haveSettings = false;
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getAdSettings();
        // A refresh dropped on detach is scheduled again once the view is back in a window.
        if (whenAdLoadedMilli != 0 && !shouldHideAd) {
            removeCallbacks(refreshAd);
            viewSwitcher.removeCallbacks(refreshAd);
            viewSwitcher.postDelayed(refreshAd, REFRESH_AD_MILLI);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(refreshAd);
        viewSwitcher.removeCallbacks(refreshAd);
        super.onDetachedFromWindow();
    }

    private void init(Context context) {
        getAdSettings();
        LayoutInflater.from(getContext()).inflate(R.layout.wt_insight_ad, this, true);
        viewSwitcher = findViewById(R.id.wt_insight_ad_switcher);
        viewSwitcher.getInAnimation().setDuration(FADE_IN_DURATION_MILLI);
        viewSwitcher.getOutAnimation().setDuration(FADE_OUT_DURATION_MILLI);
    }

    public void show(AdSize adSize) {
        final long elapsedTimeSinceAdLoadedMilli = System.currentTimeMillis() - whenAdLoadedMilli;
        ALog.d.tagMsg(this, "AD show since  ", elapsedTimeSinceAdLoadedMilli / 1000);
        // Call show only when 3 seconds has elapsed since the ad was loaded, or the size changed.
        if(elapsedTimeSinceAdLoadedMilli > SHOW_UNTIL_MILLI || this.adSize != adSize) {
            this.adSize = adSize;
            // Drops any pending refresh; a new one is posted only if this load succeeds.
            removeCallbacks(refreshAd);
            getAdSettings();
            if (showAds && !TextUtils.isEmpty(adTag) && adSize != NO_AD) {
                shouldHideAd = false;
                // The hidden child receives the new ad, so the visible one stays on screen until
                // onAdLoaded flips the switcher.
                ViewGroup view = (ViewGroup) viewSwitcher.getNextView();
                view.removeAllViews();
                view.setVisibility(View.VISIBLE);
                AdDfpProvider provider = new AdDfpProvider(view, adTag, adSize, adDoNotSell);
                viewSwitcher.getCurrentView().startAnimation(viewSwitcher.getOutAnimation());
                provider.showAd(this);
            }
        }
    }

    public void hide(){
        // Set first so that a load still in flight hides itself in onAdLoaded or onAdFailed.
        shouldHideAd = true;
        removeCallbacks(refreshAd);
        View currentView = viewSwitcher.getCurrentView();
        currentView.startAnimation(viewSwitcher.getOutAnimation());
        currentView.setVisibility(View.INVISIBLE);
        viewSwitcher.getNextView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAdLoaded(AdProvider adProvider, ViewGroup view) {
        if(shouldHideAd){
            removeCallbacks(refreshAd);
            hide();
        } else {
            // The next child is made visible before showNext, because hide() may have left it
            // invisible.
            viewSwitcher.getNextView().setVisibility(View.VISIBLE);
            viewSwitcher.showNext();
            viewSwitcher.postDelayed(refreshAd, REFRESH_AD_MILLI);
            whenAdLoadedMilli = System.currentTimeMillis();
            ALog.d.tagMsg(this, "AD loaded at ", (whenAdLoadedMilli / 10000));
        }
    }

    @Override
    public void onAdOpened(AdProvider adProvider, ViewGroup view) {
    }

    @Override
    public void onAdFailed(AdProvider adProvider, ViewGroup view) {
        if(shouldHideAd){
            removeCallbacks(refreshAd);
            hide();
        }
    }

    private final Runnable refreshAd = new Runnable() {
        @Override
        public void run() {
            // A requested hide wins; otherwise a new ad is requested only while the current child
            // is visible.
            if(shouldHideAd){
                hide();
            }else if(viewSwitcher.getCurrentView().getVisibility() == View.VISIBLE) {
                show(adSize);
            }
        }
    };

    private void getAdSettings() {
        // Any exception is logged and leaves the earlier values in place, possibly with only some
        // of the three updated.
        try {
            adTag = WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS).getDefaultDFPTag();
            adDoNotSell = WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS).getAdDoNotSell();
            showAds = WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS).getShowAds();
        } catch (Exception e) {
            ALog.w.tagMsg(this, "Could not read service info params: ", e);
        }
    }
}
