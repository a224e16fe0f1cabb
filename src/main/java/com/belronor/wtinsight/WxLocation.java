package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * Class that represents a single Weather Location.  Contains  pertinent information about a
 * particular location.
 */
public class WxLocation implements Parcelable {

    //
    // Class
    //
    private static final String TAG = WxLocation.class.getSimpleName();
    /**
     * Pipe-delimited list of countries whose descriptions show the admin district. The pipes let
     * contains() test a code, e.g. "US" is found in "|US|CA|".
     */
    private static final String COUNTRY_USES_STATE_ABBR = "|US|CA|";
    private static final String COMMA = ", ";

    /**
     * Receives search results. On failure the list is a new empty list and the throwable is set.
     * On success the throwable is null.
     */
    public interface WxLocationCompletionListener {
        void wxLocationCompleted(List<WxLocation> locations, Throwable throwable);
    }

    /**
     * Search for a single location for a geographic latitude and longitude.  Reverse geocoding is
     * the process of finding a place, based on a geographic latitude and longitude.
     *
     * @param latitude           The geographic latitude of the location to find, in decimal representation
     * @param longitude          The geographic longitude of the location to find, in decimal representation
     * @param language           The {@link com.belronor.wtinsight.WxLanguage} which enables language-specific data (e.g. locations names)
     * @param completionListener The {@link WxLocation.WxLocationCompletionListener} call-back to notify of location find results
     * @throws IllegalStateException    If the SDK is not yet initialized
     * @throws IllegalArgumentException If the supplied latitude and/or longitude are invalid
     */
    public static void locationsForLatLng(@FloatRange(from = -90, to = 90) double latitude,
                                          @FloatRange(from = -180, to = 180) double longitude,
                                          @NonNull WxLanguage language,
                                          @NonNull WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        // The range is checked before any SDK state, so bad coordinates raise
        // IllegalArgumentException even when the SDK is not initialized.
        if (!Utils.isValidLatitude(latitude)) {
            throw new IllegalArgumentException("Given latitude [" + latitude
                    + "] is out of permitted range [-90.0; 90.0]");
        } else if (!Utils.isValidLongitude(longitude)) {
            throw new IllegalArgumentException("Given longitude [" + longitude
                    + "] is out of permitted range [-180.0; 180.0]");
        }
        // %s formats a double with Double.toString, which ignores the device locale: 40.7 and
        // -74.0 give "40.7,-74.0". Only the geocode slot is filled, and the other keys stay null.
        locationsForPoint(String.format("%s,%s", latitude, longitude), null, null, null, language,
                completionListener);
    }

    /**
     * Search for a single location for given postal code and country code.
     *
     * @param postalCode         The postal code of the location to find
     * @param countryCode        Country where code is located
     * @param language           The {@link com.belronor.wtinsight.WxLanguage} which enables language-specific data (e.g. locations names)
     * @param completionListener The {@link WxLocation.WxLocationCompletionListener} call-back to notify of location find results
     * @throws IllegalStateException    If the SDK is not yet initialized
     * @throws IllegalArgumentException If the supplied postal code and/or country code are invalid
     */
    public static void locationsForPostalKey(@NonNull String postalCode,
                                             @NonNull String countryCode,
                                             @NonNull WxLanguage language,
                                             @NonNull WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        // Arguments are validated before the SDK checks in locationsForPoint, so an empty code
        // fails first.
        if (TextUtils.isEmpty(postalCode)) {
            throw new IllegalArgumentException("Postal code cannot be null or empty string; postalCode='" + postalCode + "'");
        } else if (TextUtils.isEmpty(countryCode)) {
            throw new IllegalArgumentException("Country code cannot be null or empty string; countryCode='" + countryCode + "'");
        }
        // The postal key has the form "code:country", e.g. "30339" and "US" give "30339:US".
        locationsForPoint(null, String.format("%s:%s", postalCode, countryCode), null, null,
                language, completionListener);
    }

    /**
     * Search for locations with a given name, disregarding location proximity.
     *
     * @param city               The name of the city to find
     * @param language           The {@link com.belronor.wtinsight.WxLanguage} which enables language-specific data (e.g. locations names)
     * @param completionListener The {@link WxLocation.WxLocationCompletionListener} call-back to notify of location find results
     * @throws IllegalStateException    If the SDK is not yet initialized
     * @throws IllegalArgumentException If the supplied city is invalid
     */
    public static void locationsForCity(@NonNull String city, @NonNull WxLanguage language,
                                        @NonNull WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        // Delegates with no admin district and no country, so matches from any country can be
        // returned.
        locationsForCity(city, null, null, language, completionListener);
    }

