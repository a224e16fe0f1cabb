/*
 * Turns a weather icon number and a day or night flag into a drawable resource id, and logs a
 * warning when the lookup returns zero or less.
 */
package com.belronor.wtinsight;

import java.util.Locale;

class WeatherUtils {

    static int getWxIcon(int icon, boolean isDayIcon) {
        // Icon 7 at night gives wxworks_weather07n.
        String iconName = String.format(Locale.US, "wxworks_weather%02d%c", icon, isDayIcon ? 'd' : 'n');
        int iconRes = FormatUtils.getImageResourceId(iconName);
        if (iconRes <= 0) {
            ALog.w.tagMsg("WeatherUtils", "Failed to load weather icon ", iconName);
        }
        return iconRes;
    }

}
