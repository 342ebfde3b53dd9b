// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker, used because Play services can't run on this host.
package com.google.android.gms.analytics;

import java.util.Map;

/** Does nothing: no analytics are sent from this host. */
public final class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
