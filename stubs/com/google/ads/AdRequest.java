/*
 * Stand-in for the ad library's AdRequest (an outside ad service that is not rebuilt here).
 * It only holds what the app sets on a request; nothing is sent anywhere.
 */
package com.google.ads;

import android.location.Location;

public class AdRequest {
    public enum Gender { MALE, FEMALE }

    boolean testing;
    Gender gender;
    Location location;

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
