package com.garsaza.SecondPhoneTextFbl;

import android.app.Application;
import android.content.Intent;

/**
 * The application object: it holds the database shared by every screen, receiver and service,
 * and the SMS handler that sends messages and posts notifications.
 */
public class SpaTextApp extends Application {

	static SpaTextSMSHandler smsHandler;

	private SpaTextDB spaTextDB;

	@Override
	public void onCreate() {
		super.onCreate();
		smsHandler = new SpaTextSMSHandler(getApplicationContext());
		// The call-state listeners are registered again at every start, after a restart too.
		startService(new Intent(this, CallLogMonitor.class).putExtra("reset_all", ""));
	}

	public SpaTextDB getSpaTextDB() {
		return spaTextDB;
	}

	public void setSpaTextDB(SpaTextDB tmpDB) {
		spaTextDB = tmpDB;
	}
}
