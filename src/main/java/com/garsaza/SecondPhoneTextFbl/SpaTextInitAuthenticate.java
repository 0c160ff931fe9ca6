/*
 * Walks the user through a fixed tutorial order on the three buttons: login, then search, then
 * configuration. Three flags record which help dialog has already been shown, and each button
 * handler shows its dialog on the first press, sets its flag and calls highlightButtons, which
 * enables and frames the next button in the sequence. A later press skips the dialog and leaves
 * this screen: login opens the messaging app, configuration opens the settings screen, and search
 * stores an authenticated flag in the shared preferences before opening the contact list.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * The <code>SpaTextInitAuthenticate</code> class defines the displays and actions for the SecondPhone Text Authentication Screen
 * shown after the initial password has been set. It walks the user through the login, search and configuration buttons.
 */
public class SpaTextInitAuthenticate extends Activity {
	// Initialize the authentication UI variables
    Button loginBtn;
    Button searchBtn;
    Button configBtn;
    EditText passwordTxt;
    TableLayout instHeaderLayoutBorder;
    TableLayout instHeaderLayoutBorderWhite;
    TableLayout instFooterLayoutBorder;
    TableLayout instFooterLayoutBorderWhite;
    Bundle savedState;
    TextView headerLbl;
    TextView footerLbl;
    Context spaContext;
    String TAG = "SpaTextAuthenticate";
    /**
     * These flags only ever change from false to true here and are not written to the saved-state
     * bundle, so a newly created instance starts the tutorial from the beginning.
     */
    boolean loginViewed = false;
    boolean configurationDialogViewed = false;
    boolean contactDialogViewed = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initauthenticate);
        savedState = savedInstanceState;
        instHeaderLayoutBorder = (TableLayout) findViewById(R.id.initAuthHeaderInstBorder);
        instHeaderLayoutBorderWhite = (TableLayout) findViewById(R.id.initAuthHeaderInstBorderWhite);
        instFooterLayoutBorder = (TableLayout) findViewById(R.id.initAuthFooterInstBorder);
        instFooterLayoutBorderWhite = (TableLayout) findViewById(R.id.initAuthFooterInstBorderWhite);
        passwordTxt = (EditText) findViewById(R.id.initAuthEditTxt);
        passwordTxt.setBackgroundResource(R.color.instGray);
        headerLbl = (TextView) findViewById(R.id.initAuthHeaderLbl);
        footerLbl = (TextView) findViewById(R.id.initAuthFooterLbl);
        
        // Initialize the buttons.
        loginBtn = (Button) findViewById(R.id.initAuthPasswordBtn);
        searchBtn = (Button) findViewById(R.id.initAuthSearchBtn);
        configBtn = (Button) findViewById(R.id.initAuthConfigBtn);

        if (SpaTextConsts.debugLevel > 3) Log.i(TAG, "onCreate: Initializing values...");
        spaContext = this;
        // Runs last because it dereferences the buttons, labels, border layouts and spaContext
        // bound above.
        highlightButtons();
	}

    /**
     * Picks the tutorial step from the first flag that is still false, checked in the order login,
     * search, configuration. For example, with loginViewed true and contactDialogViewed false, the
     * second branch disables login, removes its frame, and enables and frames search;
     * configuration stays disabled from the first step.
     */
    public void highlightButtons() {
    	TableLayout loginTL = (TableLayout) findViewById(R.id.initAuthLoginBtnBorder);
    	TableLayout searchTL = (TableLayout) findViewById(R.id.initAuthSearchBtnBorder);
    	TableLayout configTL = (TableLayout) findViewById(R.id.initAuthConfigBtnBorder);
    	
    	if (loginViewed == false) {
    		// The user hasn't viewed the login dialog yet. Highlight login and disable search and config.
        	loginBtn.setEnabled(true);
        	// A padding of 2 pixels on each side widens the border table around the button so it
        	// shows as a highlight frame; padding 0 removes it.
        	loginTL.setPadding(2, 2, 2, 2);
        	searchBtn.setEnabled(false);
        	configBtn.setEnabled(false);
    	} else if (contactDialogViewed == false) {
    		// The user has viewed the login dialog but not the search dialog.
    		loginBtn.setEnabled(false);
    		loginTL.setPadding(0, 0, 0, 0);
        	searchBtn.setEnabled(true);
        	searchTL.setPadding(2, 2, 2, 2);
    	} else if (configurationDialogViewed == false) {
    		// The user has viewed the login and search dialogs but not the configuration dialog.
        	searchBtn.setEnabled(false);
        	searchTL.setPadding(0, 0, 0, 0);
    		configBtn.setEnabled(true);
    		configTL.setPadding(2, 2, 2, 2);
    	} else {
    		// The user has completed the helper dialogs.
        	searchBtn.setEnabled(true);
        	searchTL.setPadding(2, 2, 2, 2);
        	configBtn.setEnabled(false);
        	configTL.setPadding(0, 0, 0, 0);
        	headerLbl.setText("");
        	instHeaderLayoutBorder.setVisibility(View.INVISIBLE);
			instHeaderLayoutBorderWhite.setVisibility(View.INVISIBLE);
			instFooterLayoutBorder.setVisibility(View.VISIBLE);
			instFooterLayoutBorderWhite.setVisibility(View.VISIBLE);
			footerLbl.setText(this.spaContext.getString(R.string.initAuthFooter));
			footerLbl.setVisibility(View.VISIBLE);
    	}
    }    
    
    
    /**
	 * Shows the login help dialog the first time, afterwards opens the messaging application.
	 *
	 * @param View v View instance of the action control being clicked.
	 */
    public void spaTextPasswordVerify(View v)
    {
    	// The first press only explains the button; the dialog's Done listener is empty, so the
    	// button simply dismisses it.
    	if (!loginViewed) {
    		AlertDialog ad = new AlertDialog.Builder(v.getContext())
	  		.setTitle(R.string.initAuthLoginTitle)
	  		.setMessage(R.string.initAuthLoginMsg)
	  		.setPositiveButton("Done", new DialogInterface.OnClickListener() {
	  	    	public void onClick(DialogInterface dialog, int which) {
	  	    	}
	  		}).create();
	  		  	
	  		// show() returns at once, so the flag and the highlighting are updated while the
	  		// dialog is still on screen.
	  		ad.show();
	  		loginViewed = true;
	  		highlightButtons();
	  		
    	} else {
    		// Asks the platform for an activity handling the SMS/MMS directory type, which opens
    		// the messaging app, then closes this screen.
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.setType("vnd.android-dir/mms-sms");
    		startActivity(intent);
    		finish();
    	}
    }
    
    public void spaTextConfiguration(View v)
    {
    	if (!configurationDialogViewed) {
    		AlertDialog ad = new AlertDialog.Builder(v.getContext())
	  		.setTitle(R.string.initAuthConfigTitle)
	  		.setMessage(R.string.initAuthConfigMsg)
	  		.setPositiveButton("Done", new DialogInterface.OnClickListener() {
	  	    	public void onClick(DialogInterface dialog, int which) {
	  	    	}
	  		}).create();
	  		
	  		ad.show();
	  		configurationDialogViewed = true;
	  		highlightButtons();
    	} else {
    		// Opens the configuration screen with AUTH_STATUS set to true in the extras.
    		Intent authIntent = new Intent(this, SpaTextConfig.class);
    		authIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
    		startActivity(authIntent);
    		setResult(RESULT_OK, authIntent);
    		finish();
    	}
    }
    
	public void spaContactList(View v)
    {
		if (!contactDialogViewed) {
			AlertDialog ad = new AlertDialog.Builder(v.getContext())
	        .setTitle(R.string.initAuthSearchTitle)
	  		.setMessage(R.string.initAuthSearchMsg)
	  		.setPositiveButton("Done", new DialogInterface.OnClickListener() {
	  	    	public void onClick(DialogInterface dialog, int which) {
	  	    	}
	  		}).create();
			
			ad.show();
			contactDialogViewed = true;
	  		highlightButtons();
    	} else {
    		// The same "AuthPrefFile" preferences file that the home screen uses for the password
    		// and log entries.
    		SharedPreferences settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		
    		// commit() writes synchronously, so the flag is already stored when the contact list
    		// activity starts.
    		editor.putBoolean(SpaTextConsts.AUTH_STATUS, true);
    		
    		// Commit the changes.
    		editor.commit();
    		
    		Intent authIntent = new Intent(this, SpaTextContactList.class);
    		authIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
    		startActivity(authIntent);
    		setResult(RESULT_OK, authIntent);
    		finish();
    	}
    }
    
	@Override
	public void onStop() {
		super.onStop();
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
