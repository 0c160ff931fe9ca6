package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * The <code>SpaTextSplash</code> class shows the splash image for a short time and then returns to the home screen.
 */
public class SpaTextSplash extends Activity {

	String TAG = "SpaTextSplash";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		long splashTime = SpaTextConsts.SPLASHTIME;
		if (SpaTextConsts.debugLevel > 0) splashTime = SpaTextConsts.DEBUG_SPLASHTIME;
		if (SpaTextConsts.debugLevel > 3) Log.i(TAG, "onCreate: showing splash for " + splashTime + " ms");

		Handler splashHandler = new Handler();
		Runnable closeSplash = new Runnable() {
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		};
		splashHandler.postDelayed(closeSplash, splashTime);
	}
}
