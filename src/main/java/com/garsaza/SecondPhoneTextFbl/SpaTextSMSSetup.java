/*
 * Edits one hidden contact: its number, its name, how its calls and messages are handled, its
 * notification switches and its SPA id mark. onCreate stops when a failed authorization status is
 * stored; otherwise it loads the contact from the shared SpaTextDB and fills the views. Checking a
 * call or message option opens a dialog whose Yes writes the sub-options into the contact and
 * whose No unchecks the box. The choices stay only in the contact object until Save or Delete
 * writes them between open and close. After either, the call log monitor service is reset and the
 * screen finishes with RESULT_OK.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Adds, edits and deletes a hidden contact with its options. A "pID" extra of a stored contact
 * edits it; a "pID" that is not stored starts a new contact with that number and the "pContact"
 * name; no extras start a blank new contact.
 */
public class SpaTextSMSSetup extends Activity {
	String TAG = "SpaTextSMSSetup";
	Context spaContext;
	SpaTextDB spaDB;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	GoogleAnalyticsTracker googTrack;
	private LayoutInflater mInflater;

	SpaTextContact contact;
	/**
	 * True only when the contact loaded for the pID extra is stored. It picks update over insert
	 * and enables deleting.
	 */
	boolean editMode = false;
	/**
	 * The number of contacts allowed when inserting a new one; onCreate raises it for a verified
	 * licensed build.
	 */
	int maxContacts = SpaTextConsts.freeVersionContacts;

