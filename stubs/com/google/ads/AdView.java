/*
 * Stand-in for the ad library's AdView (an outside ad service that is not rebuilt here): a plain
 * view that layouts hold. Loading an ad fetches nothing; the listener hears that no ad came.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    AdListener listener;
    boolean refreshing;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        refreshing = false;
        if (listener != null) {
            listener.onFailedToReceiveAd(this);
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void stopLoading() {
        refreshing = false;
    }

    public void destroy() {
        refreshing = false;
        listener = null;
    }
}
