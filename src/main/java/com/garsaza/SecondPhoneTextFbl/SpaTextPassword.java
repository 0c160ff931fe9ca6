/*
 * Walks the user through changing a stored password in three steps: verifying the current
 * password, entering a new one, and confirming it. onCreate hides and disables every control after
 * the first field, and each step method unlocks the next step's controls while locking the
 * previous ones, so the order is spaOldPasswordConfirm, then passwordNewCheck, then
 * spaPasswordChange. passwordCancelPrevious steps back from confirmation to new-password entry.
 * The password is read from and written to the "passwordTxt" key of the private "AuthPrefFile"
 * preferences.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SpaTextPassword extends Activity {
	
	EditText oldPasswordTxt;
	Button oldPasswordBtn;
	EditText newPasswordTxt;
	Button newPasswordBtn;
	Button cancelBtn;
	EditText confirmPasswordTxt;
	Button confirmPasswordBtn;
	Button backBtn;
	TextView passwordNewTxt;
	TextView passwordConfirmTxt;
	/**
	 * Opened in onCreate; both the old-password check and the save use the "passwordTxt" key of
	 * this file.
	 */
	SharedPreferences settings;
	/**
	 * Set to this activity in onCreate and used as the context for every dialog builder.
	 */
	Context spaContext;
	private LayoutInflater mInflater;
	Bundle savedState;
	
	String TAG = "SpaTextPassword";
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.password_menu, menu);
        return true;
    }
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the help item is handled; any other id returns false so the system can deal with
        // it.
        switch (item.getItemId()) {
        case R.id.passwordHelp:
        	helpDialog();
            result = true;
            break;
        default:
          result = false;
        } //end switch
  
        return result;
    } //end overrides options menu
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password);
        savedState = savedInstanceState;
        
        oldPasswordTxt = (EditText) findViewById(R.id.oldPasswordEditTxt);
        oldPasswordBtn = (Button) findViewById(R.id.passwordCurrentCheckBtn);
        
        // The labels start invisible, and every later-step input and button starts both invisible
        // and disabled, so only the current-password field and its button can be used at first.
        passwordNewTxt = (TextView) findViewById(R.id.newPasswordLbl);
    	passwordNewTxt.setVisibility(View.INVISIBLE);
        
        newPasswordTxt = (EditText) findViewById(R.id.newPasswordEditTxt);
        newPasswordTxt.setEnabled(false);
        newPasswordTxt.setVisibility(View.INVISIBLE);
        
        newPasswordBtn = (Button) findViewById(R.id.passwordNewCheckBtn);
        newPasswordBtn.setEnabled(false);
        newPasswordBtn.setVisibility(View.INVISIBLE);
        
        cancelBtn = (Button) findViewById(R.id.passwordCancelBtn);
        cancelBtn.setEnabled(false);
        cancelBtn.setVisibility(View.INVISIBLE);
        
        passwordConfirmTxt = (TextView) findViewById(R.id.confirmNewPasswordLbl);
        passwordConfirmTxt.setVisibility(View.INVISIBLE);
        
        confirmPasswordTxt = (EditText) findViewById(R.id.confirmNewPasswordEditTxt);
        confirmPasswordTxt.setEnabled(false);
        confirmPasswordTxt.setVisibility(View.INVISIBLE);
        
        confirmPasswordBtn = (Button) findViewById(R.id.passwordChangeBtn);
        confirmPasswordBtn.setEnabled(false);
        confirmPasswordBtn.setVisibility(View.INVISIBLE);
        
        backBtn = (Button) findViewById(R.id.passwordCancelBackBtn);
        backBtn.setEnabled(false);
        backBtn.setVisibility(View.INVISIBLE);
        
        spaContext = this;
        // helpDialog needs this inflater to build its custom view, so onCreate must run before the
        // help menu item can be used.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Restore preferences
        settings = getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
    } //End onCreate
    
    public void helpDialog(){
    	// The help is opened from the options menu, so the menu is closed before the dialog
    	// appears over it.
    	closeOptionsMenu();
        // Get the XML view 
        View helpTextView = mInflater.inflate(R.layout.helpview, null);
        TextView helpText = (TextView)helpTextView.findViewById(R.id.helptext);
        // The help string is turned into plain text and parsed as HTML, so its markup shows as
        // formatting in the dialog.
        helpText.setText(Html.fromHtml(getText(R.string.passwordHelp).toString()));
        
        AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.passwordHelpHeader)
		.setView(helpTextView)
		.setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
		}).create();			
		ad.show();
    }
    
    /**
     * When no password has been saved yet, the stored value defaults to "". An empty entry then
     * matches ("".equals("") is true) and unlocks the next step.
     */
    public void spaOldPasswordConfirm(View v) {

		//check to see if password entered is the same as stored password
		if (oldPasswordTxt.getText().toString().equals(settings.getString("passwordTxt", "")))	{
			// Locking the verified field and its button keeps the current password from being
			// edited once it has been accepted.
			oldPasswordTxt.setEnabled(false);
			oldPasswordBtn.setEnabled(false);
			//open password text for editing
			newPasswordTxt.setEnabled(true);
			newPasswordTxt.setVisibility(View.VISIBLE);
			newPasswordTxt.requestFocus();
			//enable change button
			newPasswordBtn.setEnabled(true);
			newPasswordBtn.setVisibility(View.VISIBLE);
			//enable cancel
			
			passwordNewTxt.setVisibility(View.VISIBLE);
			cancelBtn.setEnabled(true);
			cancelBtn.setVisibility(View.VISIBLE);
			
		} else {
			//create dialog
			AlertDialog alert = new AlertDialog.Builder(spaContext)
				.setTitle(getString(R.string.passwordOldPasswordErrTitleTxt))
				.setMessage(getString(R.string.passwordOldPasswordErrDescrTxt))
				.setCancelable(false)
				.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
					// The listener is empty, so OK only closes the dialog. The old-password field
					// stays enabled for another try.
					public void onClick(DialogInterface dialog, int id) {
						//reenter old password
					}
				}).create();
			alert.show();
		}
	}
    
    /**
     * No check is made on the new text here, so an empty new password moves on to the confirm
     * step.
     */
    public void passwordNewCheck(View v) {
		newPasswordTxt.setEnabled(false);
		newPasswordBtn.setEnabled(false);
		//open for confirm
		confirmPasswordTxt.setEnabled(true);
		confirmPasswordTxt.setVisibility(View.VISIBLE);
		confirmPasswordTxt.requestFocus();
		//enable confirm button
		confirmPasswordBtn.setEnabled(true);
		confirmPasswordBtn.setVisibility(View.VISIBLE);
		//enable password confirm label
		passwordConfirmTxt.setVisibility(View.VISIBLE);
		//enable back button
		backBtn.setEnabled(true);
		backBtn.setVisibility(View.VISIBLE);
	}
    
    /**
     * Only the enabled state is reverted. The confirm controls stay visible but disabled, and
     * whatever was typed in them is kept.
     */
    public void passwordCancelPrevious(View v) {
    	//open new password
		newPasswordTxt.setEnabled(true);
		newPasswordTxt.requestFocus();
		newPasswordBtn.setEnabled(true);
		
		confirmPasswordTxt.setEnabled(false);
		confirmPasswordBtn.setEnabled(false);
		backBtn.setEnabled(false);
	}
    
    public void passwordCancel(View v)	{
		finish(); //close this window
	}
    
    /**
     * On a match, the new text is saved and a dialog's OK button ends the activity. On a mismatch,
     * an error dialog is shown and both fields keep their text and enabled state, so the user can
     * retype the confirmation.
     */
    public void spaPasswordChange(View v) {
		//check to ensure new password & confirm password are the same
		if (newPasswordTxt.getText().toString().equals(confirmPasswordTxt.getText().toString())) {
			//Save Prefs
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("passwordTxt", newPasswordTxt.getText().toString());
	        // commit writes synchronously, so the new value is stored before the confirmation
	        // dialog appears.
	        editor.commit();
			
			//create dialog window
			AlertDialog alert = new AlertDialog.Builder(spaContext)
				.setTitle(getString(R.string.passwordConfirmMsgTitleTxt))
				.setMessage(getString(R.string.passwordConfirmMsgDescrTxt) + confirmPasswordTxt.getText().toString())
				.setCancelable(false)
				.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).create();
			alert.show();
		} else {
			//create dialog window
			AlertDialog alert = new AlertDialog.Builder(spaContext)
				.setTitle(getString(R.string.passwordConfirmErrTitleTxt))
				.setMessage(getString(R.string.passwordConfirmErrDescrTxt))
				.setCancelable(false)
				.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
					// Dismissing the error leaves the confirm field enabled for another attempt.
					public void onClick(DialogInterface dialog, int id) { }
				}).create();			
			alert.show();
		}
	}
    
    public void onConfigurationChanged (Configuration newConfig) {
    		// Only defers to the superclass; the view state is not rebuilt here.
    		super.onConfigurationChanged(newConfig);
    } //end onConfigurationChanged
    
    @Override
    public void onStop(){
    	super.onStop();    	    	
    	// The activity also finishes whenever it stops, so after going to the background the user
    	// must start again and re-enter the current password.
    	setResult(Activity.RESULT_CANCELED);
    	finish();
    }

}
