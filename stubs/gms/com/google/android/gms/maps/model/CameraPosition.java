// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition, used because Play services can't run on this host.
package com.google.android.gms.maps.model;

/** Where the map camera looks: its centre and zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
