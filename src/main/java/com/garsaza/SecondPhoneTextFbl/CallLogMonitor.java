package com.garsaza.SecondPhoneTextFbl;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a call-state listener registered for each contact that blocks or hides calls, and for
 * unknown and private callers when SpaContactLogManager's options block them. It also writes
 * call-log entries into the threads ("write_log") and takes a number's incoming calls, and a
 * dialled one, out of the phone's own call log ("del_log").
 */
public class CallLogMonitor extends Service {
	String TAG = "CallLogMonitor";
	final List<PhoneStateListener> listeners = new ArrayList<PhoneStateListener>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart by the system comes without an intent: the listeners are registered again.
		if (intent == null || intent.hasExtra("reset_all")) {
			resetListeners();
		}
		if (intent != null && intent.hasExtra("write_log")) {
			writeLog((SpaTextCallLog) intent.getParcelableExtra("call_log"));
		}
		if (intent != null && intent.hasExtra("del_log")) {
			deleteLogs(intent.getStringExtra("pID"), (SpaTextCallLog) intent.getParcelableExtra("call_log"));
		}
		return START_STICKY;
	}

	SpaTextDB getDB() {
		SpaTextApp app = (SpaTextApp) getApplicationContext();
		if (app.getSpaTextDB() == null) {
			app.setSpaTextDB(new SpaTextDB(app));
		}
		return app.getSpaTextDB();
	}

	/**
	 * Without the permission to end calls (most phones since Gingerbread), blocked calls are
	 * dropped by switching airplane mode on and off.
	 */
	PhoneStateListener newListener(SpaTextContact contact) {
		if (checkCallingOrSelfPermission("android.permission.MODIFY_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
			return new CallStateListener(this, contact);
		}
		return new CallStateListenerAirplaneMode(this, contact);
	}

	void resetListeners() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		stopListeners(telephony);

		SpaTextDB spaDB = getDB();
		SpaTextDBConn tmpConn = spaDB.open(false);
		List<SpaTextContact> contacts = new ArrayList<SpaTextContact>();
		for (SpaTextContact contact : spaDB.allContacts()) {
			if (contact.isCallBlocked() || contact.isCallHidden()) {
				contacts.add(contact);
			}
		}
		spaDB.close(tmpConn);

		SharedPreferences settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
		addCallerBlock(contacts, SpaTextConsts.unknownNumber, settings.getBoolean(SpaTextConsts.blockUnknownCalls, false),
				settings.getBoolean(SpaTextConsts.blockUnknownCallsNoVM, false));
		addCallerBlock(contacts, SpaTextConsts.privateNumber, settings.getBoolean(SpaTextConsts.blockPrivateCalls, false),
				settings.getBoolean(SpaTextConsts.blockPrivateCallsNoVM, false));

		for (SpaTextContact contact : contacts) {
			PhoneStateListener listener = newListener(contact);
			listeners.add(listener);
			telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "resetListeners: listening for " + contact.phoneID);
		}
	}

	private void addCallerBlock(List<SpaTextContact> contacts, String number, boolean block, boolean noVoicemail) {
		if (block) {
			SpaTextContact caller = new SpaTextContact(number);
			caller.setCallBlock(true);
			caller.setCallBlockedNoVoicemail(noVoicemail);
			contacts.add(caller);
		}
	}

	private void stopListeners(TelephonyManager telephony) {
		for (PhoneStateListener listener : listeners) {
			telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		listeners.clear();
	}

	/**
	 * A new missed call of a contact whose calls are not blocked is also notified.
	 */
	void writeLog(SpaTextCallLog callLog) {
		if (callLog == null) {
			return;
		}
		SpaTextDB spaDB = getDB();
		SpaTextDBConn tmpConn = spaDB.open(true);
		spaDB.insertTxtEntry(callLog.callMsg);
		SpaTextContact contact = spaDB.getContact(callLog.getPhoneID());
		spaDB.close(tmpConn);
		if (callLog.callMsg.isNewMsg() && !callLog.callMsg.isCallLogBlocked()) {
			SpaTextApp.smsHandler.sendNotification(contact);
		}
	}

	/**
	 * Removes the number's incoming and missed calls from the phone's call log, for a contact whose
	 * calls are blocked or who asks for it, and for the unknown and private callers (not stored).
	 * A call dialled to a contact who asks for it also takes the number's outgoing rows.
	 */
	void deleteLogs(String pID, SpaTextCallLog callLog) {
		if (pID == null) {
			return;
		}
		SpaTextDB spaDB = getDB();
		SpaTextDBConn tmpConn = spaDB.open(false);
		SpaTextContact contact = spaDB.getContact(pID);
		spaDB.close(tmpConn);
		if (contact.exists && !contact.isCallBlocked() && !contact.isCallLogDelete()) {
			return;
		}
		boolean dialled = callLog != null && callLog.callMsg.isCallLogOutgoing() && contact.isCallLogDelete();
		Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER },
				CallLog.Calls.TYPE + " = ? OR " + CallLog.Calls.TYPE + " = ? OR " + CallLog.Calls.TYPE + " = ?",
				new String[] { "" + CallLog.Calls.INCOMING_TYPE, "" + CallLog.Calls.MISSED_TYPE,
						"" + (dialled ? CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.MISSED_TYPE) }, null);
		if (c == null) {
			return;
		}
		List<String> ids = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				String number = c.getString(1);
				if (number != null && (number.equals(pID) || PhoneNumberUtils.compare(number, pID))) {
					ids.add(c.getString(0));
				}
			}
		} finally {
			c.close();
		}
		for (String id : ids) {
			getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[] { id });
		}
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "deleteLogs: removed " + ids.size() + " for " + pID);
	}

	@Override
	public void onDestroy() {
		stopListeners((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		super.onDestroy();
	}
}
