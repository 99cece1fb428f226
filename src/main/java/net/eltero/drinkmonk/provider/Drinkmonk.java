/*
 * Defines the contract shared with EventContentProvider: the authority, URIs, MIME types and
 * column names for events and their items.
 */
package net.eltero.drinkmonk.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Drinkmonk {
	
	public static final String AUTHORITY = "net.eltero.drinkmonk.provider.Drinkmonk";

	/**
	 * Event columns, with _ID from BaseColumns. Query hides rows whose active value is 0, and
	 * delete only sets that value.
	 */
	public static final class Events implements BaseColumns {

	    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");

	    public static final String CONTENT_TYPE     = "vnd.android.cursor.dir/vnd.eltero.event";
	    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.eltero.event";

	    public static final String DEFAULT_SORT_ORDER = "eventdate DESC";
	    public static final String TITLE     		  = "title";
	    public static final String EVENT_DATE 		  = "eventdate";
	    public static final String ACTIVE_STATE       = "active";
	}

	/**
	 * Items are addressed as events/<eventId>/items and events/<eventId>/items/<itemId>, and
	 * event_id holds the owning event's _id.
	 */
	public static final class Items implements BaseColumns {

	    public static final String CONTENT_TYPE              = "vnd.android.cursor.dir/vnd.eltero.item";
	    public static final String CONTENT_ITEM_TYPE         = "vnd.android.cursor.item/vnd.eltero.item";

	    public static final String DEFAULT_SORT_ORDER = "label DESC";
	    public static final String EVENT_ID           = "event_id";
	    public static final String LABEL              = "label";
	    public static final String COUNT    	      = "count";
	}

}
