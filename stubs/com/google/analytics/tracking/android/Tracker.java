// Plain stand-in for the Google Analytics (v2) SDK's Tracker, which can't be had here.
// It sends nothing over the network; it only logs each hit with android.util.Log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private static final String TAG = "GAStandIn";
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void sendView(String appScreen) {
        Log.d(TAG, mTrackingId + " view: " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d(TAG, mTrackingId + " event: " + category + " / " + action + " / " + label + " / " + value);
    }
}
