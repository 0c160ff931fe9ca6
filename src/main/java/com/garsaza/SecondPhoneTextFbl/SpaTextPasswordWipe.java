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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This screen provides setup & configuration of the wipe SMS option.
 *
 */
public class SpaTextPasswordWipe extends Activity {
	/**
	 * Declare class variables
	 */
    Bundle savedState;                    		// stores saved state data
    Context spaContext;                   		// holds reference to self
    private LayoutInflater mInflater;			// layout objects
    String TAG = "SpaTextPasswordWipe";   		// TAG for logging
    SharedPreferences settings;					// stores user settings
    
    RelativeLayout wipeChangeLayout;			// layout holding change wipe objects
    LinearLayout wipeHelpLayout;				// layout holding wipe instructions
    TextView wipeTitleLbl;						// screen title
    TextView wipeDescrLbl;						// screen description
    TextView wipeHelpDescr;						// screen help information
    CheckBox setupWipeChk;						// checkbox to setup wipe sms txt
    Button wipeChangePwdBtn;					// button to start wipe change password process
    Button wipeRemoveBtn;						// button to remove wipe sms text
    TextView loginPasswordLbl;					// login password confirmation label
    EditText loginPasswordTxt;					// login password text object
    Button loginPasswordBtn;					// login password confirmation button
    TextView passwordWipeSetLbl;				// set new password label
    EditText wipePasswordTxt;					// new password text object
    Button wipePasswordBtn;						// new password check button
    Button cancelBtn;							// new password cancel button
    TextView passwordWipeConfirmLbl;			// confirm new password label
    EditText wipeConfirmPasswordTxt;			// confirm new password text object
    Button setupWipePasswordBtn;				// confirm new password set button
    Button backBtn;								// confirm new password back button
    	
