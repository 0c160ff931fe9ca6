/*
 * Does the same per-contact call screening as CallStateListener, logs each step, and hangs up
 * harder. endCallNow retries ITelephony.endCall up to three times and, on failure, switches the
 * airplane-mode setting on and back off through Settings.System. The ringer is silenced only when
 * no off-hook state has been seen since the last idle event. Blocked no-voicemail calls are
 * answered on ringing and ended at the next off-hook event, and CallLogMonitor gets write and
 * delete requests carrying the listener's single callLog. Unblocked calls go to a newly registered
 * CallEndListener, with a decoy screen shown for hidden contacts.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Calendar;

public class CallStateListenerAirplaneMode extends PhoneStateListener {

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
	 * Initialized true, so the first endCallNow on a listener always goes through the
	 * airplane-mode toggle. It is reset to false at the end of endCallNow.
	 */
	boolean errorEndingCall=true;
	boolean wasOffHook=false;
	boolean wasRinging=false;
	boolean endCall=false;

	private ITelephony telephonyService;

	SpaTextCallLog callLog;

    public CallStateListenerAirplaneMode(Context ctx, SpaTextContact tmpContact) {

        spaContext = ctx;
        contactInfo = tmpContact;

		Log.i(TAG, " constructor: Contact:"+tmpContact.phoneID);
    	
        try {
              // Set up the ITelephony object to do the actual work
              telephony = (TelephonyManager) 
                 spaContext.getSystemService(Context.TELEPHONY_SERVICE); 
              // getITelephony is looked up by name on the runtime class and made accessible. A
              // failure is only printed and leaves telephonyService null.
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

			// One log per listener, shared by the ringing and off-hook paths, CallEndListener and
			// CallLogMonitor.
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
			Log.i(TAG, "onCallStateChanged: Phone is idle");
			
			wasOffHook=false;
			wasRinging=false;
			endCall=false;
			
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.i(TAG, " onCallStateChanged: Phone is offhook, checking number:"+incoming_number);
			Log.i(TAG, " onCallStateChanged: Phone is offhook for "+contactInfo.phoneID);
			
			// endCall is set only when the ringing branch has just answered a no-voicemail blocked
			// call, so this off-hook event is that call and it is ended here.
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
			Log.i(TAG, "onCallStateChanged: Phone is ringing");
			
			// PhoneNumberUtils.compare tolerates formatting differences. Calls from other numbers
			// only set wasRinging.
			if (PhoneNumberUtils.compare(incoming_number, contactInfo.phoneID)) {
				Log.i(TAG, "onCallStateChanged: processed prior call, if any");
			} else {
				return;
			}
			
			if (contactInfo.isCallBlocked()) {
				Log.i(TAG, "onCallStateChanged: blocking incoming call");
				Log.i(TAG, "onCallStateChanged: incoming number blocked: "+contactInfo.phoneID);

				try {
					Log.i(TAG, "onCallStateChanged: silencing ringer, call state: "+telephony.getCallState());

					// The ringer is silenced only when no off-hook state has been seen since the
					// last idle event.
					if (!wasOffHook) {
						telephonyService.silenceRinger();
					}
					Log.i(TAG, "onCallStateChanged: silenced ringer, call state: "+telephony.getCallState());
					
					// The call must be off hook before endCallNow can end it, so it is answered
					// first, with one retry. Both failures are only logged.
					if (contactInfo.isCallBlockedNoVoicemail()) {
						endCall=true;
						
						// answer the call so it can be ended once off hook
						try {
							Log.i(TAG, "onCallStateChanged: answering call");
							telephonyService.answerRingingCall();
							
						} catch (Exception e) {
							try {
								Log.i(TAG, "onCallStateChanged: error answering, trying again");
								telephonyService.answerRingingCall();
							} catch (Exception e2) {
								Log.i(TAG, "onCallStateChanged: 2nd error answering call");
							}
						}

						// An off-hook state was already seen with no idle event since, so the call
						// is ended now instead of waiting for the off-hook event that endCall
						// would trigger.
						if (wasOffHook) {
							endCallNow();
							callLog.setCallBlocked(contactInfo, spaContext);
							if (contactInfo.isKeepBlockedCallLogs()) {
								writeCallLogEntry(callLog);
							}
							Log.i(TAG, "onCallStateChanged: callLog:\n"+callLog.printLog());
							removeCallLogs(contactInfo.phoneID, CallLog.Calls.INCOMING_TYPE, callLog);
						}
					} else {
						// With voicemail allowed, the call is silenced but not answered or ended.
						// Only the log is marked blocked, optionally written, and sent for
						// deletion.
						callLog.setCallBlocked(contactInfo, spaContext);
						if (contactInfo.isKeepBlockedCallLogs()) {
							writeCallLogEntry(callLog);
						}
						Log.i(TAG, "onCallStateChanged: callLog:\n"+callLog.printLog());
						removeCallLogs(contactInfo.phoneID, CallLog.Calls.INCOMING_TYPE, callLog);
					}
					

					Log.i(TAG, "onCallStateChanged: handled ringing blocked call, call state: "+telephony.getCallState());

				} catch (Exception e) {
					e.printStackTrace();
					try {
						telephonyService.silenceRinger();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				
			} else {
				// Unblocked calls are marked ringing. A hidden contact gets the decoy screen,
				// which needs NEW_TASK when started from a non-activity context.
				callLog.setCallRinging(contactInfo, spaContext);

				if (contactInfo.isCallHidden()) {
					Intent incomingCall = new Intent(spaContext, SpaTextDecoyIncomingCall.class);
					incomingCall.putExtra(SpaTextConsts.AUTH_STATUS, true);
					incomingCall.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					spaContext.startActivity(incomingCall);
				} else {
					if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onCallStateChanged: creating state listener");
				}
				
				// A new CallEndListener sharing callLog is registered on each ringing event from
				// the contact and follows the call from here.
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
     * Hangs up the current call, using the waits as sleeps. The method is synchronized because
     * Object.wait needs the monitor, and the inner synchronized blocks re-enter it. It always
     * pauses 150 ms first; after an off-hook state it also polls every 50 ms while the state is
     * RINGING, up to 200 polls.
     */
    public synchronized void endCallNow() {

	    boolean endedCall=false;

	    Log.i(TAG, "endCallNow: ending blocked call, waiting 150ms");
	    synchronized(this) {
		    try {
			    this.wait(150);
			    Log.i(TAG, "endCallNow: waited 150ms");

		    } catch (Exception e) {
			    Log.i(TAG, "endCallNow: error waiting 150ms");
		    }
	    }

	    if (wasOffHook) {
		    Log.i(TAG, "endCallNow: phone was offhook - waiting for ringing to stop");
		    for (int count=0; ((telephony.getCallState() & TelephonyManager.CALL_STATE_RINGING)==TelephonyManager.CALL_STATE_RINGING) & (count<200); count++) {
			    try { this.wait(50); } catch (Exception e) {}
		    }
		    Log.i(TAG, "endCallNow: phone was offhook - done waiting for ringing to stop");
	    }

		Log.i(TAG, "endCallNow: incoming number blocked: "+contactInfo.phoneID);

	    // Makes up to three endCall attempts, each followed by a 150 ms pause. The loop stops once
	    // endCall returns true, and a thrown exception sets errorEndingCall and stops it at once.
	    for (int count=0; (!endedCall) & (count<3);count++) {
		    try {
			    endedCall = telephonyService.endCall();
			    Log.i(TAG, "endCallNow: terminated, call state: " + telephony.getCallState());
			    synchronized(this) {
				    try {
					    this.wait(150);
					    Log.i(TAG, "endCallNow: waited 150ms");

				    } catch (Exception e) {
					    Log.i(TAG, "endCallNow: error waiting 150ms");
				    }
			    }

		    } catch (Exception e) {
			    errorEndingCall = true;
			    e.printStackTrace();
			    Log.i(TAG, "endCallNow: error ending call");
			    break;
		    }
	    }
	    
		// Worked case: on the first call errorEndingCall is still true from its initializer, so
		// the toggle runs even if endCall returned true. Later, the toggle runs only after an
		// exception or three false results.
		if (errorEndingCall | !endedCall) {
			// toggle airplane mode to drop the call

			boolean airplaneModeOn=true;
			
			// airplaneModeOn is always true, so this writes 1 and the later write puts 0.
			try {
				Log.i(TAG, "endCallNow: turning airplane mode on");
				Settings.System.putInt(spaContext.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, airplaneModeOn ? 1 : 0);

			} catch (Exception e) {
				Log.i(TAG, "endCallNow: error turning on airplane mode");
			}
			
			synchronized(this) {
				Log.i(TAG, "endCallNow: waiting for airplane mode on");

				// The monitor is held for each 150 ms wait. The loop leaves only once the setting
				// reads 1.
				while (Settings.System.getInt(
						spaContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)==0) {
					
					try {
						this.wait(150);
					    Log.i(TAG, "endCallNow: waited 150ms");

					} catch (Exception e) {
					    Log.i(TAG, "endCallNow: error waiting 150ms");
					}
				}
			}


			// Once the setting reads 1, it is written back to 0 so airplane mode is off again.
			try {
				Log.i(TAG, "endCallNow: turning radio on");
				Settings.System.putInt(spaContext.getContentResolver(),
		        Settings.System.AIRPLANE_MODE_ON, airplaneModeOn ? 0 : 1);

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "endCallNow: error turning radio on");
			}
			
		}
		
		// Clearing both flags keeps a later off-hook event from ending a call, and limits the next
		// toggle to real failures.
		endCall=false;
		errorEndingCall=false;

	    Log.i(TAG, "endCallNow: done");

    }
    
	/**
	 * Opens the decoy incoming-call screen with only FLAG_ACTIVITY_NEW_TASK. Unlike the ringing
	 * path, it adds no AUTH_STATUS extra.
	 */
	public void startCallScreen() {
		Intent callIntent = new Intent(spaContext, SpaTextDecoyIncomingCall.class);
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		spaContext.startActivity(callIntent);
	}
    
    /**
     * Marks the given log completed, then passes the callLog field to logCall. Every caller here
     * passes that field, so both are one object.
     */
    public void writeCallLogEntry(SpaTextCallLog tmpCallLog) {
		
		tmpCallLog.setCallCompleted(contactInfo, spaContext);

		logCall(callLog);
    }
    
    /**
     * Sends the number, a write_log marker and the log to CallLogMonitor. startService returns
     * before the service acts.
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
