/*
 * Drives CallLogMonitor through its start intents (reset_all, write_log, del_log) and through call
 * states pushed into the shadow TelephonyManager. The listeners it registers answer in three ways.
 * They can call ITelephony methods, which ShadowPhone records in the shared asked list. They can
 * start the decoy call screen. Or they can start the monitor again, and deliver() hands those
 * starts on the way the phone would. Contacts live in a SpaTextDB installed on the app, and phone
 * call-log rows live in a PhoneProvider registered for the call log. Each test stores contacts
 * first, then builds listeners with resetAll, and only then rings.
 */
package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * CallLogMonitor and the call-state listeners it registers: which calls they block, end, hide and
 * log, and what they take out of the phone's call log. The phone's side: the recording
 * ITelephony (PhoneTestRunner.ShadowPhone), TelephonyManager's call states, a call-log provider.
 */
@RunWith(PhoneTestRunner.class)
@Config(shadows = PhoneTestRunner.ShadowPhone.class)
public class CallBlockTest {
	/**
	 * One number is flagged to block, one to hide, and one has neither flag, so it must never be
	 * acted on.
	 */
	static final String BLOCKED = "5551110001", HIDDEN = "5552220002", PLAIN = "5553330003";

	Application app;
	SpaTextDB db;
	PhoneTestRunner.PhoneProvider callLog;
	ServiceController<CallLogMonitor> monitor;
	/**
	 * The list is static inside ShadowPhone and outlives each test, which is why setUp clears it.
	 */
	List<String> asked = PhoneTestRunner.ShadowPhone.asked;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		asked.clear();
		db = new SpaTextDB(app, true);
		((SpaTextApp) app).setSpaTextDB(db);
		// Created under the "call_log" authority so CallLog.Calls.CONTENT_URI resolves to this
		// provider and not to a real call log.
		callLog = Robolectric.buildContentProvider(PhoneTestRunner.PhoneProvider.class).create("call_log").get();
	}

	@After
	public void tearDown() {
		// Each test builds a new provider, so its database is closed here.
		callLog.db.close();
	}

	/**
	 * Opens a connection, inserts the contact and closes the connection on each call.
	 */
	void store(SpaTextContact contact) {
		SpaTextDBConn conn = db.open(true);
		db.insertContact(contact);
		db.close(conn);
	}

	SpaTextMsg[] thread(String pID) {
		SpaTextDBConn conn = db.open(false);
		// Returns the messages stored for the number; the tests index them in the order the
		// call-log entries were written.
		SpaTextMsg[] msgs = db.getContactMessages(pID, false, true);
		db.close(conn);
		return msgs;
	}

	/**
	 * The row carries only a number and a type, which is all that del_log and callLogRows look at.
	 */
	void loggedCall(String number, int type) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.TYPE, type);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/** The phone's call log as "number/type", in insert order. */
	List<String> callLogRows() {
		// Ordering by _id gives insert order.
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "number", "type" }, null, null, "_id");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// An outgoing row for BLOCKED reads as its number followed by "/2", since
			// OUTGOING_TYPE is 2.
			rows.add(c.getString(0) + "/" + c.getInt(1));
		}
		c.close();
		return rows;
	}

	void resetAll() {
		Intent reset = new Intent(app, CallLogMonitor.class).putExtra("reset_all", "");
		// The service is created only once, so later resets reuse the same monitor and its
		// listener list.
		if (monitor == null) {
			monitor = Robolectric.buildService(CallLogMonitor.class, reset).create();
		}
		monitor.withIntent(reset).startCommand(0, 1);
	}

	/** Hands the services the app started over to the monitor, as the phone would. */
	void deliver() {
		Intent intent;
		// Drains every queued service start; the assertion makes a start aimed at any other
		// service fail the test.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(CallLogMonitor.class.getName(), intent.getComponent().getClassName());
			monitor.withIntent(intent).startCommand(0, 2);
		}
	}

	void phone(int state, String number) {
		// The shadow tells the registered listeners synchronously, so the asserts that follow each
		// call already see what the listeners did.
		shadowOf((TelephonyManager) monitor.get().getSystemService(Application.TELEPHONY_SERVICE)).setCallState(state, number);
	}

	/**
	 * A call that rang and was never answered.
	 */
	void ringAndHangUp(String number) {
		phone(TelephonyManager.CALL_STATE_RINGING, number);
		phone(TelephonyManager.CALL_STATE_IDLE, null);
	}

	@Test
	public void resetAllListensForEachBlockingOrHidingContactAndTheAskedCallers() {
		SpaTextContact blocked = new SpaTextContact(BLOCKED);
		blocked.setCallBlock(true);
		store(blocked);
		SpaTextContact hidden = new SpaTextContact(HIDDEN);
		hidden.setCallHide(true);
		store(hidden);
		store(new SpaTextContact(PLAIN));
		app.getSharedPreferences("AuthPrefFile", 0).edit().putBoolean(SpaTextConsts.blockPrivateCalls, true)
				.putBoolean(SpaTextConsts.blockPrivateCallsNoVM, true).commit();
		shadowOf(app).grantPermissions("android.permission.MODIFY_PHONE_STATE");

		resetAll();
		// Three listeners are expected: one for BLOCKED, one for HIDDEN and one for private
		// callers turned on in the preferences; PLAIN gets none.
		resetAll(); // replaces the listeners, adds none
		assertEquals(3, monitor.get().listeners.size());
		for (PhoneStateListener listener : monitor.get().listeners) {
			assertTrue(listener instanceof CallStateListener);
		}
		ringAndHangUp(PLAIN);
		ringAndHangUp(SpaTextConsts.unknownNumber);
		// Numbers that nobody listens for must cause no phone call and no started screen.
		assertEquals(0, asked.size());
		assertNull(shadowOf(app).getNextStartedActivity());
		ringAndHangUp(BLOCKED);
		// A plain block only silences the ringer.
		assertEquals(Arrays.asList("silenceRinger"), asked);
		ringAndHangUp(SpaTextConsts.privateNumber);
		// Private calls with no voicemail are also answered after the ringer is silenced, so the
		// record grows by two entries.
		assertEquals(Arrays.asList("silenceRinger", "silenceRinger", "answerRingingCall"), asked);
		ringAndHangUp(HIDDEN);
		assertEquals(SpaTextDecoyIncomingCall.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		SpaTextCallLog missed = new SpaTextCallLog(new SpaTextMsg());
		missed.setCallRinging(hidden, app);
		missed.setCallCompleted(hidden, app);
		// Clears starts queued by the rings above, which were never handed over, so the thread
		// ends up with exactly the one missed entry written below.
		shadowOf(app).clearStartedServices();
		monitor.withIntent(new Intent().putExtra("pID", HIDDEN).putExtra("write_log", "").putExtra("call_log", missed))
				.startCommand(0, 3);
		SpaTextMsg[] logged = thread(HIDDEN);
		assertEquals(1, logged.length);
		assertTrue(logged[0].isCallLogMissed() && logged[0].isNewMsg());

		loggedCall(BLOCKED, CallLog.Calls.INCOMING_TYPE);
		loggedCall(BLOCKED, CallLog.Calls.OUTGOING_TYPE);
		monitor.withIntent(new Intent().putExtra("pID", BLOCKED).putExtra("del_log", "")).startCommand(0, 4);
		// del_log takes the incoming row of the number and keeps its outgoing one.
		assertEquals(Arrays.asList(BLOCKED + "/" + CallLog.Calls.OUTGOING_TYPE), callLogRows());
	}

	@Test
	public void theAppsStartRegistersTheListeners() {
		SpaTextContact blocked = new SpaTextContact(BLOCKED);
		blocked.setCallBlock(true);
		store(blocked);
		shadowOf(app).grantPermissions("android.permission.MODIFY_PHONE_STATE");
		monitor = Robolectric.buildService(CallLogMonitor.class).create();
		deliver(); // what SpaTextApp.onCreate started, as after a restart

		// The listener comes from the app's own start and not from resetAll, yet it still acts on
		// the blocked number.
		ringAndHangUp(BLOCKED);
		assertEquals(Arrays.asList("silenceRinger"), asked);
	}

	@Test
	public void delLogTakesIncomingAndMissedRowsOnlyOfNumbersThatAskIt() {
		SpaTextContact asking = new SpaTextContact(HIDDEN);
		asking.setCallHide(true);
		asking.setCallLogDelete(true);
		store(asking);
		store(new SpaTextContact(PLAIN));
		// The number is stored in a different format from HIDDEN, and the test expects it to match
		// anyway.
		loggedCall("(555) 222-0002", CallLog.Calls.MISSED_TYPE);
		loggedCall(HIDDEN, CallLog.Calls.OUTGOING_TYPE);
		loggedCall(PLAIN, CallLog.Calls.INCOMING_TYPE);
		loggedCall(SpaTextConsts.unknownNumber, CallLog.Calls.INCOMING_TYPE);
		resetAll();

		for (String pID : new String[] { HIDDEN, PLAIN, SpaTextConsts.unknownNumber }) {
			monitor.withIntent(new Intent().putExtra("pID", pID).putExtra("del_log", "")).startCommand(0, 2);
		}
		// Expected survivors: HIDDEN's outgoing row, because only incoming and missed rows go, and
		// PLAIN's incoming row, because PLAIN does not ask for deletion; the row for the unknown
		// number is expected to be gone.
		assertEquals(Arrays.asList(HIDDEN + "/" + CallLog.Calls.OUTGOING_TYPE, PLAIN + "/" + CallLog.Calls.INCOMING_TYPE),
				callLogRows());
	}

	@Test
	public void blockedCallWithoutVoicemailIsEndedLoggedAndRemoved() {
		SpaTextContact blocked = new SpaTextContact(BLOCKED);
		blocked.setCallBlockedNoVoicemail(true);
		blocked.setKeepBlockedCallLogs(true);
		store(blocked);
		loggedCall(BLOCKED, CallLog.Calls.INCOMING_TYPE);
		loggedCall(BLOCKED, CallLog.Calls.OUTGOING_TYPE);
		shadowOf(app).grantPermissions("android.permission.MODIFY_PHONE_STATE");
		resetAll();

		phone(TelephonyManager.CALL_STATE_RINGING, BLOCKED);
		// With no voicemail the ringing call is silenced and answered at once; it is ended only
		// after it goes off hook.
		assertEquals(Arrays.asList("silenceRinger", "answerRingingCall"), asked);
		phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertEquals("endCall", asked.get(2));
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		// Going idle makes the listener start the monitor again, and that start writes the blocked
		// entry into the contact's thread.
		deliver();

		SpaTextMsg[] logged = thread(BLOCKED);
		assertEquals(1, logged.length);
		assertTrue(logged[0].isCallLogBlocked() && logged[0].isNewMsg());
		assertEquals(app.getString(R.string.callLogBlockedDescr), logged[0].msgTxt);
		// The test expects the blocked contact's incoming row to be gone from the phone log and
		// its outgoing row kept.
		assertEquals(Arrays.asList(BLOCKED + "/" + CallLog.Calls.OUTGOING_TYPE), callLogRows());
	}

	@Test
	public void hiddenContactsCallShowsTheDecoyAndEachCallEndIsLogged() {
		SpaTextContact hidden = new SpaTextContact(HIDDEN);
		hidden.setCallHide(true);
		hidden.setKeepCallLogs(true);
		store(hidden);
		shadowOf(app).grantPermissions("android.permission.MODIFY_PHONE_STATE");
		resetAll();

		phone(TelephonyManager.CALL_STATE_RINGING, HIDDEN);
		Intent decoy = shadowOf(app).getNextStartedActivity();
		// The decoy screen is started with AUTH_STATUS set to true.
		assertTrue(decoy.getBooleanExtra(SpaTextConsts.AUTH_STATUS, false));
		SpaTextDecoyIncomingCall screen = Robolectric.buildActivity(SpaTextDecoyIncomingCall.class, decoy).setup().get();
		assertEquals(app.getString(R.string.callLogIncomingCall), ((TextView) screen.findViewById(R.id.incomingCallText)).getText());
		// Answering and then hanging up is logged as an incoming call; the ring-and-hang-up after
		// it is logged as a missed call.
		phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		deliver();
		ringAndHangUp(HIDDEN);
		deliver();
		SpaTextDBConn conn = db.open(false);
		// After the missed call, element 1 of the counts is expected to be exactly 1.
		assertEquals(1, db.execNewMsgCount(HIDDEN)[1]);
		db.close(conn);

		// Calling the contact from its thread (opening it reads the missed call).
		app.getSharedPreferences("AuthPrefFile", 0).edit().putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
		ActivityController<SpaTextList> thread = Fixture.openThread(HIDDEN);
		// callContact shows a confirmation dialog, and pressing Yes starts ACTION_CALL; the
		// off-hook and idle states that follow are logged as outgoing.
		thread.get().callContact(null);
		Fixture.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
		phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		deliver();
		thread.pause().stop().destroy();

		SpaTextMsg[] logged = thread(HIDDEN);
		// Entries come back in the order the calls happened: incoming, missed, outgoing.
		assertEquals(3, logged.length);
		assertTrue(logged[0].isCallLogIncoming() && !logged[0].isNewMsg());
		assertEquals(app.getString(R.string.callLogIncomingCall), logged[0].msgTxt);
		assertTrue(logged[1].isCallLogMissed());
		assertEquals(app.getString(R.string.callLogMissedDescr), logged[1].msgTxt);
		assertTrue(logged[2].isCallLogOutgoing() && !logged[2].isCallLogIncoming());
		assertEquals(app.getString(R.string.callLogOutgoingCall), logged[2].msgTxt);
	}

	@Test
	public void aCallDialledFromTheThreadLeavesThePhonesCallLogWhenTheContactAsksIt() {
		SpaTextContact hidden = new SpaTextContact(HIDDEN);
		hidden.setCallHide(true);
		hidden.setCallLogDelete(true);
		store(hidden);
		shadowOf(app).grantPermissions("android.permission.MODIFY_PHONE_STATE");
		resetAll();

		app.getSharedPreferences("AuthPrefFile", 0).edit().putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
		ActivityController<SpaTextList> thread = Fixture.openThread(HIDDEN);
		thread.get().callContact(null);
		Fixture.press(AlertDialog.BUTTON_POSITIVE);
		phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
		// The rows are inserted while the call is off hook, as the dialler would; after idle only
		// HIDDEN's row is expected to be removed.
		loggedCall(HIDDEN, CallLog.Calls.OUTGOING_TYPE);
		loggedCall(PLAIN, CallLog.Calls.OUTGOING_TYPE);
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		deliver();
		thread.pause().stop().destroy();

		assertTrue(thread(HIDDEN)[0].isCallLogOutgoing());
		assertEquals(Arrays.asList(PLAIN + "/" + CallLog.Calls.OUTGOING_TYPE), callLogRows());
	}

	@Test
	public void withoutTheEndCallPermissionAirplaneModeDropsTheBlockedCallAndComesBack() throws InterruptedException {
		SpaTextContact blocked = new SpaTextContact(BLOCKED);
		blocked.setCallBlockedNoVoicemail(true);
		blocked.setKeepBlockedCallLogs(true);
		store(blocked);
		resetAll();
		// Without the MODIFY_PHONE_STATE grant, resetAll builds the airplane-mode listener instead
		// of CallStateListener.
		assertTrue(monitor.get().listeners.get(0) instanceof CallStateListenerAirplaneMode);

		phone(TelephonyManager.CALL_STATE_RINGING, BLOCKED);
		// The answered call goes off hook: endCallNow runs, and must come back.
		Thread offHook = new Thread() {
			public void run() {
				phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
			}
		};
		offHook.setDaemon(true);
		offHook.start();
		offHook.join(10000);
		assertFalse("endCallNow still waiting for airplane mode", offHook.isAlive());
		assertEquals(Arrays.asList("silenceRinger", "answerRingingCall", "endCall"), asked);
		// After the call ends, airplane mode must be back off (0); the -1 default would show that
		// the setting was never written.
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1));
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		deliver();
		assertTrue(thread(BLOCKED)[0].isCallLogBlocked());
	}

	@Test
	public void aBlockedCallOnTopOfAnotherIsEndedOnlyOnceItStopsRinging() throws InterruptedException {
		SpaTextContact blocked = new SpaTextContact(BLOCKED);
		blocked.setCallBlockedNoVoicemail(true);
		store(blocked);
		shadowOf(app).grantPermissions("android.permission.MODIFY_PHONE_STATE");
		resetAll();

		// A call is already in progress, so the blocked ring is pushed on its own thread, where
		// the listener holds off ending it.
		phone(TelephonyManager.CALL_STATE_OFFHOOK, null); // a call in progress
		Thread ring = new Thread() {
			public void run() {
				phone(TelephonyManager.CALL_STATE_RINGING, BLOCKED);
			}
		};
		ring.setDaemon(true);
		ring.start();
		// After one second the call has been silenced and answered but not ended, because it is
		// still ringing on top of the other call.
		Thread.sleep(1000);
		assertEquals(Arrays.asList("silenceRinger", "answerRingingCall"), asked);
		// Going idle releases the waiting listener, which then ends the call, making endCall the
		// third recorded entry.
		phone(TelephonyManager.CALL_STATE_IDLE, null);
		ring.join(5000);
		assertFalse(ring.isAlive());
		assertEquals("endCall", asked.get(2));
	}

	@Test
	public void withoutTheTelephonyServiceABlockedCallDoesNotCrashEitherListener() {
		SpaTextContact blocked = new SpaTextContact(BLOCKED);
		blocked.setCallBlockedNoVoicemail(true);
		store(blocked);
		ITelephony service = PhoneTestRunner.ShadowPhone.service;
		// The service is removed for this test and restored in finally, so later tests keep it
		// even if an assert fails.
		PhoneTestRunner.ShadowPhone.service = null;
		try {
			resetAll();
			assertTrue(monitor.get().listeners.get(0) instanceof CallStateListenerAirplaneMode);
			ringAndHangUp(BLOCKED);
			shadowOf(app).grantPermissions("android.permission.MODIFY_PHONE_STATE");
			resetAll();
			assertTrue(monitor.get().listeners.get(0) instanceof CallStateListener);
			ringAndHangUp(BLOCKED);
		} finally {
			PhoneTestRunner.ShadowPhone.service = service;
		}
		// With no service neither kind of listener records a call, and neither may throw.
		assertTrue(asked.isEmpty());
	}
}