	/**
	 * This function handles the creation of the menu options
	 * 
	 */
    @Override	
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.passwordwipe_menu, menu);
        return true;
    }

	/**
	 * This function handles the processing of the menu options
	 * 
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.passwordWipeHelp:
        	helpDialog();
        	return true;
        	
        default:
        	return false;
        }
    }
    
	/**
	 * Activity initialization
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.password_wipe);		
		
		savedState = savedInstanceState;
		spaContext = this;
		// Restore preferences
		mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        settings = getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
        
        // Selects appropriate layout based on whether user has already setup wipe sms text
        wipeChangeLayout = (RelativeLayout)findViewById(R.id.passwordWipeSetupDoneLayout);
        wipeHelpLayout = (LinearLayout)findViewById(R.id.passwordWipeInstLayout);
        setupWipeChk = (CheckBox)findViewById(R.id.passwordWipeSetupCheck);
        wipeChangePwdBtn = (Button)findViewById(R.id.passwordWipeChangeBtn);
        wipeRemoveBtn = (Button)findViewById(R.id.passwordWipeRemoveBtn);
        wipeTitleLbl = (TextView)findViewById(R.id.passwordWipeTitleLbl);
        wipeDescrLbl = (TextView)findViewById(R.id.passwordWipeDescrLbl);
        wipeHelpDescr = (TextView)findViewById(R.id.passwordWipeHelp);
        wipeHelpDescr.setText(Html.fromHtml(getString(R.string.passwordWipeHelpTxt)));
             
        // Setup all of the objects to default values (everything hidden except for first checkbox)
        loginPasswordTxt = (EditText)findViewById(R.id.passwordWipeLoginEditTxt);
        loginPasswordTxt.setVisibility(View.INVISIBLE);
        loginPasswordBtn = (Button)findViewById(R.id.passwordWipeLoginCheckBtn);
        loginPasswordBtn.setVisibility(View.INVISIBLE);
        if(settings.contains("wipeTxt")){
        	setupWipeChk.setVisibility(View.GONE);
        	wipeTitleLbl.setText(getString(R.string.passwordWipeSetupTitleLblTxt));
        	wipeDescrLbl.setText(getString(R.string.passwordWipeSetupDescrLblTxt));
        	wipeHelpLayout.setVisibility(View.GONE);
        } else{
        	wipeChangeLayout.setVisibility(View.GONE);
        	wipeTitleLbl.setText(getString(R.string.passwordWipeTitleLblTxt));
        	wipeDescrLbl.setText(getString(R.string.passwordWipeDescrLblTxt));
        }
        
        loginPasswordLbl = (TextView)findViewById(R.id.passwordWipeLoginPasswordLbl);
        loginPasswordLbl.setVisibility(View.INVISIBLE);
        wipePasswordTxt = (EditText)findViewById(R.id.passwordWipeEditTxt);
        wipePasswordTxt.setEnabled(false);
        wipePasswordTxt.setVisibility(View.INVISIBLE);
        wipePasswordBtn = (Button)findViewById(R.id.passwordWipeCheckBtn);
        wipePasswordBtn.setEnabled(false);
        wipePasswordBtn.setVisibility(View.INVISIBLE);
        cancelBtn = (Button)findViewById(R.id.passwordCancelBtn);
        cancelBtn.setEnabled(false);
        cancelBtn.setVisibility(View.INVISIBLE);
        passwordWipeSetLbl = (TextView)findViewById(R.id.passwordWipeSetLbl);
        passwordWipeSetLbl.setVisibility(View.INVISIBLE);
        passwordWipeConfirmLbl = (TextView)findViewById(R.id.passwordWipeConfirmLbl);
        passwordWipeConfirmLbl.setVisibility(View.INVISIBLE);
        wipeConfirmPasswordTxt = (EditText)findViewById(R.id.passwordWipeConfirmEditTxt);
        wipeConfirmPasswordTxt.setEnabled(false);
        wipeConfirmPasswordTxt.setVisibility(View.INVISIBLE);
        setupWipePasswordBtn = (Button)findViewById(R.id.passwordWipeSetBtn);
        setupWipePasswordBtn.setEnabled(false);
        setupWipePasswordBtn.setVisibility(View.INVISIBLE);
        backBtn = (Button)findViewById(R.id.passwordWipeCancelBackBtn);
        backBtn.setEnabled(false);
        backBtn.setVisibility(View.INVISIBLE);
	}
		
	/**
	 * This function displays the help dialog
	 * 
	 */
	public void helpDialog(){
        closeOptionsMenu();
        
		// build help dialog
        View helpTextView = mInflater.inflate(R.layout.helpview, null);
        TextView helpText = (TextView)helpTextView.findViewById(R.id.helptext);
        helpText.setText(Html.fromHtml(getText(R.string.passwordWipeHelp).toString()));
        AlertDialog ad;
		ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.passwordWipeHelpHeader)
		.setView(helpTextView)
		.setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		}) 
		.create();
		ad.show();
	}
	
	/**
	 * This function handles whether or not the user wishes to setup the wipe sms text configuration.
	 * 
	 * @param Handle of the pressed checkbox.
	 */
	public void setupWipe(View v){
		if(setupWipeChk.isChecked()){
			loginPasswordLbl.setVisibility(View.VISIBLE);
			loginPasswordTxt.setVisibility(View.VISIBLE);
			loginPasswordBtn.setVisibility(View.VISIBLE);
			wipeDescrLbl.setVisibility(View.GONE);
			wipeHelpLayout.setVisibility(View.GONE);

			// Build warning dialog
			AlertDialog.Builder ad = new AlertDialog.Builder(spaContext);
	        View warningTextView = mInflater.inflate(R.layout.warningview, null);
	        TextView warningTitle = (TextView)warningTextView.findViewById(R.id.warningTitle);
	        TextView warningText = (TextView)warningTextView.findViewById(R.id.warningDescr);
	        warningTitle.setText(getText(R.string.passwordWipeWarnTitle));
	        warningText.setText(getText(R.string.passwordWipeWarnDescr));
			ad.setTitle(getText(R.string.passwordWipeWarnHeader))
			.setView(warningTextView)
			.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.cancel();
			    }
			}) 
			.create().show();
		} else{
			loginPasswordLbl.setVisibility(View.INVISIBLE);
			loginPasswordTxt.setVisibility(View.INVISIBLE);
			loginPasswordBtn.setVisibility(View.INVISIBLE);
			wipeHelpLayout.setVisibility(View.VISIBLE);
			wipeDescrLbl.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This function handles the initial password check to allow access
	 * to the change wipe to process.
	 * 
	 * @param View handle to the button that was pressed
	 */
	public void setupWipeChangeConfirm(View v){
		loginPasswordLbl.setVisibility(View.VISIBLE);
		loginPasswordTxt.setVisibility(View.VISIBLE);
		loginPasswordBtn.setVisibility(View.VISIBLE);
		wipeHelpLayout.setVisibility(View.GONE);
	}
	
	/**
	 * This function handles the login password confirmation check within the wipe setup process. 
	 * 
	 * @param Handle to the button that was pushed.
	 */
	public void loginPasswordConfirm(View v){
		if(loginPasswordTxt.getText().toString().equals(settings.getString("passwordTxt", ""))){
			loginPasswordTxt.setEnabled(false);
			loginPasswordBtn.setEnabled(false);
			
			wipePasswordTxt.setEnabled(true);
			wipePasswordTxt.setVisibility(View.VISIBLE);
			wipePasswordTxt.requestFocus();
			wipePasswordBtn.setEnabled(true);
			wipePasswordBtn.setVisibility(View.VISIBLE);
			passwordWipeSetLbl.setVisibility(View.VISIBLE);
			cancelBtn.setEnabled(true);
			cancelBtn.setVisibility(View.VISIBLE);

		} else {
			// declare and initialize a dialog
			AlertDialog alert = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.passwordWipeLoginPasswordErrTitleTxt))
			.setMessage(getString(R.string.passwordWipeLoginPasswordErrDescrTxt))
			.setCancelable(false)
			.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			})
			.create();
			alert.show();
		}
	}
	
	/**
	 * This function handles the check for the password wipe password.
	 * 
	 * @param View handle to the button that was pressed. 
	 */
	public void passwordWipeCheck(View v){
		if(wipePasswordTxt.getText().toString().length() < 1){
			// declare and initialize a validation dialog
			AlertDialog alert = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.passwordWipeConfirmBlankTitleTxt))
			.setMessage(getString(R.string.passwordWipeConfirmBlankDescrTxt))
			.setCancelable(false)
			.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.create();
			alert.show();
			
		} else if(wipePasswordTxt.getText().toString().equals(loginPasswordTxt.getText().toString())){
			// declare and initialize a validation dialog
			AlertDialog alert = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.passwordWipeConfirmDupTitleTxt))
			.setMessage(getString(R.string.passwordWipeConfirmDupDescrTxt))
			.setCancelable(false)
			.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.create();
			alert.show();

		} else{
			wipePasswordTxt.setEnabled(false);
			wipePasswordBtn.setEnabled(false);
			
			wipeConfirmPasswordTxt.setEnabled(true);
			wipeConfirmPasswordTxt.setVisibility(View.VISIBLE);
			wipeConfirmPasswordTxt.requestFocus();
			setupWipePasswordBtn.setEnabled(true);
			setupWipePasswordBtn.setVisibility(View.VISIBLE);
			passwordWipeConfirmLbl.setVisibility(View.VISIBLE);
			backBtn.setEnabled(true);
			backBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This function handles the back button to return user to the previous 
	 * step in the wipe setup/change process.
	 * 
	 * @param View handle to the button that was pressed.
	 */
	public void passwordCancelPrevious(View v){
		wipePasswordTxt.setEnabled(true);
		wipePasswordTxt.requestFocus();
		wipePasswordBtn.setEnabled(true);
		
		wipeConfirmPasswordTxt.setEnabled(false);
		passwordWipeConfirmLbl.setVisibility(View.INVISIBLE);
		setupWipePasswordBtn.setEnabled(false);
		backBtn.setEnabled(false);
	}
	
	/**
	 * This function handles the cancel button to return user to the settings page.
	 * 
	 * @param View handle to the button that was pressed.
	 */
	public void passwordCancel(View v){
		finish();
	}	

	/**
	 * If the user selects to remove the sms wipe setting, this function verifies
	 * a final time that they wish to remove the setting.
	 * 
	 * @param View to the button that was pressed.
	 */
	public void removeWipeConfirm(View v){
		// Builds a confirmation dialog to force user to verify they want to remove the wipe setting
		AlertDialog alert = new AlertDialog.Builder(spaContext)
		.setTitle(getString(R.string.passwordWipeRemoveConfirmMsgTitleTxt))
		.setMessage(getString(R.string.passwordWipeRemoveConfirmMsgDescrTxt))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        SharedPreferences.Editor editor = settings.edit();
		        editor.remove("wipeTxt");

		        // Commit the edits
		        editor.commit();

		        // displays a Toast with text confirming the selection
				Toast toast = Toast.makeText(spaContext, getString(R.string.passwordWipeSetupRemoveMsg), Toast.LENGTH_LONG);
				toast.show();
				wipeTitleLbl.setText(getString(R.string.passwordWipeTitleLblTxt));
				wipeDescrLbl.setText(getString(R.string.passwordWipeDescrLblTxt));
				setupWipeChk.setVisibility(View.VISIBLE);
				wipeChangeLayout.setVisibility(View.GONE);
				wipeHelpLayout.setVisibility(View.VISIBLE);
				wipeDescrLbl.setVisibility(View.VISIBLE);
			}
		})
		.setNegativeButton(getString(R.string.sysCancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.create();
		alert.show();					
	}
	
	/**
	 * This function handles the setup of the wipe sms text.
	 * 
	 * @param View handle to the button that was pressed. 
	 */
	public void wipePasswordChange(View v){
		if(wipePasswordTxt.getText().toString().equals(wipeConfirmPasswordTxt.getText().toString())){
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("wipeTxt", wipePasswordTxt.getText().toString());
			editor.commit();
	        // declare and initialize a dialog
			AlertDialog alert = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.passwordWipeConfirmMsgTitleTxt))
			.setMessage(getString(R.string.passwordWipeConfirmMsgDescrTxt) + wipeConfirmPasswordTxt.getText().toString())
			.setCancelable(false)
			.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {		
					finish();
				}
			})
			.create();
			alert.show();
			wipeTitleLbl.setText(getString(R.string.passwordWipeSetupTitleLblTxt));
			wipeDescrLbl.setText(getString(R.string.passwordWipeSetupDescrLblTxt));
			setupWipeChk.setVisibility(View.GONE);
			wipeChangeLayout.setVisibility(View.VISIBLE);
			wipeDescrLbl.setVisibility(View.VISIBLE);
		} else {
	        // declare and initialize a dialog
			AlertDialog alert = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.passwordWipeConfirmErrTitleTxt))
			.setMessage(getString(R.string.passwordWipeConfirmErrDescrTxt))
			.setCancelable(false)
			.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			})
			.create();
			alert.show();
			// A stored wipe text is still set up, so its change and remove buttons stay.
			if (!settings.contains("wipeTxt")) {
				wipeChangeLayout.setVisibility(View.GONE);
				setupWipeChk.setVisibility(View.VISIBLE);
				wipeTitleLbl.setText(getString(R.string.passwordWipeTitleLblTxt));
				wipeDescrLbl.setText(getString(R.string.passwordWipeDescrLblTxt));
				wipeDescrLbl.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Override the normal onConfigurationChanged method to maintain information 
	 * desired during a orientation change
	 * 
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Override the normal onStop method to handle the setting of the return result.
	 * 
	 */
	@Override
	public void onStop(){
		super.onStop();
		setResult(RESULT_CANCELED);
		finish();
	}
}
