/*
 * Holds one text message or call-log entry: phone id, text, timestamp, database id and an int of
 * bit flags. The flags record direction, draft, blocked, lock, error, delivery and call-log
 * states. Each flag has its own power-of-two constant, and each setter ORs its bit in or masks it
 * out, with a matching test method. A few setters touch more than one bit, keeping sent and
 * received exclusive and tying call sub-types to CALL_LOG. Small helpers wrap text in HTML style
 * tags, and printLog renders the fields for logging.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.util.Log;

import java.util.Date;

public class SpaTextMsg {
	/**
	 * Distinct powers of two, so any mix fits in msgFlgs; a new received message is 1|2 = 3.
	 */
	public static final int NEW_MSG_FLG=1;
    public static final int RECEIVED_FLG=2;
	public static final int SENDER_FLG=4; 
	public static final int DRAFT_MSG_FLG=8;
	public static final int BLOCKED_MSG_FLG=16;
	public static final int LOCK_MSG_FLG=32;
	public static final int SEND_ERR_FLG=64;
	public static final int FORBIDDEN_FLG=128;
	public static final int INFO_MSG_FLG=256;
	public static final int CALL_LOG=512;
	public static final int CALL_INCOMING=1024;
	public static final int CALL_OUTGOING=2048;
	public static final int CALL_MISSED=4096;
	public static final int CALL_BLOCKED=8192;
	/**
	 * Separate from SENDER_FLG: isSentMsg tests SENDER_FLG, the direction, while isSent tests this
	 * bit.
	 */
	public static final int SENT_FLG=16384;
	public static final int DELIVERED_FLG=32768;
	public static final int DELIVERY_ERR_FLG=65536;
	public static int debugLevel=0;
	
	/**
	 * Both string flags default to "X". The full constructor sets the sender flag, while the draft
	 * flag keeps "X" because no shown code assigns it.
	 */
	private String msgSenderFlg="X";
	private String msgDraftFlg="X";
	int msgFlgs=0;
	long msgRingDuration=0;
    boolean startResponse=false;
    boolean endResponse=false;
    boolean noMessages=false;
    boolean sendUpdate=false;
    boolean deliveryUpdate=false;
	/**
	 * Empty until a database id is assigned, as SpaTextListFake does from the insert result.
	 */
	String msgID="";
	String msgPhoneID;
	String msgTxt;
	Date msgTimestamp;
	
	public SpaTextMsg(){
		msgPhoneID="";
		msgTxt="";
		msgFlgs=0;
		try{
			// Date's no-argument constructor gives the current time. If reflection fails, the
			// timestamp is left null and only a log line is written.
			msgTimestamp=Date.class.newInstance();
		}
		catch(Exception e){
			Log.i("SecondPhoneText.SpaTextMsg", "SpaTextMsg: cannot create Date");
		}
	}

	/**
	 * Takes the flags as given, without resolving conflicting bits such as sender plus received.
	 */
	public SpaTextMsg(String phoneid,String msg,String senderflg,int msgflgs,Date timestamp){
		msgPhoneID=phoneid;
		msgTxt=msg;
		msgSenderFlg=senderflg;
		msgFlgs=msgflgs;
		msgTimestamp=timestamp;
	}
	
	public String getSenderFlg(){
		return msgSenderFlg;
	}
	
	public String getDraftFlg(){
		return msgDraftFlg;
	}

	public void setNewMsg(boolean new_message){
		if (new_message==true){
			msgFlgs|=NEW_MSG_FLG;
		}
		else{
			msgFlgs&=~NEW_MSG_FLG;
		}
	}
	
	public boolean isNewMsg(){
		// Masking and then comparing to the constant is true only when that bit is set, whatever
		// else msgFlgs holds.
		return (NEW_MSG_FLG==(msgFlgs&NEW_MSG_FLG));
	}
	
	/**
	 * Setting received clears SENDER_FLG so an entry is never both: 5 (new plus sender) becomes
	 * 5|2 = 7, then 7&~4 = 3. Clearing only drops RECEIVED_FLG.
	 */
	public void setReceivedMsg(boolean rec_message){
		if (rec_message==true){
			msgFlgs|=RECEIVED_FLG;
			msgFlgs&=~SENDER_FLG;
		}
		else{
			msgFlgs&=~RECEIVED_FLG;
		}
	}
	
	public boolean isReceivedMsg(){
		return (RECEIVED_FLG==(msgFlgs&RECEIVED_FLG));
	}
	
	/**
	 * Mirror of setReceivedMsg: setting sent clears RECEIVED_FLG, and clearing only drops
	 * SENDER_FLG.
	 */
	public void setSentMsg(boolean sent_message){
		if (sent_message==true){
			msgFlgs|=SENDER_FLG;
			msgFlgs&=~RECEIVED_FLG;
		}
		else{
			msgFlgs&=~SENDER_FLG;
		}
	}
	
	public boolean isSentMsg(){
		return (SENDER_FLG==(msgFlgs&SENDER_FLG));
	}
	
	public void setBlockedMsg(boolean block_message){
		if (block_message==true){
			msgFlgs|=BLOCKED_MSG_FLG;
		}
		else{
			msgFlgs&=~BLOCKED_MSG_FLG;
		}
	}
	
	public boolean isBlockedMsg(){
		return (BLOCKED_MSG_FLG==(msgFlgs&BLOCKED_MSG_FLG));
	}
	
	public void setInfoMsg(boolean info_message){
		if (info_message==true){
			msgFlgs|=INFO_MSG_FLG;
		}
		else{
			msgFlgs&=~INFO_MSG_FLG;
		}
	}
	
	public boolean isInfoMsg(){
		return (INFO_MSG_FLG==(msgFlgs&INFO_MSG_FLG));
	}
	
	/**
	 * Clearing removes CALL_LOG along with the incoming, outgoing and missed bits, but leaves
	 * CALL_BLOCKED. So 8704 (CALL_LOG|CALL_BLOCKED) becomes 8192, and isCallLog is false while
	 * isCallLogBlocked stays true.
	 */
	public void setCallLog(boolean call_log){
		if (call_log==true){
			msgFlgs|=CALL_LOG;
		}
		else{
			msgFlgs&=~(CALL_LOG | CALL_OUTGOING | CALL_MISSED | CALL_INCOMING);
		}
	}
	
	public boolean isCallLog(){
		return (CALL_LOG==(msgFlgs&CALL_LOG));
	}
	
	/**
	 * Each call sub-type setter also sets CALL_LOG, so 0 becomes 512|1024 = 1536. Clearing a
	 * sub-type leaves CALL_LOG set.
	 */
	public void setCallLogIncoming(boolean call_log){
		if (call_log==true){
			msgFlgs|=(CALL_LOG|CALL_INCOMING);
		}
		else{
			msgFlgs&=~CALL_INCOMING;
		}
	}
	
	public boolean isCallLogIncoming(){
		return (CALL_INCOMING==(msgFlgs&CALL_INCOMING));
	}

	public void setCallLogOutgoing(boolean call_log){
		if (call_log==true){
			msgFlgs|=(CALL_LOG|CALL_OUTGOING);
		}
		else{
			msgFlgs&=~CALL_OUTGOING;
		}
	}
	
	public boolean isCallLogOutgoing(){
		return (CALL_OUTGOING==(msgFlgs&CALL_OUTGOING));
	}
	
	public void setCallLogMissed(boolean call_log){
		if (call_log==true){
			msgFlgs|=(CALL_LOG|CALL_MISSED);
		}
		else{
			msgFlgs&=~CALL_MISSED;
		}
	}
	
	public boolean isCallLogMissed(){
		return (CALL_MISSED==(msgFlgs&CALL_MISSED));
	}
	
	public void setCallLogBlocked(boolean call_log){
		if (call_log==true){
			msgFlgs|=(CALL_LOG|CALL_BLOCKED);
		}
		else{
			msgFlgs&=~CALL_BLOCKED;
		}
	}
	
	public boolean isCallLogBlocked(){
		return (CALL_BLOCKED==(msgFlgs&CALL_BLOCKED));
	}
	
	public void setForbiddenMsg(boolean forbidden_message){
		if (forbidden_message==true){
			msgFlgs|=FORBIDDEN_FLG;
    	}
		else{
			msgFlgs&=~FORBIDDEN_FLG;
    	}
	}
	
	public boolean isForbiddenMsg(){
		return (FORBIDDEN_FLG==(msgFlgs&FORBIDDEN_FLG));
	}
   
	public void setDraftMsg(boolean draft_message){
		if (draft_message==true){
			msgFlgs|=DRAFT_MSG_FLG;
		}
		else{
			msgFlgs&=~DRAFT_MSG_FLG;
		}
	}
	
	public boolean isDraftMsg(){
		return (DRAFT_MSG_FLG==(msgFlgs&DRAFT_MSG_FLG));
	}
   
	public void setSentFlg(boolean msg_sent){
		if (msg_sent==true){
			msgFlgs|=SENT_FLG;
		}
		else{
			msgFlgs&=~SENT_FLG;
		}
	}
	
	public boolean isSent(){
		return (SENT_FLG==(msgFlgs&SENT_FLG));
	}
   
	public void setDeliveredFlg(boolean msg_delivered){
		if (msg_delivered==true){
			msgFlgs|=DELIVERED_FLG;
		}
		else{
			msgFlgs&=~DELIVERED_FLG;
		}
	}
	
	public boolean isDelivered(){
		return (DELIVERED_FLG==(msgFlgs&DELIVERED_FLG));
	}
   
	public void setLockMsg(boolean lock_message){
		if (lock_message==true){
			msgFlgs|=LOCK_MSG_FLG;
		}
		else{
			msgFlgs&=~LOCK_MSG_FLG;
		}
	}
	
	public boolean isLockedMsg(){
		return (LOCK_MSG_FLG==(msgFlgs&LOCK_MSG_FLG));
	}
   
	public void setSendErr(boolean send_err){
		if (send_err==true){
			msgFlgs|=SEND_ERR_FLG;
		}
		else{
			msgFlgs&=~SEND_ERR_FLG;
		}
	}
	
	public boolean hasSendErr(){
		return (SEND_ERR_FLG==(msgFlgs&SEND_ERR_FLG));
	}
	
	public void setDeliveryErr(boolean delivery_err){
		if (delivery_err==true){
			msgFlgs|=DELIVERY_ERR_FLG;
		}
		else{
			msgFlgs&=~DELIVERY_ERR_FLG;
		}
	}

	public boolean hasDeliveryErr(){
		return (DELIVERY_ERR_FLG==(msgFlgs&DELIVERY_ERR_FLG));
	}
 
	/**
	 * The text is placed between the tags unchanged, so any markup it already contains stays in
	 * effect.
	 */
	public String makeBold(String text){
		return "<b>"+text+"</b>";
	}
	
	public String makeItalic(String text){
		return "<i>"+text+"</i>";
	}
	
	public String makeSmall(String text){
		return "<small>"+text+"</small>";
	}
	
	public String makeBig(String text){
		return "<big>"+text+"</big>";
	}
	
	/**
	 * Writes one line per field and per flag test, each indented with a tab after the first.
	 * SENT_FLG, DELIVERED_FLG and DELIVERY_ERR_FLG are not among the flags shown, nor are the
	 * update and ring-duration fields.
	 */
	public String printLog(){
		StringBuilder retStr=new StringBuilder();
		retStr.append("msgID: ");retStr.append(msgID);
		retStr.append("\n\tmsgTxt:");retStr.append(msgTxt);
		retStr.append("\n\tmsgPhoneID:");retStr.append(msgPhoneID);
		retStr.append("\n\tmsgSenderFlg:");retStr.append(msgSenderFlg);
		retStr.append("\n\tmsgDraftFlg:");retStr.append(msgDraftFlg);
		retStr.append("\n\tmsgFlgs:");retStr.append(msgFlgs);
		retStr.append("\n\tmsgTimestamp:");retStr.append(msgTimestamp);

		retStr.append("\n\tstartResponse:");retStr.append(startResponse);
		retStr.append("\n\tendResponse:");retStr.append(endResponse);
		retStr.append("\n\tnoMessages:");retStr.append(noMessages);
		retStr.append("\n\tNEW_MSG_FLG:");retStr.append(isNewMsg());
		retStr.append("\n\tRECEIVED_FLG:");retStr.append(isReceivedMsg());
		retStr.append("\n\tSENDER_FLG:");retStr.append(isSentMsg());
		retStr.append("\n\tDRAFT_MSG_FLG:");retStr.append(isDraftMsg());
		retStr.append("\n\tBLOCKED_MSG_FLG:");retStr.append(isBlockedMsg());
		retStr.append("\n\tLOCK_MSG_FLG:");retStr.append(isLockedMsg());
		retStr.append("\n\tSEND_ERR_FLG:");retStr.append(hasSendErr());
		retStr.append("\n\tFORBIDDEN_FLG:");retStr.append(isForbiddenMsg());
		retStr.append("\n\tINFO_MSG_FLG:");retStr.append(isInfoMsg());
		retStr.append("\n\tCALL_LOG:");retStr.append(isCallLog());
		retStr.append("\n\tCALL_INCOMING:");retStr.append(isCallLogIncoming());
		retStr.append("\n\tCALL_OUTGOING:");retStr.append(isCallLogOutgoing());
		retStr.append("\n\tCALL_MISSED:");retStr.append(isCallLogMissed());
		retStr.append("\n\tCALL_BLOCKED:");retStr.append(isCallLogBlocked());
		retStr.append("\n");
		return retStr.toString();
	}
}
