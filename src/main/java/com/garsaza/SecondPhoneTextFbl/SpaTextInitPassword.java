package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * The <code>SpaTextInitPassword</code> class defines the displays and actions for the SecondPhone Text Initial Password Screen.
 * The Initial Password Screen is the screen where the user can create their initial password for the application.
 */
public class SpaTextInitPassword extends Activity {
	// Initialize the authentication field and label variables
    Button initPwdBtn;
    Button continueBtn;
    EditText newPasswordTxt;
    EditText confirmPasswordTxt;
    TextView passwordMsg;
    TextView instructions;
    String TAG = "SpaTextInitPassword";
    GoogleAnalyticsTracker googTrack;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initpassword);

        EditText dummyFocus = (EditText) findViewById(R.id.initPwdDummyFocus);
        dummyFocus.requestFocus();
        newPasswordTxt = (EditText) findViewById(R.id.initPwdEditTxt);
        confirmPasswordTxt = (EditText) findViewById(R.id.confirmInitPwdEditTxt);
        passwordMsg = (TextView) findViewById(R.id.initPwdEntryLbl);
        instructions = (TextView) findViewById(R.id.initPasswordInstructions);
        continueBtn = (Button) findViewById(R.id.initPwdContinueBtn);
        continueBtn.setVisibility(View.INVISIBLE);
        continueBtn.setClickable(false);
        
        initPwdBtn = (Button) findViewById(R.id.initPwdBtn);
        instructions.setText(getText(R.string.instInitPassword));
        
        // Track the user
        googTrack = GoogleAnalyticsTracker.getInstance();

    	// Start the tracker.
    	googTrack.start(getString(R.string.googleAnalyticsID),30, this);
    	googTrack.trackPageView(TAG);
        googTrack.trackEvent(SpaTextConsts.gat_Button, 
                 SpaTextConsts.gat_Click,   
                 SpaTextConsts.gatTextListCall,
                 1);
		
	}
	
	/**
	 * Saves the new password if both entries match.
	 *
	 * @param View v View instance of the action control being clicked.
	 */
    public void spaInitialPassword(View v)
    {
    	SharedPreferences settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Check that both password entries match
		if (newPasswordTxt.getText().toString().equals(confirmPasswordTxt.getText().toString())) {
	    	// Add the password to the saved preferences and commit it to the files
	    	editor.putString("passwordTxt", newPasswordTxt.getText().toString());
	    	editor.commit();
	    	String msg = "Your password is set to: <b>" + TextUtils.htmlEncode(newPasswordTxt.getText().toString()) + "</b>";
	    	passwordMsg.setText(Html.fromHtml(msg));
	    	continueBtn.setClickable(true);
			continueBtn.setVisibility(View.VISIBLE);
	    	initPwdBtn.setClickable(false);
			initPwdBtn.setVisibility(View.INVISIBLE);
			newPasswordTxt.setEnabled(false);
			confirmPasswordTxt.setEnabled(false);
		}
    	else {
    		String msg = "<b>Passwords did not match. Please try again.</b>";
    		passwordMsg.setText(Html.fromHtml(msg));
    	}
    }
    
    /**
	 * Continues to the next screen after the password has been set.
	 *
	 * @param View v View instance of the action control being clicked.
	 */
    public void spaInitialVerify(View v)
    {        
        if (SpaTextConsts.showInstructions) { 
        	try {
        		Intent initAuthIntent = new Intent(this, SpaTextInitAuthenticate.class);
		        startActivity(initAuthIntent);
		        setResult(RESULT_OK);
		        finish();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        else {
        	Intent authIntent = new Intent(this, SpaTextAuthenticate.class);
        	startActivity(authIntent);
        	setResult(RESULT_OK);
        	finish();
        }
    }
    
    @Override
    public void onDestroy() {
        // Stop the tracker when it is no longer needed.
        googTrack.dispatch();
        googTrack.stop();

        super.onDestroy();
    }

}
