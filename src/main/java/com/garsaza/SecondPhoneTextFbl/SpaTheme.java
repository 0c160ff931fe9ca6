/*
 * Holds the colours and text size a conversation is drawn with. The constructor keeps the context
 * and applies the default theme. setTheme picks one palette by name and passes it to set. set
 * keeps the background colour ids as they are but turns the text colours into colour values and
 * the descriptions into strings, so the context must be stored first.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;

/**
 * The colours and text size a conversation is drawn with. sendColor and receiveColor are colour
 * resource ids for backgrounds; sendTextColor and receiveTextColor are colour values.
 */
public class SpaTheme {
	Context spaContext;
	int sendColor;
	int receiveColor;
	int sendTextColor;
	int receiveTextColor;
	String themeDescr;
	String themeDescrShort;
	boolean threadAscending = false;
	boolean useTheme = false;
	/**
	 * Medium until setTextSize is called.
	 */
	int textSize = SpaTextConsts.txt_med;

	public SpaTheme(Context ctx) {
		spaContext = ctx;
		setTheme(SpaTextConsts.DEFAULT_THEME);
	}

	/**
	 * One of SpaTextConsts' six theme names; any other name gives the standard theme.
	 */
	public void setTheme(String name) {
		// Both text colours default to black; only the blue theme (send text) and the dark theme
		// (both) use white.
		int sendText = R.color.instBlack;
		int receiveText = R.color.instBlack;
		// The constant is the receiver of equals, so a null name fails every test and gives the
		// standard theme.
		if (SpaTextConsts.PINK_THEME.equals(name)) {
			set(R.color.instPink, R.color.instLightPink, sendText, receiveText,
					R.string.smsTextThemeBtnPinkTxt, R.string.smsTextThemeBtnPinkTxtShort);
		} else if (SpaTextConsts.BLUE_THEME.equals(name)) {
			set(R.color.instBlue, R.color.instLightBlue, R.color.instWhite, receiveText,
					R.string.smsTextThemeBtnBlueTxt, R.string.smsTextThemeBtnBlueTxtShort);
		} else if (SpaTextConsts.GREEN_THEME.equals(name)) {
			set(R.color.instMediumGreen, R.color.instLightGreen, sendText, receiveText,
					R.string.smsTextThemeBtnGreenTxt, R.string.smsTextThemeBtnGreenTxtShort);
		} else if (SpaTextConsts.DARK_THEME.equals(name)) {
			set(R.color.instDarkGray, R.color.instVeryDarkGray, R.color.instWhite, R.color.instWhite,
					R.string.smsTextThemeBtnDarkTxt, R.string.smsTextThemeBtnDarkTxtShort);
		} else if (SpaTextConsts.LIGHT_THEME.equals(name)) {
			set(R.color.instVeryLightGray, R.color.instWhite, sendText, receiveText,
					R.string.smsTextThemeBtnLightTxt, R.string.smsTextThemeBtnLightTxtShort);
		} else {
			set(R.color.instLightGray, R.color.instWhite, sendText, receiveText,
					R.string.smsTextThemeBtnTxt, R.string.smsTextThemeStandardTxtShort);
		}
	}

	private void set(int send, int receive, int sendText, int receiveText, int descr, int descrShort) {
		sendColor = send;
		receiveColor = receive;
		// getColor turns the resource id into an actual colour value, while sendColor and
		// receiveColor stay resource ids.
		sendTextColor = spaContext.getResources().getColor(sendText);
		receiveTextColor = spaContext.getResources().getColor(receiveText);
		themeDescr = spaContext.getString(descr);
		themeDescrShort = spaContext.getString(descrShort);
	}

	/**
	 * SpaTextConsts.TEXT_SM, TEXT_MED or TEXT_LRG; anything else gives the medium size.
	 */
	public void setTextSize(String size) {
		// A null or unknown size falls through to medium.
		if (SpaTextConsts.TEXT_SM.equals(size)) {
			textSize = SpaTextConsts.txt_sml;
		} else if (SpaTextConsts.TEXT_LRG.equals(size)) {
			textSize = SpaTextConsts.txt_lrg;
		} else {
			textSize = SpaTextConsts.txt_med;
		}
	}

	public void setTextSize(int size) {
		// Stores the value as given, with no check against the three sizes.
		textSize = size;
	}
}
