package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse;

import org.json.JSONObject;

/**
 * Represents the implementation of NVP Void's response.
 * The main data in NVP void response are: Voided transaction id; Correlation Id.
 * NVP void response is JSON Object.
 */
public class NVPVoidResponse extends AbstractNVPResponse {

    /**
     * The id of the transaction which is voided.
     */
    private String mId;

    /**
     * The correlation id.
     */
    private String mCorrelationId;

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject result) {
        // if the response is not null then get the values from their respective places
        if (result != null) {
            //work out the id of void transaction
            mId = result.optString("AUTHORIZATIONID");
            //work out the correlation id
            mCorrelationId = result.optString("CORRELATIONID");

            //flag the response as the success response
            isSuccess = true;
        }
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse#onFailure(com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse)
     */
    @Override
    public void onFailure(ServiceNetworkResponse res) {
        // not a success response
        isSuccess = false;
    }

    /**
     * Retrieves the id.
     *
     * @return the mId
     */
    public String getId() {
        // This holds the AUTHORIZATIONID echoed by the response, or an empty string if the key was
        // absent. A null result leaves it null and leaves isSuccess untouched.
        return mId;
    }

    /**
     * Retrieves the CorrelationId.
     *
     * @return the mCorrelationId
     */
    @Override
    public String getCorrelationId() {
        // This is an empty string when CORRELATIONID is absent from the response, and null if
        // onSuccess never ran with a non-null result.
        return mCorrelationId;
    }
}
