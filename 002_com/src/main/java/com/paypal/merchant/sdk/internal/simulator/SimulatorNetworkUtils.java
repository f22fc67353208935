/*
 * Sends one HTTP request to the EMV simulator and returns its body fully buffered in memory.
 * Because of that buffering, the returned stream no longer depends on the connection, which is
 * disconnected before the method returns.
 */
package com.paypal.merchant.sdk.internal.simulator;

import com.paypal.merchant.sdk.internal.util.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP access to the EMV simulator.
 */
public class SimulatorNetworkUtils {

    private static final String LOG_TAG = SimulatorNetworkUtils.class.getSimpleName();

    /**
     * POSTs the bytes (a GET when there are none) and returns the whole response body, or null
     * when the request fails or the status is not 2xx.
     */
    public static InputStream submitRequest(String url, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A null or empty body leaves HttpURLConnection on its default GET; only a non-empty
            // body switches the request to POST.
            if (null != body && body.length > 0) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode sends the request and waits for the status; any status outside
            // 200-299, for example 404 or 500, yields null.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Logging.e(LOG_TAG, "submitRequest " + url + " answered " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            // The body is copied into memory 1024 bytes at a time, so the connection can be
            // disconnected in finally before the caller reads the result.
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                response.write(buffer, 0, read);
            }
            in.close();
            return new ByteArrayInputStream(response.toByteArray());
        } catch (IOException e) {
            Logging.e(LOG_TAG, "submitRequest " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (null != connection) {
                connection.disconnect();
            }
        }
    }
}
