/*
 * Drives one contact's conversation screen, SpaTextList, through the Fixture helpers against the
 * app's database. Messages are inserted around today's noon so that they fall into known date
 * sections. The tests then read the list either as labelled rows or as stored texts, oldest first.
 * Sending is checked through the SMS manager shadow and the stored parts. The long-hold and
 * short-tap menus are driven by list position and menu index, so each step depends on the rows
 * left by the step before.
 */
package com.garsaza.SecondPhoneTextFbl;

import static com.garsaza.SecondPhoneTextFbl.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.text.ClipboardManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * One contact's conversation: sections, sending, draft, settings, theme and the message menus.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadTest {
	static final String ANN = "5551234567";
	static final long DAY = 86400000L;
	SpaTextDB db;
	long noon;

	@Before
	public void setUp() {
		db = loggedIn();
		contact(db, ANN, "Ann", 0);
		// Only the hour and minute are set, so the seconds and milliseconds come from the current
		// time. Noon still stays inside today, and noon minus one minute is still today, whenever
		// the test runs.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		noon = c.getTimeInMillis();
	}

	static SpaTextList open() {
		return openThread(ANN).get();
	}

	/** The rows as shown: section titles as "[title]", messages by their text. */
	static List<String> rows(SpaTextList t) {
		List<String> rows = new ArrayList<String>();
		SpaSeparatedListAdapter a = (SpaSeparatedListAdapter) t.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			rows.add(item instanceof String ? "[" + item + "]" : ((SpaTextMsg) item).msgTxt);
		}
		return rows;
	}

	List<String> stored() {
		List<String> texts = new ArrayList<String>();
		for (SpaTextMsg m : db.getContactMessages(ANN, false, true)) texts.add(m.msgTxt);
		return texts;
	}

	SpaTextMsg first() {
		return db.getContactMessages(ANN, false, true)[0];
	}

	static void send(SpaTextList t, String text) {
		((EditText) t.findViewById(R.id.smsNewMsgEditTxt)).setText(text);
		t.findViewById(R.id.smsSendBtn).performClick();
		idle();
	}

	static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/**
	 * Calls the long-click listener directly with a null view, passing the row as both position
	 * and id, then picks the menu item by index.
	 */
	static void longHold(SpaTextList t, int row, int item) {
		ListView lv = t.getListView();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
		pick(item);
	}

	static void tap(SpaTextList t, int row, int item) {
		t.getListView().performItemClick(null, row, row);
		pick(item);
	}

	@Test
	public void threadShowsItsSectionsAndSendsTheTextSplitAtSpaces() {
		msg(db, ANN, "today", SpaTextMsg.RECEIVED_FLG, noon);
		msg(db, ANN, "yesterday", SpaTextMsg.SENDER_FLG, noon - DAY);
		msg(db, ANN, "older", SpaTextMsg.RECEIVED_FLG, noon - 10 * DAY);
		SpaTextList t = open();
		assertEquals(List.of("[Today]", "today", "[Yesterday]", "yesterday", "[Last 30 Days]", "older"), rows(t));
		assertEquals("(3 " + str(R.string.smsTextMsgCountPlural) + ")", text(t, R.id.smsThreadLength));

		StringBuilder words = new StringBuilder("w00");
		// "w00" to "w39" are 40 words of 3 characters with 39 spaces between them, 159 characters
		// in all, which the counter shows as 159 of 280 over 2 parts.
		for (int i = 1; i < 40; i++) words.append(String.format(" w%02d", i));
		((EditText) t.findViewById(R.id.smsNewMsgEditTxt)).setText(words);
		assertEquals("159/280 (2)", text(t, R.id.smsDraftLength));
		t.findViewById(R.id.smsSendBtn).performClick();
		List<String> sent = new ArrayList<String>();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The shadow keeps only the last SMS, so the main looper is run one task at a time and
		// each new text is recorded as it appears.
		while (!main.isIdle()) {
			main.runOneTask();
			if (lastSms() != null && !sent.contains(lastSms().getText())) sent.add(lastSms().getText());
		}

		// The word w34 ends at index 138 and index 139 is a space, so the text splits at the last
		// space within 140 characters: a 139-character part, the space dropped, then the
		// 19-character rest.
		List<String> parts = List.of(words.substring(0, 139), words.substring(140));
		// Five stored messages: the three made above plus the two parts.
		assertTrue(stored().size() == 5 && stored().containsAll(parts));
		assertEquals(parts, sent);
		assertEquals(ANN, lastSms().getDestinationAddress());
		assertEquals("", text(t, R.id.smsNewMsgEditTxt));
		// Eight rows: three section titles and three old messages, plus the two parts, which join
		// the existing Today section.
		assertTrue(rows(t).size() == 8 && rows(t).containsAll(parts));
	}

	/**
	 * A rest that starts with a space and then holds no space within 140 characters once made
	 * an empty part that never shortened the rest. The loop ignores interrupts, so a JUnit
	 * timeout cannot end it: the database stops it instead after a few parts.
	 */
	@Test
	public void aSpaceBeforeALongWordDoesNotStallTheSplit() {
		// The database is swapped for one that counts inserts, so a runaway loop fails the test
		// instead of hanging it.
		app().setSpaTextDB(new SpaTextDB(app()) {
			int parts;

			@Override
			public int insertTxtEntry(SpaTextMsg m) {
				if (++parts > 5) throw new AssertionError("the send loop does not end");
				return super.insertTxtEntry(m);
			}
		});
		String x = "x".repeat(200);
		send(open(), "a " + x);
		// The expected parts are "a", then 140 x's, then the last 60; the space after "a" is
		// dropped, not stored as an empty part.
		assertEquals(List.of("a", x.substring(0, 140), x.substring(140)), stored());
	}

	@Test
	public void emptyTextIsRefusedAndAForbiddenContactsPartsAreStoredUnsent() {
		send(open(), "");
		assertEquals("Message not sent:\nPlease enter a message...", ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.execMsgCount(ANN));

		SpaTextContact ann = db.getContact(ANN);
		// Marking Ann forbidden makes a later send store the text flagged as forbidden and hand
		// nothing to the SMS manager.
		ann.setForbidden(true);
		db.updateContact(ann);
		send(open(), "secret");
		assertEquals(List.of("secret"), stored());
		assertTrue(first().isForbiddenMsg());
		assertNull(lastSms());
	}

	@Test
	public void withSendConfirmationOffAPartIsStoredAsSentAndSentWithoutACallback() {
		prefs().edit().putString("confirmSend", "confirmSendNo").commit();
		send(open(), "quiet");
		assertTrue(first().isSent());
		assertEquals("quiet", lastSms().getText());
		// With sent confirmation off, the part is flagged as sent at once and no sent intent is
		// attached.
		assertNull(lastSms().getSentIntent());
	}

	@Test
	public void theDraftIsSavedOnPauseAndRestored() {
		ActivityController<SpaTextList> ctl = openThread(ANN);
		((EditText) ctl.get().findViewById(R.id.smsNewMsgEditTxt)).setText("half written");
		// Pausing the thread saves the draft; the draft is not counted as a message.
		ctl.pause().stop().destroy();
		assertTrue(db.containsDraft(ANN));
		assertEquals(0, db.execMsgCount(ANN));

		SpaTextList t = open();
		assertEquals("half written", text(t, R.id.smsNewMsgEditTxt));
		// The restored draft enables the send button just as typed text would.
		assertTrue(t.findViewById(R.id.smsSendBtn).isEnabled());
	}

	@Test
	public void aLongMessageWrapsInsideItsRow() {
		msg(db, ANN, "ans, matches in a ziplock bag, a torch and spare batteries. ".repeat(8), SpaTextMsg.RECEIVED_FLG, noon);
		ListView lv = open().getListView();
		View row = lv.getAdapter().getView(1, null, lv);
		// The width is exact and the height is left free, so the row can grow as tall as the
		// wrapped text needs.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 480, row.getMeasuredHeight());
		TextView text = (TextView) row.findViewById(R.id.text1);
		assertTrue(text.getRight() <= 480);
		assertTrue(text.getLineCount() > 1);
	}

	@Test
	public void settingsDialogAndThemeRebuildTheThread() {
		msg(db, ANN, "today", SpaTextMsg.RECEIVED_FLG, noon);
		msg(db, ANN, "older", SpaTextMsg.RECEIVED_FLG, noon - 10 * DAY);
		SpaTextList t = open();

		shadowOf(t).clickMenuItem(R.id.editMsgOrder);
		((RadioButton) dialog().findViewById(R.id.threadSettingsMsgOrderAscRadio)).setChecked(true);
		((RadioButton) dialog().findViewById(R.id.threadSettingsTextSizeLrgRadio)).setChecked(true);
		// The neutral button stores both choices and rebuilds the thread: the ascending layout
		// brings its own send button, and the rows run oldest first.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(SpaTextConsts.MSG_ASC_ORDER, prefs().getString(SpaTextConsts.MSG_ORDER, ""));
		assertEquals(SpaTextConsts.TEXT_LRG, prefs().getString(SpaTextConsts.TXT_SIZE, ""));
		assertNotNull(t.findViewById(R.id.smsAscSendBtn));
		assertEquals(List.of("[Last 30 Days]", "older", "[Today]", "today"), rows(t));
		ListView lv = t.getListView();
		TextView row = (TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.text1);
		// The expected text size is txt_lrg in sp, scaled to pixels by the display's
		// scaledDensity.
		assertEquals(SpaTextConsts.txt_lrg * t.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01);

		String[] themes = { SpaTextConsts.STANDARD_THEME, SpaTextConsts.PINK_THEME, SpaTextConsts.BLUE_THEME,
				SpaTextConsts.GREEN_THEME, SpaTextConsts.DARK_THEME, SpaTextConsts.LIGHT_THEME };
		int[] labels = { R.string.smsTextThemeBtnTxt, R.string.smsTextThemeBtnPinkTxt, R.string.smsTextThemeBtnBlueTxt,
				R.string.smsTextThemeBtnGreenTxt, R.string.smsTextThemeBtnDarkTxt, R.string.smsTextThemeBtnLightTxt };
		// Menu index i of the theme picker selects themes[i]; the button's label then follows the
		// stored theme.
		for (int i = 0; i < themes.length; i++) {
			t.findViewById(R.id.smsAscThemeBtn).performClick();
			pick(i);
			assertEquals(themes[i], prefs().getString(SpaTextConsts.THEME_SELECT, ""));
			assertEquals(str(labels[i]), text(t, R.id.smsAscThemeBtn));
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeLayoutsShowTheShortThemeAndSend() {
		SpaTextList t = open();
		assertEquals(str(R.string.smsTextThemeBtnGreenTxtShort), text(t, R.id.smslsThemeShort));
		t.findViewById(R.id.smslsThemeShort).performClick();
		// Index 4 is the dark theme, in the same menu order as the themes array above.
		pick(4);
		assertEquals(str(R.string.smsTextThemeBtnDarkTxtShort), text(t, R.id.smslsThemeShort));
		((EditText) t.findViewById(R.id.smslsNewMsgEditTxt)).setText("sideways");
		t.findViewById(R.id.smslsSendBtn).performClick();
		idle();
		assertEquals(List.of("sideways"), stored());

		// With ascending order stored, the reopened thread uses the ascending landscape layout;
		// its count uses the singular string for one message.
		prefs().edit().putString(SpaTextConsts.MSG_ORDER, SpaTextConsts.MSG_ASC_ORDER).commit();
		t = open();
		assertEquals("(1 " + str(R.string.smsTextMsgCount1) + ")", text(t, R.id.smslsAscThreadLength));
		assertEquals(str(R.string.smsTextThemeBtnDarkTxtShort), text(t, R.id.smslsAscThemeShort));
		assertNotNull(t.findViewById(R.id.smslsAscSendBtn));
	}

	@Test
	public void longHoldMenuCopiesLocksExportsAndDeletesGroupsAndThread() {
		msg(db, ANN, "alpha", SpaTextMsg.RECEIVED_FLG, noon - 60000);
		msg(db, ANN, "beta", SpaTextMsg.SENDER_FLG, noon);
		msg(db, ANN, "gamma", SpaTextMsg.RECEIVED_FLG, noon - DAY);
		SpaTextList t = open();
		// The default order is newest first within each section, so row 1 is beta.
		assertEquals(List.of("[Today]", "beta", "alpha", "[Yesterday]", "gamma"), rows(t));

		longHold(t, 1, 0);
		assertEquals("beta", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		longHold(t, 1, 1);
		// The newest message, beta, is now locked.
		assertTrue(db.getContactMessages(ANN, false, false)[0].isLockedMsg());

		longHold(t, 1, 4);
		// The export starts a chooser that wraps an ACTION_SEND intent; sent messages are marked
		// "<-" and received ones "->".
		Intent export = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, export.getAction());
		assertEquals("Ann", export.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = export.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body.startsWith("--- Today ---\n<-  beta") && body.contains("->  gamma"));

		// Item 2 on alpha removes alpha; beta, locked above, stays, and the emptied section keeps
		// its rows for beta.
		longHold(t, 2, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("gamma", "beta"), stored());
		assertEquals(List.of("[Today]", "beta", "[Yesterday]", "gamma"), rows(t));

		// Item 3 deletes the thread but keeps the locked beta; ticking helpCheck in the confirm
		// dialog then removes beta too.
		longHold(t, 3, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("beta"), stored());
		longHold(t, 1, 3);
		((CheckBox) dialog().findViewById(R.id.helpCheck)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, db.execMsgCount(ANN));
		// An empty thread shows one placeholder section with the "no messages" text.
		assertEquals(List.of("[Messages]", str(R.string.sysMsgNoMsgs)), rows(t));

		msg(db, ANN, "delta", SpaTextMsg.RECEIVED_FLG, noon);
		// Item 6 of the long-hold menu opens its help dialog.
		longHold(t = open(), 1, 6);
		assertEquals(str(R.string.threadLongHoldHelpHeader), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void shortTapMenuCopiesLocksUnlocksAndDeletesOneMessage() {
		msg(db, ANN, "alpha", SpaTextMsg.RECEIVED_FLG, noon - 60000);
		msg(db, ANN, "beta", SpaTextMsg.SENDER_FLG, noon);
		SpaTextList t = open();

		// Row 2 is alpha, below beta in the Today section; the copy action reports the copied text
		// in a toast.
		tap(t, 2, 0);
		assertEquals("Copied: alpha", ShadowToast.getTextOfLatestToast());
		// Item 1 toggles the lock, so tapping it twice leaves alpha unlocked.
		tap(t, 2, 1);
		assertTrue(first().isLockedMsg());
		tap(t, 2, 1);
		assertFalse(first().isLockedMsg());
		// Item 2 deletes just the tapped message, beta, and alpha moves up to row 1.
		tap(t, 1, 2);
		assertEquals(List.of("alpha"), stored());
		assertEquals(List.of("[Today]", "alpha"), rows(t));
		tap(t, 1, 4);
		assertEquals(str(R.string.smsShortTapHelpHeader), shadowOf(dialog()).getTitle().toString());
	}
}
