package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * This screen displays directional information to a user on how to use the application.
 *
 */
public class SpaTextPromoInstructions extends Activity {
	
	/**
	 * Declare activity variables
	 */
    Bundle savedState;                			// stores saved state data
    Context spaContext;               			// holds reference to self
    
	/**
	 * Activity initialization
	 * 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_inst1);
        
        savedState = savedInstanceState;
        spaContext = this;
        
    }
    
	/**
	 * This function handles the onClick event of the continue button.
	 * 
	 * @param View handle to the button that was pressed
	 */
	public void appInstructions2Launch(View v){
		appInstructions2Launch();
	}

	/**
	 * This function handles launching the second application instruction screen.
	 * 
	 */
	public void appInstructions2Launch(){
    	// launches the second instruction screen
    	Intent promoInst2Intent = new Intent(this, SpaTextPromoInst2.class);
    	startActivity(promoInst2Intent);
    	finish();
    
	}
}
