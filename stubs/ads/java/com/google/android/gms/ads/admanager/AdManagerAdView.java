// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served. Not the real SDK.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

/**
 * Shows no real ad: once loaded it draws a solid rectangle of the ad size with the word "Ad"
 * centred in it. Listener callbacks are posted to the main looper, as a network load would
 * report them later.
 */
public class AdManagerAdView extends View {

    private static final int PLACEHOLDER_COLOR = 0xFF1565C0; // blue
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loaded;

    public AdManagerAdView(Context context) {
        super(context);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        adSize = adSizes != null && adSizes.length > 0 ? adSizes[0] : null;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        if (TextUtils.isEmpty(adUnitId)) {
            final LoadAdError error = new LoadAdError(ERROR_CODE_INVALID_REQUEST, "No ad unit id");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) adListener.onAdFailedToLoad(error);
                }
            });
            return;
        }
        loaded = true;
        invalidate();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = adSize == null ? 0 : dpToPx(adSize.getWidth());
        final int height = adSize == null ? 0 : dpToPx(adSize.getHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded) return;
        canvas.drawColor(PLACEHOLDER_COLOR);
        textPaint.setTextSize(getHeight() * 0.5f);
        final float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, baseline, textPaint);
    }
}
