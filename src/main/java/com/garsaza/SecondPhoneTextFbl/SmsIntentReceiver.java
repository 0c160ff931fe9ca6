package com.garsaza.SecondPhoneTextFbl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Calendar;

/*
 * This class implements the SMS message interceptor.
 * It takes in new SMS messages from known contacts, stores them
 * in the database (blocked messages only if the contact saves them)
 * and launches a notification for contacts that are not blocked.
 * On boot it restarts the SpaService when SpaTexts are active.
 */
public class SmsIntentReceiver extends BroadcastReceiver {
	
	String TAG="SmsIntentReceiver";
	SpaTextDB spaDB;
	
	SmsMessage tmpMsg;
	
	public static final int MSGNOTIFICATION = 110;
	
	public static int debugLevel = SpaTextConsts.debugLevel;
	
	/**
	 * Builds one SmsMessage per PDU in the "pdus" extra, in order. If the extra is missing or
	 * malformed the failure is only logged and null is returned. If a later PDU fails, the array
	 * keeps the messages built so far and nulls after them.
	 */
	private SmsMessage[] getMessagesFromIntent(Intent intent) {
        SmsMessage retMsgs[] = null;
        Bundle bndl = intent.getExtras();
        try {
            Object pdus[] = (Object[]) bndl.get("pdus");
            retMsgs = new SmsMessage[pdus.length];
            for (int n = 0; n < pdus.length; n++) {
                byte[] byteData = (byte[]) pdus[n];
                retMsgs[n] = SmsMessage.createFromPdu(byteData);
            }
        } catch (Exception e) {
            Log.e("GetMessages", "fail", e);
        }
        return retMsgs;
    }

    private void removeMessageFromIntent(Intent intent) {
        // abortBroadcast stops lower-priority receivers of this ordered broadcast from getting the
        // SMS, so a matched message stays out of other apps.
        abortBroadcast();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// On boot the service is restarted only when "SubscriptionChecked" is stored as true.
    	if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
    		// restart the SpaService if there are any SpaTexts active
    		SharedPreferences settings = context.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
			boolean subscription = settings.getBoolean("SubscriptionChecked",false); 
			String toId = settings.getString("SubID", "");
			
			if (subscription) {
    		// check for activated phone IDs
				// post intent to start spaService
				if (((SpaTextApp) context.getApplicationContext()).getSpaTextDB()!=null)
        			spaDB = ((SpaTextApp) context.getApplicationContext()).getSpaTextDB();
				else {
					// The new database is stored on the application, so later broadcasts reuse the
					// same instance.
					spaDB = new SpaTextDB(context.getApplicationContext());
					((SpaTextApp) context.getApplicationContext()).setSpaTextDB(spaDB);
				}
				// This connection is held only long enough to read the IDs.
				SpaTextDBConn tmpConn = spaDB.open(false);
				String[] fromIds = spaDB.allSpaID();
				spaDB.close(tmpConn);
				
				// The service starts only if at least one ID exists. It gets all IDs, the stored
				// "SubID" (empty string when unset) and the inactive wait time.
				if (fromIds.length>0) {
					Intent spaIntent = new Intent(context, SpaService.class);
					spaIntent.putExtra("FromId", fromIds);
					spaIntent.putExtra("ToId", toId);
					spaIntent.putExtra("WaitTime", SpaService.inactiveWaitTime);
					context.startService(spaIntent);
				}
			}
    	}
		
    	// Each PDU is handled on its own, so a message split over several PDUs is stored and
    	// notified once per part.
    	if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            SmsMessage[] msg = getMessagesFromIntent(intent);
            
            for (int i=0; i<msg.length; i++) {
                if (msg[i] != null) {
                    String pID = msg[i].getOriginatingAddress();
                    // open database connection
                    if (((SpaTextApp) context.getApplicationContext()).getSpaTextDB()!=null)
	        			spaDB = ((SpaTextApp) context.getApplicationContext()).getSpaTextDB();
	        		else   {
	        			spaDB = new SpaTextDB(context);
	        			((SpaTextApp) context.getApplicationContext()).setSpaTextDB(spaDB);
	        		}
                    
                    if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onReceive: open database");
                    
	        		// Paired with the close below, which runs whether or not the sender matched.
	        		SpaTextDBConn tmpConn = spaDB.open(false);
	        		
	        		if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onReceive: filter contacts");
	        		// filter phone ID
	        		String filterPID = spaDB.comparePhoneID(pID);
	        		
	        		// An empty result means the sender is not a stored contact; the message is
	        		// left for the system untouched.
	        		if(filterPID.length()>0) {
	                	//If this message belong to a contact

		        		if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onReceive: checking for null msgs");
	                	
	                	String message = msg[i].getDisplayMessageBody(); // text in the SMS
	                	
	                    //create a contact object
	            		SpaTextContact tmpContact = new SpaTextContact(pID);
	
	            		if (SpaTextConsts.debugLevel>8) Log.i(TAG, "onReceive: originating address:" + pID);
	            		// Trimming first means whitespace-only bodies are neither stored nor
	            		// notified. The broadcast is still aborted for them below.
	            		if (message!=null) message = message.trim();
	            		
	            		// ensure message received is not empty
	                    if ((message!=null) && (message.length()>0)) {
	                    	if (SpaTextConsts.debugLevel>8) Log.i(TAG, "MessageListener:"+message);
	                        //create message
			                  SpaTextMsg tmpMsg = new SpaTextMsg();
			                  tmpMsg.setReceivedMsg(true);
			                  tmpMsg.setNewMsg(true);
			                  // Local receive time, not the timestamp carried in the SMS.
			                  tmpMsg.msgTimestamp = Calendar.getInstance().getTime();
			                  tmpMsg.msgTxt = message;
			                  // Stores the matched ID form rather than the raw originating
			                  // address.
			                  tmpMsg.msgPhoneID = filterPID;
	                    	// On a lookup or insert error the message is not stored, so it is left
	                    	// to the system: the broadcast goes on to the other receivers.
	                    	try {
			                  tmpContact = spaDB.getContact(filterPID);
			                  tmpContact.notifyOptions = spaDB.getNotification(filterPID);
			                  // A blocked contact's message is kept only when that contact saves
			                  // blocked messages, and it is flagged as blocked.
			                  if (!tmpContact.isBlocked()) spaDB.insertTxtEntry(tmpMsg);
			                  else if (tmpContact.isBlocked() && tmpContact.saveBlockedMsgs()) {
			                	  // save blocked message
			                	  tmpMsg.setBlockedMsg(true);
			                	  spaDB.insertTxtEntry(tmpMsg);
			                  }
	                    	} catch (Exception e) {
	                    		spaDB.close(tmpConn);
	                    		return;
	                    	}
                    	
		                  //send notification
		                  if (!tmpContact.isBlocked()) SpaTextApp.smsHandler.sendNotification(tmpContact);
	                    }
	                    //remove message from the system
	                    removeMessageFromIntent(intent);
	        		}
 
                	spaDB.close(tmpConn);
                }
            }
        }
        
    }
}
