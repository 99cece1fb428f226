/*
 * Tests the event and item provider only through the application's ContentResolver, the way the
 * app reaches it. Events are inserted at Drinkmonk.Events.CONTENT_URI and items under an event's
 * URI plus "/items". A helper then reads one column back as strings. The counts and lists assume
 * each test starts from a database holding only the seeded "Example Event" plus the rows that test
 * inserts.
 */
package net.eltero.drinkmonk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the provider that the manifest registers through the application's ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class EventContentProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * Takes alternating key/value arguments and stores every value as a String through
	 * String.valueOf. For example, values(TITLE, "Party", EVENT_DATE, 1000) gives "Party" and
	 * "1000". An odd number of arguments throws ArrayIndexOutOfBoundsException. Calling it with
	 * none gives empty values.
	 */
	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return values;
	}

	private Uri event(String title, long date) {
		return resolver.insert(Drinkmonk.Events.CONTENT_URI, values(Drinkmonk.Events.TITLE, title, Drinkmonk.Events.EVENT_DATE, date));
	}

	/**
	 * The values carry no event id, so the provider must take it from the event URI's path;
	 * addsItemWithEventIdAndCountDefaults checks this.
	 */
	private Uri item(Uri event, String label) {
		return resolver.insert(Uri.withAppendedPath(event, "items"), values(Drinkmonk.Items.LABEL, label));
	}

	/**
	 * Projects the single column and collects getString(0) for each row in cursor order. The list
	 * is empty when nothing matches. The cursor is closed by try-with-resources.
	 */
	private List<String> column(Uri uri, String column, String selection, String[] args, String sortOrder) {
		List<String> found = new ArrayList<String>();
		try (Cursor c = resolver.query(uri, new String[] { column }, selection, args, sortOrder)) {
			while (c.moveToNext())
				found.add(c.getString(0));
		}
		return found;
	}

	private List<String> column(Uri uri, String column) {
		return column(uri, column, null, null, null);
	}

	@Test
	public void insertedEventGetsDateIsActiveAndNotifies() {
		final List<Uri> changed = new ArrayList<Uri>();
		// notifyForDescendants is true, so a change on the new row's URI is caught too. Checking
		// the list right after insert relies on the notification being delivered synchronously.
		resolver.registerContentObserver(Drinkmonk.Events.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changed.add(uri);
			}
		});
		long before = System.currentTimeMillis();
		// ACTIVE_STATE 0 is passed on purpose. Querying an inactive row's URI returns nothing (see
		// deletedEventIsHiddenButKept), so reading the title back shows the insert kept the row
		// active anyway. No EVENT_DATE is given, so the provider must fill in a time between
		// before and the check.
		Uri uri = resolver.insert(Drinkmonk.Events.CONTENT_URI, values(Drinkmonk.Events.TITLE, "Party", Drinkmonk.Events.ACTIVE_STATE, 0));

		assertTrue(uri.toString(), uri.toString().matches(Drinkmonk.Events.CONTENT_URI + "/\\d+"));
		assertEquals(Arrays.asList(uri), changed);
		assertEquals(Arrays.asList("Party"), column(uri, Drinkmonk.Events.TITLE));
		long date = Long.parseLong(column(uri, Drinkmonk.Events.EVENT_DATE).get(0));
		assertTrue(date >= before && date <= System.currentTimeMillis());
	}

	@Test
	public void listsEventsNewestFirstWithSeedAndHonoursCaller() {
		event("Old", 1000);
		Uri newer = event("New", 2000);
		Uri events = Drinkmonk.Events.CONTENT_URI;

		// By default the seeded event comes first, ahead of "New" at 2000, so its date is later
		// than both inserts. A caller's sort order and selection replace the defaults.
		assertEquals(Arrays.asList("Example Event", "New", "Old"), column(events, Drinkmonk.Events.TITLE));
		assertEquals(Arrays.asList("Old", "New", "Example Event"), column(events, Drinkmonk.Events.TITLE, null, null, "eventdate ASC"));
		assertEquals(Arrays.asList("Old"), column(events, Drinkmonk.Events.TITLE, "title = ?", new String[] { "Old" }, null));
		assertEquals(Arrays.asList("New"), column(newer, Drinkmonk.Events.TITLE));
	}

	@Test
	public void updatesOneEventWithWhereOrEveryEvent() {
		Uri party = event("Party", 1000);
		ContentValues renamed = values(Drinkmonk.Events.TITLE, "Renamed");

		// On a row URI the caller's selection is combined with the id, so a non-matching title
		// updates 0 rows.
		assertEquals(0, resolver.update(party, renamed, "title = ?", new String[] { "Other" }));
		assertEquals(1, resolver.update(party, renamed, "title = ?", new String[] { "Party" }));
		assertEquals(Arrays.asList("Renamed"), column(party, Drinkmonk.Events.TITLE));
		// A null selection on the collection URI touches every event: the seed plus Party makes 2.
		assertEquals(2, resolver.update(Drinkmonk.Events.CONTENT_URI, values(Drinkmonk.Events.TITLE, "All"), null, null));
		assertEquals(Arrays.asList("All", "All"), column(Drinkmonk.Events.CONTENT_URI, Drinkmonk.Events.TITLE));
	}

	@Test
	public void deletedEventIsHiddenButKept() {
		Uri party = event("Party", 1000);

		// Delete reports 1 row, yet the row survives: it disappears from both the list and its own
		// URI.
		assertEquals(1, resolver.delete(party, null, null));
		assertEquals(Arrays.asList("Example Event"), column(Drinkmonk.Events.CONTENT_URI, Drinkmonk.Events.TITLE));
		assertEquals(Arrays.asList(), column(party, Drinkmonk.Events.TITLE));
		// Opens the database file directly, read-only, bypassing the provider, to prove the row
		// still exists with active set to 0.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("drinkmonk.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor c = db.rawQuery("SELECT active FROM events WHERE _id = ?", new String[] { party.getLastPathSegment() })) {
			assertTrue(c.moveToFirst());
			assertEquals(0, c.getInt(0));
		}
	}

	@Test
	public void addsItemWithEventIdAndCountDefaults() {
		Uri party = event("Party", 1000);
		Uri beer = item(party, "Beer");

		assertTrue(beer.toString(), beer.toString().matches(party + "/items/\\d+"));
		assertEquals(Arrays.asList(party.getLastPathSegment()), column(beer, Drinkmonk.Items.EVENT_ID));
		// COUNT was not supplied, so "1" is the provider's default.
		assertEquals(Arrays.asList("1"), column(beer, Drinkmonk.Items.COUNT));
	}

	@Test
	public void listsOnlyTheEventsItems() {
		Uri party = event("Party", 1000);
		Uri other = event("Other", 2000);
		item(party, "Beer");
		Uri wine = item(party, "Wine");
		Uri cider = item(other, "Cider");

		// With Items.DEFAULT_SORT_ORDER the later insert, Wine, comes before Beer. Cider is absent
		// because it belongs to Other.
		assertEquals(Arrays.asList("Wine", "Beer"), column(Uri.withAppendedPath(party, "items"), Drinkmonk.Items.LABEL, null, null, Drinkmonk.Items.DEFAULT_SORT_ORDER));
		assertEquals(Arrays.asList("Wine"), column(wine, Drinkmonk.Items.LABEL));
		// Cider's real item id placed under Party's URI matches nothing, because both the event id
		// and the item id must match.
		Uri ciderUnderParty = Uri.withAppendedPath(party, "items/" + cider.getLastPathSegment());
		assertEquals(Arrays.asList(), column(ciderUnderParty, Drinkmonk.Items.LABEL));
	}

	@Test
	public void updatesTheEventsItemsOrOne() {
		Uri party = event("Party", 1000);
		Uri beer = item(party, "Beer");
		item(party, "Wine");
		Uri cider = item(event("Other", 2000), "Cider");

		// An update on Party's items collection changes exactly its two items. Cider, under Other,
		// keeps the default count 1.
		assertEquals(2, resolver.update(Uri.withAppendedPath(party, "items"), values(Drinkmonk.Items.COUNT, 5), null, null));
		assertEquals(Arrays.asList("5", "5"), column(Uri.withAppendedPath(party, "items"), Drinkmonk.Items.COUNT));
		assertEquals(Arrays.asList("1"), column(cider, Drinkmonk.Items.COUNT));
		assertEquals(1, resolver.update(beer, values(Drinkmonk.Items.LABEL, "Lager"), null, null));
		assertEquals(Arrays.asList("Lager"), column(beer, Drinkmonk.Items.LABEL));
	}

	@Test
	public void deletesOneItem() {
		Uri party = event("Party", 1000);
		Uri beer = item(party, "Beer");
		item(party, "Wine");

		assertEquals(1, resolver.delete(beer, null, null));
		assertEquals(Arrays.asList("Wine"), column(Uri.withAppendedPath(party, "items"), Drinkmonk.Items.LABEL));
	}

	@Test
	public void givesMimeTypes() {
		// Ids 1 and 2 need not exist, because getType is decided by the URI's shape alone.
		Uri items = Uri.withAppendedPath(Drinkmonk.Events.CONTENT_URI, "1/items");
		assertEquals(Drinkmonk.Events.CONTENT_TYPE, resolver.getType(Drinkmonk.Events.CONTENT_URI));
		assertEquals(Drinkmonk.Events.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(Drinkmonk.Events.CONTENT_URI, 1)));
		assertEquals(Drinkmonk.Items.CONTENT_TYPE, resolver.getType(items));
		assertEquals(Drinkmonk.Items.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(items, 2)));
	}

	@Test
	public void refusesUnknownUrisAndDeletingAllEvents() {
		// "/drinks" matches no known pattern, so every operation throws IllegalArgumentException.
		Uri unknown = Uri.parse("content://" + Drinkmonk.AUTHORITY + "/drinks");
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values()));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, values(Drinkmonk.Events.TITLE, "x"), null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
		// Deleting the whole events collection is refused as well, so events can only be deleted
		// one at a time.
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(Drinkmonk.Events.CONTENT_URI, null, null));
	}

	@Test
	public void upgradesVersionTwoDatabaseKeepingItsEvents() {
		// Builds an old-schema file by hand before the provider opens the database in this test.
		// The directory may not exist yet, hence mkdirs.
		File path = context.getDatabasePath("drinkmonk.db");
		path.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, eventdate INTEGER)");
			db.execSQL("INSERT INTO events (title, eventdate) VALUES (?, ?)", new Object[] { "Old party", 1000 });
			// The stored version 2 makes the provider treat this as an older database to upgrade
			// rather than create, so no seed row is added.
			db.setVersion(2);
		}

		// The old row has no active column, yet it is listed. Deleting id 1 then hides it, which
		// shows the upgrade kept the row and gave it an active state.
		assertEquals(Arrays.asList("Old party"), column(Drinkmonk.Events.CONTENT_URI, Drinkmonk.Events.TITLE));
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(Drinkmonk.Events.CONTENT_URI, 1), null, null));
		assertEquals(Arrays.asList(), column(Drinkmonk.Events.CONTENT_URI, Drinkmonk.Events.TITLE));
	}
}
