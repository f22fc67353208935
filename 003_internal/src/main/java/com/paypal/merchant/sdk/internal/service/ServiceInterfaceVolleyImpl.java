/*
 * Sends service requests through Volley and feeds every reply, success or failure, into the
 * callback's response object before invoking the callback. One shared instance holds a single
 * request queue, so init must run with a Context before submit, or the queue is still null when
 * submit adds to it. submit maps the request method and builds two listeners. It wraps the payload
 * in a JSON request whose headers come from the service request, then installs a retry policy
 * whose timeout and retry count are also read from that request.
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

import java.util.Map;

/**
 * Volley implementation of the ServiceInterface
 *
 */
public class ServiceInterfaceVolleyImpl implements ServiceInterface
{
    /**
     * Created when the class loads, so getInstance always hands back this same object and
     * therefore the same queue.
     */
    private static ServiceInterfaceVolleyImpl serviceInterface = new ServiceInterfaceVolleyImpl();

    public static ServiceInterface getInstance()
    {
        return serviceInterface;
    }

    private RequestQueue mVolleyRequestQueue;

    @Override
    public void init(Context context)
    {
        // Calling init again replaces the queue; requests already added stay on the previous
        // queue.
        mVolleyRequestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public boolean hasTasks()
    {
        // Reports no pending work whatever the queue holds.
        return false;
    }

    @Override
    public void submit (final ServiceRequest request, final InternalServiceCallback callback)
    {
        // GET is kept for any method value the switch does not match.
        int method = Request.Method.GET;
        switch(request.getRequestMethod())
        {
            case GET:
                method = Request.Method.GET;
                break;
            case POST:
                method = Request.Method.POST;
                break;
            case PUT:
                method = Request.Method.PUT;
                break;
            case DELETE:
                method = Request.Method.DELETE;
                break;
        }

        //-------------------------------------------
        // Success response handler
        //-------------------------------------------

        Response.Listener _response = new Response.Listener<NetworkResponse>()
        {
            @Override
            public void onResponse (NetworkResponse response)
            {
                Logging.d("PPSDK", "RESPONSE BODY: " + new String(response.data));
                // A non-empty body is parsed as received. An empty DELETE reply is parsed as the
                // empty JSON object "{}". Any other empty reply is not parsed at all, so the
                // callback receives the response object as it was.
                if(response.data != null && response.data.length > 0)
                {
                    callback.getResponse().parseResponse(new ServiceNetworkResponse(response.statusCode, response.data, response.headers,
                            response.notModified));
                }
                else if(request.getRequestMethod() == ServiceRequest.RequestMethod.DELETE)
                {
                    callback.getResponse().parseResponse(new ServiceNetworkResponse(response.statusCode, "{}".getBytes(), response.headers,
                            response.notModified));
                }
                // Runs on every success path, after any parsing, so the callback is invoked
                // exactly once per reply.
                callback.invoke(callback.getResponse());
            }
        };

        //-------------------------------------------
        // Failure response handler
        //-------------------------------------------

        Response.ErrorListener _errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse (final VolleyError error)
            {
                // When the server answered, for example with HTTP 500, its status, body and
                // headers are parsed just as on success. A timeout or lost connection has no
                // reply, so only an empty "{}" body is parsed, with no status or headers.
                if(error.networkResponse != null)
                {
                    Logging.d("PPSDK", "RESPONSE BODY: " + new String(error.networkResponse.data));
                    callback.getResponse().parseResponse(new ServiceNetworkResponse(error.networkResponse.statusCode, error.networkResponse.data,
                            error.networkResponse.headers, error.networkResponse.notModified));
                }
                else  //Error with no network response body
                {
                    Logging.d("PPSDK", "RESPONSE BODY: [NONE RECEIVED]");
                    callback.getResponse().parseResponse(new ServiceNetworkResponse("{}".getBytes()));
                }
                // The same response object is passed as on success, so callers tell failure apart
                // by what was parsed into it.
                callback.invoke(callback.getResponse());
            }
        };

        //-------------------------------------------
        // The actual request (Volley)
        //-------------------------------------------

        String _payload = request.getPayloadAsString();
        Logging.d("PPHSDK", "Request payload: " + _payload);
        // Volley sends _payload as the body. The overridden parse step returns the raw
        // NetworkResponse rather than a decoded object, so the success listener gets the bytes,
        // status and headers, plus a cache entry built from the headers.
        JsonRequest _jsonRequest = new JsonRequest<ServiceRequest>(method, request.getURI(), _payload, _response, _errorListener)
        {
            @Override
            public Map<String, String> getHeaders () throws AuthFailureError
            {
                // Headers are fetched from the service request when Volley builds the call, so
                // auth or content headers set on it are sent.
                return request.getHeaderValues();
            }

            @Override
            protected Response parseNetworkResponse (NetworkResponse response)
            {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        //-------------------------------------------
        // Retry policy
        //-------------------------------------------

        _jsonRequest.setRetryPolicy(new DefaultRetryPolicy(request.getMaxNetworkTimeout(), request.getMaxRetries(), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        {
            // Because this override ignores the value the base policy grows after each failure,
            // the backoff multiplier has no effect and every attempt uses the same timeout.
            @Override
            public int getCurrentTimeout () {
                // The timeout is read from the request on every call and the retry limit comes
                // from the request, so each request carries its own limits.
                return request.getMaxNetworkTimeout();
            }

            @Override
            public void retry (VolleyError volleyError) throws VolleyError {
                NetworkResponse _response = volleyError.networkResponse;
                // The attempt is only logged. An error added to the response here would come
                // before the errors parsed from the server's reply, which callers read first.
                if(_response != null && getCurrentRetryCount() < request.getMaxRetries())
                {
                    // The base retry increments the count before checking it. With a limit of 2,
                    // failures at counts 0 and 1 log a retry. At count 2 the reached-limit message
                    // is logged, and the base policy then gives up. Failures without a server
                    // reply log only the cause.
                    Logging.d("PPSDK", "ATTEMPTING RETRY .... " + _response.statusCode + " " + new String(_response.data));
                }
                else if(_response != null && getCurrentRetryCount() >= request.getMaxRetries())
                {
                    Logging.d("PPSDK", "MAX RETRIES REACHED " + _response.statusCode + " " + new String(_response.data));
                }
                else
                {
                    Logging.d("PPSDK", "ERROR DURING RETRY " + volleyError.getCause());
                }
                // Once no attempt remains, the base policy rethrows, and Volley then hands the
                // error to the error listener.
                super.retry(volleyError);
            }
        });

        //-------------------------------------------
        // Finally, add request to the queue
        //-------------------------------------------

        mVolleyRequestQueue.add(_jsonRequest);
    }
}
