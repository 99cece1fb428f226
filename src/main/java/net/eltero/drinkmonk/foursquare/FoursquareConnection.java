/*
 * Fetches nearby venues over HTTP and turns the response's groups array into VenueGroup wrappers.
 * One lazily created shared instance reuses a single HttpClient for every request.
 */
package net.eltero.drinkmonk.foursquare;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FoursquareConnection {
	private static final String TAG = "FoursquareConnection";
	
	private static FoursquareConnection instance = null;
	
	private HttpClient client = new DefaultHttpClient();
	
	private FoursquareConnection() {
	}
	
	public static FoursquareConnection getInstance() {
		if (instance == null)
			instance = new FoursquareConnection();
		return instance;
	}
	
	public VenueGroup[] getNearbyVenues(double latitude, double longitude) {
		// The base URL comes from the foursquare.api system property, falling back to the built-in
		// default. Coordinates use Java's default double formatting, so 51.5 and -0.12 give
		// geolat=51.5&geolong=-0.12.
		HttpGet request = new HttpGet(System.getProperty("foursquare.api", "http://api.foursquare.com/v1/") + "venues.json?geolat=" + latitude + "&geolong=" + longitude);
		try {
			HttpResponse response = client.execute(request);
			String responseString = EntityUtils.toString(response.getEntity());
			JSONObject responseJson = new JSONObject(responseString);
			JSONArray groups = responseJson.getJSONArray("groups");
			
			VenueGroup[] venueGroups = new VenueGroup[groups.length()];
			for (int i = 0; i < groups.length(); i++) {
				venueGroups[i] = new VenueGroup(groups.getJSONObject(i));
			}
			
			return venueGroups;
		} catch (Exception e) {
			Log.e(TAG, "Error while requesting venue detials", e);
		}
		return null;
	}
}
