/*
 * Stand-in for the weather API the SDK calls; it is not that service. This class computes the
 * weather answers of the replacement server from one place's data (metric) and the current time
 * in the place's time zone, converted to the requested unit system.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Units: "e" imperial (F, mph, in, mi, inHg, ft), "m" metric (C, km/h, mm, snow cm, km, mb, m),
 * "h" hybrid/UK (C, mph, mm, snow cm, mi, mb, m). Every time series starts from "now" in the
 * place's zone, so the answers never go stale.
 */
final class WeatherAnswers {
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private static final DateTimeFormatter ZONE_ABBREV = DateTimeFormatter.ofPattern("zzz", Locale.US);
    private static final String[] CARDINALS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    /** Day icon -> night icon; other icons stay the same at night. */
    private static final Map<Integer, Integer> NIGHT_ICON = new HashMap<>();
    /** Icon -> {long phrase, short phrase}. */
    private static final Map<Integer, String[]> PHRASES = new HashMap<>();

    static {
        int[][] night = {{32, 31}, {34, 33}, {30, 29}, {28, 27}, {39, 45}, {41, 46}, {37, 47}, {38, 47}};
        for (int[] pair : night) {
            NIGHT_ICON.put(pair[0], pair[1]);
        }
        Object[][] phrases = {
                {4, "Thunderstorms", "T-Storms"}, {5, "Rain / Snow", "Rain/Snow"}, {11, "Showers", "Showers"},
                {12, "Rain", "Rain"}, {14, "Snow Showers", "Snow Shower"}, {16, "Snow", "Snow"},
                {20, "Fog", "Fog"}, {23, "Breezy", "Breezy"}, {24, "Windy", "Windy"}, {26, "Cloudy", "Cloudy"},
                {27, "Mostly Cloudy", "M Cloudy"}, {28, "Mostly Cloudy", "M Cloudy"}, {29, "Partly Cloudy", "P Cloudy"},
                {30, "Partly Cloudy", "P Cloudy"}, {31, "Clear", "Clear"}, {32, "Sunny", "Sunny"},
                {33, "Mostly Clear", "M Clear"}, {34, "Mostly Sunny", "M Sunny"},
                {37, "Isolated Thunderstorms", "Iso T-Storms"}, {38, "Scattered Thunderstorms", "Sct T-Storms"},
                {39, "Scattered Showers", "Sct Showers"}, {40, "Heavy Rain", "Heavy Rain"},
                {41, "Scattered Snow Showers", "Sct Snow"}, {45, "Scattered Showers", "Sct Showers"},
                {46, "Scattered Snow Showers", "Sct Snow"}, {47, "Scattered Thunderstorms", "Sct T-Storms"}};
        for (Object[] p : phrases) {
            PHRASES.put((Integer) p[0], new String[]{(String) p[1], (String) p[2]});
        }
    }

    private final StubData.Place place;
    private final String units;
    private final ZonedDateTime now;
    /** Start of the current local hour: hour offset 0. */
    private final ZonedDateTime hour0;
    private final long expireUtc;

    WeatherAnswers(StubData.Place place, String units) {
        this.place = place;
        this.units = units;
        this.now = ZonedDateTime.now(place.zone).truncatedTo(ChronoUnit.SECONDS);
        this.hour0 = now.truncatedTo(ChronoUnit.HOURS);
        this.expireUtc = now.toEpochSecond() + 600;
    }

    // ---------------------------------------------------------------- hourly samples (metric)

    /** One hour of weather in metric units. */
    private final class Hour {
        final ZonedDateTime time;
        final double temp;
        final double rh;
        final double wind;
        final double dir;
        final double pop;
        final double qpf;
        final double snow;
        final double pressure;
        final boolean day;
        final int icon;

        Hour(long offset) {
            time = hour0.plusHours(offset);
            temp = place.hour("temperature", offset, 15);
            rh = place.hour("relativeHumidity", offset, 70);
            wind = place.hour("windSpeed", offset, 10);
            dir = place.hour("windDirection", offset, 180);
            pop = place.hour("precipChance", offset, 0);
            qpf = place.hour("qpf", offset, 0);
            snow = place.hour("qpfSnow", offset, 0);
            pressure = place.sun.has("pressure") ? place.sun.get("pressure").getAsDouble() : 1015;
            day = isDay(time);
            icon = dayOrNightIcon((int) place.hour("iconCode", offset, 26), day);
        }

        double feelsLike() {
            return WeatherAnswers.feelsLike(temp, wind, rh);
        }

        boolean wet() {
            return qpf > 0 || snow > 0;
        }

        double visibilityKm() {
            return qpf >= 2 ? 6 : wet() ? 10 : 16;
        }

        int uvIndex() {
            if (!day) {
                return 0;
            }
            double uvMax = place.sun.get("uvIndexMax").getAsDouble();
            double hourOfDay = time.getHour();
            return (int) Math.max(0, Math.round(uvMax * Math.sin(Math.PI * (hourOfDay - 6) / 14)));
        }
    }

