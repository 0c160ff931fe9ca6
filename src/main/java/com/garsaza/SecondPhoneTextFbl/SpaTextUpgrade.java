/*
 * Upgrade screen that adjusts its header text to the license flags in SpaTextConsts and offers
 * purchase dialogs that open store links. Each purchase dialog's Buy button starts an ACTION_VIEW
 * intent on a URI read from a string resource, while Cancel just closes it. The promo feature
 * dialog and the instructions buttons all lead to appInstructionsLaunch, which opens
 * SpaTextPromoInstructions for a result.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SpaTextUpgrade extends Activity {
    Context spaContext;
	private LayoutInflater mInflater;
    RelativeLayout optionUnlimited;
    TextView upgradeHeader;
    TextView upgradeDescr;
    Bundle savedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.upgrade_options);

	    // Save this in case of screen change, save bundle for reuse
	    savedState = savedInstanceState;

	    // save this for dialogs
	    spaContext = this;

		// Setup layout inflater
	    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // In the free build the layout's default texts are left as they are; only the licensed
	    // build rewrites the header and label.
	    if(SpaTextConsts.freeVersion == false){
		    upgradeHeader = (TextView)findViewById(R.id.upgradeOptionsHeader);
		    upgradeDescr = (TextView)findViewById(R.id.upgradeOptionsLbl);
		    // An unverified license gets the alternate header and label, and the unlimited option
		    // stays visible.
		    if( SpaTextConsts.licenseVerified == false ) {
			    upgradeHeader.setText(R.string.upgradeOptionsLicHeader2Txt);
			    upgradeDescr.setText(R.string.upgradeOptionsLicLbl2Txt);
		    } else {
			    // With a verified license the unlimited option row is removed from the layout when
			    // showUpgradeOption1 is false.
			    if (SpaTextConsts.showUpgradeOption1 == false){
			    	optionUnlimited = (RelativeLayout) findViewById(R.id.upgradeOptionsApp1);
			    	optionUnlimited.setVisibility(View.GONE);
			    }
			    upgradeHeader.setText(R.string.upgradeOptionsLicHeaderTxt);
			    upgradeDescr.setText(R.string.upgradeOptionsLicLblTxt);
		    }

	    }
    }
    

	/**
	 * The URI string is read from resources only when Buy is pressed, and the store intent is
	 * started from this activity.
	 */
	public void createDialogApp1(View cv){
		AlertDialog ad = new AlertDialog.Builder(spaContext)
        .setTitle(R.string.unlicensed_dialog_title)
 	    .setMessage(R.string.unlicensed_dialog_body)
 	    .setPositiveButton(R.string.configDialogBuy, new DialogInterface.OnClickListener() { 
 		    public void onClick(DialogInterface dialog, int whichButton) { 
                // Link to marketplace app
                Intent marketIntent = new Intent(
                		Intent.ACTION_VIEW, 
                		Uri.parse(spaContext.getString(R.string.contactsUpgradeLink)));
                startActivity(marketIntent);
            }
         })
        .setNegativeButton(R.string.configDialogCancel, new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
	            /* User clicked Cancel */ 
 		    	dialog.cancel();
        	}
        })
        .create();
        ad.show();
	}

	/**
	 * Same buy or cancel dialog as createDialogApp1, with its own title, body and store link.
	 */
	public void createDialogApp2Option1(View cv){
		AlertDialog ad = new AlertDialog.Builder(spaContext)
        .setTitle(R.string.upgradeapp2_dialog_title1)
 	    .setMessage(R.string.upgradeapp2_dialog_body1)
 	    .setPositiveButton(R.string.configDialogBuy, new DialogInterface.OnClickListener() { 
 		    public void onClick(DialogInterface dialog, int whichButton) { 
                // Link to marketplace app
                Intent marketIntent = new Intent(
                		Intent.ACTION_VIEW, 
                		Uri.parse(spaContext.getString(R.string.upgradeOptionApp2MarketLink1)));
                startActivity(marketIntent);
            }
         })
        .setNegativeButton(R.string.configDialogCancel, new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
	            /* User clicked Cancel */ 
 		    	dialog.cancel();
        	}
        })
        .create();
        ad.show();
	}

	/**
	 * Same buy or cancel dialog as createDialogApp1, with its own title, body and store link.
	 */
	public void createDialogApp2Option2(View cv){
		AlertDialog ad = new AlertDialog.Builder(spaContext)
        .setTitle(R.string.upgradeapp2_dialog_title2)
 	    .setMessage(R.string.upgradeapp2_dialog_body2)
 	    .setPositiveButton(R.string.configDialogBuy, new DialogInterface.OnClickListener() { 
 		    public void onClick(DialogInterface dialog, int whichButton) { 
                // Link to marketplace app
                Intent marketIntent = new Intent(
                		Intent.ACTION_VIEW, 
                		Uri.parse(spaContext.getString(R.string.upgradeOptionApp2MarketLink2)));
                startActivity(marketIntent);
            }
         })
        .setNegativeButton(R.string.configDialogCancel, new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) { 
	            /* User clicked Cancel */ 
 		    	dialog.cancel();
        	}
        })
        .create();
        ad.show();
	}


   /**
    * The dialog is built anew on every tap, so each view of the promo gets a fresh inflated
    * layout.
    */
   public void appPromoFeatures( View cv ) {
		AlertDialog alert = getAlert(spaContext);
	   alert.show();
	}

	  /**
	   * The feature text is HTML from promoFeatBody; the positive button goes to the instructions
	   * screen, and the negative button uses a literal "Done" label rather than a resource.
	   */
	  public AlertDialog getAlert(Context ctx){
		  View textEntryView = mInflater.inflate(R.layout.featureview, null);
	      TextView featureTextView = (TextView) textEntryView.findViewById(R.id.featuretext);
	      featureTextView.setText(Html.fromHtml( getText(R.string.promoFeatBody).toString() ));
	      
	    AlertDialog ad = new AlertDialog.Builder(spaContext)
	    .setTitle(R.string.promoFeatTitle)
	    .setView(textEntryView)
	    .setPositiveButton( R.string.upgradeOptionApp2InstBtnTxt,
                new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int whichButton) { 
                	appInstructionsLaunch();
                }
        })
	    .setNegativeButton("Done", new DialogInterface.OnClickListener() { 
	    	public void onClick(DialogInterface dialog, int whichButton) { 
	    		dialog.cancel();
	    		}
	    })
	    .create();
	      return ad;

	  }

   public void appPromoInstructions( View cv ) {
       // Both the page button and the dialog button end in the no-argument appInstructionsLaunch,
       // so the launch logic lives in one place.
       appInstructionsLaunch( cv );
    }

    /**
     * Launch instructions from button click on this page
     */
    public void appInstructionsLaunch( View cv ) {
       appInstructionsLaunch();	
    }
    
    /**
     * Launch instructions from button click on dialog
     */
    public void appInstructionsLaunch() {
        Intent promoInstIntent = new Intent(this, SpaTextPromoInstructions.class);
        // Started for a result with request code SpaTextConsts.PROMOINST.
        startActivityForResult(promoInstIntent, SpaTextConsts.PROMOINST);
        
    }
    
}
