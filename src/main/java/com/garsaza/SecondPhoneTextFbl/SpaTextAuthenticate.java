package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Date;

/**
 * The <code>SpaTextAuthenticate</code> class defines the displays and actions for the SecondPhone Text Authentication Screen.
 * The screen looks like a search page: the login button opens the phone's messaging application, while the search and
 * configuration buttons open the hidden contacts or the configuration when the stored password has been entered.
 */
public class SpaTextAuthenticate extends Activity {
	// Initialize the authentication UI variables
    EditText passwordTxt;
    AdView adView;
    SpaTextDB spaTextDB;
    SharedPreferences settings;
    Context spaContext;
    String TAG = "SpaTextAuthenticate";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticate);
        spaContext = this;
        settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        checkAuth(getIntent());

        passwordTxt = (EditText) findViewById(R.id.decoyAuthEditTxt);

        // ad service
        adView = (AdView) findViewById(R.id.authAd);
        AdRequest newAd = new AdRequest();
        if (SpaTextConsts.debugLevel > 0) {
        	// testing mode
        	newAd.setTesting(true);
        }
        else {
        	// real mode
        	newAd.setGender(AdRequest.Gender.FEMALE);
        }
        adView.loadAd(newAd);

        if (((SpaTextApp) getApplicationContext()).getSpaTextDB() != null) {
        	spaTextDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
        }
        else {
        	spaTextDB = new SpaTextDB(this);
        	((SpaTextApp) getApplicationContext()).setSpaTextDB(spaTextDB);
        }
        if (SpaTextConsts.debugLevel > 3) Log.i(TAG, "onCreate: Initializing values...");
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setIntent(intent);
    	checkAuth(intent);
    }

    /**
     * An AUTH_STATUS extra of false is written into the preferences, so the hidden screens close.
     */
    public void checkAuth(Intent appIntent) {
    	if (appIntent != null && appIntent.hasExtra(SpaTextConsts.AUTH_STATUS)) {
    		boolean authPass = appIntent.getBooleanExtra(SpaTextConsts.AUTH_STATUS, false);
    		if (!authPass) {
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putBoolean(SpaTextConsts.AUTH_STATUS, false);
    			editor.commit();
    		}
    	}
    }

    /**
	 * Opens the phone's messaging application.
	 *
	 * @param View v View instance of the action control being clicked.
	 */
    public void spaTextPasswordVerify(View v)
    {
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.setType("vnd.android-dir/mms-sms");
    	startActivity(intent);
    	finish();
    }

    /**
	 * Opens the hidden contacts when the stored password has been entered.
	 *
	 * @param View v View instance of the action control being clicked.
	 */
    public void spaContactList(View v)
    {
    	if (passwordCheck()) {
    		Intent authIntent = new Intent(this, SpaTextContactList.class);
    		authIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
    		startActivity(authIntent);
    		setResult(RESULT_OK, authIntent);
    		finish();
    	}
    }

    /**
	 * Opens the configuration when the stored password has been entered.
	 *
	 * @param View v View instance of the action control being clicked.
	 */
    public void spaTextConfiguration(View v)
    {
    	if (passwordCheck()) {
    		Intent authIntent = new Intent(this, SpaTextConfig.class);
    		authIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
    		startActivity(authIntent);
    		setResult(RESULT_OK, authIntent);
    		finish();
    	}
    }

    /**
     * Checks the entry against the stored password. A match stores the authorized state. The wipe
     * password deletes the hidden contacts and their messages. Any entry that is not the password is
     * written to the access log and cleared.
     *
     * @return true when the entry is the stored password.
     */
    private boolean passwordCheck() {
    	String entry = passwordTxt.getText().toString();

    	if (settings.contains(SpaTextConsts.passwordKey)
    			&& entry.equals(settings.getString(SpaTextConsts.passwordKey, ""))) {
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean(SpaTextConsts.AUTH_STATUS, true);
    		// Commit the changes.
    		editor.commit();
    		return true;
    	}

    	SpaTextDBConn tmpConn = spaTextDB.open(true);
    	if (entry.length() > 0 && settings.contains(SpaTextConsts.wipeKey)
    			&& entry.equals(settings.getString(SpaTextConsts.wipeKey, ""))) {
    		if (SpaTextConsts.debugLevel > 3) Log.i(TAG, "passwordCheck: wiping hidden contacts");
    		spaTextDB.wipeAll();
    	}
    	// log the failed attempt
    	spaTextDB.insertLogEntry(SpaTextConsts.authLogDescr, new Date());
    	spaTextDB.close(tmpConn);

    	passwordTxt.setText("");
    	return false;
    }
}
