package com.paypal.merchant.sdk.internal.service;

import android.os.AsyncTask;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.impl.AbstractResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.AbstractJsonRequest;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.SDKUtils;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implementation class for SDKService interface
 */
public class SDKServiceImpl implements SDKService {

    private static final String LOG_TAG = SDKServiceImpl.class.getSimpleName();
    private static final String LAST_MODIFIED_HEADER = "Last-Modified";
    private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String SUPPORTED_PHONE_LIST_MODIFIED_DATE = "supportedPhoneListModifiedDate";

    private static SDKServiceImpl sInstance;

    private SDKServiceImpl() {}

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SDKServiceImpl getInstance() {
        if (sInstance == null) {
            sInstance = new SDKServiceImpl();
        }
        return sInstance;
    }

    // CDN service to fetch the feature map.
    @Override
    public void getFeatureMap(final ServiceCallback<String> callback) {
        FeatureMapRequest request = new FeatureMapRequest();
        // The service reaches this object through getResponse to fill it. mData stays null unless
        // onSuccess ran, so the caller's callback may receive null.
        final FeatureMapResponse response = new FeatureMapResponse();
        InternalServiceCallback<FeatureMapResponse> internalServiceCallback = new InternalServiceCallback<FeatureMapResponse>() {
            @Override
            public void invoke(FeatureMapResponse serviceResponse) {
                callback.invoke(serviceResponse.mData);
            }

            @Override
            public FeatureMapResponse getResponse() {
                return response;
            }
        };
        ServiceInterfaceVolleyImpl.getInstance().submit(request, internalServiceCallback);
    }

    /**
     * CDN service to fetch the list of supported devices and compatibility information.
     */
    @Override
    public void getDeviceCompatibilityMap(ServiceCallback<String> callback, String lastModifiedDate) {
        // The three-argument constructor turns on storing the Last-Modified header. A null or
        // empty lastModifiedDate sends no If-Modified-Since, so the whole map is fetched.
        DownloadMapJsonTask task = new DownloadMapJsonTask(callback, DEVICE_COMPATIBILITY_MAP_URL, lastModifiedDate);
        task.execute();
    }

    /**
     * Task to download the compatibility information of phones.
     * getResponseString() has the logic to get the Http response from the url provided and convert
     * it to a string, which is then handed to the callback.
     */
    private class DownloadMapJsonTask extends AsyncTask<String, Void, String> {

        //callback for the service call.
        private ServiceCallback<String> mCallback = null;
        // url of the map json to be downloaded.
        private String mURL;

        // last modified date for the conditional get request
        private String mLastModDate;
        // flag to mark that the Last-Modified header has to be persisted
        private boolean mNeedModeDateCheck;


        /**
         * Task to download the given url without storing the last modified date.
         *
         * @param callback  callback for the async task
         * @param url       url of the json to be downloaded.
         */
        public DownloadMapJsonTask(ServiceCallback<String> callback, String url) {
            this.mCallback = callback;
            this.mURL = url;
            // Without a date there is no conditional header and no Last-Modified is stored.
            mNeedModeDateCheck = false;
        }

        /**
         * CDN service call to fetch the compatibility information of devices.
         *
         * @param callback  callback for the async task
         * @param url       CDN service url to fetch the compatibility information.
         * @param lastModDate   last modified date of the last downloaded JSON
         */
        public DownloadMapJsonTask(ServiceCallback<String> callback, String url, String lastModDate) {
            this.mCallback = callback;
            this.mURL = url;
            mLastModDate = lastModDate;
            mNeedModeDateCheck = true;
        }

        @Override
        protected String doInBackground(String... urls) {
            // The urls argument is ignored; mURL is used. An empty string is returned on an IO
            // failure, and also when the reply has no body, as a 304 to the conditional GET does.
            String response = "";

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(mURL);
                if (StringUtil.isNotEmpty(mLastModDate)) {
                    httpGet.addHeader(IF_MODIFIED_SINCE, mLastModDate);
                }
                HttpResponse httpResponse = httpClient.execute(httpGet);

                response = getResponseString(httpResponse, mNeedModeDateCheck);
            }catch (IOException ex) {
                Logging.e(LOG_TAG, "Download Feature Map: Exception while downloading the " +
                        "url : "+ mURL + " Exception: ", ex);
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return response;
        }

