/*
 * Wraps one parsed JSON object and gives subclasses typed reads of its attributes. Each getter
 * catches JSONException, logs it under one tag and returns a fallback instead of throwing: null
 * for strings, objects and arrays, 0 for longs. Category, VenueGroup and Venue build on these
 * reads, so their callers must be ready for those fallbacks when an attribute is missing or can't
 * be converted.
 */
package net.eltero.drinkmonk.foursquare;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FSObject {
	private static final String TAG = "FSObject";
	
	private JSONObject jsonObject;

	public FSObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	
	/**
	 * Static so code holding a bare JSONObject gets the same logged null fallback.
	 */
	public static String getStringValue(JSONObject object, String attribute) {
		String value = null;
		try {
			value = object.getString(attribute);
		} catch (JSONException e) {
			Log.e(TAG, "Error while getting string value {" + attribute + ".", e);
		}
		return value;
	}
	
	public String getStringValue(String attribute) {
		return getStringValue(jsonObject, attribute);
	}
	
	public long getLongValue(String attribute) {
		long value = 0;
		try {
			value = jsonObject.getLong(attribute);
		} catch (JSONException e) {
			Log.e(TAG, "Error while getting long value for " + getClass().getName(), e);
		}
		return value;
	}
	
	/**
	 * Returns null on a missing key; Venue checks for an object first for this reason.
	 */
	public JSONObject getJSONObject(String attribute) {
		JSONObject object = null;
		try {
			object = jsonObject.getJSONObject(attribute);
		} catch (JSONException e) {
			Log.e(TAG, "Error while getting jsonobject value for " + getClass().getName(), e);
		}
		return object;
	}
	
	protected JSONObject getJSONObject() {
		return jsonObject;
	}
	
	protected JSONArray getJSONArray(String attribute) {
		JSONArray array = null;
		try {
			array = getJSONObject().getJSONArray(attribute);
		} catch (JSONException e) {
			Log.e(TAG, "Error while getting array value for " + getClass().getName(), e);
		}
		return array;
	}
}
