// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor, used because Play services can't run on this host.
package com.google.android.gms.maps.model;

/** A marker image: the drawable resource it was made from. Two descriptors of one resource are equal. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor(resource 0x" + Integer.toHexString(resourceId) + ")";
    }
}
