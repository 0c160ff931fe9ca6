/*
 * Lets the user type a message for one contact and store it in the local database as either a sent
 * or a received entry. Long text is split into parts of at most 140 characters. Startup needs an
 * authentication flag in the launch intent and in the "AuthPrefFile" preferences; without it the
 * activity finishes before building its screen. The contact and any saved draft are loaded from
 * SpaTextDB in onCreate, and the draft is written back on each pause. Storing a message clears the
 * contact's drafts. A screen rotation runs pause and create again by hand, carrying the typed
 * text's focus state across.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;

public class SpaTextListFake extends Activity {
	/**
	 * Static, so a contact loaded by an earlier instance stays in use when the launch intent
	 * carries no pID extra.
	 */
	static SpaTextContact contact;
	static DateFormat df;
	SpaTextMsg draftMsg;
	EditText draftMsgTxt;
    TextView draftLength;
    /**
     * Set in onPause to the typed text. onCreate treats a non-null value as a re-run from
     * onConfigurationChanged, restores the saved focus state and then clears it.
     */
    Editable draftMsgConfig;
    /**
     * Focus state of the editor captured in onPause, applied only on that re-run of onCreate.
     */
    boolean draftFocusConfig=true;
	/**
	 * Part size used for the length counter and for splitting on send; with 140, a 141-character
	 * text shows as "141/280 (2)".
	 */
	int singleMsgLength=140;
	String TAG="SpaTextListFake";
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    private static boolean pauseTextCheck=false;      
    public SpaTextDB spaTextDB;
    Long bindWait;
    boolean serviceBound=false;
    boolean smsReceiver1Registered=false;
    boolean smsReceiver2Registered=false;

	private Calendar cal1 = Calendar.getInstance();
	private Calendar cal2 = Calendar.getInstance();
	private LayoutInflater mInflater;
    Bundle savedState;
    Button sendFakeTxtMsgBtn,receiveFakeTxtMsgBtn;
    Context spaContext;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.thread_menu, menu);
	    return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the three listed menu ids report handled; any other id returns false so the
        // platform's default handling runs.
        boolean retValue=false;
        switch (item.getItemId()) {

           case R.id.configurationEdit:
              configurationOptions();
              retValue=true;
              break;

           case R.id.threadHelp:
              helpDialog();
              retValue=true;
              break;     
              
           case R.id.editContact:
              editContact();
              retValue=true;
              break;     
        }
        return retValue;
    }
	
	public void helpDialog(){
  		closeOptionsMenu();
  		View helpTextView=mInflater.inflate(R.layout.helpview,null);
  		TextView helpText=(TextView)helpTextView.findViewById(R.id.helptext);
  		// The help string resource holds HTML, so it is converted to styled text before display.
  		helpText.setText(Html.fromHtml(getText(R.string.threadHelp).toString())); 
  		AlertDialog ad=new AlertDialog.Builder(spaContext)
  		.setTitle(R.string.threadHelpHeader)
  		.setView(helpTextView)
  		.setNeutralButton("Done", new DialogInterface.OnClickListener() {
  		    public void onClick(DialogInterface dialog, int whichButton){
  		        dialog.cancel();
  		    }
  	    }).create();
	  	ad.show(); 
	}

	/**
     * The activity performed when user clicks on edit contact.
     */
    public void editContact(){
		Intent spaSMSSetupIntent=new Intent(this,SpaTextSMSSetup.class);
		// Name and phone id go to the setup screen as extras, and the request is tagged with the
		// CONTACTSETUP code.
		spaSMSSetupIntent.putExtra("pContact", contact.name);
		spaSMSSetupIntent.putExtra("pID", contact.phoneID);
		startActivityForResult(spaSMSSetupIntent,SpaTextConsts.CONTACTSETUP);
	}
    
    /**
     * The activity performed when user clicks on configuration options from menu
     */
    public void configurationOptions(){
		Intent configIntent=new Intent(this,SpaTextConfig.class);
		startActivityForResult(configIntent,SpaTextConsts.CONFIG);
	}
    
    /**
     * Initialize activity. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.smsthreadfake);
        savedState=savedInstanceState;
        spaContext=this;
        mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings=getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);	    
        // finish() only schedules closing and does not end this method. The preference check below
        // is what keeps a failed check from building the screen, since checkAuth has already
        // stored false in that case.
        if (!checkAuth(getIntent())) finish();
        // Continues only when AUTH_STATUS is stored and true; a missing key counts as a failure
        // here.
        if (settings.contains(SpaTextConsts.AUTH_STATUS)==false || settings.getBoolean(SpaTextConsts.AUTH_STATUS, true)==false){
        	finish();
        }
        else{
        	draftMsgTxt=(EditText) findViewById(R.id.smsFakeNewMsgEditTxt);
            draftLength=(TextView)findViewById(R.id.smsFakeDraftLength);
            // Keeps the counter and both buttons in step with the text. It fires on the setText
            // call further down, so both buttons must be looked up before that call.
            draftMsgTxt.addTextChangedListener(new TextWatcher(){
        		int msgCount=0;
        		public void afterTextChanged(Editable s){
        			// Whitespace-only input is wiped and shows "0/140 (0)" with both buttons
        			// disabled.
        			if (s.toString().trim().length()<1){
        				draftLength.setText("0" + "/" +singleMsgLength +" (0)");
	        			sendFakeTxtMsgBtn.setEnabled(false); 
	        			receiveFakeTxtMsgBtn.setEnabled(false); 
        				s.clear();
        			}
        			else{
        				// Ceiling division gives the number of 140-character parts: 150 characters
        				// give (140+150-1)/140 = 2, shown as "150/280 (2)".
        				msgCount=(singleMsgLength+s.length()-1)/singleMsgLength;
            			if (msgCount==0) {
            				draftLength.setText("0" + "/" +singleMsgLength +" (0)");
    	        			sendFakeTxtMsgBtn.setEnabled(false);   
    	        			receiveFakeTxtMsgBtn.setEnabled(false); 
    	        		}
    	        		else{
    	        			draftLength.setText(s.length() + "/" +singleMsgLength*msgCount +" (" +msgCount+")");
    	        			sendFakeTxtMsgBtn.setEnabled(true);   
    	        			receiveFakeTxtMsgBtn.setEnabled(true); 
    	        		}
        			}
        		}
    	 
        		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        		public void onTextChanged(CharSequence s, int start, int before, int count){}
        	});
            spaTextDB=new SpaTextDB(this);
            // Read-only connection for loading the contact and its draft; it is closed once both
            // are read.
            SpaTextDBConn tmpConn=spaTextDB.open(false);
	
    		if (getIntent().hasExtra("pID")){
    			contact=spaTextDB.getContact(getIntent().getStringExtra("pID"));
    		}
    		if (SpaTextConsts.debugLevel>5) Log.i(TAG,"onCreate: pID - "+contact.phoneID);
    		// An existing draft for the contact is reloaded. Otherwise an empty draft object is
    		// prepared, which saveDraft inserts only after the text changes.
    		if (spaTextDB.containsDraft(contact.phoneID)){
    			draftMsg=spaTextDB.execTxtDraftQuerySQL(contact.phoneID);
    		}
    		else{
    			draftMsg=new SpaTextMsg();
    			draftMsg.msgPhoneID=contact.phoneID;
    			draftMsg.setDraftMsg(true);
    			draftMsg.msgTxt="";
    		}
    		spaTextDB.close(tmpConn);
    		receiveFakeTxtMsgBtn=(Button)findViewById(R.id.smsFakeReceiveBtn);
    		receiveFakeTxtMsgBtn.setText(getString(R.string.smsFakeTextFakeReceive)+contact.getNameOrPhoneId());
        	receiveFakeTxtMsgBtn.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				handleMsgSend(false);//receive fake text
    			}});
    		sendFakeTxtMsgBtn=(Button)findViewById(R.id.smsFakeSendBtn);
    		String btnTxt=getString(R.string.smsFakeTextFakeSend);
    		// The send label's string resource carries a "?" placeholder that is replaced by the
    		// contact's name or phone id, while the receive label simply appends it.
    		btnTxt=btnTxt.replace("?",contact.getNameOrPhoneId());
    		sendFakeTxtMsgBtn.setText(btnTxt);
        	sendFakeTxtMsgBtn.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				handleMsgSend(true);//send fake text
    			}});
    		setResult(RESULT_OK);
    		// Triggers the watcher above, and the lines below then set the counter again from the
    		// same length; an empty draft gives (140+0-1)/140 = 0 and "0/140 (0)".
    		draftMsgTxt.setText(draftMsg.msgTxt);
    		int textMsgLength=draftMsgTxt.getText().length();
    		int msgCount=0;
    		msgCount=(singleMsgLength+textMsgLength-1)/singleMsgLength;
    		// Null on first creation, where focus is requested only if a non-empty draft was
    		// restored. Non-null when onConfigurationChanged re-ran this method after onPause.
    		if (draftMsgConfig==null){
    			if (msgCount==0) {
    				draftLength.setText("0" + "/" +singleMsgLength+" (" +msgCount+")");
    				receiveFakeTxtMsgBtn.setEnabled(false);
    				sendFakeTxtMsgBtn.setEnabled(false);   
    			}
    			else{
    				draftLength.setText(textMsgLength + "/" +singleMsgLength*msgCount +" (" +msgCount+")");
    				receiveFakeTxtMsgBtn.setEnabled(true); 
    				sendFakeTxtMsgBtn.setEnabled(true);   
    			}
    			if (textMsgLength>0) draftMsgTxt.requestFocus();
        	}
    		else{
    			if (msgCount==0) {
    				draftLength.setText("0" + "/" +singleMsgLength+" (" +msgCount+")");
    				receiveFakeTxtMsgBtn.setEnabled(false); 
    				sendFakeTxtMsgBtn.setEnabled(false);   
    			}
    			else{
    				draftLength.setText(textMsgLength + "/" +singleMsgLength*msgCount +" (" +msgCount+")");
    				receiveFakeTxtMsgBtn.setEnabled(true); 
    				sendFakeTxtMsgBtn.setEnabled(true);   
    			}
    			if (draftFocusConfig) draftMsgTxt.requestFocus();
    			// Cleared after use; the next onPause sets it again.
    			draftMsgConfig=null;
    		}
        }
    }
    
    /**
     * Resume activities after being stopped if password is valid still
     */
    @Override
    public void onRestart(){
    	super.onRestart();
    	if (!checkAuth(getIntent())) finish();
    	// Unlike onCreate, a missing AUTH_STATUS key defaults to false here and closes the
    	// activity.
    	if (!settings.getBoolean(SpaTextConsts.AUTH_STATUS, false)){
    		finish();
    	}
    }
    
    /**
     * Actions taken on resume.
     */
    @Override
    public void onResume(){
    	super.onResume();
    	if (SpaTextConsts.debugLevel>2) Log.i(TAG,"onResume: setting state flags");
    }

    /**
     * Stores the trimmed editor text for the current contact as one or more entries marked sent
     * (iamSender true) or received, then clears the contact's drafts and the editor. Only the send
     * button is disabled here; clearing the editor makes the watcher disable both.
     */
    public void handleMsgSend(boolean iamSender){
		if (SpaTextConsts.debugLevel>5) Log.i(TAG,"sendTxtMsgBtn.setOnClickListener: Inserting msg to phoneID:"+contact.phoneID);
		Button sendFakeTxtMsgBtn=(Button)findViewById(R.id.smsFakeSendBtn);
		sendFakeTxtMsgBtn.setEnabled(false);
		EditText smsTxt=(EditText)findViewById(R.id.smsFakeNewMsgEditTxt);
		String msgToSend=smsTxt.getText().toString().trim();
		
		// Phone ids shorter than 8 characters are rejected with a toast and nothing is stored.
		if (contact.phoneID.length()<8){
			Toast toast=Toast.makeText(spaContext, "Message not sent:\nEnter a valid phone number in Configuration.", Toast.LENGTH_LONG);
			toast.show();
		}
		else{
			if (msgToSend.length()<1){
				Toast toast=Toast.makeText(spaContext, "Message not sent:\nPlease enter a message...", Toast.LENGTH_LONG);
				toast.show();
			}
			else{
				int partMsgEnd=singleMsgLength;
				String partMsg;
				while(msgToSend.length()>0){
					// Longer than one part: cut the first 140 characters back to their last space.
					// For 150 characters with that space at index 130, the part has 130 characters
					// and the remainder starts at index 131 with 19 characters.
					if (msgToSend.length()>partMsgEnd){
						partMsg=msgToSend.substring(0, partMsgEnd);
						if (SpaTextConsts.debugLevel>10) Log.i(TAG,"sendTxtMsgBtn.click: partMsgEnd: "+partMsgEnd+" ; partMsg.length(): "+partMsg.length()+" ; wholeMsg.length(): "+msgToSend.length());
						partMsgEnd=partMsg.lastIndexOf(" ");
						// skip the separating space, if the part was cut at one
						int skipChars=1;
						// No space in the part: keep the hard 140-character cut and drop nothing
						// from the remainder.
						if (partMsgEnd<0) {
							partMsgEnd=partMsg.length();
							skipChars=0;
						}
						partMsg=partMsg.substring(0, partMsgEnd);
						if (SpaTextConsts.debugLevel>10) Log.i(TAG,"sendTxtMsgBtn.click: after length check, partMsgEnd: "+partMsgEnd+" ; partMsg.length():"+partMsg.length()+" ; wholeMsg.length(): "+msgToSend.length());									
						msgToSend=msgToSend.substring(partMsgEnd+skipChars,msgToSend.length());
						// Reset because partMsgEnd was reused to hold the space index.
						partMsgEnd=singleMsgLength;
					}
					else{
						partMsg=msgToSend;
						msgToSend="";
					}
				
					// Each part becomes its own entry stamped with the current time and carrying
					// the contact's forbidden state.
					SpaTextMsg tmpMsg=new SpaTextMsg();
					if (iamSender) tmpMsg.setSentMsg(true); else tmpMsg.setReceivedMsg(true);
					tmpMsg.setForbiddenMsg(contact.isForbidden());
					tmpMsg.msgTxt=partMsg;
					tmpMsg.msgTimestamp=Calendar.getInstance().getTime();
					tmpMsg.msgPhoneID=contact.phoneID;
					if (SpaTextConsts.debugLevel>5) Log.i(TAG,"sendTxtMsgBtn.setOnClickListener: Inserting msg to phoneID:"+tmpMsg.msgPhoneID+" Msg: "+tmpMsg.msgTxt);
	    			try{
	    				// A write connection is opened and closed for each part. If an insert
	    				// throws, the error is logged and the loop moves on to the next part.
	    				SpaTextDBConn tmpConn=spaTextDB.open(true);
	    				tmpMsg.msgID=new Integer(spaTextDB.insertTxtEntry(tmpMsg)).toString();
	    				spaTextDB.close(tmpConn);
	    				// Resetting the draft to empty means the later saveDraft sees the cleared
	    				// editor as unchanged and writes nothing.
	    				draftMsg=new SpaTextMsg();
	    				draftMsg.msgPhoneID=contact.phoneID;
	    				draftMsg.msgTxt="";
	    			}
	    			catch (Exception e){
	    				if (SpaTextConsts.debugLevel>0) Log.i(TAG,"sendTxtMsgBtn.setOnClickListener: error");
	    				if (SpaTextConsts.debugLevel>0) e.printStackTrace();	
	    			}
				}
				SpaTextDBConn tmpConn=spaTextDB.open(true);
				// Runs once after all parts, removing any draft row saved for this contact.
				spaTextDB.clearDraftMsgs(contact.phoneID);
				spaTextDB.close(tmpConn);
				smsTxt.setText("");
			}
		}
    }
    
    /**
     * Check if correct password is provided.
     * @param appIntent intent to check the value on for authStatus result
     * @return false if password entry failed, true otherwise
     */
    public boolean checkAuth(Intent appIntent){
    	// An intent without the AUTH_STATUS extra passes. An explicit false also writes false to
    	// the preferences with a synchronous commit, which the onCreate and onRestart checks then
    	// read.
    	boolean authPass=true;
		if (appIntent.hasExtra(SpaTextConsts.AUTH_STATUS)){
    		authPass=appIntent.getBooleanExtra(SpaTextConsts.AUTH_STATUS, false);
    	}
    	else{
    		authPass=true;
    	}
    	if (authPass==false){
    		editor=settings.edit();
    		editor.putBoolean(SpaTextConsts.AUTH_STATUS, false);
    		editor.commit();
    	}
		return authPass;
    }
    
    private void saveDraft(){
    	// Writes only when the editor differs from the draft last loaded or saved. It updates the
    	// contact's draft row if one exists and inserts it otherwise.
    	if (draftMsg.msgTxt.equals(draftMsgTxt.getText().toString())==false){
    		draftMsg.msgTxt=draftMsgTxt.getText().toString();
    		draftMsg.setDraftMsg(true);
    		draftMsg.msgPhoneID=contact.phoneID;
    		SpaTextDBConn tmpConn=spaTextDB.open(true);
    		if (spaTextDB.containsDraft(contact.phoneID)){
    			spaTextDB.updateDraftMsg(draftMsg);
    		}
    		else{
    			spaTextDB.insertTxtEntry(draftMsg);
    		}
    		spaTextDB.close(tmpConn);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	if (SpaTextConsts.debugLevel>2) Log.i(TAG,"onConfigurationChanged: screen orientation changed");
    	// Rebuilds the screen by hand: onPause saves the draft and records the text and focus,
    	// onCreate inflates the layout again and reloads the draft from the database, then
    	// onResume runs.
    	onPause();
    	if (SpaTextConsts.debugLevel>2) Log.i(TAG,"onConfigurationChanged: onPause done... new onStop...");
    	super.onStop();
    	onCreate(savedState);
    	onResume();
    }
   
    /**
     * Set the pause flag and save the current draft.
     */
    @Override
    public void onPause(){
    	pauseTextCheck=true;
    	super.onPause();
    	// draftMsgTxt is null when onCreate finished before building the screen, so nothing is
    	// captured or saved then.
    	if (draftMsgTxt!=null){
    		draftMsgConfig=draftMsgTxt.getText();
    		draftFocusConfig=draftMsgTxt.isFocused();
    		saveDraft();
    	}
    }
    

    @Override
    public void onStop(){
    	setResult(RESULT_OK);
       	pauseTextCheck=true;
        super.onStop();
    }
}
