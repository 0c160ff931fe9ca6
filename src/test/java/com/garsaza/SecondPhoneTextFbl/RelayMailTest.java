package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Mail in and out through the relay. GreenMail serves POP3S on 995 and SMTPS on 465 at
 * 127.0.0.1; the relay's host names reach it through the JVM hosts file (pom.xml, relay-hosts),
 * and the JVM's default SSL context trusts GreenMail's certificate. The JDK's own TLS serves both
 * ends (Conscrypt refuses the cipher list GreenMail's server sockets set).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RelayMailTest {
	static final String DOMAIN = "@textrelay.example";
	static final String SUB_ID = "7770001";
	static final String SUB_CD = "secret";
	static final String RELAY_ID = "5551234";

	Application app;
	GreenMail greenMail;
	GreenMailUser subscriber;
	SpaTextDB db;
	ServiceController<SpaService> service;
	ActivityController<SpaTextList> thread;

	@Before
	public void setUp() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(new DummySSLServerSocketFactory().getKeyStore());
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(trusting);

		greenMail = new GreenMail(new ServerSetup[] {
				new ServerSetup(995, "127.0.0.1", ServerSetup.PROTOCOL_POP3S),
				new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS) });
		greenMail.start();
		subscriber = greenMail.setUser(SUB_ID + DOMAIN, SUB_ID + DOMAIN, SUB_CD);

		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("AuthPrefFile", 0).edit()
				.putString("SubID", SUB_ID).putString("SubCd", SUB_CD)
				.putBoolean("SubscriptionChecked", true)
				.putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
		db = new SpaTextDB(app, true);
		SpaTextDBConn conn = db.open(true);
		SpaTextContact relay = new SpaTextContact(RELAY_ID);
		relay.setSpaId(true);
		db.insertContact(relay);
		db.close(conn);
	}

	@After
	public void tearDown() throws Exception {
		if (thread != null) thread.pause().stop().destroy();
		stopService();
		greenMail.stop();
	}

	/** Destroys the service and waits (bounded) for its poll thread to end. */
	void stopService() throws InterruptedException {
		if (service == null) return;
		service.destroy();
		service = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("SpaService poll")) t.join(10000);
		}
	}

	static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** A mail as the relay holds it: the text is the subject. */
	void deliver(String from, String to, String text) throws Exception {
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
		mail.setFrom(new InternetAddress(from + DOMAIN));
		mail.setRecipient(Message.RecipientType.TO, new InternetAddress(to + DOMAIN));
		mail.setSubject(text);
		mail.setText("relay");
		mail.setSentDate(new Date());
		mail.saveChanges();
		subscriber.deliver(mail);
	}

	int onServer() {
		return greenMail.getReceivedMessages().length;
	}

	void startService(String[] fromIds, long waitTime) {
		Intent start = new Intent(app, SpaService.class);
		start.putExtra("FromId", fromIds);
		start.putExtra("WaitTime", waitTime);
		service = Robolectric.buildService(SpaService.class, start).create().startCommand(0, 1);
	}

	List<String> thread(String pID) {
		SpaTextDBConn conn = db.open(false);
		List<String> texts = new ArrayList<String>();
		for (SpaTextMsg m : db.getContactMessages(pID, false, true)) {
			assertTrue(m.isReceivedMsg() && m.isNewMsg());
			texts.add(m.msgTxt);
		}
		db.close(conn);
		return texts;
	}

	@Test
	public void serviceStoresNotifiesAndDeletesRelayMailUntilStopped() throws Exception {
		deliver(RELAY_ID, SUB_ID, "hello over the relay");
		startService(new String[] { RELAY_ID }, 200L);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1));
		assertEquals(0, onServer());
		assertEquals(List.of("hello over the relay"), thread(RELAY_ID));

		stopService();
		deliver(RELAY_ID, SUB_ID, "after the stop");
		Thread.sleep(800);
		assertEquals(1, onServer());
		assertEquals(1, thread(RELAY_ID).size());
	}

	@Test
	public void onlyMailFromRelayIdsOrTheAdminToTheSubscriberIsStoredButAllIsDeleted() throws Exception {
		deliver(RELAY_ID, SUB_ID, "from the contact");
		deliver("subscription", SUB_ID, "from the admin");
		deliver("5559999", SUB_ID, "from a stranger");
		deliver(RELAY_ID, "7770002", "to another subscriber");
		startService(new String[] { RELAY_ID }, 60000L);

		assertTrue(waitFor(() -> onServer() == 0));
		stopService();
		assertEquals(List.of("from the contact"), thread(RELAY_ID));
		assertEquals(List.of("from the admin"), thread("subscription"));
		assertEquals(0, thread("5559999").size());
	}

	@Test
	public void failedLoginLeavesTheMailAndTheNextVisitTakesIt() throws Exception {
		SharedPreferences settings = app.getSharedPreferences("AuthPrefFile", 0);
		settings.edit().putString("SubCd", "wrong").commit();
		deliver(RELAY_ID, SUB_ID, "kept for later");
		startService(new String[] { RELAY_ID }, 200L);

		Thread.sleep(1000);
		assertEquals(1, onServer());
		assertEquals(0, thread(RELAY_ID).size());

		settings.edit().putString("SubCd", SUB_CD).commit();
		assertTrue(waitFor(() -> onServer() == 0 && thread(RELAY_ID).size() == 1));
	}

	@Test
	public void sendingToARelayContactMailsTheTextToTheRelay() throws Exception {
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		Intent open = new Intent(app, SpaTextList.class);
		open.putExtra("pID", RELAY_ID);
		// driven up to resume: the thread's rows (smsitem) are never laid out here
		thread = Robolectric.buildActivity(SpaTextList.class, open).create().start().postCreate(null).resume();
		SpaTextList screen = thread.get();
		assertTrue(waitFor(() -> screen.getListAdapter() != null));

		((EditText) screen.findViewById(R.id.smsNewMsgEditTxt)).setText("meet at noon");
		screen.findViewById(R.id.smsSendBtn).performClick();

		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("meet at noon", mail.getSubject());
		assertArrayEquals(new InternetAddress[] { new InternetAddress(RELAY_ID + DOMAIN) },
				mail.getRecipients(Message.RecipientType.TO));
		assertEquals(new InternetAddress(SUB_ID + DOMAIN), mail.getFrom()[0]);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		SpaTextDBConn conn = db.open(false);
		SpaTextMsg[] stored = db.getContactMessages(RELAY_ID, false, true);
		db.close(conn);
		assertEquals(1, stored.length);
		assertTrue(stored[0].isSentMsg());
	}
}
