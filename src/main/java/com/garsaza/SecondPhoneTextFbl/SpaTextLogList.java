/*
 * Shows the access log as a two-line list, with the description on top and its date and time
 * below, and offers a help dialog from the options menu. onCreate reads every entry once through
 * the shared SpaTextDB and formats each stored millisecond time with the default locale's
 * date-time format.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>SpaTextLogList</code> class lists the access log entries, newest first.
 */
public class SpaTextLogList extends ListActivity {

	SpaTextDB spaTextDB;
	Context spaContext;
	String TAG = "SpaTextLogList";

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.log_menu, menu);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the help item is handled here; returning false for the others lets the system
        // handle them.
        switch (item.getItemId()) {
        case R.id.logHelp:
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
		setContentView(R.layout.loglist);
		spaContext = this;

		// The SpaTextDB is shared through the application object; the first screen that needs one
		// creates and registers it.
		if (((SpaTextApp) getApplicationContext()).getSpaTextDB() != null) {
			spaTextDB = ((SpaTextApp) getApplicationContext()).getSpaTextDB();
		}
		else {
			spaTextDB = new SpaTextDB(this);
			((SpaTextApp) getApplicationContext()).setSpaTextDB(spaTextDB);
		}

		// read the access log
		SpaTextDBConn tmpConn = spaTextDB.open(false);
		// Read between open and close so the use count stays balanced and the helper can close
		// once no other screen uses it.
		List<String[]> entries = spaTextDB.getLogEntries();
		spaTextDB.close(tmpConn);

		DateFormat timeFormat = DateFormat.getDateTimeInstance();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String[] entry : entries) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("descr", entry[0]);
			// entry[1] is the decimal millisecond text from getLogEntries, parsed back into a
			// Date.
			row.put("time", timeFormat.format(new Date(Long.parseLong(entry[1]))));
			rows.add(row);
		}
		// The "descr" and "time" keys map, in that order, to the two text views of the platform's
		// two-line row.
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "descr", "time" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	public void helpDialog(){
		closeOptionsMenu();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View helpTextView = inflater.inflate(R.layout.helpview, null);
        TextView helpText = (TextView)helpTextView.findViewById(R.id.helptext);
        // The help text is a string resource with HTML markup, rendered by Html.fromHtml.
        helpText.setText(Html.fromHtml(getText(R.string.logListHelp).toString()));

        AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.logListHelpHeader)
		.setView(helpTextView)
		.setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
		}).create();
		ad.show();
	}
}
