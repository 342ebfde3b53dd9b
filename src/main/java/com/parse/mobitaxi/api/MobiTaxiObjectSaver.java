/*
 * Posts one object as JSON to an endpoint under the API base and turns the server's JSON reply
 * back into an object of the same runtime class. doInBackground stores that object or the
 * exception in a map. onPostExecute passes them to SaveMTCallback.done on the main thread when a
 * callback was given.
 */
package com.parse.mobitaxi.api;

import android.os.AsyncTask;

import com.parse.mobitaxi.ParseApplication;
import com.parse.mobitaxi.entity.MobiTaxiObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MobiTaxiObjectSaver extends AsyncTask<Void, Void, Map> {

    private SaveMTCallback callback;
    private MobiTaxiObject object;
    private String path;

    /**
     * Without a callback the save is fire-and-forget: the reply is still read and parsed, but
     * nothing receives it.
     */
    public MobiTaxiObjectSaver(MobiTaxiObject object, String path) {
        this.object = object;
        this.path = path;
    }

    public MobiTaxiObjectSaver(SaveMTCallback callback, MobiTaxiObject object, String path) {
        this.callback = callback;
        this.object = object;
        this.path = path;
    }

    @Override
    protected Map doInBackground(Void... params) {
        Map<String, Object> result = new HashMap<String, Object>();
        StringBuilder stringBuilder = new StringBuilder("");

        try {

            // path is the whole endpoint below the base, so a path of "a/b" posts to API_URL +
            // "/a/b".
            String connectionUrl = APIUtil.API_URL + "/" + path;

            URL url = new URL(connectionUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestMethod("POST");
            OutputStream os = conn.getOutputStream();
            os.write(ParseApplication.gson.toJson(object).getBytes("UTF-8"));
            os.flush();
            os.close();

            InputStreamReader inputStreamReader = null;

            try {
                inputStreamReader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                int data = inputStreamReader.read();
                while (data != -1) {
                    char current = (char) data;
                    data = inputStreamReader.read();
                    stringBuilder.append(current);
                }
                // Deserializing into object.getClass() rather than MobiTaxiObject keeps subclass
                // fields. A malformed reply throws a Gson exception that is not an IOException, so
                // it lands in the outer catch.
                result.put("result", ParseApplication.gson.fromJson(stringBuilder.toString(), object.getClass()));
            } catch (IOException e) {
                // Failures here are recorded without printing a stack trace, so callers learn of
                // them only through the callback.
                result.put("exception", e);
            } finally {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            }

        } catch (Exception e) {
            result.put("exception", e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Map result) {
        if (callback != null) {
            callback.done((MobiTaxiObject) result.get("result"), (Exception) result.get("exception"));
        }
    }
}
