package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Changing the login password and setting, changing and removing the wipe password.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	Application app;
	SharedPreferences settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("AuthPrefFile", 0);
		settings.edit().putString(SpaTextConsts.passwordKey, "old1").commit();
	}

	static void enter(Activity a, int field, String text, int button) {
		((EditText) a.findViewById(field)).setText(text);
		a.findViewById(button).performClick();
	}

	String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Types the entry on the search page and presses Search; returns the screen it opened, if any. */
	String loginWith(String entry) {
		SpaTextAuthenticate auth = Robolectric.buildActivity(SpaTextAuthenticate.class).setup().get();
		enter(auth, R.id.decoyAuthEditTxt, entry, R.id.decoySearchBtn);
		android.content.Intent next = shadowOf(auth).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void wrongOldPasswordIsRefusedAndTheConfirmedNewOneLogsIn() {
		SpaTextPassword screen = Robolectric.buildActivity(SpaTextPassword.class).setup().get();
		enter(screen, R.id.oldPasswordEditTxt, "nope", R.id.passwordCurrentCheckBtn);
		assertEquals(app.getString(R.string.passwordOldPasswordErrTitleTxt), latestDialogTitle());
		assertFalse(screen.findViewById(R.id.newPasswordEditTxt).isEnabled());

		enter(screen, R.id.oldPasswordEditTxt, "old1", R.id.passwordCurrentCheckBtn);
		enter(screen, R.id.newPasswordEditTxt, "new2", R.id.passwordNewCheckBtn);
		enter(screen, R.id.confirmNewPasswordEditTxt, "new3", R.id.passwordChangeBtn);
		assertEquals(app.getString(R.string.passwordConfirmErrTitleTxt), latestDialogTitle());
		assertEquals("old1", settings.getString(SpaTextConsts.passwordKey, ""));

		enter(screen, R.id.confirmNewPasswordEditTxt, "new2", R.id.passwordChangeBtn);
		assertEquals(app.getString(R.string.passwordConfirmMsgTitleTxt), latestDialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		assertNull(loginWith("old1"));
		assertEquals(SpaTextContactList.class.getName(), loginWith("new2"));
		assertTrue(settings.getBoolean(SpaTextConsts.AUTH_STATUS, false));
	}

	@Test
	public void wipePasswordIsSetChangedAndRemovedBehindTheLoginPassword() {
		SpaTextPasswordWipe screen = Robolectric.buildActivity(SpaTextPasswordWipe.class).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.passwordWipeSetupDoneLayout).getVisibility());
		screen.findViewById(R.id.passwordWipeSetupCheck).performClick();
		assertEquals(app.getString(R.string.passwordWipeWarnHeader), latestDialogTitle());

		enter(screen, R.id.passwordWipeLoginEditTxt, "nope", R.id.passwordWipeLoginCheckBtn);
		assertEquals(app.getString(R.string.passwordWipeLoginPasswordErrTitleTxt), latestDialogTitle());
		assertFalse(screen.findViewById(R.id.passwordWipeEditTxt).isEnabled());
		enter(screen, R.id.passwordWipeLoginEditTxt, "old1", R.id.passwordWipeLoginCheckBtn);
		enter(screen, R.id.passwordWipeEditTxt, "", R.id.passwordWipeCheckBtn);
		assertEquals(app.getString(R.string.passwordWipeConfirmBlankTitleTxt), latestDialogTitle());
		enter(screen, R.id.passwordWipeEditTxt, "old1", R.id.passwordWipeCheckBtn);
		assertEquals(app.getString(R.string.passwordWipeConfirmDupTitleTxt), latestDialogTitle());
		assertFalse(screen.findViewById(R.id.passwordWipeConfirmEditTxt).isEnabled());
		enter(screen, R.id.passwordWipeEditTxt, "wipe9", R.id.passwordWipeCheckBtn);
		enter(screen, R.id.passwordWipeConfirmEditTxt, "wipe9", R.id.passwordWipeSetBtn);
		assertEquals("wipe9", settings.getString(SpaTextConsts.wipeKey, ""));

		// once set, the screen offers change and remove
		screen = Robolectric.buildActivity(SpaTextPasswordWipe.class).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.passwordWipeSetupCheck).getVisibility());
		screen.findViewById(R.id.passwordWipeChangeBtn).performClick();
		enter(screen, R.id.passwordWipeLoginEditTxt, "old1", R.id.passwordWipeLoginCheckBtn);
		enter(screen, R.id.passwordWipeEditTxt, "wipe7", R.id.passwordWipeCheckBtn);
		enter(screen, R.id.passwordWipeConfirmEditTxt, "wipe7", R.id.passwordWipeSetBtn);
		assertEquals("wipe7", settings.getString(SpaTextConsts.wipeKey, ""));

		// the stored wipe password is the one the login page wipes with
		SpaTextDB db = new SpaTextDB(app, true);
		SpaTextDBConn conn = db.open(true);
		db.insertContact(new SpaTextContact("5551234567"));
		db.close(conn);
		assertNull(loginWith("wipe7"));
		conn = db.open(false);
		assertEquals(0, db.allContacts().size());
		db.close(conn);

		screen.findViewById(R.id.passwordWipeRemoveBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(settings.contains(SpaTextConsts.wipeKey));
		assertEquals(app.getString(R.string.passwordWipeSetupRemoveMsg), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.passwordWipeSetupCheck).getVisibility());
	}

	@Test
	public void turningTheScreenMidChangeKeepsTheStepReached() {
		ActivityController<SpaTextPassword> controller = Robolectric.buildActivity(SpaTextPassword.class).setup();
		SpaTextPassword screen = controller.get();
		enter(screen, R.id.oldPasswordEditTxt, "old1", R.id.passwordCurrentCheckBtn);
		((EditText) screen.findViewById(R.id.newPasswordEditTxt)).setText("new2");
		Fixture.rotate(controller);
		EditText newPassword = (EditText) screen.findViewById(R.id.newPasswordEditTxt);
		assertTrue(newPassword.isEnabled());
		assertEquals("new2", newPassword.getText().toString());
	}
}
