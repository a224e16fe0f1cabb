/*
 * Maps each supported display language to its API tag, a Java Locale, short date and time patterns
 * and a localized word for "today". The lookups valueOf(Locale) and valueOfApiValue turn a device
 * locale or an API tag back into a constant, and both fall back to UNDEFINED when nothing matches.
 * getContext lazily builds and caches, per constant, an Android Context whose configuration
 * carries that constant's locale, and getResources reads localized resources through it. The
 * static helpers build such contexts without caching.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import java.util.Locale;

public enum WxLanguage {

    /**
     * Arguments are, in order: API tag, Java language code, country code, date pattern, time
     * pattern and the word for "today". Patterns use the usual date-format letters, where quoted
     * text such as '年' in CHINESE_HK or ' น.' in THAI_TH is copied literally.
     */
    ALBANIAN_AL     ("sq-AL", "sq", "AL", "yy-MM-dd",      "h.mm.a",  "sot"),
    ARABIC_AE       ("ar-AE", "ar", "AE", "dd/MM/yy",      "hh:mm a", "اليوم"),
    AZERBAIJANI_AZ  ("az-AZ", "az", "AZ", "M/d/yy",        "h:mm a",  "bu gün"),
    BENGALI_BD      ("bn-BD", "bn", "BD", "M/d/yy",        "h:mm a",  "আজ"),
    BENGALI_IN      ("bn-IN", "bn", "IN", "M/d/yy",        "h:mm a",  "আজ"),
    BOSNIAN_BA      ("bs-BA", "bs", "BA", "M/d/yy",        "h:mm a",  "danas"),
    BULGARIAN_BG    ("bg-BG", "bg", "BG", "dd.MM.yy",      "HH:mm",   "днес"),
    CATALAN_ES      ("ca-ES", "ca", "ES", "dd/MM/yy",      "HH:mm",   "avui"),
    CHINESE_CN      ("zh-CN", "zh", "CN", "yy-M-d",        "ah:mm",   "今天"),
    CHINESE_HK      ("zh-HK", "zh", "HK", "yy'年'M'月'd'日'", "ah:mm", "今日"),
    CHINESE_TW      ("zh-TW", "zh", "TW", "yyyy/M/d",      "a h:mm",  "今天"),
    CROATIAN_HR     ("hr-HR", "hr", "HR", "dd.MM.yy.",     "HH:mm",   "danas"),
    CZECH_CZ        ("cs-CZ", "cs", "CZ", "d.M.yy",        "H:mm",    "dnes"),
    DANISH_DK       ("da-DK", "da", "DK", "dd-MM-yy",      "HH:mm",   "i dag"),
    DUTCH_NL        ("nl-NL", "nl", "NL", "d-M-yy",        "H:mm",    "vandaag"),
    ENGLISH_GB      ("en-GB", "en", "GB", "dd/MM/yy",      "HH:mm",   "today"),
    ENGLISH_IN      ("en-IN", "en", "IN", "d/M/yy",        "h:mm a",  "today"),
    ENGLISH_US      ("en-US", "en", "US", "M/d/yy",        "h:mm a",  "today"),
    ESTONIAN_EE     ("et-EE", "et", "EE", "d.MM.yy",       "H:mm",    "täna"),
    FINNISH_FI      ("fi-FI", "fi", "FI", "d.M.yyyy",      "H:mm",    "tänään"),
    FRENCH_CA       ("fr-CA", "fr", "CA", "yy-MM-dd",      "HH:mm",   "aujourd’hui"),
    FRENCH_FR       ("fr-FR", "fr", "FR", "dd/MM/yy",      "HH:mm",   "aujourd’hui"),
    GEORGIAN_GE     ("ka-GE", "ka", "GE", "M/d/yy",        "h:mm a",  "დღეს"),
    GERMAN_DE       ("de-DE", "de", "DE", "dd.MM.yy",      "HH:mm",   "heute"),
    GREEK_GR        ("el-GR", "el", "GR", "d/M/yyyy",      "h:mm a",  "σήμερα"),
    GUJARATI_IN     ("gu-IN", "gu", "IN", "M/d/yy",        "h:mm a",  "આજે"),
    /**
     * The language code passed to the Locale here differs from the prefix of the API tag, so
     * valueOf(Locale) matches on the Locale built from this code, not on the tag.
     */
    HEBREW_IL       ("he-IL", "iw", "IL", "dd/MM/yy",      "HH:mm",   "היום"),
    HINDI_IN        ("hi-IN", "hi", "IN", "d/M/yy",        "h:mm a",  "आज"),
    HUNGARIAN_HU    ("hu-HU", "hu", "HU", "yyyy.MM.dd.",   "H:mm",    "ma"),
    ICELANDIC_IS    ("is-IS", "is", "IS", "d.M.yyyy",      "HH:mm",   "í dag"),
    INDONESIAN_ID   ("id-ID", "in", "ID", "dd/MM/yy",      "H:mm",    "hari ini"),
    ITALIAN_IT      ("it-IT", "it", "IT", "dd/MM/yy",      "H.mm",    "oggi"),
    JAPANESE_JP     ("ja-JP", "ja", "JP", "yy/MM/dd",      "H:mm",    "今日"),
    JAVANESE_ID     ("jv-ID", "jv", "ID", "M/d/yy",        "h:mm a",  "today"),
    KANNADA_IN      ("kn-IN", "kn", "IN", "M/d/yy",        "h:mm a",  "ಇಂದು"),
    KAZAKH_KZ       ("kk-KZ", "kk", "KZ", "M/d/yy",        "h:mm a",  "\u0431\u04af\u0433\u0456\u043d"),
    KOREAN_KR       ("ko-KR", "ko", "KR", "yy. M. d",      "a h:mm",  "오늘"),
    LATVIAN_LV      ("lv-LV", "lv", "LV", "yy.d.M",        "HH:mm",   "šodien"),
    LITHUANIAN_LT   ("lt-LT", "lt", "LT", "yy.M.d",        "HH.mm",   "šiandien"),
    MACEDONIAN_MK   ("mk-MK", "mk", "MK", "d.M.yy",        "HH:mm",   "денес"),
    MALAY_MY        ("ms-MY", "ms", "MY", "dd/MM/yyyy",    "h:mm",    "hari ini"),
    MONGOLIAN_MN    ("mn-MN", "mn", "MN", "M/d/yy",        "h:mm a",  "өнөөдөр"),
    NORWEGIAN_NO    ("no-NO", "no", "NO", "dd.MM.yy",      "HH:mm",   "i dag"),
    PERSIAN_IR      ("fa-IR", "fa", "IR", "M/d/yy",        "h:mm a",  "امروز"),
    POLISH_PL       ("pl-PL", "pl", "PL", "dd.MM.yy",      "HH:mm",   "dzisiaj"),
    PORTUGUESE_BR   ("pt-BR", "pt", "BR", "dd/MM/yy",      "HH:mm",   "hoje"),
    PORTUGUESE_PT   ("pt-PT", "pt", "PT", "dd-MM-yyyy",    "H:mm",    "hoje"),
    ROMANIAN_RO     ("ro-RO", "ro", "RO", "dd.MM.yyyy",    "HH:mm",   "azi"),
    RUSSIAN_RU      ("ru-RU", "ru", "RU", "dd.MM.yy",      "H:mm",    "сегодня"),
    SERBIAN_BA      ("sr-BA", "sr", "BA", "yy-MM-dd",      "HH:mm",   "данас"),
    SERBIAN_ME      ("sr-ME", "sr", "ME", "d.M.yy.",       "HH.mm",   "danas"),
    SERBIAN_RS      ("sr-RS", "sr", "RS", "d.M.yy.",       "HH.mm",   "данас"),
    SINHALESE_LK    ("si-LK", "si", "LK", "M/d/yy",        "h:mm a",  "අද"),
    SLOVAK_SK       ("sk-SK", "sk", "SK", "d.M.yyyy",      "H:mm",    "dnes"),
    SLOVENIAN_SI    ("sl-SI", "sl", "SI", "d.M.y",         "H:mm",    "danes"),
    SPANISH_AR      ("es-AR", "es", "AR", "dd/MM/yy",      "HH:mm",   "hoy"),
    SPANISH_ES      ("es-ES", "es", "ES", "d/MM/yy",       "H:mm",    "hoy"),
    SPANISH_LA      ("es-LA", "es", "LA", "d/MM/yy",       "H:mm",    "hoy"),
    SPANISH_MX      ("es-MX", "es", "MX", "d/MM/yy",       "hh:mm a", "hoy"),
    SPANISH_UN      ("es-UN", "es", "UN", "d/MM/yy",       "H:mm",    "hoy"),
    SPANISH_US      ("es-US", "es", "US", "M/d/yy",        "h:mm a",  "hoy"),
    SWAHILI_KE      ("sw-KE", "sw", "KE", "M/d/yy",        "h:mm a",  "leo"),
    SWEDISH_SE      ("sv-SE", "sv", "SE", "yyyy-MM-dd",    "HH:mm",   "i dag"),
    TAGALOG_PH      ("tl-PH", "tl", "PH", "M/d/yy",        "h:mm a",  "ngayong araw"),
    TAJIK_TJ        ("tg-TJ", "tg", "TJ", "M/d/yy",        "h:mm a",  "имрӯз"),
    TAMIL_IN        ("ta-IN", "ta", "IN", "M/d/yy",        "h:mm a",  "இன்று"),
    TAMIL_LK        ("ta-LK", "ta", "LK", "M/d/yy",        "h:mm a",  "இன்று"),
    TELUGU_IN       ("te-IN", "te", "IN", "M/d/yy",        "h:mm a",  "ఈ రోజు"),
    THAI_TH         ("th-TH", "th", "TH", "d/M/yyyy",      "H:mm' น.'","วันนี้"),
    TURKISH_TR      ("tr-TR", "tr", "TR", "dd.MM.yyyy",    "HH:mm",   "bugün"),
    TURKMEN_TM      ("tk-TM", "tk", "TM", "M/d/yy",        "h:mm a",  "today"),
    UKRAINIAN_UA    ("uk-UA", "uk", "UA", "dd.MM.yy",      "H:mm",    "\u0441\u044c\u043e\u0433\u043e\u0434\u043d\u0456"),
    URDU_PK         ("ur-PK", "ur", "PK", "M/d/yy",        "h:mm a",  "آج"),
    UZBEK_UZ        ("uz-UZ", "uz", "UZ", "M/d/yy",        "h:mm a",  "bugun"),
    VIETNAMESE_VN   ("vi-VN", "vi", "VN", "dd/MM/yyyy",    "HH:mm",   "Hôm nay"),
    /**
     * Fallback returned by both lookups; its empty language and country give a Locale with no
     * language or region.
     */
    UNDEFINED       ("und",   "",   "",   "M/d/yy",        "h:mm a",  "Today");

    private final String apiValue;
    /**
     * Kept apart from the Locale so isEnglish can compare the bare language code.
     */
    private final String language;
    private final String dateFmt;
    private final String timeFmt;
    private final String today;
    private final Locale locale;
    /**
     * Mutable cache that lives as long as the enum constant, so the first Context passed to
     * getContext is the one that is localized and reused for the rest of the process.
     */
    private Context localizedContext = null;

    /**
     * The country code is not stored on its own and lives only inside the Locale built from it.
     */
    WxLanguage(String apiValue, String language, String country, String dateFmt, String timeFmt, String today) {
        this.apiValue = apiValue;
        this.language = language;
        this.dateFmt = dateFmt;
        this.timeFmt = timeFmt;
        this.today = today;
        this.locale = new Locale(language, country);
    }

    String apiValue() {
        return apiValue;
    }

    Locale locale() {
        return locale;
    }

    String dateFmt() {
        return dateFmt;
    }

    String timeFmt() {
        return timeFmt;
    }

    String today() {
        return today;
    }

    /**
     * Compares only the language, so ENGLISH_GB, ENGLISH_IN and ENGLISH_US all return true while
     * UNDEFINED returns false.
     */
    boolean isEnglish() {
        return language.equals(ENGLISH_US.language);
    }

    /**
     * Only the first call uses the context argument; later calls return the cached localized
     * context and ignore what they are given.
     */
    Context getContext(Context context) {
        if (localizedContext == null) {
            localizedContext = getLocalizedContext(context, locale);
        }
        return localizedContext;
    }

    Resources getResources(Context context) {
        return getContext(context).getResources();
    }

    /**
     * Needs an exact Locale match, language and country both, so Locale("en", "AU") finds no
     * constant and yields UNDEFINED, as does a null locale.
     */
    public static WxLanguage valueOf(Locale locale) {
        if (locale == null) {
            return UNDEFINED;
        }
        for (WxLanguage language : values()) {
            // UNDEFINED is skipped so a locale with empty language and country is not matched to
            // it; such input still reaches UNDEFINED through the final return.
            if ((UNDEFINED != language) && language.locale.equals(locale)) {
                return language;
            }
        }
        return UNDEFINED;
    }

    /**
     * Matching is exact and case-sensitive: "en-US" gives ENGLISH_US, "en-us" or null gives
     * UNDEFINED, and "und" reaches UNDEFINED itself because it is not skipped here.
     */
    static WxLanguage valueOfApiValue(String apiValue) {
        for (WxLanguage language : values()) {
            if (language.apiValue.equals(apiValue)) {
                return language;
            }
        }
        return UNDEFINED;
    }

    @NonNull
    public static Context getLocalizedContext(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        // Works on a copy so the caller's context keeps its own configuration and only the
        // returned context sees the new locale.
        Configuration localizedConfiguration = new Configuration(configuration);
        localizedConfiguration.setLocale(locale);
        // createConfigurationContext returns a new Context each call, which is why getContext
        // caches the result per constant.
        return context.createConfigurationContext(localizedConfiguration);
    }

    /**
     * Builds a fresh localized context on every call, unlike getResources, which reuses the cached
     * one.
     */
    @NonNull
    public static Resources getLocalizedResources(Context context, Locale locale) {
        return getLocalizedContext(context, locale).getResources();
    }
}
