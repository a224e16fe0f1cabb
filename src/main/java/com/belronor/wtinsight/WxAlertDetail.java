/*
 * Wraps one alert payload on top of the base weather-data state and decides whether that alert
 * should be kept for the current location. isValidAlert rejects cancellation messages and marine
 * areas through WxAlertCommon. It also rejects alerts whose polygon, when present, does not
 * contain the base location, using an even-odd ray-casting test. Ordering and equality come from a
 * long hash built from the base hash and every parceled field of the payload. Parceling writes the
 * base state first and the payload second, and the private constructor reads them back in that
 * order.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Alert variant of BaseWeatherData that carries one AlertDetail and supports neither sample
 * conversion.
 */
public class WxAlertDetail extends BaseWeatherData implements Comparable<WxAlertDetail>, Parcelable {

	/**
	 * May be null. Check it with valid() before calling isValidAlert, which dereferences it
	 * without a check.
	 */
	public AlertDetail alertDetail;

	WxAlertDetail() {}

	@Override
	public WxWeatherSample asSample() {
		ALog.throwIt(this, new AbstractMethodError("asSample not implemented for " + "WxAlertDetail"));
		return null;
	}

	@NonNull
	@Override
	public WxWeatherSamples asSamples() {
		// Same as asSample: reports an AbstractMethodError and returns null if ALog.throwIt
		// returns.
		ALog.throwIt(this, new AbstractMethodError("asSamples not implemented for " + "WxAlertDetail"));
		return null;
	}

	@Override
	public int compareTo(@NonNull WxAlertDetail other) {
		// Orders by the combined long hash, so two records with equal hashData compare as 0 and
		// are treated as equal by equals.
		return Long.compare(hashData(), other.hashData());
	}

