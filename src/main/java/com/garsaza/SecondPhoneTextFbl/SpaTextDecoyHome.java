package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * The <code>SpaTextDecoyHome</code> class defines the displays and actions for the SecondPhone Text Home Screen.
 * The Home Screen is the screen that is displayed by default when the application is opened. The Home Screen simulates 
 * what your phone would look like to another person on your phone.
 */
public class SpaTextDecoyHome extends Activity {
	
	private static boolean loaded = false;
    public static SpaTextDB spaTextDB;
    String TAG = "SpaTextConsts";
    SharedPreferences.Editor editor;
    SharedPreferences settings;
    TextView instructions;
    TableLayout instLayoutBorder;
    TableLayout instLayoutBorderWhite;
    com.google.ads.AdView adView;
    private Context spaContext;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        CacheManager.trimCache(this); 
        spaContext = this;
        
        // Initialize the database settings.
        if (spaTextDB == null) {
            spaTextDB = new SpaTextDB(spaContext, true);
            ((SpaTextApp) getApplicationContext()).setSpaTextDB(spaTextDB);
        }
        else{
        	spaTextDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
        }
        
        // Initialize the password screeen.
        settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        editor = settings.edit(); 
        
        // Initialize the AdMob Code
        LocationManager lm = (LocationManager) spaContext.getSystemService(LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        com.google.ads.AdRequest newAd = new com.google.ads.AdRequest();
        String locProvider = lm.getBestProvider(crit,true);
        if (locProvider != null)
        	newAd.setLocation(lm.getLastKnownLocation(locProvider));
        newAd.setGender(com.google.ads.AdRequest.Gender.FEMALE);
        if (SpaTextConsts.debugLevel > 0) newAd.setTesting(true);
        if (SpaTextConsts.debugLevel > 0)
        	Log.i(TAG, "onCreate: AdMob getting an ad...");
        adView = (com.google.ads.AdView)findViewById(R.id.ad);
        adView.loadAd(newAd);
        
        // Set the colors and borders on the home screen.
        instructions = (TextView) findViewById(R.id.decoyHomeInstructions);
        instLayoutBorder = (TableLayout) findViewById(R.id.decoyHomeInstBorder);
        instLayoutBorderWhite = (TableLayout) findViewById(R.id.decoyHomeInstBorderWhite);
        
        // Check if the password has been setup.
        if(!settings.contains("passwordTxt") && SpaTextConsts.showInstructions) {
        
        	Handler splashHandler = new Handler();
        	Runnable showSplash = new Runnable() {
	        	public void run() {
	        		Intent splashIntent = new Intent(spaContext, SpaTextInstructions.class);
	        		startActivityForResult(splashIntent, SpaTextConsts.SPLASHSCREEN);
	        	}
	        };
	        
	        // Display the splash screen
	        splashHandler.post(showSplash);
	       
	        // Set the instructions prompt.
	        instructions.setBackgroundResource(R.color.instWhite);
	        instructions.setText(TextUtils.concat(spaContext.getText(R.string.instHomeInstructionText), spaContext.getText(R.string.instMoreButtonText)));
	        instructions.setVisibility(View.VISIBLE);
	        instLayoutBorder.setVisibility(View.VISIBLE);
	        instLayoutBorderWhite.setVisibility(View.VISIBLE);
        }
        else {
        	Handler splashHandler = new Handler();
        	Runnable showSplash = new Runnable() {
	        	public void run() {
	        		Intent splashIntent = new Intent(spaContext, SpaTextSplash.class);
	        		startActivityForResult(splashIntent, SpaTextConsts.SPLASHSCREEN);
	        	}
	        };
	        splashHandler.post(showSplash);
	        // Hide the instructions prompt.
	        loaded = true;
	        instructions.setBackgroundResource(R.color.instTransparent);
	        instructions.setVisibility(View.GONE);
	        instLayoutBorder.setBackgroundResource(R.color.instTransparent);
	        instLayoutBorder.setVisibility(View.GONE);
	        instLayoutBorderWhite.setBackgroundResource(R.color.instTransparent);
	        instLayoutBorderWhite.setVisibility(View.GONE);
        }
        
        
        
        
        }
    public void logEntry(View v) {
    	// Clear any pending log entry before showing the error screen.
		if (settings.contains("logEntry")) {
        	editor.remove("logEntry");
        	editor.commit();
        }
	        
    	Intent errorIntent = new Intent(this, SpaTextDecoyError.class);
    	startActivityForResult(errorIntent, SpaTextConsts.LOGENTRY);
    }
    
