package com.garsaza.SecondPhoneTextFbl;

import android.util.Log;

import com.google.ads.AdView;

/**
 * Counts a screen's ad traffic for the tracker: requests made, ads shown, pauses, and the time
 * the requests took.
 */
public class AdListener implements com.google.ads.AdListener {
	String TAG;
	boolean needAd = false;
	long requestCount = 0;
	long adCount = 0;
	long pauseCount = 0;
	long adTotalTime = 0;
	long requestStart = 0;

	public AdListener(String tag) {
		TAG = tag;
	}

	void onRequest() {
		requestCount++;
		requestStart = System.currentTimeMillis();
	}

	private void answered() {
		if (requestStart > 0) {
			adTotalTime += System.currentTimeMillis() - requestStart;
			requestStart = 0;
		}
	}

	public void onReceiveAd(AdView ad) {
		answered();
		adCount++;
		needAd = false;
	}

	public void onFailedToReceiveAd(AdView ad) {
		answered();
		needAd = true;
		if (SpaTextConsts.debugLevel > 7) Log.i(TAG, "onFailedToReceiveAd");
	}
}
