/*
 * Shows the text-message thread with one contact, lets the user compose, split and send a message,
 * and manages single messages, groups and the whole thread through tap dialogs. onCreate checks
 * authorization and runs a fixed setup chain (theme, layout, ad handler, draft, list adapter, send
 * button), then firstLoadMessages hands off to a background thread that posts returnMessages back
 * to the UI thread. Every refresh goes through updateUI, which reloads the thread with getMessages
 * and rebuilds the list group and sectioned adapter from scratch. Database listener callbacks post
 * UiUpdate, or defer it through a UiWait thread while the sendInProgress or updateUIinProgress
 * flag is set. resetConfig replays the setup chain after orientation or settings changes, and
 * onPause saves the draft and stops ads.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.garsaza.SecondPhoneTextFbl.AdHandler.ReturnAdListener;
import com.garsaza.SecondPhoneTextFbl.SpaTextDB.CheckMessageListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class SpaTextList extends ListActivity implements OnScrollListener {
	static DateFormat df;
	/**
	 * Set to this activity in initVariables and used as the Context for dialogs, the database,
	 * toasts and ad objects.
	 */
	Context spaContext;
	AdView adView;
	/**
	 * The ad listener, handler, return callback and handler thread are created once and then
	 * reused across resetConfig calls; setupAdHandler only rebinds them to the newly inflated
	 * adView.
	 */
	AdListener adListener;
	AdHandler adHandler;
	ReturnAdListener returnAdListener;
	Thread adHandlerThread;
	/**
	 * Kept so that resetConfig can pass the same bundle to initVariables when it rebuilds the
	 * screen.
	 */
	Bundle savedState;
	/**
	 * Both the list group and the sectioned adapter are replaced with new instances on every
	 * updateUI call, so references to older instances go stale after a refresh.
	 */
	SpaTextSMSListGroup txtMsgListGroup;
	SpaSeparatedListAdapter txtSepMsgAA;
	/**
	 * Result of the last getMessages query; when the thread is empty, it holds a single
	 * placeholder info message instead.
	 */
	SpaTextMsg[] txtMsgs;
	public SpaTextDB spaTextDB;
	SpaTextContact contact;
	/**
	 * In-memory copy of the stored draft; saveDraft writes to the database only when the edit box
	 * text differs from msgTxt.
	 */
	SpaTextMsg draftMsg;
	Button sendTxtMsgBtn;
	Button themeBtn;
	EditText draftMsgTxt;
	TextView themeTxtBtn;
	TextView threadLength;
	TextView shortThemeTxt;
	TextView draftLength;
	/**
	 * Non-null only between a saveDraft that found changed text and the next setupDraftMsg, which
	 * uses it to decide whether to restore draftFocusConfig and then clears it.
	 */
	Editable draftMsgConfig;
	boolean draftFocusConfig = true;
	/**
	 * True when the "confirmSend" preference is anything other than "confirmSendYes"; newly sent
	 * parts then get their sent flag set as soon as they are created.
	 */
	boolean noSentNotification = false;
	boolean firstAd = true;
	/**
	 * Makes sure updateUI registers this activity as the scroll listener only once.
	 */
	boolean scrollListenerSet = false;
	/**
	 * The loader thread polls this flag and only posts returnMessages after firstLoadMessages has
	 * set it.
	 */
	boolean firstLoad = false;
	boolean initialLoadDone = false;
	/**
	 * Maximum characters per sent part; used both by the draft counter and by the splitter in the
	 * send button.
	 */
	int singleMsgLength = 140;
	private LayoutInflater mInflater;
	private Runnable viewMessages;
	ProgressDialog waitDialog;
	/**
	 * Set while a send or a UI rebuild is running; the message listener callbacks read both flags
	 * to decide whether to refresh at once or wait.
	 */
	Boolean sendInProgress = false;
	Boolean updateUIinProgress = false;
	String TAG = "SpaTextList";
	/**
	 * pageStartTime is stamped in onResume and folded into pageTotalTime in onStop; onDestroy
	 * reports the totals to the analytics tracker.
	 */
	private long pageStartTime = 0;
	private long pageTotalTime = 0;
	private int pageViews = 0;

	/**
	 * Both handlers are created while the activity is being constructed on the main thread, so
	 * Runnables posted to them run on the UI thread.
	 */
	final Handler UiHandler = new Handler();
	final Handler SmsSendHandler = new Handler();
	CheckMessageListener checkMessageListener;
	SpaTheme themeOptions;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	Long bindWait;
	/**
	 * Recorded by setupLayout so that themeSelect updates the short theme text in landscape and
	 * the theme button in portrait.
	 */
	boolean lsOrientation = false;

	GoogleAnalyticsTracker googTrack;

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.thread_menu, menu);
		return true;
	}

	/**
	 * Returns true for the five handled menu ids and false otherwise, so that unhandled items
	 * continue through the framework's normal processing.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;

		switch (item.getItemId()) {
		case R.id.configurationEdit:
			configurationOptions();
			retVal = true;
			break;
		case R.id.threadHelp:
			helpDialog();
			retVal = true;
			break;
		case R.id.editContact:
			editContact();
			retVal = true;
			break;
		case R.id.editTheme:
			themeSelect();
			retVal = true;
			break;
		case R.id.editMsgOrder:
			threadSettings();
			retVal = true;
			break;
		default:
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Closes the options menu, logs a click event, and shows the HTML help string in an inflated
	 * help view inside a dialog that has a single dismiss button.
	 */
	public void helpDialog() {
		// Help
		closeOptionsMenu();
		googTrack.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_Click,
				SpaTextConsts.gatTextListHelp, 1); 
		View helpTextView = mInflater.inflate(R.layout.helpview, null);

		TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
		helpText
				.setText(Html.fromHtml(getText(R.string.threadHelp).toString()));

		AlertDialog ad = new AlertDialog.Builder(spaContext).setTitle(
				R.string.threadHelpHeader).setView(helpTextView).setNeutralButton(
				getString(R.string.sysDone),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		ad.show();
	}

	/**
	 * Opens the contact setup screen for the current phone id. AUTH_STATUS is passed as true so
	 * that the target's authorization check passes, and the result comes back under CONTACTSETUP.
	 */
	public void editContact() {
		Intent editContactIntent = new Intent(spaContext,
				SpaTextSMSSetup.class);
		editContactIntent.putExtra(SpaTextConsts.AUTH_STATUS, true);
		editContactIntent.putExtra("pID", contact.phoneID);
		startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
	}

	/**
	 * Asks for confirmation before dialing. On yes, it prepares a call-log entry, registers a
	 * call-state listener, and then starts ACTION_CALL with a tel: URI built from contact.phoneID.
	 */
	public void callContact(View v) {
		googTrack.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_Click,
				SpaTextConsts.gatTextListCall, 1); 

		View helpTextView = mInflater.inflate(R.layout.helpview, null);

		TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
		helpText.setText(Html.fromHtml(getText(R.string.smsTextCallBodyTxt)
				.toString()));

		AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(
						getString(R.string.smsTextCallHeaderTxt) + " "
								+ contact.getNameOrPhoneId() + "?").setView(
						helpTextView).setPositiveButton(
						getString(R.string.smsTextCallYesTxt),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								TelephonyManager telMgr = (TelephonyManager) spaContext
										.getSystemService(Context.TELEPHONY_SERVICE);

								// Create a new call log entry
								SpaTextMsg tmpMsg = new SpaTextMsg();
								SpaTextCallLog tmpCallLog = new SpaTextCallLog(
										tmpMsg);

								// Clear out any prior call log settings
								tmpCallLog.resetCallLog(contact, spaContext);

								// Mark this call as a dialed call
								tmpCallLog.setCallDialed(contact, spaContext);

								// The call-state listener is registered before the dial intent
								// starts, so it is already listening when the phone state changes
								// for this call. It receives the prepared call log so that it can
								// record the call.
								CallEndListener tmpCEL = new CallEndListener(spaContext, contact, tmpCallLog);
								telMgr.listen(tmpCEL, PhoneStateListener.LISTEN_CALL_STATE);

								Intent callContactIntent = new Intent(
										Intent.ACTION_CALL);
								callContactIntent.setData(Uri
										.parse("tel:" + contact.phoneID));
								callContactIntent.putExtra("pID",
										contact.phoneID);
								startActivityForResult(callContactIntent,
										SpaTextConsts.CONTACTCALL);

								dialog.cancel();
							}
						}).setNegativeButton(
						getString(R.string.smsTextCallNoTxt),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create();
		ad.show();
	}

	public void configurationOptions() {
		Intent configIntent = new Intent(this, SpaTextConfig.class);
		startActivityForResult(configIntent, SpaTextConsts.CONFIG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("AuthPrefFile",
				Context.MODE_PRIVATE);
		// checkAuth returns false only when the launching intent carries AUTH_STATUS set to false;
		// in that case it has also stored false in the preferences.
		if (!checkAuth(getIntent())) {
			finish();
		}

		this.googTrack = GoogleAnalyticsTracker.getInstance();

		// Starts the analytics tracker with the account id from resources and a dispatch period of
		// 30, then records a page view under this class's TAG.
		this.googTrack.start(getString(R.string.googleAnalyticsID), 30, this);
		this.googTrack.trackPageView(this.TAG);
 
		// Authorization requires the AUTH_STATUS key to be present and true. A missing key sends
		// the activity to the else branch and finishes it.
		if ((settings.contains(SpaTextConsts.AUTH_STATUS))
				&& (settings.getBoolean(SpaTextConsts.AUTH_STATUS, true))) {

			initVariables(savedInstanceState);
			getContact();
			setupTheme();
			setupLayout();
			setupAdHandler();
			setupDraftMsg();
			setupListAdapter();
			setupSendBtn();

			// Loading is asynchronous. The progress dialog appears now, and the list is filled
			// later by returnMessages on the UI thread, after onCreate has returned.
			firstLoadMessages();

			startAds();
			if (SpaTextConsts.debugLevel > 7)
				Log.i(TAG, "onCreate: setFastScrollEnabled:" + getListView().isFastScrollEnabled());
			setResult(RESULT_OK);

		} else {
			// Not authorized: close this Activity
			finish();
		}

	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (!checkAuth(getIntent())) {
			finish();
		}

		if (!settings.getBoolean(SpaTextConsts.AUTH_STATUS, false)) {
			// Not authorized: do not resume this Activity
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		listenForMessages(true);
		resumeAds();

		this.pageStartTime = Calendar.getInstance().getTimeInMillis(); 

		pageViews++;
	}

	/**
	 * Takes the shared SpaTextDB from the application object, creating and storing one on first
	 * use, so that all screens use the same database instance. The first-load flags are also reset
	 * here.
	 */
	public void initVariables(Bundle savedInstanceState) {
		this.savedState = savedInstanceState;
		spaContext = this;

		if (((SpaTextApp) getApplicationContext()).getSpaTextDB() != null) {
			spaTextDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
		} else {
			spaTextDB = new SpaTextDB(this);
			((SpaTextApp) getApplicationContext()).setSpaTextDB(spaTextDB);
		}
		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.firstLoad = false;
		this.initialLoadDone = false;

		// Example: when the preference is absent, the default "confirmSendYes" applies and
		// noSentNotification is false; a value such as "confirmSendNo" makes it true.
		this.noSentNotification = !settings.getString(
				"confirmSend",
				"confirmSendYes").equals(
				"confirmSendYes");
	}

	/**
	 * Loads the contact named by the "pID" intent extra, wrapped in an open/close connection pair
	 * as every database access in this class is.
	 */
	public void getContact() {
		if (getIntent().hasExtra("pID")) {
			SpaTextDBConn tmpConn = spaTextDB.open(true);
			contact = spaTextDB.getContact(getIntent().getStringExtra("pID"));
			spaTextDB.close(tmpConn); 
		}

		if (SpaTextConsts.debugLevel > 5)
			Log.i(TAG, "onCreate: pID - " + contact.phoneID);
	}

	/**
	 * Chooses one of four layouts: landscape or portrait, crossed with ascending or descending
	 * message order. It then binds the widget fields from that layout's ids. In landscape,
	 * shortThemeTxt and themeTxtBtn refer to the same view, and themeBtn is not bound. In
	 * portrait, themeBtn is made visible and shortThemeTxt is not bound.
	 */
	public void setupLayout() {
		if (Configuration.ORIENTATION_LANDSCAPE == getResources()
				.getConfiguration().orientation) {
				lsOrientation = true;

				if (themeOptions.threadAscending) {
					setContentView(R.layout.smsthread_asc_ls);
					adView = (AdView) findViewById(R.id.smslsAscAd);
					sendTxtMsgBtn = (Button) findViewById(R.id.smslsAscSendBtn);
					draftMsgTxt = (EditText) findViewById(R.id.smslsAscNewMsgEditTxt);
					draftLength = (TextView) findViewById(R.id.smslsAscDraftLength);
					threadLength = (TextView) findViewById(R.id.smslsAscThreadLength);
					shortThemeTxt = (TextView) findViewById(R.id.smslsAscThemeShort);
					themeTxtBtn = (TextView) findViewById(R.id.smslsAscThemeShort);
				} else {
					setContentView(R.layout.smsthread_ls);
					adView = (AdView) findViewById(R.id.smslsAd);
					sendTxtMsgBtn = (Button) findViewById(R.id.smslsSendBtn);
					draftMsgTxt = (EditText) findViewById(R.id.smslsNewMsgEditTxt);
					draftLength = (TextView) findViewById(R.id.smslsDraftLength);
					threadLength = (TextView) findViewById(R.id.smslsThreadLength);
					shortThemeTxt = (TextView) findViewById(R.id.smslsThemeShort);
					themeTxtBtn = (TextView) findViewById(R.id.smslsThemeShort);
				}
		} else {
			lsOrientation = false;

			if (themeOptions.threadAscending) {
				setContentView(R.layout.smsthread_asc);

				adView = (AdView) findViewById(R.id.smsAscAd);
				themeBtn = (Button) findViewById(R.id.smsAscThemeBtn);
				themeBtn.setVisibility(View.VISIBLE);

				sendTxtMsgBtn = (Button) findViewById(R.id.smsAscSendBtn);
				draftMsgTxt = (EditText) findViewById(R.id.smsAscNewMsgEditTxt);
				draftLength = (TextView) findViewById(R.id.smsAscDraftLength);
				threadLength = (TextView) findViewById(R.id.smsAscThreadLength);

			} else {
				setContentView(R.layout.smsthread);

				adView = (AdView) findViewById(R.id.smsAd);
				themeBtn = (Button) findViewById(R.id.smsThemeBtn);
				themeBtn.setVisibility(View.VISIBLE);

				sendTxtMsgBtn = (Button) findViewById(R.id.smsSendBtn);
				draftMsgTxt = (EditText) findViewById(R.id.smsNewMsgEditTxt);
				draftLength = (TextView) findViewById(R.id.smsDraftLength);
				threadLength = (TextView) findViewById(R.id.smsThreadLength);
			}
		}
		// The theme label goes to whichever view the chosen layout has. The landscape text uses
		// the theme's receive colors so it previews the selected theme.
		if (lsOrientation) {
			shortThemeTxt.setText(themeOptions.themeDescrShort);
			shortThemeTxt.setTextColor(themeOptions.receiveTextColor);
			shortThemeTxt.setBackgroundResource(themeOptions.receiveColor);
		} else {
			themeBtn.setText(themeOptions.themeDescr);
		}

	}

	/**
	 * On the first create, txtSepMsgAA is still null here. The real adapter is attached later by
	 * updateUI, which calls setListAdapter again. The click listeners are kept on the ListView
	 * across those adapter swaps.
	 */
	public void setupListAdapter() {
		setListAdapter(txtSepMsgAA);

		ListView lv = getListView();
		lv.setTextFilterEnabled(false);

		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is passed as the position that itemShortTap looks up in the sectioned
				// adapter.
				itemShortTap(id, parent); 
			}
		});

		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				googTrack.trackEvent(SpaTextConsts.gat_MenuItem, SpaTextConsts.gat_Click,
						SpaTextConsts.gatTextListLongHold, 1);

				itemLongHold(id, parent);
				
				// Returning true consumes the long press, so no short-tap dialog follows it.
				return true;

			}
		});
	}

	/**
	 * On the first call, this creates the listener, the return callback and the AdHandler. On
	 * later calls (from resetConfig), only the references that changed are swapped into the
	 * existing handler, most often the newly inflated adView.
	 */
	public void setupAdHandler() {

		if (adListener == null)
			adListener = new AdListener(TAG);
		adView.setAdListener(adListener);

		if (returnAdListener == null) {
			returnAdListener = new ReturnAdListener() {
				// The handler calls back from its own thread, and loading an ad touches views, so
				// the work is marshalled to the UI thread through returnAd.
				public void onGetNewAd(AdRequest adRequest) {
					runOnUiThread(returnAd);
				}
			};
			firstAd = true;
		}

		if (adHandler == null) {
			adHandler = new AdHandler(spaContext, TAG + " null", adView,
					adListener, returnAdListener);
		} else {
			if (!adHandler.getAdView().equals(adView))
				adHandler.setAdView(adView);
			if (!adHandler.getAdListener().equals(adListener))
				adHandler.setAdListener(adListener);
			if (!adHandler.getReturnAdListener().equals(returnAdListener))
				adHandler.setReturnAdListener(returnAdListener);
		}
		adHandler.setDebug(SpaTextConsts.debugLevel);

	}

	/**
	 * A Thread cannot be started twice. A new handler thread is therefore created only when none
	 * exists or the previous one has terminated, and it is started only while it is still NEW, so
	 * repeated calls while it runs only resume the handler.
	 */
	public void startAds() {
		adHandler.resumeAds();
		adHandler.checkAd = true;

		if (adHandlerThread == null
				|| adHandlerThread.getState() == Thread.State.TERMINATED) {
			adHandlerThread = new Thread(null, adHandler, "Ad Handler Thread : " + TAG);
		}

		if (adHandlerThread.getState() == Thread.State.NEW) {
			adHandlerThread.start();
		}
	}

	/**
	 * Builds themeOptions from the stored theme, text size and message order. Ascending order is
	 * chosen only when MSG_ORDER equals MSG_ASC_ORDER, and a missing value defaults to descending.
	 */
	public void setupTheme() {
		// Set User Themes
		themeOptions = new SpaTheme(spaContext);
		themeOptions.setTheme(settings.getString(SpaTextConsts.THEME_SELECT,
				SpaTextConsts.DEFAULT_THEME));
		themeOptions.setTextSize(settings.getString(SpaTextConsts.TXT_SIZE,
				SpaTextConsts.TEXT_MED));
		themeOptions.threadAscending = settings.getString(SpaTextConsts.MSG_ORDER,
						SpaTextConsts.MSG_DESC_ORDER).equals(
						SpaTextConsts.MSG_ASC_ORDER);
		themeOptions.useTheme = true;
	}

	/**
	 * The watcher keeps the counter label and the send button in step with the draft. The part
	 * count is a ceiling division by singleMsgLength. Example: 0 chars gives (140+0-1)/140 = 0,
	 * 140 chars gives 279/140 = 1, and 141 chars gives 280/140 = 2, shown as "141/280 (2)".
	 */
	public void setupDraftMsg() {
		draftMsgTxt.addTextChangedListener(new TextWatcher() {
			int msgCount = 0;

			public void afterTextChanged(Editable s) {

				// Text that is only whitespace is wiped from the box and treated like empty text,
				// so the send button stays disabled.
				if (s.toString().trim().length() < 1) {
					draftLength.setText("0/" + singleMsgLength + " (0)");
					sendTxtMsgBtn.setEnabled(false);
					s.clear();
				} else {
					this.msgCount = (singleMsgLength + s.length() - 1)
							/ singleMsgLength;
					if (this.msgCount == 0) {
						draftLength.setText("0/" + singleMsgLength + " (0)");
						sendTxtMsgBtn.setEnabled(false);
					} else {
						draftLength.setText(s.length() + "/"
								+ (singleMsgLength * this.msgCount) + " ("
								+ this.msgCount + ")");
						sendTxtMsgBtn.setEnabled(true);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Loads the stored draft for this contact if one exists. Otherwise it starts an empty,
		// unsaved draft flagged as a draft for this phone id.
		SpaTextDBConn tmpConn = spaTextDB.open(true); 
		if (spaTextDB.containsDraft(contact.phoneID)) {
			draftMsg = spaTextDB.execTxtDraftQuerySQL(contact.phoneID);
		} else {
			draftMsg = new SpaTextMsg();
			draftMsg.msgPhoneID = contact.phoneID;
			draftMsg.setDraftMsg(true);
			draftMsg.msgTxt = "";
		}
		spaTextDB.close(tmpConn);

		draftMsgTxt.setText(draftMsg.msgTxt);
		/**
		 * Length check to see if we have text in the draft text entry box.
		 * Enable Send button if we do.
		 **/
		int textMsgLength = draftMsgTxt.getText().length();
		// This uses the same ceiling formula as the watcher, because setText above may not leave
		// the label and button in the state the watcher would produce.
		int msgCount = (singleMsgLength + textMsgLength - 1) / singleMsgLength;

		// A null draftMsgConfig means a fresh setup, in which focus moves to the box only if the
		// draft already has text. Otherwise this follows a resetConfig whose saveDraft recorded a
		// change, so the earlier focus state is restored and the marker is cleared for next time.
		if (draftMsgConfig == null) {
			if (msgCount == 0) {
				draftLength.setText("0/" + singleMsgLength + " (0)");
				sendTxtMsgBtn.setEnabled(false);
			} else {
				draftLength.setText(textMsgLength + "/"
						+ (singleMsgLength * msgCount) + " (" + msgCount + ")");
				sendTxtMsgBtn.setEnabled(true);
			}

			if (textMsgLength > 0)
				draftMsgTxt.requestFocus();

		} else {
			if (msgCount == 0) {
				draftLength.setText("0/" + singleMsgLength + " (0)");
				sendTxtMsgBtn.setEnabled(false);
			} else {
				draftLength.setText(textMsgLength + "/"
						+ (singleMsgLength * msgCount) + " (" + msgCount + ")");
				sendTxtMsgBtn.setEnabled(true);
			}

			if (this.draftFocusConfig)
				draftMsgTxt.requestFocus();

			draftMsgConfig = null;
		}

	}

	/**
	 * The button label is the send string followed by the contact's name or number. Names of 16 or
	 * more characters are cut to their first 15 characters plus "...", so a 20-character name
	 * shows 15 characters and an ellipsis.
	 */
	public void setupSendBtn() {
		if (contact.getNameOrPhoneId().length() < 16) {
			sendTxtMsgBtn.setText(getString(R.string.smsTextSendBtnText)
					+ contact.getNameOrPhoneId());
		} else {
			sendTxtMsgBtn.setText(getString(R.string.smsTextSendBtnText)
					+ contact.getNameOrPhoneId().substring(0, 15) + "...");
		}

		sendTxtMsgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (SpaTextConsts.debugLevel > 5)
					Log.i(TAG, "sendTxtMsgBtn.setOnClickListener: Inserting msg to phoneID:"
									+ contact.phoneID);

				// The button is disabled on click so that a second tap cannot start another send.
				// Clearing the box at the end runs the watcher, which keeps it disabled until new
				// text is typed.
				sendTxtMsgBtn.setEnabled(false);

				String msgToSend = draftMsgTxt.getText().toString().trim();

				// An empty phone id cannot be sent to, so the user is pointed to Configuration and
				// nothing is stored.
				if (contact.phoneID.length() < 1) {
					Toast toast = Toast.makeText(spaContext,
							"Message not sent:\nEnter a valid phone number in Configuration.",
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					if (msgToSend.length() >= 1) {
						// Split the message into parts of at most singleMsgLength chars, breaking at spaces
						int partMsgEnd = singleMsgLength;

						synchronized (sendInProgress) {
							sendInProgress = true;

							while (msgToSend.length() > 0) {
								String partMsg;

								if (msgToSend.length() > partMsgEnd) {
									partMsg = msgToSend.substring(0,
											partMsgEnd);
									if (SpaTextConsts.debugLevel > 10)
										Log.i(TAG,
												"sendTxtMsgBtn.click: partMsgEnd: "
														+ partMsgEnd
														+ " ; partMsg.length(): "
														+ partMsg.length()
														+ " ; wholeMsg.length(): "
														+ msgToSend.length());

									partMsgEnd = partMsg
											.lastIndexOf(" ");
									// No space within the window means a single long word, which
									// is then cut hard at singleMsgLength.
									if (partMsgEnd < 0)
										partMsgEnd = partMsg.length();

									partMsg = partMsg.substring(0, partMsgEnd);
									if (SpaTextConsts.debugLevel > 10)
										Log.i(TAG,
												"sendTxtMsgBtn.click: after length check, partMsgEnd: "
														+ partMsgEnd
														+ " ; partMsg.length():"
														+ partMsg.length()
														+ " ; wholeMsg.length(): "
														+ msgToSend.length());

									// The remainder is trimmed so that the next part does not
									// begin with the space the cut stopped at.
									msgToSend = msgToSend.substring(
											partMsg.length(),
											msgToSend.length()).trim();

									partMsgEnd = singleMsgLength;
								} else {
									partMsg = msgToSend;
									msgToSend = "";
								}

								// Each part becomes its own stored row, marked as sent and as
								// forbidden when the contact is forbidden, with the current time
								// and the contact's phone id.
								SpaTextMsg tmpMsg = new SpaTextMsg();
								tmpMsg.setSentMsg(true);
								if (noSentNotification)
									tmpMsg.setSentFlg(true);
								tmpMsg.setForbiddenMsg(contact
										.isForbidden());
								tmpMsg.msgTxt = new String(partMsg);
								tmpMsg.msgTimestamp = Calendar.getInstance()
										.getTime();
								tmpMsg.msgPhoneID = contact.phoneID;

								if (SpaTextConsts.debugLevel > 5)
									Log.i(TAG,
											"sendTxtMsgBtn.setOnClickListener: Inserting msg to phoneID:"
													+ tmpMsg.msgPhoneID
													+ " Msg: "
													+ tmpMsg.msgTxt);

								// msgID is the stringified row id returned by the insert. If the
								// insert throws, the exception is only logged, and the check below
								// skips sending and display for that part. The draft object is
								// reset only after a successful insert.
								try {
									SpaTextDBConn tmpConn = spaTextDB.open(true);
									tmpMsg.msgID = new Integer(
											spaTextDB.insertTxtEntry(tmpMsg))
											.toString();
									spaTextDB.close(tmpConn); 
									if (SpaTextConsts.debugLevel > 7)
										Log.i(TAG,
												"sendTxtMsgBtn.onClick: msgID:"
														+ tmpMsg.msgID);

									draftMsg = new SpaTextMsg();
									draftMsg.msgPhoneID = contact.phoneID;
									draftMsg.msgTxt = "";

								} catch (Exception e) {
									if (SpaTextConsts.debugLevel > 0)
										Log.i(TAG,
												"sendTxtMsgBtn.setOnClickListener: error");
									if (SpaTextConsts.debugLevel > 0)
										e.printStackTrace();
								}

								if ((tmpMsg.msgID != null)
										&& (tmpMsg.msgID.length() > 0)) {

									// Parts for forbidden contacts are stored and shown but never
									// sent.
									if (!tmpMsg.isForbiddenMsg()) {
										// Contacts flagged by isSpaId go through sendMsg on its
										// own thread. All others get an SMS runnable posted to
										// SmsSendHandler, carrying the stored msgID so later status
										// can be matched to this row.
										if (contact.isSpaId()) {
											sendMsg(contact.phoneID, tmpMsg.msgTxt);
										} else {
											SmsSendHandler.post(SpaTextApp.smsHandler.getSMSRunnable(contact.phoneID, new String(partMsg), tmpMsg.msgID));								
										}
									}
									
									// Add the sent group section only if it is not there yet
									if (txtMsgListGroup.hasGroup(1)) {
										txtMsgListGroup.insert(tmpMsg);									
									} else { // else add list
										txtMsgListGroup
												.insert(tmpMsg);
										txtSepMsgAA
												.addSection(
														txtMsgListGroup
																.getGroup(1).listTitle,
														txtMsgListGroup
																.getGroup(1).msgListAA);
									}
								}
							}

							// All parts are handled before the stored drafts for this contact are
							// cleared and the list is rebuilt from the database by updateUI, which
							// also picks up the rows inserted above.
							SpaTextDBConn tmpConn = spaTextDB.open(true);
							spaTextDB.clearDraftMsgs(contact.phoneID);
							spaTextDB.close(tmpConn); 

							txtSepMsgAA.notifyDataSetChanged();
							updateUI();
							draftMsgTxt.setText("");
							sendInProgress = false;
						}
					} else {
						Toast toast = Toast
								.makeText(
										spaContext,
										"Message not sent:\nPlease enter a message...",
										Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		});
	}

	/**
	 * Clears both busy flags so that a send or rebuild interrupted by a pause cannot leave
	 * incoming-message callbacks waiting forever, then resumes the ad handler.
	 */
	public void resumeAds() {
		if (SpaTextConsts.debugLevel > 2)
			Log.i(TAG, "onResume: setting state flags");

		// Clear state flags
		synchronized (updateUIinProgress) {
			this.updateUIinProgress = false;
		}
		synchronized (sendInProgress) {
			this.sendInProgress = false;
		}

		adHandler.resumeAds();
		adHandler.checkAd = true;
	}

	/**
	 * With start true, this registers the database callback (creating it once) and, if any unread
	 * messages are waiting, clears the notification and rebuilds the list. With start false, it
	 * unregisters the callback and drops it, so the next start creates a new one.
	 */
	public void listenForMessages(boolean start) {

		if (start) {
			if (this.checkMessageListener == null)
				this.checkMessageListener = getCheckMessageListener();

			spaTextDB.setCheckMessageListener(checkMessageListener);

			SpaTextDBConn tmpConn = spaTextDB.open(false);
			if (spaTextDB.execAllUnreadMsgCount() > 0) {
				clearNotification();
				updateUI();
			}
			spaTextDB.close(tmpConn);

		} else { 
			spaTextDB
					.removeCheckMessageListener();
			this.checkMessageListener = null;
		}
	}

	/**
	 * Shows the loading dialog unless one is already up, then starts a thread whose loadMessages
	 * waits for firstLoad. firstLoad is set after the thread starts, which is why loadMessages
	 * polls for it.
	 */
	public void firstLoadMessages() {
		// Show a diaog and start a thread to retrieve messages...
		if ((waitDialog == null) || (!waitDialog.isShowing())) 
			waitDialog = ProgressDialog.show(spaContext,
					"Loading Messages", "Please wait...", true);

		viewMessages = new Runnable() {
			public void run() {
				loadMessages();
			}
		};
		Thread thread = new Thread(null, viewMessages, "RetrievingMessages");
		thread.start();

		this.firstLoad = true;
	}

	/**
	 * Polls every 100 ms until firstLoad is true, then hands returnMessages to the UI thread,
	 * because building the list touches views.
	 */
	public void loadMessages() {

		while (!this.firstLoad) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.i(TAG, "loadMessages: threw error on sleep");
				e.printStackTrace();
			}
		}

		runOnUiThread(returnMessages);

	}

	/**
	 * Runs on the UI thread. It rebuilds the list through updateUI only when neither a send nor
	 * another rebuild is running, then dismisses the loading dialog and marks the initial load as
	 * done.
	 */
	private Runnable returnMessages = new Runnable() {

		public void run() {
			// Populate list
			// Instantiate the message AA
			txtMsgListGroup = new SpaTextSMSListGroup(spaContext, mInflater);

			txtSepMsgAA = new SpaSeparatedListAdapter(spaContext, themeOptions);
			// At most 5000 rows are shown at first; onScroll raises this limit in steps of 250 as
			// the user nears the end.
			txtSepMsgAA.limitCount = 5000;

			synchronized (sendInProgress) {
				synchronized (updateUIinProgress) {
					if ((!updateUIinProgress) && (!sendInProgress))
						updateUI();
				}
			}

			if (waitDialog.isShowing()) 
				waitDialog.cancel();

			initialLoadDone = true;

		}
	};

	/**
	 * Pre-selects the radio buttons from the stored order and text size. A stored size that
	 * matches none of the three leaves the size group unchecked. On OK, it saves both preferences,
	 * updates themeOptions, and calls resetConfig, because a change of order needs a different
	 * layout.
	 */
	private void threadSettings() {
		String textSize = settings.getString(
				SpaTextConsts.TXT_SIZE,
				SpaTextConsts.TEXT_MED);
		
		boolean ascOrder = settings.getString(
				SpaTextConsts.MSG_ORDER,
				SpaTextConsts.MSG_DESC_ORDER).equals(SpaTextConsts.MSG_ASC_ORDER);

		// Put together the settings dialog
		View settingsTextView = mInflater.inflate(R.layout.smsthread_settings, null);		
		final RadioButton msgAscBtn = (RadioButton) settingsTextView.findViewById(R.id.threadSettingsMsgOrderAscRadio);
		final RadioButton msgDescBtn = (RadioButton) settingsTextView.findViewById(R.id.threadSettingsMsgOrderDescRadio);

		final RadioButton txtSizeSmlBtn = (RadioButton) settingsTextView.findViewById(R.id.threadSettingsTextSizeSmlRadio);
		final RadioButton txtSizeMedBtn = (RadioButton) settingsTextView.findViewById(R.id.threadSettingsTextSizeMedRadio);
		final RadioButton txtSizeLrgBtn = (RadioButton) settingsTextView.findViewById(R.id.threadSettingsTextSizeLrgRadio);

		// Each size choice is drawn at the size it stands for, so the dialog previews the three
		// sizes.
		txtSizeSmlBtn.setTextSize(SpaTextConsts.txt_sml);
		txtSizeMedBtn.setTextSize(SpaTextConsts.txt_med);
		txtSizeLrgBtn.setTextSize(SpaTextConsts.txt_lrg);
		
		if (ascOrder) {
			msgAscBtn.setChecked(true);
		} else {
			msgDescBtn.setChecked(true);
		}
		
		if (textSize.equals(SpaTextConsts.TEXT_MED)) {
			txtSizeMedBtn.setChecked(true);
		} else if (textSize.equals(SpaTextConsts.TEXT_SM)) {
			txtSizeSmlBtn.setChecked(true);
		} else if (textSize.equals(SpaTextConsts.TEXT_LRG)) {
			txtSizeLrgBtn.setChecked(true);
		}		
		
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(R.string.threadSettingsTitleTxt)
			.setView(settingsTextView).setNeutralButton(
				getString(R.string.sysOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						if (msgDescBtn.isChecked()) {
							googTrack.trackEvent(SpaTextConsts.gat_Button,
									SpaTextConsts.gat_MenuItem, SpaTextConsts.gatMsgOrderDesc, 1);
							// The shared editor is created lazily on first use by any method and
							// then reused for all later preference writes.
							if (editor == null)
								editor = settings.edit();

							editor.putString(
									SpaTextConsts.MSG_ORDER,
									SpaTextConsts.MSG_DESC_ORDER);
							editor.commit();
							themeOptions.threadAscending = false;
						} else {
							googTrack.trackEvent(SpaTextConsts.gat_Button,
									SpaTextConsts.gat_MenuItem, SpaTextConsts.gatMsgOrderAsc, 1);
							if (editor == null)
								editor = settings.edit();

							editor.putString(
									SpaTextConsts.MSG_ORDER,
									SpaTextConsts.MSG_ASC_ORDER);
							editor.commit();
							themeOptions.threadAscending = true;
						}
						
						if (txtSizeSmlBtn.isChecked()) { 
							googTrack
									.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_MenuItem,
											SpaTextConsts.gatTxtSizeSml, 1);  
							if (editor == null)
								editor = settings.edit();

							editor.putString(
									SpaTextConsts.TXT_SIZE,
									SpaTextConsts.TEXT_SM);
							editor.commit();

							if (SpaTextConsts.debugLevel > 7)
								Log.i(TAG,
										"threadSettings: Text Size "
												+ SpaTextConsts.TEXT_SM);

							themeOptions
									.setTextSize(SpaTextConsts.txt_sml);
						} else if (txtSizeMedBtn.isChecked()) { 
							googTrack
									.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_MenuItem,
											SpaTextConsts.gatTxtSizeMed, 1);  
							if (editor == null)
								editor = settings.edit();

							editor.putString(
									SpaTextConsts.TXT_SIZE,
									SpaTextConsts.TEXT_MED);
							editor.commit();

							if (SpaTextConsts.debugLevel > 7)
								Log.i(TAG,
										"threadSettings: Text Size "
												+ SpaTextConsts.TEXT_MED);

							themeOptions
									.setTextSize(SpaTextConsts.txt_med);
						} else if (txtSizeLrgBtn.isChecked()) { 
							googTrack
									.trackEvent(SpaTextConsts.gat_Button, SpaTextConsts.gat_MenuItem,
											SpaTextConsts.gatTxtSizeLrg, 1);  
							if (editor == null)
								editor = settings.edit();

							editor.putString(
									SpaTextConsts.TXT_SIZE,
									SpaTextConsts.TEXT_LRG);
							editor.commit();

							if (SpaTextConsts.debugLevel > 7)
								Log.i(TAG,
										"threadSettings: Text Size "
												+ SpaTextConsts.TEXT_LRG);

							themeOptions
									.setTextSize(SpaTextConsts.txt_lrg);
						}
						
						// resetConfig saves the draft and rebuilds the layout, draft box and list,
						// so the new order and text size take effect at once.
						resetConfig();
						googTrack.dispatch();
					}
				}).create();
		ad.show();
	}
	
	/**
	 * The row id is cast to int and used as the adapter position. Info placeholder rows do
	 * nothing. The menu positions are 0 copy, 1 lock toggle, 2 delete, 3 cancel and 4 help. Cancel
	 * has no case, so choosing it only closes the dialog.
	 */
	public void itemShortTap(long rowId, AdapterView<?> parent) { 
		if (editor == null)
			editor = settings.edit();

		final SpaTextMsg tmpMsg = (SpaTextMsg) txtSepMsgAA
				.getItem((int) rowId); 

		String messageTxt;

		if (!tmpMsg.isInfoMsg()) {
			messageTxt = tmpMsg.msgTxt;
			String lockMsgDisplay;

			if (tmpMsg.isLockedMsg())
				lockMsgDisplay = getString(R.string.smsShortTapUnlock);
			else
				lockMsgDisplay = getString(R.string.smsShortTapLock);

			String shortTapOptions[] = { getString(R.string.smsShortTapCopyMsg),
					lockMsgDisplay, getString(R.string.smsShortTapDeleteMsg), getString(R.string.smsShortTapCancel),
					getString(R.string.smsShortTapHelp) };

			AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(R.string.smsShortTapOptionsTitle)
				.setItems(shortTapOptions,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int modeId) {
							
							// Put together the alert dialog view for the "do not ask again" check dialog AlertDialog
							View helpTextView = mInflater.inflate(R.layout.helpview_chk, parent, false);

							TextView infoText = (TextView) helpTextView
									.findViewById(R.id.helpText);
							CheckBox infoTextChk = (CheckBox) helpTextView
									.findViewById(R.id.helpCheck);
							
							// Converts 10 dp to pixels with rounding. Example: at density 1.5, 10
							// × 1.5 + 0.5 = 15.5, which truncates to 15 px added to the left
							// padding.
							float scale = spaContext.getResources()
									.getDisplayMetrics().density;
							infoTextChk.setPadding((infoTextChk
									.getPaddingLeft() + (int) (10.0f * scale + 0.5f)),
									infoTextChk.getPaddingTop(), 
									infoTextChk.getPaddingRight(),
									infoTextChk.getPaddingBottom());

							switch (modeId) {
							case 0: // Copy to clipboard
								ClipboardManager cbManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								cbManager.setText(messageTxt);
								Toast.makeText(
										spaContext,
										"Copied: " + messageTxt,
										Toast.LENGTH_SHORT).show();
								break;
							case 1: 
								// Flips the lock flag on the in-memory message, writes the flags
								// to its database row, and rebuilds the list so the lock state
								// shows.
								tmpMsg.setLockMsg(!tmpMsg.isLockedMsg());

								if (SpaTextConsts.debugLevel > 5)
									Log.i(TAG,
											"itemShortTap: Updating msg flags for phoneID:"
													+ tmpMsg.msgPhoneID + " : Flags: "
													+ tmpMsg.msgFlgs);

								SpaTextDBConn tmpConn = spaTextDB.open(true);
								spaTextDB.updateMsgFlgs(tmpMsg);
								spaTextDB.close(tmpConn);
								updateUI();

								break;
							case 2:
								if (SpaTextConsts.debugLevel > 7)
									Log.i(TAG,
											"itemShortTap: Delete Text List# "
													+ tmpMsg.msgID);

								tmpConn = spaTextDB.open(true);
								// Deletes the row, removes it from the current group and
								// refreshes. updateUI then rebuilds everything from the database,
								// so the list matches what is stored.
								spaTextDB.deleteTxtEntry(tmpMsg.msgID);
								spaTextDB.close(tmpConn); 

								if (SpaTextConsts.debugLevel > 5)
									Log.i(TAG,
											"itemShortTap: Delete txtMsgAA Text:"
													+ tmpMsg.msgTxt);
								if (SpaTextConsts.debugLevel > 5)
									Log.i(TAG,
											"itemShortTap: Delete txtMsgAA msgID:"
													+ tmpMsg.msgID);

								txtMsgListGroup
										.remove(tmpMsg);
								txtSepMsgAA.notifyDataSetChanged(); 
								updateUI();

								Toast.makeText(spaContext,
										getString(R.string.sysMsgDeleted),
										Toast.LENGTH_SHORT).show();
								break;
							case 4: 

								infoTextChk.setVisibility(View.GONE);
								infoText.setText(Html.fromHtml(
										getText(R.string.smsShortTapHelpBody).toString()));
		 
								AlertDialog ad = new AlertDialog.Builder(spaContext)
										.setTitle(R.string.smsShortTapHelpHeader)
										.setView(helpTextView)
										.setNeutralButton(getString(R.string.smsShortTapHelpDone),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.cancel();
													}
												}).create();
								ad.show();
											

								break; 
							}
						}
					}).create();
			ad.show();
		}
	}

	/**
	 * Long-press menu for a message. The positions are 0 copy, 1 lock toggle, 2 delete group, 3
	 * delete thread, 4 email export, 5 cancel and 6 help. The title of the group holding the
	 * pressed message is looked up first, so that it can be shown in the menu and in the delete
	 * prompt.
	 */
	public void itemLongHold(long rowId, AdapterView<?> parent) {
		if (this.editor == null)
			this.editor = this.settings.edit();

		final SpaTextMsg tmpMsg = (SpaTextMsg) txtSepMsgAA
				.getItem((int) rowId); 

		if (!tmpMsg.isInfoMsg()) {
			
			String grpName = txtMsgListGroup.getGroup(
				txtMsgListGroup.getMsgGroup(tmpMsg.msgID)).listTitle;
			
			final String messageTxt = tmpMsg.msgTxt;
			final AdapterView<?> fParent = parent;
			String lockMsgDisplay;

			if (tmpMsg.isLockedMsg())
				lockMsgDisplay = getString(R.string.smsLongHoldUnlock);
			else
				lockMsgDisplay = getString(R.string.smsLongHoldLock);

			String longHoldOptions[] = { 
					getString(R.string.smsLongHoldCopyMsg),
					lockMsgDisplay, 
					getString(R.string.smsLongHoldDeleteGroup) + " " + grpName, 
					getString(R.string.smsLongHoldDeleteThread), 
					getString(R.string.smsLongHoldEmailExport),
					getString(R.string.smsLongHoldCancel),
					getString(R.string.smsLongHoldHelp) };

			AlertDialog ad = new AlertDialog.Builder(spaContext).setTitle(
					R.string.smsLongHoldOptionsTitle).setItems(
					longHoldOptions,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int modeId) {
							// Put together the "do not ask again" check dialog
							View helpTextView = mInflater.inflate(
									R.layout.helpview_chk, fParent, false);

							TextView infoText = (TextView) helpTextView
									.findViewById(R.id.helpText);
							CheckBox infoTextChk = (CheckBox) helpTextView
									.findViewById(R.id.helpCheck);

							float scale = spaContext.getResources()
									.getDisplayMetrics().density;
							infoTextChk.setPadding((infoTextChk
									.getPaddingLeft() + (int) (10.0f * scale + 0.5f)),
									infoTextChk.getPaddingTop(), 
									infoTextChk.getPaddingRight(),
									infoTextChk.getPaddingBottom());

							switch (modeId) {
							case 0: // Copy to clipboard
								ClipboardManager cbManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								cbManager.setText(messageTxt);
								Toast.makeText(
										spaContext,
										getString(R.string.smsTextCopiedToastMsg)
												+ messageTxt,
										Toast.LENGTH_SHORT).show();
								break;
							case 1: 
								tmpMsg.setLockMsg(!tmpMsg
										.isLockedMsg());

								if (SpaTextConsts.debugLevel > 5)
									Log.i(TAG,
											"itemLongHold: Updating msg flags for phoneID:"
													+ tmpMsg.msgPhoneID + " : Flags: "
													+ tmpMsg.msgFlgs);

								SpaTextDBConn tmpConn = spaTextDB.open(true);
								spaTextDB.updateMsgFlgs(tmpMsg);
								spaTextDB.close(tmpConn);
								updateUI();

								break;

							// The confirm dialog's checkbox decides whether locked messages in the
							// group are deleted too. Unlocked messages are always deleted.
							case 2: // Delete this group of messages

								infoTextChk.setPadding((infoTextChk
										.getPaddingLeft() + (int) (10.0f * scale + 0.5f)),
										infoTextChk.getPaddingTop(), infoTextChk
												.getPaddingRight(),
										infoTextChk.getPaddingBottom());
								infoTextChk
										.setText(spaContext
												.getString(R.string.deleteThreadGroupLockedTxt));
								infoText
										.setText(Html.fromHtml(spaContext
												.getString(R.string.deleteThreadGroupHelp) + " " + grpName));
								new AlertDialog.Builder(spaContext)
										.setTitle(
												spaContext
														.getString(R.string.deleteThreadGroupHelpHeader))
										.setView(helpTextView)
										.setPositiveButton(
												spaContext
														.getString(R.string.deleteThreadGroupYesBtn),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														
														// The group and its index are both resolved from the
														// pressed message's id; the index is kept for
														// removeList after the loop.
														SpaTextSMSList tmpList = txtMsgListGroup.getGroup(txtMsgListGroup.getMsgGroup(tmpMsg.msgID));
														int msgGroupIdx = txtMsgListGroup.getMsgGroup(tmpMsg.msgID);
														
														int count = 0;
														int countDel = 0;

														Iterator<SpaTextMsg> tmpListIt =tmpList.txtMsgList.listIterator();
														SpaTextDBConn tmpConn = spaTextDB.open(true);
														while (tmpListIt.hasNext()) {
															SpaTextMsg tmpMsg = tmpListIt.next();
															if (SpaTextConsts.debugLevel > 7)
																Log.i(TAG,
																		"itemLongHold: Delete Text# "
																				+ tmpMsg.msgID);
															// The non-short-circuit | gives the same result as
															// ||: a row is deleted when it is unlocked or when
															// the "include locked" box is checked.
															if (!tmpMsg.isLockedMsg()
																	| infoTextChk
																			.isChecked()) {

																spaTextDB
																		.deleteTxtEntry(tmpMsg.msgID);
																countDel++;
															}
															count++;
															if (SpaTextConsts.debugLevel > 5)
																Log.i(TAG,
																		"itemLongHold: Delete txtMsgAA Text:"
																				+ tmpMsg.msgTxt);
															if (SpaTextConsts.debugLevel > 5)
																Log.i(TAG,
																		"itemLongHold: Delete txtMsgAA msgID:"
																				+ tmpMsg.msgID);
														}

														// No messages left: show the "no messages" info entry
														if (spaTextDB
																.execMsgCount(tmpMsg.msgPhoneID) < 1) {
															txtMsgListGroup
																	.clear();
															SpaTextMsg tmpMsg = new SpaTextMsg();
															tmpMsg.msgTxt = getString(R.string.sysMsgNoMsgs);
															tmpMsg
																	.setInfoMsg(true);
															tmpMsg.noMessages = true;
															txtMsgListGroup
																	.insert(tmpMsg);
														} 
														spaTextDB
																.close(tmpConn);

														// The group is dropped only when every message in it
														// was deleted. If locked ones survived, the group
														// stays.
														if ((countDel == count) & (msgGroupIdx >= 0)) {
															txtMsgListGroup.removeList(msgGroupIdx);
														}																												
														txtSepMsgAA.notifyDataSetChanged(); 

														updateUI();
													}
												})
										.setNegativeButton(
												spaContext
														.getString(R.string.deleteThreadGroupNoBtn),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												}).create().show();

								break;

							// Deletes every message for the contact in one database call, passing
							// the checkbox state so that locked messages are removed only when it
							// is checked. A placeholder is inserted if nothing remains.
							case 3: // Delete this entire text thread

								infoTextChk.setPadding((infoTextChk
										.getPaddingLeft() + (int) (10.0f * scale + 0.5f)),
										infoTextChk.getPaddingTop(), infoTextChk
												.getPaddingRight(),
										infoTextChk.getPaddingBottom());
								infoTextChk
										.setText(spaContext
												.getString(R.string.deleteThreadLockedTxt));
								infoText
										.setText(Html.fromHtml(spaContext
												.getString(R.string.deleteThreadHelp)));
								new AlertDialog.Builder(spaContext)
										.setTitle(
												spaContext
														.getString(R.string.deleteThreadHelpHeader))
										.setView(helpTextView)
										.setPositiveButton(
												spaContext
														.getString(R.string.deleteThreadYesBtn),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														String pID = contact.phoneID;
														if (SpaTextConsts.debugLevel > 5)
															Log.i(TAG,
																	"onItemLongClick.onClick: Deleting all text entries for phoneID:"
																			+ pID);

														SpaTextDBConn tmpConn = spaTextDB.open(true);
														spaTextDB
																.deleteTxtThread(
																		pID,
																		infoTextChk.isChecked());
														if (spaTextDB
																.execMsgCount(pID) < 1) { 
															txtMsgListGroup.clear();
															SpaTextMsg tmpMsg = new SpaTextMsg();
															tmpMsg.msgTxt = getString(R.string.sysMsgNoMsgs);
															tmpMsg.setInfoMsg(true);
															tmpMsg.noMessages = true;
															txtMsgListGroup.insert(tmpMsg); 
														}
														spaTextDB.close(tmpConn); 
														updateUI();
													}
												})
										.setNegativeButton(
												spaContext
														.getString(R.string.deleteThreadNoBtn),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												}).create().show();
								break;
							// Builds a plain-text transcript of every adapter row, including
							// section headers, which the adapter returns as title strings. Sent
							// rows start with "<-", received rows with "->", and call-log rows
							// with "+". Message rows put their timestamp on an indented second
							// line, and each row ends with a newline.
							case 4: // Export thread

								DateFormat df = DateFormat
										.getDateTimeInstance(DateFormat.MEDIUM,
												DateFormat.SHORT);
								
								String msgThread = "";
								int msgCount = txtSepMsgAA.getTotalCount(); 

								for (int i = 0; i < msgCount; i++) { 
									
									if (txtSepMsgAA.getItemViewType(i) == SpaSeparatedListAdapter.TYPE_SECTION_HEADER) {
										msgThread += "--- " + (String)txtSepMsgAA.getItem(i) + " ---";
									} else {
										SpaTextMsg tmpMsg = (SpaTextMsg)txtSepMsgAA.getItem(i);
										
										if (tmpMsg.isCallLog()) { 
											if (tmpMsg.isCallLogOutgoing()) {
												msgThread += "+ <-  " + tmpMsg.msgTxt 
												+ " - " + getString(R.string.callLogOutgoingCallTimeDescr) + ":" + df.format(tmpMsg.msgTimestamp);
											} else if (tmpMsg.isCallLogIncoming()) {
												msgThread += "+ ->  " + tmpMsg.msgTxt 
												+ " - " + getString(R.string.callLogIncomingCallTimeDescr) + ":" + df.format(tmpMsg.msgTimestamp);
											} else if (tmpMsg.isCallLogMissed()) {
												msgThread += "+ ->  " + tmpMsg.msgTxt 
												+ " - " +  df.format(tmpMsg.msgTimestamp);
											}  
										} else {
											if (tmpMsg.isSentMsg()) { // Sent msg
												msgThread += "<-  " + tmpMsg.msgTxt 
													+ "\n      " + getString(R.string.sysMsgSent) + ": " + df.format(tmpMsg.msgTimestamp);	
											} else { // Rec msg
												msgThread += "->  " + tmpMsg.msgTxt 
													+ "\n      " + df.format(tmpMsg.msgTimestamp);
											}
										}
									}
									msgThread += "\n";
								}
								
								Log.i(TAG, "itemLongHold: exporting msgs:\n" + msgThread);
								
								// The transcript goes into an ACTION_SEND intent, with the
								// contact's name or number as the subject, and a chooser lets the
								// user pick the app that sends it.
								Intent emailIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								emailIntent.setType("plain/text");
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												contact.getNameOrPhoneId());
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_TEXT,
												(new Editable.Factory()).newEditable(msgThread));
								
								Intent startIntent = Intent.createChooser(emailIntent, "Email export...");
								startActivity(startIntent);

								break;

							case 6: // Help

								infoTextChk.setVisibility(View.GONE);
								infoText.setText(Html.fromHtml(getText(
										R.string.threadLongHoldHelp)
										.toString()));

								new AlertDialog.Builder(spaContext)
										.setTitle(
												R.string.threadLongHoldHelpHeader)
										.setView(helpTextView)
										.setNeutralButton(
												getString(R.string.threadLongHoldHelpDone),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												}).create().show();

								break;
							}
						}
					}).create();
			ad.show();
		}
	}

	/**
	 * This overload has the View-parameter signature the platform uses for click handlers declared
	 * in layouts, and simply opens the theme dialog.
	 */
	public void themeSelect(View v) {
		themeSelect();
	}

	/**
	 * The six menu positions map in order to the six theme constants. After a choice, the
	 * preference is committed, themeOptions is switched, the visible theme label is updated for
	 * the current orientation, and the list is rebuilt with the new colors.
	 */
	public void themeSelect() {
		 
		String themeOptionNames[] = { 
			getString(R.string.smsTextThemeStandard), 
			getString(R.string.smsTextThemePink),
			getString(R.string.smsTextThemeBlue),
			getString(R.string.smsTextThemeGreen), 
			getString(R.string.smsTextThemeDark), 
			getString(R.string.smsTextThemeLight) };

		if (editor == null)
			editor = settings.edit();

		AlertDialog ad = new AlertDialog.Builder(spaContext).setTitle(
				R.string.smsTextThemeBtnTxt).setItems(themeOptionNames,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int modeId) {
						switch (modeId) {
						case 0:
							googTrack.trackEvent(SpaTextConsts.gat_MenuItem,
									SpaTextConsts.gat_Click, SpaTextConsts.gatThemeStandard, 1); 

							editor.putString(
									SpaTextConsts.THEME_SELECT,
									SpaTextConsts.STANDARD_THEME);

							themeOptions
									.setTheme(SpaTextConsts.STANDARD_THEME);
							break;
						case 1:
							googTrack.trackEvent(SpaTextConsts.gat_MenuItem,
									SpaTextConsts.gat_Click, SpaTextConsts.gatThemePink, 1); 
							editor.putString(
									SpaTextConsts.THEME_SELECT,
									SpaTextConsts.PINK_THEME);

							themeOptions.setTheme(SpaTextConsts.PINK_THEME);

							break;
						case 2:
							googTrack.trackEvent(SpaTextConsts.gat_MenuItem,
									SpaTextConsts.gat_Click, SpaTextConsts.gatThemeBlue, 1); 
							editor.putString(
									SpaTextConsts.THEME_SELECT,
									SpaTextConsts.BLUE_THEME);

							themeOptions.setTheme(SpaTextConsts.BLUE_THEME);

							break;
						case 3:
							googTrack.trackEvent(SpaTextConsts.gat_MenuItem,
									SpaTextConsts.gat_Click, SpaTextConsts.gatThemeGreen, 1); 

							editor.putString(
									SpaTextConsts.THEME_SELECT,
									SpaTextConsts.GREEN_THEME);

							themeOptions.setTheme(SpaTextConsts.GREEN_THEME);
							break;

						case 4:
							googTrack.trackEvent(SpaTextConsts.gat_MenuItem,
									SpaTextConsts.gat_Click, SpaTextConsts.gatThemeDark, 1); 

							editor.putString(
									SpaTextConsts.THEME_SELECT,
									SpaTextConsts.DARK_THEME);

							themeOptions.setTheme(SpaTextConsts.DARK_THEME);
							break;
						case 5:
							googTrack.trackEvent(SpaTextConsts.gat_MenuItem,
									SpaTextConsts.gat_Click, SpaTextConsts.gatThemeLight, 1); 

							editor.putString(
									SpaTextConsts.THEME_SELECT,
									SpaTextConsts.LIGHT_THEME);

							themeOptions.setTheme(SpaTextConsts.LIGHT_THEME);
							break;
						}
						editor.commit();

						// Set theme btn defaults
						if (lsOrientation) {
							shortThemeTxt
									.setText(themeOptions.themeDescrShort);
							shortThemeTxt
									.setTextColor(themeOptions.receiveTextColor);
							shortThemeTxt
									.setBackgroundResource(themeOptions.receiveColor);
						} else {
							themeBtn.setText(themeOptions.themeDescr);
						}
						updateUI();

					}
				}).create();
		ad.show();
	}

	/**
	 * Returns true when the intent carries no AUTH_STATUS extra. Otherwise it returns the extra's
	 * value, and a false value is also saved to the preferences, so that later checks in onCreate
	 * and onRestart refuse as well.
	 */
	public boolean checkAuth(Intent appIntent) {
		boolean retVal = true;

		// Check for consistent auth setting

		if (appIntent.hasExtra(SpaTextConsts.AUTH_STATUS)) {
			retVal = appIntent.getBooleanExtra(
					SpaTextConsts.AUTH_STATUS, false);

			if (!retVal) {
				if (this.editor == null)
					this.editor = settings.edit();
				this.editor.putBoolean(SpaTextConsts.AUTH_STATUS, false);
				this.editor.commit();
			}
		}
		return retVal;
	}

	/**
	 * Uses a daemon timer to cancel the app's message notification once, 500 ms later. The task
	 * cancels its own timer afterwards so that the timer's thread can end.
	 */
	public void clearNotification() {
		// Clear the notification from the Notification area
		final Timer clrNotify = new Timer(TAG + " Clear Notification", true);

		clrNotify.schedule(new TimerTask() {
			public void run() {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancel(R.string.smsNotificationID);
				clrNotify.cancel();
			}
		}, 500);
	}

	/**
	 * Returns a task meant for a background thread. It checks both busy flags every 100 ms until
	 * both are false, then posts UiUpdate to the UI handler, so that a new message never triggers
	 * a rebuild during a send or another rebuild.
	 */
	public Runnable UiWait() {
		return new Runnable() {
			public void run() {
						
				synchronized (this) {
					synchronized (sendInProgress) {
						synchronized (updateUIinProgress) {
							while (sendInProgress | updateUIinProgress) {
								synchronized(this) {
									try {
										this.wait(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}

				SpaTextList.this.UiHandler.post(UiUpdate());
						
			}
		};
	}

	/**
	 * Rebuilds the list from the database, then clears the notification, since the new message is
	 * now on screen.
	 */
	public Runnable UiUpdate() {
		return new Runnable() {
			public void run() {
				updateUI();
				clearNotification();
			}
		};

	}

	/**
	 * All three callbacks apply the same rule: while a send or rebuild is running, a UiWait thread
	 * defers the refresh; otherwise UiUpdate is posted straight to the UI handler. Posting keeps
	 * the view work on the UI thread whichever thread the database calls from.
	 */
	public CheckMessageListener getCheckMessageListener() {
		return new CheckMessageListener() {
			public void onNewMsg() {
				if (SpaTextConsts.debugLevel > 7)
					Log.i(TAG, "getCheckMessageListener: onNewMsg");

				synchronized(sendInProgress) {
					synchronized (updateUIinProgress) {
						if (sendInProgress | updateUIinProgress) {						
							Thread thread = new Thread(null, UiWait(), "UiWait");
							thread.start();
						} else {
							SpaTextList.this.UiHandler.post(UiUpdate());
						}
					}
				}

			}

			public void onSentMsg() {
				if (SpaTextConsts.debugLevel > 7)
					Log.i(TAG, "getCheckMessageListener: onSentMsg");

				synchronized (sendInProgress) {
					synchronized(updateUIinProgress) {
						if (sendInProgress | updateUIinProgress) {
							Thread thread = new Thread(null, UiWait(), "UiWait");
							thread.start();
						} else {
							SpaTextList.this.UiHandler.post(UiUpdate());
						}
					}
				}

			}

			public void onDeliveredMsg() {
				if (SpaTextConsts.debugLevel > 7)
					Log.i(TAG, "getCheckMessageListener: onDeliveredMsg");

				synchronized (sendInProgress) {
					synchronized (updateUIinProgress) {
						if (sendInProgress | updateUIinProgress) {
							Thread thread = new Thread(null, UiWait(), "UiWait");
							thread.start();
						} else {
							SpaTextList.this.UiHandler.post(UiUpdate());
						}
					}
				}
			}
		};
	}
 
	/**
	 * Writes the draft only when the box text differs from the stored copy. It first records the
	 * Editable and focus state so that setupDraftMsg, after resetConfig, can restore focus. It
	 * then updates the existing draft row or inserts a new one.
	 */
	private void saveDraft() { 
		
 		if (!draftMsg.msgTxt.equals(draftMsgTxt.getText().toString())) { 
 			draftMsgConfig = draftMsgTxt.getText();
			draftFocusConfig = draftMsgTxt.isFocused();
			
			draftMsg.msgTxt = draftMsgTxt.getText().toString();
			draftMsg.setDraftMsg(true);
			draftMsg.msgPhoneID = contact.phoneID;
			
			SpaTextDBConn tmpConn = spaTextDB.open(true);
			if (spaTextDB.containsDraft(contact.phoneID)) {
				spaTextDB.updateDraftMsg(draftMsg);									
			} else {
										
				spaTextDB.insertTxtEntry(draftMsg);
			}
			spaTextDB.close(tmpConn);
		}
	}
	
	/**
	 * Loads the contact's messages in the display order and clears their new flags. It then marks
	 * the start and end of each response block: a direction change between sent and received, or a
	 * call-log entry on either side, ends the previous block and starts the next. Example: sent,
	 * sent, received, call log gives the blocks [0,1], [2] and [3].
	 */
	private void getMessages() {
		SpaTextDBConn tmpConn = spaTextDB.open(true);
		txtMsgs = spaTextDB.getContactMessages(
				contact.phoneID, false, themeOptions.threadAscending); 
		if (txtMsgs.length > 0)
			
			spaTextDB.clearNewMsgs(contact.phoneID); 
			
		spaTextDB.close(tmpConn); 

		if (SpaTextConsts.debugLevel > 5)
			Log.i(TAG, "getMessages: # txt msgs: " + txtMsgs.length);

		// An empty thread becomes one placeholder info message with noMessages set, and updateUI
		// checks that flag to show it on its own.
		if (txtMsgs.length < 1) {

			txtMsgs = new SpaTextMsg[1];
			txtMsgs[0] = new SpaTextMsg();
			txtMsgs[0].msgTxt = getString(R.string.sysMsgNoMsgs);
			txtMsgs[0].noMessages = true;
			txtMsgs[0].setInfoMsg(true);

			threadLength
					.setText(getString(R.string.smsTextMsgCount0));
		} else {
			txtMsgs[0].noMessages = false;

			if (txtMsgs.length != 1) {
				txtMsgs[0].setInfoMsg(false);
				txtMsgs[0].startResponse = true;

				for (int i = 1; i < txtMsgs.length; i++) {
					txtMsgs[i].setInfoMsg(false);

					if (txtMsgs[i].isCallLog()) {
						txtMsgs[i - 1].endResponse = true; 

						txtMsgs[i].startResponse = true;
					} else if ((txtMsgs[i].isSentMsg() ^ txtMsgs[i - 1]
							.isSentMsg()) | txtMsgs[i - 1].isCallLog()) {												
						txtMsgs[i - 1].endResponse = true; 
						txtMsgs[i].startResponse = true;
					}

					if (SpaTextConsts.debugLevel > 10)
						Log.i(TAG,
								"getMessages: start or end reponse - msg: "
										+ txtMsgs[i].msgID + " ; start: "
										+ txtMsgs[i].startResponse
										+ " ; end: "
										+ txtMsgs[i].endResponse);
					if (SpaTextConsts.debugLevel > 10)
						Log.i(TAG,
								"getMessages: receivedMsgFlg: "
										+ txtMsgs[i].isReceivedMsg()
										+ " ; callLogFlg: "
										+ txtMsgs[i].isCallLog()
										+ " ; new msg: " + txtMsgs[i].isNewMsg());

				}

				// end the final msg
				txtMsgs[txtMsgs.length - 1].endResponse = true; 

				threadLength
						.setText("("
								+ txtMsgs.length + " "
								+ getString(R.string.smsTextMsgCountPlural) + ")");
			} else {
				// A single message is both the start and the end of its own block, and the
				// singular count label is used.
				txtMsgs[0].setInfoMsg(false);
				txtMsgs[0].endResponse = true; 
				txtMsgs[0].startResponse = true;

				threadLength
						.setText("("
								+ txtMsgs.length + " "
								+ getString(R.string.smsTextMsgCount1) + ")");
			}

		}
	}
	
	
	/**
	 * Performs a full rebuild on each call: reload from the database, create a new group and
	 * adapter, insert every message into its group, then add one section per non-empty group.
	 * Sections keep the group array order for descending threads and reverse it for ascending
	 * ones, so the layouts read in the matching direction.
	 */
	private void updateUI() {
		synchronized(updateUIinProgress) {
			updateUIinProgress = true;
		
			getMessages();
	
			if (SpaTextConsts.debugLevel > 5)
				Log.i(TAG, "updating UI");
	
			if (mInflater == null)
				mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			txtMsgListGroup = new SpaTextSMSListGroup(spaContext, mInflater);
			txtMsgListGroup.msgTextSize = themeOptions.textSize;
	
			txtSepMsgAA = new SpaSeparatedListAdapter(
					spaContext, themeOptions);
	
			txtSepMsgAA.limitCount = 5000;
	
			ArrayList<SpaTextMsg> tmpMsgList = new ArrayList<SpaTextMsg>();
	
			if (SpaTextConsts.debugLevel > 9)
				Log.i(TAG, "checking message list");
	
			if (!txtMsgs[0].noMessages) {
				if (SpaTextConsts.debugLevel > 9)
					Log.i(TAG, "checking message list: found messages");
	
				int i;
				// Iterate through the txt messages and add them to the Listgroup
				for (i = 0; i < txtMsgs.length; i++) {
					txtMsgListGroup.insert(txtMsgs[i]);
				}
				
				// Add the Message Group -> Txt Msg List to the separated list
				if (themeOptions.threadAscending) {
					SpaTextSMSList[] tmpLists = txtMsgListGroup.msgGroup;
					// Walks the group array from the end. Example: for length 3 the indices are 2,
					// 1 and 0, and null slots (groups with no messages) are skipped.
					for (i=tmpLists.length; i > 0; i--) {
						if (tmpLists[i-1] != null) {
							txtSepMsgAA.addSection(tmpLists[i-1].listTitle, tmpLists[i-1].msgListAA);
						}
					}
				} else {
					for (SpaTextSMSList tmpList : txtMsgListGroup.msgGroup) {
						if (tmpList != null) {
							txtSepMsgAA.addSection(tmpList.listTitle, tmpList.msgListAA);
						}
					}
				}
			} else {
				if (SpaTextConsts.debugLevel > 9)
					Log.i(TAG, "checking message list: no messages");
	
				tmpMsgList.add(txtMsgs[0]);
				// The placeholder gets its own list in group 0 under the first group title, so the
				// list shows one section containing the "no messages" row.
				txtMsgListGroup.addList(0, SpaTextSMSListGroup.msgGroupTitle[0], tmpMsgList);
				txtSepMsgAA.addSection(txtMsgListGroup.getGroup(0).listTitle, txtMsgListGroup.getGroup(0).msgListAA);
	
			}
	
			setListAdapter(txtSepMsgAA);
			txtSepMsgAA.notifyDataSetChanged();
			updateUIinProgress = false;
				
			if (!scrollListenerSet) {
				getListView().setOnScrollListener(this);
				scrollListenerSet = true;
			}
			
			// Ascending threads scroll to the last row and descending threads to the first, so the
			// newest messages are in view either way.
			if (themeOptions.threadAscending)
				getListView().setSelection(txtSepMsgAA.getCount()-1);
			else
				getListView().setSelection(0);
			
			// Fast scrolling is switched on once the thread has more than 30 messages and is never
			// switched off again here.
			if ((txtMsgListGroup.getMsgCount() > 30) && !getListView().isFastScrollEnabled()) {				
				getListView().setFastScrollEnabled(true);
			}
			
			if (SpaTextConsts.debugLevel > 7)
				Log.i(TAG, "updateUI: txtMsgListGroup.getMsgCount(): " + txtMsgListGroup.getMsgCount() + " setFastScrollEnabled:" + getListView().isFastScrollEnabled());

		}
	}

	/**
	 * Messages for isSpaId contacts go out through SpaMailMsg on a new thread, not as SMS. The
	 * sender account comes from the "SubID" and "SubCd" preferences, the recipient is derived from
	 * the phone id, the text goes in the subject, and the body is fixed. The outcome is only
	 * logged; the stored row is not updated here.
	 */
	private void sendMsg(String contactId, String message) {
		if (SpaTextConsts.debugLevel > 7)
			Log.i(TAG, "send Msg");

		String pNum = contactId;
		String msg = message;

		String mySubID = settings.getString("SubID", "");
		String mySubCd = settings.getString("SubCd", "");

		Thread msgT = new Thread() {
			public void run() {

				SpaMailMsg sender = new SpaMailMsg(mySubID + "@textrelay.example", mySubCd);

				sender.setHost("smtp.textrelay.example");

				try {
					String[] toAddr = { pNum + "@textrelay.example" };
					sender.setTo(toAddr);
					sender.setFrom(mySubID + "@textrelay.example");
					sender.setSubject(msg);
					sender.setBody("test");

					if (SpaTextConsts.debugLevel > 1)
						Log.i("SendMsg", "Sending msg...");

					if (sender.send()) {
						if (SpaTextConsts.debugLevel > 5)
							Log.i("SendMsg", "Msg sent to: " + pNum

							+ "@textrelay.example");
					} else {
						if (SpaTextConsts.debugLevel > 5)
							Log.i("SendMsg", "Msg not sent to: " + pNum

							+ "@textrelay.example");
					}

				} catch (Exception e) {
					if (SpaTextConsts.debugLevel > 1)
						Log.e("SendMail", e.getMessage(), e);
					if (SpaTextConsts.debugLevel > 1)
						Log.i("SendMsg", "Phone ID: " + mySubID

						+ "@textrelay.example");

					if (SpaTextConsts.debugLevel > 1)
						Log.i("SendMsg", "Phone Destination: " + pNum

						+ "@textrelay.example");
				}
			}
		};
		msgT.start();
	}

	/**
	 * Raises the row limit by 250 when the last visible row is within 50 rows of the end and the
	 * group holds more messages than the limit. Example: totalCount 5000, firstVisible 4940 and
	 * visibleCount 12 give 5002 ≥ 5000, so with 6000 messages the limit becomes 5250.
	 */
	public void onScroll(AbsListView view, int firstVisible, int visibleCount,
			int totalCount) {

		boolean loadMore = firstVisible + visibleCount + 50 >= totalCount
				&& txtMsgListGroup.getCount() > txtSepMsgAA.limitCount;
		if (SpaTextConsts.debugLevel > 1)
			Log
					.i(TAG, "onScroll: firstVisible: " + firstVisible
							+ " ; visibleCount: " + visibleCount
							+ " ; totalCount: " + totalCount + " ; loadMore: "
							+ loadMore + " ; txtMsgListGroup.getCount(): "
							+ txtMsgListGroup.getCount()
							+ " ; txtSepMsgAA.limitCount: "
							+ txtSepMsgAA.limitCount);

		if (loadMore) {
			txtSepMsgAA.limitCount += 250;
			txtSepMsgAA.notifyDataSetChanged();
			if (SpaTextConsts.debugLevel > 1)
				Log.i(TAG, "onScroll: loaded more: limit: "
						+ txtSepMsgAA.limitCount);
		}

	}

	public void onScrollStateChanged(AbsListView view, int s) {
	}

	/**
	 * Runs on the UI thread for each new ad request from the handler. Under the isBeingDestroyed
	 * lock, it loads the request into adView unless teardown has begun, in which case it sets
	 * needAd on the listener and loads nothing.
	 */
	private Runnable returnAd = new Runnable() {
		public void run() {
			if (adHandler != null) {
				synchronized (adHandler.isBeingDestroyed) {
					if (!adHandler.isBeingDestroyed) {
						adView.loadAd(adHandler.getAdRequest());
					} else {
						adListener.needAd = true;
					}
				}
				if (SpaTextConsts.debugLevel > 0)
					Log.i(TAG, "returnAd thread: AdMob got new ad...");
				Log.i("Ads", "SPA: requesting new ad " + TAG);

			} else {
				Log.i(TAG, "returnAd thread: adHandler dead");
			}
		}
	};

	/**
	 * Pauses the handler and stops any load in progress. A failure while stopping is only logged,
	 * so pausing always continues.
	 */
	public void stopAds() {
		if (adHandler != null)
			adHandler.pauseAds();

		try {
			if (adView.isRefreshing())
				adView.stopLoading();
		} catch (Exception e) {
			if (SpaTextConsts.debugLevel > 7) {
				Log.i(TAG, "stopAds: adView.stopLoading: error");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Teardown order: first mark the handler as being destroyed under its lock so returnAd stops
	 * loading, then stop and destroy the view, then stop the handler's timer and drop the
	 * reference. Every step catches its own exceptions so that one failure does not skip the rest.
	 */
	public void destroyAds() {
			
		if (adView != null) {
			try {
				synchronized (adHandler.isBeingDestroyed) {
					adHandler.isBeingDestroyed = true;
				}
			} catch (Exception e) {
			}
		}

		try {
			if (adView.isRefreshing())
				adView.stopLoading();
		} catch (Exception e1) {
		}

		if (adView != null) {
			try {
				adView.stopLoading();
				adView.destroy();
			} catch (Exception e) {
				if (SpaTextConsts.debugLevel > 7) {
					Log.i(TAG, "destroyAds: adView stopping: error");
					e.printStackTrace();
				}
			}
		}
		if (adHandler != null) {
			try {
				if (SpaTextConsts.debugLevel > 7)
					Log.i(TAG, "destroyAds: AdHandler stopping...");
				adHandler.checkAd = false;
				adHandler.stopAdTimer();
				adHandler = null;
			} catch (Exception e) {
				if (SpaTextConsts.debugLevel > 7) {
					Log.i(TAG, "destroyAds: AdHandler stopping: error");
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Rebuilds the whole screen in place. The draft is saved first because setupLayout inflates a
	 * new edit box and setupDraftMsg reloads the draft from the database. Unlike onCreate, the
	 * list is rebuilt synchronously through updateUI and the existing ad thread is resumed, not
	 * restarted.
	 */
	public void resetConfig() {

		// Save the draft, stop ads and rebuild the activity views
		saveDraft();
		stopAds();
		
		if (SpaTextConsts.debugLevel > 2)
			Log.i(TAG, "resetConfig: stopped all... restarting");

		initVariables(savedState);
		getContact();
		setupTheme();
		setupLayout();
		setupAdHandler();
		setupDraftMsg();
		setupListAdapter();
		setupSendBtn();

		updateUI();
		resumeAds();
		listenForMessages(true);

		if (waitDialog.isShowing()) 
			waitDialog.cancel();
	}

	/**
	 * The platform delivers this callback only for configuration changes the activity declares it
	 * handles. The screen is then rebuilt in place, and setupLayout picks the landscape or
	 * portrait layout from the new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (SpaTextConsts.debugLevel > 2)
			Log.i(TAG, "onConfigurationChanged: screen orientation changed");
		resetConfig();
	}

	/**
	 * Starts from the display's reported orientation value. If that equals ORIENTATION_UNDEFINED,
	 * it falls back to the resource configuration, and if that is also undefined, it compares
	 * width and height: equal gives square, narrower gives portrait, and anything else gives
	 * landscape.
	 */
	public int getScreenOrientation() {
		Display display = getWindowManager().getDefaultDisplay();

		int orientation = display.getOrientation();

		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			Configuration config = getResources().getConfiguration();
			orientation = config.orientation;

			if (SpaTextConsts.debugLevel > 7)
				Log.i(TAG, "getScreenOrientation:screen orientation undefined, config.orientation: "
								+ orientation);

			if (orientation == Configuration.ORIENTATION_UNDEFINED) {
				if (display.getWidth() == display.getHeight()) {
					orientation = Configuration.ORIENTATION_SQUARE;
					if (SpaTextConsts.debugLevel > 7)
						Log.i(TAG, "getScreenOrientation:screen orientation square: "
										+ orientation);
				} else {
					if (display.getWidth() < display.getHeight()) {
						if (SpaTextConsts.debugLevel > 7)
							Log.i(TAG, "getScreenOrientation:screen orientation portrait: "
									+ orientation);
						orientation = Configuration.ORIENTATION_PORTRAIT;
					} else {
						if (SpaTextConsts.debugLevel > 7)
							Log.i(TAG, "getScreenOrientation:screen orientation landscape (by default): "
											+ orientation);
						orientation = Configuration.ORIENTATION_LANDSCAPE;
					}
				}
			}
		}
		if (SpaTextConsts.debugLevel > 7)
			Log.i(TAG, "getScreenOrientation:screen orientation: "
					+ orientation);
		return orientation;
	}

	/**
	 * Unregisters the database callback first so no refresh runs during the save, then saves the
	 * draft, pauses ads, and dismisses the loading dialog if it is still up.
	 */
	public void onPause() {
		// Remove our listener
		listenForMessages(false);
		
		saveDraft();
		stopAds();

		// Cancel the Dialog, if showing
		if (waitDialog.isShowing()) 
			waitDialog.cancel();

		super.onPause();
	}

	/** Called when the activity is no longer visible. */
	@Override
	public void onStop() {
		// Adds the time since onResume to the running total. Example: resumed at 1,000 ms and
		// stopped at 61,000 ms adds 60,000 ms.
		setResult(RESULT_OK);
		
		pageTotalTime += Calendar.getInstance().getTimeInMillis()-pageStartTime;
		pageStartTime = 0;
		pageViews++;
		
		super.onStop();
	}

	@Override
    public void onDestroy() {
        // Stop the tracker when it is no longer needed.
		try {
			if (this.googTrack != null) {
				this.googTrack.dispatch();		
				this.googTrack.trackEvent(SpaTextConsts.gat_Info, SpaTextConsts.gat_PageInfo, SpaTextConsts.gatPageView, this.pageViews);
				this.googTrack.trackEvent(SpaTextConsts.gat_Info, SpaTextConsts.gat_PageInfo, SpaTextConsts.gatPageTime, (int)this.pageTotalTime);
				this.googTrack.dispatch();
				if (this.pageViews > 0) {
					googTrack.trackEvent(SpaTextConsts.gat_Info, SpaTextConsts.gat_PageInfo, SpaTextConsts.gatPageAveTime, (int)this.pageTotalTime/this.pageViews);
					googTrack.dispatch();
				}
				
				this.googTrack.trackEvent(SpaTextConsts.gat_Info, SpaTextConsts.gat_Ads, SpaTextConsts.gatAdRequests, (int)adListener.requestCount); 
				this.googTrack.trackEvent(SpaTextConsts.gat_Info, SpaTextConsts.gat_Ads, SpaTextConsts.gatAdImpressions, (int)adListener.adCount); 
				if ((adListener.requestCount - adListener.pauseCount) > 0)
					this.googTrack.trackEvent(SpaTextConsts.gat_Info, SpaTextConsts.gat_Ads, SpaTextConsts.gatAdAveRequestTime, (int)adListener.adTotalTime/(int)(adListener.requestCount-adListener.pauseCount));
				
				googTrack.dispatch();
				googTrack.stop();
				googTrack = null;
			}
		} catch (Exception e) { }

		destroyAds();
		
		super.onDestroy();
	}
}
