/*
 * Stand-in for the analytics library's tracker (an outside service that is not rebuilt here).
 * Page views and events are queued and dispatch moves them to the dispatched list; nothing is
 * sent anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    final List<String> pending = new ArrayList<String>();
    public final List<String> dispatched = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String accountId, int dispatchPeriod, Context context) {
    }

    public synchronized void trackPageView(String page) {
        pending.add(page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        pending.add(category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized boolean dispatch() {
        dispatched.addAll(pending);
        pending.clear();
        return true;
    }

    public synchronized void stop() {
        dispatch();
    }
}
