/*
 * Watches call state for one contact and, depending on that contact's settings, silences, answers
 * and hangs up its incoming calls or hands them to a CallEndListener. Telephony control goes
 * through an ITelephony handle that the constructor fetches by reflection. onCallStateChanged
 * keeps wasOffHook and endCall across events. A ringing blocked call with no-voicemail set is
 * answered and flagged, and the following off-hook event ends it through endCallNow. Blocked calls
 * then reach CallLogMonitor as a delete request, plus a write request when blocked logs are kept,
 * and both carry the single callLog made in the constructor.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Calendar;

public class CallStateListener extends PhoneStateListener {

	String TAG = "CallStateListener";
	String TAG2 = "";
	Context spaContext;
	private SpaTextContact contactInfo;
	TelephonyManager telephony;

	Calendar tmpCal;

	boolean callInProgress = false;

	boolean doneWithCall = true;
	boolean scheduledForRemoval = false;
	
	/**
	 * Starts true, so the first endCallNow on a listener always makes a second endCall attempt
	 * after 250 ms. endCallNow resets it to false on exit, and after that only a thrown endCall
	 * sets it again.
	 */
	boolean errorEndingCall=true;
	/**
	 * wasOffHook, wasRinging and endCall carry state from one call-state event to the next, and
	 * the idle event clears all three.
	 */
	boolean wasOffHook=false;
	boolean wasRinging=false;
	boolean endCall=false;

	private ITelephony telephonyService;

	SpaTextCallLog callLog;

    public CallStateListener(Context ctx, SpaTextContact tmpContact) {

        spaContext = ctx;
        contactInfo = tmpContact;

		if (SpaTextConsts.debugLevel>8) Log.i(TAG, " constructor: Contact:"+tmpContact.phoneID);
    	
        try {
              // Set up the ITelephony object to do the actual work
              telephony = (TelephonyManager) 
                 spaContext.getSystemService(Context.TELEPHONY_SERVICE); 
              // getITelephony is looked up by name on the runtime class and made accessible before
              // it is invoked. Any failure is only printed, which leaves telephonyService null.
              Class c = Class.forName(telephony.getClass().getName());
              Method m = c.getDeclaredMethod("getITelephony");
              m.setAccessible(true);
              telephonyService = (ITelephony)m.invoke(telephony);
        }
        catch (Exception e) {
           e.printStackTrace();
        }
   
        
        if ((telephony.getCallState() & TelephonyManager.CALL_STATE_RINGING)==TelephonyManager.CALL_STATE_RINGING) {
    		if (SpaTextConsts.debugLevel>8) Log.i(TAG, " constructor: new listener on ringing call, no processing");
        } 

			// One log object per listener. The ringing and off-hook paths update it and pass this
			// same instance to CallEndListener and CallLogMonitor.
			callLog=new SpaTextCallLog(new SpaTextMsg());
		
    }
    
    public void setContact(SpaTextContact tmpContact) {
    	contactInfo=tmpContact;
    }
    
    public void onCallStateChanged(int state, String incoming_number) {
    	
		if (spaContext==null) {
			return;
		}
    	
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:

			wasOffHook=false;
			wasRinging=false;
			endCall=false;
			
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (SpaTextConsts.debugLevel>8) Log.i(TAG, " onCallStateChanged: Phone is offhook, checking number:"+incoming_number);
			if (SpaTextConsts.debugLevel>8) Log.i(TAG, " onCallStateChanged: Phone is offhook for "+contactInfo.phoneID);
			
			// endCall is set only by the ringing branch, for a no-voicemail blocked call it has
			// just answered, so this off-hook event belongs to that call and the call is hung up
			// here.
			if (endCall) {
				endCallNow();
				callLog.setCallBlocked(contactInfo, spaContext);
				if (contactInfo.isKeepBlockedCallLogs()) {
					writeCallLogEntry(callLog);
				}
				
				if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: callLog:\n"+callLog.printLog());
				removeCallLogs(contactInfo.phoneID, CallLog.Calls.INCOMING_TYPE, callLog);
				
			}
			
			wasRinging=false;
			wasOffHook=true;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			wasRinging=true;
			if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: Phone is ringing");
			
			// PhoneNumberUtils.compare matches differently formatted forms of the same number.
			// Calls from any other number leave wasRinging set and are otherwise ignored.
			if (PhoneNumberUtils.compare(incoming_number, contactInfo.phoneID)) {
				if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: processed prior call, if any");
			} else {
				return;
			}
			
			if (contactInfo.isCallBlocked()) {
				if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: blocked incoming call");
				if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: incoming number blocked: "+contactInfo.phoneID);

				try {
					if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: silencing ringer, call state: "+telephony.getCallState());

					telephonyService.silenceRinger();
					if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: silenced ringer, call state: "+telephony.getCallState());
					
					// In no-voicemail mode the call is answered first because endCallNow acts on
					// an off-hook call. The answer is retried once, and a second failure is
					// swallowed.
					if (contactInfo.isCallBlockedNoVoicemail()) {
						endCall=true;
						
						// answer the call so it can be ended once off hook
						try {
							telephonyService.answerRingingCall();
							if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: answered call, call state: "+telephony.getCallState());
							
						} catch (Exception e) {
							try {
								telephonyService.answerRingingCall();
							} catch (Exception e2) {
							}
						}

						// If an off-hook event was already seen with no idle event since, the call
						// is ended right here rather than waiting for a later off-hook event.
						if (wasOffHook) {
							endCallNow();
							callLog.setCallBlocked(contactInfo, spaContext);
							if (contactInfo.isKeepBlockedCallLogs()) {
								writeCallLogEntry(callLog);
							}
							if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: callLog:\n"+callLog.printLog());
							removeCallLogs(contactInfo.phoneID, CallLog.Calls.INCOMING_TYPE, callLog);
						}
					} else {
						// Blocked with voicemail allowed: the call is silenced but not answered or
						// ended, and only the log handling runs.
						callLog.setCallBlocked(contactInfo, spaContext);
						if (contactInfo.isKeepBlockedCallLogs()) {
							writeCallLogEntry(callLog);
						}
						if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: callLog:\n"+callLog.printLog());
						removeCallLogs(contactInfo.phoneID, CallLog.Calls.INCOMING_TYPE, callLog);
					}
					

					if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: handled ringing blocked call, call state: "+telephony.getCallState());

				} catch (Exception e) {
					// Any failure after the first silenceRinger tries once more to silence the
					// ringer and leaves this event.
					e.printStackTrace();
					try {
						telephonyService.silenceRinger();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					return;
				}
				
			} else {
				// Unblocked calls are marked ringing. For a hidden contact a decoy incoming-call
				// screen is started; NEW_TASK is required when starting an activity from a
				// non-activity context.
				callLog.setCallRinging(contactInfo, spaContext);

				if (contactInfo.isCallHidden()) {
					Intent incomingCall = new Intent(spaContext, SpaTextDecoyIncomingCall.class);
					incomingCall.putExtra(SpaTextConsts.AUTH_STATUS, true);
					incomingCall.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					spaContext.startActivity(incomingCall);
				} else {
					if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: creating state listener");
				}
				
				// Each ringing event from the contact registers a new CallEndListener that shares
				// this callLog, so that listener follows the call from here.
				CallEndListener callListener=new CallEndListener(spaContext, contactInfo, callLog);

				callListener.called=true;
				callListener.incomingCall=true;

				telephony.listen(callListener , PhoneStateListener.LISTEN_CALL_STATE) ;

			}
			
		break;
		default:
		}
    
    }
    
    /**
     * Hangs up the current call through ITelephony. It is synchronized because Object.wait needs
     * the monitor, and the waits serve as sleeps. After an off-hook state it waits 200 ms, then
     * polls every 50 ms while the state is RINGING (the only state constant with bit 1 set),
     * giving up after 200 polls, about 10 s.
     */
    public synchronized void endCallNow() {

    	if (wasOffHook) {
    		try { this.wait(200); } catch (Exception e) {}
	    	for (int count=0; ((telephony.getCallState() & TelephonyManager.CALL_STATE_RINGING)==TelephonyManager.CALL_STATE_RINGING) & (count<200); count++) {
	    		try { this.wait(50); } catch (Exception e) {}
	    	}
    	}
    	
		if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: blocked incoming call");
		if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: incoming number blocked: "+contactInfo.phoneID);

		try {
			telephonyService.endCall();
			if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: terminated, call state: "+telephony.getCallState());

		} catch (Exception e) {
			errorEndingCall=true;
			e.printStackTrace();
		}
		
		// Worked case: on the first call errorEndingCall is still true from its initializer, so
		// endCall runs twice, 250 ms apart, even when the first try succeeded.
		if (errorEndingCall) {

			try { this.wait(250); }catch (Exception e) {}

			try {
				telephonyService.endCall();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
		
		// Both flags are cleared so a later off-hook event does not try to end a call again.
		endCall=false;
		errorEndingCall=false;
    }
    
    /**
     * Marks the given log completed, then passes the callLog field to logCall. Every caller here
     * passes that field, so both refer to one object.
     */
    public void writeCallLogEntry(SpaTextCallLog tmpCallLog) {
		
		tmpCallLog.setCallCompleted(contactInfo, spaContext);

		logCall(callLog);
    }
    
    /**
     * Sends the number, a write_log marker and the log to CallLogMonitor. startService returns
     * before the service handles the request.
     */
    public void logCall(SpaTextCallLog tmpCallLog){

		if (SpaTextConsts.debugLevel>8) Log.i(TAG, "logCall: logging call for:"+tmpCallLog.getPhoneID());
		
		Intent logMonitorCallLog=new Intent(spaContext,CallLogMonitor.class);

		logMonitorCallLog.putExtra("pID", tmpCallLog.getPhoneID());
		logMonitorCallLog.putExtra("write_log", "");
		logMonitorCallLog.putExtra("call_log", tmpCallLog);
		
		spaContext.startService(logMonitorCallLog);

    }

    /**
     * Asks CallLogMonitor, through a del_log marker with the number and log, to delete entries for
     * pID.
     */
    public void removeCallLogs(String pID, int callType, SpaTextCallLog tmpCallLog) {
		
		Intent logMonitorDeleteLog=new Intent(spaContext,CallLogMonitor.class);

		logMonitorDeleteLog.putExtra("pID", pID);
		logMonitorDeleteLog.putExtra("call_log", tmpCallLog);
		logMonitorDeleteLog.putExtra("del_log", "");
		
		spaContext.startService(logMonitorDeleteLog);

    }
    
}
