package com.garsaza.SecondPhoneTextFbl;

import android.database.sqlite.SQLiteDatabase;

/**
 * One use of the database, handed out by SpaTextDB.open and given back to SpaTextDB.close.
 */
public class SpaTextDBConn {
	final SQLiteDatabase db;
	final boolean writable;

	SpaTextDBConn(SQLiteDatabase db, boolean writable) {
		this.db = db;
		this.writable = writable;
	}
}
