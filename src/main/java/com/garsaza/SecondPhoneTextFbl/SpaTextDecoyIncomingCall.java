package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * The <code>SpaTextDecoyIncomingCall</code> class defines the displays and actions for the SecondPhone Text Incoming Screen.
 * 
 * The incoming screen simulates what the phone looks like when it receives a phone call.
 */
public class SpaTextDecoyIncomingCall extends Activity {

	public static String SCREEN_STATUS = "ScreenStatus";
	
	String TAG = "SpaTextDecoyIncomingCall";
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incomingscreen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
}
