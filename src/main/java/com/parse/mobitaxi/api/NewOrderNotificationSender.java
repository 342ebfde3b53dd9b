/*
 * Fires a GET request asking the server to send a new-order notification for a location,
 * optionally tied to an order id. The reply body is read to the end and then dropped. Errors are
 * only printed, so callers get neither a result nor a failure signal.
 */
package com.parse.mobitaxi.api;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NewOrderNotificationSender extends AsyncTask<Double, Void, Void> {

    /**
     * -1 marks "no order" and selects the shorter URL, so an order id of -1 passed to the
     * constructor behaves like no id at all.
     */
    private int orderId = -1;

    public NewOrderNotificationSender() {}

    public NewOrderNotificationSender(int orderId) {
        this.orderId = orderId;
    }

    @Override
    protected Void doInBackground(Double... params) {

        StringBuilder stringBuilder = new StringBuilder("");

        try {

            String connectionUrl;

            if (orderId == -1) {
                connectionUrl = APIUtil.API_URL + "/notification/send/" + params[0] + "/" + params[1];
            } else {
                // For example, 55.75 and 37.62 with orderId 9 give
                // /notification/send/55.75/37.62/9; without an order, the last segment is left
                // off.
                connectionUrl = APIUtil.API_URL + "/notification/send/" + params[0] + "/" + params[1] + "/" + orderId;
            }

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
            } finally {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
