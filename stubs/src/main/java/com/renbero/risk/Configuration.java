// Stand-in for com.renbero.risk.Configuration of the risk library, which is not served by Maven
// Central. Only the constructor the embedded network code calls.
package com.renbero.risk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A risk configuration loaded from a URL. The constructor downloads and parses it, and throws
 * when either fails.
 */
public class Configuration {
    private final JSONObject mConfig;

    public Configuration(Context context, String configUrl) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(configUrl).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Configuration request to " + configUrl + " returned " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            mConfig = new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
