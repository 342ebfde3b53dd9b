// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle, used because Play services can't run on this host.
package com.google.android.gms.maps.model;

/** The app only declares fields of this type and never draws a circle, so it has no members. */
public final class Circle {
    private Circle() {
    }
}
