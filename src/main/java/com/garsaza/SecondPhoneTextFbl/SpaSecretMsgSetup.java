/*
 * Screen that stores a subscriber ID and code in private shared preferences and starts or stops
 * the background mail-polling SpaService to match. A non-empty saved SubID is what makes
 * subscription true, and onCreate and the SubID handlers rewrite the SubscriptionChecked key from
 * it. Starting the service passes the phone IDs held in SpaTextDB and a wait time: activeWaitTime
 * from onCreate and the handlers, inactiveWaitTime when the screen pauses. The save and view
 * handlers share one edit field, which they read or fill for either the ID or the code.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class SpaSecretMsgSetup extends Activity{
	SpaTextDB spaDB;
    CheckBox subCheck;
    /**
     * Preference file holding the SubscriptionChecked, SubID and SubCd keys.
     */
    String PREFS_NAME = "AuthPrefFile";

    TextView secretInfoLbl;
    EditText mySubET;
    Button webBtn;

    String TAG = "BaseScreen";
    String phoneID = "";
    String mySubID = "";
    String mySubCd = "";
	boolean subscription = false;
	
	/** Called when the activity is first created. */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smssecret);
    	spaDB = new SpaTextDB(this);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The stored flag read here is replaced just below by whether SubID is non-empty.
        subscription = settings.getBoolean("SubscriptionChecked", false);
        mySubID = settings.getString("SubID", "");
        mySubCd = settings.getString("SubCd", "");

		mySubET = (EditText) findViewById(R.id.smsMySubIDEditTxt);

		// Example: a SubID of "abc" stores true and starts polling, while an empty SubID stores
		// false and stops the service.
		if (mySubID.length() > 0) {
			subscription = true;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("SubscriptionChecked", subscription);
			editor.commit();
		} else {
			subscription = false;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("SubscriptionChecked", subscription);
			editor.commit();
		}

        if(subscription){
            pop3Service(SpaService.activeWaitTime);
        }else{
            stopPOP3Service();
        }
    }

    /**
     * Saves the field text as SubID and then clears the field; saving empty text ends the
     * subscription and stops polling. The local mySubID shadows the field, so the field keeps its
     * earlier value.
     */
    public void spaSaveMySubID(View v) {
		mySubET = (EditText) findViewById(R.id.smsMySubIDEditTxt);
		String mySubID = mySubET.getText().toString();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
		if (mySubID.length() > 0) {
			subscription = true;
			editor.putBoolean("SubscriptionChecked", subscription);
		} else {
			subscription = false;
			editor.putBoolean("SubscriptionChecked", subscription);
		}
        editor.putString("SubID", mySubID);

        // Commit the edits!
        editor.commit();
		if (SmsIntentReceiver.debugLevel > 4){
			Log.i(TAG, "saveMySubID: Subscriber ID saved: " + mySubID);
		}
		mySubET.setText("");
		mySubET.selectAll();
        if(subscription){
            pop3Service(SpaService.activeWaitTime);
        } else{
            stopPOP3Service();
        }
	}
	
    /**
     * Shows the saved SubID in the label and field and recomputes the flag; it starts polling when
     * subscribed but, unlike the save handler, does not stop it otherwise.
     */
    public void spaViewMySubID(View v) {
		mySubET = (EditText) findViewById(R.id.smsMySubIDEditTxt);
        secretInfoLbl = (TextView) findViewById(R.id.smsMySubIDLbl);
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		mySubID = settings.getString("SubID", "");
		secretInfoLbl.setText(("Subscriber ID:"+ mySubID));
		mySubET.setText(mySubID);
		mySubET.selectAll();

        SharedPreferences.Editor editor = settings.edit();
		if (mySubID.length() > 0) {
			subscription = true;
			editor.putBoolean("SubscriptionChecked", subscription);
		} else {
			subscription = false;
			editor.putBoolean("SubscriptionChecked", subscription);
		}
        // Commit the edits!
        editor.commit();
        if(subscription){
            pop3Service(SpaService.activeWaitTime);
        }
    }
    
    
    /**
     * Saves the field text as SubCd without touching the subscription flag, then restarts or stops
     * the service according to the flag already held.
     */
    public void spaSaveMySubCD(View v) {
		mySubET = (EditText) findViewById(R.id.smsMySubIDEditTxt);
        secretInfoLbl = (TextView) findViewById(R.id.smsMySubIDLbl);
		String mySubCd = mySubET.getText().toString();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SubCd", mySubCd);

        // Commit the edits!
        editor.commit();
		if (SmsIntentReceiver.debugLevel > 4){
			Log.i(TAG, "saveMyPhoneID: Subscriber Code saved");
		}
		mySubET.setText("");
		mySubET.selectAll();
        if(subscription){
            pop3Service(SpaService.activeWaitTime);
        } else{
            stopPOP3Service();
        }
	}

    /**
     * Only displays the stored code; preferences and the service are left unchanged.
     */
    public void spaViewMySubCD(View v) {
		mySubET = (EditText) findViewById(R.id.smsMySubIDEditTxt);
        secretInfoLbl = (TextView) findViewById(R.id.smsMySubIDLbl);
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		mySubCd = settings.getString("SubCd", "");
		secretInfoLbl.setText(("Subscriber Code:"+ mySubCd));
		mySubET.setText(mySubCd);
		mySubET.selectAll();
    }

    /**
     * The no-argument form uses the inactive wait time.
     */
    public void pop3Service(){
        pop3Service(SpaService.inactiveWaitTime);
    }

    public void pop3Service(Long waitTime){
        // The database is open only while allPhoneID runs and is then closed with the connection
        // that open returned.
        SpaTextDBConn tmpConn = spaDB.open(false);
        pop3Service(spaDB.allPhoneID(), waitTime);
        spaDB.close(tmpConn);
    }

    /**
     * Does nothing when there are no phone IDs, so a running service keeps its old extras.
     * Otherwise it stops any running service first, then starts it with the ID list and wait time
     * as the FromId and WaitTime extras.
     */
    public void pop3Service(String[] ids, Long waitTime) {
        //Start "popService"
        if(ids != null && ids.length >0){
            stopService(new Intent(SpaSecretMsgSetup.this, SpaService.class));

            Intent popStart = new Intent(SpaSecretMsgSetup.this, SpaService.class);
            popStart.putExtra("FromId", ids);
            popStart.putExtra("WaitTime", waitTime);

            if (SmsIntentReceiver.debugLevel > 8){
                Log.i(TAG, "pop3Service: Starting popService");
            }
            startService(popStart);
            if (SmsIntentReceiver.debugLevel > 8){
                Log.i(TAG, "pop3Service: Started popService");
            }
        }
    }

    public void stopPOP3Service(){
        //Stop "popService"
        if (SmsIntentReceiver.debugLevel > 8){
            Log.i(TAG, "stopPOP3Service: stopping popService");
        }
        stopService(new Intent(getApplicationContext(), SpaService.class));

    }    
    
    @Override
    public void onResume() {
        super.onResume();
        // Re-inflates the layout, so views looked up in onCreate are replaced; each handler
        // therefore looks its views up again.
        setContentView(R.layout.smssecret);

    }

    @Override
    public void onPause() {
        super.onPause();

        // When the screen is left, the service is restarted with the inactive wait time, or
        // stopped if there is no subscription.
        if(subscription){
            pop3Service(SpaService.inactiveWaitTime);
        } else{
            stopPOP3Service();
        }
    }
}
