package net.eltero.drinkmonk.foursquare;

import org.json.JSONObject;

/**
 * Read-only view of one venue object from a group's "venues" array.
 */
public class Venue extends FSObject {

	public Venue(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	/**
	 * Returns 0 if the id is missing or not numeric.
	 */
	public long getId() {
		return getLongValue("id");
	}
	
	/**
	 * Returns null without logging when the category is missing or not an object, since a venue may
	 * lack a category.
	 */
	public Category getPrimaryCategory() {
		if (getJSONObject().optJSONObject("primarycategory") == null)
			return null;
		return new Category(getJSONObject("primarycategory"));
	}
}