    /**
     * Search for locations with a given name, and restricted to a country.
     *
     * @param city               The name of the city to find
     * @param countryCode        The code of the country limitation. Optional
     * @param language           The {@link com.belronor.wtinsight.WxLanguage} which enables language-specific data (e.g. locations names)
     * @param completionListener The {@link WxLocation.WxLocationCompletionListener} call-back to notify of location find results
     * @throws IllegalStateException    If the SDK is not yet initialized
     * @throws IllegalArgumentException If the supplied city is invalid
     */
    public static void locationsForCity(@NonNull String city, @Nullable String countryCode,
                                        @NonNull WxLanguage language,
                                        @NonNull WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        locationsForCity(city, null, countryCode, language, completionListener);
    }

    /**
     * Search for locations with a given name, and restricted to an administrative area and country.
     *
     * @param city               The name of the city to find
     * @param adminDistrictCode  The code of the administrative district limitation. Optional
     * @param countryCode        The code of the country limitation. Optional
     * @param language           The {@link com.belronor.wtinsight.WxLanguage} which enables language-specific data (e.g. locations names)
     * @param completionListener The {@link WxLocation.WxLocationCompletionListener} call-back to notify of location find results
     * @throws IllegalStateException    If the SDK is not yet initialized
     * @throws IllegalArgumentException If the supplied city is invalid
     */
    public static void locationsForCity(@NonNull String city, @Nullable String adminDistrictCode,
                                        @Nullable String countryCode,
                                        @NonNull WxLanguage language,
                                        @NonNull WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        if (TextUtils.isEmpty(city)) {
            throw new IllegalArgumentException("City cannot be null or empty string; city='" + city + "'");
        }
        // "city" restricts the query to cities. locationsForName passes null here, leaving the
        // type open.
        locationsForQuery(city, adminDistrictCode, countryCode, "city", language,
                completionListener);
    }

    /**
     * Search for a single location for given IATA code.
     *
     * @param iataCode           The IATA code of the location to find
     * @param language           The {@link com.belronor.wtinsight.WxLanguage} which enables language-specific data (e.g. locations names)
     * @param completionListener The {@link WxLocation.WxLocationCompletionListener} call-back to notify of location find results
     * @throws IllegalStateException    If the SDK is not yet initialized
     * @throws IllegalArgumentException If the supplied iataCode code is invalid
     */
    public static void locationsForIataCode(@NonNull String iataCode,
                                            @NonNull WxLanguage language,
                                            @NonNull WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        if (TextUtils.isEmpty(iataCode)) {
            throw new IllegalArgumentException("IATA code cannot be null or empty string; iataCode='" + iataCode + "'");
        }
        // Only the IATA slot is set; geocode, postal key and ICAO stay null.
        locationsForPoint(null, null, iataCode, null, language,
                completionListener);
    }

    /**
     * Search for a single location for given ICAO code.
     *
     * @param icaoCode           The ICAO code of the location to find
     * @param language           The {@link com.belronor.wtinsight.WxLanguage} which enables language-specific data (e.g. locations names)
     * @param completionListener The {@link WxLocation.WxLocationCompletionListener} call-back to notify of location find results
     * @throws IllegalStateException    If the SDK is not yet initialized
     * @throws IllegalArgumentException If the supplied icaoCode code is invalid
     */
    public static void locationsForIcaoCode(@NonNull String icaoCode,
                                            @NonNull WxLanguage language,
                                            @NonNull WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        if (TextUtils.isEmpty(icaoCode)) {
            throw new IllegalArgumentException("ICAO code cannot be null or empty string; icaoCode='" + icaoCode + "'");
        }
        // Only the ICAO slot is set; the other three keys stay null.
        locationsForPoint(null, null, null, icaoCode, language,
                completionListener);
    }

