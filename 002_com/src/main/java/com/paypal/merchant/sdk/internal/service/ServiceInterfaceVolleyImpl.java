/*
 * Sends each ServiceRequest through a Volley request queue, then feeds the reply or the failure
 * into the callback's response object before invoking the callback. submit maps the request method
 * and builds a JSON request. Its headers come from the ServiceRequest, and its parsed result is
 * the raw NetworkResponse. submit then attaches a fixed-timeout retry policy and queues the
 * request, after which Volley calls one of the two listeners. Both listeners parse into
 * callback.getResponse() and then invoke the callback with that same object, so the callback reads
 * the outcome from the response it owns. The queue exists only after init, so init must run before
 * the first submit.
 */
package com.paypal.merchant.sdk.internal.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.Iterator;
import java.util.Map;

/**
 * *Do not modify this file, it is part of the Merchant SDK*
 * <p/>
 * Create and submit service request via volley android networking library
 */
public class ServiceInterfaceVolleyImpl implements ServiceInterface {

    private static final String TAG = "PPSDK";

    /**
     * Created by init and used by submit, so calling submit before init fails on a null queue.
     */
    private RequestQueue mVolleyRequestQueue;
    /**
     * Built eagerly when the class loads; getInstance returns this one shared object, so all
     * callers share its queue.
     */
    private static ServiceInterfaceVolleyImpl serviceInterface = new ServiceInterfaceVolleyImpl();

    public static ServiceInterface getInstance() {
        return serviceInterface;
    }

    @Override
    public void init(Context context) {
        mVolleyRequestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void submit(final ServiceRequest request, final InternalServiceCallback callback) {
        // map service request method to that of the volley method implementation
        int requestMethod = 0;
        // Each of the four RequestMethod values has its own case, so requestMethod ends up holding
        // the matching Volley method constant.
        switch (request.getRequestMethod()) {
            case GET:
                requestMethod = Request.Method.GET;
                break;
            case POST:
                requestMethod = Request.Method.POST;
                break;
            case PUT:
                requestMethod = Request.Method.PUT;
                break;
            case DELETE:
                requestMethod = Request.Method.DELETE;
                break;
        }

        // submit the remote request, process the response, invoke callback
        @SuppressWarnings("unchecked")
        Response.Listener listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse nr) {
                String nrStr = new String(nr.data);
                remoteLogResponse(nr, "onResponse", request.getURI(), nrStr, 0);
                // A non-empty body is parsed as it is. An empty body is parsed as "{}" only for
                // DELETE; for any other method nothing is parsed, but the callback is still
                // invoked with the response in whatever state it already had.
                if (nr.data != null && nr.data.length > 0) {
                    callback.getResponse().parseResponse(new ServiceNetworkResponse(nr.statusCode, nr.data, nr.headers, nr.notModified));
                } else if (request.getRequestMethod() == ServiceRequest.RequestMethod.DELETE) {
                    // delete with empty body: "{}" is fed to parse
                    callback.getResponse().parseResponse(new ServiceNetworkResponse(nr.statusCode, new String("{}").getBytes(), nr.headers, nr.notModified));
                }
                callback.invoke(callback.getResponse());
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // parsing error response
                if (volleyError.networkResponse != null) {
                    // An error reply that reached the client carries a status, headers and body,
                    // and these are parsed the same way as a success body.
                    String veStr = new String(volleyError.networkResponse.data);
                    remoteLogErrorResponse(request, "onErrorResponse", veStr, 0);
                    callback.getResponse().parseResponse(
                            new ServiceNetworkResponse(volleyError.networkResponse.statusCode, volleyError.networkResponse.data, volleyError.networkResponse.headers, volleyError.networkResponse.notModified));
                } else {
                    remoteLogErrorResponse(request, "onErrorResponse", "[NONE RECEIVED", 0);
                    Logging.d(TAG, "RESPONSE BODY: [NONE RECEIVED]");
                    // With no network response there is no status code or headers, so only an
                    // empty JSON object is parsed, through the body-only constructor.
                    callback.getResponse().parseResponse(new ServiceNetworkResponse(new String("{}").getBytes()));
                }
                // Runs after either branch, so a failed call still reaches the callback, which
                // reads the outcome from the parsed response.
                callback.invoke(callback.getResponse());
            }
        };

