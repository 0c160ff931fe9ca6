/*
 * Tests the settings screen against the preferences file "AuthPrefFile" and the app's shared SMS
 * handler. Clicks on the confirmation boxes and the launch-page radios are stored at once. The
 * handler then reads them: the confirmations decide which callback intents go with an outgoing
 * SMS, and the launch page decides which activity a notification opens. The scan button starts a
 * background scan for installed SMS receivers and shows one warning dialog for each receiver of
 * high enough priority. Leaving the screen before the scan ends must show no dialog at all.
 */
package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The settings screen: what it stores, how the SMS handler follows it, and the scan for other SMS apps.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Application app;
	SharedPreferences settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Mode 0 is Context.MODE_PRIVATE; this is the file the settings screen writes to.
		settings = app.getSharedPreferences("AuthPrefFile", 0);
	}

	/**
	 * Posts a notification for a contact through the shared SMS handler, looks it up by its
	 * notification ID and returns the class name of the activity its content intent would start.
	 */
	String notificationTarget() {
		SpaTextApp.smsHandler.sendNotification(new SpaTextContact("5551234567"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.string.smsNotificationID);
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void confirmationsAndLaunchPageAreStoredAndUsedByTheSmsHandler() {
		SpaTextSettings screen = Robolectric.buildActivity(SpaTextSettings.class).setup().get();
		CheckBox sent = (CheckBox) screen.findViewById(R.id.settingsMsgSentSetupCheck);
		CheckBox delivery = (CheckBox) screen.findViewById(R.id.settingsMsgDeliverySetupCheck);
		// first run: sent confirmation on, delivery confirmation off, the login page
		assertTrue(sent.isChecked());
		assertFalse(delivery.isChecked());
		assertTrue(((RadioButton) screen.findViewById(R.id.settingsNotificationLaunchPageLoginRadio)).isChecked());

		// Each click flips a box, and the new state is written to the preferences straight away,
		// with no save button.
		sent.performClick();
		delivery.performClick();
		assertEquals("confirmSendNo", settings.getString("confirmSend", ""));
		assertEquals("confirmDeliveryYes", settings.getString("confirmDelivery", ""));
		// Running the handler's send runnable directly sends one SMS, so the shadow's last send
		// shows which callbacks were attached.
		SpaTextApp.smsHandler.getSMSRunnable("5551234567", "hello", "7").run();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// With sent confirmation off, no sent intent is attached; with delivery confirmation on, a
		// delivery intent is.
		assertNull(sms.getSentIntent());
		assertNotNull(sms.getDeliveryIntent());

		// Each radio click changes the stored launch page, and the very next notification opens
		// the matching screen.
		screen.findViewById(R.id.settingsNotificationLaunchPageContactsRadio).performClick();
		assertEquals(SpaTextContactList.class.getName(), notificationTarget());
		screen.findViewById(R.id.settingsNotificationLaunchPageLoginRadio).performClick();
		assertEquals(SpaTextAuthenticate.class.getName(), notificationTarget());
		screen.findViewById(R.id.settingsNotificationLaunchPageHomeRadio).performClick();
		assertEquals(SpaTextDecoyHome.class.getName(), notificationTarget());

		// the screen opened again shows what was stored
		SpaTextSettings again = Robolectric.buildActivity(SpaTextSettings.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.settingsMsgSentSetupCheck)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.settingsMsgDeliverySetupCheck)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.settingsNotificationLaunchPageHomeRadio)).isChecked());
	}

	@Test
	public void scanNowWarnsAboutEachInstalledReceiverOfPriority999OrMore() throws Exception {
		// Priorities 1000, 999 and 998 straddle the threshold: 1000 should give an error, 999 a
		// warning and 998 nothing.
		InstallWarningTest.installSmsApp("com.example.fastsms", "Fast SMS", 1000);
		InstallWarningTest.installSmsApp("com.example.topsms", "Top SMS", 999);
		InstallWarningTest.installSmsApp("com.example.slowsms", "Slow SMS", 998);
		SpaTextSettings screen = Robolectric.buildActivity(SpaTextSettings.class).setup().get();
		screen.findViewById(R.id.settingsScanBtn).performClick();
		// The scan runs off the main thread, so the main looper is polled for up to 100 × 50 ms =
		// 5 s until the wait dialog closes.
		for (int i = 0; i < 100 && screen.waitDialog.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		List<String> warned = new ArrayList<String>();
		// Every dialog ever shown is recorded, so only AlertDialogs still showing count as
		// warnings.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				warned.add(((TextView) d.findViewById(R.id.warningTitle)).getText().toString());
			}
		}
		// Sorting makes the check independent of the order in which the dialogs appeared; "Fast"
		// sorts before "Top".
		Collections.sort(warned);
		assertEquals(2, warned.size());
		// Priority 1000 gets the error title and 999 the warning title; the 998 app is absent, so
		// the list has two entries.
		assertEquals("Fast SMS " + app.getString(R.string.instAppFoundErrorTitle), warned.get(0));
		assertEquals("Top SMS " + app.getString(R.string.instAppFoundWarningTitle), warned.get(1));
	}

	@Test
	public void aScreenLeftDuringTheScanShowsNoWarning() throws Exception {
		InstallWarningTest.installSmsApp("com.example.fastsms", "Fast SMS", 1000);
		SpaTextSettings screen = Robolectric.buildActivity(SpaTextSettings.class).setup().get();
		screen.findViewById(R.id.settingsScanBtn).performClick();
		screen.finish(); // back, before the scan's result reaches the screen
		// The scan thread is found by its name and given up to 5 s to finish before the main
		// looper is drained.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Scan Apps Thread")) t.join(5000);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// If a warning had been shown it would be the latest dialog; the wait dialog still being
		// the latest proves none was shown.
		assertSame(screen.waitDialog, ShadowDialog.getLatestDialog());
	}
}
