/*
 * Shows the intro screen of the insight widget: an animated background, a sponsor logo, a label
 * for the current initialization stage and the location description. The constructor inflates the
 * layout and reads the sponsor image URL from provisioning once. Later setters store the language,
 * stage or location and redraw only the labels they affect. Attaching to a window and setLanguage
 * redraw all three parts. showFailure switches the screen to an error state and returns the OK
 * button so the caller can react to it.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.squareup.picasso.Picasso;

class WtInsightIntroView
        extends FrameLayout {

    private static final String TAG = WtInsightIntroView.class.getSimpleName();

    private WxLanguage language = C.DEFAULT_LANGUAGE;

    private WxLocation location;

    private final CustomFontTextViewCompat initStageLabel;
    private final CustomFontTextViewCompat locationLabel;
    private final ImageView iconLogo;
    private final LottieAnimationView lottieView;
    private final Button failedOkBtn;

    private WxWtInsightWidget.WtInsightInitStage initStage;
    private String sponsorUrl = "";

    public WtInsightIntroView(@NonNull Context context) {
        super(context);

        addView(LayoutInflater.from(context).inflate(R.layout.wt_insight_intro, this, false));

        lottieView = findViewById(R.id.wt_insight_intro_background);
        initStageLabel = findViewById(R.id.wt_insight_intro_init_stage_label);
        locationLabel = findViewById(R.id.wt_insight_intro_location_label);
        iconLogo = findViewById(R.id.wt_insight_sponsor_logo_intro);
        failedOkBtn = findViewById(R.id.wt_insight_intro_ok_btn);

        // Provisioning may not be ready when the view is built. Any exception here leaves
        // sponsorUrl at its default, which fails the "http" check in showStationLogo, so the
        // bundled logo is shown instead.
        try {

            WeatherTourWidgetSettings weatherTourWidgetSettings = WtInsightSDK.getInstance()
                    .getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS)
                    .getWeatherTourWidgetSettings();

            if (weatherTourWidgetSettings != null) {
                sponsorUrl = weatherTourWidgetSettings.introSponsorImageURL;
            }

            ALog.d.tagMsg(this, "Provisioning Intro url ", sponsorUrl);
        } catch (Exception e) {
            ALog.w.tagMsg(this, "Provisioning is not ready for Intro ", e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ALog.d.tagMsg(TAG, "onAttachedToWindow");
        // Redraws from the stored fields, so values set before attachment appear once the view is
        // on screen.
        updateUI();
    }

    @Override
    protected void onDetachedFromWindow() {
        ALog.d.tagMsg(TAG, "onDetachedFromWindow");
        // Replaces the bitmap of the animation's image_0 asset with null when the view leaves the
        // window.
        lottieView.updateBitmap("image_0", null);
        super.onDetachedFromWindow();
    }

    void setLanguage(@NonNull WxLanguage language) {
        ALog.d.tagFmt(TAG, "setLanguage :: language = %s", language);
        this.language = language;
        updateUI();
    }

    void setInitStage(@NonNull WxWtInsightWidget.WtInsightInitStage stage) {
        ALog.d.tagFmt(TAG, "setInitStage :: stage = %s", stage);
        this.initStage = stage;
        showInitStage();
    }

    void setLocation(@NonNull WxLocation loc) {
        ALog.d.tagFmt(TAG, "setLocation :: location = %s", loc);
        this.location = loc;
        showLocation();
    }

    /**
     * Show UI stuff
     */
    private void showInitStage() {
        // updateUI can call this before setInitStage has run, so a null stage leaves the label
        // untouched.
        if (initStage == null) {
            ALog.d.tagFmt(TAG, "logInitStage :: initStage = %s, language = %s; skipping, init stage is null", initStage,
                    language);
            return;
        }
        ALog.d.tagFmt(TAG, "logInitStage :: initStage = %s, language = %s", initStage, language);
        Utils.setText(getContext(), language, initStage.descriptionStringRes, initStageLabel);
    }

    View showFailure() {
        // Resets the animation to its first frame and holds it there. The returned button is made
        // visible so the caller can attach its own click handling.
        lottieView.setFrame(0);
        lottieView.pauseAnimation();
        Utils.setText(getContext(), language, R.string.wt_insight_loading_failed, initStageLabel);
        failedOkBtn.setVisibility(View.VISIBLE);
        return failedOkBtn;
    }

    private void showLocation() {
        String text = location != null ? location.getDescription() : "-";
        Utils.setText(locationLabel, text);
    }

    private void showStationLogo() {
        ALog.d.tagFmt(TAG, "showStationLogo :: language = %s", language);

        // Only a URL containing "http" goes to Picasso, whose error drawable covers failed
        // downloads. Anything else, including null, uses the local logo resolved for the current
        // language.
        if (sponsorUrl != null && sponsorUrl.contains("http")) {
            Picasso.get().load(sponsorUrl)
                .error(R.drawable.weather_tour_intro_icon_logo)
                .into(iconLogo);
        } else {
            Utils.setDrawable(getContext(), language, "weather_tour_intro_icon_logo", iconLogo);
        }
    }


    private void updateUI() {
        ALog.d.tagMsg(TAG, "updateUI");
        showInitStage();
        showStationLogo();
        showLocation();
    }
}
