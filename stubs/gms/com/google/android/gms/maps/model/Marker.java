// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker, used because Play services can't run on this host.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker on a GoogleMap: keeps its position, title and icon; remove() takes it off its map. */
public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker, which passes the collection of markers it keeps. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        map.remove(this);
    }
}