    public void logAboutEntry(View v) {
    	// Clear any pending log entry before showing the error screen.
		if (settings.contains("logEntry")) {
        	editor.remove("logEntry");
        	editor.commit();
        }
	        
    	Intent errorIntent = new Intent(this, SpaTextDecoyError.class);
    	startActivityForResult(errorIntent, SpaTextConsts.LOGENTRY);
    }
    
    @SuppressWarnings("unused")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The following logic manages the fact that the user came back to the home page...
    	// Remove the instructions text if they are present.
    	if (settings.contains("passwordTxt")) {
    		if (instructions != null) {
		        instructions.setBackgroundResource(R.color.instTransparent);
		        instructions.setVisibility(TextView.GONE);
    		}
	        instLayoutBorder.setBackgroundResource(R.color.instTransparent);
	        instLayoutBorder.setVisibility(TableLayout.GONE);
	        instLayoutBorderWhite.setBackgroundResource(R.color.instTransparent);
	        instLayoutBorderWhite.setVisibility(TableLayout.GONE);
    	}
    
    	boolean bAction = false;
    	boolean bComplete = false;
    	
    	bAction = requestCode == SpaTextConsts.CONTACTCALL;
    	bComplete = resultCode == RESULT_OK;
	
    	// If the user initiated a call close the home activity.
    	if (bAction & bComplete) {
    		finish();
    	}
    }
    
    /**
     * The authenticate method opens the authentication screen, or the initial password screen
     * if no password has been set yet.
     *
     * @param View v View instance of the action control being clicked.
     */
    public void authenticate(View v)
    {
         // Check if the password has been setup.
        if(settings.contains("passwordTxt")) {
	        // Log the entry attempt.
	        entryAttempt();
	        Intent authIntent = new Intent(this, SpaTextAuthenticate.class);
	        startActivityForResult(authIntent, SpaTextConsts.AUTHENTICATE);
	    }
	    else {
	        Intent initPasswordIntent = new Intent(this, SpaTextInitPassword.class);
	        startActivityForResult(initPasswordIntent, SpaTextConsts.INITPWD);
	    }
    }
    
    /**
     * The entryAttempt method records an entry in the authentication log and stores it in the preferences.
     */
    public void entryAttempt() {
    	// Check that the loading is complete and not a false click on the button.
    	if (loaded && settings.contains("passwordTxt")) {
	    	// Check that the database has been setup
	    	if (spaTextDB == null) {
	            spaTextDB = new SpaTextDB(spaContext);
	        }
	        if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "onCreate: Checking DB after DB instantiation");

	        // Log the authentication attempt.
	        Date logDate = new Date();
	        SpaTextDBConn tmpConn = spaTextDB.open(true);
	        long logID = spaTextDB.insertLogEntry(SpaTextConsts.homeLogDescr,logDate);
	        spaTextDB.close(tmpConn);
	        
	        // Save the log entry id and description in the preferences.
	        editor.putString("logEntry", logID + "");
	        editor.putString("logEntry"+logID, SpaTextConsts.homeLogDescr + logDate.toString());
	        // Commit the changes.
	        editor.commit();
		}
    }

    public void onResume() {
    	super.onResume();
    }
}
