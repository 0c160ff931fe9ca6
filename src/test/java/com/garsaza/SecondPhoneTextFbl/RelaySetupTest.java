package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

/**
 * The relay setup screen and the boot receiver: which ids they hand to SpaService and when they
 * start or stop it (the service itself is not run here).
 */
@RunWith(RobolectricTestRunner.class)
public class RelaySetupTest {
	Application app;
	ShadowApplication shadowApp;
	SharedPreferences settings;
	SpaTextDB db;
	SpaTextDBConn conn;
	ActivityController<SpaSecretMsgSetup> screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		settings = app.getSharedPreferences("AuthPrefFile", 0);
		db = new SpaTextDB(app, true);
		conn = db.open(true);
		SpaTextContact relay = new SpaTextContact("5551234");
		relay.setSpaId(true);
		db.insertContact(relay);
		db.insertContact(new SpaTextContact("5550000"));
		clearServiceCalls(); // the app's own start of CallLogMonitor
	}

	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
		db.close(conn);
	}

	void click(int id) {
		screen.get().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void type(String text) {
		((EditText) screen.get().findViewById(R.id.smsMySubIDEditTxt)).setText(text);
	}

	/** The next SpaService start, checked to carry every stored id; returns its WaitTime. */
	long nextStartWaitTime() {
		Intent start = shadowApp.getNextStartedService();
		assertEquals(SpaService.class.getName(), start.getComponent().getClassName());
		String[] ids = start.getStringArrayExtra("FromId");
		Arrays.sort(ids);
		assertArrayEquals(new String[] { "5550000", "5551234" }, ids);
		return start.getLongExtra("WaitTime", -1);
	}

	void assertStopped() {
		Intent stop = shadowApp.getNextStoppedService();
		assertEquals(SpaService.class.getName(), stop.getComponent().getClassName());
	}

	void clearServiceCalls() {
		while (shadowApp.getNextStartedService() != null) { }
		while (shadowApp.getNextStoppedService() != null) { }
	}

	@Test
	public void savedIdAndCodeShowAndStartTheServiceUntilTheScreenIsLeft() {
		screen = Robolectric.buildActivity(SpaSecretMsgSetup.class).setup();
		clearServiceCalls();

		type("7770001");
		click(R.id.smsSaveMySubIDBtn);
		assertEquals("7770001", settings.getString("SubID", null));
		assertTrue(settings.getBoolean("SubscriptionChecked", false));
		assertEquals(SpaService.activeWaitTime.longValue(), nextStartWaitTime());

		type("secret");
		click(R.id.smsSaveMySubCDBtn);
		assertEquals("secret", settings.getString("SubCd", null));
		assertEquals(SpaService.activeWaitTime.longValue(), nextStartWaitTime());

		TextView label = (TextView) screen.get().findViewById(R.id.smsMySubIDLbl);
		EditText edit = (EditText) screen.get().findViewById(R.id.smsMySubIDEditTxt);
		click(R.id.smsViewMySubIDBtn);
		assertEquals("Subscriber ID:7770001", label.getText().toString());
		assertEquals("7770001", edit.getText().toString());
		click(R.id.smsViewMySubCDBtn);
		assertEquals("Subscriber Code:secret", label.getText().toString());
		assertEquals("secret", edit.getText().toString());
		clearServiceCalls();

		screen.pause();
		assertEquals(SpaService.inactiveWaitTime.longValue(), nextStartWaitTime());
	}

	@Test
	public void storedIdStartsTheServiceOnOpeningAndAnEmptyIdStopsIt() {
		settings.edit().putString("SubID", "7770001").putBoolean("SubscriptionChecked", false).commit();
		screen = Robolectric.buildActivity(SpaSecretMsgSetup.class).setup();
		assertTrue(settings.getBoolean("SubscriptionChecked", false));
		assertEquals(SpaService.activeWaitTime.longValue(), nextStartWaitTime());
		clearServiceCalls();

		type("");
		click(R.id.smsSaveMySubIDBtn);
		assertEquals("", settings.getString("SubID", null));
		assertFalse(settings.getBoolean("SubscriptionChecked", true));
		assertStopped();
		assertNull(shadowApp.getNextStartedService());

		// with no id a saved code does not start it, and leaving the screen stops it again
		type("secret");
		click(R.id.smsSaveMySubCDBtn);
		assertStopped();
		screen.pause();
		assertStopped();
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void bootRestartsTheServiceWithTheRelayIds() {
		settings.edit().putString("SubID", "7770001").putBoolean("SubscriptionChecked", true).commit();
		app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		shadowOf(Looper.getMainLooper()).idle();

		Intent start = shadowApp.getNextStartedService();
		assertEquals(SpaService.class.getName(), start.getComponent().getClassName());
		assertArrayEquals(new String[] { "5551234" }, start.getStringArrayExtra("FromId"));
		assertEquals("7770001", start.getStringExtra("ToId"));
		assertEquals(SpaService.inactiveWaitTime.longValue(), start.getLongExtra("WaitTime", -1));
	}

	@Test
	public void bootLeavesTheServiceStoppedWithoutSubscriptionOrRelayIds() {
		settings.edit().putString("SubID", "7770001").putBoolean("SubscriptionChecked", false).commit();
		new SmsIntentReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		assertNull(shadowApp.getNextStartedService());

		SpaTextContact relay = db.getContact("5551234");
		relay.setSpaId(false);
		db.updateContact(relay);
		settings.edit().putBoolean("SubscriptionChecked", true).commit();
		new SmsIntentReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		assertNull(shadowApp.getNextStartedService());
	}
}
