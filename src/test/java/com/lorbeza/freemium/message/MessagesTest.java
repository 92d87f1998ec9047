/*
 * Checks MessageManager's email and SMS composers and AddressBookManager's contact loading on a
 * Robolectric GameActivity. The composer checks install activities with matching intent filters
 * into the shadow package manager, then read the intents the activity started. The address book
 * checks read from a ContentProvider registered under the contacts authority. Its latches let one
 * test pause a background load midway.
 */
package com.lorbeza.freemium.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorbeza.gameengine.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Email and SMS composers and the address book; the package manager's shadow and a contacts
 * provider of the test's own stand for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Rows as a contacts provider gives them, sorted by contact id, each column answered by its
	 * name: contact_id, display_name, data1 (number or address), data4 (the address's label),
	 * data15 (photo).
	 */
	public static class Contacts extends ContentProvider {
		/**
		 * Positions here index each row passed to add, so rows must list their values in this
		 * order.
		 */
		private static final List<String> COLUMNS = List.of("contact_id", "display_name", "data1", "data4", "data15");
		/** When set, a load waits on its way to the third row until the test lets it go on. */
		static CountDownLatch s_atThirdRow, s_goOn;

		/**
		 * Builds a row in the order of the caller's projection by looking up each requested
		 * column; a column not in COLUMNS gives index -1 and the lookup fails.
		 */
		private static void add(MatrixCursor cursor, String[] projection, Object... row) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row[COLUMNS.indexOf(projection[i])];
			}
			cursor.addRow(values);
		}

		@Override public boolean onCreate() { return true; }
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Read once per query, so the latch a cursor waits on is the one set when that cursor
			// was created.
			final CountDownLatch goOn = s_goOn;
			MatrixCursor cursor = new MatrixCursor(projection) {
				@Override
				public boolean onMove(int oldPosition, int newPosition) {
					// Position 2 is the third row: the cursor signals the test and blocks until
					// goOn is released, leaving the reader partway through the rows.
					if (newPosition == 2 && goOn != null) {
						s_atThirdRow.countDown();
						try {
							goOn.await();
						} catch (InterruptedException e) {
						}
					}
					return true;
				}
			};
			// Ann has an empty and a real number, Bob two numbers, Cy only an empty one. The test
			// expects two records, with Cy dropped and each phone being the first non-empty number
			// (555, 777).
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				add(cursor, projection, 5, "Ann", "", null, null);
				add(cursor, projection, 5, "Ann", "555", null, null);
				add(cursor, projection, 7, "Bob", "777", null, null);
				add(cursor, projection, 7, "Bob", "778", null, null);
				add(cursor, projection, 9, "Cy", "", null, null);
			} else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
				add(cursor, projection, 7, "Bob", "bob@127.0.0.1", "Work inbox", null);
			} else if (uri.getPath().equals("/contacts/5/photo")) {
				add(cursor, projection, 5, null, null, null, new byte[] { 1, 2, 3 });
			}
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	private GameActivity m_activity;
	private ShadowActivity m_screens;

	@Before
	public void start() {
		m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		m_screens = shadowOf(m_activity);
		// Routes ContactsContract queries to Contacts for every test.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Registers a component with a filter for the action and an optional MIME type or scheme, so
	 * that intent resolution finds it.
	 */
	private void install(String name, String action, String type, String scheme) throws Exception {
		ShadowPackageManager packages = shadowOf(m_activity.getPackageManager());
		ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		packages.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		if (type != null) filter.addDataType(type);
		if (scheme != null) filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void composersStartWhenTheDeviceCan() throws Exception {
		MessageManager none = new MessageManager(m_activity);
		// With nothing installed, every capability check is false and the show calls start no
		// activity.
		assertFalse(none.isEmailCapable(false) || none.isEmailCapable(true) || none.isSmsCapable());
		none.showEmailComposer(new String[] { "a@127.0.0.1" }, "s", "b", false);
		none.showSMSComposer(new String[] { "1" }, "b");
		assertNull(m_screens.getNextStartedActivity());

		install("mail", Intent.ACTION_SEND, "text/plain", null);
		install("sms", Intent.ACTION_SENDTO, null, "smsto");
		MessageManager plain = new MessageManager(m_activity);
		assertTrue(plain.isEmailCapable(false) && plain.isSmsCapable());
		// Only a text/plain sender is installed, so HTML email is not supported and the HTML
		// composer call that follows starts nothing.
		assertFalse(plain.isEmailCapable(true));
		plain.showEmailComposer(new String[] { "a@127.0.0.1" }, "s", "<b>hi</b>", true);
		assertNull(m_screens.getNextStartedActivity());
		plain.showEmailComposer(new String[] { "a@127.0.0.1", "b@127.0.0.1" }, "Score", "I won", false);
		Intent mail = m_screens.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertArrayEquals(new String[] { "a@127.0.0.1", "b@127.0.0.1" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I won", mail.getStringExtra(Intent.EXTRA_TEXT));

		plain.showSMSComposer(new String[] { "1", "2" }, "Join me");
		Intent sms = m_screens.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// Recipients are joined with ';' into the smsto uri here, and with ',' once the
		// manufacturer is Samsung.
		assertEquals(Uri.parse("smsto:1;2"), sms.getData());
		assertEquals("Join me", sms.getStringExtra("sms_body"));

		install("html", Intent.ACTION_SEND, "text/html", null);
		ShadowBuild.setManufacturer("Samsung");
		MessageManager samsung = new MessageManager(m_activity);
		samsung.showEmailComposer(new String[] { "a@127.0.0.1" }, "s", "<b>hi</b>", true);
		mail = m_screens.getNextStartedActivity();
		// After a text/html sender is installed and the manufacturer is set to Samsung, the HTML
		// mail goes out as text/html and its text extra has the tags stripped.
		assertEquals("text/html", mail.getType());
		assertEquals("hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		samsung.showSMSComposer(new String[] { "1", "2" }, "x");
		assertEquals(Uri.parse("smsto:1,2"), m_screens.getNextStartedActivity().getData());
	}

	@Test
	public void addressBookLoadsOneRowPerContact() throws Exception {
		shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		AddressBookManager book = new AddressBookManager(m_activity);
		book.setupForSMS(false);
		assertEquals(2, book.getRecordCount());
		assertEquals("Ann", book.getName(0));
		assertEquals(7, book.getRecordID(1));
		assertEquals("555", book.getPhoneForRecord(5));
		assertEquals("777", book.getPhoneForRecord(7));
		// Contact 9 has no record, so asking for its phone gives an empty string; Bob has no
		// photo, which gives null.
		assertEquals("", book.getPhoneForRecord(9));
		assertArrayEquals(new byte[] { 1, 2, 3 }, book.getImageDataForRecordId(5));
		assertNull(book.getImageDataForRecordId(7));

		// Email setup replaces the list: only Bob has an address.
		book.setupForEmail(false);
		assertEquals(1, book.getRecordCount());
		assertEquals("Bob", book.getName(0));
		assertEquals("bob@127.0.0.1", book.getEmailForRecord(7));
		assertEquals("", book.getEmailForRecord(5));

		Contacts.s_atThirdRow = new CountDownLatch(1);
		Contacts.s_goOn = new CountDownLatch(1);
		// A true argument is expected to load on another thread; otherwise the blocking cursor
		// would stall this thread before the wait below.
		book.setupForSMS(true);
		assertTrue(Contacts.s_atThirdRow.await(5, TimeUnit.SECONDS));
		// Ann is read by now, yet readers see an empty list until the load ends.
		assertEquals(0, book.getRecordCount());
		Contacts.s_goOn.countDown();
		// Polls for up to 200 × 10 ms, two seconds, for the load to publish both records.
		for (int i = 0; i < 200 && book.getRecordCount() != 2; i++) {
			Thread.sleep(10);
		}
		assertEquals("777", book.getPhoneForRecord(7));
	}

	@Test
	public void addressBookWithoutPermissionLoadsNothing() {
		// Without READ_CONTACTS, neither setup nor refresh loads any record.
		shadowOf(m_activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
		AddressBookManager book = new AddressBookManager(m_activity);
		book.setupForSMS(false);
		book.refreshAddressBook(false);
		assertEquals(0, book.getRecordCount());
	}
}