        // create request dynamically based on request method
        String sRequestPayloadAsString = request.getPayloadAsString();
        // Logged before the request is built; the headers go through nicelyFormatHeaders, so the
        // two auth headers appear redacted in the log.
        remoteLogRequest(request, "submit", sRequestPayloadAsString);
        // The payload string becomes the request body. The listener receives a NetworkResponse
        // rather than a ServiceRequest, because parseNetworkResponse passes the raw response
        // through.
        JsonRequest<ServiceRequest> servicePrimaryRequest = new JsonRequest<ServiceRequest>(requestMethod, request.getURI(), sRequestPayloadAsString, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it sends, so the headers are read from the request at
                // that moment.
                return request.getHeaderValues();
            }

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                // Hands the undecoded response to the listener, along with a cache entry that
                // HttpHeaderParser derives from its headers.
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

        };

        // The default policy grows the timeout by the backoff multiplier on each retry; overriding
        // getCurrentTimeout keeps every attempt at getMaxNetworkTimeout. For example, with 10000
        // ms and 2 max retries, up to three attempts are made and each waits at most 10000 ms.
        servicePrimaryRequest.setRetryPolicy(new DefaultRetryPolicy(request.getMaxNetworkTimeout(), request.getMaxRetries(), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) {
            @Override
            public int getCurrentTimeout() {
                return request.getMaxNetworkTimeout();
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // networkResponse is null when no reply arrived, and that case falls to the last
                // branch.
                NetworkResponse networkResponse = error.networkResponse;
                // The attempt is only logged. An error added to the response here would come
                // before the errors parsed from the server's reply, which callers read first.
                if (networkResponse != null && ((getCurrentRetryCount() < request.getMaxRetries()))) {
                    Logging.d(TAG, "ATTEMPTING RETRY .... " + networkResponse.statusCode + " " + new String(networkResponse.data));
                } else if (networkResponse != null && (getCurrentRetryCount() >= request.getMaxRetries())) {
                    Logging.d(TAG, "MAX RETRIES REACHED " + networkResponse.statusCode + " " + new String(networkResponse.data));
                } else {
                    Logging.d(TAG, "ERROR DURING RETRY " + error.getCause());
                }
                // super.retry counts this attempt and throws once no attempt remains; Volley then
                // hands the error to the error listener.
                super.retry(error);
            }

        });

        // submit request to service

        mVolleyRequestQueue.add(servicePrimaryRequest);

    }

    @Override
    public boolean hasTasks() {
        // Always reports false; the requests queued in Volley are not counted here.
        return false;
    }

    /**
     * Builds a verbose log entry from the response's class name, the URI, the headers and the
     * body. Every caller here passes elapsedMS 0, so the time reads "0.0s".
     */
    private void remoteLogResponse(NetworkResponse response, String callingMethodName, String uri, String sResponse, long elapsedMS) {
        //Remote Logging response
        Logging.d(TAG, "RESPONSE BODY: " + sResponse);

        String theApiName = response.getClass().getName();
        String theURL = uri;

        String elapsedTimeSeconds = Double.toString((elapsedMS / 1000.0));
        String shortToString = elapsedTimeSeconds;
        String sHeaderValues = nicelyFormatHeaders(response.headers);

        StringBuilder detailLogSB = new StringBuilder();
        detailLogSB.append("\n--- ").append(theApiName).append(" ").append(theURL).append(" (in ").append(shortToString)
                .append("s) ");
        detailLogSB.append("\n\nHeaders: ").append(sHeaderValues).append("\n\nData: ").append(sResponse);

        String simpleName = "ServiceInterfaceVolleyImpl";
        Logging.logDescriptive(Logging.Level.Verbose, simpleName, 0, callingMethodName, theApiName, 0, detailLogSB.toString());
    }

    /**
     * Logged at Error level, and it uses the request's own headers and URI because this path may
     * have no network response.
     */
    private void remoteLogErrorResponse(ServiceRequest request, String callingMethodName, String sResponse, long elapsedMS) {
        //Remote Logging response
        Logging.d(TAG, "RESPONSE BODY: " + sResponse);

        String theApiName = request.getClass().getName();
        String theURL = request.getURI();

        String elapsedTimeSeconds = Double.toString((elapsedMS / 1000.0));
        String shortToString = elapsedTimeSeconds;
        String sHeaderValues = nicelyFormatHeaders(request.getHeaderValues());

        StringBuilder detailLogSB = new StringBuilder();
        detailLogSB.append("\n--- ").append(theApiName).append(" ").append(theURL).append(" (in ").append(shortToString)
                .append("s) ");
        detailLogSB.append("\n\nHeaders: ").append(sHeaderValues).append("\n\nData: ").append(sResponse);

        String simpleName = "ServiceInterfaceVolleyImpl";
        Logging.logDescriptive(Logging.Level.Error, simpleName, 0, callingMethodName, theApiName, 0, detailLogSB.toString());
    }

    /**
     * Logs the method, URI, headers and payload; the debug line uses its own tag rather than TAG.
     */
    private void remoteLogRequest(ServiceRequest request, String callingMethodName, String sRequestPayloadAsString) {

        Logging.d("PPHSDK", "Request payload: " + sRequestPayloadAsString);

        String theApiName = request.getClass().getName();
        String theURL = request.getURI();
        String theType = request.getRequestMethod().toString();

        String sHeaderValues = nicelyFormatHeaders(request.getHeaderValues());

        StringBuilder detailLogSB = new StringBuilder();
        detailLogSB.append("\n--- ").append(callingMethodName).append(" (").append(theType).append(" ").append(theURL).append(")");
        detailLogSB.append("\n\nHeaders: ").append(sHeaderValues).append("\n\nData: ").append(sRequestPayloadAsString);

        String simpleName = "ServiceInterfaceVolleyImpl";
        Logging.logDescriptive(Logging.Level.Verbose, simpleName, 0, callingMethodName, theApiName, 0, detailLogSB.toString());
    }

    /**
     * Properly formats the headers & redacts a secret token
     */
    private String nicelyFormatHeaders(Map<String, String> headers) {
        // Produces one indented line per header in the map's iteration order, wrapped in braces.
        // For example, Accept=json and Authorization=x become "{\n  Accept = json\n  Authorization
        // = [-REDACTED-]\n\n}".
        StringBuilder sbHeaders = new StringBuilder("{\n");

        Iterator it = headers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String value = (String) pairs.getValue();
            // Keys are matched exactly, including case.
            if (pairs.getKey().equals("X-PAYPAL-DEVICE-AUTH-TOKEN") || pairs.getKey().equals("Authorization")) {
                // redact
                value = "[-REDACTED-]";
            }
            sbHeaders.append("  ").append(pairs.getKey()).append(" = ").append(value).append("\n");
        }
        sbHeaders.append("\n}");
        return sbHeaders.toString();
    }
}
