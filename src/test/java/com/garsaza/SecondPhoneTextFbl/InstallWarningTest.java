package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A newly installed app that takes SMS_RECEIVED at a high priority is remembered, notified, and
 * warned about by the next contact list.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallWarningTest {
	Application app;
	SharedPreferences scanFile;
	ActivityController<SpaTextContactList> contactList;

	/** Installs a non-system package whose receiver takes SMS_RECEIVED at the given priority. */
	static void installSmsApp(String pkg, String label, int priority) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName receiver = new ComponentName(pkg, pkg + ".SmsReceiver");
		pm.addReceiverIfNotPresent(receiver);
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(priority);
		pm.addIntentFilterForReceiver(receiver, filter);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		scanFile = app.getSharedPreferences("ScanFile", 0);
	}

	/** Ends the contact list so its database listener and ad thread do not outlive the test. */
	@After
	public void closeContactList() {
		if (contactList != null) contactList.pause().stop().destroy();
	}

	void install(String pkg) {
		new InstallIntentReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
	}

	/** Opens the contact list after a scan was asked for and waits (bounded) for its wait dialog to close. */
	SpaTextContactList nextContactListsScan() throws InterruptedException {
		scanFile.edit().putBoolean("need_scan", true).commit();
		app.getSharedPreferences("AuthPrefFile", 0).edit().putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
		contactList = Robolectric.buildActivity(SpaTextContactList.class,
				new Intent(app, SpaTextContactList.class).putExtra(SpaTextConsts.AUTH_STATUS, true)).setup();
		SpaTextContactList list = contactList.get();
		for (int i = 0; i < 100 && list.waitDialog.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	@Test
	public void highPriorityInstallIsStoredNotifiedAndWarnedByTheContactList() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		installSmsApp("com.example.slowsms", "Slow SMS", 10);
		install("com.example.slowsms");
		assertFalse(scanFile.getBoolean("warn_install", false));
		assertEquals(0, shadowOf(nm).size());

		installSmsApp("com.example.fastsms", "Fast SMS", 1000);
		install("com.example.fastsms");
		assertTrue(scanFile.getBoolean("warn_install", false));
		assertEquals("com.example.fastsms", scanFile.getString("warn_package", ""));
		Notification notification = shadowOf(nm).getNotification(R.string.smsNotificationID);
		assertEquals(SpaTextAuthenticate.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// the next contact list scans the stored package and warns about it
		nextContactListsScan();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.instAppFoundErrorHeader) + ": Fast SMS", shadowOf(warning).getTitle().toString());
		assertFalse(scanFile.getBoolean("warn_install", true));
	}

	@Test
	public void theScanClosesItsWaitDialogWhenTheWarnedAppIsGone() throws Exception {
		installSmsApp("com.example.fastsms", "Fast SMS", 1000);
		install("com.example.fastsms");
		assertTrue(scanFile.getBoolean("warn_install", false));
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.removeReceiver(new ComponentName("com.example.fastsms", "com.example.fastsms.SmsReceiver"));
		pm.removePackage("com.example.fastsms");

		assertFalse(nextContactListsScan().waitDialog.isShowing());
	}
}
