/*
 * Shared pieces of the weather-alert model: two static tests that a detail record uses to drop
 * alerts, plus small value types nested inside an alert. isCancel compares a message-type code
 * with ALERT_MSG_CODE_CANCEL, and isMarine looks up the first three characters of an area id in
 * MARINE_ZONES. Each nested Parcelable type writes its fields with writeValue and reads them back
 * in the same order in a private Parcel constructor. Each also hands ordering and equality to
 * ObjUtils.compare.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

class WxAlertCommon {

	/**
	 * Null-safe: a null code is never a cancel. For example, 3 gives true and 4 or null give
	 * false. Unboxing through intValue only happens after the null check.
	 */
	static boolean isCancel(Integer messageTypeCode) {
			return (messageTypeCode != null) && (ALERT_MSG_CODE_CANCEL == messageTypeCode.intValue());
	}

	/**
	 * Only areaId is read; countryCode, phenomena and significance have no effect on the result. A
	 * null or empty id returns false. Otherwise the id must have at least three characters, or
	 * substring throws StringIndexOutOfBoundsException. The prefix is upper-cased with Locale.US,
	 * so "amz557" matches "AMZ" under any device locale.
	 */
	static boolean isMarine(String areaId, String countryCode, String phenomena, String significance) {
		// Derive the event to be marine when the AreaID is like AMZ557. PKZ775, PMZ471, ANZ842 etc.
		return !TextUtils.isEmpty(areaId) && MARINE_ZONES.contains(areaId.substring(0, 3).toUpperCase(Locale.US));
	}

	/**
	 * The message-type code that isCancel treats as a cancellation.
	 */
	static final int ALERT_MSG_CODE_CANCEL = 3;

	/**
	 * Filled once by the static block below and only read afterwards. It is declared before that
	 * block, so it is already non-null when the adds run, because static initializers run in
	 * textual order.
	 */
	private static final Set<String> MARINE_ZONES = new HashSet<>();
	static {
		MARINE_ZONES.add("AMZ");
		MARINE_ZONES.add("ANZ");
		MARINE_ZONES.add("GMZ");
		MARINE_ZONES.add("LCZ");
		MARINE_ZONES.add("LEZ");
		MARINE_ZONES.add("LHZ");
		MARINE_ZONES.add("LMZ");
		MARINE_ZONES.add("LOZ");
		MARINE_ZONES.add("LSZ");
		MARINE_ZONES.add("SLZ");
		MARINE_ZONES.add("PHZ");
		MARINE_ZONES.add("PKZ");
		MARINE_ZONES.add("PMZ");
		MARINE_ZONES.add("PSZ");
		MARINE_ZONES.add("PZZ");
		// Purely numeric prefixes are matched the same way as the letter prefixes: by exact
		// three-character string equality.
		MARINE_ZONES.add("000");
		MARINE_ZONES.add("001");
		MARINE_ZONES.add("002");
		MARINE_ZONES.add("003");
		MARINE_ZONES.add("004");
		MARINE_ZONES.add("005");
		MARINE_ZONES.add("006");
		MARINE_ZONES.add("007");
		MARINE_ZONES.add("008");
	}

	/**
	 * One mutable vertex of an alert polygon. WxAlertDetail.isInside reads lat and lon as the two
	 * axes of its point-in-polygon test. It is not Parcelable.
	 */
	public static class AlertPoint {
		public double lat;
		public double lon;
	}

	/**
	 * Immutable pair of category text and code. Its fields are set only by the Parcel constructor
	 * shown, so writeToParcel and that constructor must stay in matching order.
	 */
	public static class AlertCategory implements Comparable<AlertCategory>, Parcelable {
		final String category;
		final Integer categoryCode;

		/**
		 * writeValue tags each value with its type, so null strings and null Integers survive the
		 * round trip.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeValue(category);
			out.writeValue(categoryCode);
		}

		/**
		 * Reads in exactly the order writeToParcel wrote. Swapping two lines on one side only
		 * would silently put each value into the wrong field.
		 */
		private AlertCategory(Parcel in) {
			category = (String) in.readValue(String.class.getClassLoader());
			categoryCode = (Integer) in.readValue(Integer.class.getClassLoader());
		}

		@Override
		public int compareTo(@NonNull AlertCategory other) {
			return ObjUtils.compare(this, other);
		}

		@Override
		public boolean equals(Object obj) {
			// Equality is defined as ObjUtils.compare returning 0, so equals and compareTo always
			// agree.
			return ObjUtils.compare(this, obj) == 0;
		}

		@Override
		public int hashCode() {
			// Combines the same two fields that are parceled. Keep this in step with whatever
			// equality compares, so equal instances hash alike.
			return Objects.hash(category, categoryCode);
		}

		@Override
		public int describeContents() {
			// No file descriptors are written, so there are no special content flags.
			return 0;
		}

		/**
		 * Android looks up this static field, by the name CREATOR, to rebuild instances from a
		 * Parcel, including when they sit inside lists read with readArrayList.
		 */
		public static final Parcelable.Creator<AlertCategory> CREATOR = new Parcelable.Creator<AlertCategory>() {
			public AlertCategory createFromParcel(Parcel in) {
				return new AlertCategory(in);
			}

			public AlertCategory[] newArray(int size) {
				return new AlertCategory[size];
			}
		};

	}

	/**
	 * Same structure as AlertCategory: an immutable text and code pair, rebuilt only from a
	 * Parcel, with reads and writes in matching order.
	 */
	public static class AlertResponseType implements Comparable<AlertResponseType>, Parcelable {
		final String responseType;
		final Integer responseTypeCode;

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeValue(responseType);
			out.writeValue(responseTypeCode);
		}

		private AlertResponseType(Parcel in) {
			responseType = (String) in.readValue(String.class.getClassLoader());
			responseTypeCode = (Integer) in.readValue(Integer.class.getClassLoader());
		}

		@Override
		public int compareTo(@NonNull AlertResponseType other) {
			return ObjUtils.compare(this, other);
		}

		@Override
		public boolean equals(Object obj) {
			return ObjUtils.compare(this, obj) == 0;
		}

		@Override
		public int hashCode() {
			// Hashes both parceled fields; any field added to equality should be added here too.
			return Objects.hash(responseType, responseTypeCode);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<AlertResponseType> CREATOR = new Parcelable.Creator<AlertResponseType>() {
			public AlertResponseType createFromParcel(Parcel in) {
				return new AlertResponseType(in);
			}

			public AlertResponseType[] newArray(int size) {
				return new AlertResponseType[size];
			}
		};

	}

	/**
	 * Flood details attached to an alert: fourteen string fields covering location, severity,
	 * immediate cause, record status, and start, crest and end times with their time zones.
	 */
	public static class Flood implements Comparable<Flood>, Parcelable {
		final String floodLocationId;
		final String floodLocationName;
		final String floodSeverityCode;
		final String floodSeverity;
		final String floodImmediateCauseCode;
		final String floodImmediateCause;
		final String floodRecordStatusCode;
		final String floodRecordStatus;
		final String floodStartTimeLocal;
		final String floodStartTimeLocalTimeZone;
		final String floodCrestTimeLocal;
		final String floodCrestTimeLocalTimeZone;
		final String floodEndTimeLocal;
		final String floodEndTimeLocalTimeZone;

		/**
		 * The fourteen writes form the wire order the constructor below depends on; add any new
		 * field at the same position on both sides.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeValue(floodLocationId);
			out.writeValue(floodLocationName);
			out.writeValue(floodSeverityCode);
			out.writeValue(floodSeverity);
			out.writeValue(floodImmediateCauseCode);
			out.writeValue(floodImmediateCause);
			out.writeValue(floodRecordStatusCode);
			out.writeValue(floodRecordStatus);
			out.writeValue(floodStartTimeLocal);
			out.writeValue(floodStartTimeLocalTimeZone);
			out.writeValue(floodCrestTimeLocal);
			out.writeValue(floodCrestTimeLocalTimeZone);
			out.writeValue(floodEndTimeLocal);
			out.writeValue(floodEndTimeLocalTimeZone);
		}

		/**
		 * Mirrors writeToParcel one-for-one; the casts hold because every value written was a
		 * String or null.
		 */
		private Flood(Parcel in) {
			floodLocationId = (String)in.readValue(String.class.getClassLoader());
			floodLocationName = (String)in.readValue(String.class.getClassLoader());
			floodSeverityCode = (String)in.readValue(String.class.getClassLoader());
			floodSeverity = (String)in.readValue(String.class.getClassLoader());
			floodImmediateCauseCode = (String)in.readValue(String.class.getClassLoader());
			floodImmediateCause = (String)in.readValue(String.class.getClassLoader());
			floodRecordStatusCode = (String)in.readValue(String.class.getClassLoader());
			floodRecordStatus = (String)in.readValue(String.class.getClassLoader());
			floodStartTimeLocal = (String)in.readValue(String.class.getClassLoader());
			floodStartTimeLocalTimeZone = (String)in.readValue(String.class.getClassLoader());
			floodCrestTimeLocal = (String)in.readValue(String.class.getClassLoader());
			floodCrestTimeLocalTimeZone = (String)in.readValue(String.class.getClassLoader());
			floodEndTimeLocal = (String)in.readValue(String.class.getClassLoader());
			floodEndTimeLocalTimeZone = (String)in.readValue(String.class.getClassLoader());
		}

		@Override
		public int compareTo(@NonNull Flood other) {
			return ObjUtils.compare(this, other);
		}

		@Override
		public boolean equals(Object obj) {
			return ObjUtils.compare(this, obj) == 0;
		}

		@Override
		public int hashCode() {
			// Every field takes part in the hash, in declaration order.
			return Objects.hash(floodLocationId, floodLocationName, floodSeverityCode, floodSeverity,
								floodImmediateCauseCode, floodImmediateCause, floodRecordStatusCode, floodRecordStatus,
								floodStartTimeLocal, floodStartTimeLocalTimeZone, floodCrestTimeLocal, floodCrestTimeLocalTimeZone,
								floodEndTimeLocal, floodEndTimeLocalTimeZone);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<Flood> CREATOR = new Parcelable.Creator<Flood>() {
			public Flood createFromParcel(Parcel in) {
				return new Flood(in);
			}

			public Flood[] newArray(int size) {
				return new Flood[size];
			}
		};
	}

	/**
	 * Language-tagged alert text. Unlike the other nested types, its fields are public, so other
	 * classes in the package and elsewhere can read them directly.
	 */
	public static class AlertText implements Comparable<AlertText>, Parcelable {
		public final String languageCode;
		public final String description;
		public final String instruction;
		public final String overview;

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeValue(languageCode);
			out.writeValue(description);
			out.writeValue(instruction);
			out.writeValue(overview);
		}

		/**
		 * Same four-field order as writeToParcel: language code, description, instruction,
		 * overview.
		 */
		private AlertText(Parcel in) {
			languageCode = (String) in.readValue(String.class.getClassLoader());
			description = (String) in.readValue(String.class.getClassLoader());
			instruction = (String) in.readValue(String.class.getClassLoader());
			overview = (String) in.readValue(String.class.getClassLoader());
		}

		@Override
		public int compareTo(@NonNull AlertText other) {
			return ObjUtils.compare(this, other);
		}

		@Override
		public boolean equals(Object obj) {
			return ObjUtils.compare(this, obj) == 0;
		}

		@Override
		public int hashCode() {
			return Objects.hash(languageCode, description, instruction, overview);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Needed so AlertDetail can rebuild its texts list through readArrayList with this class's
		 * loader.
		 */
		public static final Parcelable.Creator<AlertText> CREATOR = new Parcelable.Creator<AlertText>() {
			public AlertText createFromParcel(Parcel in) {
				return new AlertText(in);
			}

			public AlertText[] newArray(int size) {
				return new AlertText[size];
			}
		};
	}
}
