/*
 * Lists the user's stored contacts and the phone's own contacts in one two-section list, so a
 * phone contact can be copied into the app's stored contacts or a stored one edited. onCreate
 * first checks an auth flag kept in shared preferences and finishes at once if it fails. Otherwise
 * it shows a wait dialog and starts a background thread: queryContacts reads the phone contacts
 * and drops duplicate numbers, then posts returnContacts to the UI thread. There loadUI reads the
 * stored contacts from the shared database, marks the phone contacts that are already stored, and
 * builds the adapters. Any setup screen that ends with RESULT_OK, and any later resume, rebuilds
 * the list through loadUI.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the scroll listener itself so loadUI can register this activity on the list and grow
 * the adapter's limitCount as the user nears the end.
 */
public final class SpaContactManager extends ListActivity implements AbsListView.OnScrollListener {
	private String TAG = "SpaContactManager";
	private LayoutInflater mInflater;
	ContentResolver cr;
	Context spaContext;
	SpaTextDB spaDB;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * Starts at the free-version limit; onCreate raises it to the licensed limit only when the
	 * build is not free and the license is verified.
	 */
	int maxContacts = SpaTextConsts.freeVersionContacts;
	/**
	 * Recomputed on every loadUI from the stored-contact count; it controls the copy buttons on
	 * phone-contact rows and the label and click behaviour of the Add Contact button.
	 */
	boolean allowAddContact = true;
	/**
	 * Set only by returnContacts, so onResume does not call loadUI while the first background
	 * query is still filling contactsList.
	 */
	boolean initialLoadDone = false;
	/**
	 * Written by the background thread in queryContacts and read on the UI thread in loadUI;
	 * returnContacts is posted only after the assignment, so loadUI sees the finished list.
	 */
	List<SpaTextContact> contactsList;
	List<SpaTextContact> existingContactsList;
	ArrayAdapter<SpaTextContact> contactsListAA;
	ArrayAdapter<SpaTextContact> existingContactsListAA;
	SpaSeparatedListAdapter contactsAA;
	Button setupContactBtn;
	/**
	 * Shown in onCreate before the loading thread starts and cancelled in returnContacts, so it is
	 * always set before it is cancelled.
	 */
	ProgressDialog waitDialog;
	private Runnable viewContacts;
	Bundle savedState;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.contactmgr_menu, menu);
	    return true;
	}

	/**
	 * Returns true for the three handled items and false for anything else, leaving other items to
	 * the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.contactManagerHelp:
	            helpDialog(); 
	            return true;
	    case R.id.contactAdd:
	            setupContact(); 
	            return true;
	    case R.id.contactManagerLogAdd:
	    		// This result uses CONTACTLOGSELECT, which onActivityResult does not act on, so
	    		// returning from the log manager does not rebuild the list.
	    		Intent setupContactLogIntent = new Intent(spaContext,SpaContactLogManager.class);
	    		// pass in that the app already passed the checkauth
	    		setupContactLogIntent.putExtra(SpaTextConsts.AUTH_STATUS,true); 
	    		startActivityForResult(setupContactLogIntent, SpaTextConsts.CONTACTLOGSELECT);
	    		return true;
	    default:
                break;
	    }
	    return false;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The auth check must come first: checkAuth may write a failed status from the intent, and
        // the test below then reads that value.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactselect);
        // get saved UI state
        savedState = savedInstanceState;
        // get preferences i.e. check if we're authenticated already
        settings = getSharedPreferences("AuthPrefFile",Context.MODE_PRIVATE);
        editor = settings.edit();
        // always check and set the authorization based on the passed in intent 
        checkAuth(getIntent()); // in case the intent contains an update to the auth
        // Both conditions are needed. A missing key fails the contains check, so the default of
        // true applies only when the key exists, and then it is never used.
        if (settings.contains(SpaTextConsts.AUTH_STATUS) && (settings.getBoolean(SpaTextConsts.AUTH_STATUS, true))) {
	        spaContext = this;
	        
	        if (!SpaTextConsts.freeVersion && SpaTextConsts.licenseVerified) {
	        	maxContacts = SpaTextConsts.licensedVerContacts;
	        }
	        
	        // mInflater is created only on the authorised path; both adapters and helpDialog rely
	        // on it.
	        mInflater = (LayoutInflater) spaContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        cr = getContentResolver();

	        // add button to purchase/upgrade full licensed version
	        Button upgradeButton = (Button) findViewById(R.building_list.selectContactBuyBtn);
	        // When the flag is off the button uses GONE, so it takes no layout space.
	        if (SpaTextConsts.showUpgradeButton) {
	            upgradeButton.setOnClickListener(new View.OnClickListener() {
	            	@Override
		        	public void onClick(View v) {
		    		    Intent upgradeIntent = new Intent(spaContext,SpaTextUpgrade.class);
		    		    startActivityForResult(upgradeIntent, SpaTextConsts.UPGRADE);
	            	}
	            });
	            upgradeButton.setEnabled(true);
	            upgradeButton.setVisibility(View.VISIBLE);
	        } else {
	        	upgradeButton.setEnabled(false);
	        	upgradeButton.setVisibility(View.GONE);
	        }
	        
	    	// Open / create the database
	    	if (SpaTextConsts.debugLevel > 3) Log.i(TAG,"onCreate: opening and closing database");
	    	// One database object is kept on the application object. It is created on first use
	    	// and reused by later activities.
	    	if (((SpaTextApp)getApplicationContext()).getSpaTextDB() != null) {
	    		spaDB = ((SpaTextApp)getApplicationContext()).getSpaTextDB();
	    	} else {
	    		spaDB = new SpaTextDB(this);
	    		((SpaTextApp)getApplicationContext()).setSpaTextDB(spaDB);
	    	}
	    	
	        // set return code to indicate when the activity that has finished if successful or not
	        setResult(RESULT_OK);
	            	
	   	    // load the phone contacts list in the background
        	// turn on "please wait"
	    	waitDialog = ProgressDialog.show(spaContext, getString(R.string.smsContactSelLoadingMsg),
	    			getString(R.string.smsContactSelLoadingWaitMsg),
	    			true);
	        // The phone-contact query runs off the UI thread; queryContacts hands its result back
	        // by posting returnContacts with runOnUiThread.
	        viewContacts = new Runnable(){
				@Override
				public void run() {
					queryContacts();
				}
	        };
	        Thread thread =  new Thread(null, viewContacts, "RetrievingContacts");
	        thread.start();
	        
	        getListView().setFastScrollEnabled(true);
        } else {
        	// No UI is loaded and no thread is started when the auth check fails.
        	finish();
        }
    }
    
    /**
     * Unlike onCreate, this check defaults to false, so a missing key also ends the activity.
     * settings is set in onCreate, which always runs before any restart.
     */
    @Override
    public void onRestart() {
    	super.onRestart();
    	// always check and set the authorization based on the passed in intent 
    	checkAuth(getIntent());
    	// verify we've been authenticated
    	if (!settings.getBoolean(SpaTextConsts.AUTH_STATUS, false)) {
        	finish(); 
        }
    }
    
    /**
     * Can only revoke access, never grant it. A false extra is committed as false, while a true
     * extra or no extra leaves the stored value unchanged. For example, an intent carrying false
     * makes the following getBoolean in onCreate or onRestart return false, and the activity
     * finishes.
     */
    public void checkAuth(Intent appIntent) {
        // if the intent was passed in then update our shared prefs
        if (appIntent.hasExtra(SpaTextConsts.AUTH_STATUS)) {
        	Boolean authPass = appIntent.getBooleanExtra(SpaTextConsts.AUTH_STATUS, false);
        	// Store a failed auth status in the shared preferences file - for easy access throughout
        	if (!authPass) {
        		editor.putBoolean(SpaTextConsts.AUTH_STATUS,false);
	            editor.commit();
	        }
        }    	
    }
    
	/**
	 * For example, with firstVisibleItem 30, visibleItemCount 12 and totalItemCount 50, the sum
	 * 30+12+10=52 reaches 50, so limitCount rises by 50. The call repeats on every scroll callback
	 * while the condition holds. contactsAA is never null here because loadUI assigns it before it
	 * registers this listener.
	 */
	@Override
	  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	  {
	    // load more rows when the end of the list is near
	    boolean loadMore = firstVisibleItem + visibleItemCount + 10 >= totalItemCount;

	    if(loadMore)
	    {
	      contactsAA.limitCount = contactsAA.limitCount + 50;
	      contactsAA.notifyDataSetChanged();
	    }
	  }

	  @Override
	  public void onScrollStateChanged(AbsListView view, int scrollState)
	  {
	  }
	  
	/**
	 * Builds the adapter for phone contacts. getView reuses convertView when the list supplies one
	 * and inflates contactselitem only when it does not.
	 */
	private ArrayAdapter<SpaTextContact> getContactsArrayAdapter (Context contxt, final List<SpaTextContact> conList) {    	
    	return new ArrayAdapter<SpaTextContact>(contxt,R.layout.contactselitem,conList) {
			@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    row = mInflater.inflate(R.layout.contactselitem, parent, false);
                }

                bindView(position, row);

                return row;
            }
			
			// Because rows are recycled, each branch sets the picture, the button and the text
			// explicitly; otherwise a row would keep the state of the contact it showed before.
			private void bindView(int position, View row) {
	            final SpaTextContact contact = conList.get(position);
	            TextView contactInfo = (TextView) row.findViewById(R.id.contactSelInfo);
	            TextView contactNum = (TextView) row.findViewById(R.id.contactSelNumTxt);
	            final Button contactAdd = (Button) row.findViewById(R.id.contactSelBtn);
	            final ImageView contactPic = (ImageView) row.findViewById(R.id.contactSelPic);
	            // An empty phoneID marks a text-only message row: the name and type are shown as
	            // plain text, and the picture and button are hidden and disabled.
	            if (contact.phoneID.length() == 0) {
	            	contactPic.setImageDrawable(null);
	            	contactPic.setPadding(0, 0, 0, 0);
	            	contactPic.setVisibility(View.INVISIBLE);
	            	contactAdd.setText("");
    	            contactAdd.setEnabled(false);
    	            contactAdd.setVisibility(View.INVISIBLE);
    		        contactNum.setText(contact.type);
	                contactInfo.setText(contact.name);
	            } else {
	            	contactAdd.setText(getString(R.string.smsContactSelCopyContactAddBtnTxt));
	            	contactAdd.setVisibility(View.VISIBLE);
		            // Copying is allowed only while the stored-contact count is below maxContacts,
		            // as loadUI calculated.
		            if (allowAddContact) {
		            	contactAdd.setEnabled(true);
		            } else {
		            	contactAdd.setEnabled(false);
		            }
                    
		            final String actionMsg = getString(R.string.smsContactSelCopyContactAddActionMsgTxt); 
                    contactAdd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
			    	        AlertDialog.Builder builder = new AlertDialog.Builder(spaContext);
			    	        // Asks for confirmation first. On Yes, the trimmed name and number go
			    	        // to SpaTextSMSSetup under CONTACTSETUP, so a RESULT_OK reply makes
			    	        // onActivityResult rebuild the list.
			    	        builder.setMessage(actionMsg + contact.name.trim() + " - " 
			    	        		+ contact.phoneID.trim() + " ?")
			    	               .setCancelable(false)
			    	               .setPositiveButton(getString(R.string.sysYes), new DialogInterface.OnClickListener() {
			    	                   public void onClick(DialogInterface dialog, int id) {
			                   			    Intent editContactIntent = new Intent(spaContext,SpaTextSMSSetup.class);
			                   			    editContactIntent.putExtra("pContact", contact.name.trim());
			                   			    editContactIntent.putExtra("pID", contact.phoneID.trim());
			                   			    startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
			                   			}
			                   		})
			    	               .setNegativeButton(getString(R.string.sysNo), new DialogInterface.OnClickListener() {
			    	                   public void onClick(DialogInterface dialog, int id) {
			    	                        dialog.cancel();
			    	                   }
			    	               });
			    	        AlertDialog alert = builder.create();
			    	        alert.show();                   		
						}
					});

	                if (SpaTextConsts.debugLevel > 5) Log.i(TAG,"getContactsArrayAdapter: adding contact:" +contact.name+" Type: "+contact.type);
	                String tmpType = "";
	                // The type becomes a prefix; for example, a type of "Mobile" shows "Mobile: "
	                // before the formatted number, and an empty type adds nothing.
	                if (contact.type.length()> 0) tmpType = contact.type + ": ";    
	                contactInfo.setText(contact.name);
	                // Blocked numbers go through Html.fromHtml so the blocked label appears on a
	                // second line in bold italics.
	                if (contact.isBlocked()) {
		                contactNum.setText(Html.fromHtml(tmpType +
		                		PhoneNumberUtils.formatNumber(contact.phoneID) +
		                		"<br><b><i>"+getString(R.string.smsContactSelCopyContactBlockedBtnTxt)+"</b></i>"));
	                }
	                else {
	                	contactNum.setText(tmpType + PhoneNumberUtils.formatNumber(contact.phoneID));
	                }
	                        
	                // exists is set by loadUI when this number matches a stored contact. Such rows
	                // are greyed, their button is disabled, and the icon shows whether the stored
	                // copy is blocked.
	                if (contact.exists) {
                    	if (contact.isBlocked()) {
                    		contactAdd.setText(getString(R.string.smsContactSelCopyContactBlockedBtnTxt));
                    	} else {
                    		contactAdd.setText(getString(R.string.smsContactSelCopyContactHiddenBtnTxt));
                    	}
                		contactAdd.setEnabled(false);
                		row.setBackgroundResource(R.color.instDarkGray);
                		if (contact.isBlocked()) {
                			contactPic.setImageDrawable(getResources().getDrawable(R.drawable.blockicon));
                		} else {
                			contactPic.setImageDrawable(getResources().getDrawable(R.drawable.icon1));
                		}
                		contactPic.setPadding(0, 0, 10, 0);
                		contactPic.setVisibility(View.VISIBLE);
                	} else {
                		// Resource 0 clears a grey background left on a recycled row.
                		row.setBackgroundResource(0);
                		contactPic.setImageDrawable(null);
                		contactPic.setPadding(0, 0, 0, 0);
                		contactPic.setVisibility(View.INVISIBLE);
                	}
	            }
	        }
        };
    }
	
	/**
	 * Builds the adapter for the stored contacts. Every row is dark grey, and its edit button
	 * stays enabled whatever the contact limit, since editing adds no contact.
	 */
	private ArrayAdapter<SpaTextContact> getHiddenContactsArrayAdapter (Context contxt, final List<SpaTextContact> conList) {    	
    	return new ArrayAdapter<SpaTextContact>(contxt,R.layout.contactselitem,conList) {
			@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    row = mInflater.inflate(R.layout.contactselitem, parent, false);
                }
		        if (SpaTextConsts.debugLevel > 5) Log.i(TAG,"getHiddenContactsArrayAdapter: no contacts?");
                bindView(position, row);
		        return row;
			}
			
			private void bindView(int position, View row) {
	            final SpaTextContact contact = conList.get(position);
	            row.setBackgroundResource(R.color.instDarkGray);
	            TextView contactInfo = (TextView) row.findViewById(R.id.contactSelInfo);
	            TextView contactNum = (TextView) row.findViewById(R.id.contactSelNumTxt);
	            Button contactAdd = (Button) row.findViewById(R.id.contactSelBtn);
	            final ImageView contactPic = (ImageView) row.findViewById(R.id.contactSelPic);
	            // Handles the message row that loadUI adds when nothing is stored, in the same way
	            // as the phone-contact adapter.
	            if (contact.phoneID.length() == 0) {
	            	contactPic.setImageDrawable(null);
            		contactPic.setPadding(0, 0, 0, 0);
                	contactPic.setVisibility(View.INVISIBLE);
    	            contactAdd.setText("");
    	            contactAdd.setEnabled(false);
    	            contactAdd.setVisibility(View.INVISIBLE);
    		        contactNum.setText(contact.type);
	                contactInfo.setText(contact.name);
	            } else {
            		// The block icon appears when either SMS or call blocking is set.
            		if (contact.isBlocked() | contact.isCallBlocked()) {
            			contactPic.setImageDrawable(getResources().getDrawable(R.drawable.blockicon));
            		} else {
            			contactPic.setImageDrawable(getResources().getDrawable(R.drawable.icon1));
            		}
            		contactPic.setPadding(0, 0, 10, 0);
            		contactPic.setVisibility(View.VISIBLE);
	                contactAdd.setText(getString(R.string.smsContactSelHiddenContactEditBtnTxt));
	                contactAdd.setEnabled(true);
	                contactAdd.setVisibility(View.VISIBLE);
                    contactAdd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The prompt shows the name before the number when there is a name;
							// for example, a name of "Ann" gives "Ann / " followed by the
							// formatted number, and an empty or null name shows only the number.
							String cntctName = PhoneNumberUtils.formatNumber(contact.phoneID);
							if (contact.name != null && contact.name.length() > 0) {
								cntctName = contact.name + " / " + cntctName;
							}
				    		AlertDialog.Builder builder = new AlertDialog.Builder(spaContext);
				    		builder.setMessage(getString(R.string.smsContactSelHiddenContactEditActionMsgTxt) + " " + cntctName + " ?")
				    		       .setCancelable(false)
				    		       .setPositiveButton(getString(R.string.sysYes), new DialogInterface.OnClickListener() {
				    		           public void onClick(DialogInterface dialog, int id) {
				    		        		// Unlike the copy path, only the untrimmed number is
				    		        		// passed, under pID.
				    		        		Intent editContactIntent = new Intent(spaContext,SpaTextSMSSetup.class);
				                   			editContactIntent.putExtra("pID", contact.phoneID);
				                   			startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
				    		           }
				    		       })
				    		       .setNegativeButton(getString(R.string.sysNo), new DialogInterface.OnClickListener() {
				    		           public void onClick(DialogInterface dialog, int id) {
				    		                dialog.cancel();
				    		           }
				    		       });
				    		AlertDialog alert = builder.create();
				    		alert.show();                   		
						}
					});

	                if (SpaTextConsts.debugLevel > 5) Log.i(TAG,"ArrayAdapter: adding contact:" +contact.name+" Type: "+contact.type);
	                String tmpType = "";
	                if (contact.type.length()> 0) tmpType = contact.type + ": ";    
	                contactInfo.setText(contact.name);
	                if (contact.isBlocked() | contact.isCallBlocked()) {
	                	String cDescr = "<i>";
	                	// Each description is added only for the kind of blocking that is set, so
	                	// a contact blocked for SMS only shows just the SMS description and the
	                	// bold ending.
	                	if (contact.isCallBlocked()) cDescr += " " + spaContext.getText(R.string.callLogBlockedContactsDescr);
	                	// The ampersand is written as &amp; because the text goes through
	                	// Html.fromHtml. With both kinds blocked, it reads as call description &
	                	// SMS description, then the bold ending.
	                	if (contact.isCallBlocked() & contact.isBlocked()) cDescr += " &amp;";
	                	if (contact.isBlocked()) cDescr += " " + spaContext.getText(R.string.smsBlockedContactsDescr);
	                	cDescr += " <b>" + spaContext.getText(R.string.sysContactListBlockedEndDescr) + "</b></i>";
		                contactNum.setText(Html.fromHtml(tmpType +
		                		PhoneNumberUtils.formatNumber(contact.phoneID) + "<br>"+ cDescr));
	                }
	                else {
	                	contactNum.setText(tmpType + PhoneNumberUtils.formatNumber(contact.phoneID));
	                }
	            }
	        }
        };
	}	
	
  	/**
  	 * Opens an empty setup screen; its CONTACTSETUP result rebuilds the list on RESULT_OK.
  	 */
  	public void setupContact() {
  		// Setup a contact for a new service (e.g. unique texting address)	
	    Intent spaSMSSetupIntent = new Intent(this,SpaTextSMSSetup.class);
	    startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
    }

  	/**
  	 * Uses CONTACTSETUP rather than CONTACTLOGSELECT, so a RESULT_OK from this path does rebuild
  	 * the list.
  	 */
  	public void callLogAdd() {
  		// open the contact log manager to add a contact from the log
	    Intent spaCallLogAddIntent = new Intent(this,SpaContactLogManager.class);
	    startActivityForResult(spaCallLogAddIntent, SpaTextConsts.CONTACTSETUP);
    }
  	
    /**
     * loadUI calls this on every rebuild, so the label follows the current allowAddContact. For
     * example, with maxContacts 5 and the limit reached, the label ends with " (5)".
     */
    private void setupAddContactBtn() {
    	// Setup the 'Add Contact' button at the end of the contact list
        setupContactBtn = (Button) findViewById(R.building_list.addContactBtn);
        if (!allowAddContact) {
        	setupContactBtn.setText(getString(R.string.smsContactSelMaxAddBtn)+ " ("+maxContacts+")" );
        } else {
        	setupContactBtn.setText(getString(R.string.smsContactSelAddBtn));
        }
            
        setupContactBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
	    		if (SpaTextConsts.debugLevel > 5) Log.i(TAG,"setupContactBtn.setOnClickListener");
	            // allowAddContact is read at click time, so a rebuild between drawing and clicking
	            // is respected.
	            if (allowAddContact) {
		        	Intent setupContactIntent = new Intent(spaContext,SpaTextSMSSetup.class);
    	            startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSETUP);	            	
	            } else {
		  	        Toast toast = Toast.makeText(spaContext, "No more contacts can be added.", Toast.LENGTH_LONG);
		  	        toast.show();	            	
				}
    		}
        });
    }
    
    /**
     * Its View parameter matches the signature Android needs for a click handler named in a
     * layout.
     */
    public void setupBackBtn(View v) {
		if (SpaTextConsts.debugLevel > 5) Log.i(TAG,"setupBackBtn.setOnClickListener");
		finish();
    }
    
    /**
     * Runs on the background thread and must touch no views. It only fills contactsList, then
     * hands off to the UI thread.
     */
    private void queryContacts() {
        if (SpaTextConsts.debugLevel > 7) Log.i(TAG,"queryContacts: updating Contact list");
        SpaTextContact[] newContactList;

        // do we have an old SDK
        int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        // Build.VERSION.SDK is a string, so it is parsed before comparing. Below Eclair the older
        // contacts provider query is used.
        if(sdkVersion < Build.VERSION_CODES.ECLAIR) { // Old API
    		SpaContactOldAPI oldContactAPI = new SpaContactOldAPI(spaContext);
    		Cursor contactCursor = cr.query(oldContactAPI.contacts,
    				oldContactAPI.projectionPhones,
    				oldContactAPI.rowsToReturn,
    				null, 
    				oldContactAPI.rowOrder);
    		newContactList = oldContactAPI.getContactData(contactCursor);
        }
        else // New API!
        {
        	// Set up the contact query for the new API
    		SpaContactNewAPI newContactAPI = new SpaContactNewAPI(spaContext);
            Cursor contactCur = cr.query(newContactAPI.contactsUri, null, null, null, newContactAPI.rowOrder);
            newContactList = newContactAPI.getContactData(contactCur);
        }

        // Null entries in the returned array are dropped, so later loops see only real contacts.
        contactsList = new ArrayList<SpaTextContact>();
        for (int i = 0; i<newContactList.length; i++) {
        	if (newContactList[i] != null)
        		contactsList.add(newContactList[i]);
        }
        
	    // go through list and combine those with phone numbers only that match
        List<SpaTextContact> tmpContactsList = new ArrayList<SpaTextContact>();        
        // Keeps the first contact for each number and skips later ones that
        // PhoneNumberUtils.compare calls equal. For example, "555-1234" and "5551234" compare
        // equal, so only the first is kept. A contact with a null phoneID skips the comparison and
        // is always kept. found is reset after each outer pass.
        boolean found = false;
        for (SpaTextContact tmpContact : contactsList) {
        	for (SpaTextContact tmpContact2 : tmpContactsList) {
        		if (tmpContact != null && tmpContact.phoneID != null) {
			        if (SpaTextConsts.debugLevel > 9) Log.i(TAG,"queryContacts: contactList unique:" + tmpContact.name);        
			        if (PhoneNumberUtils.compare(tmpContact.phoneID, tmpContact2.phoneID)) {
	        			found = true;
			        }
        		}
        	}
        	if (!found) {
        		tmpContactsList.add(tmpContact);
        	}
        	found = false;
        }
        contactsList = tmpContactsList;

        // wait a second to test callback
        if (SpaTextConsts.debugLevel > 5) { Log.i(TAG,"queryContacts: thread sleep"); 
			try { Thread.sleep(1000); } catch (InterruptedException e) {
				Log.i(TAG,"queryContacts: threw error on sleep");
				e.printStackTrace(); 
				}
        }
        // Views may be changed only on the UI thread, so the result is handed back through
        // runOnUiThread.
        runOnUiThread(returnContacts);
    }

    /**
     * The list is built before the dialog is cancelled, and initialLoadDone is set last, so later
     * resumes rebuild only once data exists.
     */
    private Runnable returnContacts = new Runnable() {
		@Override
		public void run() {
			loadUI();
	        // clear "please wait"
			waitDialog.cancel();
			initialLoadDone = true;
		}
    };

    /**
     * Rebuilds the whole screen from contactsList and a fresh read of the stored contacts. The
     * database connection is opened only around allContacts.
     */
    private void loadUI() {
    	// open the database so we can get the actual contacts list
    	SpaTextDBConn tmpConn =  spaDB.open(false);
	    existingContactsList = spaDB.allContacts(); 
    	spaDB.close(tmpConn);
    	
    	// The limit uses the real stored count, taken before any message row is added. For
    	// example, with maxContacts 5 and 5 stored contacts, adding is turned off.
    	if (existingContactsList.size()>=maxContacts) {
    		allowAddContact = false;
    	} else {
    		allowAddContact = true;
    	}

    	if (SpaTextConsts.debugLevel > 5) Log.i(TAG,"loadUI: existingContactsList.length:"+existingContactsList.size());
	    // With nothing stored, a message row is shown in the stored section, and every phone
	    // contact is reset to not stored and not blocked, since flags from an earlier run may
	    // remain.
	    if (existingContactsList.size() == 0) {
	    	// add text about retrieving contacts from phone for easy copying with button press
	    	SpaTextContact tmpContact = new SpaTextContact("");
		    tmpContact.name = getString(R.string.smsContactSelAddOrCopyContactTxt);
		    tmpContact.type = getString(R.string.smsContactSelAddOrCopyContactDescrTxt);
		    existingContactsList.add(tmpContact);
    		// set not-existing and not-blocked for all contacts
	    	for (int i = 0;i<contactsList.size();i++) {
	    		contactsList.get(i).exists = false;
	    		contactsList.get(i).setBlocked(false);
	    	}
	    } else {
	    	// go through list and set for each that exists -- in the contact list -- to exists
	    	boolean found = false;
		    // Each phone contact is compared with every stored contact. When more than one
		    // matches, the last match sets the blocked flag. Contacts with no match are reset, so
		    // a deletion since the last build is shown.
		    for (int i = 0;i<contactsList.size();i++) {
		    	  for (SpaTextContact tmpExistingContact : existingContactsList) {
		    		  // compare contacts -- phone numbers only
		    		  if (PhoneNumberUtils.compare(tmpExistingContact.phoneID,contactsList.get(i).phoneID)) {
		    			  contactsList.get(i).exists = true;
		    			  contactsList.get(i).setBlocked(tmpExistingContact.isBlocked());
		    			  found = true;
		    		  }
		    	  }
		    	  if (!found) {
		    		  contactsList.get(i).exists = false;
		    		  contactsList.get(i).setBlocked(false);
		    	  } else 
		    		  found = false;
		    }
		}
	    	
	    // if, for some reason there ARE no actual phone contacts, or it can't be loaded yet -- say so!
	    if (contactsList.size() < 1) {
    	 	SpaTextContact tmpContact = new SpaTextContact("");
		    tmpContact.name = getString(R.string.smsContactSelAddOrCopyContactNoContactsTxt);
		    tmpContact.type = getString(R.string.smsContactSelAddOrCopyContactNoContactsDescrTxt);
	    	contactsList.add(tmpContact);
	    }

	    if (SpaTextConsts.debugLevel > 5) Log.i(TAG,"loadUI: contactList adding:"+contactsList.size()+" contacts");

	    // create adapter for contact list that doesn't exist (to copy)	    
	    contactsAA = new SpaSeparatedListAdapter(this, new SpaTheme(spaContext)); 
	    
	    existingContactsListAA = getHiddenContactsArrayAdapter(spaContext, existingContactsList);
	    contactsAA.addSection(getString(R.string.smsContactSelHiddenContactHeaderTxt), existingContactsListAA);
	    contactsListAA = getContactsArrayAdapter(spaContext, contactsList);
	    contactsAA.addSection(getString(R.string.smsContactSelCopyContactHeaderTxt), contactsListAA);
	    
	    setListAdapter(contactsAA);
	    setupAddContactBtn();

	    // Attach the on scroll listener to the list
	    getListView().setOnScrollListener(this);
    }
	    
    /**
     * A full rebuild, including a new database read and new adapters.
     */
    private void updateUI() {
    	loadUI();
    }

    // Shows a dialog with help instructions
    public void helpDialog () {
 	   // Closes the options menu first, since the help can be opened from it.
 	   closeOptionsMenu();
 	   View helpView = mInflater.inflate(R.layout.helpview, null);
 	   TextView helpTextView = (TextView) helpView.findViewById(R.id.helptext);
 	   // The help string holds HTML, so it is converted with Html.fromHtml before display.
 	   helpTextView.setText(Html.fromHtml(getText(R.string.contactManagerHelp).toString()));
 	   AlertDialog ad = new AlertDialog.Builder(spaContext)
 	   		.setTitle(R.string.contactManagerHelpHeader)
 	   		.setView(helpView)
 	   		.setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	dialog.cancel(); 
                }
            })
 	   		.create();
 	   ad.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a successful CONTACTSETUP result rebuilds the list; every result is still passed to
    	// super.
    	if (requestCode == SpaTextConsts.CONTACTSETUP) {
	    	if (resultCode == RESULT_OK) {
	    		// update the listing with the new contact
	    		updateUI();
	    	}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (SpaTextConsts.debugLevel > 2) Log.i(TAG,"onConfigurationChanged: screen orientation changed");
	    super.onPause();
	}

	/**
	 * onResume also runs right after onCreate, while the background query is still running. The
	 * flag prevents loadUI from running on a null contactsList then, and afterwards it picks up
	 * changes made elsewhere.
	 */
	@Override
	public void onResume() {
        super.onResume();
        // only update the screen (to show changes) if the initial load -- queryContacts -- is done
        if (initialLoadDone)
        	updateUI();
	}
}
