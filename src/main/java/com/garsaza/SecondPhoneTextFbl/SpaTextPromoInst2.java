package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * This screen displays directional information to the user on how to use the application.
 *
 */
public class SpaTextPromoInst2 extends Activity {
	
	/**
	 * Declare activity variables
	 */
    Bundle savedState;                			// stores saved state data
    Context spaContext;               			// holds reference to self
    TextView loginText;               			// stores reference to login button instructions label
    TextView searchText;              			// stores reference to search recipient button instructions label
    TextView configText;              			// stores reference to configuration button instructions label
    TableLayout loginBorder;          			// stores reference to login button border
    TableLayout searchBorder;         			// stores reference to search recipient button border
    TableLayout configBorder;         			// stores reference to configuration button border
	Button loginBtn;
    Button doneBtn;                   			// stores reference to done button
    Button marketBtn;                 			// stores reference to market button
    boolean loginViewed = false;      			// initializes login view instructions flag
    boolean searchViewed = false;     			// initializes search view instructions flag
    boolean configViewed = false;     			// initializes configuration view instructions flag
	
	/**
	 * Activity initialization
	 * 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_inst2);
        
        savedState = savedInstanceState;
        spaContext = this;

        loginBorder = (TableLayout)findViewById(R.id.promoLoginInstBorder);
        searchBorder = (TableLayout)findViewById(R.id.promoSearchInstBorder);
        configBorder = (TableLayout)findViewById(R.id.promoConfigInstBorder);
        loginText = (TextView)findViewById(R.id.promoAuthLoginBtnInstTxt);
        searchText = (TextView)findViewById(R.id.promoAuthSearchBtnTxt);
        configText = (TextView)findViewById(R.id.promoAuthConfigBtnTxt);
        doneBtn = (Button)findViewById(R.id.promoAuthDoneBtn);
        marketBtn = (Button)findViewById(R.id.promoAuthMarketBtn);
        loginBtn = (Button)findViewById(R.id.promoAuthPasswordBtn);
        
		// initializes the highlighting of the login button
		highlightButtons();
    }
    
	/**
	 * This function handles the onClick event of the login instruction button.
	 * 
	 * @param View handle to the button that was pressed
	 */
	public void promoLoginInst(View v){
        AlertDialog ad;
		ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.promoAuthLoginTitle)
		.setMessage(R.string.promoAuthLoginMsg)
		.setNeutralButton("Done", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	loginViewed = true;
		    	
		    	// update arrow highlights
				highlightButtons();		    
		    	dialog.cancel();
		    }
		})  
		.create();
		ad.show();
	}
	
	/**
	 * This function handles the onClick event of the search instruction button.
	 * 
	 * @param View handle to the button that was pressed
	 */
	public void promoSearchInst(View v){
        AlertDialog ad;
		ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.promoAuthSearchTitle)
		.setMessage(R.string.promoAuthSearchMsg)
		.setNeutralButton("Done", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	searchViewed = true;
		    
		    	// update arrow highlights
				highlightButtons();		    
		    	dialog.cancel();
		    }
		})  
		.create();
		ad.show();
	}

	/**
	 * This function handles the onClick event of the configuration instruction button.
	 * 
	 * @param View handle to the button that was pressed
	 */
	public void promoConfigInst(View v){
        AlertDialog ad;
		ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.promoAuthConfigTitle)
		.setMessage(R.string.promoAuthConfigMsg)
		.setNeutralButton("Done", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	configViewed = true;

		    	// update arrow highlights
				highlightButtons();		    
		    	dialog.cancel();
		    }
		})  
		.create();
		ad.show();
	}
                                                                              
	/**
	 * This function handles the highlighting of the login, search, and configuration buttons                
	 * 
	 */
	public void highlightButtons(){
		// If none have been viewed, highlight login arrow
		if(!configViewed && !searchViewed && !loginViewed){
			loginBorder.setPadding(2, 2, 2, 2);
			loginBtn.setEnabled(true);
			searchBorder.setPadding(0, 0, 0, 0);
			searchText.setVisibility(View.INVISIBLE);
			configBorder.setPadding(0, 0, 0, 0);
			configText.setVisibility(View.INVISIBLE);
		}
		// If login arrow has been viewed, highlight search arrow
		else if (loginViewed && !searchViewed && !configViewed){
			// Reset arrow borders and setup...
			loginBorder.setPadding(0, 0, 0, 0);
			loginBtn.setEnabled(false);
			// ...then highlight search arrow
			searchBorder.setPadding(2, 2, 2, 2);
			searchText.setVisibility(View.VISIBLE);
			configBorder.setPadding(0, 0, 0, 0);
			configText.setVisibility(View.INVISIBLE);
			loginText.setVisibility(View.INVISIBLE);
		}
		else if (loginViewed && searchViewed && !configViewed){
			// Reset arrow borders and setup...
			loginBorder.setPadding(0, 0, 0, 0);
			loginBtn.setEnabled(false);
			searchBorder.setPadding(0, 0, 0, 0);
			searchText.setVisibility(View.INVISIBLE);
			// ...then highlight configuration arrow
			configBorder.setPadding(2, 2, 2, 2);
			configText.setVisibility(View.VISIBLE);
			loginText.setVisibility(View.INVISIBLE);
		}		
		// If all instructions have been viewed, setup final screen and remove arrows
		else{
			loginBorder.setPadding(0, 0, 0, 0);
			loginBtn.setEnabled(false);
			searchBorder.setPadding(0, 0, 0, 0);
			searchText.setVisibility(View.INVISIBLE);
			configBorder.setPadding(0, 0, 0, 0);
			configText.setVisibility(View.INVISIBLE);
			
			// Show the done and market buttons
			doneBtn.setText(getString(R.string.promoAuthCompleteTxt));
			doneBtn.setEnabled(true);
			doneBtn.setVisibility(View.VISIBLE);
			marketBtn.setText(getString(R.string.upgradeOptionApp2MarketBtn2Txt));
			marketBtn.setEnabled(true);
			marketBtn.setVisibility(View.VISIBLE);
			loginText.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The function displays a link to the user on how to obtain the full version from the android market.
	 * 
	 * @param View handle to the button that was pressed.
	 */
	public void goToMarket(View v){
		// displays a dialog with the marketplay link to the paid version
        AlertDialog ad;
        ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.upgradeapp2_instMarket_title)
		.setMessage(R.string.upgradeapp2_instMarket_body)
		.setPositiveButton(R.string.configDialogBuy, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which){
				// if user chooses, open the market link
		    	Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(spaContext.getString(R.string.upgradeOptionApp2MarketLink2)));
		    	startActivity(marketIntent);
		    	finish();
	    	}
	    })
		.setNegativeButton(R.string.configDialogCancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which){
				// go back to base screen
				dialog.cancel();
			}
		})
		.create();
		ad.show();
	}
	
	/**
	 * This function handles the onClick event of the done button.
	 * 
	 * @param View handle to respective buttons that was pressed. 
	 */
	public void instDone(View v){
		// Set return result as OK
		setResult(RESULT_OK);
		finish();
	}
}
