/*
 * Runs the database layer on its own against a real SQLite database, with no screens involved.
 * Each test inserts messages built by the msg helper, varying their flag bits and times. It then
 * checks query order, draft handling, the new-item counts, thread deletion, phone-number matching
 * and listener callbacks. The listeners are removed and the connection closed after every test so
 * that no state carries over.
 */
package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the data layer that the screens rest on, against the real SQLite database.
 */
@RunWith(RobolectricTestRunner.class)
public class SpaTextDBTest {
	SpaTextDB db;
	SpaTextDBConn conn;

	@Before
	public void openDB() {
		db = new SpaTextDB(RuntimeEnvironment.getApplication(), true);
		conn = db.open(true);
	}

	@After
	public void closeDB() {
		db.removeCheckMessageListener();
		db.removeContactListListener();
		db.close(conn);
	}

	/**
	 * The time is passed in milliseconds, so small numbers such as 1 or 2000 are enough to order
	 * the messages.
	 */
	static SpaTextMsg msg(String pID, String text, int flags, long time) {
		return new SpaTextMsg(pID, text, "X", flags, new Date(time));
	}

	static String[] texts(SpaTextMsg[] msgs) {
		String[] texts = new String[msgs.length];
		for (int i = 0; i < msgs.length; i++) texts[i] = msgs[i].msgTxt;
		return texts;
	}

	@Test
	public void threadComesBackInTheAskedOrderWithDraftsApart() {
		db.insertTxtEntry(msg("5551234567", "second", SpaTextMsg.RECEIVED_FLG, 2000));
		db.insertTxtEntry(msg("5551234567", "first", SpaTextMsg.SENDER_FLG, 1000));
		db.insertTxtEntry(msg("5551234567", "draft", SpaTextMsg.DRAFT_MSG_FLG, 3000));
		db.insertTxtEntry(msg("5559999999", "other", 0, 1500));

		// A third argument of true returns oldest first and false returns newest first; neither
		// result includes the draft or the other contact's message.
		assertArrayEquals(new String[] { "first", "second" }, texts(db.getContactMessages("5551234567", false, true)));
		assertArrayEquals(new String[] { "second", "first" }, texts(db.getContactMessages("5551234567", false, false)));
		assertTrue(db.containsDraft("5551234567"));
		assertEquals("draft", db.execTxtDraftQuerySQL("5551234567").msgTxt);
		// The count is 2 because the draft is not counted as a message.
		assertEquals(2, db.execMsgCount("5551234567"));
	}

	@Test
	public void newCountsKeepMessagesCallsAndErrorsApart() {
		String pID = "5551234567";
		db.insertTxtEntry(msg(pID, "new 1", SpaTextMsg.NEW_MSG_FLG | SpaTextMsg.RECEIVED_FLG, 1));
		db.insertTxtEntry(msg(pID, "new 2", SpaTextMsg.NEW_MSG_FLG | SpaTextMsg.RECEIVED_FLG, 2));
		db.insertTxtEntry(msg(pID, "read", SpaTextMsg.RECEIVED_FLG, 3));
		db.insertTxtEntry(msg(pID, "missed", SpaTextMsg.NEW_MSG_FLG | SpaTextMsg.CALL_LOG | SpaTextMsg.CALL_MISSED, 4));
		int sent = db.insertTxtEntry(msg(pID, "failed", SpaTextMsg.SENDER_FLG, 5));
		int delivered = db.insertTxtEntry(msg(pID, "lost", SpaTextMsg.SENDER_FLG, 6));
		// These two status codes turn "failed" into a send error and "lost" into a delivery error,
		// as the counts and hasSendErr below confirm.
		db.setSendStatus("" + sent, 65);
		db.setDeliveryStatus("" + delivered, 65537);

		// Two new received messages, then one each for the missed call, the send error and the
		// delivery error; the read message counts nowhere.
		assertArrayEquals(new int[] { 2, 1, 1, 1 }, db.execNewMsgCount(pID));
		// The total unread count is 5, the sum of the four counts above: 2 + 1 + 1 + 1.
		assertEquals(5, db.execAllUnreadMsgCount());
		assertTrue(db.getMessage("" + sent).hasSendErr());

		// Clearing a thread's new items resets all four counts, including the error counts, not
		// just the new messages.
		db.clearNewMsgs(pID);
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, db.execNewMsgCount(pID));
	}

	@Test
	public void deletingAThreadKeepsLockedMessagesUnlessAsked() {
		String pID = "5551234567";
		db.insertTxtEntry(msg(pID, "locked", SpaTextMsg.LOCK_MSG_FLG, 1));
		db.insertTxtEntry(msg(pID, "plain", 0, 2));

		db.deleteTxtThread(pID, false);
		// With false, the locked message survives the thread delete; with true, it goes as well.
		assertArrayEquals(new String[] { "locked" }, texts(db.getContactMessages(pID, true, true)));

		db.deleteTxtThread(pID, true);
		assertEquals(0, db.getContactMessages(pID, true, true).length);
	}

	@Test
	public void comparePhoneIDMatchesStoredNumbersOnly() {
		db.insertContact(new SpaTextContact("5551234567"));

		// Country code, brackets, spaces and dashes are ignored when matching a stored number; an
		// unknown number yields an empty string rather than null.
		assertEquals("5551234567", db.comparePhoneID("+1 (555) 123-4567"));
		assertEquals("5551234567", db.comparePhoneID("555-123-4567"));
		assertEquals("", db.comparePhoneID("5559876543"));
	}

	@Test
	public void aNewMessageReachesBothListeners() {
		final List<String> heard = new ArrayList<String>();
		db.setCheckMessageListener(new SpaTextDB.CheckMessageListener() {
			public void onNewMsg() { heard.add("thread"); }
			public void onSentMsg() { heard.add("sent"); }
			public void onDeliveredMsg() { heard.add("delivered"); }
		});
		db.setContactListListener(new SpaTextDB.ContactListListener() {
			public void onNewMsgs() { heard.add("list"); }
		});

		db.insertTxtEntry(msg("5551234567", "seen", SpaTextMsg.SENDER_FLG, 1));
		// A message the user sent, without the new flag, wakes neither listener.
		assertTrue(heard.isEmpty());

		db.insertTxtEntry(msg("5551234567", "hello", SpaTextMsg.NEW_MSG_FLG | SpaTextMsg.RECEIVED_FLG, 2));
		// A new received message calls the thread listener's onNewMsg and the list listener's
		// onNewMsgs once each.
		assertEquals(2, heard.size());
		assertTrue(heard.contains("thread") && heard.contains("list"));
	}
}
