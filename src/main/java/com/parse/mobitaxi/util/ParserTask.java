package com.parse.mobitaxi.util;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a Google Directions answer (from ReadTask) off the main thread, then draws each route
 * on the map, keeps its polyline in the list and shows the first leg's distance and time in the
 * view, for whichever of map, list and view were given. In the map suggestion form it only tells
 * the adapter that its data changed.
 */
public class ParserTask extends AsyncTask<String, Void, List<ParserTask.Route>> {

    private GoogleMap mMap;
    private TextView view;
    private List<Polyline> polylines;
    private boolean mapSuggestion = false;
    private BaseAdapter adapter;

    /** One route of the answer: its decoded line and the first leg's distance and time texts. */
    static class Route {
        List<LatLng> points;
        String distance;
        String duration;
    }

    public ParserTask(boolean mapSuggestion, BaseAdapter adapter) {
        super();
        this.mapSuggestion = mapSuggestion;
        this.adapter = adapter;
    }

    public ParserTask(GoogleMap mMap, TextView view, List<Polyline> polylines) {
        super();
        this.mMap = mMap;
        this.view = view;
        this.polylines = polylines;
    }

    @Override
    protected List<Route> doInBackground(String... jsonData) {
        List<Route> routes = new ArrayList<Route>();
        try {
            JSONArray jRoutes = new JSONObject(jsonData[0]).getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                JSONObject jRoute = jRoutes.getJSONObject(i);
                Route route = new Route();
                route.points = decodePolyline(jRoute.getJSONObject("overview_polyline").getString("points"));
                JSONArray legs = jRoute.optJSONArray("legs");
                if (legs != null && legs.length() > 0) {
                    JSONObject leg = legs.getJSONObject(0);
                    route.distance = leg.getJSONObject("distance").getString("text");
                    route.duration = leg.getJSONObject("duration").getString("text");
                }
                routes.add(route);
            }
        } catch (JSONException e) {
            // An empty or broken answer (ReadTask hands on "" when the download fails) draws nothing.
            e.printStackTrace();
        }
        return routes;
    }

    @Override
    protected void onPostExecute(List<Route> routes) {
        if (mapSuggestion) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        for (Route route : routes) {
            if (mMap != null) {
                Polyline polyline = mMap.addPolyline(new PolylineOptions().addAll(route.points));
                if (polylines != null) {
                    polylines.add(polyline);
                }
            }
        }
        if (view != null && !routes.isEmpty() && routes.get(0).distance != null) {
            view.setText(routes.get(0).distance + ", " + routes.get(0).duration);
        }
    }

    /**
     * Decodes an encoded polyline: each coordinate is the difference from the previous one, in
     * 1e-5 degrees, zigzag-signed and written as 5-bit groups (low first) plus 63, a group with
     * 0x20 set being followed by another.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
