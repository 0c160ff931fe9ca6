/*
 * Shows a list in two sections: the contacts already stored in the app's database, and up to 50
 * distinct recent numbers from the device call log, from which the user can add or block a number.
 * onCreate checks an auth flag in shared preferences and then starts a worker thread that reads
 * the call log. When the read finishes, work is posted back to the UI thread, which reads the
 * stored contacts, marks each call-log entry that is already stored or blocked, and builds the
 * sectioned adapter. Adding and editing happen in SpaTextSMSSetup, and the list is rebuilt on
 * return. A fold-out panel of checkboxes saves the flags for blocking unknown and private callers
 * into the same preferences.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class SpaContactLogManager extends ListActivity implements AbsListView.OnScrollListener {

	/**
	 * The system call-log provider; queryContacts reads only its number and cached-name columns.
	 */
	private static final Uri CONTENT_URI = Uri
			.parse("content://call_log/calls");

	private String TAG = "SpaContactManager";
	Context spaContext;
	SharedPreferences.Editor editor;
	SharedPreferences settings;
	/**
	 * Starts at the free-version limit; onCreate raises it only for a licensed, verified build.
	 * loadUI compares the stored-contact count against it.
	 */
	int maxContacts = SpaTextConsts.freeVersionContacts;
	/**
	 * Cap on call-log rows kept, and also the size of the temporary array in queryContacts, so the
	 * two must stay equal.
	 */
	int callLogsListLength = 50;
	boolean allowAddContact = true;
	/**
	 * blockOptionsDisplayed and blockOptionsFirst drive blockUnknown: the first open inflates the
	 * panel, and later clicks only toggle its visibility.
	 */
	boolean blockOptionsDisplayed = false;
	boolean blockOptionsFirst = true;
	RelativeLayout unknownBlockLayout;
	View unknownBlockOptions;
	String contactListSectionHeader = "Copy From Call Logs";
	String hiddenContactListSectionHeader = "Hidden Contacts";
	String addOrCopyContact = "Add or copy a contact";
	String otherCopyInfo = "Your existing contacts are never changed";
	/**
	 * Set only after the first background load has reached the UI. onResume checks it so it does
	 * not call loadUI while contactsList is still null.
	 */
	boolean initialLoadDone = false;

	List<SpaTextContact> existingContactsList;
	List<SpaTextContact> contactsList;
	ContentResolver cr;
	Button setupContactBtn;
	ArrayAdapter<SpaTextContact> contactsListAA;
	ArrayAdapter<SpaTextContact> existingContactsListAA;
	SpaSeparatedListAdapter contactsAA;
	private Runnable viewContacts;
	ProgressDialog waitDialog;
	private LayoutInflater mInflater;
	SpaTextDB spaDB;
	Bundle savedState;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contactlogmgr_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnVal = true;
		// Unhandled items return false so the framework can process them.
		switch (item.getItemId()) {
		case R.id.contactManagerHelp:
			helpDialog();
			break;
		case R.id.contactManagerAdd:
			// This request code is not CONTACTSETUP, so onActivityResult does not rebuild on
			// return; the rebuild in onResume still runs.
			Intent setupContactIntent = new Intent(spaContext,
					SpaContactManager.class);
			setupContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
			startActivityForResult(setupContactIntent,
					SpaTextConsts.CONTACTSELECT);
			break;
		case R.id.contactAdd:
			setupContact();
			break;
		default:
			returnVal = false;
		}
		return returnVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contactcalllogselect);
		savedState = savedInstanceState;
		// The editor is created once here, and every checkbox listener and checkAuth write through
		// it.
		settings = this.getSharedPreferences("AuthPrefFile",
				MODE_PRIVATE);
		editor = settings.edit();

		// checkAuth may store false first. The screen then stays open only if the key exists and
		// is true; if the key is missing, the activity finishes.
		checkAuth(this.getIntent());
		if ((settings.contains(SpaTextConsts.AUTH_STATUS))
				&& (settings.getBoolean(SpaTextConsts.AUTH_STATUS, true))) {
			spaContext = this;

			if (!SpaTextConsts.freeVersion && SpaTextConsts.licenseVerified) {
				maxContacts = SpaTextConsts.licensedVerContacts;
			}

			// The inflater is used later by the row adapters, the block panel and the help dialog,
			// so it must be set before loadUI runs.
			mInflater = (LayoutInflater) spaContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cr = getContentResolver();

			// The button is wired to blockUnknown, but it starts disabled and invisible, and its
			// header starts GONE.
			Button blockBtn = (Button) findViewById(R.id.callLogBlockUnknownBtn);
			blockBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					blockUnknown(v);
				}
			});
			blockBtn.setEnabled(false);
			blockBtn.setVisibility(View.INVISIBLE);

			TextView blockHeader = (TextView) findViewById(R.id.callLogBlockUnknownHeader);
			blockHeader.setEnabled(false);
			blockHeader.setVisibility(View.GONE);

			if (SpaTextConsts.debugLevel > 3) {
				Log.i(TAG, "onCreate: opening and closing database");
			}
			// One database object is cached on the application object. It is created here only if
			// no other screen has already stored one.
			if (((SpaTextApp) getApplicationContext()).getSpaTextDB() != null) {
				spaDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
			} else {
				spaDB = new SpaTextDB(this);
				((SpaTextApp) getApplicationContext()).setSpaTextDB(spaDB);
			}

			// The result is set to OK up front, so the caller gets OK however this screen is
			// closed.
			setResult(RESULT_OK);

			// The dialog stays up until returnContacts cancels it on the UI thread.
			waitDialog = ProgressDialog.show(spaContext, "Loading Call Logs",
					"Please wait...", true);
			viewContacts = new Runnable() {
				public void run() {
					queryContacts();
				}
			};
			// The call-log query runs off the UI thread. queryContacts hands its list back through
			// runOnUiThread.
			Thread thread = new Thread(null, viewContacts,
					"RetrievingContacts");
			thread.start();

			getListView().setFastScrollEnabled(true);
		} else {
			finish();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Unlike onCreate, a missing key reads as false here, so it finishes the activity.
		checkAuth(this.getIntent());
		if (!settings.getBoolean(SpaTextConsts.AUTH_STATUS, false)) {
			finish();
		}
	}

	/**
	 * Toggles the caller-blocking panel. The first call inflates it, copies the layout's
	 * background, and adds the header's height to its top padding so it sits below the header. It
	 * then wires four checkboxes. Later calls only hide or show the same view, so the checkbox
	 * states and listeners persist.
	 */
	public void blockUnknown(View v) {

		unknownBlockLayout = (RelativeLayout) findViewById(R.id.callLogPrivateBlockLayout);
		if (blockOptionsDisplayed) {
			unknownBlockOptions.setVisibility(View.GONE);
			blockOptionsDisplayed = false;
		} else if (blockOptionsFirst) {
			TextView blockHeader = (TextView) findViewById(R.id.callLogBlockUnknownHeader);
			unknownBlockOptions = mInflater.inflate(
					R.layout.unknownblock, null);
			unknownBlockOptions.setBackgroundDrawable(unknownBlockLayout
					.getBackground());
			unknownBlockOptions.setPadding(unknownBlockOptions.getPaddingLeft(),
					unknownBlockOptions.getPaddingTop()+blockHeader.getHeight(), 
					unknownBlockOptions.getPaddingRight(),
					unknownBlockOptions.getPaddingBottom());
			// The panel must be attached before the findViewById calls below, because the
			// checkboxes live in the inflated view and the activity only finds them once it is in
			// its hierarchy.
			unknownBlockLayout.addView(unknownBlockOptions);

			blockOptionsFirst = false;
			blockOptionsDisplayed = true;

			// unknown caller handling
			final CheckBox blockUknownNoVMChk = (CheckBox) findViewById(R.id.callLogUnknownCallBlockVMCheckBox);
			final CheckBox blockUnknownChk = (CheckBox) findViewById(R.id.callLogUnknownCallBlockCheckBox);
			blockUknownNoVMChk.setChecked(settings.getBoolean(
					SpaTextConsts.blockUnknownCallsNoVM, false));
			blockUknownNoVMChk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (blockUknownNoVMChk.isChecked()) {
						editor.putBoolean(SpaTextConsts.blockUnknownCalls, true);
						editor.putBoolean(SpaTextConsts.blockUnknownCallsNoVM,
								true);
						editor.commit();
						blockUnknownChk.setChecked(true);
					} else {
						editor.putBoolean(SpaTextConsts.blockUnknownCallsNoVM,
								false);
						editor.commit();
					}
				}

			});
			blockUnknownChk.setChecked(settings.getBoolean(
					SpaTextConsts.blockUnknownCalls, false));
			blockUnknownChk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (blockUnknownChk.isChecked()) {
						editor.putBoolean(SpaTextConsts.blockUnknownCalls, true);
						editor.commit();
					} else {
						editor.putBoolean(SpaTextConsts.blockUnknownCalls,
								false);
						editor.putBoolean(SpaTextConsts.blockUnknownCallsNoVM,
								false);
						editor.commit();
						blockUknownNoVMChk.setChecked(false);
					}
				}

			});

			// private caller handling
			final CheckBox blockPrivateNoVMChk = (CheckBox) findViewById(R.id.callLogPrivateCallBlockVMCheckBox);
			final CheckBox blockPrivateChk = (CheckBox) findViewById(R.id.callLogPrivateCallBlockCheckBox);
			blockPrivateNoVMChk.setChecked(settings.getBoolean(
					SpaTextConsts.blockPrivateCallsNoVM, false));
			blockPrivateNoVMChk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (blockPrivateNoVMChk.isChecked()) {
						editor.putBoolean(SpaTextConsts.blockPrivateCalls, true);
						editor.putBoolean(SpaTextConsts.blockPrivateCallsNoVM,
								true);
						editor.commit();
						blockPrivateChk.setChecked(true);
					} else {
						editor.putBoolean(SpaTextConsts.blockPrivateCallsNoVM,
								false);
						editor.commit();
					}
				}

			});
			blockPrivateChk.setChecked(settings.getBoolean(
					SpaTextConsts.blockPrivateCalls, false));
			blockPrivateChk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (blockPrivateChk.isChecked()) {
						editor.putBoolean(SpaTextConsts.blockPrivateCalls, true);
						editor.commit();
					} else {
						editor.putBoolean(SpaTextConsts.blockPrivateCalls,
								false);
						editor.putBoolean(SpaTextConsts.blockPrivateCallsNoVM,
								false);
						editor.commit();
						blockPrivateNoVMChk.setChecked(false);
					}
				}

			});

		} else {
			// Reopening reuses the panel built on the first call.
			unknownBlockOptions.setVisibility(View.VISIBLE);
			blockOptionsDisplayed = true;
		}

	}

	/**
	 * Only an explicit false extra changes anything: it stores false. A true or absent extra
	 * leaves the stored value as it is, so this method never sets the flag to true.
	 */
	public void checkAuth(Intent appIntent) {
		if (appIntent.hasExtra(SpaTextConsts.AUTH_STATUS)) {
			Boolean authPass = appIntent.getBooleanExtra(
					SpaTextConsts.AUTH_STATUS, false);
			if (!authPass) {
				editor.putBoolean(SpaTextConsts.AUTH_STATUS, false);
				editor.commit();
			}
		}
	}

	public void onScroll(AbsListView view, int firstVisible, int visibleCount,
			int totalCount) {
		// Grows the adapter limit when the view is within 10 rows of the end. Example:
		// firstVisible 30, visibleCount 12 and totalCount 50 gives 52 ≥ 50, so limitCount gains
		// 50. Each callback near the end adds again.
		boolean loadMore = firstVisible + visibleCount + 10 >= totalCount;
		if (loadMore) {
			contactsAA.limitCount += 50;
			contactsAA.notifyDataSetChanged();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Builds rows for the call-log section. Rows are recycled through convertView, so bindView
	 * sets every button, text, background and picture property on each bind, or a row would keep
	 * the look of the entry it showed before.
	 */
	private ArrayAdapter<SpaTextContact> getContactsArrayAdapter(
			Context context, final List<SpaTextContact> conList) {
		return new ArrayAdapter<SpaTextContact>(context,
				R.layout.contactselitem, conList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				if (convertView == null) {
					row = mInflater.inflate(R.layout.contactselitem, parent,
							false);
				} else {
					row = convertView;
				}
				bindView(position, row);
				return row;
			}

			private void bindView(int position, View row) {
				final SpaTextContact contact = conList.get(position);
				TextView contactInfo = (TextView) row
						.findViewById(R.id.contactSelInfo);
				TextView contactNum = (TextView) row
						.findViewById(R.id.contactSelNumTxt);
				Button contactAdd = (Button) row.findViewById(R.id.contactSelBtn);
				ImageView contactPic = (ImageView) row.findViewById(R.id.contactSelPic);

				contactAdd.setText("Add /\nBlock");
				contactAdd.setVisibility(Button.VISIBLE);

				// allowAddContact is read at bind time, so the value loadUI set applies to every
				// row as it is bound.
				if (allowAddContact) {
					contactAdd.setEnabled(true);
				} else {
					contactAdd.setEnabled(false);
				}

				// The listener is replaced on each bind, so the captured contact always matches
				// the row's current position.
				contactAdd.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								spaContext);
						builder.setMessage(
								"Add/block contact: " + contact.name.trim()
										+ " - "
										+ PhoneNumberUtils.formatNumber(contact.phoneID.trim())
										+ " ?")
								.setCancelable(false)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Passes the trimmed name and number. A CONTACTSETUP
												// result with RESULT_OK rebuilds the list in
												// onActivityResult.
												Intent editContactIntent = new Intent(
														spaContext,
														SpaTextSMSSetup.class);
												editContactIntent
														.putExtra(
																"pContact",
																contact.name.trim());
												editContactIntent.putExtra(
														"pID",
														contact.phoneID.trim());
												startActivityForResult(
														editContactIntent,
														SpaTextConsts.CONTACTSETUP);
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}

				});

				if (SpaTextConsts.debugLevel > 5) {
					Log.i(TAG, "getContactsArrayAdapter: adding contact:"
							+ contact.name + " Type: " + contact.type);
				}

				String tmpType = "";
				// A non-empty type becomes a prefix. For example, "Mobile" gives "Mobile: " before
				// the formatted number.
				if (contact.type.length() > 0) {
					tmpType = contact.type + ": ";
				}
				contactInfo.setText(contact.name);
				// The text goes through Html.fromHtml only when the extra "Blocked" line with
				// markup is appended.
				if (contact.isBlocked()) {
					contactNum
							.setText(Html
									.fromHtml(tmpType
											+ PhoneNumberUtils.formatNumber(contact.phoneID)
											+ "<br><b><i>Blocked</b></i>"));
				} else {
					contactNum.setText(tmpType
							+ PhoneNumberUtils.formatNumber(contact.phoneID));
				}

				// The exists and blocked flags were set by loadUI. Stored entries get a disabled
				// button, a dark background and an icon; the else branch resets all of these for
				// recycled rows.
				if (contact.exists) {
					if (contact.isBlocked()) {
						contactAdd.setText("Blocked");
					} else {
						contactAdd.setText("Hidden");
					}
					contactAdd.setEnabled(false);
					row.setBackgroundResource(R.color.instDarkGray);
					if (contact.isBlocked()) {
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.blockicon));
					} else {
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.icon1));
					}
					contactPic.setPadding(0, 0, 10, 0);
					contactPic.setVisibility(ImageView.VISIBLE);
				} else {
					row.setBackgroundResource(0);
					contactPic.setImageDrawable(null);
					contactPic.setPadding(0, 0, 0, 0);
					contactPic.setVisibility(ImageView.INVISIBLE);
				}
			}
		};
	}

	/**
	 * Builds rows for the stored-contacts section, using the same recycling and full rebind as the
	 * call-log adapter.
	 */
	private ArrayAdapter<SpaTextContact> getHiddenContactsArrayAdapter(
			Context context, final List<SpaTextContact> conList) {
		return new ArrayAdapter<SpaTextContact>(context,
				R.layout.contactselitem, conList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				if (convertView == null) {
					row = mInflater.inflate(R.layout.contactselitem, parent,
							false);
				} else {
					row = convertView;
				}
				if (SpaTextConsts.debugLevel > 5) {
					Log.i(TAG,
							"getHiddenContactsArrayAdapter: no contacts?");
				}
				bindView(position, row);
				return row;
			}

			private void bindView(int position, View row) {
				final SpaTextContact contact = conList.get(position);
				row.setBackgroundResource(R.color.instDarkGray);
				TextView contactInfo = (TextView) row
						.findViewById(R.id.contactSelInfo);
				TextView contactNum = (TextView) row
						.findViewById(R.id.contactSelNumTxt);
				Button contactAdd = (Button) row.findViewById(R.id.contactSelBtn);
				ImageView contactPic = (ImageView) row.findViewById(R.id.contactSelPic);

				// An empty phoneID marks the placeholder that loadUI adds when the database is
				// empty. That row gets no picture and no usable button.
				if (contact.phoneID.length() == 0) {
					contactPic.setImageDrawable(null);
					contactPic.setPadding(0, 0, 0, 0);
					contactPic.setVisibility(ImageView.INVISIBLE);
					contactAdd.setText("");
					contactAdd.setEnabled(false);
					contactAdd.setVisibility(Button.INVISIBLE);
				} else {
					// Uses a non-short-circuit OR, so both checks always run. The block icon shows
					// if either SMS or calls are blocked.
					if (contact.isBlocked() | contact.isCallBlocked()) {
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.blockicon));
					} else {
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.icon1));
					}
					contactPic.setPadding(0, 0, 10, 0);
					contactPic.setVisibility(ImageView.VISIBLE);

					contactAdd.setText("Edit/Remove");
					contactAdd.setEnabled(true);
					contactAdd.setVisibility(Button.VISIBLE);

					contactAdd.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									spaContext);
							builder.setMessage(
									"Edit/remove contact: " + contact.getNameOrPhoneId() + " ?")
									.setCancelable(false)
									.setPositiveButton(
											"Yes",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													Intent editContactIntent = new Intent(
															spaContext,
															SpaTextSMSSetup.class);
													// Only the number is passed for an edit; the name is
													// not sent, unlike the add flow.
													editContactIntent.putExtra(
															"pID",
															contact.phoneID);
													startActivityForResult(
															editContactIntent,
															SpaTextConsts.CONTACTSETUP);
												}
											})
									.setNegativeButton(
											"No",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();

						}

					});

				}

				if (SpaTextConsts.debugLevel > 5) {
					Log.i(TAG, "ArrayAdapter: adding contact:" + contact.name
							+ " Type: " + contact.type);
				}

				// Same type prefix as in the call-log rows. For the placeholder, the type holds
				// the info line, so it shows as "Your existing contacts are never changed: "
				// followed by the formatted empty number.
				String tmpType = "";
				if (contact.type.length() > 0) {
					tmpType = contact.type + ": ";
				}
				contactInfo.setText(contact.name);
				if (contact.isBlocked() | contact.isCallBlocked()) {
					// The description reads: call text, then " &amp;" only when both blocks apply,
					// then SMS text, then the bold ending. The ampersand is escaped because the
					// whole string goes through Html.fromHtml.
					String cDescr = "<i>";
					if (contact.isCallBlocked()) {
						cDescr += " "
								+ spaContext.getText(R.string.callLogBlockedContactsDescr);
					}
					if (contact.isCallBlocked() & contact.isBlocked()) {
						cDescr += " &amp;";
					}
					if (contact.isBlocked()) {
						cDescr += " "
								+ spaContext.getText(R.string.smsBlockedContactsDescr);
					}
					cDescr += " <b>"
							+ spaContext.getText(R.string.sysContactListBlockedEndDescr)
							+ "</b></i>";
					contactNum
							.setText(Html
									.fromHtml(tmpType
											+ PhoneNumberUtils.formatNumber(contact.phoneID)
											+ "<br>" + cDescr));
				} else {
					contactNum.setText(tmpType
							+ PhoneNumberUtils.formatNumber(contact.phoneID));
				}

			}
		};
	}

	/**
	 * Opens the setup screen with no extras, for a contact entered by hand.
	 */
	public void setupContact() {
		Intent spaSMSSetupIntent = new Intent(this, SpaTextSMSSetup.class);
		startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
	}

	/**
	 * Called on every loadUI, so the label and listener follow the latest limit. Example: with
	 * maxContacts 5 and 5 stored, the label reads the max-add text plus " (5)", and a tap only
	 * shows a toast.
	 */
	private void setupAddContactBtn() {
		setupContactBtn = (Button) findViewById(R.id.callLogAddContactBtn);
		if (!allowAddContact) {
			setupContactBtn.setText(getString(R.string.smsContactSelMaxAddBtn)
					+ " (" + maxContacts + ")");
		} else {
			setupContactBtn.setText(getString(R.string.smsContactSelAddBtn));
		}
		setupContactBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (SpaTextConsts.debugLevel > 5) {
					Log.i(TAG, "setupContactBtn.setOnClickListener");
				}
				if (allowAddContact) {
					Intent setupContactIntent = new Intent(spaContext,
							SpaTextSMSSetup.class);
					startActivityForResult(setupContactIntent,
							SpaTextConsts.CONTACTSETUP);
				} else {
					Toast toast = Toast.makeText(spaContext,
							"No more contacts can be added.", Toast.LENGTH_LONG);
					toast.show();
				}
			}

		});
	}

	/**
	 * Just closes the screen. Its View parameter matches the click-handler signature.
	 */
	public void setupBackBtn(View v) {
		if (SpaTextConsts.debugLevel > 5) {
			Log.i(TAG, "setupBackBtn.setOnClickListener");
		}
		finish();
	}

	/**
	 * Runs on the worker thread. It reads the call log newest first and keeps up to
	 * callLogsListLength numbers with separators stripped. A null cached name becomes "", and
	 * exists starts false. It then drops later rows whose number PhoneNumberUtils.compare matches
	 * an earlier one, so the most recent call per number wins and the list can end up shorter than
	 * 50. Finally it posts returnContacts.
	 */
	private void queryContacts() {

		try {
			SpaTextContact[] tmpLogList = new SpaTextContact[callLogsListLength];

			String pID;
			int count = 0;
			int countAdded = 0;
			String[] projection = new String[] { android.provider.CallLog.Calls.NUMBER, // 0
			android.provider.CallLog.Calls.CACHED_NAME, // 1
			};

			SpaTextContact tmpContact = null;

			Cursor c = spaContext.getContentResolver().query(CONTENT_URI,
					projection, null, null, "date DESC");

			if (SpaTextConsts.debugLevel > 8) {
				Log.i(TAG, "Cursor Count" + c.getCount());
			}
			c.moveToFirst();
			// Rows whose stripped number is null are skipped and do not count toward the cap, so
			// countAdded stays within the array's bounds.
			while ((!c.isAfterLast()) & (countAdded < callLogsListLength)) {
				pID = PhoneNumberUtils.stripSeparators(c.getString(0));
				if (pID != null) {
					tmpContact = new SpaTextContact(pID);
					tmpContact.name = c.getString(1);
					if (tmpContact.name == null) {
						tmpContact.name = "";
					}

					tmpContact.exists = false;

					if (SpaTextConsts.debugLevel > 8) {
						Log.i(TAG, "queryContacts: found call log, pID:" + pID);

					}
					tmpLogList[countAdded++] = tmpContact;
				}
				count++;
				c.moveToNext();
			}
			c.close();

			// Only the filled part of the array is copied, so the list holds no null slots.
			contactsList = new ArrayList<SpaTextContact>();
			for (int i = 0; i < countAdded; i++) {
				contactsList.add(tmpLogList[i]);
			}

		} catch (Exception e) {
			e.getMessage();
			// A call log that can't be read lists no calls.
			contactsList = new ArrayList<SpaTextContact>();
		}

		// Quadratic de-duplication. Each entry is checked against those already kept, and found is
		// reset after each entry. Example: numbers A, B, A give A, B.
		List<SpaTextContact> tmpContactsList = new ArrayList<SpaTextContact>();
		boolean found = false;
		for (SpaTextContact tmpContact : contactsList) {
			for (SpaTextContact tmpContact2 : tmpContactsList) {
				if ( (tmpContact != null) && (tmpContact.phoneID != null) ) {
					if (SpaTextConsts.debugLevel > 9) {
						Log.i(TAG, "queryContacts: contactList unique:" + tmpContact.name);
					}
					if (PhoneNumberUtils.compare(tmpContact.phoneID, tmpContact2.phoneID)) {
						found = true;
					}
				}
			}
			if (!found) {
				tmpContactsList.add(tmpContact);
			}
			found = false;
		}
		contactsList = tmpContactsList;
		
		// Only at debug level above 5, this delays the hand-off to the UI by one second.
		if (SpaTextConsts.debugLevel > 5) {
			Log.i(TAG, "queryContacts: thread sleep");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.i(TAG, "queryContacts: threw error on sleep");
				e.printStackTrace();
			}
		}
		// The adapters and dialog must be touched on the UI thread, so the result goes back
		// through runOnUiThread.
		runOnUiThread(returnContacts);

	}

	/**
	 * loadUI runs before the dialog is cancelled, and the flag is set last, so onResume rebuilds
	 * only once data exists.
	 */
	private Runnable returnContacts = new Runnable() {
		public void run() {
			loadUI();
			waitDialog.cancel();
			initialLoadDone = true;
		}

	};

	/**
	 * Rebuilds the whole list. It reads every stored contact, sets allowAddContact, marks each
	 * call-log entry as stored or not along with its SMS block flag, and installs a new sectioned
	 * adapter with the stored contacts first. onActivityResult, onResume and returnContacts all
	 * call it.
	 */
	private void loadUI() {
		SpaTextDBConn tmpConn = spaDB.open(false);
		existingContactsList = spaDB.allContacts();
		spaDB.close(tmpConn);

		// Compared before the placeholder is added, so an empty database counts as zero. Example:
		// maxContacts 5 with 5 stored gives false.
		if (existingContactsList.size() >= maxContacts) {
			allowAddContact = false;
		} else {
			allowAddContact = true;
		}

		if (SpaTextConsts.debugLevel > 5) {
			Log.i(TAG,
					"loadUI: existingContactsList.length:"
							+ existingContactsList.size());
		}
		if (existingContactsList.size() == 0) {
			// The placeholder has an empty number, which the stored-contacts adapter uses to hide
			// its picture and button.
			SpaTextContact tmpContact = new SpaTextContact("");
			tmpContact.name = addOrCopyContact;
			tmpContact.type = otherCopyInfo;
			existingContactsList.add(tmpContact);
			// With nothing stored, no call-log entry exists or is blocked.
			for (int i = 0; i < contactsList.size(); i++) {
				contactsList.get(i).exists = false;
				contactsList.get(i).setBlocked(false);
			}
		} else {
			// Each call-log entry is compared with every stored contact. A match sets exists and
			// copies the SMS block flag; if several match, the last match's flag stays. found is
			// reset after each entry.
			boolean found = false;
			for (int i = 0; i < contactsList.size(); i++) {
				for (SpaTextContact tmpExistingContact : existingContactsList) {
					if (PhoneNumberUtils.compare(tmpExistingContact.phoneID, contactsList.get(i).phoneID)) {
						contactsList.get(i).exists = true;
						contactsList.get(i).setBlocked(tmpExistingContact.isBlocked());
						found = true;
					}
				}
				if (!found) {
					contactsList.get(i).exists = false;
					contactsList.get(i).setBlocked(false);
				} else {
					found = false;
				}
			}
		}

		if (SpaTextConsts.debugLevel > 5) {
			Log.i(TAG, "loadUI: contactList adding:"
					+ contactsList.size() + " contacts");
		}

		// A new adapter replaces the old one on each call, so any limitCount grown by scrolling is
		// not carried over.
		contactsAA = new SpaSeparatedListAdapter(this, new SpaTheme(spaContext));
		existingContactsListAA = getHiddenContactsArrayAdapter(spaContext,
				existingContactsList);
		contactsAA.addSection(hiddenContactListSectionHeader,
				existingContactsListAA);
		contactsListAA = getContactsArrayAdapter(spaContext, contactsList);
		contactsAA.addSection(contactListSectionHeader, contactsListAA);

		setListAdapter(contactsAA);

		setupAddContactBtn();

		// The scroll listener is attached only after contactsAA exists, since onScroll uses it.
		getListView().setOnScrollListener(this);
	}

	/**
	 * Rebuilds everything, including a fresh database read; the call log is not re-queried.
	 */
	private void updateUI() {
		loadUI();
	}

	public void helpDialog() {
		// The dialog is opened from the options menu, so the menu is closed first.
		closeOptionsMenu();

		View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
		helpText.setText(Html.fromHtml(getText(R.string.contactManagerLogHelp)
				.toString()));

		AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(R.string.contactManagerLogHelpHeader)
				.setView(helpTextView)
				.setNeutralButton(getString(R.string.helpDoneBtnTxt),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create();

		ad.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a successful CONTACTSETUP result rebuilds here. Because onResume also rebuilds once
		// loading is done, such a return runs loadUI twice.
		if (requestCode == SpaTextConsts.CONTACTSETUP) {
			if (resultCode == RESULT_OK) {
				updateUI();
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (SpaTextConsts.debugLevel > 2) {
			Log.i(TAG, "onConfigurationChanged: screen orientation changed");
		}
		// Call this last
		super.onPause();
	}
	
	/**
	 * The first resume comes right after onCreate, while the worker thread may still be loading.
	 * The flag defers rebuilds until that load has reached the UI, and every later resume then
	 * refreshes the list.
	 */
	public void onResume() {
		super.onResume();
		if (initialLoadDone) {
			updateUI();
		}
	}
}