    private boolean isDay(ZonedDateTime time) {
        LocalTime t = time.toLocalTime();
        return !t.isBefore(place.sunrise) && t.isBefore(place.sunset);
    }

    // ---------------------------------------------------------------- endpoints

    /** v3/wx/observations/current: the current hour, observed now. */
    JsonObject current() {
        Hour h = new Hour(0);
        ZonedDateTime observed = now.truncatedTo(ChronoUnit.MINUTES);
        JsonObject o = new JsonObject();
        o.addProperty("cloudCeiling", h.icon == 31 || h.icon == 32 ? null : ceiling(1200));
        o.addProperty("cloudCoverPhrase", cloudPhrase(cloudCover(h.icon)));
        o.addProperty("dayOfWeek", dayName(observed));
        o.addProperty("dayOrNight", h.day ? "D" : "N");
        o.addProperty("expirationTimeUtc", expireUtc);
        o.addProperty("iconCode", h.icon);
        o.addProperty("iconCodeExtend", h.icon * 100);
        o.add("obsQualifierCode", JsonNull.INSTANCE);
        o.add("obsQualifierSeverity", JsonNull.INSTANCE);
        o.addProperty("precip1Hour", rain(h.qpf));
        o.addProperty("precip6Hour", rain(sum("qpf", -5, 0)));
        o.addProperty("precip24Hour", rain(sum("qpf", -23, 0)));
        o.addProperty("pressureAltimeter", pressure(h.pressure));
        // The change is always 0 and the tendency always Steady, because every hour reads the same
        // place pressure (the sun value, or 1015 mb when absent); real observations report the
        // measured change and its trend.
        o.addProperty("pressureChange", 0.0);
        o.addProperty("pressureMeanSeaLevel", pressure(h.pressure));
        o.addProperty("pressureTendencyCode", 0);
        o.addProperty("pressureTendencyTrend", "Steady");
        o.addProperty("relativeHumidity", Math.round(h.rh));
        o.addProperty("snow1Hour", snow(h.snow));
        o.addProperty("snow6Hour", snow(sum("qpfSnow", -5, 0)));
        o.addProperty("snow24Hour", snow(sum("qpfSnow", -23, 0)));
        ZonedDateTime sunrise = observed.with(place.sunrise);
        ZonedDateTime sunset = observed.with(place.sunset);
        o.addProperty("sunriseTimeLocal", LOCAL.format(sunrise));
        o.addProperty("sunriseTimeUtc", sunrise.toEpochSecond());
        o.addProperty("sunsetTimeLocal", LOCAL.format(sunset));
        o.addProperty("sunsetTimeUtc", sunset.toEpochSecond());
        o.addProperty("temperature", temp(h.temp));
        o.addProperty("temperatureChange24Hour", temp(h.temp) - temp(new Hour(-24).temp));
        o.addProperty("temperatureDewPoint", temp(dewPoint(h.temp, h.rh)));
        o.addProperty("temperatureFeelsLike", temp(h.feelsLike()));
        o.addProperty("temperatureHeatIndex", temp(Math.max(h.temp, h.feelsLike())));
        o.addProperty("temperatureMax24Hour", temp(extreme(-23, 0, true)));
        o.addProperty("temperatureMaxSince7Am", temp(since7am(0)));
        o.addProperty("temperatureMin24Hour", temp(extreme(-23, 0, false)));
        o.addProperty("temperatureWindChill", temp(Math.min(h.temp, h.feelsLike())));
        o.addProperty("uvDescription", uvDescription(h.uvIndex()));
        o.addProperty("uvIndex", h.uvIndex());
        o.addProperty("validTimeLocal", LOCAL.format(observed));
        o.addProperty("validTimeUtc", observed.toEpochSecond());
        o.addProperty("visibility", distance(h.visibilityKm()));
        o.addProperty("windDirection", Math.round(h.dir));
        o.addProperty("windDirectionCardinal", cardinal(h.dir));
        o.addProperty("windGust", gust(h.wind));
        o.addProperty("windSpeed", speed(h.wind));
        o.addProperty("wxPhraseLong", phrase(h.icon)[0]);
        o.addProperty("wxPhraseMedium", phrase(h.icon)[0]);
        o.addProperty("wxPhraseShort", phrase(h.icon)[1]);
        return o;
    }

