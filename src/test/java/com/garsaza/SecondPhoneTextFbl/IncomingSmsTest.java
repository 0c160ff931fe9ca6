package com.garsaza.SecondPhoneTextFbl;

import static com.garsaza.SecondPhoneTextFbl.Fixture.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * SMS_RECEIVED broadcasts with real pdus, through the manifest's receiver and a lower-priority
 * receiver standing for the phone's own message app.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
	static final String ANN = "5551234567";
	SpaTextDB db;
	final List<String> otherApp = new ArrayList<String>();

	@Before
	public void setUp() {
		db = loggedIn();
		settle();
		IntentFilter filter = new IntentFilter(SMS_RECEIVED);
		filter.setPriority(0);
		app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				otherApp.add(intent.getAction());
			}
		}, filter);
	}

	static SpaTextMsg[] thread() {
		return app().getSpaTextDB().getContactMessages(ANN, false, true);
	}

	@Test
	public void anSmsFromAStoredNumberIsKeptFromOtherAppsStoredAndNotified() {
		contact(db, ANN, "Ann", 0);
		receive("+1" + ANN, "Hello Ann");

		assertEquals(1, thread().length);
		SpaTextMsg in = thread()[0];
		assertEquals("Hello Ann", in.msgTxt);
		assertTrue(in.isNewMsg() && in.isReceivedMsg() && !in.isBlockedMsg());
		assertTrue(otherApp.isEmpty());
		assertEquals(1, notifications().size());
		assertEquals(str(R.string.statusNotificationTicker), notifications().get(0).tickerText.toString());

		receive("+15559876543", "Not hidden");
		assertEquals(1, otherApp.size());
		assertEquals(0, db.execMsgCount("5559876543"));
		assertEquals(1, thread().length);
		assertEquals(1, notifications().size());
	}

	@Test
	public void aBlockedContactsMessageIsDroppedOrKeptFlaggedButNeverAnnounced() {
		SpaTextContact ann = contact(db, ANN, "Ann", SpaTextContact.BLOCK_MSGS_FLG);
		receive(ANN, "dropped");
		assertEquals(0, thread().length);
		assertTrue(otherApp.isEmpty());

		ann.setSaveBlockedMsgs(true);
		db.updateContact(ann);
		receive(ANN, "kept");
		assertEquals(1, thread().length);
		assertEquals("kept", thread()[0].msgTxt);
		assertTrue(thread()[0].isBlockedMsg());
		assertTrue(otherApp.isEmpty());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void theNotificationFollowsTheContactsOptionsAndTheMode() {
		SpaTextContact ann = contact(db, ANN, "Ann", 0);
		ann.notifyOptions.sound = true;
		ann.notifyOptions.vibrate = true;
		db.saveNotification(ann.notifyOptions);

		receive(ANN, "normal");
		Notification n = notifications().get(0);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(str(R.string.statusNotificationTicker), n.tickerText.toString());

		prefs().edit().putString("NotifyMode", "Quiet").commit();
		receive(ANN, "quiet");
		n = notifications().get(0);
		assertEquals(0, n.defaults);
		assertEquals(str(R.string.statusNotificationTicker), n.tickerText.toString());

		prefs().edit().putString("NotifyMode", "Stealth").commit();
		receive(ANN, "stealth");
		assertEquals(3, thread().length);
		assertEquals(1, notifications().size());
		assertSame(n, notifications().get(0));
	}

	@Test
	public void anOpenContactListAndAnOpenThreadRefreshOnArrival() {
		contact(db, ANN, "Ann", 0);
		SpaTextContactList list = Robolectric.buildActivity(SpaTextContactList.class).setup().get();
		receive(ANN, "first");
		ListView lv = list.getListView();
		assertEquals("1 " + str(R.string.sysMsgNewMsg),
				text(lv.getAdapter().getView(0, null, lv), R.id.contactItemDescr));

		SpaTextList t = openThread(ANN).get();
		receive(ANN, "second");
		SpaSeparatedListAdapter rows = (SpaSeparatedListAdapter) t.getListAdapter();
		assertEquals("second", ((SpaTextMsg) rows.getItem(1)).msgTxt);
		assertEquals(3, rows.getCount());
	}

	@Test
	public void aMessageThatCannotBeStoredIsLeftToTheOtherApps() {
		contact(db, ANN, "Ann", 0);
		SQLiteDatabase file = SQLiteDatabase.openDatabase(app().getDatabasePath(SpaTextDB.DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		file.execSQL("DROP TABLE " + str(R.string.dbNotifyTableName));
		file.close();

		receive(ANN, "Hello Ann");
		assertEquals(1, otherApp.size());
		assertEquals(0, thread().length);
	}
}
