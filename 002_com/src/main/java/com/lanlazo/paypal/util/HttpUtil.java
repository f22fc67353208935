package com.lanlazo.paypal.util;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Utility class to post XML requests.
 */
public class HttpUtil {
    /**
     * A single client, context and post object serve every call. post() overwrites the shared
     * request and response, so calls on one instance must not overlap.
     */
    DefaultHttpClient mHttpClient;
    HttpContext mLocalContext;
    HttpPost mHttpPost;
    HttpResponse mResponse;
    String mServer;
    String mUserAgent;

    /**
     * Instantiates a new HTTP post helper object.
     */
    public HttpUtil() {
        mHttpClient = new DefaultHttpClient();
        mLocalContext = new BasicHttpContext();
        mHttpPost = new HttpPost();
        mResponse = null;
        // Uses the RFC 2109 cookie policy. The client keeps received cookies for later posts on
        // this instance.
        mHttpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
        // Headers set here stay on the shared post object for every request.
        mHttpPost.setHeader("User-Agent", getUserAgent());
        mHttpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");
    }

    /**
     * Sets the server address to be used for posts.
     *
     * @param server the server address that the end point is appended to.
     */
    public void setServer(String server) {
        mServer = server;
    }

    /**
     * Performs a HTTP POST to the service endpoint.
     * 
     * @param endPoint the end point where the data is posted.
     * @param data The SOAP XML data to post.
     * @throws IOException Thrown if the HTTP request does not succeed.
     * @return InputStream containing the SOAP response.
     */
    public InputStream post(String endPoint, String data) throws IOException {
        InputStream stream = null;
        // The endpoint is appended with no separator, so the server string must already end with
        // any needed slash. setServer must run first.
        mHttpPost.setURI(URI.create(mServer + endPoint));
        // Encoding the body as UTF-8 matches the charset declared in the Content-Type header.
        StringEntity se = new StringEntity(data, HTTP.UTF_8);
        se.setContentType("text/xml; charset=UTF-8");
        mHttpPost.setEntity(se);
        mResponse = mHttpClient.execute(mHttpPost, mLocalContext);
        // The status code is not checked, so the body is returned for any response. The caller
        // must read and close the stream.
        stream = mResponse.getEntity().getContent();
        return stream;
    }

    /**
     * Gets the user agent. Returns a cached user agent if one exists.
     * @return the user agent associated with the SDK.
     */
    private String getUserAgent() {
        // Built once per instance and then reused.
        if (mUserAgent == null) {
            StringBuilder result = new StringBuilder();
            result.append("MobileDeposit/2.6.1000.31");
            result.append(" Android/" + Build.VERSION.RELEASE);
            result.append(" " + Build.MANUFACTURER);
            result.append("/" + Build.MODEL);
            result.append(" " + Build.BRAND);
            mUserAgent = result.toString();
        }
        return mUserAgent;
    }
}
