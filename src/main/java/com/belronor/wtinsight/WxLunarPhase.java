package com.belronor.wtinsight;

import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Codes and names are matched case-insensitively.
 */
public enum WxLunarPhase implements WxEnum {
    Unknown("", "Unknown"),
    NewMoon("N", "New Moon"),
    WaxingCrescent("WXC", "Waxing Crescent"),
    FirstQuarter("FQ", "First Quarter"),
    WaxingGibbous("WXG", "Waxing gibbous"),
    FullMoon("F", "Full Moon"),
    WaningGibbous("WNG", "Waning Gibbous"),
    LastQuarter("LQ", "Last Quarter"),
    WaningCrescent("WNC", "Waning Crescent");

    final String code;
    final String desc;

    WxLunarPhase(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * @return One of the values of this enumeration, where
     *         {@link #code} field equals to the supplied parameter or
     *         {@link #Unknown} if no field matches
     */
    public static WxLunarPhase fromCode(@Nullable String code) {
        // Empty input returns before the loop, so Unknown's empty code is never matched there.
        if (TextUtils.isEmpty(code)) {
            return Unknown;
        }
        for (WxLunarPhase val : values()) {
            if (val.code.equalsIgnoreCase(code)) {
                return val;
            }
        }
        return Unknown;
    }

    /**
     * @return One of the values of this enumeration, where
     *         {@link #name()} method equals to the supplied parameter or null
     *         if supplied parameter is null or empty
     *         or {@link #Unknown} if no value matches
     */
    public static WxLunarPhase fromName(@Nullable String name) {
        // Unlike fromCode, empty input gives null here, while a name with no match still gives
        // Unknown. Callers must handle both.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (WxLunarPhase val : values()) {
            if (val.name().equalsIgnoreCase(name)) {
                return val;
            }
        }
        return Unknown;
    }
}
