/*
 * Shows the decoy error layout with a banner ad, then writes a timestamped log entry with the
 * home-button description to the database.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Date;

public class SpaTextDecoyError extends Activity {

	AdView adView;
	SpaTextDB spaTextDB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.decoyerror);
		
		// ad service
		adView = (AdView)this.findViewById(R.id.ad);
		AdRequest newAd = new AdRequest();
		// Any debug level above zero asks for test ads; otherwise the request carries a gender
		// targeting hint.
		if (SpaTextConsts.debugLevel > 0) {
			// testing mode
			newAd.setTesting(true);
		}
		else {
			// real mode
			newAd.setGender(AdRequest.Gender.FEMALE);
		}
	    adView.loadAd(newAd);
	    
    	// log info to database   
   		spaTextDB = new SpaTextDB(this);
    	// The handle returned by open must be passed to close once the insert is done.
    	SpaTextDBConn tmpConn = spaTextDB.open(true);
    	Date logDate = new Date();
    	spaTextDB.insertLogEntry(SpaTextConsts.homeButtonLogDescr,logDate);
    	spaTextDB.close(tmpConn);
	}
}
