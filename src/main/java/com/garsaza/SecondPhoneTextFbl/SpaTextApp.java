package com.garsaza.SecondPhoneTextFbl;

import android.app.Application;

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
	}

	public SpaTextDB getSpaTextDB() {
		return spaTextDB;
	}

	public void setSpaTextDB(SpaTextDB tmpDB) {
		spaTextDB = tmpDB;
	}
}
