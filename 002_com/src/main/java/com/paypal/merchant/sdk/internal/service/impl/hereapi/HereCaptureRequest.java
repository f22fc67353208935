package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the request object for capturing an authorized payment.
 */
public class HereCaptureRequest extends AbstractHereJsonRequest {
    // Logging TAG for the class - Using the class name
    private static final String LOG_TAG = HereCaptureRequest.class.getSimpleName();

    private String mTransactionId;
    private BigDecimal mTotal;
    private boolean mIsFinalCapture;

    /**
     * Creates an object of HereCaptureRequest
     *
     * @param transactionId - TransactionId of the payment to be captured
     * @param total         - payment amount
     * @param isFinalCapture  - denotes if this is the final capture
     */
    public HereCaptureRequest(String transactionId, BigDecimal total, boolean isFinalCapture) {
        mTransactionId = transactionId;
        mTotal = total;
        mIsFinalCapture = isFinalCapture;
    }

    /**
     * @return String representing the URI for capturing the payment
     */
    @Override
    public String getURI() {
        // Capture uses the OAuth-transformed base URI with a /v1/payments path, unlike the
        // /webapps/hereapi routes used by most requests here.
        String baseApiUri = AllServers.getHereAPIBaseURI();
        baseApiUri = AllServers.Utils.transformUrlOAuth(baseApiUri);
        // The transaction id goes into the path as given, e.g. "ABC" gives
        // ".../v1/payments/authorization/ABC/capture".
        return String.format(baseApiUri + "/v1/payments/authorization/%s/capture", mTransactionId);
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
            // BigDecimal.toString keeps the scale, so 10.50 is sent as the string "10.50". A null
            // total throws NullPointerException, which the JSONException handler does not catch.
            jsonAmountObject.put("total", mTotal.toString());
            // The currency always comes from the SDK default, not from the payment being captured.
            jsonAmountObject.put("currency", SDKCore.getDefaultCurrency().getCurrencyCode());

            jsonRequestObject.put("amount", jsonAmountObject);
            jsonRequestObject.put("is_final_capture", mIsFinalCapture);

        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception while getting the payload as string. Exception: ", e);
            return null;
        }

        return jsonRequestObject.toString();

    }
}
