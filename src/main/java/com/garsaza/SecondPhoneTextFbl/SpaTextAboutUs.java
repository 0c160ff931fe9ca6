package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * The <code>SpaTextAboutUs</code> class shows the about texts with the application name and version.
 */
public class SpaTextAboutUs extends Activity {

	AdView adView;
	TextView appLbl;
	String TAG = "SpaTextAboutUs";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);

		// application name and version
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			if (SpaTextConsts.debugLevel > 3) Log.i(TAG, "onCreate: no package info " + e);
		}
		appLbl = (TextView) findViewById(R.id.aboutUsAppLbl);
		appLbl.setText(getString(R.string.app_name) + " " + version);

		// ad service
		adView = (AdView)this.findViewById(R.id.ad);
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
	}
}
