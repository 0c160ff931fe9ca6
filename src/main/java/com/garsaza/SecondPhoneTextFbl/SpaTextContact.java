/*
 * Models one contact: its name, number, message and error counters, and a bit set secCd that packs
 * the per-contact blocking and hiding options. Each setter sets or clears its bit with OR or
 * AND-NOT, and the matching getter masks secCd and compares the result with that bit. Some setters
 * touch two bits: unblocking also turns off saving of blocked messages, and blocking without
 * voicemail also turns on call blocking. setSpaId keeps the spaId boolean and SPA_ID_FLG in step.
 * The small helpers wrap text in HTML tags for display.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

public class SpaTextContact {
	String TAG = "SpaTextContact";
	
	// wrapper for SpaTextNotification options
	SpaTextNotification notifyOptions;
	
	// actual contact information
	String name = "";
	String nameId = "";
	String type = ""; 
	
	String phoneID;
	
	/**
	 * The flags are distinct powers of two from 0x01 to 0x400, so they can be combined freely; for
	 * example, SPA ID plus blocked calls is 0x01 | 0x20 = 0x21.
	 */
	int secCd = 0;
    public static final int SPA_ID_FLG = 0x01;
    public static final int BLOCK_MSGS_FLG = 0x02;
    public static final int SAVE_BLOCKED_MSGS_FLG = 0x04;
    public static final int FORBIDDEN_FLG = 0x08;
    public static final int FAKE_FLG = 0x10;
    public static final int BLOCK_CALLS = 0x20;
    public static final int KEEP_BLOCKED_CALL_LOGS = 0x40;
    public static final int HIDE_CALLS = 0x80;
    public static final int NO_STD_CALL_LOGS = 0x100;
    public static final int KEEP_HIDDEN_CALL_LOGS = 0x200;
    public static final int CALL_BLOCK_NO_VOICEMAIL = 0x400;
	/**
	 * isSpaId returns this boolean, not the bit, so the two agree only when changes go through
	 * setSpaId.
	 */
	boolean spaId = false;
	boolean exists = true;		// whether the contact still exists
	int newMsgCount = 0;
	int sendErrCount = 0;
	int deliveryErrCount = 0;
	int missedCallsCount = 0;
	int msgCount = 0;
	
	// constructor
	public SpaTextContact(String id) {
		phoneID = id;
		spaId = false;
		// This constructor creates its own SpaTextNotification for the id, while the second one
		// uses the object the caller passes in.
		notifyOptions = new SpaTextNotification(id);
	}

	public SpaTextContact(String id,SpaTextNotification tmpNotify) {
		phoneID = id;
		spaId = false;
		notifyOptions = tmpNotify;
	}

	public boolean newMsgs() {
		// The non-short-circuit | checks all four counters, and any counter above zero gives true;
		// for example, newMsgCount 0 and sendErrCount 2 returns true.
		return (newMsgCount > 0 | missedCallsCount > 0 | sendErrCount > 0 | deliveryErrCount > 0);
	}
	
	public void setSpaId(boolean isSpaId) {
		spaId = isSpaId;
		if (spaId) {
	        secCd |= SPA_ID_FLG;			 
		}
		else {
	        secCd &= ~SPA_ID_FLG;			 
		}
	}
	
	public boolean isSpaId() {
		return spaId;
	}

	public void setBlocked(boolean block) {
		// clear save blocked msgs if not blocking all msgs
		if (block) {
	        secCd |= BLOCK_MSGS_FLG;
		}
		else {
	        // Saving blocked messages requires blocking, so unblocking clears both bits. Blocking
	        // does not turn saving on.
	        secCd &= ~BLOCK_MSGS_FLG;
	        secCd &= ~SAVE_BLOCKED_MSGS_FLG;
		}
	}

	public boolean isBlocked() {
        return (secCd & BLOCK_MSGS_FLG) == BLOCK_MSGS_FLG;
	}

	public void setCallBlock(boolean call_block) {
		if (call_block) {
	        secCd |= BLOCK_CALLS;
		}
		else {
	        secCd &= ~BLOCK_CALLS;
		}
	}

	public boolean isCallBlocked() {
        return (secCd & BLOCK_CALLS) == BLOCK_CALLS;
	}

	public void setKeepBlockedCallLogs(boolean keep_logs) {
		if (keep_logs) {
	        secCd |= KEEP_BLOCKED_CALL_LOGS;
		}
		else {
	        secCd &= ~KEEP_BLOCKED_CALL_LOGS;
		}
	}

	public boolean isKeepBlockedCallLogs() {
        return (secCd & KEEP_BLOCKED_CALL_LOGS) == KEEP_BLOCKED_CALL_LOGS;
	}

	public void setCallBlockedNoVoicemail(boolean call_block_no_vm) {
		if (call_block_no_vm) {
	        // Adding distinct bits gives the same result as OR: 0x400 + 0x20 = 0x420. Clearing
	        // this option later leaves BLOCK_CALLS set.
	        secCd |= (CALL_BLOCK_NO_VOICEMAIL + BLOCK_CALLS);
		}
		else {
	        secCd &= ~CALL_BLOCK_NO_VOICEMAIL;
		}
	}

	public boolean isCallBlockedNoVoicemail() {
        return (secCd & CALL_BLOCK_NO_VOICEMAIL) == CALL_BLOCK_NO_VOICEMAIL;
	}

	public void setKeepCallLogs(boolean keep_logs) {
		if (keep_logs) {
	        secCd |= KEEP_HIDDEN_CALL_LOGS;
		}
		else {
	        secCd &= ~KEEP_HIDDEN_CALL_LOGS;
		}
	}

	public boolean isKeepCallLogs() {
        return (secCd & KEEP_HIDDEN_CALL_LOGS) == KEEP_HIDDEN_CALL_LOGS;
	}

	public void setCallHide(boolean call_hide) {
		if (call_hide) {
	        secCd |= HIDE_CALLS;
		}
		else {
	        secCd &= ~HIDE_CALLS;
		}
	}

	public boolean isCallHidden() {
        return (secCd & HIDE_CALLS) == HIDE_CALLS;
	}

	public void setCallLogDelete(boolean call_log_delete) {
		if (call_log_delete) {
	        secCd |= NO_STD_CALL_LOGS;
		}
		else {
	        secCd &= ~NO_STD_CALL_LOGS;
		}
	}

	public boolean isCallLogDelete() {
        return (secCd & NO_STD_CALL_LOGS) == NO_STD_CALL_LOGS;
	}

	public void setForbidden(boolean forbidden) {
		if (forbidden) {
			secCd |= FORBIDDEN_FLG;
		}
		else {
			secCd &= ~FORBIDDEN_FLG;
		}
	}
	
	public boolean isForbidden() {
		return (secCd & FORBIDDEN_FLG) == FORBIDDEN_FLG;
	}

	public void setFake(boolean fake) {
		if (fake) {
			secCd |= FAKE_FLG;
		}
		else {
			secCd &= ~FAKE_FLG;
		}
	}
	
	public boolean isFake() {
		return (secCd & FAKE_FLG) == FAKE_FLG;
	}

	public void setSaveBlockedMsgs(boolean saveMsgs) {
		if (saveMsgs) {
			secCd |= SAVE_BLOCKED_MSGS_FLG;
		}
		else {
			secCd &= ~SAVE_BLOCKED_MSGS_FLG;
		}
		if (SpaTextConsts.debugLevel > 7) {
			// secCd is logged in decimal, so blocked plus saved (0x06) prints as 6.
			Log.i(TAG,"setSaveBlockedMsgs: "+secCd);
		}
	}

	public boolean saveBlockedMsgs() {
		return (secCd & SAVE_BLOCKED_MSGS_FLG) == SAVE_BLOCKED_MSGS_FLG;
	}
	
	// utility routine to show name if available or number if no name available
	public String getNameOrPhoneId() {
		// An empty name falls back to the formatted phone number. The name must not be null, since
		// length() is called on it.
		if(name.length() < 1) {
			return PhoneNumberUtils.formatNumber(phoneID);
		}
		else {
			return name; 
		}
	}
	
    public String makeBold(String str) { 
        // str is inserted as is, so any markup it already holds stays in the output, and a null
        // str gives "<b>null</b>".
        return "<b>"+str+"</b>";  
    }
    public String makeItalic(String str) {
        return "<i>"+str+"</i>";  
    }
    public String makeSmall(String str) {
        return "<small>"+str+"</small>";  
    }
    public String makeBig(String str) {
        return "<big>"+str+"</big>";  
    }
}
