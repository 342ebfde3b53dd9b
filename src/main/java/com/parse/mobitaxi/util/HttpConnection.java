/*
 * Downloads the whole body of a URL with a plain HTTP GET and returns it decoded as UTF-8 text,
 * closing the stream and disconnecting whether the read succeeds or throws.
 */
package com.parse.mobitaxi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the body of a URL with a plain GET. */
public class HttpConnection {

    public String readUrl(String strUrl) throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream iStream = null;
        try {
            urlConnection = (HttpURLConnection) new URL(strUrl).openConnection();
            urlConnection.connect();
            // HttpURLConnection throws an IOException here for an error status (400 and up), so
            // such answers reach the caller as exceptions, not as bodies.
            iStream = urlConnection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = iStream.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            // Decoding happens only after all bytes are read, so a multi-byte character split
            // across two 8192-byte reads is not broken.
            return body.toString("UTF-8");
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
