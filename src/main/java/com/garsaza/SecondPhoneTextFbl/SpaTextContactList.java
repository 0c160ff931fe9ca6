package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SpaTextContactList extends ListActivity {

    String TAG = "SpaTextContactList";
    String phoneID = "";
    Bundle savedState;

    /**
     * Activity context
     */
    Context spaContext;

    /**
     *  Database reference
     */
    SpaTextDB spaDB;

    /**
     * Message counter
     */
    static int unReadMsgCnt = 0;
    
    /**
     * SharedPreferences
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    String VIEW_FEATURE = "contactFeature";
    String PHONEID = "PhoneId";
    String FEATURE_STR = "HideCallsFix";
    String VIEW_UPDATE = "updateView";
    String UPDATE_VIEW2 = "2veiws";
    String UPDATE_VIEW3 = "3views";

    /**
     * Listeners
     */
    SpaTextDB.ContactListListener contactListListener;

    /**
     * Ad view
     */
    AdView adView;
    TextView bannerText;
    AdHandler adHandler;
    Thread adHandlerThread;

    /**
     * Ad handler objects
     */
    AdListener adListener;
    AdHandler.ReturnAdListener returnAdListener;

    Long bindWait;

    /**
     * UI objects
     */
    private LayoutInflater mInflater;
	GoogleAnalyticsTracker googTrack;

	final Handler contactListHandler = new Handler();
	final Handler scanHandler = new Handler();
	ProgressDialog waitDialog;
	TextView featureText;
    Button setupContactBtn;

	ArrayList<SpaTextContact> contactsList;
	ArrayList<SpaTextContact> newMsgContactsList;

	Button viewUpgrade;
	Button notifyMode;

    String[] contacts;
	int maxContacts = SpaTextConsts.freeVersionContacts;
	int usedContacts = 0;

	//----------------------------------------------------------------------------
    // List selection controls
    //----------------------------------------------------------------------------

	// The message text contacts list
	ArrayAdapter<SpaTextContact> contactsAA;

	
    private Runnable returnAd = new Runnable() {
        public void run() {
            if (null != adHandler) {
                synchronized(adHandler.isBeingDestroyed) {
                    if (!adHandler.isBeingDestroyed) {
                        adView.loadAd(adHandler.getAdRequest());
                    }
                    else {
                        adListener.needAd = true;
                    }
                }
                if (SpaTextConsts.debugLevel > 0)
                    Log.i(TAG, "returnAd thread: AdMob got new ad...");
                Log.i("Ads", "SPA: requesting new ad");
            }
            else {
                Log.i(TAG, "returnAd thread: adHandler dead");
            }
        }
    };

    ScanPkgList scanList;

    private Runnable scanApps = new Runnable() {
        public void run() {
        	scanList.scanForSMS(getPackageManager(), true, false);
        	if (scanList.has999App() | scanList.hasOver999App()) {
        		scanHandler.post(warnApps);
                Log.i(TAG, "found high priority SMS apps");        		
        	} else {
        		scanHandler.post(closeWaitDialog);
        	}
            Log.i(TAG, "scanned for SMS apps");        		
        }
    };

    private Runnable scanInstall = new Runnable() {
        public void run() {
        	scanList.scanForSMS(getPackageManager(), false, false);
        	if (scanList.has999App() | scanList.hasOver999App()) {
        		scanHandler.post(warnApps);
                Log.i(TAG, "found high priority SMS apps");
        	} else {
        		scanHandler.post(closeWaitDialog);
        	}
            Log.i(TAG, "scanned for SMS apps");        		
        }
    };

    // Nothing to warn about: only the wait dialog is closed, on the UI thread.
    private Runnable closeWaitDialog = new Runnable() {
        public void run() {
        	waitDialog.cancel();
        }
    };

    private Runnable warnApps = new Runnable() {
        public void run() {
        	waitDialog.cancel();
            Log.i(TAG, "warning for SMS apps");

            for (ScanPkgItem tmpItem : scanList.getNonSpaApps()) {

    			if (tmpItem.recPriority > 998) {
    				googTrack.trackEvent(
        					SpaTextConsts.gat_Message, 
        					SpaTextConsts.gat_Warning, 
        					tmpItem.pkgName+
			            	" - "+
			            	tmpItem.recPriority,         										
        					1);

					AlertDialog.Builder ad = new AlertDialog.Builder(spaContext);

					String header, title, msg;
					if (tmpItem.recPriority == 999) {
						header = getString(R.string.instAppFoundWarningHeader);
						title  = tmpItem.appName+
								 " "+
								 getString(R.string.instAppFoundWarningTitle);
						msg    = tmpItem.appName+
								 " "+
								 getString(R.string.instAppFoundWarningDescr);
					}
					else {
				        ad.setIcon(android.R.drawable.ic_dialog_alert);

						header = getString(R.string.instAppFoundErrorHeader)+": "+tmpItem.appName;
						title  = tmpItem.appName+
								 " "+
								 getString(R.string.instAppFoundErrorTitle);
						msg    = tmpItem.appName+
								 " "+
								 getString(R.string.instAppFoundErrorDescr);
						msg = msg.replace("$",tmpItem.appName);
						msg = msg.replace("$",tmpItem.appName);
						msg = msg.replace("#",""+tmpItem.recPriority);
					}

			        View warningTextView = mInflater.inflate(R.layout.warningview, null);
			        TextView warningTitle = (TextView) warningTextView.findViewById(R.id.warningTitle);
			        TextView warningText = (TextView) warningTextView.findViewById(R.id.warningDescr);
    				warningTitle.setText(title);
					warningText.setText(msg);
			        ad.setTitle(header)
			        	.setView(warningTextView)
			        	.setPositiveButton(getString(R.string.instAppFoundWarningMoreInfo), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					        	   alertWarningInfo();
					           } })
                        .setNegativeButton(getString(R.string.instAppFoundWarningDone), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					        	   dialog.cancel();
					           } });
                    AlertDialog alert = ad.create();              
					alert.show();
    			}
    		}    		

            for (ScanPkgItem tmpItem : scanList.getSpaApps()) {
    			googTrack.trackEvent(
    					SpaTextConsts.gat_Message, 
    					SpaTextConsts.gat_Warning, 
    					tmpItem.pkgName,         										
    					1);

    			if (!(tmpItem.pkgName.equals(spaContext.getApplicationInfo().packageName))) {
					String header = getString(R.string.instSpaAppFoundHeader);
					String title;
					if (tmpItem.pkgName.contains("Inv")) {
						if (tmpItem.pkgName.contains("Lic")) {
							  title = getString(R.string.instAppFoundInvisible)+
				                      " \""+
				                      tmpItem.appName+
				                      "\" "+
				                      "("+getString(R.string.instAppFoundLicensed)+")"+
				                      " "+
				                      getString(R.string.instSpaAppFoundTitle);
	    				}
	    				else {
							  title = getString(R.string.instAppFoundInvisible)+
				                      " \""+
				                      tmpItem.appName+
				                      "\" "+
				                      "("+getString(R.string.instAppFoundFree)+")"+
				                      " "+
				                      getString(R.string.instSpaAppFoundTitle);
	    				}
					}
					else if (tmpItem.pkgName.contains("Lic")) {
						  title =   tmpItem.appName+
				                    " "+
				                    "("+getString(R.string.instAppFoundLicensed)+")"+
				                    " "+
				                    getString(R.string.instSpaAppFoundTitle);
					}
					else {
                          title =   tmpItem.appName+
                                    " "+
                                    "("+getString(R.string.instAppFoundFree)+")"+
                                    " "+
                                    getString(R.string.instSpaAppFoundTitle);
    				}

					String msg = "";
					if (!(tmpItem.pkgName+"Lic").equals(getString(R.string.app_name))) {
						if (tmpItem.pkgName.equals(getString(R.string.app_name)+"Lic")) {
	    					msg = tmpItem.appName+
	    						  " "+
	    						  getString(R.string.instSpaAppFoundPaidDescr);
	    				}
	    				else {
	    					msg = tmpItem.appName+
	    						  " "+
	    						  getString(R.string.instSpaAppFoundOtherDescr);
	    				}
					}

			        View warningTextView = mInflater.inflate(R.layout.warningview, null);
			        TextView warningTitle = (TextView) warningTextView.findViewById(R.id.warningTitle);
			        TextView warningText = (TextView) warningTextView.findViewById(R.id.warningDescr);
    				warningTitle.setText(title);
					warningText.setText(msg);
			        AlertDialog ad = new AlertDialog.Builder(spaContext)
		        		.setTitle(header)
				        .setView(warningTextView)
		        		.setNeutralButton(getString(R.string.instAppFoundWarningDone), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				        	   dialog.cancel();
				           } }).create();
					ad.show();
				}
			}    		
		}
	};
	
	public void updatesInfo() {
		if (
				!settings.contains(VIEW_UPDATE) ||
				!settings.getString(VIEW_UPDATE, "").equals(getString(R.string.UPDATE_STR))
		) { 
			googTrack.trackEvent(
					SpaTextConsts.gat_Message, 
					SpaTextConsts.gat_Update, 
					settings.getString(VIEW_UPDATE, "0"), 
					1);
	        View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
	        TextView updatesText = (TextView) helpTextView.findViewById(R.id.helpText);
	        updatesText.setGravity(Gravity.CENTER_HORIZONTAL);
	        final CheckBox updatesTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
	        float scale = getResources().getDisplayMetrics().density;
	        int dpAsPixels = (int) (10*scale + 0.5f);
	        updatesTextChk.setPadding(updatesTextChk.getPaddingLeft()+dpAsPixels,updatesTextChk.getPaddingTop(), updatesTextChk.getPaddingRight(), updatesTextChk.getPaddingBottom());
	        updatesTextChk.setText(getString(R.string.updatesHelpDismiss));
	        updatesText.setText(Html.fromHtml(getString(R.string.updatesHelp)));
	        AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(getString(R.string.updatesHelpHeader))
		        .setView(helpTextView)
                .setNeutralButton(getString(R.string.updatesHelpDone), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   if (updatesTextChk.isChecked()) {		        		   
		        			editor.putString(VIEW_UPDATE, getString(R.string.UPDATE_STR));	
		        			editor.commit();
		        	   } else if (!UPDATE_VIEW3.equals(settings.getString(VIEW_UPDATE, ""))) {
			        			editor.putString(VIEW_UPDATE, getString(R.string.UPDATE_STR));	
			        			editor.commit();
		        	   }
		        	   dialog.cancel();
		           } }).create();
			ad.show();
		}
	}

    public void alertWarningInfo(){
        View helpTextView = mInflater.inflate(R.layout.helpview, null);
        TextView updatesText = (TextView) helpTextView.findViewById(R.id.helptext);
        updatesText.setGravity(Gravity.CENTER_HORIZONTAL);
        updatesText.setText(Html.fromHtml(getString(R.string.warningHelp)));
        AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(getString(R.string.warningHelpHeader))
		        .setView(helpTextView)
                .setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   dialog.cancel();
		           } }).create();
		ad.show();
    }

    // creates the menu items
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contacts_menu, menu);
            return true;
    }
    
    // handles menu item selections
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean retVal = true;
            
            switch (item.getItemId()) {
                    case R.id.contactsHelp:
                            helpDialog();
                            break;

                    case R.id.contactsAdd:
                            setupContact();
                            break;

                    case R.id.contactsList:
                    	Intent setupContactIntent = new Intent(spaContext, SpaContactManager.class);            	
                    	setupContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);                       	
                    	startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSELECT);
                            break;

                    case R.id.contactsLogsList:
                        	Intent setupContactLogIntent = new Intent(spaContext, SpaContactLogManager.class);            	
                        	setupContactLogIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);                       	
                        	startActivityForResult(setupContactLogIntent, SpaTextConsts.CONTACTLOGSELECT);
                            break;

                    case R.id.configurationEdit:
	                            configurationOptions();
	                            break;

                    default:
                            retVal = false;
                            break;
            }

            return retVal;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smscontacts);        

        savedState = savedInstanceState;
        spaContext = SpaTextContactList.this;
        settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        editor = settings.edit();

        googTrack = GoogleAnalyticsTracker.getInstance();
        googTrack.start(getString(R.string.googleAnalyticsID), 30, this);
        googTrack.trackPageView(TAG);
        googTrack.dispatch();
        
        // checkAuth defaults to true unless explicitly not authorized
        if (!checkAuth(getIntent())) {
        	finish();
        }
        
        // Continue only when the stored auth status is set
        if (settings.contains(SpaTextConsts.AUTH_STATUS) && settings.getBoolean(SpaTextConsts.AUTH_STATUS, true)) {
            // Initialize the UI resources
            mInflater = (LayoutInflater) spaContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adView = (AdView) findViewById(R.id.contactsAd);
            bannerText = (TextView) findViewById(R.id.contactListAdBar);
            setupContactBtn = (Button) findViewById(R.id.contactListAddContactBtn);
            viewUpgrade = (Button) findViewById(R.id.contactListUpgradeBtn);
            notifyMode = (Button) findViewById(R.id.contactListModeBtn);

            contactsList = new ArrayList<SpaTextContact>();
            newMsgContactsList = new ArrayList<SpaTextContact>();
            setupAdHandler();
            updatesInfo();

            setupContactBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "setupContactBtn.setOnClickListener");
                     selectContact();
                    }
            });

            contacts = new String[SpaTextConsts.licensedVerContacts]; 

            if (!SpaTextConsts.freeVersion && SpaTextConsts.licenseVerified) {
                maxContacts = SpaTextConsts.licensedVerContacts;
            }

            if (((SpaTextApp)getApplicationContext()).getSpaTextDB() != null) {
                spaDB = ((SpaTextApp)getApplicationContext()).getSpaTextDB();
            }
            else {
                spaDB = new SpaTextDB(this);
                ((SpaTextApp)getApplicationContext()).setSpaTextDB(spaDB);
            }

            if (SpaTextConsts.debugLevel > 3) Log.i(TAG, "onCreate: opening and closing database");

            displayFeature(false);
            updateUI();
        
            ListView lv = getListView();
            lv.setTextFilterEnabled(false);
        
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "ItemClickListener: text list for:" + contactsList.get(position).phoneID);

                    if (contactsList.size() > position) {
                        Intent txtConversationIntent = new Intent(spaContext, SpaTextList.class);
                        txtConversationIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);                       	
                        txtConversationIntent.putExtra("pID", contactsList.get(position).phoneID);
                       startActivityForResult(txtConversationIntent, SpaTextConsts.TEXTTHREAD);
                    }
                    else {
                        Toast toast = Toast.makeText(spaContext, getString(R.string.smsContactListNoContactTapMsg), Toast.LENGTH_LONG);
                        toast.show();
                    } 
                }
            });

            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (contactsList.get(position).isFake()) itemLongHoldNew(contactsList.get(position)); else itemLongHold(contactsList.get(position));
                    return true;
                }
            });
            
            setupNotificationMode();
            startAds();

            runScan();
	        googTrack.dispatch();
        }
        else {
        	finish();
        }
    }
    
    public void onRestart() {
		super.onRestart();
		
		if (!checkAuth(getIntent())) {
			finish();
		}
        
        if (!settings.getBoolean(SpaTextConsts.AUTH_STATUS, false)) {
        	finish();
        }
	}

	public void displayFeature(boolean show) {
		featureText = (TextView) findViewById(R.id.contactListNewFeatureLbl);
		
		if (!settings.contains(VIEW_FEATURE) | settings.getString(VIEW_FEATURE, "").equals(FEATURE_STR) | !show) {
			featureText.setVisibility(View.GONE);
			if (!settings.contains(VIEW_FEATURE)) {
				editor.putString(VIEW_FEATURE, FEATURE_STR);	
				editor.commit();
			}			
		} else {
			featureText.setVisibility(View.GONE);
			for (SpaTextContact chkContact : contactsList) {
				if (chkContact.isCallHidden()) {
	            	chkContact.setCallHide(false);
	            	spaDB.updateContact(chkContact);
	            }
	        }
			editor.putString(VIEW_FEATURE, FEATURE_STR);
			editor.commit();
		}
	}
	
	public void setupNotificationMode() {
        final String[] notifyModes = {	
        		getString(R.string.smsContactListModeNormal),
        		getString(R.string.smsContactListModeQuiet),
				getString(R.string.smsContactListModeStealth)
				};
        if (!settings.contains("NotifyMode")) {
        	editor.putString("NotifyMode", "Normal");
        	editor.commit();
        }
    	String notifyBtnTxt = settings.getString("NotifyMode", "Normal");
        if (notifyBtnTxt.equals("Normal"))
        	notifyBtnTxt = getString(R.string.smsContactListNotifyModeBtnTxt);
        else if (notifyBtnTxt.equals("Quiet"))
        	notifyBtnTxt = getString(R.string.smsContactListNotifyQModeBtnTxt);
        else if (notifyBtnTxt.equals("Stealth"))
        	notifyBtnTxt = getString(R.string.smsContactListNotifySModeBtnTxt);
        notifyMode.setText(notifyBtnTxt);
        
        notifyMode.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		AlertDialog ad = new AlertDialog.Builder(v.getContext())
        		.setTitle(R.string.smsContactListNotifyModeBtnTxt).setItems(notifyModes, new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int modeId) {
        	        	   String notifyBtnTxt = getString(R.string.smsContactListNotifyModeBtnTxt); 
        	               switch(modeId) {
        	               case 0:        	            	   
								googTrack.trackEvent(
									SpaTextConsts.gat_MenuItem, 
									SpaTextConsts.gat_Click, 
									SpaTextConsts.gatModeNormal, 
									1);
        	            	   editor.putString("NotifyMode", "Normal");
        	            	   notifyBtnTxt = getString(R.string.smsContactListNotifyModeBtnTxt);
        	                   break;
        	               case 1:
								googTrack.trackEvent(
										SpaTextConsts.gat_MenuItem, 
										SpaTextConsts.gat_Click, 
										SpaTextConsts.gatModeQuiet, 
										1);
        	            	   editor.putString("NotifyMode", "Quiet");
        	            	   notifyBtnTxt = getString(R.string.smsContactListNotifyQModeBtnTxt);
        	                   break;
        	               case 2:
								googTrack.trackEvent(
										SpaTextConsts.gat_MenuItem, 
										SpaTextConsts.gat_Click, 
										SpaTextConsts.gatModeStealth, 
										1);
        	            	   editor.putString("NotifyMode", "Stealth");
        	            	   notifyBtnTxt = getString(R.string.smsContactListNotifySModeBtnTxt);
        	                   break;
        	               default:
        	                   break;
        	               }
        	               editor.commit();
        	               notifyMode.setText(notifyBtnTxt);
        	               SpaTextApp.smsHandler.setNotificationMode();
        	           }        	           
        	   }).create();            
        	   ad.show();
        	}
        });
	}
	
	public void runScan() {
        SharedPreferences scanSettings = getSharedPreferences("ScanFile", MODE_PRIVATE);
        if (!scanSettings.getBoolean("need_scan", false) | scanSettings.getBoolean("warn_install", false)) {
	    	if (scanSettings.getBoolean("warn_install", false)) {
				waitDialog = ProgressDialog.show(spaContext, 
	    				getString(R.string.instAppFoundScanWarnTitle), 
	    				getString(R.string.instAppFoundScanMsg),
	    				true);
	
				scanList = new ScanPkgList();
				scanList.addInstalledApp(getPackageManager(), 
										 scanSettings.getString("warn_package", ""));
				
		        Thread scanThread = new Thread(null, scanInstall, "Scan Apps Thread");
		        scanThread.start();	        
	    	} else {
				waitDialog = ProgressDialog.show(spaContext, 
	    				getString(R.string.instAppFoundScanTitle), 
	    				getString(R.string.instAppFoundScanMsg),
	    				true);
	
				scanList = new ScanPkgList();
				
		        Thread scanThread = new Thread(null, scanApps, "Scan Apps Thread");
		        scanThread.start();	        
			}
	    	SharedPreferences.Editor editor = scanSettings.edit();
	    	editor.putBoolean("need_scan", true);
	    	editor.putBoolean("warn_install", false);
	    	editor.commit();
        }
	}
	
    //----------------------------------------------------------------------------
    // Text message handling methods
    //----------------------------------------------------------------------------

    public void listenForMessages(boolean start) {
        
        if (start) {            
            // Register the listener so the UI is updated when new messages arrive.
            if (null == contactListListener) {
                contactListListener = getContactListListener();
            }
			spaDB.setContactListListener(contactListListener);
            SpaTextDBConn tmpConn = spaDB.open(false);
            if (spaDB.execAllUnreadMsgCount() > 0) {                
                clearNotification();
            	updateUI();
            }
			spaDB.close(tmpConn);
        }
        else {
            spaDB.removeContactListListener();            
            contactListListener = null;

        }
    }
    
    /**
     * Sets up the ad handler by instantiating the handler object and creating the listeners
     */
    public void setupAdHandler() {

        if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "setupAdHandler: setting up..");        

        if (null == adListener) {
            adListener = new AdListener(TAG);
        }
        adView.setAdListener(adListener);

        if (null == returnAdListener) {
            returnAdListener = new AdHandler.ReturnAdListener() {
                public void onGetNewAd(AdRequest newAd) {
                    runOnUiThread(returnAd);
                }
            };            
        }

        // If the handler hasn't been created then create it with the items above.
        // Otherwise update any changed listeners or ad views.
        if (null == adHandler) {
            adHandler = new AdHandler(spaContext, TAG+" null", adView, adListener, returnAdListener);
        }
        else {
            if (!adHandler.getAdView().equals(adView)) {
                adHandler.setAdView(adView);
            }
            if (!adHandler.getAdListener().equals(adListener)) {
                adHandler.setAdListener(adListener);
            }
            if (!adHandler.getReturnAdListener().equals(returnAdListener)) {
                adHandler.setReturnAdListener(returnAdListener);
            }
        }

        adHandler.setDebug(SpaTextConsts.debugLevel);
    }
    
    public void startAds() {
        if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "startAds: starting..");        
        adHandler.resumeAds();
        adHandler.checkAd = true;
        if (adHandlerThread == null || adHandlerThread.getState() == Thread.State.TERMINATED) {
            adHandlerThread = new Thread(null, adHandler, "Ad Handler Thread : " + TAG);
        }

        if (adHandlerThread.getState() == Thread.State.NEW) {
            adHandlerThread.start();
        }
    }
    
    /**
     * Creates the listener that refreshes the contact list when new messages arrive.
     * @return the contact list listener
     */
    public SpaTextDB.ContactListListener getContactListListener() {
        return new SpaTextDB.ContactListListener() {
            public void onNewMsgs() {
                Log.i(TAG, "getCheckMessageListener: onNewMsg");
                updateUI();
                clearNotification();
            }
        };
    }
    
    public void clearNotification() {
        final Timer clrNotify = new Timer(TAG+" Clear Notification", true);
        clrNotify.schedule(new TimerTask() {
            public void run() {
                NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifyManager.cancel(R.string.smsNotificationID);                
                clrNotify.cancel();
            }
        }, 500);        
    }

    /**
     * Checks the authorization status
     * @param appIntent - activity intent that contains the authorization status
     * @return boolean - whether the monitoring is authorized.
     */
    public boolean checkAuth(Intent appIntent) {

        boolean authPass = true;
        
        if (appIntent.hasExtra(SpaTextConsts.AUTH_STATUS)) {
	        authPass = appIntent.getBooleanExtra(SpaTextConsts.AUTH_STATUS, false);
	        if (!authPass) {
	            if (SpaTextConsts.debugLevel > 2) Log.i(TAG, "checkAuth: set auth status false");
	            editor.putBoolean(SpaTextConsts.AUTH_STATUS, false);
	            editor.commit();
	        }
	        else {
	            if (SpaTextConsts.debugLevel > 2) Log.i(TAG, "checkAuth: set auth status true");
	        }
        }

        return authPass;
    }
    
    public void featureInfo(View v){
        View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
        TextView featureText = (TextView) helpTextView.findViewById(R.id.helpText);
        final CheckBox featureTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (10*scale + 0.5f);
        featureTextChk.setPadding(featureTextChk.getPaddingLeft()+dpAsPixels,featureTextChk.getPaddingTop(), featureTextChk.getPaddingRight(), featureTextChk.getPaddingBottom());
        featureTextChk.setText(getString(R.string.featureHelpDismiss));
        featureText.setText(Html.fromHtml(getString(R.string.featureHelp)));
        AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(getString(R.string.featureHelpHeader))
		        .setView(helpTextView)
                .setNeutralButton(getString(R.string.featureHelpDone), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   if (featureTextChk.isChecked()) {
			        	   editor.putString(VIEW_FEATURE, FEATURE_STR);	
			        	   editor.commit();
			        	   featureText.setVisibility(View.GONE);
		        	   }
		        	   dialog.cancel();
		           } }).create();
			ad.show();
    }
    
    public void itemLongHold(SpaTextContact tmpContact) {
		googTrack.trackEvent(
				SpaTextConsts.gat_MenuItem, 
				SpaTextConsts.gat_Click, 
				SpaTextConsts.gatContactListLongHold, 
				1);

    	if (editor == null) {
    		editor = settings.edit();
    	}
        final String contactId = tmpContact.phoneID; 
        final String contactName = tmpContact.name;
        final SpaTextContact contactInfo = tmpContact;

        String tmpName = PhoneNumberUtils.formatNumber(contactId);

        if (contactName != null && contactName.length() > 0) {
            tmpName = contactName +" / "+ tmpName;
        }

        final String cntctName = tmpName;

        final String[] longHoldOptions = {
        		getString(R.string.smsContactLongHoldEdit),
        		getString(R.string.smsContactLongHoldCall),
        		getString(R.string.smsContactLongHoldDelete),
        		getString(R.string.smsContactLongHoldCancel),
                getString(R.string.smsContactLongHoldHelp)
            };

        AlertDialog ad = new AlertDialog.Builder(spaContext)
        .setTitle(R.string.smsContactLongHoldOptionsTitle).setItems(longHoldOptions, new DialogInterface.OnClickListener() {
            
                public void onClick(DialogInterface dialog, int optionId) {

                    final View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
                    TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
                    CheckBox infoTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
                    float scale = spaContext.getResources().getDisplayMetrics().density;
                    int dpAsPixels = (int) (10*scale + 0.5f);
                    infoTextChk.setPadding(infoTextChk.getPaddingLeft()+dpAsPixels,infoTextChk.getPaddingTop(), infoTextChk.getPaddingRight(), infoTextChk.getPaddingBottom());

                    switch (optionId) {
    	                case 0:        	            	   
    	            	   	Intent editContactIntent = new Intent(spaContext, SpaTextSMSSetup.class);
    	            	   	editContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);                       	
                    	   	editContactIntent.putExtra("pID", contactId);
                    	   	startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
                   		   	dialog.cancel();
    	                	break;

    	                case 1:
                			TelephonyManager telMgr = (TelephonyManager)spaContext.getSystemService(Context.TELEPHONY_SERVICE);
        	   				SpaTextMsg tmpMsg = new SpaTextMsg();
        	   				SpaTextCallLog tmpCallLog = new SpaTextCallLog(tmpMsg);
            	   			tmpCallLog.resetCallLog(contactInfo, spaContext);
            	   			tmpCallLog.setCallDialed(contactInfo, spaContext);
            	   			CallEndListener tmpCEL = new CallEndListener(spaContext, contactInfo, tmpCallLog);
            	   			telMgr.listen(tmpCEL, PhoneStateListener.LISTEN_CALL_STATE);
                    	   	Intent callContactIntent = new Intent("android.intent.action.CALL");
                    	   	callContactIntent.setData(Uri.parse("tel:"+contactId));
                    	   	callContactIntent.putExtra("pID", contactId);
                    	   	startActivityForResult(callContactIntent, SpaTextConsts.CONTACTCALL);
                   		   	dialog.cancel();
    	                	break;

    	                case 2:
    	                    if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "itemLongHold: Delete Contact: " + contactId);

    	                    infoTextChk.setPadding(infoTextChk.getPaddingLeft()+dpAsPixels,infoTextChk.getPaddingTop(), infoTextChk.getPaddingRight(), infoTextChk.getPaddingBottom());
    	                    infoTextChk.setText(spaContext.getString(R.string.deleteContactLockedTxt));
    	                    infoTextChk.setVisibility(View.GONE);
    	                    infoText.setText(Html.fromHtml(spaContext.getString(R.string.deleteContactHelp)));
    	                    new AlertDialog.Builder(spaContext)
    	                    .setTitle(spaContext.getString(R.string.deleteContactHelpHeader))
    	                    .setView(helpTextView)
    	                    .setPositiveButton(spaContext.getString(R.string.deleteContactYesBtn), new DialogInterface.OnClickListener() {
    	                           public void onClick(DialogInterface dialog, int id) {
    	                               SpaTextDBConn tmpConn = spaDB.open(true);
    	                               spaDB.deleteTxtThread(contactId, true);
    	                               spaDB.deleteNotification(contactId);
    	                               spaDB.deletePhoneID(contactId);
    	                               spaDB.close(tmpConn);
    	                                Toast toast = Toast.makeText(spaContext, getString(R.string.smsSetupDelContactMsgStart)+" "+cntctName+" "+getString(R.string.smsSetupDelContactMsgEnd), Toast.LENGTH_LONG);
    	                               toast.show();
    	                               setResult(Activity.RESULT_OK);
    	                               dialog.cancel();               
	                            	   updateUI();

                            	   	   if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "itemLongHold: resetting monitors");
        		        	   		   Intent logMonitorStart = new Intent(spaContext, CallLogMonitor.class);
        		        	   		   logMonitorStart.putExtra("reset_all", "");
        		                       spaContext.startService(logMonitorStart);

    	                           }
    	                       })
    	                    .setNegativeButton(spaContext.getString(R.string.deleteContactNoBtn), new DialogInterface.OnClickListener() {
    	                           public void onClick(DialogInterface dialog, int id) {
    	                                dialog.cancel();
    	                           }
    	                       })
    	                    .create().show();
    	                    break;

    	                case 4:
    	                    infoTextChk.setVisibility(View.GONE);
    	                    infoText.setText(Html.fromHtml(SpaTextContactList.this.getText(R.string.smsContactLongHoldHelpBody).toString()));                           
        		            new AlertDialog.Builder(spaContext)
        		            .setTitle(R.string.smsContactLongHoldHelpHeader)
        		            .setView(helpTextView).setNeutralButton(getString(R.string.smsContactLongHoldHelpDone), new DialogInterface.OnClickListener() {
    		                            public void onClick(DialogInterface dialog, int which) {
    		                                dialog.cancel();
    		                           } }).create().show();
    	                    break;

    	               
    	                default:
    	                    break;
                    }
                }
        }).create();            
           ad.show();        
        }

    public void itemLongHoldNew(SpaTextContact tmpContact) {

    	if (editor == null) {
    		editor = settings.edit();
    	}
        final String contactId = tmpContact.phoneID; 
        final String contactName = tmpContact.name;

        String tmpName = PhoneNumberUtils.formatNumber(contactId);

        if (contactName != null && contactName.length() > 0) {
            tmpName = contactName +" / "+ tmpName;
        }

        final String cntctName = tmpName;

        boolean fakeEnabled = tmpContact.isFake();
        
        final String[] longHoldOptions = {
        		getString(R.string.smsContactLongHoldEdit),
        		getString(R.string.smsContactLongHoldDelete),
                getString(R.string.smsContactLongHoldFakeMsgs),
				getString(R.string.smsContactLongHoldDeleteAll),
                getString(R.string.smsContactLongHoldCancel),
                getString(R.string.smsContactLongHoldHelp)
            };

        AlertDialog ad = new AlertDialog.Builder(spaContext).setTitle(R.string.smsContactLongHoldOptionsTitle).setItems(longHoldOptions, new DialogInterface.OnClickListener() {
            
                public void onClick(DialogInterface dialog, int optionId) {

                    final View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
                    TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
                    CheckBox infoTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
                    float scale = spaContext.getResources().getDisplayMetrics().density;
                    int dpAsPixels = (int) (10*scale + 0.5f);
                    infoTextChk.setPadding(infoTextChk.getPaddingLeft()+dpAsPixels,infoTextChk.getPaddingTop(), infoTextChk.getPaddingRight(), infoTextChk.getPaddingBottom());

                    switch (optionId) {
    	                case 0:        	            	   
    	            	   	Intent editContactIntent = new Intent(spaContext, SpaTextSMSSetup.class);
    	            	   	editContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);                       	
                    	   	editContactIntent.putExtra("pID", contactId);
                    	   	startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
                   		   	dialog.cancel();
    	                	break;
    	                case 1:
    	                case 3:
    	                    if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "itemLongHold: Delete Contact: " + contactId);

    	                    infoTextChk.setPadding(infoTextChk.getPaddingLeft()+dpAsPixels,infoTextChk.getPaddingTop(), infoTextChk.getPaddingRight(), infoTextChk.getPaddingBottom());
    	                    infoTextChk.setText(spaContext.getString(R.string.deleteThreadLockedTxt));
    	                    infoText.setText(Html.fromHtml(spaContext.getString(R.string.deleteThreadHelp)));
    	                    AlertDialog ad = new AlertDialog.Builder(spaContext)
    	                    .setTitle(spaContext.getString(R.string.deleteThreadHelpHeader))
    	                    .setView(helpTextView)
    	                    .setPositiveButton(spaContext.getString(R.string.deleteThreadYesBtn), new DialogInterface.OnClickListener() {
    	                           public void onClick(DialogInterface dialog, int id) {
    	                               SpaTextDBConn tmpConn = spaDB.open(true);
    	                               spaDB.deleteTxtThread(contactId, true);
    	                               spaDB.deleteNotification(contactId);
    	                               spaDB.deletePhoneID(contactId);
    	                               spaDB.close(tmpConn);
    	                                Toast toast = Toast.makeText(spaContext, getString(R.string.smsSetupDelContactMsgStart)+" "+cntctName+" "+getString(R.string.smsSetupDelContactMsgEnd), Toast.LENGTH_LONG);
    	                               toast.show();
    	                               setResult(Activity.RESULT_OK);
    	                               finish();               
	                            	   updateUI();
    	                           }
    	                       })
    	                    .setNegativeButton(spaContext.getString(R.string.deleteThreadNoBtn), new DialogInterface.OnClickListener() {
    	                           public void onClick(DialogInterface dialog, int id) {
    	                                dialog.cancel();
    	                           }
    	                       }).create();
    	                    ad.show();
    	                    break;
    	                case 2:
    	                    if (fakeEnabled) {
    	                    	Intent txtConversationIntent = new Intent(spaContext, SpaTextListFake.class);
     	                       	txtConversationIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);                       	
     	                       	txtConversationIntent.putExtra("pID", contactId);
     	                       	startActivityForResult(txtConversationIntent, SpaTextConsts.FAKE_MESSAGES);
			                   	dialog.cancel();
    	                    } else {
			                    AlertDialog.Builder builder = new AlertDialog.Builder(spaContext);
		                        builder.setTitle(getString(R.string.smsContactLongHoldFakeSetupTitle))
				                       .setMessage(getString(R.string.smsContactLongHoldFakeSetupBody))
				                       .setCancelable(false)
				                       .setPositiveButton(getString(R.string.smsContactLongHoldFakeSetupYes), new DialogInterface.OnClickListener() {
				                           public void onClick(DialogInterface dialog, int id) {
								    	   	Intent editContactIntent = new Intent(spaContext, SpaTextSMSSetup.class);
								    	   	editContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);                       	
						                	editContactIntent.putExtra("pID", contactId);
						                	startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
				                           }
			                       })
			                    .setNegativeButton(getString(R.string.smsContactLongHoldFakeSetupCancel), new DialogInterface.OnClickListener() {
		                           public void onClick(DialogInterface dialog, int id) {
				                        dialog.cancel();
			                        	}
		                       });
                    	   		AlertDialog alert = builder.create();
                    	   		alert.show();
    	                    }
    	                    break;
    	                case 5:
    	                    infoTextChk.setVisibility(View.GONE);
    	                    infoText.setText(Html.fromHtml(SpaTextContactList.this.getText(R.string.smsContactLongHoldHelpBody).toString()));                           
    	                    ad = new AlertDialog.Builder(spaContext)
    	                    .setTitle(R.string.smsContactLongHoldHelpHeader)
    	                    .setView(helpTextView).setNeutralButton(getString(R.string.smsContactLongHoldHelpDone), new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                                dialog.cancel();
		                           } }).create();
    		                    ad.show();
    	                    break;
    	               
    	                default:
    	                    break;
                    }
                }
        }).create();            
           ad.show();        
        }

    private ArrayAdapter<SpaTextContact> getArrayAdapter(Context context, ArrayList<SpaTextContact> contactAA) {
        return new ArrayAdapter<SpaTextContact>(context, R.layout.smscontact, contactAA) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;
     
                if (null == convertView) {
                    row = mInflater.inflate(R.layout.smscontact, parent, false); 
                } else {
                    row = convertView;	
                }
     
                TextView contactName = (TextView)row.findViewById(R.id.contactItem);
                TextView contactDescr = (TextView)row.findViewById(R.id.contactItemDescr);
     
                SpaTextContact contact = getItem(position);
                
                String cName = "";
                String cDescr = "";
                if (contact.name == null || contact.name.length() < 1) {
                    cName = PhoneNumberUtils.formatNumber(contact.phoneID);
                } else {
                	cName = contact.name;
                }
                
                if  (contact.isBlocked() | contact.isCallBlocked()) {
                	contactName.setText(cName);
                	cDescr = "<i>" + spaContext.getText(R.string.sysContactListBlockedStartDescr);
                	if (contact.isCallBlocked()) {
                		cDescr += " " + spaContext.getText(R.string.callLogBlockedContactsDescr);
                		if (contact.missedCallsCount > 0) {
                			cDescr += " ("+ contact.missedCallsCount + ")";
                		}
                	}
                	if (contact.isCallBlocked() & contact.isBlocked()) {
                		cDescr += " &amp;";
                	}                		
                	if (contact.isBlocked()) {
                		cDescr += " " + spaContext.getText(R.string.smsBlockedContactsDescr);
                	}
            		cDescr += " <b>" + spaContext.getText(R.string.sysContactListBlockedEndDescr) + "</b></i>";

                	if (contact.newMsgs()) {
                		cDescr = "<br>"+ cDescr;
    				} 
                }	                

    			if (contact.msgCount <= 0) {
	                contactName.setText(cName);
	                if (cDescr.length() > 0) {
	                	contactDescr.setText(Html.fromHtml(cDescr));
	                } else {
	                	contactDescr.setText(spaContext.getText(R.string.smsNewContactLblTxt));
	                }
                } else if (contact.newMsgs()) {
                	String newMsgs = "";
    				if (contact.newMsgCount > 0) {
    					if (contact.newMsgCount > 1) {
        					newMsgs = contact.newMsgCount + " " + spaContext.getText(R.string.sysMsgNewMsgs);
    					} else { 
        					newMsgs = contact.newMsgCount + " " + spaContext.getText(R.string.sysMsgNewMsg);
    					}
    					if (contact.missedCallsCount > 0 | contact.sendErrCount > 0 | contact.deliveryErrCount > 0) {
        					newMsgs += " & ";
    					}
    				} 
    				if (contact.missedCallsCount > 0 && !contact.isCallBlocked()) {
    					newMsgs += contact.missedCallsCount;
    					if (contact.missedCallsCount > 1) {
        					newMsgs += " " + spaContext.getText(R.string.sysMsgNewMissedCalls);
    					} else { 
        					newMsgs += " " + spaContext.getText(R.string.sysMsgNewMissedCall);
    					}
    					if (contact.sendErrCount > 0 | contact.deliveryErrCount > 0) {
        					newMsgs += " & ";
    					}
    				} 
    				if (contact.sendErrCount > 0) {
    					newMsgs += contact.sendErrCount;
    					if (contact.sendErrCount > 1) {
        					newMsgs += " " + spaContext.getText(R.string.sysMsgSendErrorsMsg);
    					} else { 
        					newMsgs += " " + spaContext.getText(R.string.sysMsgSendErrorMsg);
    					}
    					if (contact.deliveryErrCount > 0) {
        					newMsgs += " & ";
    					}
    				} 
    				if (contact.deliveryErrCount > 0) {
    					newMsgs += contact.deliveryErrCount;
    					if (contact.deliveryErrCount > 1) {
        					newMsgs += " " + spaContext.getText(R.string.sysMsgDeliveryErrorsMsg);
    					} else { 
        					newMsgs += " " + spaContext.getText(R.string.sysMsgDeliveryErrorMsg);
    					}
    				} 
	                contactName.setText(cName);
	                contactDescr.setText(Html.fromHtml("<b><i>" + newMsgs + "</i></b>" + cDescr));
                } else {
	                contactName.setText(cName);
	                if (cDescr.length() > 0) {
	                	contactDescr.setText(Html.fromHtml(cDescr));
	                } else {
	                	contactDescr.setText(getText(R.string.smsTextMsgNoNewMsgs));
	                }
                }

                return row;
            }
        }; 
    }

    /**
     * Display the contacts help in a dialog
     */
    public void helpDialog() {
		closeOptionsMenu();
		googTrack.trackEvent(
				SpaTextConsts.gat_Button, 
				SpaTextConsts.gat_Click, 
				SpaTextConsts.gatContactListHelp, 
				1);
        View helpTextView = mInflater.inflate(R.layout.helpview, null);
        TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
        helpText.setText(Html.fromHtml(getText(R.string.contactsHelp).toString()));

        AlertDialog ad = new AlertDialog.Builder(spaContext)
            .setTitle(R.string.contactsHelpHeader)
	        .setView(helpTextView).setNeutralButton(getString(R.string.helpDoneBtnTxt), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
               } }).create();
		ad.show();
    }
    
    public void spaSecretMsgDialog(View v){        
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
    					dialog.cancel();
    					} 
    				})
    			.create();            
    	ad.show();
    }

    public void spaSMSSetup(View v) {        
        setupContact();
    }
    
    public void selectContact() {
        final String[] addContactOptions = {
        		getString(R.string.smsContactAddContactList),
				getString(R.string.smsContactAddCallLogs),
        		getString(R.string.smsContactAddNewContact),
        		getString(R.string.smsContactAddContactCancel)
				};
				
        AlertDialog ad = new AlertDialog.Builder(spaContext)
        	.setTitle(R.string.smsContactAddContactMenuTitle).setItems(addContactOptions, new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int optionId) {
        	               switch(optionId) {
        	               case 0:        	            	   
    	            	   	Intent setupContactIntent = new Intent(spaContext, SpaContactManager.class);            	
    	            	   	setupContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);                       	
    	            	   	startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSELECT);
    	                   break;
        	               case 1:
    	            	   	Intent setupContactLogIntent = new Intent(spaContext, SpaContactLogManager.class);            	
    	            	   	setupContactLogIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);                       	
    	            	   	startActivityForResult(setupContactLogIntent, SpaTextConsts.CONTACTLOGSELECT);
    	                   break;
        	               case 2:
        	            	   Intent spaSMSSetupIntent = new Intent(spaContext, SpaTextSMSSetup.class);            	
                               startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
        	                   break;
        	               case 3:
        	            	   dialog.cancel();
        	                   break;
        	               default:
        	                   break;
        	               }
        	           }        	           
        	   }).create();            
        	   ad.show();
    }

    public void setupContact() {
        Intent spaSMSSetupIntent = new Intent(this, SpaTextSMSSetup.class);            	
        startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
    }
    
    public void configurationOptions() {
        Intent configIntent = new Intent(this, SpaTextConfig.class);            	
        startActivityForResult(configIntent, SpaTextConsts.CONFIG);
    }

    public void cancelNotification(Context context) {
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.cancel(R.string.smsNotificationID);        
    }

    /**
     * This method orders the list of contacts supplied using the ordered list of Ids
     * supplied in the orderedArray.
     */
    private List<SpaTextContact> orderContacts(List<SpaTextContact> allContacts, String[] orderedArray) {
        List<SpaTextContact> tmpAllContacts = new ArrayList<SpaTextContact>();

        for (int i=0; i<orderedArray.length; i++) {
            if (SpaTextConsts.debugLevel > 9) Log.i(TAG, "checking ordered contact phoneID: "+orderedArray[i]);

            for (SpaTextContact tmpContact : allContacts) {
                if (SpaTextConsts.debugLevel > 9) Log.i(TAG, "checking all contacts phoneID: "+orderedArray[i]);
                if (tmpContact.phoneID.equals(orderedArray[i])) {
                    tmpAllContacts.add(tmpContact);
                }
            }
            if (tmpAllContacts.size() == maxContacts) {
                i = orderedArray.length;
            }
        }

        if (SpaTextConsts.debugLevel > 9) Log.i(TAG, "ordered contacts done");

        boolean found = false;
        for (SpaTextContact tmpContact : allContacts) {
            for (SpaTextContact tmpContact2 : tmpAllContacts) {
                if (tmpContact.phoneID.equals(tmpContact2.phoneID)) {
                    found = true;
                }
            }
            if (!found && tmpAllContacts.size() <= maxContacts) {
                tmpAllContacts.add(tmpContact);
            }
            found = false;
        }        
        return tmpAllContacts;
    }

    private void updateUI() {
        if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "updateUI: updating UI");        

        SpaTextDBConn tmpConn = spaDB.open(false);
        unReadMsgCnt = spaDB.execAllUnreadMsgCount();
        List<SpaTextContact> newList = spaDB.allContacts();
        usedContacts = newList.size();
        String[] contactOrder = spaDB.getContactOrder();
        newList = orderContacts(newList, contactOrder);             

        contactsList.clear();
        for(SpaTextContact tmpContact : newList) {
            int[] newMsgs = spaDB.execNewMsgCount(tmpContact.phoneID);
            tmpContact.newMsgCount 		= newMsgs[0];
            tmpContact.missedCallsCount = newMsgs[1];
            tmpContact.sendErrCount 	= newMsgs[2]; 
            tmpContact.deliveryErrCount = newMsgs[3]; 
            tmpContact.msgCount  = spaDB.execMsgCount(tmpContact.phoneID); 
            contactsList.add(tmpContact);

            if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "updateUI: new txts: "+newMsgs[0]+" missed calls:"+newMsgs[1]);                
        }

        contactsAA = getArrayAdapter(spaContext, contactsList);

        setListAdapter(contactsAA);
        cancelNotification(SpaTextContactList.this);	

        spaDB.close(tmpConn);

        setAddContactBtn();
        updateContactBanner();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SpaTextConsts.TEXTTHREAD)
            if (resultCode == Activity.RESULT_OK)
                updateUI();
        if (requestCode == SpaTextConsts.CONTACTCALL)
            if (resultCode == Activity.RESULT_OK) {
            	finish();
            }                           
            
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void updateContactBanner() {

        bannerText.invalidate();

        if (SpaTextConsts.freeVersion && SpaTextConsts.freeVersionContacts < 10) {
            if (contactsList.size() == 0) {
                bannerText.setText(getString(R.string.smsContactListZeroContactsMsg));
            }
            else if (contactsList.size() < maxContacts) {
                if (maxContacts - contactsList.size() == 1) {
                    bannerText.setText(getString(R.string.smsContactListOneMoreContactMsg));
                }
                else {
                bannerText.setText(getString(R.string.smsContactListAddMoreContactsStartMsg)+" "+(maxContacts - contactsList.size())+" "+getString(R.string.smsContactListAddMoreContactsEndMsg));
                }
            }
            else {
                bannerText.setText(getString(R.string.smsContactListMaxContactsReachedMsg)+" ("+maxContacts+")");
            }
        }
        else {
            bannerText.setText(getString(R.string.smsContactListUnlimitedCountMsg)+" ("+contactsList.size()+")");
        }
        
    }

    public void setAddContactBtn() {
        if (usedContacts >= 1 && SpaTextConsts.showUpgradeButton) {
            viewUpgrade.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Intent upgradeIntent = new Intent(spaContext, SpaTextUpgrade.class);
                   	startActivityForResult(upgradeIntent, SpaTextConsts.UPGRADE);
                }
            });
            viewUpgrade.setEnabled(true);
            viewUpgrade.setVisibility(View.VISIBLE);
         } 
        else {
            viewUpgrade.setEnabled(false);
            viewUpgrade.setVisibility(View.INVISIBLE);
        }
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (SpaTextConsts.debugLevel > 2) Log.i(TAG, "onConfigurationChanged: screen orientation changed");        
        super.onPause();
        if (SpaTextConsts.debugLevel > 2) Log.i("SpaTextList.onConfigurationChanged", "onPause done... new onStop...");
        super.onStop();
        onCreate(savedState);
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
        startAds();
        listenForMessages(true);
    }

    public void stopAds() {
        if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "stopAds: stopping.."); 

        if (null != adHandler) {
            adHandler.pauseAds();
        }
        try {
            if (adView.isRefreshing()) {
                adView.stopLoading();
            }
        }
        catch (Exception e) {
        }
    }

    public void destroyAds() {
        if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "destroyAds: destroying.."); 
        try {
            synchronized (adHandler.isBeingDestroyed) {
                adHandler.isBeingDestroyed = true;
            }
        }
        catch (Exception e) {
        }
        try {
            if (adView.isRefreshing()) {
                adView.stopLoading();
            }
        }
        catch (Exception e) {
        }        
        if (null != adView) {
            try {
                adView.stopLoading();
                adView.destroy();
            }
            catch (Exception e){
            }
        }

        if (null != adHandler) {
            try {
                synchronized (adHandler.isBeingDestroyed) {
                    adHandler.isBeingDestroyed = true;
                    adHandler.checkAd = false;
                    adHandler.stopAdTimer();
                    adHandler = null;
                }
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public void onPause() {        	
        stopAds();
        listenForMessages(false);
        super.onPause();
    }

    @Override
    public void onStop() {        	
        super.onStop();
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onDestroy() {        	
        
        contactListListener = null;
        try {
			if (null != googTrack) {
		        googTrack.dispatch();
		        googTrack.stop();
			}
		}	        
		catch (Exception e) {
		}                    
			 
        destroyAds();
        super.onDestroy();
    }

}