    /** v3/wx/forecast/hourly/2day[/custom] (48) and hourly/15day (360), from the current hour. */
    JsonObject hourly(int count) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < count; i++) {
            Hour h = new Hour(i);
            col(o, "cloudCover", cloudCover(h.icon));
            hourColumns(o, h);
            col(o, "precipChance", Math.round(h.pop));
            col(o, "precipType", precipType(h.icon));
            col(o, "qpf", rain(h.qpf));
            col(o, "qpfSnow", snow(h.snow));
            col(o, "wxPhraseShort", phrase(h.icon)[1]);
            col(o, "wxSeverity", h.pop >= 60 ? 3 : 1);
        }
        return o;
    }

    /** v3/wx/conditions/historical/hourly/1day: the past 24 hours, newest first. */
    JsonObject historical() {
        JsonObject o = new JsonObject();
        for (int i = 0; i > -24; i--) {
            Hour h = new Hour(i);
            ZonedDateTime sunrise = h.time.with(place.sunrise);
            ZonedDateTime sunset = h.time.with(place.sunset);
            col(o, "cloudCeiling", h.icon == 31 || h.icon == 32 ? null : ceiling(1200));
            hourColumns(o, h);
            col(o, "precip24Hour", rain(sum("qpf", i - 23, i)));
            col(o, "pressureAltimeter", pressure(h.pressure));
            col(o, "pressureChange", 0.0);
            col(o, "pressureTendencyCode", 0);
            col(o, "pressureTendencyTrend", "Steady");
            col(o, "snow24Hour", snow(sum("qpfSnow", i - 23, i)));
            col(o, "sunriseTimeLocal", LOCAL.format(sunrise));
            col(o, "sunriseTimeUtc", sunrise.toEpochSecond());
            col(o, "sunsetTimeLocal", LOCAL.format(sunset));
            col(o, "sunsetTimeUtc", sunset.toEpochSecond());
            col(o, "temperatureChange24Hour", temp(h.temp) - temp(new Hour(i - 24).temp));
            col(o, "temperatureMax24Hour", temp(extreme(i - 23, i, true)));
            col(o, "temperatureMaxSince7Am", temp(since7am(i)));
            col(o, "temperatureMin24Hour", temp(extreme(i - 23, i, false)));
        }
        return o;
    }

    /** v3/wx/forecast/daily/10day[/custom]: 10 days from today, validTimeLocal at 07:00 local. */
    JsonObject daily() {
        JsonObject o = new JsonObject();
        JsonObject part = new JsonObject();
        LocalDate today = now.toLocalDate();
        for (int d = 0; d < 10; d++) {
            ZonedDateTime valid = today.plusDays(d).atTime(7, 0).atZone(place.zone);
            ZonedDateTime sunrise = valid.with(place.sunrise);
            ZonedDateTime sunset = valid.with(place.sunset);
            double age = moonAge(valid);
            // Moonrise is sunrise shifted by the moon's age as a share of a day, and moonset
            // follows 745 minutes later, rather than the computed rise and set times the real API
            // gives; e.g. an age of 14.77 days gives 14.77 / 29.530588853 * 1440 ≈ 720 minutes
            // after sunrise.
            ZonedDateTime moonrise = valid.with(place.sunrise).plusMinutes(Math.round(age / 29.530588853 * 1440) % 1440);
            ZonedDateTime moonset = moonrise.plusMinutes(745);
            double max = place.day("temperatureMax", d, 20);
            double min = place.day("temperatureMin", d, 10);
            double wind = place.day("windSpeed", d, 15);
            double dir = place.day("windDirection", d, 180);
            double rh = place.day("relativeHumidity", d, 70);
            double qpf = place.day("qpf", d, 0);
            double qpfSnow = place.day("qpfSnow", d, 0);
            int dayIcon = (int) place.day("dayIconCode", d, 30);
            int nightIcon = dayOrNightIcon((int) place.day("nightIconCode", d, dayIcon), false);
            col(o, "dayOfWeek", dayName(valid));
            col(o, "expirationTimeUtc", expireUtc);
            col(o, "moonPhase", moonPhase(age)[1]);
            col(o, "moonPhaseCode", moonPhase(age)[0]);
            col(o, "moonPhaseDay", (int) age);
            col(o, "moonriseTimeLocal", LOCAL.format(moonrise));
            col(o, "moonriseTimeUtc", moonrise.toEpochSecond());
            col(o, "moonsetTimeLocal", LOCAL.format(moonset));
            col(o, "moonsetTimeUtc", moonset.toEpochSecond());
            col(o, "narrative", phrase(dayIcon)[0] + ". High " + temp(max) + tempUnit() + ". Low " + temp(min)
                    + tempUnit() + ". Winds " + cardinal(dir) + " at " + speed(wind) + " " + speedUnit() + ".");
            col(o, "qpf", rain(qpf));
            col(o, "qpfSnow", snow(qpfSnow));
            col(o, "sunriseTimeLocal", LOCAL.format(sunrise));
            col(o, "sunriseTimeUtc", sunrise.toEpochSecond());
            col(o, "sunsetTimeLocal", LOCAL.format(sunset));
            col(o, "sunsetTimeUtc", sunset.toEpochSecond());
            col(o, "temperatureMax", temp(max));
            col(o, "temperatureMin", temp(min));
            col(o, "validTimeLocal", LOCAL.format(valid));
            col(o, "validTimeUtc", valid.toEpochSecond());
            for (int night = 0; night < 2; night++) {
                boolean isNight = night == 1;
                int icon = isNight ? nightIcon : dayIcon;
                double t = isNight ? min : max;
                double w = isNight ? Math.round(wind * 0.7) : wind;
                double partRh = isNight ? Math.min(100, rh + 10) : rh;
                long pop = Math.round(place.day(isNight ? "nightPrecipChance" : "dayPrecipChance", d, 0));
                double feels = feelsLike(t, w, partRh);
                String name = d == 0 ? (isNight ? "Tonight" : "Today")
                        : d == 1 ? (isNight ? "Tomorrow night" : "Tomorrow")
                        : dayName(valid) + (isNight ? " night" : "");
                String windPhrase = "Winds " + cardinal(dir) + " at " + speed(w * 0.7) + " to " + speed(w) + " " + speedUnit() + ".";
                col(part, "cloudCover", cloudCover(icon));
                col(part, "dayOrNight", isNight ? "N" : "D");
                col(part, "daypartName", name);
                col(part, "iconCode", icon);
                col(part, "iconCodeExtend", icon * 100);
                col(part, "narrative", phrase(icon)[0] + ". " + (isNight ? "Low " : "High ") + temp(t) + tempUnit()
                        + ". " + windPhrase + " Chance of rain " + pop + "%.");
                col(part, "precipChance", pop);
                col(part, "precipType", precipType(icon));
                col(part, "qpf", rain(qpf / 2));
                col(part, "qpfSnow", snow(qpfSnow / 2));
                col(part, "qualifierCode", null);
                col(part, "qualifierPhrase", null);
                col(part, "relativeHumidity", Math.round(partRh));
                col(part, "snowRange", "");
                col(part, "temperature", temp(t));
                col(part, "temperatureHeatIndex", temp(Math.max(t, feels)));
                col(part, "temperatureWindChill", temp(Math.min(t, feels)));
                col(part, "thunderCategory", isThunder(icon) ? "Thunder expected" : "No thunder");
                col(part, "thunderIndex", isThunder(icon) ? 2 : 0);
                col(part, "uvDescription", uvDescription(isNight ? 0 : place.sun.get("uvIndexMax").getAsInt()));
                col(part, "uvIndex", isNight ? 0 : place.sun.get("uvIndexMax").getAsInt());
                col(part, "windDirection", Math.round(dir));
                col(part, "windDirectionCardinal", cardinal(dir));
                col(part, "windPhrase", windPhrase);
                col(part, "windSpeed", speed(w));
                col(part, "wxPhraseLong", phrase(icon)[0]);
                col(part, "wxPhraseShort", phrase(icon)[1]);
            }
        }
        JsonArray parts = new JsonArray();
        parts.add(part);
        o.add("daypart", parts);
        return o;
    }

    /**
     * v3/wx/almanac/daily/30day: 30 days from startMonth/startDay of this year (today when not
     * given); the place's almanac values are the same for every day.
     */
    JsonObject almanac(Integer startDay, Integer startMonth) {
        LocalDate start = now.toLocalDate();
        if (startDay != null && startMonth != null) {
            LocalDate first = LocalDate.of(start.getYear(), startMonth, 1);
            start = first.withDayOfMonth(Math.min(startDay, first.lengthOfMonth()));
        }
        JsonObject a = place.almanac;
        JsonObject o = new JsonObject();
        for (int i = 0; i < 30; i++) {
            LocalDate date = start.plusDays(i);
            col(o, "almanacInterval", "0");
            col(o, "almanacRecordDate", date.getMonthValue() * 100 + date.getDayOfMonth());
            col(o, "almanacRecordPeriod", 30);
            col(o, "almanacRecordYearMax", a.get("almanacRecordYearMax").getAsInt());
            col(o, "almanacRecordYearMin", a.get("almanacRecordYearMin").getAsInt());
            col(o, "precipitationAverage", rain(a.get("precipitationAverage").getAsDouble()));
            col(o, "snowAccumulationAverage", snow(a.get("snowAccumulationAverage").getAsDouble()));
            col(o, "stationId", a.get("stationId").getAsString());
            col(o, "stationName", a.get("stationName").getAsString());
            double max = a.get("temperatureAverageMax").getAsDouble();
            double min = a.get("temperatureAverageMin").getAsDouble();
            col(o, "temperatureAverageMax", temp(max));
            col(o, "temperatureAverageMin", temp(min));
            col(o, "temperatureMean", temp((max + min) / 2));
            col(o, "temperatureRecordMax", temp(a.get("temperatureRecordMax").getAsDouble()));
            col(o, "temperatureRecordMin", temp(a.get("temperatureRecordMin").getAsDouble()));
        }
        return o;
    }

    /**
     * v1 intraday/10day.json: 40 day parts of 6 hours, starting with the one that contains now.
     * Parts start at 07 (Morning), 13 (Afternoon), 19 (Evening) and 01 (Overnight) local time;
     * each takes its values from the hourly series 3 hours in, with the highest chance of rain
     * and wind speed of its 6 hours. fcst_valid is in epoch seconds.
     */
    JsonObject intraday(String language) {
        JsonArray forecasts = new JsonArray();
        LocalDate date = now.toLocalDate();
        int[] starts = {1, 7, 13, 19};
        String[] names = {"Overnight", "Morning", "Afternoon", "Evening"};
        int part = 0;
        while (part < 3 && now.getHour() >= starts[part + 1]) {
            part++;
        }
        if (now.getHour() < starts[0]) {
            // Before 01:00 the current part is yesterday's evening.
            part = 3;
            date = date.minusDays(1);
        }
        for (int num = 1; num <= 40; num++) {
            ZonedDateTime start = date.atTime(starts[part], 0).atZone(place.zone);
            long offset = Duration.between(hour0, start).toHours();
            Hour mid = new Hour(offset + 3);
            double pop = 0;
            double wind = 0;
            for (int i = 0; i < 6; i++) {
                Hour h = new Hour(offset + i);
                pop = Math.max(pop, h.pop);
                wind = Math.max(wind, h.wind);
            }
            String[] phrase = phrase(mid.icon);
            JsonObject f = new JsonObject();
            f.addProperty("class", "fod_short_range_daypart");
            f.addProperty("expire_time_gmt", expireUtc);
            f.addProperty("fcst_valid", start.toEpochSecond());
            f.addProperty("fcst_valid_local", LOCAL.format(start));
            f.addProperty("num", num);
            f.addProperty("daypart_name", names[part]);
            f.addProperty("dow", start.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
            f.addProperty("temp", temp(mid.temp));
            f.addProperty("pop", Math.round(pop));
            f.addProperty("icon_extd", mid.icon * 100);
            f.addProperty("icon_code", mid.icon);
            f.addProperty("phrase_12char", cut(phrase[1], 12));
            f.addProperty("phrase_22char", cut(phrase[0], 22));
            f.addProperty("phrase_32char", cut(phrase[0], 32));
            f.addProperty("precip_type", precipType(mid.icon));
            f.addProperty("rh", Math.round(mid.rh));
            f.addProperty("wspd", speed(wind));
            f.addProperty("wdir", Math.round(mid.dir));
            f.addProperty("clds", cloudCover(mid.icon));
            forecasts.add(f);
            if (++part == 4) {
                part = 0;
                date = date.plusDays(1);
            }
        }
        JsonObject o = new JsonObject();
        o.add("metadata", v1Metadata(language));
        o.add("forecasts", forecasts);
        return o;
    }

    /** v1 precipitation.json: one event per run of wet hours in the next 48 hours. */
    JsonObject precipitation(String language) {
        JsonArray events = new JsonArray();
        int i = 0;
        while (i < 48) {
            Hour h = new Hour(i);
            if (!h.wet()) {
                i++;
                continue;
            }
            int first = i;
            double qpf = 0;
            double snow = 0;
            double peak = 0;
            while (i < 48) {
                Hour w = new Hour(i);
                if (!w.wet()) {
                    break;
                }
                qpf += w.qpf;
                snow += w.snow;
                peak = Math.max(peak, w.qpf);
                i++;
            }
            ZonedDateTime start = hour0.plusHours(first);
            ZonedDateTime end = hour0.plusHours(i);
            JsonObject e = new JsonObject();
            e.addProperty("class", "precipitation");
            e.addProperty("expire_time_gmt", expireUtc);
            e.addProperty("num", events.size() + 1);
            e.addProperty("event_start", start.toEpochSecond());
            e.addProperty("event_end", end.toEpochSecond());
            e.addProperty("event_start_local", LOCAL.format(start));
            e.addProperty("event_end_local", LOCAL.format(end));
            e.addProperty("event_type", snow > 0 && qpf <= 0 ? 2 : 1);
            e.addProperty("intensity", peak >= 7.6 ? 3 : peak >= 2.5 ? 2 : 1);
            e.addProperty("severity", 1);
            e.addProperty("characteristic", 1);
            e.addProperty("imminence", first == 0 ? 1 : 2);
            e.addProperty("qpf", rain(qpf));
            e.addProperty("snow_qpf", snow(snow));
            events.add(e);
        }
        JsonObject o = new JsonObject();
        o.add("metadata", v1Metadata(language));
        o.add("forecasts", events);
        return o;
    }

    /**
     * v1 wwir.json: when rain or snow starts or ends within the next 6 hours; a wet hour with snow
     * is named snow.
     */
    JsonObject rain(String language) {
        boolean wetNow = new Hour(0).wet();
        int change = 1;
        while (change <= 6 && new Hour(change).wet() == wetNow) {
            change++;
        }
        boolean snow = new Hour(wetNow ? 0 : Math.min(change, 6)).snow > 0;
        String kind = snow ? "Snow" : "Rain";
        String phrase;
        int type = snow ? 2 : 1;
        if (wetNow) {
            phrase = change > 6 ? kind + " continuing for at least 6 hours." : kind + " ending in about " + hours(change) + ".";
        } else if (change <= 6) {
            phrase = kind + " starting in about " + hours(change) + ".";
        } else {
            phrase = "No precipitation for at least 6 hours.";
            type = 0;
        }
        ZonedDateTime at = hour0.plusHours(Math.min(change, 6));
        JsonObject f = new JsonObject();
        f.addProperty("class", "wwir");
        f.addProperty("expire_time_gmt", expireUtc);
        f.addProperty("fcst_valid", now.toEpochSecond());
        f.addProperty("fcst_valid_local", LOCAL.format(now));
        f.addProperty("overall_type", type);
        f.addProperty("phrase", phrase);
        f.addProperty("terse_phrase", phrase);
        f.addProperty("phrase_template", phrase);
        f.addProperty("terse_phrase_template", phrase);
        f.addProperty("precip_day", at.toLocalDate().equals(now.toLocalDate()) ? "Today" : "Tomorrow");
        f.addProperty("precip_time_24hr", at.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US)));
        f.addProperty("precip_time_12hr", at.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)));
        f.addProperty("precip_time_iso", LOCAL.format(at));
        f.addProperty("time_zone_abbrv", ZONE_ABBREV.format(now));
        JsonObject o = new JsonObject();
        o.add("metadata", v1Metadata(language));
        o.add("forecast", f);
        return o;
    }

    /** v1 nowcast.json: a narrative of the next 6 hours. */
    JsonObject nowcast(String language) {
        Hour h0 = new Hour(0);
        Hour h6 = new Hour(6);
        double qpf = 0;
        double peakWind = 0;
        for (int i = 0; i < 6; i++) {
            qpf += new Hour(i).qpf;
            peakWind = Math.max(peakWind, new Hour(i).wind);
        }
        long t0 = temp(h0.temp);
        long t6 = temp(h6.temp);
        String trend = t6 < t0 - 2 ? "falling to " : t6 > t0 + 2 ? "rising to " : "steady near ";
        String text = phrase(h0.icon)[0] + ". "
                + (qpf > 0 ? "Rain amounts around " + rain(qpf) + " " + rainUnit() + ". " : "")
                + "Winds " + cardinal(h0.dir) + " up to " + speed(peakWind) + " " + speedUnit() + ". "
                + "Temperatures " + trend + t6 + tempUnit() + ".";
        JsonObject f = new JsonObject();
        f.addProperty("class", "nowcast");
        f.addProperty("expire_time_gmt", expireUtc);
        f.addProperty("fcst_valid", now.toEpochSecond());
        f.addProperty("fcst_valid_local", LOCAL.format(now));
        f.addProperty("icon_code", h0.icon);
        f.addProperty("qpf", rain(qpf));
        f.addProperty("peak_wind", speed(peakWind));
        f.addProperty("peak_severity", 1);
        f.addProperty("narrative_512char", text);
        f.addProperty("narrative_256char", cut(text, 256));
        f.addProperty("narrative_128char", cut(text, 128));
        f.addProperty("narrative_32char", cut(phrase(h0.icon)[0], 32));
        JsonObject o = new JsonObject();
        o.add("metadata", v1Metadata(language));
        o.add("forecast", f);
        return o;
    }

    /** v3/alerts/headlines: the place's alerts, active from startedHoursAgo to endsInHours. */
    JsonObject headlines() {
        JsonArray alerts = new JsonArray();
        for (JsonElement e : place.alerts) {
            alerts.add(alert(e.getAsJsonObject(), false, null));
        }
        JsonObject o = new JsonObject();
        o.add("alerts", alerts);
        return o;
    }

    /** v3/alerts/detail: one alert, with times, codes and coordinates as strings, plus texts. */
    JsonObject detail(JsonObject alert, String language) {
        JsonObject o = new JsonObject();
        o.add("alertDetail", alert(alert, true, language));
        return o;
    }

    private JsonObject alert(JsonObject data, boolean detail, String language) {
        JsonObject a = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("startedHoursAgo") && !key.equals("endsInHours") && !key.equals("texts") && !key.equals("synopsis")) {
                a.add(key, entry.getValue());
            }
        }
        ZonedDateTime issued = now.truncatedTo(ChronoUnit.MINUTES).minusHours(data.get("startedHoursAgo").getAsLong());
        ZonedDateTime expires = now.truncatedTo(ChronoUnit.HOURS).plusHours(data.get("endsInHours").getAsLong());
        String issuedZone = ZONE_ABBREV.format(issued);
        String expiresZone = ZONE_ABBREV.format(expires);
        a.addProperty("effectiveTimeLocal", LOCAL.format(issued));
        a.addProperty("effectiveTimeLocalTimeZone", issuedZone);
        a.addProperty("expireTimeLocal", LOCAL.format(expires));
        a.addProperty("expireTimeLocalTimeZone", expiresZone);
        a.add("expireTimeUTC", value(expires.toEpochSecond(), detail));
        a.addProperty("onsetTimeLocal", LOCAL.format(issued));
        a.addProperty("onsetTimeLocalTimeZone", issuedZone);
        a.addProperty("issueTimeLocal", LOCAL.format(issued));
        a.addProperty("issueTimeLocalTimeZone", issuedZone);
        a.add("processTimeUTC", value(issued.toEpochSecond(), detail));
        a.add("latitude", value(place.lat, detail));
        a.add("longitude", value(place.lon, detail));
        a.addProperty("ianaTimeZone", place.loc("ianaTimeZone"));
        a.addProperty("adminDistrictCode", place.loc("adminDistrictCode"));
        a.addProperty("adminDistrict", place.loc("adminDistrict"));
        a.addProperty("countryCode", place.loc("countryCode"));
        a.addProperty("countryName", place.loc("country"));
        a.addProperty("identifier", Integer.toHexString(data.get("detailKey").getAsString().hashCode()));
        a.addProperty("headlineText", data.get("eventDescription").getAsString() + " until "
                + expires.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)) + " " + expiresZone + " "
                + expires.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US));
        if (detail) {
            for (String code : new String[]{"severityCode", "urgencyCode", "certaintyCode"}) {
                if (data.has(code) && !data.get(code).isJsonNull()) {
                    a.addProperty(code, data.get(code).getAsString());
                }
            }
            JsonArray texts = new JsonArray();
            for (JsonElement t : data.getAsJsonArray("texts")) {
                JsonObject text = new JsonObject();
                text.addProperty("languageCode", language == null ? "en-US" : language);
                for (Map.Entry<String, JsonElement> entry : t.getAsJsonObject().entrySet()) {
                    text.add(entry.getKey(), entry.getValue());
                }
                texts.add(text);
            }
            a.add("texts", texts);
            a.add("synopsis", data.has("synopsis") ? data.get("synopsis") : JsonNull.INSTANCE);
        }
        return a;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject v1Metadata(String language) {
        JsonObject m = new JsonObject();
        // The language argument is only echoed here and, for alerts, in each text's languageCode;
        // every phrase and narrative these answers build stays in US English, whereas the real API
        // returns them in the requested language.
        m.addProperty("language", language);
        m.addProperty("transaction_id", Long.toHexString(System.nanoTime()));
        m.addProperty("version", "1");
        m.addProperty("latitude", place.lat);
        m.addProperty("longitude", place.lon);
        m.addProperty("units", units);
        m.addProperty("expire_time_gmt", expireUtc);
        m.addProperty("status_code", 200);
        return m;
    }

    /** Appends v to the array o[name], creating it first. */
    /** The columns an hour has alike in the hourly forecast and the hourly history. */
    private void hourColumns(JsonObject o, Hour h) {
        col(o, "dayOfWeek", dayName(h.time));
        col(o, "dayOrNight", h.day ? "D" : "N");
        col(o, "expirationTimeUtc", expireUtc);
        col(o, "iconCode", h.icon);
        col(o, "iconCodeExtend", h.icon * 100);
        col(o, "pressureMeanSeaLevel", pressure(h.pressure));
        col(o, "relativeHumidity", Math.round(h.rh));
        col(o, "temperature", temp(h.temp));
        col(o, "temperatureDewPoint", temp(dewPoint(h.temp, h.rh)));
        col(o, "temperatureFeelsLike", temp(h.feelsLike()));
        col(o, "temperatureHeatIndex", temp(Math.max(h.temp, h.feelsLike())));
        col(o, "temperatureWindChill", temp(Math.min(h.temp, h.feelsLike())));
        col(o, "uvDescription", uvDescription(h.uvIndex()));
        col(o, "uvIndex", h.uvIndex());
        col(o, "validTimeLocal", LOCAL.format(h.time));
        col(o, "validTimeUtc", h.time.toEpochSecond());
        col(o, "visibility", distance(h.visibilityKm()));
        col(o, "windDirection", Math.round(h.dir));
        col(o, "windDirectionCardinal", cardinal(h.dir));
        col(o, "windGust", gust(h.wind));
        col(o, "windSpeed", speed(h.wind));
        col(o, "wxPhraseLong", phrase(h.icon)[0]);
    }

    private static void col(JsonObject o, String name, Object v) {
        JsonArray a = o.getAsJsonArray(name);
        if (a == null) {
            a = new JsonArray();
            o.add(name, a);
        }
        a.add(v == null ? JsonNull.INSTANCE : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
    }

    /** Headlines carry numbers, details carry the same values as strings. */
    private static JsonElement value(Number n, boolean asString) {
        return asString ? new JsonPrimitive(n.toString()) : new JsonPrimitive(n);
    }

    private double sum(String series, long from, long to) {
        double total = 0;
        for (long i = from; i <= to; i++) {
            total += place.hour(series, i, 0);
        }
        return total;
    }

    private double extreme(long from, long to, boolean max) {
        double result = place.hour("temperature", from, 15);
        for (long i = from + 1; i <= to; i++) {
            double t = place.hour("temperature", i, 15);
            result = max ? Math.max(result, t) : Math.min(result, t);
        }
        return result;
    }

    /** The highest temperature from 07:00 local to the hour at offset; the hour itself before 07:00. */
    private double since7am(long offset) {
        int hourOfDay = hour0.plusHours(offset).getHour();
        return hourOfDay < 7 ? place.hour("temperature", offset, 15) : extreme(offset - (hourOfDay - 7), offset, true);
    }

    private static int dayOrNightIcon(int icon, boolean day) {
        return day ? icon : NIGHT_ICON.getOrDefault(icon, icon);
    }

    private static String[] phrase(int icon) {
        return PHRASES.getOrDefault(icon, PHRASES.get(26));
    }

    private static String precipType(int icon) {
        switch (icon) {
            case 13: case 14: case 15: case 16: case 41: case 42: case 43: case 46:
                return "snow";
            case 5: case 6: case 7: case 8: case 10: case 18: case 35:
                return "precip";
            default:
                return "rain";
        }
    }

    private static boolean isThunder(int icon) {
        return icon == 3 || icon == 4 || icon == 37 || icon == 38 || icon == 47;
    }

    private static int cloudCover(int icon) {
        switch (icon) {
            case 31: case 32: return 5;
            case 33: case 34: return 20;
            case 29: case 30: return 45;
            case 27: case 28: return 75;
            default: return 95;
        }
    }

    private static String cloudPhrase(int cover) {
        return cover < 10 ? "Clear" : cover < 30 ? "Mostly Clear" : cover < 60 ? "Partly Cloudy" : cover < 85 ? "Mostly Cloudy" : "Cloudy";
    }

    private static String uvDescription(int uv) {
        return uv <= 2 ? "Low" : uv <= 5 ? "Moderate" : uv <= 7 ? "High" : uv <= 10 ? "Very High" : "Extreme";
    }

    private static String cardinal(double degrees) {
        return CARDINALS[(int) Math.floorMod(Math.round(degrees / 22.5), 16L)];
    }

    private static String dayName(ZonedDateTime t) {
        return t.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
    }

    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    private static String hours(int n) {
        return n == 1 ? "1 hour" : n + " hours";
    }

    /** Wind chill below 10 C with wind, heat index from 27 C, else the air temperature (all C). */
    static double feelsLike(double t, double windKmh, double rh) {
        if (t <= 10 && windKmh > 4.8) {
            double v = Math.pow(windKmh, 0.16);
            return 13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v;
        }
        if (t >= 27) {
            double f = t * 9 / 5 + 32;
            double hi = -42.379 + 2.04901523 * f + 10.14333127 * rh - 0.22475541 * f * rh - 0.00683783 * f * f
                    - 0.05481717 * rh * rh + 0.00122874 * f * f * rh + 0.00085282 * f * rh * rh - 0.00000199 * f * f * rh * rh;
            return Math.max(t, (hi - 32) * 5 / 9);
        }
        return t;
    }

    static double dewPoint(double t, double rh) {
        double g = Math.log(Math.max(rh, 1) / 100) + 17.62 * t / (243.12 + t);
        return 243.12 * g / (17.62 - g);
    }

    /** Days since a known new moon, modulo the synodic month. */
    private static double moonAge(ZonedDateTime t) {
        double days = (t.toEpochSecond() - 947182440L) / 86400.0;
        return Math.floorMod((long) (days * 1000), 29531L) / 1000.0;
    }

    /** {code, name} of the moon phase for an age in days. */
    private static String[] moonPhase(double age) {
        String[][] phases = {{"N", "New Moon"}, {"WXC", "Waxing Crescent"}, {"FQ", "First Quarter"},
                {"WXG", "Waxing Gibbous"}, {"F", "Full Moon"}, {"WNG", "Waning Gibbous"},
                {"LQ", "Last Quarter"}, {"WNC", "Waning Crescent"}};
        int index = (int) Math.floor((age + 1.8456) / 3.6914) % 8;
        return phases[index];
    }

    // ---------------------------------------------------------------- units

    private boolean imperial() {
        return "e".equals(units);
    }

    private boolean milesAndMph() {
        return "e".equals(units) || "h".equals(units);
    }

    private long temp(double c) {
        return Math.round(imperial() ? c * 9 / 5 + 32 : c);
    }

    private long speed(double kmh) {
        return Math.round(milesAndMph() ? kmh / 1.609344 : kmh);
    }

    private Long gust(double kmh) {
        // Gusts are derived here, not observed as in the real API: null below 30 km/h, otherwise
        // 1.4 times the wind speed, so 40 km/h gives 56 km/h before the unit conversion.
        return kmh >= 30 ? speed(kmh * 1.4) : null;
    }

    private double distance(double km) {
        return round(milesAndMph() ? km / 1.609344 : km, 1);
    }

    private double rain(double mm) {
        return imperial() ? round(mm / 25.4, 2) : round(mm, 1);
    }

    private double snow(double cm) {
        return imperial() ? round(cm / 2.54, 1) : round(cm, 1);
    }

    private double pressure(double mb) {
        return imperial() ? round(mb / 33.8639, 2) : round(mb, 1);
    }

    private long ceiling(double meters) {
        return Math.round(imperial() ? meters * 3.28084 : meters);
    }

    private String tempUnit() {
        return imperial() ? "F" : "C";
    }

    private String speedUnit() {
        return milesAndMph() ? "mph" : "km/h";
    }

    private String rainUnit() {
        return imperial() ? "in" : "mm";
    }

    private static double round(double v, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(v * scale) / scale;
    }
}
