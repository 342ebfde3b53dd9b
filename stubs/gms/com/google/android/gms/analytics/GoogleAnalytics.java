// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics, used because Play services can't run on this host.
package com.google.android.gms.analytics;

import android.content.Context;

/** Analytics send nothing from this host: it hands out trackers that drop their hits. */
public final class GoogleAnalytics {
    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
