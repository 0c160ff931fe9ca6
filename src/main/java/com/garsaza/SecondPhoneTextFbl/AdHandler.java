/*
 * Drives timed ad refreshes from a background loop. Each pass of run() reads the paused flag under
 * the timer lock and isBeingDestroyed under its own lock. It asks only when neither is set: it
 * first counts the request in AdListener, then hands a fresh AdRequest to ReturnAdListener. It
 * then sleeps on the timer lock. pauseAds, resumeAds and stopAdTimer change the shared state under
 * that same lock, and the last two wake the sleeping loop.
 */
package com.garsaza.SecondPhoneTextFbl;

import android.content.Context;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * Runs on its own thread and asks its screen for a new ad every adWaitTime ms while the ads are
 * resumed. pauseAds stops the asking, resumeAds starts it again, stopAdTimer ends the thread.
 */
public class AdHandler implements Runnable {

	/**
	 * The screen's way to load the ad on its UI thread.
	 */
	public interface ReturnAdListener {
		void onGetNewAd(AdRequest newAd);
	}

	String TAG;
	Context spaContext;
	AdView adView;
	AdListener adListener;
	ReturnAdListener returnAdListener;
	int debugLevel = 0;
	long adWaitTime = 60000;
	/**
	 * Starts false, so it must be set true before run() starts, or the loop ends at once.
	 */
	public boolean checkAd = false;
	public Boolean isBeingDestroyed = false;
	/**
	 * Starts paused, so nothing is asked for until resumeAds is called.
	 */
	private boolean paused = true;
	private final Object timer = new Object();

	public AdHandler(Context ctx, String tag, AdView view, AdListener listener, ReturnAdListener returnListener) {
		spaContext = ctx;
		TAG = tag;
		adView = view;
		adListener = listener;
		returnAdListener = returnListener;
	}

	public AdView getAdView() {
		return adView;
	}

	public void setAdView(AdView view) {
		adView = view;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public ReturnAdListener getReturnAdListener() {
		return returnAdListener;
	}

	public void setReturnAdListener(ReturnAdListener listener) {
		returnAdListener = listener;
	}

	public void setDebug(int level) {
		debugLevel = level;
	}

	public AdRequest getAdRequest() {
		AdRequest request = new AdRequest();
		// Any debug level above zero gives a test request instead of a targeted one.
		if (debugLevel > 0) {
			request.setTesting(true);
		} else {
			request.setGender(AdRequest.Gender.FEMALE);
		}
		return request;
	}

	public void resumeAds() {
		synchronized (timer) {
			paused = false;
			// Wakes a loop that is waiting with no timeout while paused, so the next ask comes at
			// once instead of after adWaitTime.
			timer.notifyAll();
		}
	}

	public void pauseAds() {
		synchronized (timer) {
			// Only a change from running to paused is counted, so repeated pauseAds calls add
			// nothing.
			if (!paused) {
				adListener.pauseCount++;
			}
			paused = true;
		}
	}

	public void stopAdTimer() {
		synchronized (timer) {
			checkAd = false;
			timer.notifyAll();
		}
	}

	public void run() {
		while (checkAd) {
			boolean ask;
			synchronized (timer) {
				ask = !paused;
			}
			synchronized (isBeingDestroyed) {
				ask = ask && !isBeingDestroyed;
			}
			if (ask) {
				adListener.onRequest();
				returnAdListener.onGetNewAd(getAdRequest());
			}
			synchronized (timer) {
				// Checked again under the lock, so a stopAdTimer made during the ask is not missed
				// before waiting.
				if (!checkAd) break;
				try {
					// Paused waits until notified; otherwise it waits at most adWaitTime (60000 ms
					// by default) and then asks again.
					if (paused) {
						timer.wait();
					} else {
						timer.wait(adWaitTime);
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
}
