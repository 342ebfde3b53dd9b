/*
 * Fetches a taxi station's details for one user id with an HTTP GET on a background thread and
 * gives the raw response text to a callback on the UI thread. doInBackground records the outcome
 * in a map under "result" or "exception". onPostExecute reads both keys, so the callback receives
 * null for whichever one was never set.
 */
package com.parse.mobitaxi.api;

import android.os.AsyncTask;

import com.parse.mobitaxi.entity.TaxiStation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TaxiStationDetailsFinder extends AsyncTask<Integer, Void, Map> {
    /**
     * May be null; the fetched data is then dropped after the request finishes.
     */
    private FindMTCallback<TaxiStation> callback;

    public TaxiStationDetailsFinder(FindMTCallback<TaxiStation> callback) {
        this.callback = callback;
    }

    @Override
    protected Map doInBackground(Integer... userId) {
        Map<String, Object> result = new HashMap<String, Object>();

        StringBuilder dataBuilder = new StringBuilder("");

        try {
            // Only the first id is used. Calling execute with no arguments throws
            // ArrayIndexOutOfBoundsException, which the outer catch stores as the exception.
            String urlString = System.getProperty("mobitaxi.server.url", "http://203.0.113.10") + "/mobitaxi-api/method/taxi-station/get-details/" + userId[0];

            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("GET");

            InputStreamReader in = null;
            try {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                int c;
                while ((c = in.read()) != -1) {
                    dataBuilder.append((char) c);
                }
                // Stored only after the whole body is read, so a read failure partway leaves
                // "result" unset.
                result.put("result", dataBuilder.toString());
            } catch (IOException e) {
                e.printStackTrace();
                result.put("exception", e);
            } finally {
                if (in != null)
                    in.close();
                // Runs whether reading succeeded or failed, releasing the connection in both
                // cases.
                connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Covers errors outside the read, such as a malformed URL or a failure while closing
            // the reader.
            result.put("exception", e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Map map) {
        if (callback != null) {
            // The casts match what doInBackground stores: a String under "result" and an Exception
            // under "exception".
            callback.done((String) map.get("result"), (Exception) map.get("exception"));
        }
    }
}
