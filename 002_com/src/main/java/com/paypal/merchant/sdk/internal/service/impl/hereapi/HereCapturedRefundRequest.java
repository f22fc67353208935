package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the request object for getting refund on a captured payment.
 * <p/>
 */
public class HereCapturedRefundRequest extends AbstractHereJsonRequest {
    // Logging TAG for the class - Using the class name
    private static final String LOG_TAG = HereCapturedRefundRequest.class.getSimpleName();

    private String mCaptureId;
    private BigDecimal mTotal;

    /**
     * Creates an object of HereCapturedRefundRequest
     *
     * @param captureId     - id of the capture to be refunded
     * @param total         - refund amount
     */
    public HereCapturedRefundRequest(String captureId, BigDecimal total) {
        mCaptureId = captureId;
        mTotal = total;
    }

    /**
     * @return String representing the URI for refunding the capture
     */
    @Override
    public String getURI() {
        // Like capture, the refund path is built on the OAuth-transformed base URI under
        // /v1/payments.
        String baseApiUri = AllServers.getHereAPIBaseURI();
        baseApiUri = AllServers.Utils.transformUrlOAuth(baseApiUri);
        // Refunds are keyed by the capture id, not the authorization's transaction id, e.g.
        // capture "C1" gives ".../v1/payments/capture/C1/refund".
        return String.format(baseApiUri + "/v1/payments/capture/%s/refund", mCaptureId);
    }

    /**
     * @return String representing the LOG TAG for this class
     */
    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    /**
     * @return Request type for this request - POST
     */
    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    /**
     * Forms the JSON payload of the request
     *
     * @return String representing the payload, or null if it could not be built
     */
    @Override
    public String getPayloadAsString() {
        JSONObject jsonRequestObject;
        try {
            jsonRequestObject = new JSONObject();

            JSONObject jsonAmountObject = new JSONObject();
            // The amount is sent as a string with its scale kept, e.g. 5.00 as "5.00", in the SDK
            // default currency. A null total throws NullPointerException, which is not caught
            // here.
            jsonAmountObject.put("total", mTotal.toString());
            jsonAmountObject.put("currency", SDKCore.getDefaultCurrency().getCurrencyCode());

            jsonRequestObject.put("amount", jsonAmountObject);

        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception while getting the payload as string. Exception: ", e);
            return null;
        }

        return jsonRequestObject.toString();

    }
}
