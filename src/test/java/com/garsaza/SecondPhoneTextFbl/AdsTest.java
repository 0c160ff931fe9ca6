/*
 * Runs the two screens that show ads, the message thread and the contact list, under Robolectric.
 * Each test makes the screen's ad handler ask for ads every 50 ms. It then checks that the
 * background asking thread keeps asking while the screen is resumed and goes quiet once it is
 * paused. Destroying the screen must end that thread, and for the thread screen it must also send
 * the request and impression totals to the analytics tracker. setUp stores one contact through
 * Fixture and empties the tracker's record, so each check sees only what the test itself sent.
 */
package com.garsaza.SecondPhoneTextFbl;

import static com.garsaza.SecondPhoneTextFbl.Fixture.*;
import static org.junit.Assert.*;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The ad handlers of the screens that hold an AdView, asking every 50 ms instead of every minute.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * getInstance returns one tracker for the whole process, so reports from earlier tests stay in
	 * it unless setUp removes them.
	 */
	final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

	@Before
	public void setUp() {
		contact(loggedIn(), "5551234567", "Ann", 0);
		// Sending what is still pending before clearing, so nothing queued earlier can land in the
		// record after it was emptied.
		tracker.dispatch();
		tracker.dispatched.clear();
	}

	/** Speeds the handler up, sees it ask, pauses the screen and sees it stop asking. */
	static void asksWhileResumedOnly(ActivityController<?> ctl, AdHandler handler, AdListener counts, Thread asking) {
		// The handler's thread must already be asking, and the listener must want an ad, before
		// the wait time is cut down.
		waitFor(() -> counts.requestCount > 0 && counts.needAd);
		// The new 50 ms pace is set first and only then does resumeAds restart asking, so the
		// restart uses it; four or more requests show it is repeating.
		handler.adWaitTime = 50;
		handler.resumeAds();
		waitFor(() -> counts.requestCount >= 4);
		assertTrue(counts.requestCount >= 4 && asking.isAlive());

		ctl.pause();
		assertEquals(1, counts.pauseCount);
		// Once the asking thread sits in WAITING it has stopped; a count taken then must stay the
		// same after settle().
		waitFor(() -> asking.getState() == Thread.State.WAITING);
		long paused = counts.requestCount;
		settle();
		assertEquals(paused, counts.requestCount);
	}

	@Test
	public void threadAsksForAdsAtItsPaceWhileResumedAndReportsOnDestroy() {
		ActivityController<SpaTextList> ctl = openThread("5551234567");
		SpaTextList t = ctl.get();
		AdListener counts = t.adListener;
		Thread asking = t.adHandlerThread;
		asksWhileResumedOnly(ctl, t.adHandler, counts, asking);
		long paused = counts.requestCount;
		ctl.resume();
		// Resuming must restart asking, so the count has to pass the value it held while paused.
		waitFor(() -> counts.requestCount > paused);
		assertTrue(counts.requestCount > paused);

		ctl.pause().stop().destroy();
		waitFor(() -> !asking.isAlive());
		assertFalse(asking.isAlive());
		// Labels are built as info/ads/<kind>/<count>; with 7 requests the request label ends in
		// "/7", and the test expects the impression label to end in "/0".
		String ads = SpaTextConsts.gat_Info + "/" + SpaTextConsts.gat_Ads + "/";
		assertTrue(tracker.dispatched.contains(ads + SpaTextConsts.gatAdRequests + "/" + counts.requestCount));
		assertTrue(tracker.dispatched.contains(ads + SpaTextConsts.gatAdImpressions + "/0"));
	}

	@Test
	public void contactListAsksAtItsPaceAndStopsWhenPausedAndDestroyed() {
		ActivityController<SpaTextContactList> ctl = Robolectric.buildActivity(SpaTextContactList.class).setup();
		Thread asking = ctl.get().adHandlerThread;
		asksWhileResumedOnly(ctl, ctl.get().adHandler, ctl.get().adListener, asking);
		// The shared helper already paused the screen, so only stop and destroy are left.
		ctl.stop().destroy();
		waitFor(() -> !asking.isAlive());
		assertFalse(asking.isAlive());
	}
}
