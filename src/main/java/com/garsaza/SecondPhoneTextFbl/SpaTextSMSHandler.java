package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

public class SpaTextSMSHandler {
    
    public static final String NOTIFY_MODE = "NotifyMode";  // notification mode field name
    public static final String NOTIFY_NORMAL = "Normal";    // notification mode normal status
    public static final String NOTIFY_QUIET = "Quiet";      // notification mode quiet status
    public static final String NOTIFY_STEALTH = "Stealth";  // notification mode stealth status
    
    
    String TAG = "SpaTextSMSHandler";
    Context spaContext;             // application context to send notifications
    boolean modeNormal = true;      // mode to show all alerts (normal and error mode)
    boolean modeQuiet = false;      // mode to only show error messages
    boolean modeStealth  = false;   // mode to show no notifications
    boolean deliveryConfirm = false;// recipient confirms delivery of message
    boolean sendConfirm = false;    // wireless provider confirms send of message
    boolean checkModes = true;      // check if notification modes need to be set
    
    String SENT = "SPA_SMS_SENT";           // sent receiver identifier
    String DELIVERED = "SPA_SMS_DELIVERED"; // delivered receiver identifier
    
    Class launchClass = SpaTextAuthenticate.class;
    private Runnable smsRunnable;
    
    private BroadcastReceiver smsReceiverSend,     // confirmation of message send
    smsReceiverDelivery;  // confirmation of message delivery
    
    public SpaTextSMSHandler(Context context) {
        spaContext = context;
        
    }
    
    // Turn off send sms confirmation register
    public void disableConfirmSend() {
        sendConfirm = false;
        if (smsReceiverSend != null) {
            try {
                spaContext.unregisterReceiver(smsReceiverSend);
            } catch (Exception e) {
                // receiver was not registered
            }
        }
    }
    
    // Register Send Receiver
    public void confirmSend(String msgId) {
        sendConfirm = true;
        if (sendConfirm && msgId != null) {
            smsReceiverSend = getSmsReceiverSend();
            spaContext.registerReceiver(smsReceiverSend, new IntentFilter(SENT+msgId));
        }
    }
    
    // Turn off delivery confirmation register
    public void disableConfirmDelivery() {
        deliveryConfirm = false;
        if (smsReceiverDelivery != null) {
            try {
                spaContext.unregisterReceiver(smsReceiverDelivery);
            } catch (Exception e) {
                // receiver was not registered
            }
        }
    }
    
    // Register Delivery Receiver
    public void confirmDelivery(String msgId) {
        deliveryConfirm = true;
        if (deliveryConfirm && msgId != null) {
            smsReceiverDelivery = getSmsReceiverDelivery();
            spaContext.registerReceiver(smsReceiverDelivery, new IntentFilter(DELIVERED+msgId));
        }
    }
    
    
    // Receive method which sends an SMS message. This sends a runnable to a new thread to isolate from
    // potential lag from network issue. 
    public void sendSMS(String pID, String msg, String mId) {
        smsRunnable = getSMSRunnable(pID, msg, mId);
        Thread smsThread = new Thread(null, smsRunnable, "SMS Send");
        smsThread.start();
        
    }
    
    /****************************************************************************************************************
     ** These methods are to handle a sent text message and update the database with the send status once received.
     *****************************************************************************************************************/
    
