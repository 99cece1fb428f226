/*
 * Wraps one entry of the groups array, exposing its type and its venues.
 */
package net.eltero.drinkmonk.foursquare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueGroup extends FSObject {

	public VenueGroup(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	public String getType() {
		return getStringValue("type");
	}
	
	public Venue[] getVenues() {
		JSONArray array = getJSONArray("venues");
		// getJSONArray has already logged the miss, so null is just passed on.
		if (array == null)
			return null;
		
		Venue[] venues = new Venue[array.length()];
		for (int i = 0; i < venues.length; i++)
			try {
				venues[i] = new Venue(array.getJSONObject(i));
			} catch (JSONException e) {
				// A non-object element aborts the whole read rather than leaving a null slot.
				throw new RuntimeException("Error while getting json object", e);
			}
		return venues;
	}
	
}
