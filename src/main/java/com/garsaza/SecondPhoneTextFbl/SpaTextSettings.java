/*
 * Settings screen that loads and saves the notification launch screen and the send and delivery
 * confirmation choices in the "AuthPrefFile" preferences, and can scan installed SMS apps to warn
 * about them. onCreate sets each view from its stored value, writing defaults for the two
 * confirmation keys on first run, and every radio listener and checkbox handler writes its choice
 * back at once with commit. scanNow shows a wait dialog and starts a background thread running
 * scanApps, which posts either warnApps or a dialog-closing runnable through scanHandler, so all
 * dialogs are built on the thread that created the handler. onStop finishes the activity, so
 * runnables that arrive after the user has left return early through isFinishing.
 */
package com.garsaza.SecondPhoneTextFbl;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TextView;

public class SpaTextSettings extends Activity {
    Context spaContext;
	String TAG = "SpaTextSettings";
	private LayoutInflater mInflater;
	Bundle savedState;
	/**
	 * Created by scanNow and cancelled by whichever runnable scanApps posts back; it is null until
	 * the first scan.
	 */
	ProgressDialog waitDialog;
	/**
	 * A new list is built by each scanNow; the scan thread fills it and warnApps then reads it on
	 * the handler thread.
	 */
	ScanPkgList scanList;
    RadioButton settingsLoginScreen;
    RadioButton settingsHomeScreen;
    RadioButton settingsContactsScreen;
        
    /**
     * Built in a field initializer, so it binds to the looper of the thread constructing the
     * activity; runnables posted from the scan thread run there, where views and dialogs may be
     * touched.
     */
    final Handler scanHandler = new Handler();
    