    /**
     * Search for locations with a given name, disregarding an administrative district.
     *
     * @param name               The name of the location to find
     * @param language           The {@link com.belronor.wtinsight.WxLanguage} which enables language-specific data (e.g. locations names)
     * @param completionListener The {@link WxLocation.WxLocationCompletionListener} call-back to notify of location find results
     * @throws IllegalStateException    If the SDK is not yet initialized
     * @throws IllegalArgumentException If the supplied name is invalid
     */
    public static void locationsForName(String name, WxLanguage language,
                                        WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        // language and the listener carry no annotations here, but the shared precondition check
        // still rejects them when null.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Name cannot be null or empty string; name='" + name + "'");
        }
        locationsForQuery(name, null, null, null, language,
                completionListener);
    }

    /**
     * Return String representation of WxLocation object: with lat/lng coordinates separated by comma.
     *
     * @return Null if wxLocation==null, coordinates "lat,lng" otherwise
     */
    @Nullable
    public static String latLngStr(@Nullable WxLocation wxLocation) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale. %f prints six
        // decimals, e.g. 40.7 and -74.0 give "40.700000,-74.000000".
        return (wxLocation == null) ? null : String.format(Locale.US, "%f,%f",
                wxLocation.getLatitude(), wxLocation.getLongitude());
    }

    //
    // Statics
    //
    private static void locationsForPoint(@Nullable String geocode, @Nullable String postalKey,
                                          @Nullable String iataCode, @Nullable String icaoCode,
                                          @NonNull WxLanguage language,
                                          @NonNull WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        // Must run before the service call below, which reads the MOBILE_WIDGETS params that this
        // check has confirmed are non-null.
        checkStandardLocationsRequestPreconditions(language, completionListener);

        ALog.d.tagFmt(TAG, "locationForPoint :: geocode=%s, postalKey=%s, iataCode=%s, icaoCode=%s, language=%s, completionListener=%s",
                geocode, postalKey, iataCode, icaoCode, language, completionListener);

        // Create the observable
        Single<List<WxLocation>> observable = loadWxLocation(WtInsightSDK.getInstance().getLocationService().searchLocationPoint(
                WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(
                        ProvisioningInfo.Feature.MOBILE_WIDGETS).getSunAPIKey(),
                language.apiValue(), geocode, postalKey, iataCode, icaoCode));

        // Subscribe
        Rx2DisposableManager.add(
                observable.subscribe(wxLocations ->
                                completionListener.wxLocationCompleted(wxLocations, null),
                        throwable -> /* onError() */
                                completionListener.wxLocationCompleted(new ArrayList<>(), throwable)));
    }

    /**
     * Same contract as locationsForPoint, but results reach the listener on the Android main
     * thread. Returns the subscription's Disposable.
     */
    private static Disposable locationsForQuery(@NonNull String query,
                                                @Nullable String adminDistrictCode,
                                                @Nullable String countryCode,
                                                @Nullable String locationType,
                                                @NonNull WxLanguage language,
                                                @NonNull WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {

        // Runs before ObserverForQuery, whose request reads the MOBILE_WIDGETS params confirmed
        // non-null here.
        checkStandardLocationsRequestPreconditions(language, completionListener);

        ALog.d.tagFmt(TAG, "locationForQuery, query=%s, admin=%s, country=%s, loc=%s, lang=%s, listener=%s",
                query, adminDistrictCode, countryCode, locationType, language, completionListener);

        // Create the observable
        Single<List<WxLocation>> observable = ObserverForQuery(query, adminDistrictCode,
                countryCode, locationType, language);

        // Subscribe and return
        return observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(wxLocations ->
                                completionListener.wxLocationCompleted(wxLocations, null),
                        throwable -> /* onError() */
                                completionListener.wxLocationCompleted(new ArrayList<>(), throwable));
    }

    /**
     * Builds the query request without subscribing and without the precondition check, so callers
     * choose threads and must ensure the SDK is ready.
     */
    static Single<List<WxLocation>> ObserverForQuery(@NonNull String query, @Nullable String adminDistrictCode,
                                                     @Nullable String countryCode, @Nullable String locationType,
                                                     @NonNull WxLanguage language)
            throws IllegalStateException, IllegalArgumentException {
        return loadWxLocations(WtInsightSDK.getInstance().getLocationService().searchLocationQuery(
                WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(
                        ProvisioningInfo.Feature.MOBILE_WIDGETS).getSunAPIKey(),
                language.apiValue(), query, adminDistrictCode, countryCode, locationType));
    }

    /**
     * The point endpoint emits single SunLocationV3 items. Arrays.asList wraps each one as a
     * one-element list. toList gathers all emissions into one list when the source completes, and
     * an empty source gives an empty list.
     */
    private static Single<List<WxLocation>> loadWxLocation(@NonNull Observable<SunLocation.SunLocationV3> observable) {
        return observable.subscribeOn(Schedulers.computation())
                .flatMapIterable(s -> Arrays.asList(s))
                .map(s -> new WxLocation(s.location.getDisplayName(),
                        s.location.getAdminDistrictCode(),
                        s.location.getCountryCode(),
                        s.location.getPostalCode(),
                        s.location.getLatitude(),
                        s.location.getLongitude(),
                        s.location.getIanaTimeZone()))
                .toList();
    }

    /**
     * Each emitted array is flattened, so an empty array adds no entries. The subscription and
     * mapping happen on the computation scheduler.
     */
    private static Single<List<WxLocation>> loadWxLocations(@NonNull Observable<SunLocation[]> observable) {
        return observable.subscribeOn(Schedulers.computation())
                .flatMapIterable(s -> Arrays.asList(s))
                .map(s -> new WxLocation(s.getDisplayName(), s.getAdminDistrictCode(),
                        s.getCountryCode(), s.getPostalCode(), s.getLatitude(),
                        s.getLongitude(), s.getIanaTimeZone()))
                .toList();
    }

    /**
     * The order of checks matters: null arguments first, then SDK initialization, then
     * provisioning. The last one throws UnsupportedOperationException, which is unchecked and not
     * in the throws clause.
     */
    private static void checkStandardLocationsRequestPreconditions(WxLanguage language,
                                                                   WxLocationCompletionListener completionListener)
            throws IllegalStateException, IllegalArgumentException {
        if (language == null) {
            throw new IllegalArgumentException("Language cannot be null");
        }
        if (completionListener == null) {
            throw new IllegalArgumentException("Completion listener cannot be null");
        }
        if (!WtInsightSDK.getInstance().isInitialized()) {
            throw new IllegalStateException(
                    WtInsightSDK.class.getSimpleName() + " is not initialized");
        }
        if (WtInsightSDK.getInstance().getServiceInfoParamsOfFeature(ProvisioningInfo.Feature.MOBILE_WIDGETS) == null) {
            throw new UnsupportedOperationException("Feature is not available for current API key");
        }
    }

    //
    // Instance
    //
    private final String locationName;
    private final String adminDistrictCode;
    private final String countryCode;
    private final String postalCode;
    private final double latitude;
    private final double longitude;
    /**
     * Left out of equals and hashCode, so two locations that differ only in zone are equal.
     */
    private final DateTimeZone dtZone;

    /**
     * Creates a simple WxLocation object.
     *
     * @param dtZone    TimeZone of this location, required (use either DateTimeZone, String, or
     *                  java.util.TimeZone to instantiate)
     */
    public WxLocation(String locationName, String adminDistrictCode, String countryCode,
                      String postalCode, double latitude, double longitude, DateTimeZone dtZone) {
        this.locationName = locationName;
        this.adminDistrictCode = adminDistrictCode;
        this.countryCode = countryCode;
        this.postalCode = postalCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.dtZone = dtZone;
    }

    /**
     * Creates a simple WxLocation object.
     *
     * @param zoneStr           Timezone id, e.g. "Europe/Berlin", required (use either
     *                          DateTimeZone, String, or java.util.TimeZone to instantiate)
     */
    public WxLocation(String locationName, String adminDistrictCode, String countryCode,
                      String postalCode, double latitude, double longitude, String zoneStr) {
        this.locationName = locationName;
        this.adminDistrictCode = adminDistrictCode;
        this.countryCode = countryCode;
        this.postalCode = postalCode;
        this.latitude = latitude;
        this.longitude = longitude;
        // Seeded with the default zone so that dtZone is always assigned, even when forID throws.
        DateTimeZone dtz = DateTimeZone.getDefault();
        try {
            dtz = DateTimeZone.forID(zoneStr);
        }
        catch (Exception e) {
            // unknown id: keep the default zone
        }
        this.dtZone = dtz;
    }

    /**
     * Creates a simple WxLocation object.
     *
     * @param zone     TimeZone of this location, required (use either
     *                          DateTimeZone, String, or java.util.TimeZone to instantiate)
     */
    public WxLocation(String locationName, String adminDistrictCode, String countryCode,
                      String postalCode, double latitude, double longitude, TimeZone zone) {
        this.locationName = locationName;
        this.adminDistrictCode = adminDistrictCode;
        this.countryCode = countryCode;
        this.postalCode = postalCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.dtZone = DateTimeZone.forTimeZone(zone);
    }

    /**
     * The name of the location, if available.
     *
     * @return The name of the location.
     */
    public String getLocationName() {
        return locationName;
    }

    /**
     * The administrative district, if available.
     *
     * @return The name of the administrative area (usually a state).
     */
    public String getAdminDistrictCode() {
        return adminDistrictCode;
    }

    /**
     * The country code, if available.
     *
     * @return The name of the country.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The nearest postal code, if available.
     *
     * @return The nearest postal code.
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * The geographic latitude of the location in decimal format
     *
     * @return The latitude of the location, from -90 to 90.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * The geographic longitude of the location in decimal format.
     *
     * @return The longitude of the location, from -180 to 180.
     */
    public double getLongitude() {
        return longitude;
    }

    public DateTimeZone getZone() {
        return dtZone;
    }

    /**
     * Returns a location string, suitable for showing to users, is currently in the form of
     * "<Location Name>, <District-Or-Country>".
     *
     * @return A user-ready location description.
     */
    public String getDescription() {
        // The separator is always appended. Example: "Atlanta" with "GA" and "US" gives "Atlanta,
        // GA", while "Paris" with "IDF" and "FR" gives "Paris, FR".
        StringBuilder descriptionBuilder = new StringBuilder(locationName).append(COMMA);

        // Use admin district if we can
        if (!TextUtils.isEmpty(adminDistrictCode) && !TextUtils.isEmpty(countryCode) &&
                COUNTRY_USES_STATE_ABBR.contains(countryCode)) {
            descriptionBuilder.append(adminDistrictCode);
        } else {
            // Outside the listed countries, or when either code is empty, the country code is
            // shown instead.
            descriptionBuilder.append(countryCode);
        }

        return descriptionBuilder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WxLocation)) return false;

        WxLocation that = (WxLocation) o;

        // Double.compare, unlike ==, treats NaN as equal to itself and 0.0 as different from -0.0.
        // This matches the bit-based hash below.
        if (Double.compare(that.latitude, latitude) != 0)
            return false;
        if (Double.compare(that.longitude, longitude) != 0)
            return false;
        if (locationName != null ? !locationName.equals(that.locationName) : that.locationName != null)
            return false;
        if (adminDistrictCode != null ? !adminDistrictCode.equals(that.adminDistrictCode) : that.adminDistrictCode != null)
            return false;
        if (countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null)
            return false;
        return postalCode != null ? postalCode.equals(that.postalCode) : that.postalCode == null;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Uses the same six fields as equals, combined with the multiplier 31.
        result = locationName != null ? locationName.hashCode() : 0;
        result = 31 * result + (adminDistrictCode != null ? adminDistrictCode.hashCode() : 0);
        result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
        result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);
        temp = Double.doubleToLongBits(latitude);
        // Folds the 64-bit pattern into 32 bits by XORing its two halves.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "WxLocation{" +
                "nName='" + locationName + '\'' +
                ", admin='" + adminDistrictCode + '\'' +
                ", country='" + countryCode + '\'' +
                ", postal='" + postalCode + '\'' +
                ", lat=" + latitude +
                ", long=" + longitude +
                ", TZ=" + dtZone.getID() +
                '}';
    }

    //
    // Parcelable
    //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, because Parcel reads
        // values by position, not by name.
        dest.writeString(locationName);
        dest.writeString(adminDistrictCode);
        dest.writeString(countryCode);
        dest.writeString(postalCode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // The zone travels as its ID and is rebuilt with forID on read.
        dest.writeString(dtZone.getID());
    }

    WxLocation(Parcel in) {
        locationName = in.readString();
        adminDistrictCode = in.readString();
        countryCode = in.readString();
        postalCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        dtZone = DateTimeZone.forID(in.readString());
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<WxLocation> CREATOR = new Creator<WxLocation>() {
        @Override
        public WxLocation createFromParcel(Parcel in) {
            return new WxLocation(in);
        }

        @Override
        public WxLocation[] newArray(int size) {
            return new WxLocation[size];
        }
    };
}
