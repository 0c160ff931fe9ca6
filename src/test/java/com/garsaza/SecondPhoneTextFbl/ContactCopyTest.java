/*
 * Fills two PhoneProvider instances, one as the phone's contacts and one as its call log, and
 * opens SpaContactManager or SpaContactLogManager. open() waits, with a bound, for the screen's
 * background load, and rows() flattens the adapter into strings that are easy to compare.
 * pressAndConfirm follows a row's button through its Yes dialog to the screen it starts. setUp
 * sets AUTH_STATUS so the screens open without a password, and installs a fresh SpaTextDB on the
 * app. The tests cover copying and editing, the free contact limit, duplicate and blocked numbers,
 * the caller options, and the old contacts API reading a cursor.
 */
package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * SpaContactManager (phone contacts) and SpaContactLogManager (call log): what they list, what a
 * row's button opens, the contact limit and the unknown/private caller options.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCopyTest {
	Application app;
	SpaTextDB db;
	SharedPreferences settings;
	ContentResolver cr;
	PhoneTestRunner.PhoneProvider contacts, callLog;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("AuthPrefFile", 0);
		settings.edit().putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
		db = new SpaTextDB(app, true);
		((SpaTextApp) app).setSpaTextDB(db);
		// Registering under "com.android.contacts" makes the ContactsContract URIs reach this
		// provider.
		contacts = Robolectric.buildContentProvider(PhoneTestRunner.PhoneProvider.class).create("com.android.contacts").get();
		callLog = Robolectric.buildContentProvider(PhoneTestRunner.PhoneProvider.class).create("call_log").get();
		cr = app.getContentResolver();
	}

	@After
	public void tearDown() {
		contacts.db.close();
		callLog.db.close();
	}

	void store(SpaTextContact contact) {
		SpaTextDBConn conn = db.open(true);
		db.insertContact(contact);
		db.close(conn);
	}

	void phoneContact(String id, String name, String number, int type) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
		v.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		// The phone type is stored as a string.
		v.put(ContactsContract.CommonDataKinds.Phone.TYPE, "" + type);
		cr.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
	}

	void loggedCall(String number, String name, long date) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		v.put(CallLog.Calls.DATE, date);
		cr.insert(CallLog.Calls.CONTENT_URI, v);
	}

	/** Starts the screen and waits (bounded) for its background load to hand the list back. */
	static <T extends ListActivity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
		// Tries up to 100 times at 50 ms, about 5 s in all, idling the main looper each time so
		// the posted adapter can be set.
		for (int i = 0; i < 100 && activity.getListAdapter() == null; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(activity.getListAdapter());
		return activity;
	}

	/** Each row as "# header" or "name number". */
	static List<String> rows(ListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Section headers are not contacts, so they are written with "# " in front of their
			// text.
			rows.add(item instanceof SpaTextContact ? ((SpaTextContact) item).name + " " + ((SpaTextContact) item).phoneID
					: "# " + item);
		}
		return rows;
	}

	static Button rowButton(ListActivity activity, int position) {
		// A null convertView makes the adapter build a fresh row, so the button reflects the state
		// at that moment.
		return (Button) activity.getListAdapter().getView(position, null, activity.getListView()).findViewById(R.id.contactSelBtn);
	}

	/** Presses the row's button, then Yes in the dialog it opens; returns the screen started. */
	Intent pressAndConfirm(ListActivity activity, int position) {
		rowButton(activity, position).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void phoneContactsAreListedToCopyAndStoredOnesToEdit() {
		phoneContact("1", "Bob", "5552220002", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
		// Ann's mobile and work numbers differ only in format; the test expects one "Ann
		// 555-111-0001" row, with the trailing space trimmed from the name.
		phoneContact("2", "Ann ", "555-111-0001", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		phoneContact("3", "Ann Work", "(555) 111-0001", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		SpaTextContact cal = new SpaTextContact("5553330003");
		cal.name = "Cal";
		store(cal);

		SpaContactManager screen = open(SpaContactManager.class);
		// Stored contacts come first under their own header; phone contacts to copy follow, Ann
		// before Bob.
		assertEquals(Arrays.asList("# Hidden Contacts", "Cal 5553330003", "# Copy Phone Contacts", "Ann 555-111-0001",
				"Bob 5552220002"), rows(screen));

		// Row 3 is Ann; copying passes her name as pContact and her number as pID.
		Intent copy = pressAndConfirm(screen, 3);
		assertEquals(SpaTextSMSSetup.class.getName(), copy.getComponent().getClassName());
		assertEquals("Ann", copy.getStringExtra("pContact"));
		assertEquals("555-111-0001", copy.getStringExtra("pID"));

		// Row 1 is the stored contact Cal; editing passes only pID.
		Intent edit = pressAndConfirm(screen, 1);
		assertEquals(SpaTextSMSSetup.class.getName(), edit.getComponent().getClassName());
		assertEquals("5553330003", edit.getStringExtra("pID"));
		assertFalse(edit.hasExtra("pContact"));
	}

	@Test
	public void atTheFreeLimitNothingMoreIsAddedAndStoredNumbersAreNotCopiedAgain() {
		phoneContact("1", "Ann", "5551110001", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		phoneContact("2", "Bob", "5552220002", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
		SpaTextContact ann = new SpaTextContact("555-111-0001");
		ann.setBlocked(true);
		store(ann);
		// Adds freeVersionContacts − 1 contacts, which with Ann makes exactly the free limit.
		for (int i = 2; i <= SpaTextConsts.freeVersionContacts; i++) {
			store(new SpaTextContact("555000000" + i));
		}

		SpaContactManager screen = open(SpaContactManager.class);
		int annRow = rows(screen).indexOf("Ann 5551110001");
		Button annCopy = rowButton(screen, annRow);
		// Ann's phone number matches her stored, differently formatted one, so her row says
		// Blocked and cannot be pressed.
		assertEquals("Blocked", annCopy.getText().toString());
		assertFalse(annCopy.isEnabled());
		// Bob's row is disabled too, because the limit has been reached.
		assertFalse(rowButton(screen, annRow + 1).isEnabled());

		Button add = (Button) screen.findViewById(R.building_list.addContactBtn);
		assertEquals("Contact limit reached (" + SpaTextConsts.freeVersionContacts + ")", add.getText().toString());
		add.performClick();
		assertEquals("No more contacts can be added.", ShadowToast.getTextOfLatestToast());
		// At the limit the add button only shows a toast and starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void callLogNumbersAreListedToAddAndCallerOptionsStored() {
		// The rows are Dan, an unnamed number, Dan's number in another format, and a row with no
		// number.
		loggedCall("5554440004", "Dan", 3000);
		loggedCall("5555550005", null, 1000);
		loggedCall("555-444-0004", null, 2000);
		loggedCall(null, null, 4000);

		SpaContactLogManager screen = open(SpaContactLogManager.class);
		// With no stored contact, a placeholder row fills the hidden section; the test expects
		// Dan's duplicate and the row with no number to be left out.
		assertEquals(Arrays.asList("# Hidden Contacts", "Add or copy a contact ", "# Copy From Call Logs",
				"Dan 5554440004", " 5555550005"), rows(screen));
		Intent add = pressAndConfirm(screen, 3);
		assertEquals(SpaTextSMSSetup.class.getName(), add.getComponent().getClassName());
		assertEquals("Dan", add.getStringExtra("pContact"));
		assertEquals("5554440004", add.getStringExtra("pID"));

		screen.findViewById(R.id.callLogBlockUnknownBtn).performClick();
		((CheckBox) screen.findViewById(R.id.callLogUnknownCallBlockCheckBox)).performClick();
		CheckBox privateNoVM = (CheckBox) screen.findViewById(R.id.callLogPrivateCallBlockVMCheckBox);
		// Checking private no-voicemail stores both private flags and ticks the private block box
		// as well.
		privateNoVM.performClick();
		assertTrue(settings.getBoolean(SpaTextConsts.blockUnknownCalls, false));
		assertFalse(settings.getBoolean(SpaTextConsts.blockUnknownCallsNoVM, false));
		assertTrue(settings.getBoolean(SpaTextConsts.blockPrivateCalls, false));
		assertTrue(settings.getBoolean(SpaTextConsts.blockPrivateCallsNoVM, false));
		assertTrue(((CheckBox) screen.findViewById(R.id.callLogPrivateCallBlockCheckBox)).isChecked());
	}

	@Test
	public void anEmptyOrUnreadableCallLogStillShowsTheScreen() {
		SpaContactLogManager screen = open(SpaContactLogManager.class);
		assertEquals(Arrays.asList("# Hidden Contacts", "Add or copy a contact ", "# Copy From Call Logs"), rows(screen));
		assertEquals("Add Contact", ((Button) screen.findViewById(R.id.callLogAddContactBtn)).getText().toString());

		// Dropping the table makes the screen's query fail; the screen must still show the same
		// rows as an empty log.
		callLog.db.execSQL("DROP TABLE calls");
		assertEquals(rows(screen), rows(open(SpaContactLogManager.class)));
	}

	@Test
	public void aCallLogNumberCanBeAddedAgainOnceItsLastStoredContactIsRemoved() {
		loggedCall("5554440004", "Dan", 3000);
		SpaTextContact dan = new SpaTextContact("5554440004");
		dan.name = "Dan";
		dan.setBlocked(true);
		store(dan);
		SpaContactLogManager screen = open(SpaContactLogManager.class);
		// Dan is stored and blocked, so his call-log row at 3 is disabled.
		assertEquals("Blocked", rowButton(screen, 3).getText().toString());
		assertFalse(rowButton(screen, 3).isEnabled());

		Intent edit = pressAndConfirm(screen, 1);
		db.deletePhoneID("5554440004"); // what the setup screen's remove does
		// The result mimics the setup screen returning after the removal; the list reloads with
		// the placeholder back and Dan's row enabled.
		shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList("# Hidden Contacts", "Add or copy a contact ", "# Copy From Call Logs", "Dan 5554440004"),
				rows(screen));
		assertTrue(rowButton(screen, 3).isEnabled());
	}

	@Test
	public void anOldStyleContactWithoutANameIsStillListed() {
		MatrixCursor phones = new MatrixCursor(new SpaContactOldAPI(app).projectionPhones);
		// An old-style phone row with a null name.
		phones.addRow(new Object[] { 1, null, "5556660006", "6000666555", Contacts.Phones.TYPE_MOBILE, null });
		SpaTextContact[] listed = new SpaContactOldAPI(app).getContactData(phones);
		assertEquals(1, listed.length);
		// A null name becomes "", the mobile type becomes the label "Mobile", and getContactData
		// closes the cursor.
		assertEquals("", listed[0].name);
		assertEquals("Mobile", listed[0].type);
		assertTrue(phones.isClosed());
	}

	@Test
	public void noVoicemailGoesWithBlockingAndTheOptionsOpenAsStored() {
		loggedCall("5554440004", "Dan", 3000);
		settings.edit().putBoolean(SpaTextConsts.blockUnknownCalls, true).putBoolean(SpaTextConsts.blockUnknownCallsNoVM, true)
				.commit();

		SpaContactLogManager screen = open(SpaContactLogManager.class);
		View optionsBtn = screen.findViewById(R.id.callLogBlockUnknownBtn);
		optionsBtn.performClick();
		CheckBox unknown = (CheckBox) screen.findViewById(R.id.callLogUnknownCallBlockCheckBox);
		CheckBox unknownNoVM = (CheckBox) screen.findViewById(R.id.callLogUnknownCallBlockVMCheckBox);
		// The boxes open as stored: both unknown options checked and private blocking unchecked.
		assertTrue(unknown.isChecked() && unknownNoVM.isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.callLogPrivateCallBlockCheckBox)).isChecked());

		unknown.performClick();
		// Unchecking unknown blocking also unchecks no-voicemail and clears both preferences.
		assertFalse(unknownNoVM.isChecked());
		assertFalse(settings.getBoolean(SpaTextConsts.blockUnknownCalls, true));
		assertFalse(settings.getBoolean(SpaTextConsts.blockUnknownCallsNoVM, true));

		ViewGroup options = (ViewGroup) screen.findViewById(R.id.callLogPrivateBlockLayout);
		// The options button toggles the options group between GONE and VISIBLE, and the private
		// layout holds two children.
		optionsBtn.performClick();
		assertEquals(View.GONE, ((View) unknown.getParent()).getVisibility());
		optionsBtn.performClick();
		assertEquals(View.VISIBLE, ((View) unknown.getParent()).getVisibility());
		assertEquals(2, options.getChildCount());
	}
}
