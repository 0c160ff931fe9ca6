package com.garsaza.SecondPhoneTextFbl;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.util.ArrayList;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The parts of the phone the code reaches: the sandbox keeps the stand-in ITelephony from stubs/
 * (not the platform's), so TelephonyManager can hand the code a recording one; the phone's
 * contacts and call-log providers are an in-memory table per authority.
 */
public class PhoneTestRunner extends RobolectricTestRunner {
	public PhoneTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
	}

	/** TelephonyManager whose telephony service records what the code asks of it. */
	@Implements(TelephonyManager.class)
	public static class ShadowPhone extends ShadowTelephonyManager {
		static final List<String> asked = new ArrayList<String>();

		static ITelephony service = new ITelephony() {
			public boolean endCall() {
				asked.add("endCall");
				return true;
			}

			public void answerRingingCall() {
				asked.add("answerRingingCall");
			}

			public void silenceRinger() {
				asked.add("silenceRinger");
			}
		};

		@Implementation
		protected static ITelephony getITelephony() {
			return service;
		}
	}

	/**
	 * The phone's call log (table calls) or contacts (table phones: ContactsContract's data
	 * columns), picked by the URI's last segment.
	 */
	public static class PhoneProvider extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER)");
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id TEXT, display_name TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(uri.getLastPathSegment(), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(uri.getLastPathSegment(), values, selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
