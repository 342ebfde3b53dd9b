/*
 * Fetches, in the background, the locations of users near a given point for the given user id, and
 * hands the unparsed JSON reply to a callback on the main thread. Latitude and longitude come from
 * the task's Double arguments and the user id comes from the constructor. All three are placed in
 * the GET path.
 */
package com.parse.mobitaxi.api;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NearbyUsersFinder extends AsyncTask<Double, Void, Map<String, Object>> {

    private int userId;
    private FindMTCallback callback;

    public NearbyUsersFinder(int userId, FindMTCallback callback) {
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    protected Map<String, Object> doInBackground(Double... params) {

        StringBuilder stringBuilder = new StringBuilder("");
        Map<String, Object> result = new HashMap<String, Object>();

        try {

            String baseUrl = APIUtil.API_URL + "/location/get-nearby-users/";

            // For lat 40.0, lng -3.5 and userId 12, the URL ends in
            // /get-nearby-users/40.0/-3.5/12.
            String connectionUrl = baseUrl + params[0] + "/" + params[1] + "/" + userId;

            URL url = new URL(connectionUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestMethod("GET");

            InputStreamReader inputStreamReader = null;

            try {
                inputStreamReader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                int data = inputStreamReader.read();
                while (data != -1) {
                    char current = (char) data;
                    data = inputStreamReader.read();
                    stringBuilder.append(current);
                }
            } catch (IOException e) {
                e.printStackTrace();
                result.put("exception", e);
            } finally {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            }

            // Stored outside the inner try, so a failed read still yields a "result" string,
            // possibly empty, next to the "exception".
            result.put("result", stringBuilder.toString());

        } catch (Exception e) {
            result.put("exception", e);
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Map<String, Object> resultMap) {
        if (resultMap != null) {
            // There is no null check on callback, so the constructor must receive one, or this
            // line throws.
            callback.done((String) resultMap.get("result"), (Exception) resultMap.get("exception"));
        }
    }
}
