/*
 * Keeps the app's hidden contacts, their message and call-log rows, drafts, per-contact
 * notification options and an access log in one SQLite database, reached through an
 * SQLiteOpenHelper. The constructor reads every table and column name from string resources before
 * it builds the helper, and the helper's onCreate builds the four tables from those fields.
 * Callers wrap their work in open and close, which keep a use count and close the helper when the
 * count drops to zero. Each data method gets its database from db(). Storing a new message tells
 * the app-wide listeners held in static fields. Notification options are flattened into columns,
 * with the vibrate pattern stored as a comma list.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's SQLite store: the hidden contacts, their messages and call logs, drafts, the
 * notification options of each contact and the access log. Table and column names come from the
 * db* strings. Every open is paired with a close; the connection is closed when the last user
 * gives it back.
 */
public class SpaTextDB {

	/**
	 * Told when a new message is stored, and when a sent or delivered status arrives.
	 */
	public interface CheckMessageListener {
		/**
		 * Called through notifyNewMsg after insertTxtEntry stores a row that is flagged as new.
		 */
		void onNewMsg();
		/**
		 * Called by notifySentStatus, and onDeliveredMsg below by notifyDeliveryStatus; both calls
		 * are skipped when no listener is set.
		 */
		void onSentMsg();
		void onDeliveredMsg();
	}

	/**
	 * Told when a new message is stored, so the contact list can refresh its counts.
	 */
	public interface ContactListListener {
		/**
		 * Called by notifyNewMsg right after the check-message listener, so both screens hear of
		 * the same new message.
		 */
		void onNewMsgs();
	}

	/**
	 * Passed to Helper. At version 1, SQLiteOpenHelper runs onCreate when the file is missing; a
	 * higher version would call onUpgrade, which makes no changes.
	 */
	static final String DB_NAME = "spatext.db";
	static final int DB_VERSION = 1;
	/**
	 * Stored in the draft and sender TEXT columns. The queries test against YES, so any other
	 * stored value reads as not a draft.
	 */
	static final String YES = "Y";
	static final String NO = "N";

	// One listener of each kind for the whole app: every SpaTextDB instance tells the same screen.
	private static CheckMessageListener checkMessageListener;
	private static ContactListListener contactListListener;

	String TAG = "SpaTextDB";
	Context spaContext;
	private final Helper helper;
	/**
	 * Counts open calls not yet matched by close, and changes only inside the synchronized open
	 * and close. The helper is closed when the count returns to 0.
	 */
	private int openCount = 0;

	// table and column names
	final String txtTable, txtID, txtTime, txtMsg, txtFlgs, txtDraft, txtSender, txtPhoneID;
	final String phoneTable, rowID, phoneID, phoneType, phoneSecCd, phoneName, phoneNameID;
	final String notifyTable, notifyID, notifyPhoneID, barFlg, barDefIcon, barIconID, barDefNotify,
			barTickerMsg, barDefTicker, barDefTitle, barDefText, barTicker, barTitle, barText,
			lightFlg, lightDef, lightColor, lightOn, lightOff, vibrateFlg, vibrateDef, vibratePattern,
			soundFlg, soundDef, soundFile;
	final String logTable, logID, logTime, logDescr;

	public SpaTextDB(Context ctx) {
		// With prepare false, the database file is left alone until the first open or data call.
		this(ctx, false);
	}

