/*
 * Formats dates, hours, temperatures, precipitation, wind and location names for display. It also
 * looks up drawable ids by name. The Resources, package name, day formatter and weak Context
 * reference are static and are filled by init. init must run before any method that uses them.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class FormatUtils {

    /**
     * The reference is weak so the Context can be collected, which means formatWind may get null
     * from it.
     */
    private static WeakReference<Context> refContext;
    private static Resources res;
    private static String packageName;
    private static DateTimeFormatter dayFmt;

    static void init(Context context) {
        res = context.getResources();
        packageName = context.getPackageName();
        dayFmt = DateTimeFormat.forPattern(context.getString(R.string.day_fmt));
        refContext = new WeakReference<>(context);
    }

    // "today" for non-positive offsets when requested, otherwise the localized date without the year.
    static String formatDate(DateTimeZone tz, int dayOffset, WxLanguage lang, boolean today) {
        if (today && dayOffset <= 0) {
            return lang.today();
        }

        long millis = DateTime.now().withZone(tz).plusDays(dayOffset).getMillis();

        String pattern = lang.dateFmt();
        // Removes the year and the separators next to it, so "MM/dd/yyyy" becomes "MM/dd".
        pattern = pattern.replaceAll("[./-]*[Yy]+[./-]*", "");
        return DateTimeFormat.forPattern(pattern).withLocale(lang.locale()).withZone(tz).print(millis);
    }

    static String formatDay(long millis, WxLanguage lang) {
        return dayFmt.withLocale(lang.locale()).print(millis);
    }

    static String formatHour(DateTime dateTime, WxLanguage lang) {
        // Uses a 12-hour form such as "3PM" when the language's time pattern has an am/pm marker,
        // otherwise a 24-hour form such as "15:00".
        String fmt = lang.timeFmt().contains("a") ? "ha" : "H:00";
        return DateTimeFormat.forPattern(fmt).print(dateTime);
    }

    static String formatTemperature(double value, @NonNull WxUnit unit) {
        // Values outside the plausible range give an empty string. Otherwise the value is rounded,
        // so 21.6 prints as "22°".
        if (!RangeUtils.Range(-100d, 200d).isMember(value)) return "";

        long tempC = Math.round(value);

        return String.format(Locale.US, "%d°", tempC);
    }

    static String formatPrecipPercent(int value) {
        if (!RangeUtils.Range(0d, 100d).isMember(value)) {
            return "";
        }
        return String.format(Locale.US, "%d%%", value);
    }

    static String formatWind(@Nullable Integer speed, @Nullable Integer direction, WxLanguage lang,
                             WxUnit unit) {
        if (speed == null || direction == null) return "";

        WxWindDirectionCardinal card = WxWindDirectionCardinal.fromDegrees(direction, speed);
        String text = card.getLocalizedName(lang, refContext.get());

        // A speed of 0 shows only the direction name, and 12 shows the name followed by " 12".
        return speed > 0 ? String.format(Locale.US, "%s %d", text, speed) : text;
    }

    static int getImageResourceId(@NonNull String iconName) {
        // getIdentifier returns 0 when no drawable has that name.
        return res.getIdentifier(iconName, "drawable", packageName);
    }

    static String formatLocation(WxLocation activeLocation) {
        String locName = "";

        if (activeLocation == null)
            return locName;

        locName = activeLocation.getLocationName();
        if (TextUtils.isEmpty(locName))
            return "";

        String adminCode = activeLocation.getAdminDistrictCode();
        // Adds the admin district code after a comma only when one exists.
        locName = TextUtils.isEmpty(adminCode) ? locName : String.format("%s, %s", locName, adminCode);
        return locName;
    }
}
