package com.garsaza.SecondPhoneTextFbl;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;

/**
 * Polls the relay's mailbox for messages from the contacts with relay ids. Every WaitTime ms it
 * logs in with the subscriber id and code, takes the messages sent by the FromId senders (and the
 * relay's admin id) to ToId, stores each as a new received message in its contact's thread,
 * notifies, and the relay deletes its copies. It stops when the service is stopped.
 */
public class SpaService extends Service {
	static Long activeWaitTime = 60000L;		// while the relay setup screen is open
	static Long inactiveWaitTime = 900000L;		// otherwise
	static final String RELAY_DOMAIN = "@textrelay.example";

	String TAG = "SpaService";
	String[] fromIds = new String[0];
	String toId = "";
	long waitTime = inactiveWaitTime;
	private final Object pollLock = new Object();
	private Thread pollThread;
	private boolean running = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
		if (intent != null) {
			if (intent.hasExtra("FromId")) fromIds = intent.getStringArrayExtra("FromId");
			toId = intent.hasExtra("ToId") ? intent.getStringExtra("ToId") : settings.getString("SubID", "");
			waitTime = intent.getLongExtra("WaitTime", inactiveWaitTime);
		}
		startPolling();
		return START_STICKY;
	}

	private void startPolling() {
		stopPolling();
		synchronized (pollLock) {
			running = true;
			pollThread = new Thread(null, new Runnable() {
				public void run() {
					pollLoop(Thread.currentThread());
				}
			}, "SpaService poll");
			pollThread.start();
		}
	}

	private void pollLoop(Thread me) {
		while (true) {
			synchronized (pollLock) {
				if (!running || pollThread != me) return;
			}
			poll();
			synchronized (pollLock) {
				if (!running || pollThread != me) return;
				try {
					pollLock.wait(waitTime);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void stopPolling() {
		synchronized (pollLock) {
			running = false;
			pollThread = null;
			pollLock.notifyAll();
		}
	}

	/**
	 * One visit to the relay. Failures are logged and the next visit tries again.
	 */
	void poll() {
		SharedPreferences settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
		String subID = settings.getString("SubID", "");
		String subCd = settings.getString("SubCd", "");
		if (subID.length() < 1) {
			return;
		}
		SpaPOP3Client client = new SpaPOP3Client(fromIds, toId);
		client.setUserPass(subID + RELAY_DOMAIN, subCd);
		SpaTextMsg[] msgs;
		try {
			client.connect();
			client.openFolder("INBOX");
			msgs = client.getAllMessages();
			client.closeFolder();
			client.disconnect();
		} catch (Exception e) {
			if (SpaTextConsts.debugLevel > 1) Log.i(TAG, "poll: " + e);
			return;
		}
		if (msgs.length > 0) {
			storeMessages(msgs);
		}
	}

	private void storeMessages(SpaTextMsg[] msgs) {
		SpaTextApp app = (SpaTextApp) getApplicationContext();
		if (app.getSpaTextDB() == null) {
			app.setSpaTextDB(new SpaTextDB(app));
		}
		SpaTextDB spaDB = app.getSpaTextDB();
		for (SpaTextMsg msg : msgs) {
			if (msg.msgTimestamp == null) msg.msgTimestamp = new Date();
			SpaTextDBConn tmpConn = spaDB.open(true);
			spaDB.insertTxtEntry(msg);
			SpaTextContact contact = spaDB.getContact(msg.msgPhoneID);
			spaDB.close(tmpConn);
			SpaTextApp.smsHandler.sendNotification(contact);
		}
	}

	@Override
	public void onDestroy() {
		stopPolling();
		super.onDestroy();
	}
}
