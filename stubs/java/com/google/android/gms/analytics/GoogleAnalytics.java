/*
 * Stand-in for Google Analytics (its implementation package is not served). Analytics is a
 * service that is not rebuilt here: trackers keep the hits they are sent, and nothing leaves the
 * device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** A tracker configured by an XML resource; the stand-in keeps the resource id as its name. */
    public Tracker newTracker(int configResId) {
        return new Tracker("xml:" + configResId);
    }
}
