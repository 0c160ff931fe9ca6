/*
 * Robolectric tests of the fake contact feature. setUp stores one fake contact, Ann, first and one
 * ordinary contact second, and marks the app as logged in. Each test opens the contact list and
 * long-holds a row, using longHoldOptions to read the option dialog that appears. The first test
 * follows the fake-messages option into SpaTextListFake and checks what its send and receive
 * buttons store. The second checks that the delete-all option removes the fake contact and its
 * messages. The @After method ends the contact list each test kept open.
 */
package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A fake contact's long hold opens the fake message screen, which stores sent and received messages.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeMessagesTest {
	Application app;
	SpaTextDB db;
	ActivityController<SpaTextContactList> contactList;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The fake screen keeps its contact in a static field, so it is cleared before each test.
		SpaTextListFake.contact = null;
		app.getSharedPreferences("AuthPrefFile", 0).edit().putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
		// no scan for other SMS apps when the contact list opens
		app.getSharedPreferences("ScanFile", 0).edit().putBoolean("need_scan", true).commit();
		db = new SpaTextDB(app, true);
		// Inserts go through an opened connection, which is closed once the two contacts are
		// stored.
		SpaTextDBConn conn = db.open(true);
		// Inserted first, so the fake contact is at position 0 of the list and the ordinary one at
		// position 1.
		SpaTextContact fake = new SpaTextContact("5551234567");
		fake.name = "Ann";
		fake.setFake(true);
		db.insertContact(fake);
		db.insertContact(new SpaTextContact("5559876543"));
		db.close(conn);
	}

	/** Ends the contact list so its database listener and ad thread do not outlive the test. */
	@After
	public void closeContactList() {
		// Null when a test fails before building the list, so there is then nothing to end.
		if (contactList != null) contactList.pause().stop().destroy();
	}

	List<CharSequence> longHoldOptions(ListView list, int position) {
		// Calls the listener directly with no view, then returns the items of the dialog it just
		// showed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	@Test
	public void fakeContactsLongHoldOpensFakeMessagesThatAreStoredAsSentAndReceived() {
		// The intent carries the logged-in flag the contact list expects from the login screens.
		contactList = Robolectric.buildActivity(SpaTextContactList.class,
				new Intent(app, SpaTextContactList.class).putExtra(SpaTextConsts.AUTH_STATUS, true)).setup();
		SpaTextContactList contacts = contactList.get();
		ListView list = contacts.getListView();
		// an ordinary contact keeps the call option
		assertTrue(longHoldOptions(list, 1).contains(app.getString(R.string.smsContactLongHoldCall)));
		List<CharSequence> fakeOptions = longHoldOptions(list, 0);
		// Looked up by text, so the test does not depend on where the option sits in the list.
		int fakeMsgs = fakeOptions.indexOf(app.getString(R.string.smsContactLongHoldFakeMsgs));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(fakeMsgs);
		Intent open = shadowOf(contacts).getNextStartedActivity();
		assertEquals(SpaTextListFake.class.getName(), open.getComponent().getClassName());

		// The fake screen is built from the very intent the contact list started, so it receives
		// the same extras.
		SpaTextListFake fake = Robolectric.buildActivity(SpaTextListFake.class, open).setup().get();
		EditText text = (EditText) fake.findViewById(R.id.smsFakeNewMsgEditTxt);
		Button receive = (Button) fake.findViewById(R.id.smsFakeReceiveBtn);
		// The receive button's label ends with the contact's name.
		assertEquals(app.getString(R.string.smsFakeTextFakeReceive) + "Ann", receive.getText().toString());
		text.setText("I sent this");
		fake.findViewById(R.id.smsFakeSendBtn).performClick();
		text.setText("I got this");
		receive.performClick();
		// Each button clears the text field after storing its message.
		assertEquals("", text.getText().toString());

		SpaTextDBConn conn = db.open(false);
		// Messages come back in the order they were stored: the sent one first, then the received
		// one.
		SpaTextMsg[] thread = db.getContactMessages("5551234567", false, true);
		db.close(conn);
		assertEquals(2, thread.length);
		assertEquals("I sent this", thread[0].msgTxt);
		assertTrue(thread[0].isSentMsg());
		assertFalse(thread[0].isReceivedMsg());
		assertEquals("I got this", thread[1].msgTxt);
		assertTrue(thread[1].isReceivedMsg());
		assertFalse(thread[1].isSentMsg());
	}

	@Test
	public void fakeContactsDeleteAllOptionDeletesItWithItsMessages() {
		SpaTextDBConn conn = db.open(true);
		// The message is stored before the list opens, so the delete must remove existing data.
		db.insertTxtEntry(new SpaTextMsg("5551234567", "fake", "X", SpaTextMsg.RECEIVED_FLG, new Date()));
		db.close(conn);
		contactList = Robolectric.buildActivity(SpaTextContactList.class,
				new Intent(app, SpaTextContactList.class).putExtra(SpaTextConsts.AUTH_STATUS, true)).setup();
		List<CharSequence> fakeOptions = longHoldOptions(contactList.get().getListView(), 0);
		// Picks delete-all by its text, then confirms.
		Fixture.pick(fakeOptions.indexOf(app.getString(R.string.smsContactLongHoldDeleteAll)));
		Fixture.press(DialogInterface.BUTTON_POSITIVE);

		assertFalse(db.getContact("5551234567").exists);
		assertEquals(0, db.execMsgCount("5551234567"));
	}
}
