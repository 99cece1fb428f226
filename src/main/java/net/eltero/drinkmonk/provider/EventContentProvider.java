/*
 * Stores events and their labelled, counted items in a local SQLite database and serves them
 * through Android's ContentProvider interface. A UriMatcher sorts each request URI into one of
 * four codes. Every operation switches on that code to pick the table and build a WHERE clause
 * from the IDs in the path. Events are soft-deleted by clearing their active flag, and event
 * queries filter such rows out. Each change notifies the content resolver so cursors registered on
 * an affected URI can refresh.
 */
package net.eltero.drinkmonk.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class EventContentProvider extends ContentProvider {

	private static final int EVENTS   = 1;
	private static final int EVENT_ID = 2;
	private static final int ITEMS    = 3;
	private static final int ITEM_ID  = 4;

	private static final String DATABASE_NAME = "drinkmonk.db";
	private static final int    DATABASE_VERSION = 3;
	private static final String EVENTS_TABLE_NAME = "events";
	private static final String ITEMS_TABLE_NAME = "items";

	/**
	 * Paths map as follows: events to EVENTS, events/5 to EVENT_ID, events/5/items to ITEMS, and
	 * events/5/items/9 to ITEM_ID. The # wildcard matches digits only, so other paths give
	 * NO_MATCH and each operation below throws for them.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(Drinkmonk.AUTHORITY, EVENTS_TABLE_NAME, EVENTS);
		uriMatcher.addURI(Drinkmonk.AUTHORITY, EVENTS_TABLE_NAME + "/#", EVENT_ID);
		uriMatcher.addURI(Drinkmonk.AUTHORITY, EVENTS_TABLE_NAME + "/#/" + ITEMS_TABLE_NAME, ITEMS);
		uriMatcher.addURI(Drinkmonk.AUTHORITY, EVENTS_TABLE_NAME + "/#/" + ITEMS_TABLE_NAME + "/#", ITEM_ID);
	}

	/**
	 * These serve as SQLiteQueryBuilder projection maps, so query returns only these columns. A
	 * requested column outside a map, such as active, is rejected, and a null projection selects
	 * all of them.
	 */
	private static final Map<String, String> eventsProjectionMap;
	private static final Map<String, String> itemsProjectionMap;
	static {
		eventsProjectionMap = new HashMap<String, String>();
		eventsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		eventsProjectionMap.put(Drinkmonk.Events.TITLE, Drinkmonk.Events.TITLE);
		eventsProjectionMap.put(Drinkmonk.Events.EVENT_DATE, Drinkmonk.Events.EVENT_DATE);
		
		itemsProjectionMap = new HashMap<String, String>();
		itemsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		itemsProjectionMap.put(Drinkmonk.Items.LABEL, Drinkmonk.Items.LABEL);
		itemsProjectionMap.put(Drinkmonk.Items.EVENT_ID, Drinkmonk.Items.EVENT_ID);
		itemsProjectionMap.put(Drinkmonk.Items.COUNT, Drinkmonk.Items.COUNT);
	}

	/**
	 * SQLiteOpenHelper runs onCreate when no database file exists and onUpgrade when the stored
	 * version is below DATABASE_VERSION, on the first getReadableDatabase or getWritableDatabase
	 * call.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + EVENTS_TABLE_NAME + " (" +
                       Drinkmonk.Events._ID                + " INTEGER PRIMARY KEY," +
                       Drinkmonk.Events.TITLE              + " TEXT," +
                       Drinkmonk.Events.EVENT_DATE         + " INTEGER," +
                       Drinkmonk.Events.ACTIVE_STATE       + " INTEGER" + 
                       ");");

			db.execSQL("CREATE TABLE " + ITEMS_TABLE_NAME + " (" +
                       Drinkmonk.Items._ID             + " INTEGER PRIMARY KEY," +
                       Drinkmonk.Items.EVENT_ID        + " INTEGER NOT NULL REFERENCES " + EVENTS_TABLE_NAME + " (" + Drinkmonk.Events._ID + ")," +
                       Drinkmonk.Items.LABEL           + " TEXT," +
                       Drinkmonk.Items.COUNT           + " INTEGER" +
                       ");");
			
			// Seeds one event on a fresh install, active like the events that insert makes.
			ContentValues values = new ContentValues();
			values.put(Drinkmonk.Events.TITLE, "Example Event");
			values.put(Drinkmonk.Events.EVENT_DATE, System.currentTimeMillis());
			values.put(Drinkmonk.Events.ACTIVE_STATE, 1);
			db.insert(EVENTS_TABLE_NAME, Drinkmonk.Events.TITLE, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version 2 database lacks the active column. Adding it leaves existing rows NULL,
			// and because NULL != 0 is not true in SQL, query would hide them, so the UPDATE marks
			// them all active. Case 2 then falls into default, which just breaks.
			switch (oldVersion) {
			case 2:
				db.execSQL("ALTER TABLE " + EVENTS_TABLE_NAME +
					       " ADD COLUMN " + Drinkmonk.Events.ACTIVE_STATE + " INTEGER;");
				db.execSQL("UPDATE " + EVENTS_TABLE_NAME + " SET " + Drinkmonk.Events.ACTIVE_STATE + " = 1");
			default:
				break;
			}
		}
	}

	private DatabaseHelper openHelper;

	@Override
	public boolean onCreate() {
	    openHelper = new DatabaseHelper(getContext());
	    return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	    // Both item codes read the items table, scoped to the event in path segment 1. Both event
	    // codes read only active events, sorted newest first unless a sortOrder is given.
	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    switch (uriMatcher.match(uri)) {
		    case ITEMS:
		    case ITEM_ID: {
				qb.setTables(ITEMS_TABLE_NAME);
				qb.setProjectionMap(itemsProjectionMap);
				SQLiteDatabase db = openHelper.getReadableDatabase();
				// For events/7/items/3 the path segments are events, 7, items and 3, so index 1
				// yields event 7 and index 3 yields item 3.
				qb.appendWhere(Drinkmonk.Items.EVENT_ID + "=" + uri.getPathSegments().get(1));
				if (uriMatcher.match(uri) == ITEM_ID) {
					// appendWhere concatenates raw text, and the builder wraps the whole clause in
					// parentheses before ANDing the caller's selection, so the connecting AND must
					// be written here.
					qb.appendWhere(" AND " + Drinkmonk.Items._ID + "=" + uri.getPathSegments().get(3));
				}
				Cursor c = qb.query(db, projection, selection, selectionArgs, null /* groupBy */, null /* having */, sortOrder);
				// The cursor watches this URI and URIs beneath it, so a later notifyChange on
				// either marks its data as changed.
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
		    }
	
		    case EVENT_ID:
		    case EVENTS:
			    qb.setTables(EVENTS_TABLE_NAME);
			    // Soft-deleted events, with active 0, never appear in results, even when asked for
			    // by ID.
			    qb.appendWhere(Drinkmonk.Events.ACTIVE_STATE + " != 0");
				switch (uriMatcher.match(uri)) {
				case EVENT_ID:
					qb.setProjectionMap(eventsProjectionMap);
					qb.appendWhere(" AND " + Drinkmonk.Events._ID + "=" + uri.getPathSegments().get(1));
					break;
				case EVENTS:
					qb.setProjectionMap(eventsProjectionMap);
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
				}

	        	String orderBy;
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = Drinkmonk.Events.DEFAULT_SORT_ORDER;
                else
                    orderBy = sortOrder;

                SQLiteDatabase db = openHelper.getReadableDatabase();

                Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

		    default:
	        	throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	}

	@Override
	public String getType(Uri uri) {
	    switch (uriMatcher.match(uri)) {
		    case EVENTS:
		        return Drinkmonk.Events.CONTENT_TYPE;
		    case EVENT_ID:
		        return Drinkmonk.Events.CONTENT_ITEM_TYPE;
		    case ITEMS:
		    	return Drinkmonk.Items.CONTENT_TYPE;
		    case ITEM_ID:
		    	return Drinkmonk.Items.CONTENT_ITEM_TYPE;
	
		    default:
		        throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
	    // Only EVENTS and ITEMS URIs accept inserts. The returned URI is the request URI with the
	    // new row ID appended, so events/7/items plus row 12 gives events/7/items/12.
	    ContentValues values;
	    int match = uriMatcher.match(uri);
	    if (initialValues != null) {
	        // Copies the caller's values so the defaults added below don't change the caller's
	        // object.
	        values = new ContentValues(initialValues);
	    } else {
	        values = new ContentValues();
	    }

	    SQLiteDatabase db = openHelper.getWritableDatabase();
	    if (match == EVENTS) {
		    // Default the event date to now if it is not given
		    if (values.containsKey(Drinkmonk.Events.EVENT_DATE) == false) {
		        values.put(Drinkmonk.Events.EVENT_DATE, System.currentTimeMillis());
		    }
		    // Every new event starts active, overriding any active value the caller passed.
		    values.put(Drinkmonk.Events.ACTIVE_STATE, 1);

	        long rowId = db.insert(EVENTS_TABLE_NAME, Drinkmonk.Events.TITLE, values);
	        // SQLiteDatabase.insert returns -1 on failure, so a positive row ID is taken as
	        // success.
	        if (rowId > 0) {
	            Uri newUri = ContentUris.withAppendedId(uri, rowId);
	            getContext().getContentResolver().notifyChange(newUri, null);
	            return newUri;
	        } else {
	            throw new SQLException("Failed to insert row into " + uri);
	        }
	    } else if (match == ITEMS) {
			// The owning event defaults to the ID in the path. Inserting only a label at
			// events/7/items stores event_id 7 and, by the next default, count 1.
			if (!values.containsKey(Drinkmonk.Items.EVENT_ID)) {
				values.put(Drinkmonk.Items.EVENT_ID, uri.getPathSegments().get(1));
			}
			if (!values.containsKey(Drinkmonk.Items.COUNT)) {
				values.put(Drinkmonk.Items.COUNT, 1);
			}
			long rowId = db.insert(ITEMS_TABLE_NAME, Drinkmonk.Items.LABEL, values);
			if (rowId > 0) {
				Uri newUri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(newUri, null);
				return newUri;
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
	    } else {
	    	throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
	    // Only single events and single items can be deleted; the collection URIs throw.
	    SQLiteDatabase db = openHelper.getWritableDatabase();
	
	    int count;
	    switch (uriMatcher.match(uri)) {
	        case EVENT_ID:
	        	// Events are only marked inactive, not removed
	        	ContentValues cv = new ContentValues();
	        	// Deleting an event is an UPDATE that sets active to 0, so its items stay and
	        	// count is the number of rows updated. A caller's where is ANDed in parentheses:
	        	// where title='x' on events/5 gives _id=5 AND (title='x').
	        	cv.put(Drinkmonk.Events.ACTIVE_STATE, 0);
	            String eventId = uri.getPathSegments().get(1);
	            count = db.update(EVENTS_TABLE_NAME, cv, Drinkmonk.Events._ID + "=" + eventId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case ITEM_ID:
	        	String itemId = uri.getPathSegments().get(3);
	            count = db.delete(ITEMS_TABLE_NAME, Drinkmonk.Items._ID + "=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        default:
	        	throw new IllegalArgumentException("Unknown URI " + uri);
	    }

	    // Observers are notified even when count is 0.
	    getContext().getContentResolver().notifyChange(uri, null);
	    return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
	    // Each code narrows the update to its rows. EVENTS applies the caller's where alone, so it
	    // also reaches inactive events, and values may set active back to 1, undoing a soft
	    // delete.
	    SQLiteDatabase db = openHelper.getWritableDatabase();
	    int count;
	    switch (uriMatcher.match(uri)) {
	        case EVENTS:
	            count = db.update(EVENTS_TABLE_NAME, values, where, whereArgs);
	            break;
	        case EVENT_ID:
	            String eventId = uri.getPathSegments().get(1);
	            count = db.update(EVENTS_TABLE_NAME, values, Drinkmonk.Events._ID + "=" + eventId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case ITEMS:
	            // ITEMS updates every item of the event in segment 1 that also matches where.
	            eventId = uri.getPathSegments().get(1);
	            count = db.update(ITEMS_TABLE_NAME, values, Drinkmonk.Items.EVENT_ID + "=" + eventId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        	break;
	        case ITEM_ID:
	            String itemId = uri.getPathSegments().get(3);
	            count = db.update(ITEMS_TABLE_NAME, values, Drinkmonk.Items._ID + "=" + itemId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        	break;
	        default:
	            throw new IllegalArgumentException("Unknown URI: " + uri);
	    }
	
	    getContext().getContentResolver().notifyChange(uri, null);
	    return count;
	}
}
