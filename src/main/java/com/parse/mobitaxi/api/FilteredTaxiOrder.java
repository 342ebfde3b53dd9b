/*
 * Posts a taxi-order filter to the server in the background and hands the raw JSON reply, or the
 * failure, to a callback on the main thread. doInBackground serializes the filter with the
 * application's shared Gson, sends it, and reads the whole body. It keeps the body under "result"
 * or the error under "exception" in a map. onPostExecute unpacks that map for FindMTCallback.done,
 * so parsing the JSON is left to the callback.
 */
package com.parse.mobitaxi.api;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.parse.mobitaxi.ParseApplication;
import com.parse.mobitaxi.entity.TaxiOrder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FilteredTaxiOrder extends AsyncTask<TaxiOrderFilter, Void, Map> {

    private FindMTCallback<TaxiOrder> callback;

    public FilteredTaxiOrder(FindMTCallback<TaxiOrder> callback) {
        this.callback = callback;
    }

    @Override
    protected Map doInBackground(TaxiOrderFilter... params) {
        Map<String, Object> result = new HashMap<String, Object>();
        StringBuilder stringBuilder = new StringBuilder("");

        Gson gson = ParseApplication.gson;

        try {

            String connectionUrl = APIUtil.API_URL + "/taxiorder/get-filtered-orders";

            URL url = new URL(connectionUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "plain/text; charset=UTF-8");
            conn.setRequestMethod("POST");
            OutputStream os = conn.getOutputStream();
            os.write(gson.toJson(params[0]).getBytes("UTF-8"));
            os.flush();
            os.close();

            InputStreamReader inputStreamReader = null;

            try {
                inputStreamReader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                // Reads one decoded char per call until read() returns -1 at end of stream.
                int data = inputStreamReader.read();
                while (data != -1) {
                    char current = (char) data;
                    data = inputStreamReader.read();
                    stringBuilder.append(current);
                }
                result.put("result", stringBuilder.toString());
            } catch (IOException e) {
                e.printStackTrace();
                result.put("exception", e);
            } finally {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                conn.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            result.put("exception", e);
        }

        return result;
    }
    @Override
    protected void onPostExecute(Map result) {
        // A null callback makes the task fire-and-forget. json is null whenever the request failed
        // before the body was read.
        if (callback != null) {
            callback.done((String) result.get("result"), (Exception) result.get("exception"));
        }
    }
}
