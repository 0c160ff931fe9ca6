/*
 * Robolectric tests of the contact list screen, each starting from the logged-in database that
 * setUp gets from Fixture.loggedIn. Each test stores contacts and messages straight into the
 * database before building the activity, or pauses and resumes it so the list rereads them. The
 * tests then read rows from the list adapter, click rows and buttons, and answer the dialogs with
 * pick and press. They check the started activities and services, the stored preferences, the
 * toasts and the mode flags on the static smsHandler.
 */
package com.garsaza.SecondPhoneTextFbl;

import static com.garsaza.SecondPhoneTextFbl.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The hidden contact list: rows, counts, banner, buttons, notification mode and deleting a contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
	/**
	 * Fresh for each test; loggedIn also sets it as the app's database, so the screen reads the
	 * same rows the test inserts.
	 */
	SpaTextDB db;

	@Before
	public void setUp() {
		db = loggedIn();
	}

	/**
	 * Builds the row view straight from the adapter, with no view to reuse, so a row's text can be
	 * read without the list laying itself out.
	 */
	View row(SpaTextContactList list, int position) {
		ListView lv = list.getListView();
		return lv.getAdapter().getView(position, null, lv);
	}

	@Test
	public void listShowsStoredContactsWithTheirCountsAndOffersItsButtons() {
		// The first contact gets two new received texts and one new missed call, and the unnamed
		// second contact gets one sent text with send status 65. The rows below must summarise
		// these.
		contact(db, "5551111111", "Ann", 0);
		contact(db, "5552222222", "", 0);
		msg(db, "5551111111", "one", SpaTextMsg.NEW_MSG_FLG | SpaTextMsg.RECEIVED_FLG, 1);
		msg(db, "5551111111", "two", SpaTextMsg.NEW_MSG_FLG | SpaTextMsg.RECEIVED_FLG, 2);
		msg(db, "5551111111", "", SpaTextMsg.NEW_MSG_FLG | SpaTextMsg.CALL_LOG | SpaTextMsg.CALL_MISSED, 3);
		db.setSendStatus(msg(db, "5552222222", "lost", SpaTextMsg.SENDER_FLG, 4), 65);

		SpaTextContactList list = Robolectric.buildActivity(SpaTextContactList.class).setup().get();

		// One row per stored contact, in the order they were inserted, so Ann is row 0.
		assertEquals(2, list.getListView().getAdapter().getCount());
		assertEquals("Ann", text(row(list, 0), R.id.contactItem));
		assertEquals("2 " + str(R.string.sysMsgNewMsgs) + " & 1 " + str(R.string.sysMsgNewMissedCall),
				text(row(list, 0), R.id.contactItemDescr));
		// An empty name makes the row show the formatted phone number instead.
		assertEquals(PhoneNumberUtils.formatNumber("5552222222"), text(row(list, 1), R.id.contactItem));
		assertEquals("1 " + str(R.string.sysMsgSendErrorMsg), text(row(list, 1), R.id.contactItemDescr));
		// With 2 of the 5 free contacts used, the banner counts 5 - 2 = 3 more that can be added.
		assertEquals(str(R.string.smsContactListAddMoreContactsStartMsg) + " 3 " + str(R.string.smsContactListAddMoreContactsEndMsg),
				text(list, R.id.contactListAdBar));
		assertEquals(View.VISIBLE, list.findViewById(R.id.contactListUpgradeBtn).getVisibility());

		// Position 1 is the unnamed contact, so its thread opens with pID 5552222222.
		list.getListView().performItemClick(null, 1, 1);
		Intent thread = shadowOf(app()).getNextStartedActivity();
		assertEquals(SpaTextList.class.getName(), thread.getComponent().getClassName());
		assertEquals("5552222222", thread.getStringExtra("pID"));

		// The add button's dialog has four items, and items 0 to 2 open these three screens in
		// order. The button is clicked again on each pass so that every pick works on a newly
		// shown dialog.
		Class<?>[] ways = { SpaContactManager.class, SpaContactLogManager.class, SpaTextSMSSetup.class };
		for (int i = 0; i < ways.length; i++) {
			list.findViewById(R.id.contactListAddContactBtn).performClick();
			assertEquals(4, shadowOf(dialog()).getItems().length);
			pick(i);
			assertEquals(ways[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}

		Button mode = (Button) list.findViewById(R.id.contactListModeBtn);
		assertEquals(str(R.string.smsContactListNotifyModeBtnTxt), mode.getText().toString());
		mode.performClick();
		// Item 2 of the mode dialog selects stealth. That choice must reach the preference, the
		// button label and the running smsHandler together.
		pick(2);
		assertEquals("Stealth", prefs().getString("NotifyMode", ""));
		assertEquals(str(R.string.smsContactListNotifySModeBtnTxt), mode.getText().toString());
		assertTrue(SpaTextApp.smsHandler.modeStealth);
		mode.performClick();
		// Choosing quiet afterwards must also clear modeStealth, not just set modeQuiet.
		pick(1);
		assertEquals("Quiet", prefs().getString("NotifyMode", ""));
		assertTrue(SpaTextApp.smsHandler.modeQuiet && !SpaTextApp.smsHandler.modeStealth);
	}

	@Test
	public void freeBannerCountsDownFromFiveAndTheUpgradeButtonWaitsForAContact() {
		// The controller is kept so the screen can be paused and resumed, which makes it reread
		// the contacts inserted later in the test.
		ActivityController<SpaTextContactList> ctl = Robolectric.buildActivity(SpaTextContactList.class).setup();
		SpaTextContactList list = ctl.get();
		assertEquals(str(R.string.smsContactListZeroContactsMsg), text(list, R.id.contactListAdBar));
		assertEquals(View.INVISIBLE, list.findViewById(R.id.contactListUpgradeBtn).getVisibility());

		// Four contacts leave one free slot, and from the first contact on the upgrade button is
		// shown.
		for (int i = 1; i <= 4; i++) contact(db, "555000000" + i, "", 0);
		ctl.pause().resume();
		assertEquals(str(R.string.smsContactListOneMoreContactMsg), text(list, R.id.contactListAdBar));
		assertEquals(View.VISIBLE, list.findViewById(R.id.contactListUpgradeBtn).getVisibility());

		contact(db, "5550000005", "", 0);
		ctl.pause().resume();
		// The fifth contact fills the free limit, and the banner then appends the count in
		// parentheses.
		assertEquals(str(R.string.smsContactListMaxContactsReachedMsg) + " (5)", text(list, R.id.contactListAdBar));
		assertEquals(5, list.getListView().getAdapter().getCount());
	}

	@Test
	public void deletingAContactFromItsLongHoldRemovesEverythingOfItAndResetsTheCallMonitor() {
		contact(db, "5551111111", "Ann", 0);
		SpaTextContact bob = contact(db, "5552222222", "Bob", 0);
		// Sound is saved as true first, so reading false after the delete shows the notification
		// options were removed with the contact.
		bob.notifyOptions.sound = true;
		db.saveNotification(bob.notifyOptions);
		// This message carries the lock flag, yet the assertions below expect it to be deleted
		// along with the contact.
		msg(db, "5552222222", "kept?", SpaTextMsg.RECEIVED_FLG | SpaTextMsg.LOCK_MSG_FLG, 1);
		msg(db, "5551111111", "stays", SpaTextMsg.RECEIVED_FLG, 2);
		SpaTextContactList list = Robolectric.buildActivity(SpaTextContactList.class).setup().get();
		ListView lv = list.getListView();

		// Long hold on row 1 (Bob), then item 2 of the option dialog, then the confirm button.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		pick(2);
		press(DialogInterface.BUTTON_POSITIVE);

		assertFalse(db.getContact("5552222222").exists);
		assertFalse(db.getNotification("5552222222").sound);
		assertEquals(0, db.getContactMessages("5552222222", true, true).length);
		// The other contact's message must survive the delete.
		assertEquals(1, db.execMsgCount("5551111111"));
		Intent monitor = shadowOf(app()).getNextStartedService();
		assertEquals(CallLogMonitor.class.getName(), monitor.getComponent().getClassName());
		// The delete restarts CallLogMonitor with reset_all. loggedIn cleared the app's own start,
		// so this intent comes from the delete.
		assertTrue(monitor.hasExtra("reset_all"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Bob"));
		assertEquals(1, lv.getAdapter().getCount());
	}
}
