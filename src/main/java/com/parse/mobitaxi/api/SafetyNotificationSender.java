/*
 * Sends a GET request asking the server to issue a safety notification for the integer ids passed
 * to execute. The ids become path segments, the body is read off the UI thread, and every
 * exception is only printed. Nothing is returned, so the caller cannot tell whether the request
 * succeeded.
 */
package com.parse.mobitaxi.api;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SafetyNotificationSender extends AsyncTask<Integer, Void, Void> {

    @Override
    protected Void doInBackground(Integer... ids) {

        StringBuilder dataBuilder = new StringBuilder("");

        try {
            // each id becomes its own path segment
            String idsPath = "";
            // Example: ids 7 and 12 build "7/12/", giving a URL ending in
            // "send-safety-notification/7/12/"; calling execute with no ids leaves the trailing
            // segment empty.
            for (int i = 0; i < ids.length; i++)
                idsPath += ids[i] + "/";
            // Takes the server base from the mobitaxi.server.url system property when it is set,
            // otherwise the fixed default.
            String urlString = System.getProperty("mobitaxi.server.url", "http://203.0.113.10") + "/mobitaxi-api/method/notification/send-safety-notification/" + idsPath;

            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("GET");

            InputStreamReader in = null;
            try {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                int c;
                // read returns -1 at end of stream, which ends the loop; each other value is a
                // single UTF-8 decoded char.
                while ((c = in.read()) != -1) {
                    dataBuilder.append((char) c);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The null check covers the case where the connection failed before a reader was
                // created.
                if (in != null)
                    in.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
