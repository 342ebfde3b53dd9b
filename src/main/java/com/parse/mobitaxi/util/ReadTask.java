/*
 * Downloads text from a URL on a background thread, then on the main thread starts a ParserTask on
 * the thread-pool executor with that text. The constructor used decides which ParserTask is built:
 * the suggestion form passes its adapter on, and every other form passes the map, text view and
 * polyline list.
 */
package com.parse.mobitaxi.util;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/** A class to download data from a URL and hand it to ParserTask */
public class ReadTask extends AsyncTask<String, Void, String> {

    private GoogleMap mMap;
    private TextView view;
    private List<Polyline> polylines;
    /**
     * Stays false for the no-argument and map constructors, so those instances take the map branch
     * in onPostExecute.
     */
    private boolean mapSuggestion = false;
    private BaseAdapter adapter;

    /**
     * Leaves every field null, so onPostExecute hands null map, view and list to ParserTask.
     */
    public ReadTask() {
        super();
    }

    public ReadTask(GoogleMap mMap, TextView estimated_time, List<Polyline> polylines) {
        super();
        this.mMap = mMap;
        this.view = estimated_time;
        this.polylines = polylines;
    }

    public ReadTask(boolean mapSuggestion, BaseAdapter adapter) {
        this.mapSuggestion = mapSuggestion;
        this.adapter = adapter;
    }

    @Override
    protected String doInBackground(String... url) {
        // For storing data from web service
        String data = "";
        try {
            // Fetching the data from web service
            HttpConnection http = new HttpConnection();
            // Only the first argument is read; any further URLs are ignored.
            data = http.readUrl(url[0]);
        } catch (Exception e) {
            // On any exception the initial empty data is returned and still parsed.
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mapSuggestion) {
            new ParserTask(true, adapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        } else {
            new ParserTask(mMap, view, polylines).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }
}
