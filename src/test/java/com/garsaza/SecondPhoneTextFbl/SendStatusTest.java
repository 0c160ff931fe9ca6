/*
 * Checks what happens after the radio answers for one sent message. Setup sends "hello" from an
 * open thread, with delivery confirmation turned on, and keeps the parameters of the last SMS
 * handed to the SMS manager. Each test fires the saved sent and delivery intents with a chosen
 * result code. It then reads the stored message flags, the row shown in the thread, the toast and
 * the posted notifications.
 */
package com.garsaza.SecondPhoneTextFbl;

import static com.garsaza.SecondPhoneTextFbl.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The SENT and DELIVERED results of a message sent from an open thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SendStatusTest {
	static final String ANN = "5551234567";
	SpaTextDB db;
	ActivityController<SpaTextList> ctl;
	SpaTextList thread;
	/**
	 * The last SMS sent in setup; its sent and delivery intents are the callbacks the tests fire.
	 */
	ShadowSmsManager.TextSmsParams sent;

	@Before
	public void sendOne() {
		db = loggedIn();
		settle();
		// Delivery confirmation is switched on here so that the sent SMS carries a delivery intent
		// for the tests to fire.
		prefs().edit().putString("confirmDelivery", "confirmDeliveryYes").commit();
		contact(db, ANN, "Ann", 0);
		ctl = openThread(ANN);
		thread = ctl.get();
		((EditText) thread.findViewById(R.id.smsNewMsgEditTxt)).setText("hello");
		thread.findViewById(R.id.smsSendBtn).performClick();
		idle();
		// The shadow keeps only the most recent send, which here is the single part "hello".
		sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The radio's answer: the result comes back as the broadcast's result code. */
	static void answer(PendingIntent pi, int code) {
		// The intent goes out as an ordered broadcast whose initial result code is the given code,
		// so a receiver reading its result code sees the radio's answer; idling then lets the
		// database update and the thread refresh run.
		app().sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, code, null, null);
		idle();
	}

	SpaTextMsg stored() {
		// Ann's thread holds just the one sent message, so index 0 is it, whatever the order.
		return db.getContactMessages(ANN, false, true)[0];
	}

	String shown() {
		ListView lv = thread.getListView();
		// Position 0 of the thread's list is a section title, so position 1 is the message row.
		return text(lv.getAdapter().getView(1, null, lv), R.id.text1);
	}

	@Test
	public void sentAndDeliveredResultsFlagTheMessageAndRefreshTheThread() {
		assertTrue(shown().startsWith("hello"));
		// Before any callback the row shows only the text, with no sent mark.
		assertFalse(shown().contains(str(R.string.sysMsgSent)));

		answer(sent.getSentIntent(), Activity.RESULT_OK);
		assertTrue(stored().isSent());
		assertTrue(shown().contains(str(R.string.sysMsgSent) + ": "));

		answer(sent.getDeliveryIntent(), Activity.RESULT_OK);
		assertTrue(stored().isDelivered());
		assertTrue(shown().contains(str(R.string.sysMsgDelivered) + ": "));
		// A successful delivery posts no notification.
		assertTrue(notifications().isEmpty());
	}

	/** The thread is left first: an open thread clears the notification half a second later. */
	@Test
	public void failuresFlagTheMessageAndPostTheErrorNotification() {
		// Pausing first keeps the thread from clearing the notification, so the test can count it.
		ctl.pause();
		answer(sent.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertTrue(stored().hasSendErr() && !stored().isSent());
		assertEquals(str(R.string.sysMsgGenPhoneError), ShadowToast.getTextOfLatestToast());
		assertEquals(1, notifications().size());
		Notification sendError = notifications().get(0);

		answer(sent.getDeliveryIntent(), Activity.RESULT_CANCELED);
		assertTrue(stored().hasDeliveryErr());
		assertEquals(str(R.string.sysMsgDeliveryError), ShadowToast.getTextOfLatestToast());
		// The delivery failure replaces the send-error notification with a new Notification object
		// instead of keeping the first one.
		assertNotSame(sendError, notifications().get(0));
	}
}
