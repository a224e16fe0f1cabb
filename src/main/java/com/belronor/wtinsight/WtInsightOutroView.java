/*
 * Renders the outro card of the insight sequence: it inflates its layout and shows a localized
 * title and background, a sponsor logo, and a row of views supplied from outside. The sponsor logo
 * URL is read once from provisioning in the constructor; if provisioning throws, the URL stays
 * empty and the bundled logo is used. Title, background and logo are redrawn by updateUI on every
 * attach and every setLanguage call, and the external views are removed again on detach.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import java.util.List;

class WtInsightOutroView extends FrameLayout {

    private static final String TAG = WtInsightOutroView.class.getSimpleName();

    @NonNull
    private WxLanguage language = C.DEFAULT_LANGUAGE;
    /**
     * Empty by default, which sends showIconLogo to the bundled drawable.
     */
    private String sponsorUrl = "";

    private final ImageView background, iconLogo;
    private final CustomFontTextViewCompat title;
    private final LinearLayout externalViewsContainer;

    public WtInsightOutroView(@NonNull Context context) {
        super(context);

        // Inflating with attachToRoot false and then adding the result gives the inflated root
        // layout params generated by this FrameLayout.
        addView(
                LayoutInflater
                        .from(context)
                        .inflate(R.layout.wt_insight_outro, this, false)
        );

        title = findViewById(R.id.wt_insight_outro_title);
        externalViewsContainer = findViewById(R.id.wt_insight_outro_external_views_container);
        background = findViewById(R.id.wt_insight_outro_background);
        iconLogo = findViewById(R.id.wt_insight_sponsor_logo_outro);

        // Any exception from the provisioning chain is logged and leaves sponsorUrl at its
        // default, so the view can still be built before provisioning is ready.
        try {
            WeatherTourWidgetSettings weatherTourWidgetSettings = WtInsightSDK.getInstance()
                    .getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS)
                    .getWeatherTourWidgetSettings();
            if (weatherTourWidgetSettings != null) {
                // Can set sponsorUrl to null; showIconLogo checks for that.
                sponsorUrl = weatherTourWidgetSettings.outroSponsorImageURL;
            }
        } catch (Exception e) {
            ALog.w.tagMsg(this, "Provisioning is not ready for Outro ", e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // View
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ALog.d.tagMsg(TAG, "onAttachedToWindow");

        updateUI();
    }

    @Override
    protected void onDetachedFromWindow() {
        ALog.d.tagMsg(TAG, "onDetachedFromWindow");

        // Detaching the supplied views frees them from this container, since an Android view can
        // have only one parent and adding it elsewhere would otherwise throw.
        externalViewsContainer.removeAllViews();

        super.onDetachedFromWindow();
    }

    // ---------------------------------------------------------------------------------------------
    // Package-specific
    // ---------------------------------------------------------------------------------------------

    void setExternalViews(@Nullable List<View> views) {
        ALog.d.tagFmt(TAG, "setExternalViews :: views = %s", views);

        // Cleared first so repeated calls replace rather than append, and so a null or empty list
        // leaves the container empty.
        externalViewsContainer.removeAllViews();

        if (views == null || views.isEmpty()) {
            ALog.d.tagFmt(TAG, "setExternalViews :: views = %s; skipping, no views to set", views);
            return;
        }

        // Weight sum equals the view count, e.g. three views give a sum of 3.
        externalViewsContainer.setWeightSum(views.size());

        for (View view : views) {
            externalViewsContainer.addView(view);
        }
    }

    void setLanguage(@NonNull WxLanguage language) {
        ALog.d.tagFmt(TAG, "setLanguage :: language = %s", language);

        this.language = language;

        // Refreshes at once, whether or not the view is attached.
        updateUI();
    }

    // ---------------------------------------------------------------------------------------------
    // Util
    // ---------------------------------------------------------------------------------------------

    private void updateUI() {
        ALog.d.tagMsg(TAG, "updateUI");
        showTitle();
        showBackground();
        showIconLogo();
    }

    private void showTitle() {
        ALog.d.tagMsg(TAG, "showTitle :: language = %s", language);
        Utils.setText(getContext(), language, C.StringResNames.WT_INSIGHT_OUTRO_TITLE, title);
    }

    private void showBackground() {
        ALog.d.tagMsg(TAG, "showBackground :: language = %s", language);
        Utils.setDrawable(getContext(), language, "wxworks_weather_tour_background_outro", background);
    }

    private void showIconLogo() {
        ALog.d.tagMsg(TAG, "showIconLogo :: language = %s", language);
        // Any URL containing "http", including https ones, is loaded by Picasso, which shows
        // R.drawable.weather_tour_intro_icon_logo if loading fails; otherwise the logo is a
        // drawable looked up by name for the current language.
        if (sponsorUrl != null && sponsorUrl.contains("http"))
            Picasso.get()
                    .load(sponsorUrl)
                    .error(R.drawable.weather_tour_intro_icon_logo)
                    .into(iconLogo);
        else
            Utils.setDrawable(
                    getContext(),
                    language,
                    "weather_tour_outro_icon_logo",
                    iconLogo);
    }

}