    // Get Send text messageReceiver to receive intents
    private BroadcastReceiver getSmsReceiverSend() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context sContext, Intent sentIntent) {
                
                // Initialiaze
                Context baseC = sContext.getApplicationContext();
                int sendStatus = 0;
                
                // Update message status based on result code and show
                // appropriate error message
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        sendStatus = SpaTextMsg.SENT_FLG;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(baseC, baseC.getString(R.string.sysMsgGenPhoneError), Toast.LENGTH_SHORT).show();
                        sendStatus = 65; 
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(baseC, baseC.getString(R.string.sysMsgPhoneSigOff), Toast.LENGTH_SHORT).show();          
                        sendStatus = 65; 
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(baseC, baseC.getString(R.string.sysMsgCorrupt), Toast.LENGTH_SHORT).show();
                        sendStatus = 65; 
                        break;                          
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(baseC, baseC.getString(R.string.sysMsgNoService), Toast.LENGTH_SHORT).show();
                        sendStatus = 65; 
                        break;                          
                }
                
                if (SpaTextConsts.debugLevel > 7) {  
                    Log.i(TAG,"smsReceiverSend.onReceive: msg flags: "+sendStatus);
                }
                
                // Update the database
                // Get the ID from the returned intent
                String msgId = sentIntent.getExtras().getString("msgId");
                if (SpaTextConsts.debugLevel > 7) {  
                    Log.i(TAG,"smsReceiverSend.onReceive: getting database");
                }
                
                // Get database
                SpaTextDB tmpDB;
                if (((SpaTextApp) baseC).getSpaTextDB() != null) {
                    tmpDB = ((SpaTextApp) baseC).getSpaTextDB();
                } else {
                    tmpDB = new SpaTextDB(baseC);
                    ((SpaTextApp) baseC).setSpaTextDB(tmpDB);
                }                
                
                SpaTextDBConn tmpConn = tmpDB.open(true);
                tmpDB.setSendStatus(msgId, sendStatus);
                
                // If send status indicated it failed then send a notification
                if ((sendStatus != SpaTextMsg.SENT_FLG)) {
                    // Get Contact info and send notification
                    SpaTextApp.smsHandler.sendNotification(tmpDB.getContact(
                            tmpDB.getMessage(msgId).msgPhoneID));    
                }
                
                tmpDB.close(tmpConn); 
                
                tmpDB.notifySentStatus();
                // One broadcast per message: this receiver is done.
                baseC.unregisterReceiver(this);

                
                if (SpaTextConsts.debugLevel > 7) {  
                    Log.i(TAG,"smsReceiverSend.onReceive: message updated");
                }
            }
        };
    }
    
    // Receiver for delivery confirmations
    private BroadcastReceiver getSmsReceiverDelivery() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context sContext, Intent deliverI) {
                
                // Initialiaze
                Context baseC = sContext.getApplicationContext();
                int deliveryStatus = 0;

                // Update message status based on result code
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        deliveryStatus = SpaTextMsg.DELIVERED_FLG;
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(baseC, baseC.getString(R.string.sysMsgDeliveryError), Toast.LENGTH_SHORT).show();
                        deliveryStatus = 65537;
                        break;                        
                } 
                
                // Update the database
                // Get the ID from the returned intent
                String msgId = deliverI.getExtras().getString("msgId");
   
                // Get database
                SpaTextDB tmpDB;
                if (((SpaTextApp) baseC).getSpaTextDB() != null) {
                    tmpDB = ((SpaTextApp) baseC).getSpaTextDB();
                } else {
                    tmpDB = new SpaTextDB(baseC);
                    ((SpaTextApp) baseC).setSpaTextDB(tmpDB);
                }                
                SpaTextDBConn tmpConn = tmpDB.open(true);
                tmpDB.setDeliveryStatus(msgId, deliveryStatus);
                
                // If delivery status indicated it failed then send a notification
                if (deliveryStatus != SpaTextMsg.DELIVERED_FLG) {
                    SpaTextApp.smsHandler.sendNotification(tmpDB.getContact(
                            tmpDB.getMessage(msgId).msgPhoneID));    
                }
                
                tmpDB.close(tmpConn);        
                
                tmpDB.notifyDeliveryStatus();
                // One broadcast per message: this receiver is done.
                baseC.unregisterReceiver(this);
            }
        };
    }  
    
    // Runnable to actually send the message
    public Runnable getSMSRunnable(String pID, String msg, String mId) {    
        
        if (checkModes) {
            setNotificationMode();
            checkModes = false;
        }
        
        // Temp strings to keep the runnable valid even if subsequent texts called before
        // current runnable is run.
        final String phoneNumber = pID;
        final String message = msg;
        final String msgId = mId;
        
        return (new Runnable() {
            @Override
            public void run()
            {
                if (msgId.length() > 0) {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("msgId", msgId);
                    PendingIntent sentPI = null;
                    if (sendConfirm) {
                        Intent sendI = new Intent(SENT+msgId); 
                        sendI.putExtras(mBundle);
                        sentPI = PendingIntent.getBroadcast(spaContext, 0, sendI, 0);  
                        confirmSend(msgId); 
                    }
                 
                    PendingIntent deliveredPI = null;
                    if (deliveryConfirm) {
                        Intent deliveryI = new Intent(DELIVERED+msgId);
                        deliveryI.putExtras(mBundle);
                        deliveredPI = PendingIntent.getBroadcast(spaContext, 0,  deliveryI, 0); 
                        confirmDelivery(msgId);
                    }
                    SmsManager sms = SmsManager.getDefault(); 
                    try {
                        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);                    
                        
                    } catch (Exception e) {
                        sendError(msgId, phoneNumber);
                    }
                } else {
                    sendError(msgId, phoneNumber);
                }
            }
        });  
    }  
    
    
    


    // Process an error that occurred while sending or when no message ID was generated.
    public void sendError (String msgId, String phoneNumber) {
        SpaTextDB tmpDB;
        
        if (((SpaTextApp) spaContext).getSpaTextDB() != null) {
            tmpDB = ((SpaTextApp) spaContext).getSpaTextDB();
        } else {
            tmpDB = new SpaTextDB(spaContext);
            ((SpaTextApp) spaContext).setSpaTextDB(tmpDB);
        }     
        SpaTextDBConn tmpConn = tmpDB.open(true);
        if (msgId.length() > 0) {
            // update db     
            tmpDB.setSendStatus(msgId, 65);
        }
        
        // Send error msg
        sendNotification(tmpDB.getContact(phoneNumber));

        tmpDB.close(tmpConn);
        tmpDB.notifySentStatus();          
    } 
 
    // Unregister receivers
    public void destroy() {
        if (smsReceiverSend != null) {
            try {
                spaContext.unregisterReceiver(smsReceiverSend);
            } catch (Exception e) {
                // receiver was not registered
            }
        }
        if (smsReceiverDelivery != null) {
            try {
                spaContext.unregisterReceiver(smsReceiverDelivery);
            } catch (Exception e) {
                // receiver was not registered
            }
        }
        spaContext = null;
    }
    
    public void setNotificationMode() {
        // Check if user wants to confirm that office phone sent the message
        SharedPreferences settings = spaContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
        boolean userSendConfirm = (settings.getString("confirmSend","confirmSendYes").
                equals("confirmSendYes")) ? true : false;
        if (userSendConfirm && !sendConfirm) {
            confirmSend(null);
        } else if (!userSendConfirm && sendConfirm) {
            disableConfirmSend();
        }
        
       // Check if user wants to confirm that recipient received the message                 
       boolean userDeliveryConfirm = (settings.getString("confirmDelivery","confirmDeliveryNo").
                equals("confirmDeliveryYes")) ? true : false;
       if (userDeliveryConfirm && !deliveryConfirm) {
           confirmDelivery(null);
       } else if (!userDeliveryConfirm && deliveryConfirm) {
           disableConfirmDelivery();
       }
       
       // Set screen to be shown in notification
       String screen = settings.getString(SpaTextConsts.NOTIFY_SCREEN, SpaTextConsts.NOTIFY_LOGIN_SCREEN);
       if (screen.equals(SpaTextConsts.NOTIFY_HOME_SCREEN)) {
           launchClass = SpaTextDecoyHome.class;
       } else if (screen.equals(SpaTextConsts.NOTIFY_CONTACTS_SCREEN)) {
           launchClass = SpaTextContactList.class;
       } else {
           launchClass = SpaTextAuthenticate.class;
       }
       
       // Set notification mode
       if (!settings.contains(NOTIFY_MODE)) {
           modeNormal = true;
           modeQuiet = false;   
           modeStealth  = false;      
       }  else {
            String notifyMode = settings.getString(NOTIFY_MODE, NOTIFY_NORMAL);
             
            if (notifyMode.equals(NOTIFY_NORMAL)) {
                modeNormal = true;
                modeQuiet = false;
                modeStealth = false;   
            } else if (notifyMode.equals(NOTIFY_QUIET)) {
                modeNormal = false;
                modeQuiet = true;    
                modeStealth  = false;  
            } else if (notifyMode.equals(NOTIFY_STEALTH)) {
                modeNormal = false;
                modeQuiet = false;  
                modeStealth  = true;  
            }        
        }
    }
    
    public void sendNotification(SpaTextContact tmpContact) {
        
        // Set notification mode
        setNotificationMode(); 
        
        // If stealth mode is selected no notifications should be sent. Otherwise 
        // check notification settings
        if (!modeStealth) {
            
            // Get the notification manager
            NotificationManager mNotificationManager = (NotificationManager) spaContext.getSystemService(Context.NOTIFICATION_SERVICE);            

            // Set the type of info
            Intent notificationIntent;
            notificationIntent = new Intent(spaContext, launchClass);

            // Put a boolean in this intent to show it should not be AUTHentic
            notificationIntent.putExtra(SpaTextConsts.AUTH_STATUS, false);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP); 
            PendingIntent contentIntent = PendingIntent.getActivity(spaContext, 0, notificationIntent, 0);

            int icon = R.drawable.notification_icon;        // notification icon
            CharSequence tickerText = "";                   // ticker-text
            CharSequence contentTitle = "";                 // expanded message title
            CharSequence contentText = "";                  // expanded message text
            long when = System.currentTimeMillis();         // Notification time
            Notification notification;    // Notification object
            boolean notifyMe = false;                       // is any notification to be sent
            
            // Check if statusbar should be used
            if (tmpContact.notifyOptions.statusbar == true) { 
                notifyMe = true;
                
                // Get default ticker text or custom ticker text. 
                if (tmpContact.notifyOptions.statusbarDefaultTicker) {
                    tickerText = spaContext.getString(R.string.statusNotificationTicker);            
                } else {
                    tickerText = tmpContact.notifyOptions.statusbarTicker;
                }    
                notification = new Notification(icon, tickerText, when); 
                notification.flags |= Notification.FLAG_AUTO_CANCEL;   
                
                // get default title and text or custom title and text
                if (tmpContact.notifyOptions.statusbarDefaultTitle) {
                    contentTitle = spaContext.getString(R.string.statusNotificationTitle);            
                } else {
                    contentTitle = tmpContact.notifyOptions.statusbarTitle;
                } 
                if (tmpContact.notifyOptions.statusbarDefaultText) {
                    contentText = spaContext.getString(R.string.statusNotificationText);            
                } else {
                    contentText = tmpContact.notifyOptions.statusbarText;
                }                 

            } else {
                notification = new Notification();    
            }
            
            // Set sound, vibrate and led color (regardless of whether statusbarICon is selected)
            if (tmpContact.notifyOptions.sound && modeNormal) {
                notification.defaults |= Notification.DEFAULT_SOUND; 
                notifyMe = true;
            }
            
            if (tmpContact.notifyOptions.vibrate && modeNormal) {
                notification.defaults |= Notification.DEFAULT_VIBRATE; 
                notifyMe = true;
            } 
            
            if (tmpContact.notifyOptions.light) {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notifyMe = true;
            }
            
            // Trigger the notification if any notification option is set
            if (notifyMe == true) {
                notification.setLatestEventInfo(spaContext, contentTitle, contentText, contentIntent);
                mNotificationManager.notify(R.string.smsNotificationID, notification);
            } else {
                // If default blank notification just clear out the notification
                mNotificationManager.notify(R.string.smsNotificationID, new Notification()); 
            }
        } 
    }

}