        private String getResponseString(HttpResponse httpResponse, boolean needModeDateCheck) {
            String response = "";
            try {
                if (httpResponse != null && httpResponse.getEntity() != null
                        && httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
                    // fetch the string from the http response.
                    response = StringUtil.getStringFromStream(httpResponse.
                            getEntity().getContent());

                    // The date is stored only after the body was read without error, so a failed
                    // read keeps the date stored earlier.
                    if (needModeDateCheck) {
                        // Get Last-Modified value from header and persist it in shared preferences
                        Header[] header = httpResponse.getHeaders(LAST_MODIFIED_HEADER);
                        // With no Last-Modified header an empty string is stored, replacing any
                        // earlier date.
                        String modDate = (null != header && 0 != header.length) ?
                                header[0].getValue() : "";

                        SDKUtils.setPreference("CompatibilityPreference", SUPPORTED_PHONE_LIST_MODIFIED_DATE, modDate);
                    }
                }
            } catch (IOException ex) {
                Logging.e(LOG_TAG, "Exception while reading Feature Map data from Http " +
                        "Response. URL : " + mURL + " Exception: ", ex);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask runs this on the main thread; the callback gets the downloaded text, or an
            // empty string after a failure.
            mCallback.invoke(result);
        }
    }

    private class FeatureMapRequest extends AbstractJsonRequest {

        @Override
        public String getURI() {
            return SDKService.SDK_FEATURE_MAP_URL;
        }

        @Override
        public ServiceRequest.RequestMethod getRequestMethod() {
            return ServiceRequest.RequestMethod.GET;
        }

        @Override
        public String getPayloadAsString() {
            return "";
        }

        @Override
        public Map<String, String> getHeaderValues() {
            // An empty, mutable map: this GET adds no headers of its own.
            return new HashMap<String, String>();
        }
    }

    private class FeatureMapResponse extends AbstractResponse
            implements ServiceResponse<String, ServiceNetworkResponse> {
        String mData;

        private ServiceNetworkResponse mNetworkResponse;

        /**
         * Parse the response received from the service, determine if it resulted in success or failure.
         *
         * @param networkResponse The response to be parsed.
         */
        @Override
        public void parseResponse(ServiceNetworkResponse networkResponse) {
            mNetworkResponse = networkResponse;
            // Decoded with the platform default charset, which is UTF-8 on Android. An empty body
            // counts as failure with code "-1".
            String response = new String(networkResponse.data);
            if ( StringUtil.isNotEmpty(response) ) {
                onSuccess(response);
            } else {
                addError(new ServiceError("-1", "We received an failure response, with no error details in the payload.", ""));
                onFailure(networkResponse);
            }
        }

        @Override
        public void basicHttpFailureResponse(ServiceNetworkResponse response) {
            // Keeps the HTTP status as the error code and the raw body as the details.
            addError(new ServiceError(String.valueOf(response.statusCode), "", new String(response
                    .data)));
        }

        /**
         * Completion handler executed when the service completes successfully.
         *
         * @param response The successful response to be parsed.
         */
        @Override
        public void onSuccess(String response) {
            isSuccess = true;
            mData = response;
        }

        /**
         * Completion handler executed when the service completes with failure.
         *
         * @param response The failure response to be parsed.
         */
        @Override
        public void onFailure(ServiceNetworkResponse response) {
            isSuccess = false;
        }

        /**
         * Returns the correlation id received from the service; none is kept here.
         *
         * @return null
         */
        @Override
        public String getCorrelationId() {
            return null;
        }

        /**
         * Ignores the correlation id received from the service.
         *
         * @param correlationId
         */
        @Override
        public void setCorrelationId(String correlationId) {}

        @Override
        public ServiceNetworkResponse getNetworkResponse() {
            return mNetworkResponse;
        }

        /**
         * Allow the response to handle or ignore an empty response payload from a successful call.
         */
        @Override
        public boolean canHandleEmptyResponse() {
            // Declines empty successful payloads, in line with parseResponse, which treats an
            // empty body as failure.
            return false;
        }

    }
}
