/*
 * Static helpers that each read one typed value from a JSONObject and turn a missing key into a
 * JSONValidationException carrying the whole object's text and a "<key> property not found."
 * message. The private constructor blocks instances.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.see;

import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONObject;

public class GetJsonValueHelper {

	private GetJsonValueHelper() {
		// Default constructor not used
	}

	public static String getJsonString(JSONObject jsonObject, String propertyName) throws JSONValidationException {
		// Presence is checked with has before the typed getter, so only a missing key becomes a
		// JSONValidationException here; a present value of the wrong type is left to the library
		// getter.
		if (jsonObject.has(propertyName)) {
			return jsonObject.getString(propertyName);
		} else {
			throw new JSONValidationException(jsonObject.toString(),
					propertyName + " property not found.");
		}
	}

	public static int getJsonInt(JSONObject jsonObject, String propertyName) throws JSONValidationException {
		if (jsonObject.has(propertyName)) {
			return jsonObject.getInt(propertyName);
		} else {
			throw new JSONValidationException(jsonObject.toString(),
					propertyName + " property not found.");
		}
	}

	public static long getJsonLong(JSONObject jsonObject, String propertyName) throws JSONValidationException {
		if (jsonObject.has(propertyName)) {
			return jsonObject.getLong(propertyName);
		} else {
			throw new JSONValidationException(jsonObject.toString(),
					propertyName + " property not found.");
		}
	}

	/**
	 * Returns true only when the string value equals expectedValue exactly. expectedValue is the
	 * receiver of equals, so it must not be null.
	 */
	public static boolean getJsonBoolean(JSONObject jsonObject, String propertyKey, String expectedValue) throws JSONValidationException {
		if (jsonObject.has(propertyKey)) {
			String stringValue = jsonObject.getString(propertyKey);
			return expectedValue.equals(stringValue);
		} else {
			throw new JSONValidationException(jsonObject.toString(),
					propertyKey + " property not found.");
		}
	}
}
