/*
 * Maps a unit system to the string resource for a measurement's unit label, with one enum constant
 * per measurement.
 */
package com.belronor.wtinsight;

import androidx.annotation.StringRes;

public enum WxUnitUtils {
    WINDSPEED {
        @Override @StringRes public int abbr(WxUnit unit) {
            int v = 0;
            switch(unit) {
                case Metric: v = C.StringResNames.WIND_SPEED_KPH_LABEL; break;
                // Hybrid uses miles per hour for wind but Celsius for temperature.
                case Imperial: case Hybrid: v = C.StringResNames.WIND_SPEED_MPH_LABEL; break;
                // Any other unit throws, and a null unit fails at the switch itself.
                default:
                    throw new UnsupportedOperationException();
            }
            return v;
        }
    },
    TEMPERATURE {
        @Override @StringRes public int abbr(WxUnit unit) {
            int v = 0;
            switch(unit) {
                case Metric: case Hybrid: v = C.StringResNames.TEMPERATURE_CELSIUS_LABEL; break;
                case Imperial: v = C.StringResNames.TEMPERATURE_FAHRENHEITS_LABEL; break;
                default:
                    throw new UnsupportedOperationException();
            }
            return v;
        }
    };

    /**
     * Both constants override this, so the base body is reached only by a constant added without
     * its own abbr.
     */
    @StringRes public int abbr(WxUnit unit) { throw new AbstractMethodError(); }
}