	/**
	 * With prepare set, the database is created or upgraded at once rather than on first use.
	 */
	public SpaTextDB(Context ctx, boolean prepare) {
		spaContext = ctx;
		// Every name must be set before the helper can run onCreate, which reads these fields to
		// build its tables.
		txtTable = str(R.string.dbTxtTableName);
		txtID = str(R.string.dbTxtIDCol);
		txtTime = str(R.string.dbTxtTimestampCol);
		txtMsg = str(R.string.dbTxtMsgCol);
		txtFlgs = str(R.string.dbTxtFlgsCol);
		txtDraft = str(R.string.dbTxtDraftFlgCol);
		txtSender = str(R.string.dbTxtSenderFlgCol);
		txtPhoneID = str(R.string.dbTxtPhoneIDCol);
		phoneTable = str(R.string.dbPhoneIDTableName);
		rowID = str(R.string.dbRowIDCol);
		phoneID = str(R.string.dbPhoneIDCol);
		phoneType = str(R.string.dbPhoneTypeCDCol);
		phoneSecCd = str(R.string.dbPhoneSecFlgCol);
		phoneName = str(R.string.dbPhoneNameCol);
		phoneNameID = str(R.string.dbPhoneNameIDCol);
		notifyTable = str(R.string.dbNotifyTableName);
		notifyID = str(R.string.dbNotifyIDCol);
		notifyPhoneID = str(R.string.dbNotifyPhoneIDCol);
		barFlg = str(R.string.dbNotifyBarFlgCol);
		barDefIcon = str(R.string.dbNotifyBarDefIconFlgCol);
		barIconID = str(R.string.dbNotifyBarIconIDCol);
		barDefNotify = str(R.string.dbNotifyBarDefNotifyFlgCol);
		barTickerMsg = str(R.string.dbNotifyBarTickerMsgFlgCol);
		barDefTicker = str(R.string.dbNotifyBarDefTickerFlgCol);
		barDefTitle = str(R.string.dbNotifyBarDefTitleFlgCol);
		barDefText = str(R.string.dbNotifyBarDefTextFlgCol);
		barTicker = str(R.string.dbNotifyBarTickerCol);
		barTitle = str(R.string.dbNotifyBarTitleCol);
		barText = str(R.string.dbNotifyBarTextCol);
		lightFlg = str(R.string.dbNotifyLightFlgCol);
		lightDef = str(R.string.dbNotifyLightDefFlgCol);
		lightColor = str(R.string.dbNotifyLightColorCol);
		lightOn = str(R.string.dbNotifyLightOnCol);
		lightOff = str(R.string.dbNotifyLightOffCol);
		vibrateFlg = str(R.string.dbNotifyVibrateFlgCol);
		vibrateDef = str(R.string.dbNotifyVibrateDefFlgCol);
		vibratePattern = str(R.string.dbNotifyVibratePatternCol);
		soundFlg = str(R.string.dbNotifySoundFlgCol);
		soundDef = str(R.string.dbNotifySoundDefFlgCol);
		soundFile = str(R.string.dbNotifySoundFileCol);
		logTable = str(R.string.dbLogTableName);
		logID = str(R.string.dbLogIDCol);
		logTime = str(R.string.dbLogTimestampCol);
		logDescr = str(R.string.dbLogDescrCol);
		// Built last, so onCreate, which runs on the helper's first database request, sees every
		// name. The application context keeps the helper from holding on to an activity.
		helper = new Helper(ctx.getApplicationContext());
		if (prepare) {
			// Opening and closing at once forces onCreate to run now. With no other users the
			// count goes to 1 and back to 0, so the helper closes again.
			close(open(true));
		}
	}

	private String str(int resId) {
		return spaContext.getString(resId);
	}

