/*
 * Wraps one category JSON object, reading its icon URL and node name as strings.
 */
package net.eltero.drinkmonk.foursquare;

import org.json.JSONObject;

public class Category extends FSObject {

	public Category(JSONObject object) {
		super(object);
	}

	public String getIconUrl() {
		return getStringValue("iconurl");
	}
	
	public String getNodeName() {
		return getStringValue("nodename");
	}
}
