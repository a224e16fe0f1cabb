/*
 * Holds one place result: coordinates, naming and administrative strings, a locale, a time zone
 * id, daylight-saving bounds and a place id, all fixed at construction. Equality, hashing and the
 * text form all cover the same sixteen fields in the same order, so instances work as map keys and
 * set members. The nested wrapper is the response type of the point lookup in SunLocationService,
 * while search results arrive as plain arrays of this class.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;

import org.joda.time.DateTime;

class SunLocation {

	/**
	 * Declared as the return type of searchLocationPoint; it carries a single place in a field
	 * named location.
	 */
	static class SunLocationV3 {
		/**
		 * Not initialized here, so it stays null until something assigns it.
		 */
		SunLocation location;
	}

	/**
	 * Every field is final and set only by the constructor; any reference field may be null, which
	 * equals, hashCode and toString all handle.
	 */
	private final double latitude;
	private final double longitude;
	private final String city;
	private final SunLocale locale;
	private final String neighborhood;
	private final String adminDistrict;
	private final String adminDistrictCode;
	private final String postalCode;
	private final String postalKey;
	private final String country;
	private final String countryCode;
	private final String ianaTimeZone;
	private final String displayName;
	private final DateTime dstEnd;
	private final DateTime dstStart;
	private final String placeId;


	/**
	 * Stores each argument as given, with no checks; note that dstEnd comes before dstStart in the
	 * parameter list, the order the deserializer follows.
	 */
	public SunLocation(double latitude, double longitude, String city, SunLocale locale, String neighborhood,
					   String adminDistrict, String adminDistrictCode, String postalCode, String postalKey,
					   String country, String countryCode, String ianaTimeZone, String displayName,
					   DateTime dstEnd, DateTime dstStart, String placeId) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.locale = locale;
		this.neighborhood = neighborhood;
		this.adminDistrict = adminDistrict;
		this.adminDistrictCode = adminDistrictCode;
		this.postalCode = postalCode;
		this.postalKey = postalKey;
		this.country = country;
		this.countryCode = countryCode;
		this.ianaTimeZone = ianaTimeZone;
		this.displayName = displayName;
		this.dstEnd = dstEnd;
		this.dstStart = dstStart;
		this.placeId = placeId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public SunLocale getLocale() {
		return locale;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public String getAdminDistrict() {
		return adminDistrict;
	}

	public String getAdminDistrictCode() {
		return adminDistrictCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getPostalKey() {
		return postalKey;
	}

	public String getCountry() {
		return country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getIanaTimeZone() {
		return ianaTimeZone;
	}

	public String getDisplayName() {
		return displayName;
	}

	public DateTime getDstEnd() {
		return dstEnd;
	}

	public DateTime getDstStart() {
		return dstStart;
	}

	public String getPlaceId() {
		return placeId;
	}

	/**
	 * Field-by-field value equality; the class is not final and the test uses instanceof, so a
	 * subclass instance can compare equal to a base instance.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof SunLocation)) {
			return false;
		}

		SunLocation that = (SunLocation) object;

		// Double.compare is used rather than ==, so NaN equals NaN while 0.0 and -0.0 count as
		// different, matching the bit patterns hashCode uses.
		if (Double.compare(that.latitude, latitude) != 0) {
			return false;
		}
		if (Double.compare(that.longitude, longitude) != 0) {
			return false;
		}
		if (city != null ? !city.equals(that.city) : that.city != null) {
			return false;
		}
		if (locale != null ? !locale.equals(that.locale) : that.locale != null) {
			return false;
		}
		if (neighborhood != null ? !neighborhood.equals(that.neighborhood) : that.neighborhood != null) {
			return false;
		}
		if (adminDistrict != null ? !adminDistrict.equals(that.adminDistrict) : that.adminDistrict != null) {
			return false;
		}
		if (adminDistrictCode != null ? !adminDistrictCode.equals(that.adminDistrictCode) :
				that.adminDistrictCode != null) {
			return false;
		}
		if (postalCode != null ? !postalCode.equals(that.postalCode) : that.postalCode != null) {
			return false;
		}
		if (postalKey != null ? !postalKey.equals(that.postalKey) : that.postalKey != null) {
			return false;
		}
		if (country != null ? !country.equals(that.country) : that.country != null) {
			return false;
		}
		if (countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null) {
			return false;
		}
		if (ianaTimeZone != null ? !ianaTimeZone.equals(that.ianaTimeZone) : that.ianaTimeZone != null) {
			return false;
		}
		if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) {
			return false;
		}
		// Joda DateTime equality compares both the instant and the chronology, so the same moment
		// held in two different zones makes the locations unequal.
		if (dstEnd != null ? !dstEnd.equals(that.dstEnd) : that.dstEnd != null) {
			return false;
		}
		if (dstStart != null ? !dstStart.equals(that.dstStart) : that.dstStart != null) {
			return false;
		}
		// The last field's comparison is returned directly instead of through another if.
		return placeId != null ? placeId.equals(that.placeId) : that.placeId == null;

	}

	/**
	 * Folds each double's 64 bits into 32 by XOR of the high and low halves, then accumulates with
	 * multiplier 31 in the same field order as equals; a null field adds 0, and overflow wraps
	 * silently.
	 */
	@Override
	public int hashCode() {
		int result;
		long temp;
		temp = Double.doubleToLongBits(latitude);
		result = (int) (temp ^ (temp >>> 32));
		// Example: latitude 0.0 gives bits 0 and result 0; longitude -0.0 gives bits
		// 0x8000000000000000, whose fold is 0x80000000, so result becomes 31*0 + (-2147483648).
		temp = Double.doubleToLongBits(longitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (city != null ? city.hashCode() : 0);
		result = 31 * result + (locale != null ? locale.hashCode() : 0);
		result = 31 * result + (neighborhood != null ? neighborhood.hashCode() : 0);
		result = 31 * result + (adminDistrict != null ? adminDistrict.hashCode() : 0);
		result = 31 * result + (adminDistrictCode != null ? adminDistrictCode.hashCode() : 0);
		result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);
		result = 31 * result + (postalKey != null ? postalKey.hashCode() : 0);
		result = 31 * result + (country != null ? country.hashCode() : 0);
		result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
		result = 31 * result + (ianaTimeZone != null ? ianaTimeZone.hashCode() : 0);
		result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
		result = 31 * result + (dstEnd != null ? dstEnd.hashCode() : 0);
		result = 31 * result + (dstStart != null ? dstStart.hashCode() : 0);
		result = 31 * result + (placeId != null ? placeId.hashCode() : 0);
		return result;
	}

	/**
	 * String fields are wrapped in single quotes, and a null string concatenates as the text null,
	 * so a null city and the literal string "null" both print as city='null'.
	 */
	@Override
	@NonNull
	public String toString() {
		return "SunLocation{" +
					   "latitude=" + latitude +
					   ", longitude=" + longitude +
					   ", city='" + city + '\'' +
					   ", locale=" + locale +
					   ", neighborhood='" + neighborhood + '\'' +
					   ", adminDistrict='" + adminDistrict + '\'' +
					   ", adminDistrictCode='" + adminDistrictCode + '\'' +
					   ", postalCode='" + postalCode + '\'' +
					   ", postalKey='" + postalKey + '\'' +
					   ", country='" + country + '\'' +
					   ", countryCode='" + countryCode + '\'' +
					   ", ianaTimeZone='" + ianaTimeZone + '\'' +
					   ", displayName='" + displayName + '\'' +
					   ", dstEnd=" + dstEnd +
					   ", dstStart=" + dstStart +
					   ", placeId='" + placeId + '\'' +
					   '}';
	}
}