	@Override
	public boolean equals(Object obj) {
		// Same-instance shortcut, which avoids computing both hashes.
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof WxAlertDetail)) {
			return false;
		}
		// The instanceof check above rejects null and other types, so the cast cannot fail.
		return this.compareTo((WxAlertDetail) obj) == 0;
	}

	@Override
	public long hashData() {
		// The base hash is always included. A null alertDetail leaves it unchanged, so a record
		// without a payload hashes like its base state alone.
		long h = super.hashData();
		if (alertDetail != null) {
			// For example, a base hash of 5 and a detail hash of 2 give 5 * 11 + 2 = 57. Long
			// arithmetic wraps silently on overflow.
			h = h * 11L + alertDetail.hashData();
		}
		return h;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The base state goes first; the private constructor calls readFromParcel before reading
		// alertDetail, so the two orders must match.
		super.writeToParcel(out, flags);
		out.writeValue(alertDetail);
	}

	private WxAlertDetail(Parcel in) {
		// Restores the base fields before the payload, mirroring writeToParcel.
		super.readFromParcel(in);
		alertDetail = (AlertDetail) in.readValue(AlertDetail.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@NonNull
	public String toString() {
		// Any one of the four base fields being null produces the placeholder text, so logging a
		// half-built record does not dereference null.
		if ((wxLocation == null) || (wxUnit == null) || (wxLanguage == null) || (wxTime == null)) {
			return "WxAlertDetail (not initialized)";
		}
		return "WxAlertDetail "
				+ " Loc=" + wxLocation.getLocationName() + " " + wxLocation.getAdminDistrictCode()
				+ " Unit=" + wxUnit.name()
				+ " Lang=" + wxLanguage.name()
				+ " Time=" + wxTime.toString();
	}


	/**
	 * True only when the alert and its payload are both non-null; this is the precondition for
	 * isValidAlert.
	 */
	static boolean valid(WxAlertDetail alert) {
		return !((alert == null) || (alert.alertDetail == null));
	}

	/**
	 * Even-odd ray-casting test: it counts how many polygon edges a ray starting at the point
	 * crosses along the longitude axis, and an odd count means inside. Points exactly on an edge
	 * may land on either side.
	 */
	private static boolean isInside(double lat, double lon, ArrayList<WxAlertCommon.AlertPoint> polygon, boolean defaultRC) {
		// A null polygon or one with fewer than two points gives defaultRC, not an inside or
		// outside verdict.
		if ((polygon == null) || (polygon.size() < 2)) {
			// No polygon data (yet), return defaultRC
			return defaultRC;
		}
		int i, j, nvert = polygon.size();
		boolean c = false;
		// j trails i and starts at the last vertex, so the first pass tests the closing edge from
		// the last point back to the first.
		for (i = 0, j = nvert-1; i < nvert; j = i++) {
			WxAlertCommon.AlertPoint polyI = polygon.get(i);
			WxAlertCommon.AlertPoint polyJ = polygon.get(j);
			// The first clause holds only when the edge straddles the point's latitude, which also
			// guarantees the two latitudes differ, so the division is never by zero. For example,
			// with square vertices (0,0), (0,10), (10,10), (10,0) and point (5,5), only the edge
			// at lon 10 lies beyond lon 5, so c flips once and the result is true.
			if (((polyI.lat > lat) != (polyJ.lat > lat)) && (lon < (polyJ.lon - polyI.lon) * (lat - polyI.lat) / (polyJ.lat - polyI.lat) + polyI.lon)) {
				c = !c;
			}
		}
		return c;
	}

	/**
	 * False when the alert is a cancellation, lies in a marine area, or has a polygon that
	 * excludes the base location. A missing polygon passes, because isInside is called with
	 * defaultRC set to true. The polygon is not parceled, so after unparceling this test always
	 * falls back to that default.
	 */
	boolean isValidAlert() {
		return !(WxAlertCommon.isCancel(alertDetail.messageTypeCode)
				|| WxAlertCommon.isMarine(alertDetail.areaId, alertDetail.countryCode, alertDetail.phenomena, alertDetail.significance)
				|| !isInside(getLocation().getLatitude(), getLocation().getLongitude(), alertDetail.polygon, true));
	}

	/**
	 * Flat alert payload with public mutable fields. Its Parcel format is a fixed positional
	 * sequence, and its hash covers every parceled field.
	 */
	public static class AlertDetail implements Comparable<AlertDetail>, Parcelable {
		public String detailKey;
		public Integer messageTypeCode;
		public String messageType;
		public String productIdentifier;
		public String phenomena;
		public String significance;
		public String eventTrackingNumber;
		public String officeCode;
		public String officeName;
		public String officeAdminDistrict;
		public String officeAdminDistrictCode;
		public String officeCountryCode;
		public String eventDescription;
		public String severityCode;
		public String severity;
		public ArrayList<WxAlertCommon.AlertCategory> categories;
		public ArrayList<WxAlertCommon.AlertResponseType> responseTypes;
		public String urgency;
		public String urgencyCode;
		public String certainty;
		public String certaintyCode;
		public String effectiveTimeLocal;
		public String effectiveTimeLocalTimeZone;
		public String expireTimeLocal;
		public String expireTimeLocalTimeZone;
		public String expireTimeUTC;
		public String onsetTimeLocal;
		public String onsetTimeLocalTimeZone;
		public WxAlertCommon.Flood flood;
		public String areaTypeCode;
		public String latitude;
		public String longitude;
		public String areaId;
		public String areaName;
		public String ianaTimeZone;
		public String adminDistrictCode;
		public String adminDistrict;
		public String countryCode;
		public String countryName;
		public String headlineText;
		public String source;
		public String disclaimer;
		public String issueTimeLocal;
		public String issueTimeLocalTimeZone;
		public String identifier;
		public String processTimeUTC;
		public ArrayList<WxAlertCommon.AlertText> texts;
		public String synopsis;

		/**
		 * Gson skips this field only when it is built with excludeFieldsWithoutExposeAnnotation;
		 * otherwise the annotation has no effect. The field is also left out of writeToParcel and
		 * hashData.
		 */
		@Expose(serialize = false, deserialize = false)
		public ArrayList<WxAlertCommon.AlertPoint> polygon;

		@Override
		public void writeToParcel(Parcel out, int flags) {

			out.writeValue(detailKey);
			out.writeValue(messageTypeCode);
			out.writeValue(messageType);
			out.writeValue(productIdentifier);
			out.writeValue(phenomena);
			out.writeValue(significance);
			out.writeValue(eventTrackingNumber);
			out.writeValue(officeCode);
			out.writeValue(officeName);
			out.writeValue(officeAdminDistrict);
			out.writeValue(officeAdminDistrictCode);
			out.writeValue(officeCountryCode);
			out.writeValue(eventDescription);
			out.writeValue(severityCode);
			out.writeValue(severity);
			// writeList records a null list as a length of -1, which readArrayList turns back into
			// null.
			out.writeList(categories);
			out.writeList(responseTypes);
			out.writeValue(urgency);
			out.writeValue(urgencyCode);
			out.writeValue(certainty);
			out.writeValue(certaintyCode);
			out.writeValue(effectiveTimeLocal);
			out.writeValue(effectiveTimeLocalTimeZone);
			out.writeValue(expireTimeLocal);
			out.writeValue(expireTimeLocalTimeZone);
			out.writeValue(expireTimeUTC);
			out.writeValue(onsetTimeLocal);
			out.writeValue(onsetTimeLocalTimeZone);
			// Writes the nested Flood with its class name, so readValue can later find
			// Flood.CREATOR through the given class loader.
			out.writeValue(flood);
			out.writeValue(areaTypeCode);
			out.writeValue(latitude);
			out.writeValue(longitude);
			out.writeValue(areaId);
			out.writeValue(areaName);
			out.writeValue(ianaTimeZone);
			out.writeValue(adminDistrictCode);
			out.writeValue(adminDistrict);
			out.writeValue(countryCode);
			out.writeValue(countryName);
			out.writeValue(headlineText);
			out.writeValue(source);
			out.writeValue(disclaimer);
			out.writeValue(issueTimeLocal);
			out.writeValue(issueTimeLocalTimeZone);
			out.writeValue(identifier);
			out.writeValue(processTimeUTC);
			out.writeList(texts);
			out.writeValue(synopsis);
		}

		/**
		 * Reads every field in the exact sequence writeToParcel wrote. Inserting, removing or
		 * moving a field on one side only shifts all later values and makes the casts fail or the
		 * data wrong.
		 */
		private AlertDetail(Parcel in) {

			detailKey = (String)in.readValue(String.class.getClassLoader());
			messageTypeCode = (Integer) in.readValue(Integer.class.getClassLoader());
			messageType = (String)in.readValue(String.class.getClassLoader());
			productIdentifier = (String)in.readValue(String.class.getClassLoader());
			phenomena = (String)in.readValue(String.class.getClassLoader());
			significance = (String)in.readValue(String.class.getClassLoader());
			eventTrackingNumber = (String)in.readValue(String.class.getClassLoader());
			officeCode = (String)in.readValue(String.class.getClassLoader());
			officeName = (String)in.readValue(String.class.getClassLoader());
			officeAdminDistrict = (String)in.readValue(String.class.getClassLoader());
			officeAdminDistrictCode = (String)in.readValue(String.class.getClassLoader());
			officeCountryCode = (String)in.readValue(String.class.getClassLoader());
			eventDescription = (String)in.readValue(String.class.getClassLoader());
			severityCode = (String)in.readValue(String.class.getClassLoader());
			severity = (String)in.readValue(String.class.getClassLoader());
			// The unchecked cast holds because writeList was given a list of AlertCategory; this
			// class's loader is used to resolve its CREATOR.
			categories = (ArrayList<WxAlertCommon.AlertCategory>)in.readArrayList(WxAlertCommon.AlertCategory.class.getClassLoader());
			responseTypes = (ArrayList<WxAlertCommon.AlertResponseType>)in.readArrayList(WxAlertCommon.AlertResponseType.class.getClassLoader());
			urgency = (String)in.readValue(String.class.getClassLoader());
			urgencyCode = (String)in.readValue(String.class.getClassLoader());
			certainty = (String)in.readValue(String.class.getClassLoader());
			certaintyCode = (String)in.readValue(String.class.getClassLoader());
			effectiveTimeLocal = (String)in.readValue(String.class.getClassLoader());
			effectiveTimeLocalTimeZone = (String)in.readValue(String.class.getClassLoader());
			expireTimeLocal = (String)in.readValue(String.class.getClassLoader());
			expireTimeLocalTimeZone = (String)in.readValue(String.class.getClassLoader());
			expireTimeUTC = (String)in.readValue(String.class.getClassLoader());
			onsetTimeLocal = (String)in.readValue(String.class.getClassLoader());
			onsetTimeLocalTimeZone = (String)in.readValue(String.class.getClassLoader());
			flood = (WxAlertCommon.Flood)in.readValue(WxAlertCommon.Flood.class.getClassLoader());
			areaTypeCode = (String)in.readValue(String.class.getClassLoader());
			latitude = (String)in.readValue(String.class.getClassLoader());
			longitude = (String)in.readValue(String.class.getClassLoader());
			areaId = (String)in.readValue(String.class.getClassLoader());
			areaName = (String)in.readValue(String.class.getClassLoader());
			ianaTimeZone = (String)in.readValue(String.class.getClassLoader());
			adminDistrictCode = (String)in.readValue(String.class.getClassLoader());
			adminDistrict = (String)in.readValue(String.class.getClassLoader());
			countryCode = (String)in.readValue(String.class.getClassLoader());
			countryName = (String)in.readValue(String.class.getClassLoader());
			headlineText = (String)in.readValue(String.class.getClassLoader());
			source = (String)in.readValue(String.class.getClassLoader());
			disclaimer = (String)in.readValue(String.class.getClassLoader());
			issueTimeLocal = (String)in.readValue(String.class.getClassLoader());
			issueTimeLocalTimeZone = (String)in.readValue(String.class.getClassLoader());
			identifier = (String)in.readValue(String.class.getClassLoader());
			processTimeUTC = (String)in.readValue(String.class.getClassLoader());
			texts = (ArrayList<WxAlertCommon.AlertText>)in.readArrayList(WxAlertCommon.AlertText.class.getClassLoader());
			synopsis = (String)in.readValue(String.class.getClassLoader());
		}

		@Override
		public int compareTo(@NonNull AlertDetail other) {
			return ObjUtils.compare(this, other);
		}

		@Override
		public boolean equals(Object obj) {
			return ObjUtils.compare(this, obj) == 0;
		}

		@Override
		public int hashCode() {
			// Keeps only the low 32 bits of hashData, so equal long hashes always give equal int
			// hashes.
			return (int) hashData();
		}

		public long hashData() {
			// The argument list mirrors the parceled fields and omits polygon, so two payloads
			// that differ only in polygon hash alike and compare equal in WxAlertDetail.
			return ObjUtils.hashLong(detailKey, messageTypeCode, messageType, productIdentifier, phenomena, significance, eventTrackingNumber, officeCode, officeName, officeAdminDistrict, officeAdminDistrictCode,
					officeCountryCode, eventDescription, severityCode, severity, categories, responseTypes, urgency, urgencyCode, certainty, certaintyCode, effectiveTimeLocal, effectiveTimeLocalTimeZone, expireTimeLocal,
					expireTimeLocalTimeZone, expireTimeUTC, onsetTimeLocal, onsetTimeLocalTimeZone, flood, areaTypeCode, latitude, longitude,
					areaId, areaName, ianaTimeZone, adminDistrictCode, adminDistrict, countryCode, countryName, headlineText, source,
					disclaimer, issueTimeLocal, issueTimeLocalTimeZone, identifier, processTimeUTC, texts, synopsis);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<AlertDetail> CREATOR = new Parcelable.Creator<AlertDetail>() {
			public AlertDetail createFromParcel(Parcel in) {
				return new AlertDetail(in);
			}

			public AlertDetail[] newArray(int size) {
				return new AlertDetail[size];
			}
		};
	}
		/**
		 * Required by Parcelable under the name CREATOR; it rebuilds a WxAlertDetail through the
		 * private Parcel constructor.
		 */
		public static final Creator<WxAlertDetail> CREATOR = new Creator<WxAlertDetail>() {
			public WxAlertDetail createFromParcel(Parcel in) {
				return new WxAlertDetail(in);
			}

			public WxAlertDetail[] newArray(int size) {
				return new WxAlertDetail[size];
			}
		};


}
