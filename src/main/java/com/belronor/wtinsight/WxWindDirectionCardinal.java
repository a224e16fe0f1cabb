/*
 * Names the 16 compass points, each holding a sector index from 0 (N) clockwise, plus Unknown and
 * CALM with index −1. Each constant carries a string resource for its display name. fromDegrees
 * maps a direction and speed onto a constant.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.StringRes;

public enum WxWindDirectionCardinal implements WxEnum {
  Unknown(R.string.wind_direction_unknown),
  N(0, R.string.wind_direction_n),
  NNE(1, R.string.wind_direction_nne),
  NE(2, R.string.wind_direction_ne),
  ENE(3, R.string.wind_direction_ene),
  E(4, R.string.wind_direction_e),
  ESE(5, R.string.wind_direction_ese),
  SE(6, R.string.wind_direction_se),
  SSE(7, R.string.wind_direction_sse),
  S(8, R.string.wind_direction_s),
  SSW(9, R.string.wind_direction_ssw),
  SW(10, R.string.wind_direction_sw),
  WSW(11, R.string.wind_direction_wsw),
  W(12, R.string.wind_direction_w),
  WNW(13, R.string.wind_direction_wnw),
  NW(14, R.string.wind_direction_nw),
  NNW(15, R.string.wind_direction_nnw),
  CALM(R.string.wind_direction_calm);

  WxWindDirectionCardinal(@StringRes int wxName) {
    this.idx = -1;
    this.resId = wxName;
  }
  WxWindDirectionCardinal(int idx, @StringRes int resId) {
    this.idx = idx;
    this.resId = resId;
  }

  final int idx; // Compass sector index (0 = N), -1 when not a direction
  @StringRes
  final int resId;

  public String getLocalizedName(WxLanguage language, Context context) {
    if (language == null || language == WxLanguage.UNDEFINED)
      return context.getString(resId);
    // Works on a copy, so the context's own configuration and locale stay unchanged.
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(language.locale());
    Context localizedContext = context.createConfigurationContext(configuration);
    return localizedContext.getResources().getString(resId);
  }

  /**
   * NaN input gives Unknown, and a speed of zero or below gives CALM before the direction is
   * considered. Otherwise 22.5° sectors are centred on each point: 100° gives (111.25/22.5) = 4 →
   * E, and 350° gives 16 % 16 = 0 → N.
   */
  public static WxWindDirectionCardinal fromDegrees(float windDirection, float windSpeed) {
    if (Float.isNaN(windDirection) || Float.isNaN(windSpeed))
      return Unknown;
    else if (windSpeed <= 0)
      return CALM;
    int idx = (int)((windDirection + 11.25) / 22.5) % 16;
    for (WxWindDirectionCardinal v: WxWindDirectionCardinal.values())
      if (v.idx == idx)
        return v;
    return Unknown;
  }
}
