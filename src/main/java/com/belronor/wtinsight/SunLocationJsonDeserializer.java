/*
 * Gson deserializer that turns a response whose "location" object holds parallel per-field arrays
 * into an array of SunLocation. Each attribute goes through one of three helpers that normalize it
 * to an array: missing gives length 0, a JSON array is converted element by element, and a single
 * value gives length 1. The longest array decides how many locations are built, and index i of
 * every attribute feeds location i. Only the two daylight-saving arrays are bounds-checked; every
 * other attribute must supply at least that many entries or indexing throws
 * ArrayIndexOutOfBoundsException.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

class SunLocationJsonDeserializer implements JsonDeserializer<SunLocation[]> {

	@Override
	public SunLocation[] deserialize(JsonElement json, Type typeOfT,
									 JsonDeserializationContext context)
			throws JsonParseException {
		// getAsJsonObject on the root throws if the response is not an object; a missing
		// "location" member yields null here and so an empty result array.
		JsonObject locationObjectV3 = json.getAsJsonObject().getAsJsonObject("location");
		List<SunLocation> result = new ArrayList<>();
		if (locationObjectV3 != null) {
			// Example: latitude and longitude arrays of 3 and no dstStart member give count 3,
			// with dstStart passed as null for all three locations.
			int count = 0;
			{
				final double[] latitude = parseDoubleAttr(locationObjectV3, "latitude");
				count = Math.max(count, latitude.length);
				final double[] longitude = parseDoubleAttr(locationObjectV3, "longitude");
				count = Math.max(count, longitude.length);
				final String[] city = parseStringAttr(locationObjectV3, "city");
				count = Math.max(count, city.length);
				final String[] neighborhood = parseStringAttr(locationObjectV3, "neighborhood");
				count = Math.max(count, neighborhood.length);
				final String[] adminDistrict = parseStringAttr(locationObjectV3, "adminDistrict");
				count = Math.max(count, adminDistrict.length);
				final String[] adminDistrictCode = parseStringAttr(locationObjectV3, "adminDistrictCode");
				count = Math.max(count, adminDistrictCode.length);
				final String[] postalCode = parseStringAttr(locationObjectV3, "postalCode");
				count = Math.max(count, postalCode.length);
				final String[] postalKey = parseStringAttr(locationObjectV3, "postalKey");
				count = Math.max(count, postalKey.length);
				final String[] country = parseStringAttr(locationObjectV3, "country");
				count = Math.max(count, country.length);
				final String[] countryCode = parseStringAttr(locationObjectV3, "countryCode");
				count = Math.max(count, countryCode.length);
				final String[] ianaTimeZone = parseStringAttr(locationObjectV3, "ianaTimeZone");
				count = Math.max(count, ianaTimeZone.length);
				final String[] displayName = parseStringAttr(locationObjectV3, "displayName");
				count = Math.max(count, displayName.length);
				final String[] placeId = parseStringAttr(locationObjectV3, "placeId");
				count = Math.max(count, placeId.length);
				// Locale and DST values go through the context, so whatever adapters the calling
				// Gson instance has for SunLocale and DateTime do the conversion.
				final SunLocale[] locale = parseTypedAttr(locationObjectV3, "locale", SunLocale.class, context);
				count = Math.max(count, locale.length);
				final DateTime[] dstStart = parseTypedAttr(locationObjectV3, "dstStart", DateTime.class, context);
				count = Math.max(count, dstStart.length);
				final DateTime[] dstEnd = parseTypedAttr(locationObjectV3, "dstEnd", DateTime.class, context);
				count = Math.max(count, dstEnd.length);

				for (int i = 0; i < count; ++i) {
					result.add(new SunLocation(
							latitude[i], longitude[i],
							city[i], locale[i],
							neighborhood[i], adminDistrict[i], adminDistrictCode[i], postalCode[i],
							postalKey[i], country[i], countryCode[i], ianaTimeZone[i], displayName[i],
							i < dstEnd.length ? dstEnd[i] : null, i < dstStart.length ? dstStart[i] : null,
							placeId[i]
					));
				}
			}
		}
		// A zero-length array is returned, never null, when no location object is present.
		return result.toArray(new SunLocation[0]);
	}

	/**
	 * Converts each value with getAsDouble; a JSON null, as the value or as an array element, has
	 * no double form and throws.
	 */
	@NonNull
	private static double[] parseDoubleAttr(@NonNull JsonObject skyInfoObjectV3, @NonNull final String attr) {
		final JsonElement attribute = skyInfoObjectV3.get(attr);
		if (attribute != null) {
			if (attribute.isJsonArray()) {
				final JsonArray array = attribute.getAsJsonArray();
				final double[] values = new double[array.size()];
				for (int i = 0; i < values.length; ++i) {
					values[i] = array.get(i).getAsDouble();
				}
				return values;
			}
			else {
				return new double[]{attribute.getAsDouble()};
			}
		}
		else {
			return new double[0];
		}
	}

	/**
	 * Unlike the double helper, JSON nulls become Java null here, both for a single value and
	 * inside an array.
	 */
	@NonNull
	private static String[] parseStringAttr(@NonNull JsonObject skyInfoObjectV3, @NonNull final String attr) {
		final JsonElement attribute = skyInfoObjectV3.get(attr);
		if (attribute != null) {
			if (attribute.isJsonArray()) {
				final JsonArray array = attribute.getAsJsonArray();
				final String[] values = new String[array.size()];
				for (int i = 0; i < values.length; ++i) {
					final JsonElement element = array.get(i);
					values[i] = element.isJsonNull() ? null : element.getAsString();
				}
				return values;
			}
			else {
				return new String[]{attribute.isJsonNull() ? null : attribute.getAsString()};
			}
		}
		else {
			return new String[0];
		}
	}

	/**
	 * Array.newInstance builds an array whose runtime component type is clazz, which a generic new
	 * T[] cannot do, so the unchecked cast holds at runtime.
	 */
	@NonNull
	private static <T> T[] parseTypedAttr(@NonNull JsonObject skyInfoObjectV3, @NonNull final String attr,
										  @NonNull Class<T> clazz, @NonNull JsonDeserializationContext context) {
		final JsonElement attribute = skyInfoObjectV3.get(attr);
		if (attribute != null) {
			if (attribute.isJsonArray()) {
				final JsonArray array = attribute.getAsJsonArray();
				@SuppressWarnings("unchecked") final T[] values = (T[]) Array.newInstance(clazz, array.size());
				for (int i = 0; i < values.length; ++i) {
					values[i] = context.deserialize(array.get(i), clazz);
				}
				return values;
			}
			else {
				@SuppressWarnings("unchecked") final T[] values = (T[]) Array.newInstance(clazz, 1);
				values[0] = context.deserialize(attribute, clazz);
				return values;
			}
		}
		else {
			@SuppressWarnings("unchecked") final T[] result = (T[]) Array.newInstance(clazz, 0);
			return result;
		}
	}
}
