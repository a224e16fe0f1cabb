/*
 * Provides shared static helpers. Visibility and alpha changes can climb to a view's ancestors,
 * leaf views can be collected depth-first by type, and dates are parsed leniently against an
 * ordered table of Joda patterns. Numbers and map values are read with defaults. Resources are
 * looked up by name through a WxLanguage's Resources: the string, drawable and id helpers all
 * funnel into getResId. getDrawable turns a zero or failed lookup into a logged
 * MissingResourceException, while setDrawable and setBackground skip quietly. The rest styles
 * alert text, converts units, checks coordinate ranges and maps framework constants to names for
 * logging.
 */
package com.belronor.wtinsight;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.MissingResourceException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class Utils {

    private static final String TAG = "Utils";

    /**
     * tryToParseDateTime tries these in array order, and the first pattern that parses the whole
     * string wins. Day-name-first forms with several offset styles come first, then ISO 8601 style
     * forms with offsets, then a local date-time without an offset, and last a bare year-month-day
     * date, so more specific patterns take precedence.
     */
    static final DateTimeFormatter[] DATE_TIME_FORMATTERS = {
            DateTimeFormat.forPattern("EEE, dd MMM yy HH:mm:ss ZZ"),
            DateTimeFormat.forPattern("EEE, dd MMM yy HH:mm:ss ZZZ"),
            DateTimeFormat.forPattern("EEE, dd MMM yy HH:mm:ss Z"),
            DateTimeFormat.forPattern("EEE, dd MMM yy HH:mm:ss z"),
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssz"),
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ"),
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZZ"),
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormat.forPattern("yyyy-MM-dd")};

    /**
     * Divides by the system display density and rounds to nearest: 25 px at density 2.0 gives
     * 12.5, which rounds to 13 dp. It uses the system Resources, not a particular Context's.
     */
    static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Ancestors are touched only when this view actually changed; each step up lowers
     * recursionLevel by one. Level 0 affects just the view and level 1 also its direct parent. The
     * climb stops at the first ancestor that already has the visibility, because that call sees no
     * change and does not recurse. Returns whether this view changed.
     */
    static boolean setVisibility(View view, int visibility, int recursionLevel) {
        int currVisibility = view.getVisibility();
        boolean changed = (currVisibility != visibility);
        if (changed) {
            view.setVisibility(visibility);
            if (recursionLevel > 0 && view.getParent() instanceof ViewGroup) {
                setVisibility((View) view.getParent(), visibility, recursionLevel - 1);
            }
        }
        return changed;
    }

    /**
     * A null array is ignored, but every element must be non-null.
     */
    static void setVisibility(int visibility, View... views) {
        if (views != null) {
            for (View v : views) {
                v.setVisibility(visibility);
            }
        }
    }

    static void setAlpha(@FloatRange(from = 0.0, to = 1.0) float alpha, View... views) {
        if (views != null) {
            for (View v : views) {
                v.setAlpha(alpha);
            }
        }
    }

    /**
     * Same climbing rule as the recursive setVisibility, with change detected by exact float
     * comparison.
     */
    static boolean setAlpha(View view, @FloatRange(from = 0.0, to = 1.0) float alpha, int recursionLevel) {
        float prevAlpha = view.getAlpha();
        boolean changed = (prevAlpha != alpha);
        if (changed) {
            view.setAlpha(alpha);
            if (recursionLevel > 0 && view.getParent() instanceof ViewGroup) {
                setAlpha((View) view.getParent(), alpha, recursionLevel - 1);
            }
        }
        return changed;
    }

    /**
     * Level 0, so only the given view is affected and no parent is touched.
     */
    static boolean setVisibility(View view, int visibility) {
        return setVisibility(view, visibility, 0);
    }

    /**
     * A null text shows as an empty string and a null view is ignored.
     */
    static void setText(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text != null ? text : "");
        }
    }

    /**
     * Walks depth-first in child order. ViewGroups are only descended into and never returned,
     * even when they match cls, so the result holds leaf views only. Array.newInstance makes a
     * zero-length array of cls so toArray yields a T[] of that component type, which is empty when
     * nothing matches.
     */
    static <T extends View> T[] getChildren(ViewGroup viewGroup, Class<T> cls) {
        ArrayListEx<T> children = new ArrayListEx<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                children.addAll(getChildren((ViewGroup) child, cls));
                continue;
            }
            if (cls.isAssignableFrom(child.getClass())) {
                children.add((T) child);
            }
        }
        return children.toArray((T[]) Array.newInstance(cls, 0));
    }

    /**
     * Same walk as the overload above, but a leaf must also carry a String tag containing the
     * keyword; null or non-String tags never match.
     */
    static <T extends View> T[] getChildren(ViewGroup viewGroup, Class<T> cls, String tagKeywordIgnoreCase) {
        ArrayListEx<T> children = new ArrayListEx<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                children.addAll(getChildren((ViewGroup) child, cls, tagKeywordIgnoreCase));
                continue;
            }
            if (cls.isAssignableFrom(child.getClass())
                    && child.getTag() instanceof String
                    && ((String) child.getTag()).contains(tagKeywordIgnoreCase)) {
                children.add((T) child);
            }
        }
        return children.toArray((T[]) Array.newInstance(cls, 0));
    }

    /**
     * Null or empty input returns null without logging. withOffsetParsed keeps the offset found in
     * the text instead of converting to the default zone. A formatter throws unless it can parse
     * the entire string, and the loop then moves to the next one. When every pattern fails, the
     * value is logged and null returned.
     */
    public static DateTime tryToParseDateTime(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        DateTime dateTime;
        for (DateTimeFormatter formatter : DATE_TIME_FORMATTERS) {
            try {
                dateTime = formatter.withOffsetParsed().parseDateTime(str);
            } catch (Exception e) {
                continue;
            }
            return dateTime;
        }

        ALog.e.tagFmt(TAG, "tryToParseDateTime :: failed to parse value [%s]", str);
        return null;
    }

    /**
     * Parses the object's toString(), so Integer 42 and "42" both give 42. "4.2" or " 42" throw
     * NumberFormatException and yield defVal, as does null.
     */
    static int parseInt(Object objToParse, int defVal) {
        int intVal = defVal;
        if (objToParse != null) {
            try {
                intVal = Integer.parseInt(objToParse.toString());
            } catch (NumberFormatException ignore) {
            }
        }
        return intVal;
    }

    /**
     * The default is used only when the map is null or lacks the key, so a key mapped to null
     * yields null. The cast to OutT is unchecked and erased, so a wrong type only shows up as a
     * ClassCastException where the caller uses the result.
     */
    public static <KeyT, InT, OutT> OutT get(@Nullable Map<KeyT, InT> map, KeyT key, OutT defaultVal) {
        return map != null && map.containsKey(key) ? (OutT) map.get(key) : defaultVal;
    }

    /**
     * Returns the first argument that is neither null nor empty, or "" when there is none.
     */
    @NonNull
    static String getFirst(String... strings) {
        for (String string : strings)
            if (!TextUtils.isEmpty(string))
                return string;
        return "";
    }

    /**
     * Returns 0 when no string resource has that name.
     */
    @StringRes
    static int getStringId(@NonNull Context context, @NonNull WxLanguage language,
                           @NonNull String stringResName) {
        ALog.d.tagFmt(TAG, "getStringResId :: context = %s, language = %s, resName = %s",
                context, language, stringResName);
        return getResId(context, language, stringResName, "string");
    }

    /**
     * The cast sits outside getDrawable's handling, so a resource that is not a bitmap throws
     * ClassCastException rather than MissingResourceException.
     */
    static BitmapDrawable getBitmapDrawable(@NonNull Context context, @NonNull WxLanguage language,
                                            @NonNull String bitmapDrawableResName)
            throws MissingResourceException {
        return (BitmapDrawable) getDrawable(context, language, bitmapDrawableResName);
    }

    static Drawable getDrawable(@NonNull Context context, @NonNull WxLanguage language,
                                @NonNull String drawableResName) throws MissingResourceException {

        // A zero id and any Throwable during lookup or loading both end as
        // MissingResourceException; this includes the IllegalArgumentException getResId throws for
        // an empty name. The cause is attached as a suppressed exception, and the error is logged
        // before being thrown. The method never returns null.
        MissingResourceException ex;
        try {
            @DrawableRes int drawableResId = getDrawableResId(context, language, drawableResName);
            if (drawableResId > 0)
                return context.getDrawable(drawableResId);
            else
                ex = new MissingResourceException("getDrawableResId MISSING ",
                        "drawable", drawableResName);
        } catch (Throwable e) {
            ex = new MissingResourceException("getDrawableResId FAILED ",
                    "drawable", drawableResName);
            ex.addSuppressed(e);
        }

        ALog.e.tagMsg(TAG, "getDrawable FAILED ", ex);
        throw ex;
    }

    @DrawableRes
    private static int getDrawableResId(@NonNull Context context, @NonNull WxLanguage language,
                                        @NonNull String drawableResName) {
        ALog.d.tagFmt(TAG, "getDrawableResId :: context = %s, language = %s, resName = %s",
                context, language, drawableResName);
        return getResId(context, language, drawableResName, "drawable");
    }

    @IdRes
    static int getIdRes(@NonNull Context context, @NonNull WxLanguage language,
                        @NonNull String idResName) {
        ALog.d.tagFmt(TAG, "getIdRes :: context = %s, language = %s, idName = %s",
                context, language, idResName);
        return getResId(context, language, idResName, "id");
    }

    /**
     * Rejects empty names and types, then asks the language's Resources for the identifier in the
     * app's own package. getIdentifier returns 0 when nothing with that name and type exists, and
     * callers treat 0 as missing.
     */
    private static int getResId(@NonNull Context context, @NonNull WxLanguage language,
                                @NonNull String resName,
                                @NonNull String resType) throws IllegalArgumentException {
        if (TextUtils.isEmpty(resName))
            throw new IllegalArgumentException("Resource name cannot be empty");
        if (TextUtils.isEmpty(resType))
            throw new IllegalArgumentException("Resource type cannot be empty");

        Resources resources = language.getResources(context);
        String appPackageName = context.getApplicationInfo().packageName;

        int resId = resources.getIdentifier(resName, resType, appPackageName);
        ALog.d.tagFmt(TAG, "getResId :: context = %s, language = %s, resName = %s, resType = %s, appPackageName = %s, resId = %d",
                context, language, resName, resType, appPackageName, resId);
        return resId;
    }

    static void setText(@NonNull Context context, @NonNull WxLanguage language,
                        @StringRes int stringResId, @NonNull TextView textView) {
        // Id 0 shows "-" instead of attempting a lookup.
        String text = stringResId == 0 ? "-" : getLocalizeString(context, language, stringResId);
        textView.setText(text);
    }

    /**
     * Null or empty text is returned as is. Otherwise the whole text is gray, an optional prefix
     * is white and bold, and upper-case phrases are highlighted. Styling is kept only if more than
     * one phrase was highlighted.
     */
    static CharSequence boldAlertText(@NonNull Context context, String text, int prefixWordsCount) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        SpannableString spannableString = new SpannableString(text);
        StyleSpan boldTextStyle = new StyleSpan(Typeface.BOLD);

        // do not bold full text ... white color may be too bright
        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.LTGRAY);
        spannableString.setSpan(whiteSpan, 0, text.length(), 0);

        // white and bold prefixWordsCount words ...
        if (prefixWordsCount > 0) {
            whiteSpan = new ForegroundColorSpan(Color.WHITE);
            // The span length is counted in characters: prefixWordsCount 3 covers characters 0
            // through 3.
            int prefixLength = prefixWordsCount + 1;
            spannableString.setSpan(whiteSpan, 0, prefixLength, 0);
            spannableString.setSpan(boldTextStyle, 0, prefixLength, 0);
        }

        // white and bold phrase words (contain upper-case letters only)
        int boldPhraseStart = -1;
        // A run is any stretch of non-lower-case characters, including capitals, spaces, digits
        // and punctuation. boldPhraseStart and boldPhraseEnd hold its first and last index, and
        // upperCaseLettersCount counts its capitals.
        int boldPhraseEnd = -1;
        int upperCaseLettersCount = 0;
        int boldCount = 0;
        // Scanning starts at index prefixWordsCount. A run is judged only when a lower-case letter
        // ends it, so a run reaching the end of the text is never highlighted.
        for (int i = prefixWordsCount; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isLowerCase(ch)) {
                if (upperCaseLettersCount > 2) {
                    // Moves the run's end back until it sits on the second of two adjacent
                    // capitals. This drops trailing spaces, punctuation and the lone capital that
                    // begins the next mixed-case word. In "FLOOD WARNING Issued" the run ends at
                    // 'I', then steps back past 'I' and the space to the last 'G', so "FLOOD
                    // WARNING" is covered.
                    while (boldPhraseEnd > boldPhraseStart && !(Character.isUpperCase(text.charAt(boldPhraseEnd)) && Character.isUpperCase(text.charAt(boldPhraseEnd - 1)))) {
                        boldPhraseEnd--;
                    }
                    // After trimming, the phrase must be at least four characters long.
                    if (boldPhraseEnd > boldPhraseStart+2) {
                        whiteSpan = new ForegroundColorSpan(Color.WHITE);
                        spannableString.setSpan(whiteSpan, boldPhraseStart, boldPhraseEnd+1, 0);
                        spannableString.setSpan(boldTextStyle, boldPhraseStart, boldPhraseEnd + 1, 0);
                        boldCount++;
                    }
                }
                boldPhraseStart = -1;
                boldPhraseEnd = -1;
                upperCaseLettersCount = 0;
            } else {
                if (boldPhraseStart == -1) {
                    boldPhraseStart = i;
                }
                if (Character.isUpperCase(ch)) {
                    upperCaseLettersCount++;
                }
                boldPhraseEnd = i;
            }
        }
        // With fewer than two highlighted phrases, the original plain string is returned and the
        // gray and prefix styling is dropped as well.
        return boldCount > 1 ? spannableString : text;
    }


    static String getLocalizeString(Context context, WxLanguage language, int resId) {
        // Null or UNDEFINED uses the context's current locale.
        if (language == null || language == WxLanguage.UNDEFINED) {
            return context.getString(resId);
        }
        // Copies the configuration so the context's own configuration is left alone; only this
        // lookup goes through the new locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(language.locale());
        context = context.createConfigurationContext(config);
        return context.getResources().getString(resId);
    }


    static void setDrawable(@NonNull Context context, @NonNull WxLanguage language,
                            @NonNull String drawableResName, @NonNull ImageView imageView) {
        ALog.d.tagFmt(TAG, "setDrawable :: context = %s, language = %s, drawableResName = %s, view = %s",
                context, language, drawableResName, imageView);
        @DrawableRes int drawableResId = 0;
        // An empty name is skipped here because getResId would otherwise throw. A missing resource
        // leaves the image unchanged and is only logged, unlike getDrawable, which throws.
        if (!TextUtils.isEmpty(drawableResName)) {
            drawableResId = getDrawableResId(context, language, drawableResName);
        }
        if (drawableResId != 0) {
            imageView.setImageDrawable(context.getDrawable(drawableResId));
        } else {
            ALog.d.tagFmt(TAG, "setDrawable :: context = %s, language = %s, drawableResName = %s, view = %s; skipping, res not found",
                    context, language, drawableResName, imageView);
        }
    }

    static void setBackground(@NonNull Context context, @NonNull WxLanguage language,
                              @NonNull String drawableResName, @NonNull View view) {
        ALog.d.tagFmt(TAG, "setBackground :: context = %s, language = %s, drawableResName = %s, view = %s",
                context, language, drawableResName, view);
        @DrawableRes int drawableResId = 0;
        // Same skip-on-empty and skip-on-missing handling as setDrawable, applied to the
        // background.
        if (!TextUtils.isEmpty(drawableResName)) {
            drawableResId = getDrawableResId(context, language, drawableResName);
        }
        if (drawableResId != 0) {
            view.setBackground(context.getDrawable(drawableResId));
        } else {
            ALog.d.tagFmt(TAG, "setBackground :: context = %s, language = %s, drawableResName = %s, view = %s; skipping, res not found",
                    context, language, drawableResName, view);
        }
    }

    /**
     * Truncates toward zero to a multiple of precision, except that positive values below
     * precision rise to precision. round(7, 5) is 5, round(3, 5) is 5, round(10, 5) is 10 and
     * round(-7, 5) is -5. Precision 0 or 1 returns val unchanged, which also avoids dividing by
     * zero.
     */
    static int round(int val, int precision) {
        return precision != 0 && precision != 1 && val % precision != 0
                ? (val > 0 && val < precision ? precision : ((int) ((float) val / precision)) * precision)
                : val;
    }

    private Utils() {
        // Throws even when reached through reflection, so the class cannot be instantiated.
        throw new UnsupportedOperationException("Instantiation is not allowed");
    }

    static float celsiusToFahrenheit(float celsius) {
        // 100 °C gives 212 °F, and -40 maps to -40.
        return celsius * 1.8f + 32;
    }

    static float fahrenheitToCelsius(float fahrenheit) {
        // Inverse of celsiusToFahrenheit: 212 °F gives 100 °C.
        return (fahrenheit - 32) / 1.8f;
    }

    /**
     * Maps trim-memory levels to constant names for logging, with "UNKNOWN" for anything else.
     */
    static String getTrimMemoryLevelStr(int level) {
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                return "TRIM_MEMORY_RUNNING_MODERATE";
            case TRIM_MEMORY_RUNNING_LOW:
                return "TRIM_MEMORY_RUNNING_LOW";
            case TRIM_MEMORY_RUNNING_CRITICAL:
                return "TRIM_MEMORY_RUNNING_CRITICAL";

            case TRIM_MEMORY_UI_HIDDEN:
                return "TRIM_MEMORY_UI_HIDDEN";

            case TRIM_MEMORY_BACKGROUND:
                return "TRIM_MEMORY_BACKGROUND";
            case TRIM_MEMORY_MODERATE:
                return "TRIM_MEMORY_MODERATE";
            case TRIM_MEMORY_COMPLETE:
                return "TRIM_MEMORY_COMPLETE";

            default:
                return "UNKNOWN";
        }
    }

    /**
     * Expects the mode alone, as returned by MeasureSpec.getMode; a full spec that still carries
     * size bits falls through to "UNKNOWN".
     */
    static String getViewMeasureSpecModeStr(int mode) {
        switch (mode) {
            case View.MeasureSpec.EXACTLY:
                return "EXACTLY";
            case View.MeasureSpec.AT_MOST:
                return "AT_MOST";
            case View.MeasureSpec.UNSPECIFIED:
                return "UNSPECIFIED";
            default:
                return "UNKNOWN";
        }
    }

    static boolean isValidLatitude(double latitude) {
        // Bounds are inclusive, and NaN fails both comparisons, so it is invalid.
        return -90 <= latitude && 90 >= latitude;
    }

    static boolean isValidLongitude(double longitude) {
        return -180 <= longitude && 180 >= longitude;
    }

    static float kphToMph(float kph) {
        // Uses 1.60934 km per mile: 100 kph is about 62.14 mph.
        return kph / 1.60934f;
    }

    static float mphToKph(float mph) {
        // 60 mph is about 96.56 kph.
        return mph * 1.60934f;
    }
}