    // Scan for installed SMS apps on the device; run on a background thread
    private Runnable scanApps = new Runnable() {
        public void run() {
        	// Scan for SMS apps, split into non Spa apps and Spa apps
        	scanList.scanForSMS(getPackageManager(), true, false);
        	
        	// A warning is worth showing only if some app has a receive priority of 999 or above;
        	// otherwise the scan just closes the wait dialog.
        	if ( scanList.has999App() | scanList.hasOver999App() ) {
        		scanHandler.post(warnApps);
        		Log.i(TAG, "found high priority SMS apps");
        	} else {
        		// Nothing to warn about, just close the wait dialog
        		scanHandler.post(new Runnable() {
        			public void run() {
        				// A screen left during the scan has no window for its dialogs.
        				if (isFinishing()) return;
        				waitDialog.cancel();
        			}
        		});
        	}
        	Log.i(TAG, "scanned for SMS apps");
        } 	
    };
    private Runnable warnApps = new Runnable() {
        public void run() {
        	int tmpInt;
        	ScanPkgItem tmpItem;
        	// A screen left during the scan has no window for its dialogs.
        	if (isFinishing()) return;

    		// Clean up wait dialog to restore app access
    		waitDialog.cancel();

    		Log.i(TAG, "warning for SMS apps");
    		
    		// Generate General Warning for Popular SMS Apps
    		//-------------------------------------
    		List<ScanPkgItem> nonSpaApps = scanList.getNonSpaApps();
    		
        	// One dialog is created per qualifying app, so several apps at 999 or more give
        	// several stacked dialogs, shown in list order.
        	int numNonSpaApps =  nonSpaApps.size();
        	for ( tmpInt=0 ; tmpInt < numNonSpaApps ; tmpInt++ ) {
        		tmpItem = nonSpaApps.get(tmpInt);
        		
        		// Warn for a priority of 999 or higher
            	if ( tmpItem.recPriority > 998 ) {
            		AlertDialog.Builder ad = new AlertDialog.Builder(spaContext);
            		String warnHead;
            		String warnSubHead;
            		String warnDetail;

            		if ( tmpItem.recPriority == 999 ) {
                		warnHead = getString(R.string.instAppFoundWarningHeader);
	                	warnSubHead = tmpItem.appName + " " + getString(R.string.instAppFoundWarningTitle);
	                	warnDetail = tmpItem.appName + " " + getString(R.string.instAppFoundWarningDescr);
            		} else {
            			ad.setIcon(android.R.drawable.ic_dialog_alert);
                		warnHead = getString(R.string.instAppFoundErrorHeader) + ": " + tmpItem.appName;
	                	warnSubHead = tmpItem.appName + " " + getString(R.string.instAppFoundErrorTitle);
	                	warnDetail = tmpItem.appName + " " + getString(R.string.instAppFoundErrorDescr);
	                	// String.replace substitutes every occurrence, so a template holding "$"
	                	// and "#" with app "Foo" at priority 1000 ends up naming "Foo" and showing
	                	// "1000" in each place.
	                	warnDetail = warnDetail.replace("$", tmpItem.appName);
	                	warnDetail = warnDetail.replace("$", tmpItem.appName);
	                	warnDetail = warnDetail.replace("#",Integer.toString(tmpItem.recPriority));
            		}
                	
                    // Inflated with no parent because the dialog takes the view through setView;
                    // each dialog gets its own fresh copy.
                    View textEntryView = mInflater.inflate(R.layout.warningview, null);
                    TextView warningTitleTV = (TextView) textEntryView.findViewById(R.id.warningTitle);
                    TextView warningDescrTV = (TextView) textEntryView.findViewById(R.id.warningDescr);

                	warningTitleTV.setText(warnSubHead);
                	warningDescrTV.setText(warnDetail);
                	
                    ad.setTitle(warnHead)
                    .setView(textEntryView)
                    .setPositiveButton(getString(R.string.instAppFoundWarningMoreInfo), 
                    		new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int whichButton){
            					// More info opens a second dialog from alertWarningInfo explaining
            					// the warning; the first dialog is dismissed by the button click
            					// as usual.
            					alertWarningInfo();
            				}
                    })
                	.setNegativeButton( getString(R.string.instAppFoundWarningDone),
                			new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int whichButton){
            				dialog.cancel();
            			}
            		})
            		.create()
            		.show();
                        
            	}
        	}
        	
        	// Generate General Warning for Advocated SMS Apps (Free, Licensed, Lic Invisible, Free Invisble)
    		//-------------------------------------
    		List<ScanPkgItem> spaApps = scanList.getSpaApps();

		    // Each Spa app other than this package gets an informational dialog, so having no
		    // other Spa apps means no dialogs here.
		    int numSpaApps = spaApps.size();
		    for ( tmpInt=0 ; tmpInt < numSpaApps ; tmpInt++ ) {
		    	tmpItem = spaApps.get(tmpInt);

		    	// Skip this app's own package
		    	if( !(tmpItem.pkgName.equals( spaContext.getApplicationInfo().packageName )) ) {
		    		String warnHead = getString(R.string.instSpaAppFoundHeader);
		    		String warnSubHead;
		    		String warnDetail = "";

		    		// The package name decides the wording: "Inv" adds the invisible prefix and
		    		// quotes the app name, and "Lic" picks the licensed label over the free one,
		    		// giving four combinations.
		    		if (tmpItem.pkgName.contains("Inv") ) {
		    			if (tmpItem.pkgName.contains("Lic")) {
		    				warnSubHead = getString(R.string.instAppFoundInvisible) + " \"" + tmpItem.appName 
		    				              + "\" " + "(" + getString(R.string.instAppFoundLicensed) + ")" 
		    				              + " " + getString(R.string.instSpaAppFoundTitle);
		    			} else {
		    				warnSubHead = getString(R.string.instAppFoundInvisible) + " \"" + tmpItem.appName 
		    				              + "\" " + "(" + getString(R.string.instAppFoundFree) + ")" 
		    				              + " " + getString(R.string.instSpaAppFoundTitle);
		    			}
		    		} else {
		    			if (tmpItem.pkgName.contains("Lic")) {
		    				warnSubHead = tmpItem.appName + " " + "(" + getString(R.string.instAppFoundLicensed) + ")" 
		    				              + " " + getString(R.string.instSpaAppFoundTitle);
		    			} else {
		    				warnSubHead = tmpItem.appName + " " + "(" + getString(R.string.instAppFoundFree) + ")" 
		    				              + " " + getString(R.string.instSpaAppFoundTitle);
		    			}
		    		}
		    		
		    		
		    		// Compares package names against the app_name string: a package equal to
		    		// app_name plus "Lic" gets the paid description, one whose name plus "Lic"
		    		// equals app_name keeps an empty detail, and any other gets the general
		    		// description.
		    		if (!(tmpItem.pkgName+"Lic").equals( getString( R.string.app_name ) ) ) {
		    			if ((tmpItem.pkgName).equals( getString( R.string.app_name ) + "Lic")) {
		    				warnDetail = tmpItem.appName + " " + getString(R.string.instSpaAppFoundPaidDescr);
		    			} else {
		    				warnDetail = tmpItem.appName + " " + getString(R.string.instSpaAppFoundOtherDescr);
		    			}
		    		}
		    		
		    		// Informational dialog with only a Done button
	                View textEntryView = mInflater.inflate(R.layout.warningview, null);
	                TextView warningTitleTV = (TextView) textEntryView.findViewById(R.id.warningTitle);
	                TextView warningDescrTV = (TextView) textEntryView.findViewById(R.id.warningDescr);

	            	warningTitleTV.setText(warnSubHead);
	            	warningDescrTV.setText(warnDetail);
	            	
	                AlertDialog ad = new AlertDialog.Builder(spaContext)
                         .setTitle(warnHead)
                         .setView(textEntryView)
                         .setNeutralButton(getString(R.string.instAppFoundWarningDone),
                                 new DialogInterface.OnClickListener() { 
                	                 public void onClick(DialogInterface dialog, int whichButton) { 
                	                	 dialog.cancel();
                	                 }
                         })
                         .create();
	                ad.show();
	                
		    	}
		    }
        		
        	
        }
    };
	
	/**
	 * Returning true makes the inflated menu appear.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.configsettings_menu, menu);
		return true;
	}

	/**
	 * Returns true only for the help item; any other id reports it as not handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isMenuItemProcessed = false;
	    switch (item.getItemId()) {
	    case R.id.configSettingsHelp:
	    	helpDialog();
	    	isMenuItemProcessed = true;
	    	break;
	    default:
	    	break;
	    }
	    return isMenuItemProcessed;
	}

    CheckBox settingsConfirmSendChk;
    CheckBox settingsConfirmDeliveryChk;
	SharedPreferences settings;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.config_settings);
	    // Save this in case of screen change, recall onCreate with saved state
	    savedState = savedInstanceState;

	    // save this for dialogs
	    spaContext = this;
	    // Setup layout inflater
	    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // save pointer to which checkboxes
	    settingsConfirmSendChk = (CheckBox) findViewById(R.id.settingsMsgSentSetupCheck);
	    settingsConfirmDeliveryChk = (CheckBox) findViewById(R.id.settingsMsgDeliverySetupCheck);
	    
	    // save pointer to which radio button is selected
	    settingsLoginScreen = (RadioButton) findViewById(R.id.settingsNotificationLaunchPageLoginRadio);
	    settingsHomeScreen = (RadioButton) findViewById(R.id.settingsNotificationLaunchPageHomeRadio);
	    settingsContactsScreen = (RadioButton) findViewById(R.id.settingsNotificationLaunchPageContactsRadio);

	    // get shared preferences for storing variables across sessions
	    settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);

	    // Setup radio button group to store single activity for appropriate class
	    String startScreen = settings.getString(SpaTextConsts.NOTIFY_SCREEN, SpaTextConsts.NOTIFY_LOGIN_SCREEN);
	    
	    // Any stored value other than the login or contacts constant, including the home one, ends
	    // up checking the home button.
	    if (startScreen.equals(SpaTextConsts.NOTIFY_LOGIN_SCREEN)) {
	    	settingsLoginScreen.setChecked(true);
	    } else if (startScreen.equals(SpaTextConsts.NOTIFY_CONTACTS_SCREEN)) {
	    	settingsContactsScreen.setChecked(true);
	    } else {
	    	settingsHomeScreen.setChecked(true);
	    }

	    // setup listeners to store selection
	    settingsHomeScreen.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putString(SpaTextConsts.NOTIFY_SCREEN, SpaTextConsts.NOTIFY_HOME_SCREEN );
				    editor.commit();
				}
			}
	    });

	    settingsLoginScreen.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putString(SpaTextConsts.NOTIFY_SCREEN, SpaTextConsts.NOTIFY_LOGIN_SCREEN );
				    editor.commit();
				}
			}
	    });

        
	    settingsContactsScreen.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putString(SpaTextConsts.NOTIFY_SCREEN, SpaTextConsts.NOTIFY_CONTACTS_SCREEN );
				    editor.commit();
				}
			}
	    });

        // The contacts option is hidden, yet its restore branch and listener remain, so a stored
        // contacts value checks a button the user cannot see.
        settingsContactsScreen.setVisibility(View.GONE);


        // On first run the key is written as "confirmSendYes" so later reads find an explicit
        // value; send confirmation therefore starts enabled.
        if( settings.contains("confirmSend") ) {
    		if( ( settings.getString("confirmSend", "confirmSendYes")).equals("confirmSendYes") ) {
    			settingsConfirmSendChk.setChecked(true);
    		} else {
    			settingsConfirmSendChk.setChecked(false);
    		}
    	} else {
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("confirmSend", "confirmSendYes");
            editor.commit();
    		settingsConfirmSendChk.setChecked(true);
    	}
    	
    	// Unlike send, delivery confirmation defaults to off, stored as "confirmDeliveryNo" on
    	// first run.
    	if(settings.contains("confirmDelivery")) {
    		if(( settings.getString("confirmDelivery", "confirmDeliveryYes")).equals("confirmDeliveryYes")) {
    			settingsConfirmDeliveryChk.setChecked(true);
    		} else {
    			settingsConfirmDeliveryChk.setChecked(false);
    		}
    	} else {
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("confirmDelivery", "confirmDeliveryNo");
            editor.commit();
    		settingsConfirmDeliveryChk.setChecked(false);
    	}

   }

    /**
     * Closes the options menu first so the help dialog is not shown over it; the help string is
     * HTML rendered through Html.fromHtml.
     */
    public void helpDialog() {
    	closeOptionsMenu();
        View textEntryView = mInflater.inflate(R.layout.helpview, null);
        TextView helpTextView = (TextView) textEntryView.findViewById(R.id.helptext);
        helpTextView.setText(Html.fromHtml(getText(R.string.settingsHelp).toString()));

        
        AlertDialog ad = new AlertDialog.Builder(spaContext)
               .setTitle(R.string.settingsHelpHeader)
               .setView(textEntryView)
               .setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.cancel();
                    }
                })
                .create();
        ad.show();

    }
    
    /**
     * Reads the checkbox after its state has changed, stores the matching value and then turns the
     * delivery confirmation on or off in SpaTextApp.smsHandler, so the stored flag and the handler
     * stay in step.
     */
    public void setupDeliveryConfirmation( View cv ) {
    	if(settingsConfirmDeliveryChk.isChecked()) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("confirmDelivery", "confirmDeliveryYes");
            editor.commit();
        	SpaTextApp.smsHandler.confirmDelivery(null);
    	} else {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("confirmDelivery", "confirmDeliveryNo");
            editor.commit();
    		SpaTextApp.smsHandler.disableConfirmDelivery();
    	}
    }

    /**
     * Same pattern as delivery: persist "confirmSendYes" or "confirmSendNo", then enable or
     * disable send confirmation on the shared handler.
     */
    public void setupSendConfirmation( View cv ) {
    	if(settingsConfirmSendChk.isChecked()) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("confirmSend", "confirmSendYes");
            editor.commit();
        	SpaTextApp.smsHandler.confirmSend(null);
    	} else {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("confirmSend", "confirmSendNo");
            editor.commit();
    		SpaTextApp.smsHandler.disableConfirmSend();
    	}
    }
    
    /**
     * The wait dialog is indeterminate and stays up until scanApps posts a runnable that cancels
     * it; the scan itself runs on a new named thread so the UI thread is not blocked.
     */
    public void scanNow(View cv) {
		// Show a wait dialog while the scan runs in the background
        waitDialog = ProgressDialog.show(spaContext, getString(R.string.instAppFoundScanWarnTitle), 
        		getString(R.string.instAppFoundScanMsg), true);
    	scanList = new ScanPkgList();
        Thread scanThread = new Thread(null, scanApps, "Scan Apps Thread");
        scanThread.start();
    
    }

    /**
     * Reuses the help layout but centres the text; the body is HTML from warningHelp.
     */
    public void alertWarningInfo() {
        View textEntryView = mInflater.inflate(R.layout.helpview, null);
        TextView updatesTV = (TextView) textEntryView.findViewById(R.id.helptext);
        updatesTV.setGravity(Gravity.CENTER_HORIZONTAL);
        updatesTV.setText(Html.fromHtml(getString(R.string.warningHelp)));
        
        AlertDialog ad = new AlertDialog.Builder(spaContext)
        .setTitle(getString(R.string.warningHelpHeader))
        .setView(textEntryView)
        .setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.cancel();
        	}
        })
        .create();
        ad.show();
    }

    /**
     * The screen stays as it is for the new configuration; the activity is not finished here.
     */
    public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	/**
	 * The activity finishes whenever it stops and always reports RESULT_CANCELED, so leaving the
	 * screen discards it and the next visit runs onCreate again from the stored preferences.
	 */
	public void onStop(){
		super.onStop();
		setResult(RESULT_CANCELED);
		finish();
	}
	


}
