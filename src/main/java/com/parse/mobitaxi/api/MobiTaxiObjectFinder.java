/*
 * Fetches objects from the server in the background, either one by id or many by a query, and
 * delivers the reply as a JSON array string. The params map given to the constructor picks the
 * mode. An "id" entry gives a GET to path/get/id; otherwise the "query" entry is posted as the
 * body to path/query/. doInBackground collects the reply or the exception into a map, which
 * onPostExecute hands to FindMTCallback.done on the main thread.
 */
package com.parse.mobitaxi.api;

import android.os.AsyncTask;

import com.parse.mobitaxi.entity.MobiTaxiObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MobiTaxiObjectFinder<T extends MobiTaxiObject> extends AsyncTask<Object, Void, Map> {

    private FindMTCallback<T> callback;

    private String path;
    private Class klass;
    /**
     * Request options; only the "id" and "query" keys are read, and the varargs passed to execute
     * are not.
     */
    private Map<String, String> params;

    public MobiTaxiObjectFinder(FindMTCallback<T> callback, String path, Class klass, Map params) {
        this.callback = callback;
        this.path = path;
        this.klass = klass;
        this.params = params;
    }

    @Override
    protected Map doInBackground(Object... params) {

        boolean byId = false;
        boolean isQuery = false;
        String id = null;
        String queryString = "";

        // An id takes precedence over a query when both are present. If neither key exists,
        // queryString stays null, so the later getBytes call throws and the outer catch reports it
        // as an exception.
        if ((id = this.params.get("id")) != null) {
            //find by id
            byId = true;
        } else {
            //find by query
            queryString = this.params.get("query");
            isQuery = true;
        }

        Map<String, Object> result = new HashMap<String, Object>();
        StringBuilder stringBuilder = new StringBuilder("");

        try {

            // For example, path "taxiorder" and id "42" give API_URL + "/taxiorder/get/42"; the id
            // is appended as is, without URL encoding.
            String connectionUrl = isQuery ? APIUtil.API_URL + "/" + path + "/query/" : APIUtil.API_URL + "/" + path + "/get/" + id;

            URL url = new URL(connectionUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty("Accept", "application/json");
            if (isQuery) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "plain/text; charset=UTF-8");
                conn.setRequestMethod("POST");
                OutputStream os = conn.getOutputStream();
                os.write(queryString.getBytes("UTF-8"));
                os.flush();
                os.close();
            } else {
                conn.setRequestMethod("GET");
            }

            InputStreamReader inputStreamReader = null;

            try {
                inputStreamReader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                int data = inputStreamReader.read();
                while (data != -1) {
                    char current = (char) data;
                    data = inputStreamReader.read();
                    stringBuilder.append(current);
                }
                // A by-id reply holds one object, so wrapping it in brackets lets callers parse
                // both modes as a JSON array: {"id":42} becomes [{"id":42}].
                if (byId) {
                    stringBuilder.insert(0, '[');
                    stringBuilder.append(']');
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
        if (callback != null) {
            callback.done((String) result.get("result"), (Exception) result.get("exception"));
        }
    }
}
