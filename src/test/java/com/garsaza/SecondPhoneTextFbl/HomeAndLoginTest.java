/*
 * Robolectric tests that walk through the app's opening screens much as a new user meets them.
 * Each test starts from an empty password setting and a fresh database, and checks screens through
 * the activities they start, the preferences they write and the log entries in the database.
 * openHome and nextStarted consume intents from the app's started-activity queue. Because both
 * skip intents, each test must look for the activity it expects in the order the screens start
 * them. The tests also cover the splash timer, the wipe password, the log list and an unauthorised
 * intent to the contact list.
 */
package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opening the app as a new user would: the decoy home, first run, setting the password, the
 * tutorial, logging in, the decoy error page and the access log.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAndLoginTest {
	Application app;
	SharedPreferences settings;
	SpaTextDB db;

	@Before
	public void freshApp() {
		app = RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("AuthPrefFile", 0);
		// The home screen keeps its database in a static field, so it is cleared to make each test
		// start without one.
		SpaTextDecoyHome.spaTextDB = null;
		db = new SpaTextDB(app);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next started activity of the given class, skipping others (such as the splash). */
	Intent nextStarted(Class<?> cls) {
		Intent next;
		// Each call removes an intent from the queue, so skipped intents are lost. The method
		// returns null once the queue is empty with no match.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
				return next;
			}
		}
		return null;
	}

	/** Opens home and lets its posted instructions or splash start, then forgets those. */
	SpaTextDecoyHome openHome() {
		SpaTextDecoyHome home = Robolectric.buildActivity(SpaTextDecoyHome.class).setup().get();
		idle();
		// The loop has no body on purpose: each check of the condition removes one intent, so the
		// loop simply empties the queue.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		return home;
	}

	/**
	 * Idles after the click so work the click posts has run before the caller asserts.
	 */
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	List<String[]> log() {
		return db.getLogEntries();
	}

	@Test
	public void firstRunShowsThePromptAndTheInstructions() {
		// No password is stored yet, so the home screen shows the prompt and starts the
		// instructions for a result.
		SpaTextDecoyHome home = Robolectric.buildActivity(SpaTextDecoyHome.class).setup().get();
		idle();

		TextView prompt = (TextView) home.findViewById(R.id.decoyHomeInstructions);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertEquals(app.getString(R.string.instHomeInstructionText) + app.getString(R.string.instMoreButtonText),
				prompt.getText().toString());
		Intent shown = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SpaTextInstructions.class.getName(), shown.getComponent().getClassName());

		SpaTextInstructions instructions = Robolectric.buildActivity(SpaTextInstructions.class, shown).setup().get();
		assertEquals(app.getString(R.string.instSplashText),
				((TextView) instructions.findViewById(R.id.instructionsLbl)).getText().toString());
		// Continue finishes the instructions with RESULT_OK.
		click(instructions, R.id.instContinueBtn);
		assertTrue(instructions.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(instructions).getResultCode());
	}

	@Test
	public void laterRunsShowTheSplashForItsTimeThenHome() {
		// A stored password marks a later run, so the home screen starts the splash instead of the
		// instructions.
		settings.edit().putString("passwordTxt", "1234").commit();
		SpaTextDecoyHome home = Robolectric.buildActivity(SpaTextDecoyHome.class).setup().get();
		idle();

		assertEquals(View.GONE, home.findViewById(R.id.decoyHomeInstructions).getVisibility());
		Intent shown = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SpaTextSplash.class.getName(), shown.getComponent().getClassName());

		SpaTextSplash splash = Robolectric.buildActivity(SpaTextSplash.class, shown).setup().get();
		// The splash must still be open 100 ms before SPLASHTIME and finished 100 ms after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SpaTextConsts.SPLASHTIME - 100));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
	}

	@Test
	public void settingThePasswordThenTheTutorialLeadsToTheContacts() {
		SpaTextDecoyHome home = openHome();
		click(home, R.id.decoyAuthenticateBtn);
		Intent next = nextStarted(SpaTextInitPassword.class);

		SpaTextInitPassword init = Robolectric.buildActivity(SpaTextInitPassword.class, next).setup().get();
		type(init, R.id.initPwdEditTxt, "1234");
		// A confirmation that does not match is refused: nothing is stored, and the continue
		// button stays hidden.
		type(init, R.id.confirmInitPwdEditTxt, "1235");
		click(init, R.id.initPwdBtn);
		assertTrue(((TextView) init.findViewById(R.id.initPwdEntryLbl)).getText().toString().contains("did not match"));
		assertFalse(settings.contains("passwordTxt"));
		assertEquals(View.INVISIBLE, init.findViewById(R.id.initPwdContinueBtn).getVisibility());

		type(init, R.id.confirmInitPwdEditTxt, "1234");
		click(init, R.id.initPwdBtn);
		assertEquals("1234", settings.getString("passwordTxt", ""));
		assertEquals(View.VISIBLE, init.findViewById(R.id.initPwdContinueBtn).getVisibility());
		click(init, R.id.initPwdContinueBtn);
		next = nextStarted(SpaTextInitAuthenticate.class);
		assertTrue(init.isFinishing());

		SpaTextInitAuthenticate tutorial = Robolectric.buildActivity(SpaTextInitAuthenticate.class, next).setup().get();
		// Pressing password, search and then config starts nothing. The second press of search
		// then opens the contacts and stores the logged-in flag.
		click(tutorial, R.id.initAuthPasswordBtn);
		click(tutorial, R.id.initAuthSearchBtn);
		click(tutorial, R.id.initAuthConfigBtn);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(tutorial.findViewById(R.id.initAuthSearchBtn).isEnabled());
		click(tutorial, R.id.initAuthSearchBtn);
		next = nextStarted(SpaTextContactList.class);
		assertTrue(next.getBooleanExtra(SpaTextConsts.AUTH_STATUS, false));
		assertTrue(settings.getBoolean(SpaTextConsts.AUTH_STATUS, false));
	}

	@Test
	public void loginIsLoggedAndOnlyThePasswordOpensTheHiddenScreens() {
		settings.edit().putString("passwordTxt", "1234").commit();
		SpaTextDecoyHome home = openHome();
		click(home, R.id.decoyAuthenticateBtn);
		Intent next = nextStarted(SpaTextAuthenticate.class);
		// Opening the login writes a log entry to the database. It is also kept in the
		// preferences, where "logEntry" holds an id and "logEntry" plus that id holds the text.
		assertEquals(SpaTextConsts.homeLogDescr, log().get(0)[0]);
		String logID = settings.getString("logEntry", "");
		assertTrue(settings.getString("logEntry" + logID, "").startsWith(SpaTextConsts.homeLogDescr));

		SpaTextAuthenticate login = Robolectric.buildActivity(SpaTextAuthenticate.class, next).setup().get();
		// Search with an empty field and config with a wrong password start nothing. They each add
		// an entry, so the log holds 3, with the newest first.
		click(login, R.id.decoySearchBtn);
		type(login, R.id.decoyAuthEditTxt, "4321");
		click(login, R.id.decoyAuthConfigBtn);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(3, log().size());
		assertEquals(SpaTextConsts.authLogDescr, log().get(0)[0]);

		type(login, R.id.decoyAuthEditTxt, "1234");
		// The right password through the config button opens the settings screen and stores the
		// logged-in flag.
		click(login, R.id.decoyAuthConfigBtn);
		next = nextStarted(SpaTextConfig.class);
		assertTrue(next.getBooleanExtra(SpaTextConsts.AUTH_STATUS, false));
		assertTrue(settings.getBoolean(SpaTextConsts.AUTH_STATUS, false));

		login = Robolectric.buildActivity(SpaTextAuthenticate.class, next).setup().get();
		type(login, R.id.decoyAuthEditTxt, "1234");
		// The same password through the search button opens the contact list instead.
		click(login, R.id.decoySearchBtn);
		assertTrue(nextStarted(SpaTextContactList.class).getBooleanExtra(SpaTextConsts.AUTH_STATUS, false));
	}

	@Test
	public void anEmptyFirstPasswordStillOpensTheHiddenScreens() {
		SpaTextInitPassword init = Robolectric.buildActivity(SpaTextInitPassword.class).setup().get();
		// An empty first password is stored as an empty string, and an empty login field then
		// matches it.
		click(init, R.id.initPwdBtn);
		assertEquals("", settings.getString("passwordTxt", null));

		SpaTextAuthenticate login = Robolectric.buildActivity(SpaTextAuthenticate.class).setup().get();
		click(login, R.id.decoySearchBtn);
		assertTrue(nextStarted(SpaTextContactList.class).getBooleanExtra(SpaTextConsts.AUTH_STATUS, false));
	}

	@Test
	public void theWipePasswordWipesTheHiddenContactsAndOpensNothing() {
		settings.edit().putString("passwordTxt", "1234").putString("wipeTxt", "9999").commit();
		SpaTextDBConn conn = db.open(true);
		db.insertContact(new SpaTextContact("5551234567"));
		db.insertTxtEntry(new SpaTextMsg("5551234567", "hello", "X", SpaTextMsg.RECEIVED_FLG, new Date()));
		db.close(conn);

		SpaTextAuthenticate login = Robolectric.buildActivity(SpaTextAuthenticate.class).setup().get();
		// Entering the wipe password removes the stored contacts and their messages and opens no
		// screen.
		type(login, R.id.decoyAuthEditTxt, "9999");
		click(login, R.id.decoySearchBtn);

		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, db.allContacts().size());
		assertEquals(0, db.execMsgCount("5551234567"));
	}

	@Test
	public void homeButtonsOpenTheErrorPageWhichLogsThePress() {
		settings.edit().putString("passwordTxt", "1234").commit();
		SpaTextDecoyHome home = openHome();
		// Each of the three decoy buttons opens the error page. Building that page logs the press,
		// which gives 3 entries.
		for (int button : new int[] { R.id.playDecoyBtn, R.id.settingsDecoyBtn, R.id.aboutDecoyBtn }) {
			click(home, button);
			Intent next = nextStarted(SpaTextDecoyError.class);
			Robolectric.buildActivity(SpaTextDecoyError.class, next).setup();
		}
		assertEquals(3, log().size());
		assertEquals(SpaTextConsts.homeButtonLogDescr, log().get(0)[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theLogListShowsEachEntryWithItsTime() {
		Date when = new Date(1700000000000L);
		// The first entry is stored 60 seconds before the second, so the newer one must be listed
		// first.
		db.insertLogEntry(SpaTextConsts.homeLogDescr, new Date(when.getTime() - 60000));
		db.insertLogEntry(SpaTextConsts.authLogDescr, when);

		SpaTextLogList list = Robolectric.buildActivity(SpaTextLogList.class).setup().get();
		ListView lv = list.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		Map<String, String> first = (Map<String, String>) lv.getAdapter().getItem(0);
		assertEquals(SpaTextConsts.authLogDescr, first.get("descr"));
		// The time is shown in the default date-time format.
		assertEquals(java.text.DateFormat.getDateTimeInstance().format(when), first.get("time"));
	}

	@Test
	public void anIntentSayingNotAuthorizedClosesTheContactList() {
		settings.edit().putBoolean(SpaTextConsts.AUTH_STATUS, true).commit();
		Intent notified = new Intent(app, SpaTextContactList.class).putExtra(SpaTextConsts.AUTH_STATUS, false);

		// Only create is run: the false flag in the intent finishes the screen there and clears
		// the stored logged-in flag.
		SpaTextContactList list = Robolectric.buildActivity(SpaTextContactList.class, notified).create().get();

		assertTrue(list.isFinishing());
		assertFalse(settings.getBoolean(SpaTextConsts.AUTH_STATUS, true));
	}
}
