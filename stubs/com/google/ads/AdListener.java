/*
 * Stand-in for the ad library's listener interface (an outside ad service that is not rebuilt
 * here). The stand-in AdView reports to it that no ad could be had.
 */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(AdView ad);

    void onFailedToReceiveAd(AdView ad);
}
