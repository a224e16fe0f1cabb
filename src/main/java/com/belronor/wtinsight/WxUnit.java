package com.belronor.wtinsight;

import androidx.annotation.Nullable;

/**
 * Unit systems of the weather API. The id is the API's "units" code. Hybrid gives temperatures in
 * Celsius and wind speeds in mph.
 */
public enum WxUnit {
    Imperial("e"),
    Metric("m"),
    Hybrid("h"),
    Undefined("");

    public final String id;

    WxUnit(String id) {
        this.id = id;
    }

    /**
     * Undefined for an unknown or null id.
     */
    public static WxUnit fromId(@Nullable String id) {
        for (WxUnit unit : values()) {
            if (unit.id.equals(id)) {
                return unit;
            }
        }
        return Undefined;
    }
}
