package com.garsaza.SecondPhoneTextFbl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the screen tests share: a logged-in app with its database, stored contacts and messages,
 * a real SMS-DELIVER pdu, and waits for the screens' background loads.
 */
final class Fixture {
	static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	static SpaTextApp app() {
		return (SpaTextApp) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("AuthPrefFile", 0);
	}

	/**
	 * Logged in, with the update notes, the contact instructions and the app scan already done,
	 * so no screen opens a first-run dialog. The listener slots are static: they are emptied.
	 */
	static SpaTextDB loggedIn() {
		prefs().edit().putBoolean(SpaTextConsts.AUTH_STATUS, true)
				.putString("updateView", app().getString(R.string.UPDATE_STR))
				.putBoolean(SpaTextConsts.contactInstFlg, true).commit();
		app().getSharedPreferences("ScanFile", 0).edit().putBoolean("need_scan", true).commit();
		SpaTextDB db = new SpaTextDB(app(), true);
		app().setSpaTextDB(db);
		db.removeCheckMessageListener();
		db.removeContactListListener();
		shadowOf(app()).clearStartedServices(); // the app's own start of CallLogMonitor
		return db;
	}

	/**
	 * Lets the screens of an earlier test finish clearing their notification: they cancel it
	 * from a timer 500 ms after a refresh, which would remove the notification of this test.
	 */
	static void settle() {
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static SpaTextContact contact(SpaTextDB db, String pID, String name, int secCd) {
		SpaTextContact c = new SpaTextContact(pID);
		c.name = name;
		c.secCd = secCd;
		db.insertContact(c);
		return c;
	}

	static String msg(SpaTextDB db, String pID, String text, int flags, long time) {
		return "" + db.insertTxtEntry(new SpaTextMsg(pID, text, (flags & SpaTextMsg.SENDER_FLG) != 0 ? "Y" : "N", flags, new Date(time)));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most about five seconds. */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			idle();
		}
		idle();
	}

	static String str(int id) {
		return app().getString(id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Opens a contact's thread and waits for its first load. */
	static ActivityController<SpaTextList> openThread(String pID) {
		Intent intent = new Intent(app(), SpaTextList.class).putExtra("pID", pID);
		ActivityController<SpaTextList> ctl = Robolectric.buildActivity(SpaTextList.class, intent).setup();
		waitFor(() -> ctl.get().initialLoadDone);
		return ctl;
	}

	/** Turns the screen to landscape, a change the manifest lets the activity handle itself. */
	static void rotate(ActivityController<?> screen) {
		Configuration land = new Configuration(app().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		screen.configurationChange(land);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps an item of the latest list dialog. */
	static void pick(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** A GSM SMS-DELIVER pdu: no service centre, the sender's number, 7-bit text. */
	static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(0x04);
		String digits = from.replace("+", "");
		o.write(digits.length());
		o.write(from.startsWith("+") ? 0x91 : 0x81);
		if (digits.length() % 2 == 1) digits += "F";
		for (int i = 0; i < digits.length(); i += 2) {
			o.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		o.write(0); // protocol
		o.write(0); // 7-bit alphabet
		for (int i = 0; i < 7; i++) o.write(i < 6 ? 0x11 : 0); // 2011-11-11 11:11:11
		o.write(text.length());
		int acc = 0, bits = 0;
		for (char ch : text.toCharArray()) {
			acc |= (ch & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				o.write(acc & 0xff);
				acc >>>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) o.write(acc);
		return o.toByteArray();
	}

	/** The system's ordered SMS_RECEIVED broadcast, delivered to every receiver by priority. */
	static void receive(String from, String text) {
		Intent sms = new Intent(SMS_RECEIVED);
		sms.putExtra("pdus", new Object[] { deliverPdu(from, text) });
		app().sendOrderedBroadcast(sms, null);
		idle();
	}
}
