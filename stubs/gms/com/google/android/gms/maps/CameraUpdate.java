// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate, used because Play services can't run on this host.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a new centre, and a new zoom unless it is NaN (zoom kept). */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
