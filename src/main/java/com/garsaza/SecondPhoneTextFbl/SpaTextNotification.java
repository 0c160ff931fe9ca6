package com.garsaza.SecondPhoneTextFbl;

import android.net.Uri;

public class SpaTextNotification {
	String phoneID;
	
	/* DEFAULT SETTINGS */
	
	/* Notification Notification General Defaults */
	boolean statusbar=true;
	boolean sound=false;
	boolean vibrate=false;
	boolean light=false;
	boolean lightDefault=true;
	int  lightColor = 0xff00ff00; // default color green
	int  lightOn=300; //ms
	int  lightOff = 1000; //ms
	
	
	/* Vibrate */
	boolean vibrateDefault = true; // true: use default vibrate pattern
	long[]  vibratePattern = {0, 100};
	
	/* Sound Settings */
	boolean soundDefault = true;
	Uri soundFile=Uri.parse("");
	
	/* Notification Statusbar Defaults */
	boolean statusbarDefaultIcon=true;
	int statusbarIcon=0;
	boolean statusbarDefaultNotification=true;
	boolean statusbarTickerUseTextMsg=false;
	boolean statusbarDefaultTicker=true;
	boolean statusbarDefaultTitle=true;
	boolean statusbarDefaultText=true;
	CharSequence statusbarTicker="";
	CharSequence statusbarTitle="";
	CharSequence statusbarText="";
	
	//Constructor
	public SpaTextNotification(String PhoneID) {
		phoneID=PhoneID;
	}

}
