// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment, used because Play services can't run on this host.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A support Fragment whose view is blank and whose getMap() returns its GoogleMap. The view
 * takes the map's gestures: a tap on a marker goes to the marker click listener, another tap to
 * the map click listener, a long press to the long click listener, and a drag moves the camera.
 * Screen points are turned into coordinates with the Web Mercator projection around the camera.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapSurface(inflater.getContext(), map);
    }

    private static class MapSurface extends FrameLayout {
        private static final int TILE_SIZE = 256;
        private static final int MARKER_TOUCH_RADIUS_DP = 24;

        private final GoogleMap map;
        private final GestureDetector gestures;

        MapSurface(Context context, GoogleMap googleMap) {
            super(context);
            this.map = googleMap;
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    tap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (map.mapLongClickListener != null) {
                        map.mapLongClickListener.onMapLongClick(toLatLng(e.getX(), e.getY()));
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(
                            toLatLng(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY)));
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestures.onTouchEvent(event);
        }

        private void tap(float x, float y) {
            float radius = MARKER_TOUCH_RADIUS_DP * getResources().getDisplayMetrics().density;
            // The newest marker is on top, so it is hit first.
            for (int i = map.getMarkers().size() - 1; i >= 0; i--) {
                Marker marker = map.getMarkers().get(i);
                double[] point = toScreen(marker.getPosition());
                if (Math.hypot(point[0] - x, point[1] - y) <= radius) {
                    if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
                        // Without a listener that takes the click, the map centres on the marker.
                        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }
                    return;
                }
            }
            if (map.mapClickListener != null) {
                map.mapClickListener.onMapClick(toLatLng(x, y));
            }
        }

        private double worldSize() {
            return TILE_SIZE * getResources().getDisplayMetrics().density * Math.pow(2, map.getCameraPosition().zoom);
        }

        private static double worldX(double longitude, double size) {
            return (longitude + 180.0) / 360.0 * size;
        }

        private static double worldY(double latitude, double size) {
            double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        }

        /** The screen point of a coordinate, the camera target being the view's centre. */
        private double[] toScreen(LatLng latLng) {
            double size = worldSize();
            LatLng centre = map.getCameraPosition().target;
            double dx = worldX(latLng.longitude, size) - worldX(centre.longitude, size);
            // Across the date line the shorter way round is the one on screen.
            if (dx > size / 2) {
                dx -= size;
            } else if (dx < -size / 2) {
                dx += size;
            }
            return new double[] {getWidth() / 2.0 + dx,
                    getHeight() / 2.0 + worldY(latLng.latitude, size) - worldY(centre.latitude, size)};
        }

        /** The coordinate under a screen point. */
        private LatLng toLatLng(double x, double y) {
            double size = worldSize();
            LatLng centre = map.getCameraPosition().target;
            double wx = worldX(centre.longitude, size) + x - getWidth() / 2.0;
            double wy = worldY(centre.latitude, size) + y - getHeight() / 2.0;
            double longitude = wx / size * 360.0 - 180.0;
            double latitude = 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((wy / size - 0.5) * 2 * Math.PI)));
            return new LatLng(latitude, longitude);
        }
    }
}
