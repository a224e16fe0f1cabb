/*
 * Stand-in for the provisioning service and the weather/location API the SDK calls; it is not
 * those services. This class reads the replacement server's data folder: provisioning.json (host
 * key -> MobileWidgets settings) and places/*.json (one made-up place with its weather each).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Read once at start and never changed afterwards, so request threads share it without locks.
 */
final class StubData {
    /** A place farther than this from the requested point is not "there". */
    static final double MAX_DISTANCE_KM = 50;

    /** host key -> MobileWidgets settings object, as stored. */
    final JsonObject provisioning;
    final List<Place> places;

    StubData(Path dir) throws IOException {
        provisioning = read(dir.resolve("provisioning.json")).getAsJsonObject("keys");
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.resolve("places"), "*.json")) {
            for (Path file : stream) {
                files.add(file);
            }
        }
        Collections.sort(files);
        List<Place> list = new ArrayList<>();
        for (Path file : files) {
            list.add(new Place(read(file)));
        }
        places = Collections.unmodifiableList(list);
    }

    private static JsonObject read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The settings of a host key, or null when the key is not provisioned. */
    JsonObject settingsOfHostKey(String key) {
        return key == null ? null : provisioning.getAsJsonObject(key);
    }

    /** True when apiKey is the sunAPIKey of some provisioned host key. */
    boolean isWeatherKey(String apiKey) {
        return apiKey != null && settingsOfWeatherKey(apiKey) != null;
    }

    /** The settings whose sunAPIKey is apiKey, or null. */
    JsonObject settingsOfWeatherKey(String apiKey) {
        for (Map.Entry<String, JsonElement> entry : provisioning.entrySet()) {
            JsonObject settings = entry.getValue().getAsJsonObject();
            if (apiKey.equals(string(settings, "sunAPIKey"))) {
                return settings;
            }
        }
        return null;
    }

    /** The nearest place within MAX_DISTANCE_KM, or null. */
    Place nearest(double lat, double lon) {
        Place best = null;
        double bestKm = MAX_DISTANCE_KM;
        for (Place place : places) {
            double km = distanceKm(lat, lon, place.lat, place.lon);
            if (km <= bestKm) {
                best = place;
                bestKm = km;
            }
        }
        return best;
    }

    /**
     * Search rule: the query, trimmed, must occur (ignoring case) in the place's displayName or
     * city; locationType, countryCode and adminDistrictCode, when given, must equal the place's
     * (ignoring case). Results keep the order of the file names.
     */
    List<Place> search(String query, String locationType, String countryCode, String adminDistrictCode) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Place> result = new ArrayList<>();
        for (Place place : places) {
            boolean nameMatches = !q.isEmpty()
                    && (lower(place.loc("displayName")).contains(q) || lower(place.loc("city")).contains(q));
            if (nameMatches && same(locationType, place.loc("locationType"))
                    && same(countryCode, place.loc("countryCode"))
                    && same(adminDistrictCode, place.loc("adminDistrictCode"))) {
                result.add(place);
            }
        }
        return result;
    }

    /** The first place whose location field equals value, ignoring case, or null. */
    Place byField(String field, String value) {
        for (Place place : places) {
            if (value.equalsIgnoreCase(place.loc(field))) {
                return place;
            }
        }
        return null;
    }

    /** The alert with this detailKey and the place that has it, or null. */
    Object[] alertByDetailKey(String detailKey) {
        for (Place place : places) {
            for (JsonElement alert : place.alerts) {
                if (detailKey.equals(string(alert.getAsJsonObject(), "detailKey"))) {
                    return new Object[]{place, alert.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    private static boolean same(String wanted, String actual) {
        return wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase(actual);
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * One place file. Series values are metric. An "hourly" array gives the value for hour offset
     * h (0 = the current local hour, negative = past hours) at index h modulo its length; a
     * "daily" array gives day offset d (0 = today) the same way. A missing array gives the
     * caller's default.
     */
    static final class Place {
        final JsonObject location;
        final JsonObject sun;
        final JsonObject hourly;
        final JsonObject daily;
        final JsonObject almanac;
        final JsonArray alerts;
        final double lat;
        final double lon;
        final ZoneId zone;
        final LocalTime sunrise;
        final LocalTime sunset;

        Place(JsonObject root) {
            location = root.getAsJsonObject("location");
            sun = root.getAsJsonObject("sun");
            hourly = root.getAsJsonObject("hourly");
            daily = root.getAsJsonObject("daily");
            almanac = root.getAsJsonObject("almanac");
            alerts = root.has("alerts") ? root.getAsJsonArray("alerts") : new JsonArray();
            lat = location.get("latitude").getAsDouble();
            lon = location.get("longitude").getAsDouble();
            zone = ZoneId.of(loc("ianaTimeZone"));
            sunrise = LocalTime.parse(sun.get("sunrise").getAsString());
            sunset = LocalTime.parse(sun.get("sunset").getAsString());
        }

        String loc(String name) {
            return string(location, name);
        }

        double hour(String name, long offset, double def) {
            return cycle(hourly, name, offset, def);
        }

        double day(String name, long offset, double def) {
            return cycle(daily, name, offset, def);
        }

        private static double cycle(JsonObject series, String name, long offset, double def) {
            JsonArray values = series.getAsJsonArray(name);
            if (values == null || values.size() == 0) {
                return def;
            }
            return values.get((int) Math.floorMod(offset, (long) values.size())).getAsDouble();
        }
    }
}
