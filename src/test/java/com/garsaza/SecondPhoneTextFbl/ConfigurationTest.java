/*
 * Tests the configuration screen and the shortcut and about screens it opens, all under
 * Robolectric. setUp removes the service start the app makes on launch, so only starts caused by
 * the screens are seen. The checks cover four things. The SubscriptionChecked flag makes the
 * config screen stop SpaService and start it again with the relay contacts' ids. Each row starts
 * its own screen for a result. Confirming the shortcut dialog broadcasts an install request, and
 * turning the screen starts no service.
 */
package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The configuration screen and the shortcut and about screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	Application app;
	SharedPreferences settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("AuthPrefFile", 0);
		shadowOf(app).clearStartedServices(); // the app's own start of CallLogMonitor
	}

	/**
	 * Builds a contact whose relay flag is set from the argument.
	 */
	static SpaTextContact contact(String pID, boolean relay) {
		SpaTextContact c = new SpaTextContact(pID);
		c.setSpaId(relay);
		return c;
	}

	@Test
	public void rowsOpenTheirScreensAndTheSubscriptionRestartsTheServiceWithEveryRelayId() {
		SpaTextDB db = new SpaTextDB(app, true);
		SpaTextDBConn conn = db.open(true);
		// A plain number sits between two relay contacts; the started intent must carry only the
		// relay ids, in insert order.
		db.insertContact(contact("relay1", true));
		db.insertContact(contact("5551234567", false));
		db.insertContact(contact("relay2", true));
		db.close(conn);

		// without the subscription flag the service is left alone
		Robolectric.buildActivity(SpaTextConfig.class).setup();
		assertNull(shadowOf(app).getNextStartedService());

		settings.edit().putBoolean("SubscriptionChecked", true).commit();
		SpaTextConfig config = Robolectric.buildActivity(SpaTextConfig.class).setup().get();
		// The service is stopped before it is started again; both are checked so that a start
		// alone would not pass.
		assertEquals(SpaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SpaService.class.getName(), start.getComponent().getClassName());
		assertArrayEquals(new String[] { "relay1", "relay2" }, start.getStringArrayExtra("FromId"));

		assertEquals(View.VISIBLE, config.findViewById(R.id.configUpgradeInfo).getVisibility());
		// Rows and screens are paired by index, so a click on rows[i] must start screens[i] for a
		// result.
		int[] rows = { R.id.configUpgradeInfo, R.id.configSettingsInfo, R.id.configPasswordInfo, R.id.configWipeInfo,
				R.id.configShortcutInfo, R.id.configViewLogInfo, R.id.configAboutUsInfo };
		Class<?>[] screens = { SpaTextUpgrade.class, SpaTextSettings.class, SpaTextPassword.class,
				SpaTextPasswordWipe.class, SpaTextShortcut.class, SpaTextLogList.class, SpaTextAboutUs.class };
		for (int i = 0; i < rows.length; i++) {
			config.findViewById(rows[i]).performClick();
			ShadowActivity.IntentForResult next = shadowOf(config).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), next.intent.getComponent().getClassName());
		}
	}

	@Test
	public void shortcutGetsTheChosenNameAndIconAndOpensTheApp() {
		SpaTextShortcut shortcut = Robolectric.buildActivity(SpaTextShortcut.class).setup().get();
		((EditText) shortcut.findViewById(R.id.shortcutEditTxt)).setText("Notes");
		// The name typed on the screen fills the dialog's name field, and the test then changes it
		// to check that the dialog's value is the one used.
		shortcut.findViewById(R.id.playDecoyBtn2).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.shortcutNameEdit);
		assertEquals("Notes", name.getText().toString());
		name.setText("Diary");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted to the main looper, so the broadcast exists before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent add = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
		assertEquals("Diary", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is compared by resource name, since the extra holds a name and not a drawable.
		assertEquals(app.getResources().getResourceName(R.drawable.icon2), icon.resourceName);
		Intent target = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SpaTextConsts.homeClass.getName(), target.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, target.getAction());
		assertTrue(shortcut.isFinishing());
	}

	@Test
	public void aboutShowsItsTextsWithTheAppNameAndVersion() {
		SpaTextAboutUs about = Robolectric.buildActivity(SpaTextAboutUs.class).setup().get();
		// The app label is followed by a space and the version "1.0".
		assertEquals(app.getString(R.string.app_name) + " 1.0", text(about, R.id.aboutUsAppLbl));
		assertEquals(app.getString(R.string.aboutUsTitleLblTxt), text(about, R.id.aboutUsLbl));
		assertEquals(app.getString(R.string.aboutUsLbl1Txt), text(about, R.id.aboutUs1Lbl));
		assertEquals(app.getString(R.string.aboutUsLbl4Txt), text(about, R.id.aboutUs4Lbl));
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void turningTheScreenRestartsNoService() {
		settings.edit().putBoolean("SubscriptionChecked", true).commit();
		ActivityController<SpaTextConfig> config = Robolectric.buildActivity(SpaTextConfig.class).setup();
		// Starts made during setup are cleared, so any start seen afterwards comes from the
		// rotation alone.
		shadowOf(app).clearStartedServices();
		Fixture.rotate(config);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
