/*
 * Robolectric tests of the contact setup screen, which SpaTextSMSSetup shows as an empty add form
 * or, given a pID extra, as the edit form for that contact. Helpers open the screen, tap its views
 * and confirm the dialogs its options show, and the main test runs one contact through adding,
 * editing and deleting. Each step is checked against the database, the started services, the
 * toasts and whether the screen finishes. A separate test fills the free contact limit first and
 * checks that saving one more is refused.
 */
package com.garsaza.SecondPhoneTextFbl;

import static com.garsaza.SecondPhoneTextFbl.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The contact setup screen: adding with every option, editing, deleting, and the free limit.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSetupTest {
	/**
	 * Prepared by loggedIn, so the screen reads and writes the same database the assertions query.
	 */
	SpaTextDB db;

	@Before
	public void setUp() {
		db = loggedIn();
	}

	/**
	 * A null pID leaves the extra out, which opens an empty form for a new contact.
	 */
	static SpaTextSMSSetup open(String pID) {
		Intent intent = new Intent(app(), SpaTextSMSSetup.class);
		if (pID != null) intent.putExtra("pID", pID);
		return Robolectric.buildActivity(SpaTextSMSSetup.class, intent).setup().get();
	}

	/**
	 * Idles the main looper after the click so toasts and dialogs it posts exist before the caller
	 * checks them.
	 */
	static void tap(SpaTextSMSSetup s, int id) {
		s.findViewById(id).performClick();
		idle();
	}

	/** Taps an option whose dialog asks more, ticks the dialog's boxes and confirms. */
	static void option(SpaTextSMSSetup s, int id, int... boxes) {
		tap(s, id);
		// Ticks only the boxes listed, for dialogs that show them, before the confirm button is
		// pressed.
		for (int box : boxes) ((CheckBox) dialog().findViewById(box)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void setupAddsEditsAndDeletesAContactWithEveryOption() {
		SpaTextSMSSetup add = open(null);
		// Saving with no phone number only shows a toast and stores nothing.
		tap(add, R.id.setupAddContactBtn);
		assertEquals(str(R.string.sysContactSetupPhoneNumRequiredMsg), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.allContacts().size());

		((EditText) add.findViewById(R.id.setupPhoneIDEditTxt)).setText("5551234567");
		((EditText) add.findViewById(R.id.setupNameEditTxt)).setText("Ann");
		// The four options that open a dialog get every extra box ticked, and the remaining four
		// are plain toggles.
		option(add, R.id.setupBlockedCheckBox, R.id.helpCheck);
		option(add, R.id.setupForbiddenCheckBox, R.id.helpCheck);
		option(add, R.id.setupContactCallBlockCheckBox, R.id.helpCheck, R.id.helpCheck2);
		option(add, R.id.setupCallLogHideCheckBox, R.id.helpCheck);
		tap(add, R.id.setupSoundCheckBox);
		tap(add, R.id.setupVibrateCheckBox);
		tap(add, R.id.setupLightCheckBox);
		tap(add, R.id.setupSPAIDCheckBox);
		tap(add, R.id.setupAddContactBtn);

		assertTrue(add.isFinishing());
		SpaTextContact stored = db.getContact("5551234567");
		assertEquals("Ann", stored.name);
		// With every option chosen the stored code is 0x7FF, which is bits 0 through 10 all set.
		assertEquals(0x7FF, stored.secCd);
		assertTrue(stored.isSpaId());
		SpaTextNotification n = stored.notifyOptions;
		assertTrue(n.statusbar && n.sound && n.vibrate && n.light);
		// The new contact is also appended to the stored contact order.
		assertArrayEquals(new String[] { "5551234567" }, db.getContactOrder());
		assertTrue(shadowOf(app()).getNextStartedService().hasExtra("reset_all"));

		SpaTextSMSSetup edit = open("5551234567");
		// On the edit form the phone number cannot be changed, and the stored options show as
		// ticked.
		assertFalse(edit.findViewById(R.id.setupPhoneIDEditTxt).isEnabled());
		assertTrue(((CheckBox) edit.findViewById(R.id.setupBlockedCheckBox)).isChecked());
		tap(edit, R.id.setupBlockedCheckBox);
		tap(edit, R.id.setupSoundCheckBox);
		tap(edit, R.id.setupStatusbarCheckBox);
		tap(edit, R.id.setupAddContactBtn);
		stored = db.getContact("5551234567");
		// Unticking blocked also clears saveBlockedMsgs, while the other security options stay as
		// they were.
		assertFalse(stored.isBlocked() || stored.saveBlockedMsgs());
		assertTrue(stored.isForbidden() && stored.isCallBlockedNoVoicemail() && stored.isKeepCallLogs());
		assertFalse(stored.notifyOptions.sound || stored.notifyOptions.statusbar);
		assertTrue(stored.notifyOptions.vibrate);
		// Saving an edit updates the existing row rather than adding a second one.
		assertEquals(1, db.allContacts().size());

		// A message is stored first so the delete can be seen removing it along with the contact
		// and its notification options.
		msg(db, "5551234567", "hi", SpaTextMsg.RECEIVED_FLG, 1);
		SpaTextSMSSetup delete = open("5551234567");
		tap(delete, R.id.setupDelContactBtn);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(db.getContact("5551234567").exists);
		assertFalse(db.getNotification("5551234567").vibrate);
		assertEquals(0, db.getContactMessages("5551234567", true, true).length);
		assertTrue(delete.isFinishing());
	}

	@Test
	public void theFreeVersionStopsAtItsContactLimit() {
		// Stores exactly as many contacts as the free version allows, so the next one is over the
		// limit.
		for (int i = 1; i <= SpaTextConsts.freeVersionContacts; i++) contact(db, "555000000" + i, "", 0);
		SpaTextSMSSetup add = open(null);
		((EditText) add.findViewById(R.id.setupPhoneIDEditTxt)).setText("5559876543");
		tap(add, R.id.setupAddContactBtn);

		assertEquals(str(R.string.sysContactSetupMaxContactsReachedMsg), ShadowToast.getTextOfLatestToast());
		assertFalse(db.getContact("5559876543").exists);
		// A refused add leaves the form open for another try.
		assertFalse(add.isFinishing());
	}
}
