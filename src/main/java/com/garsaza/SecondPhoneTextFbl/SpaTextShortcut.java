/*
 * Lets the user pick one of three icons and a name, then asks the launcher to add a home screen
 * shortcut for the app. onCreate stores the name field, the inflater and the context, and both
 * dialogs depend on them. An icon handler stores its choice in shortcutIcon and opens the confirm
 * dialog. Confirming trims the name and writes it back to the main field. installShortcut then
 * sends the broadcast, shows a toast and finishes the activity with RESULT_OK.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The <code>SpaTextShortcut</code> class lets the user pick a name and an icon and adds a home screen shortcut
 * with them that opens the application.
 */
public class SpaTextShortcut extends Activity {

	EditText shortcutNameTxt;
	TextView shortcutHelpTxt;
	/**
	 * Starts at icon1, so shortcutChange uses icon1 when no icon has been picked.
	 */
	int shortcutIcon = R.drawable.icon1;
	/**
	 * Set to the activity itself in onCreate; both dialog builders use it.
	 */
	Context spaContext;
	private LayoutInflater mInflater;

	String TAG = "SpaTextShortcut";

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.shortcut_menu, menu);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; every other item returns false.
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.shortcutHelp:
        	helpDialog();
            result = true;
            break;
        default:
          result = false;
        } //end switch

        return result;
    } //end overrides options menu

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shortcutset);

        shortcutNameTxt = (EditText) findViewById(R.id.shortcutEditTxt);
        shortcutHelpTxt = (TextView) findViewById(R.id.shortcutHelptext);
        // The help string resource is parsed as HTML, so markup in it shows up as styling.
        shortcutHelpTxt.setText(Html.fromHtml(getText(R.string.shortcutPageHelp).toString()));

        spaContext = this;
        // helpDialog and shortcutDialog both inflate with this, so they can only run after
        // onCreate.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    } //End onCreate

    public void helpDialog(){
    	// The dialog is opened from the options menu, so the menu is closed first.
    	closeOptionsMenu();
        // Get the XML view
        View helpTextView = mInflater.inflate(R.layout.helpview, null);
        TextView helpText = (TextView)helpTextView.findViewById(R.id.helptext);
        helpText.setText(Html.fromHtml(getText(R.string.shortcutHelp).toString()));

        AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.shortcutHelpHeader)
		.setView(helpTextView)
		.setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
		}).create();
		ad.show();
    }

    public void shortcutIcon1(View v) {
    	// Each icon handler records its icon and then opens the same dialog; the choice stays in
    	// the field for later calls to shortcutChange.
    	shortcutIcon = R.drawable.icon1;
    	shortcutDialog();
    }

    public void shortcutIcon2(View v) {
    	shortcutIcon = R.drawable.icon2;
    	shortcutDialog();
    }

    public void shortcutIcon3(View v) {
    	shortcutIcon = R.drawable.icon3;
    	shortcutDialog();
    }

    public void shortcutChange(View v) {
    	// Reopens the dialog with the last chosen icon, without changing it.
    	shortcutDialog();
    }

    /**
     * Shows the chosen icon and name for a last check before the shortcut is added.
     */
    public void shortcutDialog() {
    	View nameView = mInflater.inflate(R.layout.shortcutnameview, null);
    	ImageView selPic = (ImageView) nameView.findViewById(R.id.shortcutSelPic);
    	selPic.setImageResource(shortcutIcon);
    	final EditText nameEdit = (EditText) nameView.findViewById(R.id.shortcutNameEdit);
    	// The dialog starts with the main field's name; confirming writes the edited name back to
    	// that field.
    	nameEdit.setText(shortcutNameTxt.getText().toString());

    	AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.shortcutChgLblTxt)
		.setView(nameView)
		.setPositiveButton(getString(R.string.shortcutNameChgBtnTxt), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String name = nameEdit.getText().toString().trim();
				// Blank input is replaced by the decoyActName string; for example "   " trims to
				// "" and so takes that default.
				if (name.length() == 0) name = getString(R.string.decoyActName);
				shortcutNameTxt.setText(name);
				installShortcut(name, shortcutIcon);
			}
		})
		.setNegativeButton(getString(R.string.sysCancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create();
		ad.show();
    }

    /**
     * Asks the launcher to add a home screen shortcut with the given name and icon that opens the home screen.
     */
    public void installShortcut(String name, int icon) {
    	// ACTION_MAIN with CATEGORY_LAUNCHER makes the shortcut open SpaTextConsts.homeClass the
    	// way a launcher icon would.
    	Intent shortcutIntent = new Intent(getApplicationContext(), SpaTextConsts.homeClass);
    	shortcutIntent.setAction(Intent.ACTION_MAIN);
    	shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    	Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
    	addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    	addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
    	// fromContext stores this package and the icon's resource, so the launcher can load the
    	// image from the app.
    	addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, icon));
    	// sendBroadcast returns nothing, so the toast below is shown whether or not a launcher
    	// adds the shortcut.
    	sendBroadcast(addIntent);

    	if (SpaTextConsts.debugLevel > 3) Log.i(TAG, "installShortcut: " + name);
    	Toast.makeText(this, getString(R.string.shortcutChangeTxt), Toast.LENGTH_SHORT).show();
    	setResult(RESULT_OK);
    	finish();
    }
}