	EditText phoneIDTxt;
	EditText nameTxt;
	TextView callBlockDescr;
	TextView forbiddenDescr;
	TextView callLogDescr;
	CheckBox callBlockChk;
	CheckBox forbiddenChk;
	CheckBox callLogHideChk;
	CheckBox blockedChk;
	CheckBox statusbarChk;
	CheckBox soundChk;
	CheckBox vibrateChk;
	CheckBox lightChk;
	CheckBox spaIDChk;
	Button addContactBtn;
	Button delContactBtn;
	Button backBtn;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.smssetup_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.smsSetupHelp:
			helpDialog();
			return true;
		case R.id.smsSetupBack:
			finish();
			return true;
		default:
			break;
		}
		return false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactsetup);
		spaContext = this;
		// AUTH_STATUS and the instructions flag are read from and written to this preferences
		// file.
		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
		editor = settings.edit();

		googTrack = GoogleAnalyticsTracker.getInstance();
		googTrack.start(getString(R.string.googleAnalyticsID), 30, this);
		// Records a view of this screen under its TAG.
		googTrack.trackPageView(TAG);

		// always check and set the authorization based on the passed in intent
		checkAuth(getIntent());
		// Only a stored failed status closes the screen: the contact list starts it without the
		// extra.
		if (settings.getBoolean(SpaTextConsts.AUTH_STATUS, true)) {
			// The free limit applies unless this is the non-free build and its license has been
			// verified.
			if (!SpaTextConsts.freeVersion && SpaTextConsts.licenseVerified) {
				maxContacts = SpaTextConsts.licensedVerContacts;
			}

			mInflater = (LayoutInflater) spaContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (((SpaTextApp) getApplicationContext()).getSpaTextDB() != null) {
				spaDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
			} else {
				spaDB = new SpaTextDB(this);
				((SpaTextApp) getApplicationContext()).setSpaTextDB(spaDB);
			}

			phoneIDTxt = (EditText) findViewById(R.id.setupPhoneIDEditTxt);
			nameTxt = (EditText) findViewById(R.id.setupNameEditTxt);
			callBlockDescr = (TextView) findViewById(R.id.setupContactCallBlockDescr);
			forbiddenDescr = (TextView) findViewById(R.id.setupContactForbiddenDescr);
			callLogDescr = (TextView) findViewById(R.id.setupContactCallLogDescr);
			callBlockChk = (CheckBox) findViewById(R.id.setupContactCallBlockCheckBox);
			forbiddenChk = (CheckBox) findViewById(R.id.setupForbiddenCheckBox);
			callLogHideChk = (CheckBox) findViewById(R.id.setupCallLogHideCheckBox);
			blockedChk = (CheckBox) findViewById(R.id.setupBlockedCheckBox);
			statusbarChk = (CheckBox) findViewById(R.id.setupStatusbarCheckBox);
			soundChk = (CheckBox) findViewById(R.id.setupSoundCheckBox);
			vibrateChk = (CheckBox) findViewById(R.id.setupVibrateCheckBox);
			lightChk = (CheckBox) findViewById(R.id.setupLightCheckBox);
			spaIDChk = (CheckBox) findViewById(R.id.setupSPAIDCheckBox);
			addContactBtn = (Button) findViewById(R.id.setupAddContactBtn);
			delContactBtn = (Button) findViewById(R.id.setupDelContactBtn);
			backBtn = (Button) findViewById(R.id.setupContactBackBtn);

			// Must come after the views are found, since it fills them.
			loadContact(getIntent().getStringExtra("pID"), getIntent().getStringExtra("pContact"));
			// The sub-options asked in the dialogs live only in the contact, so they are kept
			// over a restart of the screen; the views keep their own state.
			if (savedInstanceState != null && savedInstanceState.containsKey("secCd")) {
				// Restored after loadContact, which would otherwise replace it with the value of
				// the stored or new contact.
				contact.secCd = savedInstanceState.getInt("secCd");
			}
			// Run before the listeners are set, so the descriptions match the contact from the
			// start.
			updateDescr();
			setupListeners();
			instructionsDialog();
		} else {
			finish();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// always check and set the authorization based on the passed in intent
		checkAuth(getIntent());
		// The intent is read again on return, and a failed status stored meanwhile closes this
		// screen.
		if (!settings.getBoolean(SpaTextConsts.AUTH_STATUS, true)) {
			finish();
		}
	}

	public void checkAuth(Intent appIntent) {
		// if the intent was passed in then update our shared prefs
		if (appIntent.hasExtra(SpaTextConsts.AUTH_STATUS)) {
			// Read only when the extra is present. A passing status is never written, so once
			// false is stored it stays false for every screen reading the file.
			Boolean authPass = appIntent.getBooleanExtra(SpaTextConsts.AUTH_STATUS, false);
			// Store a failed auth status in the shared preferences file - for easy access throughout
			if (!authPass) {
				editor.putBoolean(SpaTextConsts.AUTH_STATUS, false);
				editor.commit();
			}
		}
	}

	/**
	 * Reads the contact to edit, or starts a new one, and fills the fields.
	 */
	private void loadContact(String pID, String pName) {
		// A null or empty pID skips the lookup and leaves editMode false.
		if (pID != null && pID.length() > 0) {
			SpaTextDBConn tmpConn = spaDB.open(false);
			contact = spaDB.getContact(pID);
			spaDB.close(tmpConn);
			// An unknown number comes back with exists false, which makes this a new contact.
			editMode = contact.exists;
		}
		if (!editMode) {
			// a new contact with the default notification options
			contact = new SpaTextContact(pID == null ? "" : pID);
			if (pName != null) {
				contact.name = pName;
			}
		}
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "loadContact: " + contact.phoneID + " edit: " + editMode + " secCd: " + contact.secCd);

		phoneIDTxt.setText(contact.phoneID);
		nameTxt.setText(contact.name);
		if (editMode) {
			// the number of a stored contact is its key: it is not changed here
			phoneIDTxt.setEnabled(false);
			addContactBtn.setText(getString(R.string.smsSetupSaveChanges));
			delContactBtn.setEnabled(true);
		} else {
			addContactBtn.setText(getString(R.string.smsSetupSave));
			delContactBtn.setEnabled(false);
		}

		// Each box shows a contact setting or a notification switch. They are set before any
		// listener exists.
		callBlockChk.setChecked(contact.isCallBlocked());
		forbiddenChk.setChecked(contact.isForbidden());
		callLogHideChk.setChecked(contact.isCallHidden());
		blockedChk.setChecked(contact.isBlocked());
		statusbarChk.setChecked(contact.notifyOptions.statusbar);
		soundChk.setChecked(contact.notifyOptions.sound);
		vibrateChk.setChecked(contact.notifyOptions.vibrate);
		lightChk.setChecked(contact.notifyOptions.light);
		spaIDChk.setChecked(contact.isSpaId());
	}

	/**
	 * Click listeners run only for the user's taps, not for the setChecked calls above.
	 */
	private void setupListeners() {
		callBlockChk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checking opens the dialog while the box stays checked; the dialog's No unchecks
				// it. Unchecking clears the sub-options too, so the next dialog starts with them
				// off.
				if (callBlockChk.isChecked()) {
					callBlockDialog();
				} else {
					contact.setCallBlock(false);
					contact.setKeepBlockedCallLogs(false);
					contact.setCallBlockedNoVoicemail(false);
					updateDescr();
				}
			}
		});
		forbiddenChk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (forbiddenChk.isChecked()) {
					forbiddenDialog();
				} else {
					// Clearing forbidden also clears fake, since the dialog sets the two together.
					contact.setForbidden(false);
					contact.setFake(false);
					updateDescr();
				}
			}
		});
		callLogHideChk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (callLogHideChk.isChecked()) {
					callLogDialog();
				} else {
					// Clears hiding, keeping logs and deleting from the phone's log together: the
					// three settings that callLogDialog sets.
					contact.setCallHide(false);
					contact.setKeepCallLogs(false);
					contact.setCallLogDelete(false);
					updateDescr();
				}
			}
		});
		blockedChk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (blockedChk.isChecked()) {
					blockDialog();
				} else {
					// also clears saving of blocked messages
					contact.setBlocked(false);
				}
			}
		});
		spaIDChk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Takes effect in the contact at once; saveContact reads the box again anyway.
				contact.setSpaId(spaIDChk.isChecked());
				if (spaIDChk.isChecked()) {
					googTrack.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_Click, SpaTextConsts.gatContactSPA, 1);
				}
			}
		});
		addContactBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "addContactBtn.setOnClickListener");
				// The number, duplicate and limit checks all happen in saveContact.
				saveContact();
			}
		});
		delContactBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "delContactBtn.setOnClickListener");
				// Deletion asks for confirmation first.
				deleteContact();
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves without saving; changes made in the dialogs stay only in the contact
				// object.
				finish();
			}
		});
	}

	/**
	 * The row descriptions follow the options chosen in the dialogs.
	 */
	private void updateDescr() {
		// The default text stays unless calls are blocked. Both sub-options give the combined
		// text, one gives its own text, and neither keeps the default.
		int callBlockTxt = R.string.sysContactSetupCallBlockDescr;
		if (contact.isCallBlocked()) {
			if (contact.isKeepBlockedCallLogs() && contact.isCallBlockedNoVoicemail()) {
				callBlockTxt = R.string.sysContactSetupCallBlockLogNoVMDescr;
			} else if (contact.isKeepBlockedCallLogs()) {
				callBlockTxt = R.string.sysContactSetupCallBlockLogDescr;
			} else if (contact.isCallBlockedNoVoicemail()) {
				callBlockTxt = R.string.sysContactSetupCallBlockNoVMDescr;
			}
		}
		callBlockDescr.setText(getString(callBlockTxt));

		// The fake text is shown only when forbidden and fake are both set.
		if (contact.isForbidden() && contact.isFake()) {
			forbiddenDescr.setText(getString(R.string.sysContactSetupFakeDescr));
		} else {
			forbiddenDescr.setText(getString(R.string.sysContactSetupForbiddenDescr));
		}

		if (contact.isCallHidden() && contact.isKeepCallLogs()) {
			callLogDescr.setText(getString(R.string.sysContactSetupCallLogKeepDescr));
		} else {
			callLogDescr.setText(getString(R.string.sysContactSetupCallLogDescr));
		}
	}

	/**
	 * Asks whether blocked calls are logged and whether they are ended before voicemail.
	 */
	public void callBlockDialog() {
		View helpTextView = mInflater.inflate(R.layout.helpview_2chk, null);
		TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
		final CheckBox keepLogsChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
		final CheckBox noVMChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck2);
		infoText.setText(Html.fromHtml(getString(R.string.contactCallBlockHelp)));
		keepLogsChk.setText(getString(R.string.contactCallBlockSaveTxt));
		// The boxes start from the contact's current sub-options, so reopening the dialog shows
		// the last choice.
		keepLogsChk.setChecked(contact.isKeepBlockedCallLogs());
		noVMChk.setText(getString(R.string.contactCallBlockNoVMTxt));
		noVMChk.setChecked(contact.isCallBlockedNoVoicemail());
		// Not cancelable, so only Yes or No closes it, and the main box always ends up matching
		// the contact's call-block setting.
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.contactCallBlockHelpHeader))
			.setView(helpTextView)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.contactCallBlockYesBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The sub-options are written only on Yes.
					contact.setCallBlock(true);
					contact.setKeepBlockedCallLogs(keepLogsChk.isChecked());
					contact.setCallBlockedNoVoicemail(noVMChk.isChecked());
					googTrack.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_Click, SpaTextConsts.gatContactCallBlocked, 1);
					updateDescr();
					dialog.cancel();
					// The permission notice comes after this dialog closes, and only when ending
					// calls before voicemail was chosen.
					if (noVMChk.isChecked()) {
						modifyPhoneStateDialog();
					}
				}
			})
			.setNegativeButton(getString(R.string.contactCallBlockNoBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					callBlockChk.setChecked(false);
					dialog.cancel();
				}
			})
			.create();
		ad.show();
	}

	/**
	 * Without the permission to end calls, the call listener ends them by switching airplane mode
	 * on for a moment; the user is told so.
	 */
	public void modifyPhoneStateDialog() {
		// Checked each time; when the permission is granted nothing is shown.
		if (checkCallingOrSelfPermission("android.permission.MODIFY_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
			googTrack.trackEvent(SpaTextConsts.gat_Message, SpaTextConsts.gat_Info, SpaTextConsts.gatContactGingerbread, 1);
			AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(getString(R.string.sysContactSetupModifyPhoneStatePermTitle))
				.setMessage(getString(R.string.sysContactSetupModifyPhoneStatePermDescr))
				.setPositiveButton(getString(R.string.sysContactSetupModifyPhoneStatePermYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create();
			ad.show();
		}
	}

	/**
	 * Asks whether the hidden calls are kept in the contact's conversation. Hidden calls are
	 * always taken out of the phone's own call log.
	 */
	public void callLogDialog() {
		View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
		TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
		final CheckBox keepLogsChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
		infoText.setText(Html.fromHtml(getString(R.string.contactCallLogHelp)));
		keepLogsChk.setText(getString(R.string.contactCallLogSaveTxt));
		keepLogsChk.setChecked(contact.isKeepCallLogs());
		// Not cancelable, for the same reason as in callBlockDialog.
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.contactCallLogHelpHeader))
			.setView(helpTextView)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.contactCallLogYesBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					contact.setCallHide(true);
					contact.setKeepCallLogs(keepLogsChk.isChecked());
					// Deletion from the phone's own call log is set on every Yes; only keeping the
					// logs is the user's choice.
					contact.setCallLogDelete(true);
					googTrack.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_Click, SpaTextConsts.gatContactHideLogs, 1);
					updateDescr();
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.contactCallLogNoBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					callLogHideChk.setChecked(false);
					dialog.cancel();
				}
			})
			.create();
		ad.show();
	}

	/**
	 * Asks whether blocked messages are saved in the contact's conversation.
	 */
	public void blockDialog() {
		View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
		TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
		final CheckBox saveMsgsChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
		infoText.setText(Html.fromHtml(getString(R.string.contactBlockHelp)));
		saveMsgsChk.setText(getString(R.string.contactBlockSaveTxt));
		saveMsgsChk.setChecked(contact.saveBlockedMsgs());
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.contactBlockHelpHeader))
			.setView(helpTextView)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.contactBlockYesBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Written only on Yes; No leaves the contact as it was and unchecks the box.
					contact.setBlocked(true);
					contact.setSaveBlockedMsgs(saveMsgsChk.isChecked());
					googTrack.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_Click, SpaTextConsts.gatContactTextBlocked, 1);
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.contactBlockNoBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					blockedChk.setChecked(false);
					dialog.cancel();
				}
			})
			.create();
		ad.show();
	}

	/**
	 * Asks whether a forbidden contact also gets fake messages.
	 */
	public void forbiddenDialog() {
		View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
		TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
		final CheckBox fakeChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);
		infoText.setText(Html.fromHtml(getString(R.string.contactForbiddenHelp)));
		fakeChk.setText(getString(R.string.contactFakeSaveTxt));
		fakeChk.setChecked(contact.isFake());
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.contactForbiddenHelpHeader))
			.setView(helpTextView)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.contactForbiddenYesBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Forbidden and fake are set together, and only on Yes.
					contact.setForbidden(true);
					contact.setFake(fakeChk.isChecked());
					googTrack.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_Click, SpaTextConsts.gatContactForbidden, 1);
					updateDescr();
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.contactForbiddenNoBtn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					forbiddenChk.setChecked(false);
					dialog.cancel();
				}
			})
			.create();
		ad.show();
	}

	/**
	 * Saves the contact: a new one is added unless its number is stored already or the contact
	 * limit is reached; an edited one is updated.
	 */
	public void saveContact() {
		// A number made only of spaces is empty after trim and stops the save with a message.
		String number = phoneIDTxt.getText().toString().trim();
		if (number.length() == 0) {
			Toast.makeText(spaContext, getString(R.string.sysContactSetupPhoneNumRequiredMsg), Toast.LENGTH_LONG).show();
			return;
		}

		// The name and switches are taken from the views here, so they reach the contact only on
		// save.
		contact.name = nameTxt.getText().toString().trim();
		contact.setSpaId(spaIDChk.isChecked());
		contact.notifyOptions.statusbar = statusbarChk.isChecked();
		contact.notifyOptions.sound = soundChk.isChecked();
		contact.notifyOptions.vibrate = vibrateChk.isChecked();
		contact.notifyOptions.light = lightChk.isChecked();

		// An edited contact keeps its stored phoneID, since the number field is disabled in edit
		// mode.
		if (editMode) {
			storeContact(false);
			return;
		}

		// Set on both the contact and its options, so the contact row and the options row share
		// the key.
		contact.phoneID = number;
		contact.notifyOptions.phoneID = number;
		SpaTextDBConn tmpConn = spaDB.open(false);
		// A read-only use: the matching stored number, if any, and the number of stored contacts.
		String storedID = spaDB.comparePhoneID(number);
		int usedContacts = spaDB.allContacts().size();
		spaDB.close(tmpConn);

		// A matching number is handled before the limit, so an existing contact can still be
		// updated at the limit. Example: with usedContacts equal to maxContacts, a new number is
		// refused, while a matching one reaches the dialog.
		if (storedID.length() > 0) {
			contactExistsDialog(storedID);
		} else if (usedContacts >= maxContacts) {
			if (SpaTextConsts.debugLevel > 5) Log.i(TAG, "saveContact: contact limit reached: " + maxContacts);
			Toast.makeText(spaContext, getString(R.string.sysContactSetupMaxContactsReachedMsg), Toast.LENGTH_LONG).show();
		} else {
			storeContact(true);
		}
	}

	/**
	 * The number of a new contact matches a stored one: update the stored contact or go back.
	 */
	public void contactExistsDialog(final String storedID) {
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.sysContactSetupContactExistsTitle))
			.setMessage(getString(R.string.sysContactSetupContactExistsUpdate))
			.setPositiveButton(getString(R.string.sysContactSetupContactExistsUpdateYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The stored form replaces the typed one so the update matches the stored
					// rows. The stored contact's fields and options are overwritten with this
					// screen's.
					contact.phoneID = storedID;
					contact.notifyOptions.phoneID = storedID;
					dialog.cancel();
					storeContact(false);
				}
			})
			.setNegativeButton(getString(R.string.sysCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.create();
		ad.show();
	}

	private void storeContact(boolean newContact) {
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "storeContact: " + contact.phoneID + " new: " + newContact + " secCd: " + contact.secCd);
		// A writable use around the writes, closed before the toast and the monitor reset.
		SpaTextDBConn tmpConn = spaDB.open(true);
		if (newContact) {
			// also stores the notification options and puts the contact last in the order
			spaDB.insertContact(contact);
		} else {
			spaDB.updateContact(contact);
			// Replaces the options row, or adds one when none was stored.
			spaDB.saveNotification(contact.notifyOptions);
		}
		spaDB.close(tmpConn);

		if (newContact) {
			Toast.makeText(spaContext, getString(R.string.sysContactSetupContactExistsSaveConfirmMsg), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(spaContext, getString(R.string.sysContactSetupContactExistsUpdateConfirmMsg), Toast.LENGTH_SHORT).show();
		}
		// Done after the writes are complete and the use is closed.
		resetMonitors();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Deletes the edited contact with its messages and notification options, after a confirmation.
	 */
	public void deleteContact() {
		// Captured as final for the confirmation handler.
		final String pID = contact.phoneID;
		boolean stored = false;
		if (editMode) {
			SpaTextDBConn tmpConn = spaDB.open(false);
			// Checked again against the database; a new contact, or one already deleted, gets a
			// message instead.
			stored = spaDB.getContact(pID).exists;
			spaDB.close(tmpConn);
		}
		if (!stored) {
			Toast.makeText(spaContext, getString(R.string.sysContactSetupNoContactDelMsg), Toast.LENGTH_LONG).show();
			return;
		}

		final String cntctName = contact.getNameOrPhoneId();
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.sysContactSetupRemoveContactTitle))
			.setMessage(getString(R.string.sysContactSetupRemoveContactDescr))
			.setPositiveButton(getString(R.string.sysContactSetupRemoveContactYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SpaTextDBConn tmpConn = spaDB.open(true);
					// Messages go first, locked ones included, then the options, then the contact
					// row, all within one writable use.
					spaDB.deleteTxtThread(pID, true);
					spaDB.deleteNotification(pID);
					spaDB.deletePhoneID(pID);
					spaDB.close(tmpConn);
					Toast.makeText(spaContext, getString(R.string.smsSetupDelContactMsgStart) + " " + cntctName + " " + getString(R.string.smsSetupDelContactMsgEnd), Toast.LENGTH_LONG).show();
					dialog.cancel();
					resetMonitors();
					setResult(RESULT_OK);
					finish();
				}
			})
			.setNegativeButton(getString(R.string.sysCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.create();
		ad.show();
	}

	/**
	 * The call listeners are registered again so they follow the changed contacts.
	 */
	private void resetMonitors() {
		if (SpaTextConsts.debugLevel > 8) Log.i(TAG, "resetMonitors: resetting monitors");
		Intent logMonitorStart = new Intent(spaContext, CallLogMonitor.class);
		// Only the reset_all key is set; its value is empty.
		logMonitorStart.putExtra("reset_all", "");
		startService(logMonitorStart);
	}

	/**
	 * Shown once, the first time the screen opens.
	 */
	public void instructionsDialog() {
		// The flag is committed before the dialog is shown, so the dialog appears once even if the
		// screen closes right away.
		if (SpaTextConsts.showInstructions && !settings.getBoolean(SpaTextConsts.contactInstFlg, false)) {
			editor.putBoolean(SpaTextConsts.contactInstFlg, true);
			editor.commit();
			View helpTextView = mInflater.inflate(R.layout.helpview, null);
			TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
			helpText.setText(Html.fromHtml(getString(R.string.contactSetupInstructions)));
			AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(getString(R.string.contactSetupInstructionsTitle))
				.setView(helpTextView)
				.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.create();
			ad.show();
		}
	}

	// Shows a dialog with help instructions
	public void helpDialog() {
		// The options menu is closed first so the dialog is not shown over it.
		closeOptionsMenu();
		View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
		helpText.setText(Html.fromHtml(getText(R.string.smsSetupHelp).toString()));
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(R.string.smsSetupHelpHeader)
			.setView(helpTextView)
			.setNeutralButton(getString(R.string.helpDoneBtnTxt), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.create();
		ad.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (contact != null) {
			// Read back in onCreate after loadContact; nothing is saved before a contact exists.
			outState.putInt("secCd", contact.secCd);
		}
	}

	@Override
	public void onDestroy() {
		// Any tracker error is ignored, so super.onDestroy always runs.
		try {
			if (null != googTrack) {
				// Pending tracking data is sent before the tracker is stopped.
				googTrack.dispatch();
				googTrack.stop();
			}
		}
		catch (Exception e) {
		}
		super.onDestroy();
	}
}
