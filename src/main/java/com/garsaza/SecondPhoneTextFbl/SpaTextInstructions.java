package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The <code>SpaTextInstructions</code> class defines the displays and actions for the SecondPhone Text Instructions dialog box.
 * 
 * The Instructions dialog box is void of actions except for clicking continue which closes the instructions box and returns the App 
 * to the normal, unobstructed interface. 
 */
public class SpaTextInstructions extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splashinstructions);
        showInstructions();
        setResult(RESULT_OK);
	}
    
    private void showInstructions() {
        TextView instructions = (TextView) findViewById(R.id.instructionsLbl);
        instructions.setText(getText(R.string.instSplashText));
	}
    
    public void instContinue (View v) {
		finish();
	}

}
