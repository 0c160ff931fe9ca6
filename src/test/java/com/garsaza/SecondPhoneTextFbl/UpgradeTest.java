/*
 * Walks the upgrade screen and the promo tutorial under Robolectric, clicking on-screen buttons
 * and then dialog buttons, and checks each started intent. pressAndOpened presses a button on the
 * newest dialog, drains the main looper and takes the next started activity; assertOpensLink then
 * checks it is a VIEW intent for a string resource. The intents caught this way are fed into the
 * next screen's build, so the screens are driven in the order the app opens them.
 */
package com.garsaza.SecondPhoneTextFbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The upgrade options and the promo tutorial: their links and screens, with the licence checks kept.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * Set fresh before each test and used to resolve the string resources that expected values are
	 * compared against.
	 */
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Presses the button of the latest dialog and returns the link the screen then opened. */
	static Intent pressAndOpened(Activity screen, int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Dialog button clicks are delivered through the main looper, so without this idle the
		// started activity may not be recorded yet.
		shadowOf(Looper.getMainLooper()).idle();
		// This consumes the recorded intent and gives null when none was started, so a missing
		// link shows up as a NullPointerException in the caller.
		return shadowOf(screen).getNextStartedActivity();
	}

	void assertOpensLink(Intent opened, int link) {
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(app.getString(link), opened.getDataString());
	}

	@Test
	public void upgradeAndTutorialOpenTheirLinksAndTheFreeLimitsStay() {
		SpaTextUpgrade upgrade = Robolectric.buildActivity(SpaTextUpgrade.class).setup().get();
		assertEquals(app.getString(R.string.upgradeOptionsHeaderTxt),
				((TextView) upgrade.findViewById(R.id.upgradeOptionsHeader)).getText().toString());
		upgrade.findViewById(R.id.upgradeOptionsApp1MarketBtn).performClick();
		assertOpensLink(pressAndOpened(upgrade, DialogInterface.BUTTON_POSITIVE), R.string.contactsUpgradeLink);
		upgrade.findViewById(R.id.upgradeOptionsApp2MarketBtn2).performClick();
		assertOpensLink(pressAndOpened(upgrade, DialogInterface.BUTTON_POSITIVE), R.string.upgradeOptionApp2MarketLink2);

		// the features dialog leads to the tutorial
		upgrade.findViewById(R.id.upgradeOptionsApp2FeatBtn).performClick();
		AlertDialog features = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.promoFeatBody),
				((TextView) features.findViewById(R.id.featuretext)).getText().toString());
		Intent tutorial = pressAndOpened(upgrade, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SpaTextPromoInstructions.class.getName(), tutorial.getComponent().getClassName());

		// Built from the intent the features dialog started, so the tutorial gets whatever extras
		// that intent carried.
		SpaTextPromoInstructions inst1 = Robolectric.buildActivity(SpaTextPromoInstructions.class, tutorial).setup().get();
		inst1.findViewById(R.id.promoAuthenticateBtn).performClick();
		Intent next = shadowOf(inst1).getNextStartedActivity();
		assertEquals(SpaTextPromoInst2.class.getName(), next.getComponent().getClassName());
		assertTrue(inst1.isFinishing());

		// each button explained in turn, then the market link is offered
		SpaTextPromoInst2 inst2 = Robolectric.buildActivity(SpaTextPromoInst2.class, next).setup().get();
		View market = inst2.findViewById(R.id.promoAuthMarketBtn);
		// The loop checks visibility before each click, so the market button must stay invisible
		// after zero, one and two explanations and turn visible only after the third.
		int[] steps = { R.id.promoAuthPasswordBtn, R.id.promoSearchBtn, R.id.promoAuthConfigBtn };
		for (int step : steps) {
			assertEquals(View.INVISIBLE, market.getVisibility());
			inst2.findViewById(step).performClick();
			// The neutral button only closes the explanation; no started activity is read here.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, market.getVisibility());
		market.performClick();
		assertOpensLink(pressAndOpened(inst2, DialogInterface.BUTTON_POSITIVE), R.string.upgradeOptionApp2MarketLink2);

		// Checked last, after every upgrade path was taken, so none of them may switch off the
		// free version, verify the licence or change the limit of five contacts.
		assertTrue(SpaTextConsts.freeVersion);
		assertFalse(SpaTextConsts.licenseVerified);
		assertEquals(5, SpaTextConsts.freeVersionContacts);
	}
}
