// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline, used because Play services can't run on this host.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A line on a GoogleMap: keeps its points; remove() takes it off its map. */
public final class Polyline {
    private final Collection<Polyline> map;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline, which passes the collection of polylines it keeps. */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        this.points = new ArrayList<LatLng>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
