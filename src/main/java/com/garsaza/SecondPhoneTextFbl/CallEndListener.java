package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Follows one call of a hidden contact to its end: the phone going off hook marks the call as
 * placed (outgoing) or answered (incoming); back to idle, the entry is completed, written into the
 * contact's thread through CallLogMonitor, and the listener stops listening.
 */
public class CallEndListener extends PhoneStateListener {
	String TAG = "CallEndListener";
	Context spaContext;
	SpaTextContact contactInfo;
	SpaTextCallLog callLog;
	boolean called = false;
	boolean incomingCall = false;

	public CallEndListener(Context ctx, SpaTextContact tmpContact, SpaTextCallLog tmpCallLog) {
		spaContext = ctx;
		contactInfo = tmpContact;
		callLog = tmpCallLog;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "onCallStateChanged: " + state + " for " + contactInfo.phoneID);
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
			called = true;
			if (incomingCall) {
				callLog.answered = true;
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// Registering reports the current state at once; an idle phone before the call has
			// started is not the end of it.
			if (called) {
				called = false;
				callLog.setCallCompleted(contactInfo, spaContext);
				logCall();
				((TelephonyManager) spaContext.getSystemService(Context.TELEPHONY_SERVICE))
						.listen(this, PhoneStateListener.LISTEN_NONE);
			}
			break;
		default:
		}
	}

	/**
	 * The entry goes into the thread, unless it is a hidden contact's incoming call and the contact
	 * keeps no call logs. The call, incoming or dialled, is also taken out of the phone's own call
	 * log when the contact asks for it.
	 */
	void logCall() {
		if (!incomingCall || !contactInfo.isCallHidden() || contactInfo.isKeepCallLogs()) {
			Intent writeLog = new Intent(spaContext, CallLogMonitor.class);
			writeLog.putExtra("pID", contactInfo.phoneID);
			writeLog.putExtra("write_log", "");
			writeLog.putExtra("call_log", callLog);
			spaContext.startService(writeLog);
		}

		if (contactInfo.isCallLogDelete()) {
			Intent delLog = new Intent(spaContext, CallLogMonitor.class);
			delLog.putExtra("pID", contactInfo.phoneID);
			delLog.putExtra("call_log", callLog);
			delLog.putExtra("del_log", "");
			spaContext.startService(delLog);
		}
	}
}
