/*
 * Runs ContactSet's append, query, update and remove in that order against ContactStore, a content
 * provider backed by an in-memory SQLite database and registered under the com.android.contacts
 * authority. The id that append reports is pulled out of the event text and reused by the update
 * and by both removes, so the steps depend on one another. Each step waits with awaitEngine for
 * the ContactSet event and the text it must carry.
 */
package com.calnovia.mfcm;

import static com.calnovia.mfcm.MainScreen.device;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.calnovia.mfcm.activity.TalrifenActivityExt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ContactSet append, query, update and remove as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class ContactSetTest {

	/** The device's contacts store (Robolectric has none): raw_contacts, data and groups in memory. */
	public static class ContactStore extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) gives a database that exists only in memory.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
					+ " contact_id INTEGER, mimetype TEXT, display_name TEXT");
			// Adds columns data1 through data15 to the data table.
			for (int i = 1; i <= 15; i++) data.append(", data").append(i);
			db = SQLiteDatabase.create(null);
			db.execSQL(data + ")");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, deleted INTEGER)");
			db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each raw contact counts as its own contact: contact_id copies raw_contact_id, so a
			// data row of raw contact 5 gets contact_id 5.
			if (values.containsKey("raw_contact_id")) values.put("contact_id", values.getAsLong("raw_contact_id"));
			// db.insert returns -1 when no row is stored, and that -1 then ends the returned URI.
			return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), "_id", values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(uri.getPathSegments().get(0), values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Data rows are deleted first, because the subquery finds the raw contacts through the
			// caller's selection and would match nothing once those rows were gone.
			if ("raw_contacts".equals(uri.getPathSegments().get(0)))
				db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", args);
			return db.delete(uri.getPathSegments().get(0), selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void contactsAreAddedFoundUpdatedAndRemoved() throws Exception {
		TalrifenActivityExt screen = MainScreen.open().get();
		// Registered after the screen opens and before the constructor, so the plugin's first read
		// of the store already finds it.
		Robolectric.setupContentProvider(ContactStore.class, "com.android.contacts");
		device(screen, "contact", "ContactSet", "constructor", "{}");
		MainScreen.grant(screen); // asked at once on the UI thread
		// the plugin reads the store once in the background before the user adds a contact
		for (int i = 0; i < 50; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();

		MainScreen engine = new MainScreen();
		// Two phone numbers, of types 6 and 4; the success event must carry the first one.
		device(screen, "contact", "ContactSet", "append", "{\"contactname\":{\"displayname\":\"Kim Mina\",\"familyname\":\"Kim\","
				+ "\"givenname\":\"Mina\",\"middlename\":\"\",\"prefix\":\"\",\"suffix\":\"\"},"
				+ "\"phonenumbers\":[{\"value\":\"01012345678\",\"type\":\"6\",\"label\":\"\"},"
				+ "{\"value\":\"0212345678\",\"type\":\"4\",\"label\":\"\"}]}");
		String added = engine.awaitEngine("SendDeviceEvent", "\"contact\"", "_onsuccess", "01012345678");
		assertNotNull(added);
		// Matches uniqueid with any number of backslashes before each quote, because the JSON
		// inside the event text is escaped; the captured digits are the id used below.
		Matcher id = Pattern.compile("uniqueid\\\\*\":\\\\*\"(\\d+)").matcher(added);
		assertTrue(added, id.find());

		engine = new MainScreen();
		// Both an nResultCnt of -1 and one of 10 must return the single match.
		device(screen, "contact", "ContactSet", "query", "{\"strQueryInfo\":\"contactname:Kim*\",\"nResultCnt\":\"-1\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"contact\"", "_onsuccess", "Kim Mina", "01012345678"));
		// a limit above the number of matches answers what there is
		engine = new MainScreen();
		device(screen, "contact", "ContactSet", "query", "{\"strQueryInfo\":\"contactname:Kim*\",\"nResultCnt\":\"10\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"contact\"", "_onsuccess", "Kim Mina", "01012345678"));

		engine = new MainScreen();
		// The id from append selects the contact whose two numbers are replaced.
		device(screen, "contact", "ContactSet", "update", "{\"uniqueid\":\"" + id.group(1) + "\","
				+ "\"phonenumbers\":[{\"value\":\"01099998888\",\"type\":\"6\",\"label\":\"\"},"
				+ "{\"value\":\"0298765432\",\"type\":\"4\",\"label\":\"\"}]}");
		// each number of the list updates its own row
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"contact\"", "_onsuccess", "Kim Mina", "01099998888", "0298765432"));

		engine = new MainScreen();
		device(screen, "contact", "ContactSet", "remove", "{\"strUniqueID\":\"" + id.group(1) + "\"}");
		// The removal event still carries the updated number.
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"contact\"", "_onsuccess", "01099998888"));
		// the removed id is unknown now
		engine = new MainScreen();
		device(screen, "contact", "ContactSet", "remove", "{\"strUniqueID\":\"" + id.group(1) + "\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"contact\"", "_onerror", "9001"));
	}
}
