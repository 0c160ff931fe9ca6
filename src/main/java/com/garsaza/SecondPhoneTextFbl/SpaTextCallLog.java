package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Follows one call and fills the call-log entry (a SpaTextMsg) that is written into the contact's
 * thread. It travels to CallLogMonitor as the "call_log" extra.
 */
public class SpaTextCallLog implements Parcelable {
	SpaTextMsg callMsg;
	long callStart = 0;
	boolean answered = false;

	public SpaTextCallLog(SpaTextMsg msg) {
		callMsg = msg;
	}

	private void start(SpaTextContact contact, Context ctx, int textId) {
		callMsg.msgPhoneID = contact.phoneID;
		callMsg.msgTxt = ctx.getString(textId);
		callMsg.msgTimestamp = new Date();
		callStart = callMsg.msgTimestamp.getTime();
	}

	/**
	 * Clears whatever an earlier call left, ready for the next one of this contact.
	 */
	public void resetCallLog(SpaTextContact contact, Context ctx) {
		callMsg.msgFlgs = 0;
		callMsg.msgRingDuration = 0;
		answered = false;
		start(contact, ctx, R.string.sysBlank);
	}

	public void setCallDialed(SpaTextContact contact, Context ctx) {
		callMsg.setCallLogOutgoing(true);
		start(contact, ctx, R.string.callLogOutgoingCall);
	}

	public void setCallRinging(SpaTextContact contact, Context ctx) {
		callMsg.msgFlgs = 0;
		answered = false;
		callMsg.setCallLogIncoming(true);
		start(contact, ctx, R.string.callLogIncomingCall);
	}

	/**
	 * A blocked call shows as new, like a missed one.
	 */
	public void setCallBlocked(SpaTextContact contact, Context ctx) {
		callMsg.msgFlgs = 0;
		callMsg.setCallLogBlocked(true);
		callMsg.setNewMsg(true);
		start(contact, ctx, R.string.callLogBlockedDescr);
	}

	/**
	 * Ends the entry: an incoming call nobody answered becomes a new missed call; the others keep
	 * their text and get the call's length.
	 */
	public void setCallCompleted(SpaTextContact contact, Context ctx) {
		callMsg.msgPhoneID = contact.phoneID;
		callMsg.msgRingDuration = System.currentTimeMillis() - callStart;
		if (callMsg.isCallLogIncoming() && !answered) {
			callMsg.setCallLogIncoming(false);
			callMsg.setCallLogMissed(true);
			callMsg.setNewMsg(true);
			callMsg.msgTxt = ctx.getString(R.string.callLogMissedDescr);
		}
	}

	public String getPhoneID() {
		return callMsg.msgPhoneID;
	}

	public String printLog() {
		return "answered: " + answered + "\n\t" + callMsg.printLog();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(callMsg.msgPhoneID);
		out.writeString(callMsg.msgTxt);
		out.writeInt(callMsg.msgFlgs);
		out.writeLong(callMsg.msgTimestamp == null ? 0 : callMsg.msgTimestamp.getTime());
		out.writeLong(callMsg.msgRingDuration);
		out.writeLong(callStart);
		out.writeInt(answered ? 1 : 0);
	}

	public static final Parcelable.Creator<SpaTextCallLog> CREATOR = new Parcelable.Creator<SpaTextCallLog>() {
		public SpaTextCallLog createFromParcel(Parcel in) {
			SpaTextCallLog log = new SpaTextCallLog(new SpaTextMsg());
			log.callMsg.msgPhoneID = in.readString();
			log.callMsg.msgTxt = in.readString();
			log.callMsg.msgFlgs = in.readInt();
			log.callMsg.msgTimestamp = new Date(in.readLong());
			log.callMsg.msgRingDuration = in.readLong();
			log.callStart = in.readLong();
			log.answered = in.readInt() == 1;
			return log;
		}

		public SpaTextCallLog[] newArray(int size) {
			return new SpaTextCallLog[size];
		}
	};
}