	private class Helper extends SQLiteOpenHelper {
		Helper(Context ctx) {
			// The null cursor factory means the platform's default cursors are used.
			super(ctx, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Message and call-log rows: the flags are an INTEGER bit set, while the draft and
			// sender columns hold YES or NO text.
			db.execSQL("CREATE TABLE " + txtTable + " (" + txtID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ txtTime + " INTEGER, " + txtMsg + " TEXT, " + txtFlgs + " INTEGER, "
					+ txtDraft + " TEXT, " + txtSender + " TEXT, " + txtPhoneID + " TEXT)");
			// The UNIQUE phone id makes a second insert of the same number fail. The autoincrement
			// row id records the order in which contacts were added, and readContacts sorts on it.
			db.execSQL("CREATE TABLE " + phoneTable + " (" + rowID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ phoneID + " TEXT UNIQUE, " + phoneType + " TEXT, " + phoneSecCd + " INTEGER, "
					+ phoneName + " TEXT, " + phoneNameID + " TEXT)");
			// One options row per contact, enforced by UNIQUE on the phone id, so
			// saveNotification's replace swaps the whole row. Booleans go into the INTEGER columns
			// as 1 or 0.
			db.execSQL("CREATE TABLE " + notifyTable + " (" + notifyID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ notifyPhoneID + " TEXT UNIQUE, " + barFlg + " INTEGER, " + barDefIcon + " INTEGER, "
					+ barIconID + " INTEGER, " + barDefNotify + " INTEGER, " + barTickerMsg + " INTEGER, "
					+ barDefTicker + " INTEGER, " + barDefTitle + " INTEGER, " + barDefText + " INTEGER, "
					+ barTicker + " TEXT, " + barTitle + " TEXT, " + barText + " TEXT, "
					+ lightFlg + " INTEGER, " + lightDef + " INTEGER, " + lightColor + " INTEGER, "
					+ lightOn + " INTEGER, " + lightOff + " INTEGER, " + vibrateFlg + " INTEGER, "
					+ vibrateDef + " INTEGER, " + vibratePattern + " TEXT, " + soundFlg + " INTEGER, "
					+ soundDef + " INTEGER, " + soundFile + " TEXT)");
			// Access log rows hold a time in milliseconds and a description.
			db.execSQL("CREATE TABLE " + logTable + " (" + logID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ logTime + " INTEGER, " + logDescr + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	//----------------------------------------------------------------------------
	// Connections
	//----------------------------------------------------------------------------

	public synchronized SpaTextDBConn open(boolean writable) {
		// The count is raised before the helper is asked for a database. The returned
		// SpaTextDBConn only records the choice; the data methods below go through db() whatever
		// was chosen.
		openCount++;
		SQLiteDatabase db = writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
		if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "open: users " + openCount);
		return new SpaTextDBConn(db, writable);
	}

	public synchronized void close(SpaTextDBConn conn) {
		// A null connection, or a close with no open outstanding, changes nothing, so the count
		// never goes below 0. Example: two opens make it 2; the first close leaves 1 with the
		// database open, and the second reaches 0 and closes it.
		if (conn == null || openCount == 0) {
			return;
		}
		openCount--;
		if (openCount == 0) {
			helper.close();
		}
	}

	// Every call works on the shared connection, reopening it when nobody holds it open.
	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	//----------------------------------------------------------------------------
	// Listeners
	//----------------------------------------------------------------------------

	public void setCheckMessageListener(CheckMessageListener listener) {
		// The field is static, so a call on any instance replaces the one listener used app-wide.
		checkMessageListener = listener;
	}

	public void removeCheckMessageListener() {
		// Clears the listener, whichever screen set it.
		checkMessageListener = null;
	}

	public void setContactListListener(ContactListListener listener) {
		contactListListener = listener;
	}

	public void removeContactListListener() {
		contactListListener = null;
	}

	public void notifySentStatus() {
		// Read into a local once, so a remove on another thread between the null test and the call
		// cannot leave a null to call on.
		CheckMessageListener listener = checkMessageListener;
		if (listener != null) listener.onSentMsg();
	}

	public void notifyDeliveryStatus() {
		CheckMessageListener listener = checkMessageListener;
		if (listener != null) listener.onDeliveredMsg();
	}

	private void notifyNewMsg() {
		// The check-message screen is told first, then the contact list; each is skipped when
		// unset.
		CheckMessageListener listener = checkMessageListener;
		if (listener != null) listener.onNewMsg();
		ContactListListener listListener = contactListListener;
		if (listListener != null) listListener.onNewMsgs();
	}

	//----------------------------------------------------------------------------
	// Messages, call logs and drafts
	//----------------------------------------------------------------------------

	private ContentValues msgValues(SpaTextMsg msg) {
		// No id is put, so insert assigns the next autoincrement id. A null timestamp becomes the
		// current time, and the draft and sender states become YES or NO.
		ContentValues values = new ContentValues();
		values.put(txtTime, msg.msgTimestamp == null ? System.currentTimeMillis() : msg.msgTimestamp.getTime());
		values.put(txtMsg, msg.msgTxt);
		values.put(txtFlgs, msg.msgFlgs);
		values.put(txtDraft, msg.isDraftMsg() ? YES : NO);
		values.put(txtSender, msg.isSentMsg() ? YES : NO);
		values.put(txtPhoneID, msg.msgPhoneID);
		return values;
	}

	private SpaTextMsg readMsg(Cursor c) {
		// The sender column goes back to the constructor as its stored YES or NO text, and the
		// time is rebuilt from milliseconds.
		SpaTextMsg msg = new SpaTextMsg(c.getString(c.getColumnIndexOrThrow(txtPhoneID)),
				c.getString(c.getColumnIndexOrThrow(txtMsg)),
				c.getString(c.getColumnIndexOrThrow(txtSender)),
				c.getInt(c.getColumnIndexOrThrow(txtFlgs)),
				new Date(c.getLong(c.getColumnIndexOrThrow(txtTime))));
		// The integer id is read as text, the form in which the other methods take msgID.
		msg.msgID = c.getString(c.getColumnIndexOrThrow(txtID));
		return msg;
	}

	private SpaTextMsg[] readMsgs(Cursor c) {
		// The finally block closes the cursor even if a row fails to read. An empty result gives
		// an empty array, never null.
		List<SpaTextMsg> msgs = new ArrayList<SpaTextMsg>();
		try {
			while (c.moveToNext()) {
				msgs.add(readMsg(c));
			}
		} finally {
			c.close();
		}
		return msgs.toArray(new SpaTextMsg[msgs.size()]);
	}

	/**
	 * Stores a message or call log and returns its row id, the msgID. A new message is announced
	 * to the listening screens.
	 */
	public int insertTxtEntry(SpaTextMsg msg) {
		// insert returns -1 when the row is not stored. Listeners are told only about a stored row
		// flagged as new; stored sent messages or logs without the new flag return quietly.
		int id = (int) db().insert(txtTable, null, msgValues(msg));
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "insertTxtEntry: " + id);
		if (id > 0 && msg.isNewMsg()) {
			notifyNewMsg();
		}
		return id;
	}

	/**
	 * The thread of one contact, oldest first when ascending. Drafts are left out unless asked for.
	 */
	public SpaTextMsg[] getContactMessages(String pID, boolean includeDrafts, boolean ascending) {
		// Sorting by time and then by id, in the same direction, keeps rows with equal timestamps
		// in the order they were stored.
		String order = ascending ? " ASC" : " DESC";
		// The argument array always has as many entries as there are placeholders: one without the
		// draft test, two with it.
		String where = txtPhoneID + " = ?" + (includeDrafts ? "" : " AND " + txtDraft + " <> ?");
		String[] args = includeDrafts ? new String[] { pID } : new String[] { pID, YES };
		return readMsgs(db().query(txtTable, null, where, args, null, null,
				txtTime + order + ", " + txtID + order));
	}

	public SpaTextMsg getMessage(String msgID) {
		SpaTextMsg[] msgs = readMsgs(db().query(txtTable, null, txtID + " = ?", new String[] { msgID },
				null, null, null));
		// Returns null when no row has that id.
		return msgs.length > 0 ? msgs[0] : null;
	}

	public void deleteTxtEntry(String msgID) {
		db().delete(txtTable, txtID + " = ?", new String[] { msgID });
	}

	/**
	 * Deletes a contact's thread and drafts. Locked messages stay unless includingLocked is set.
	 */
	public void deleteTxtThread(String pID, boolean includingLocked) {
		if (includingLocked) {
			// Removes every row of the contact, drafts and locked messages included.
			db().delete(txtTable, txtPhoneID + " = ?", new String[] { pID });
		} else {
			// The & operator turns the bound flag text into a number. A row whose flags include
			// LOCK_MSG_FLG gives a nonzero result and stays.
			db().delete(txtTable, txtPhoneID + " = ? AND (" + txtFlgs + " & ?) = 0",
					new String[] { pID, "" + SpaTextMsg.LOCK_MSG_FLG });
		}
	}

	public void updateMsgFlgs(SpaTextMsg msg) {
		// Writes the message's whole flag value over what is stored, unlike addFlgs, which only
		// adds bits.
		ContentValues values = new ContentValues();
		values.put(txtFlgs, msg.msgFlgs);
		db().update(txtTable, values, txtID + " = ?", new String[] { msg.msgID });
	}

	private void addFlgs(String msgID, int flags) {
		// The OR runs in SQL as one statement, so bits already stored are kept and no earlier read
		// is needed. Bits are only ever added here, never cleared.
		db().execSQL("UPDATE " + txtTable + " SET " + txtFlgs + " = " + txtFlgs + " | ? WHERE " + txtID + " = ?",
				new Object[] { flags, msgID });
	}

	/**
	 * Adds the send result flags to the message: SENT_FLG, or SEND_ERR_FLG with NEW_MSG_FLG so the
	 * error shows as new in the contact list.
	 */
	public void setSendStatus(String msgID, int flags) {
		addFlgs(msgID, flags);
	}

	public void setDeliveryStatus(String msgID, int flags) {
		// The same bit-adding update as setSendStatus, used for the delivery result flags.
		addFlgs(msgID, flags);
	}

	public void clearNewMsgs(String pID) {
		// Clears only NEW_MSG_FLG, on every row of the contact, including call logs and error
		// rows, so all four execNewMsgCount counts drop to 0 for that contact.
		db().execSQL("UPDATE " + txtTable + " SET " + txtFlgs + " = " + txtFlgs + " & ~? WHERE " + txtPhoneID + " = ?",
				new Object[] { SpaTextMsg.NEW_MSG_FLG, pID });
	}

	private int count(String table, String where, String... args) {
		// The table and where text are joined into the SQL while the values are bound. COUNT
		// returns one row; the result is 0 if none is read.
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private int countFlgs(String pID, int set, int unset) {
		// Counts rows with every bit of set on and every bit of unset off. The CAST is needed
		// because bound values are text, and in SQLite an integer result compared with a text
		// value is never equal. Example: set NEW_MSG_FLG|CALL_LOG with unset 0 counts new call
		// logs, whatever other bits they carry.
		return count(txtTable, txtPhoneID + " = ? AND (" + txtFlgs + " & ?) = CAST(? AS INTEGER) AND (" + txtFlgs + " & ?) = 0",
				pID, "" + set, "" + set, "" + unset);
	}

	/**
	 * Messages and call logs of the thread, drafts left out.
	 */
	public int execMsgCount(String pID) {
		// Locked, read and new rows all count.
		return count(txtTable, txtPhoneID + " = ? AND " + txtDraft + " <> ?", pID, YES);
	}

	public int execAllUnreadMsgCount() {
		// Counts across all contacts; call logs and error rows that carry the new flag count too.
		return count(txtTable, "(" + txtFlgs + " & ?) <> 0", "" + SpaTextMsg.NEW_MSG_FLG);
	}

	/**
	 * What is new in a thread: {new messages, missed or blocked calls, send errors, delivery errors}.
	 */
	public int[] execNewMsgCount(String pID) {
		int newFlg = SpaTextMsg.NEW_MSG_FLG;
		int errFlgs = SpaTextMsg.SEND_ERR_FLG | SpaTextMsg.DELIVERY_ERR_FLG;
		int[] counts = new int[4];
		// New messages leave out call logs and error rows so those are not counted twice. A new
		// row with both error flags is counted in both counts[2] and counts[3].
		counts[0] = countFlgs(pID, newFlg, SpaTextMsg.CALL_LOG | errFlgs);
		counts[1] = countFlgs(pID, newFlg | SpaTextMsg.CALL_LOG, 0);
		counts[2] = countFlgs(pID, newFlg | SpaTextMsg.SEND_ERR_FLG, 0);
		counts[3] = countFlgs(pID, newFlg | SpaTextMsg.DELIVERY_ERR_FLG, 0);
		return counts;
	}

	public boolean containsDraft(String pID) {
		return count(txtTable, txtPhoneID + " = ? AND " + txtDraft + " = ?", pID, YES) > 0;
	}

	public SpaTextMsg execTxtDraftQuerySQL(String pID) {
		SpaTextMsg[] drafts = readMsgs(db().query(txtTable, null, txtPhoneID + " = ? AND " + txtDraft + " = ?",
				new String[] { pID, YES }, null, null, txtID + " DESC", "1"));
		return drafts.length > 0 ? drafts[0] : null;
	}

	public void updateDraftMsg(SpaTextMsg draft) {
		ContentValues values = new ContentValues();
		values.put(txtMsg, draft.msgTxt);
		// Updates every draft row of the contact and stamps it with the current time. With no
		// draft stored, nothing is written and no row is added.
		values.put(txtTime, System.currentTimeMillis());
		db().update(txtTable, values, txtPhoneID + " = ? AND " + txtDraft + " = ?",
				new String[] { draft.msgPhoneID, YES });
	}

	public void clearDraftMsgs(String pID) {
		db().delete(txtTable, txtPhoneID + " = ? AND " + txtDraft + " = ?", new String[] { pID, YES });
	}

	//----------------------------------------------------------------------------
	// Contacts and their order
	//----------------------------------------------------------------------------

	private ContentValues contactValues(SpaTextContact contact) {
		ContentValues values = new ContentValues();
		// The row id is left out, so an update keeps the contact's place in the order and an
		// insert takes the next place.
		values.put(phoneID, contact.phoneID);
		values.put(phoneType, contact.type);
		values.put(phoneSecCd, contact.secCd);
		values.put(phoneName, contact.name);
		values.put(phoneNameID, contact.nameId);
		return values;
	}

	private List<SpaTextContact> readContacts(String where, String[] args) {
		List<SpaTextContact> contacts = new ArrayList<SpaTextContact>();
		// Ordered by row id, which is the order in which contacts were added.
		Cursor c = db().query(phoneTable, null, where, args, null, null, rowID + " ASC");
		try {
			while (c.moveToNext()) {
				SpaTextContact contact = new SpaTextContact(c.getString(c.getColumnIndexOrThrow(phoneID)));
				// Null text columns become empty strings through nz.
				contact.type = nz(c.getString(c.getColumnIndexOrThrow(phoneType)));
				contact.name = nz(c.getString(c.getColumnIndexOrThrow(phoneName)));
				contact.nameId = nz(c.getString(c.getColumnIndexOrThrow(phoneNameID)));
				contact.secCd = c.getInt(c.getColumnIndexOrThrow(phoneSecCd));
				// The SPA id state is set from the SPA_ID_FLG bit of the stored secCd.
				contact.setSpaId((contact.secCd & SpaTextContact.SPA_ID_FLG) != 0);
				contacts.add(contact);
			}
		} finally {
			c.close();
		}
		return contacts;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	public List<SpaTextContact> allContacts() {
		return readContacts(null, null);
	}

	/**
	 * The stored contact with its notification options, or a new contact marked as not existing.
	 */
	public SpaTextContact getContact(String pID) {
		List<SpaTextContact> found = readContacts(phoneID + " = ?", new String[] { pID });
		SpaTextContact contact;
		// Only the first row is used; the UNIQUE phone id allows at most one.
		if (found.size() > 0) {
			contact = found.get(0);
		} else {
			contact = new SpaTextContact(pID);
			contact.exists = false;
		}
		// Read in both branches, so an unknown number still gets options: the defaults when no row
		// is stored.
		contact.notifyOptions = getNotification(pID);
		return contact;
	}

	/**
	 * Stores a new contact with its notification options; it takes the last place in the order.
	 */
	public long insertContact(SpaTextContact contact) {
		long id = db().insert(phoneTable, null, contactValues(contact));
		// A failed insert, such as a number that is already stored, returns -1 and leaves the
		// notification options unsaved.
		if (id > 0) {
			saveNotification(contact.notifyOptions);
		}
		return id;
	}

	public void updateContact(SpaTextContact contact) {
		// Matched by phone id, so a contact whose phoneID is not stored changes no row.
		db().update(phoneTable, contactValues(contact), phoneID + " = ?", new String[] { contact.phoneID });
	}

	public void deletePhoneID(String pID) {
		// Removes only the contact row; messages and notification options are removed by their own
		// calls.
		db().delete(phoneTable, phoneID + " = ?", new String[] { pID });
	}

	private String[] phoneIDs(List<SpaTextContact> contacts) {
		String[] ids = new String[contacts.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = contacts.get(i).phoneID;
		}
		return ids;
	}

	public String[] allPhoneID() {
		return phoneIDs(allContacts());
	}

	/**
	 * The contacts marked with a relay id.
	 */
	public String[] allSpaID() {
		// A contact is included when its secCd has the SPA_ID_FLG bit set. The order is by row id.
		return phoneIDs(readContacts("(" + phoneSecCd + " & ?) <> 0", new String[] { "" + SpaTextContact.SPA_ID_FLG }));
	}

	/**
	 * The stored id that PhoneNumberUtils.compare matches with the number, or "" for a stranger.
	 */
	public String comparePhoneID(String number) {
		if (number == null) {
			// Null gives the same "" as no match, so callers test for an empty result.
			return "";
		}
		// Tries every stored id in the order added and returns the first one that
		// PhoneNumberUtils.compare matches, which allows for formatting differences. The stored
		// form is returned, not the one given.
		for (String id : allPhoneID()) {
			if (PhoneNumberUtils.compare(id, number)) {
				return id;
			}
		}
		return "";
	}

	/**
	 * The contacts' phone ids in their stored order, which is the order they were added in.
	 */
	public String[] getContactOrder() {
		// No separate order is stored: this is allPhoneID, sorted by row id.
		return allPhoneID();
	}

	//----------------------------------------------------------------------------
	// Notification options
	//----------------------------------------------------------------------------

	/**
	 * The stored options of a contact, or the defaults when none are stored.
	 */
	public SpaTextNotification getNotification(String pID) {
		// The object starts with its defaults, which stand unless a row is found. The default
		// vibrate pattern is also the fallback for an empty stored one.
		SpaTextNotification n = new SpaTextNotification(pID);
		Cursor c = db().query(notifyTable, null, notifyPhoneID + " = ?", new String[] { pID }, null, null, null);
		try {
			if (c.moveToFirst()) {
				n.statusbar = flag(c, barFlg);
				n.statusbarDefaultIcon = flag(c, barDefIcon);
				n.statusbarIcon = c.getInt(c.getColumnIndexOrThrow(barIconID));
				n.statusbarDefaultNotification = flag(c, barDefNotify);
				n.statusbarTickerUseTextMsg = flag(c, barTickerMsg);
				n.statusbarDefaultTicker = flag(c, barDefTicker);
				n.statusbarDefaultTitle = flag(c, barDefTitle);
				n.statusbarDefaultText = flag(c, barDefText);
				n.statusbarTicker = nz(c.getString(c.getColumnIndexOrThrow(barTicker)));
				n.statusbarTitle = nz(c.getString(c.getColumnIndexOrThrow(barTitle)));
				n.statusbarText = nz(c.getString(c.getColumnIndexOrThrow(barText)));
				n.light = flag(c, lightFlg);
				n.lightDefault = flag(c, lightDef);
				n.lightColor = c.getInt(c.getColumnIndexOrThrow(lightColor));
				n.lightOn = c.getInt(c.getColumnIndexOrThrow(lightOn));
				n.lightOff = c.getInt(c.getColumnIndexOrThrow(lightOff));
				n.vibrate = flag(c, vibrateFlg);
				n.vibrateDefault = flag(c, vibrateDef);
				n.vibratePattern = pattern(c.getString(c.getColumnIndexOrThrow(vibratePattern)), n.vibratePattern);
				n.sound = flag(c, soundFlg);
				n.soundDefault = flag(c, soundDef);
				// Stored as the Uri's text by saveNotification and parsed back here.
				n.soundFile = Uri.parse(nz(c.getString(c.getColumnIndexOrThrow(soundFile))));
			}
		} finally {
			c.close();
		}
		return n;
	}

	private static boolean flag(Cursor c, String col) {
		// Booleans were stored as 1 or 0; any nonzero value reads as true.
		return c.getInt(c.getColumnIndexOrThrow(col)) != 0;
	}

	private static long[] pattern(String stored, long[] fallback) {
		// Example: "0,500,250" becomes {0, 500, 250}. Null or empty gives the fallback, and a part
		// that is not a number throws NumberFormatException.
		if (stored == null || stored.length() == 0) {
			return fallback;
		}
		String[] parts = stored.split(",");
		long[] values = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Long.parseLong(parts[i].trim());
		}
		return values;
	}

	/**
	 * Stores a contact's notification options, replacing any stored before.
	 */
	public void saveNotification(SpaTextNotification n) {
		StringBuilder vibrate = new StringBuilder();
		// Joins the pattern with commas and no trailing one, so {0, 500, 250} gives "0,500,250".
		// An empty pattern gives "", which getNotification reads back as the default.
		for (long v : n.vibratePattern) {
			vibrate.append(vibrate.length() > 0 ? "," : "").append(v);
		}
		ContentValues values = new ContentValues();
		values.put(notifyPhoneID, n.phoneID);
		values.put(barFlg, n.statusbar);
		values.put(barDefIcon, n.statusbarDefaultIcon);
		values.put(barIconID, n.statusbarIcon);
		values.put(barDefNotify, n.statusbarDefaultNotification);
		values.put(barTickerMsg, n.statusbarTickerUseTextMsg);
		values.put(barDefTicker, n.statusbarDefaultTicker);
		values.put(barDefTitle, n.statusbarDefaultTitle);
		values.put(barDefText, n.statusbarDefaultText);
		// The ticker, title, text and sound file must be non-null, since toString is called on
		// each.
		values.put(barTicker, n.statusbarTicker.toString());
		values.put(barTitle, n.statusbarTitle.toString());
		values.put(barText, n.statusbarText.toString());
		values.put(lightFlg, n.light);
		values.put(lightDef, n.lightDefault);
		values.put(lightColor, n.lightColor);
		values.put(lightOn, n.lightOn);
		values.put(lightOff, n.lightOff);
		values.put(vibrateFlg, n.vibrate);
		values.put(vibrateDef, n.vibrateDefault);
		values.put(vibratePattern, vibrate.toString());
		values.put(soundFlg, n.sound);
		values.put(soundDef, n.soundDefault);
		values.put(soundFile, n.soundFile.toString());
		// Because the phone id column is UNIQUE, a stored row for the same contact is deleted and
		// the new one is inserted, taking a new notify id.
		db().insertWithOnConflict(notifyTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteNotification(String pID) {
		db().delete(notifyTable, notifyPhoneID + " = ?", new String[] { pID });
	}

	//----------------------------------------------------------------------------
	// Access log and wipe
	//----------------------------------------------------------------------------

	public long insertLogEntry(String descr, Date logDate) {
		ContentValues values = new ContentValues();
		// logDate must be non-null; its milliseconds are stored.
		values.put(logTime, logDate.getTime());
		values.put(logDescr, descr);
		return db().insert(logTable, null, values);
	}

	/**
	 * The access log, newest first: each entry is {description, time in milliseconds}.
	 */
	public List<String[]> getLogEntries() {
		List<String[]> entries = new ArrayList<String[]>();
		// Only the description and the time are asked for, and the loop reads them as columns 0
		// and 1. Rows with equal times come newest id first.
		Cursor c = db().query(logTable, new String[] { logDescr, logTime }, null, null, null, null,
				logTime + " DESC, " + logID + " DESC");
		try {
			while (c.moveToNext()) {
				// The time goes out as decimal text, which SpaTextLogList turns back into a long.
				entries.add(new String[] { c.getString(0), "" + c.getLong(1) });
			}
		} finally {
			c.close();
		}
		return entries;
	}

	/**
	 * Deletes every hidden contact with its messages, call logs, drafts and notification options.
	 */
	public void wipeAll() {
		// Deletes messages first, then options, then contacts, each in its own statement. The
		// access log is left as it is.
		db().delete(txtTable, null, null);
		db().delete(notifyTable, null, null);
		db().delete(phoneTable, null, null);
	}
}
