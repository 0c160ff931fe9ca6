/*
 * Builds the settings screen. The code finds the menu rows in the layout and gives them list-style
 * press feedback. It reads every spa ID from the database and, when the SubscriptionChecked
 * preference is true, restarts SpaService with those IDs. It then clears the app's notification
 * and shows the upgrade row only when freeVersion is true. Each public method that takes a View
 * opens one screen or dialog, and each screen gets its own request code from SpaTextConsts.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SpaTextConfig extends Activity {
	
	// constants
	String TAG = "SpaTextConfig";
	String PHONEID = "PhoneId";
	
	// variables
	String phoneID = "";
	LinearLayout aboutUs;
	LinearLayout viewLog;
	LinearLayout shortcutInfo;
	LinearLayout passwordSet;
	LinearLayout wipeSet;
	LinearLayout viewUpgrade;
	Button setupMsgs;
	Button secretSetup;
	Button viewMsgs;
	Bundle savedState;
	Context spaContext;
	
	SpaTextDB spaDB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.configuration);
		
		savedState = savedInstanceState;
		spaContext = this;
		
		// add list item - About Us
		aboutUs = (LinearLayout) findViewById(R.id.configAboutUsInfo);
		// A throwaway ListView is built for each row only to borrow the platform's default list
		// selector drawable, so these plain LinearLayout rows highlight when pressed, just like
		// list items.
		aboutUs.setBackgroundDrawable(new ListView(this).getSelector());
		
		// add list item - View Log
		viewLog = (LinearLayout) findViewById(R.id.configViewLogInfo);
		viewLog.setBackgroundDrawable(new ListView(this).getSelector());
		
		// add list item - Shortcut
		shortcutInfo = (LinearLayout) findViewById(R.id.configShortcutInfo);
		shortcutInfo.setBackgroundDrawable(new ListView(this).getSelector());

		// add list item - Set Password
		passwordSet = (LinearLayout) findViewById(R.id.configPasswordInfo);
		passwordSet.setBackgroundDrawable(new ListView(this).getSelector());
		
		// add list item - Wipe
		wipeSet = (LinearLayout) findViewById(R.id.configWipeInfo);
		wipeSet.setBackgroundDrawable(new ListView(this).getSelector());
		
    	// initialize log db access
    	if (spaDB == null) {
    		spaDB = new SpaTextDB(this);
    	}
		if (SpaTextConsts.debugLevel > 3) {
			Log.i(TAG,"onCreate: opening and closing database");
		}
		// The handle returned by open must be passed back to close, so the ID query has to run
		// between the two calls.
		SpaTextDBConn tmpConn = spaDB.open(false);
    	
		// collect all spa accounts to listen for new msgs
		String[] ids = spaDB.allSpaID();
		spaDB.close(tmpConn);
		
		SharedPreferences settings = getSharedPreferences(SpaTextConsts.PREFS_NAME, MODE_PRIVATE);
		// The flag defaults to false, so while no value has been stored the service is neither
		// stopped nor started here.
		boolean subscriptionChecked = settings.getBoolean("SubscriptionChecked", false);
		if (subscriptionChecked) {
	    	// stop old instance of pop service
        	Intent intent = new Intent(this, SpaService.class);
        	// On Android, startService on a running service only delivers a new intent to it, so
        	// stopping first makes the service start again with the current IDs.
        	stopService(intent);
			// need to restart popService when app is restarted
			Intent popStart = new Intent(this, SpaService.class);
			popStart.putExtra("FromId", ids);
			popStart.putExtra("WaitTime", SpaService.activeWaitTime);
			// These log lines check SmsIntentReceiver.debugLevel, not SpaTextConsts.debugLevel, so
			// each level has to be raised on its own.
			if (SmsIntentReceiver.debugLevel > 8) {
				Log.i(TAG,"pop3Service: Starting popService");			
			}
			startService(popStart);
			if (SmsIntentReceiver.debugLevel > 8) {
				Log.i(TAG,"pop3Service: Started popService");
			}
		}
		// cancel notification
		cancelNotification(this);
				
		// add list item - Upgrade
		viewUpgrade = (LinearLayout) findViewById(R.id.configUpgradeInfo);
		// The listener is attached in every case; in the non-free branch the row is both disabled
		// and GONE, so it cannot be tapped.
		viewUpgrade.setOnClickListener(new View.OnClickListener() {
				@Override
			public void onClick(View v) {
				Intent upgradeIntent = new Intent(spaContext, SpaTextUpgrade.class);
				startActivityForResult(upgradeIntent,SpaTextConsts.UPGRADE);
			}
		});
	    if (SpaTextConsts.freeVersion) {
	    	viewUpgrade.setVisibility(View.VISIBLE);
			viewUpgrade.setEnabled(true);
	    }
	    else {
	    	viewUpgrade.setEnabled(false);
	    	viewUpgrade.setVisibility(View.GONE);
	    }
		// Setting RESULT_OK at creation means the caller sees OK when this screen finishes, unless
		// a later setResult replaces it.
		setResult(RESULT_OK);
	}
	
	public void spaSPAMsgDialog(View v) {
    	
    	// The dialog is built on the clicked view's context. The positive button opens a web page
    	// through ACTION_VIEW, and the negative button only dismisses the dialog.
    	AlertDialog ad = new AlertDialog.Builder(v.getContext())
    			.setTitle(R.string.secretMsgUpgradeTitle)
    			.setMessage(R.string.secretMsgUpgradeTxt)
 		   	    .setPositiveButton(R.string.secretMsgDialogBuy, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/default_subscription_products.html"));
	    		    startActivity(marketIntent);
		        }
		    })
	    	    .setNegativeButton(R.string.secretMsgDialogCancel, new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int which) {
	    	            // User cancelled the dialog
	    	        }
	    	    })
	    	    .create();
    	ad.show();
	}	
	
	/**
	 * Each launcher passes its own request code. With the current SpaTextConsts values these are
	 * SECRETMSGSETUP 11, PASSWORD 2, SETTINGS 23, WIPE 22, SHORTCUT 15, ABOUTUS 7, LOGLIST 6 and
	 * CONTACTSETUP 12.
	 */
	public void spaSecretMsgSetup(View v) {
		Intent txtSecretSetupIntent = new Intent(this, SpaSecretMsgSetup.class);
		startActivityForResult(txtSecretSetupIntent,SpaTextConsts.SECRETMSGSETUP);
	}	

	public void passwordSet(View v) {
		Intent passwordIntent = new Intent(this, SpaTextPassword.class);
		startActivityForResult(passwordIntent,SpaTextConsts.PASSWORD);
	}	
	
	public void smsSettings(View v) {
		Intent settingsIntent = new Intent(this, SpaTextSettings.class);
		startActivityForResult(settingsIntent,SpaTextConsts.SETTINGS);
	}	
	
	public void wipeSet(View v) {
		Intent wipeIntent = new Intent(this, SpaTextPasswordWipe.class);
		startActivityForResult(wipeIntent,SpaTextConsts.WIPE);
	}	
	
	public void spaShortcutSet(View v) {
		Intent shortcutIntent = new Intent(this, SpaTextShortcut.class);
		startActivityForResult(shortcutIntent,SpaTextConsts.SHORTCUT);
	}	
	
	public void spaAboutUs(View v) {
		Intent aboutUsIntent = new Intent(this, SpaTextAboutUs.class);
		startActivityForResult(aboutUsIntent,SpaTextConsts.ABOUTUS);
	}	
	
	public void spaViewLog(View v) {
		Intent logListIntent = new Intent(this, SpaTextLogList.class);
		startActivityForResult(logListIntent,SpaTextConsts.LOGLIST);
	}	
	
	public void spaSMSSetup(View v) {
		Intent spaSMSSetupIntent = new Intent(this, SpaTextSMSSetup.class);
		startActivityForResult(spaSMSSetupIntent,SpaTextConsts.CONTACTSETUP);
	}	
	
	public void cancelNotification(Context context) {
		// The caller supplies the context, so this works from any context and not only from this
		// activity.
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(R.string.smsNotificationID);
	}
	
	/**
	 * The screen stays as it is: nothing is rebuilt and the service is not restarted.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	
}
