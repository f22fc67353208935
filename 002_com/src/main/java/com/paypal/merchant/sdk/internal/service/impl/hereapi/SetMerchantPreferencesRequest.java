/*
 * Sends the merchant's credit card statement name and VAT id to the Here API as a PUT to the
 * profile preferences path under the base URI from AllServers. The constructor only stores the two
 * values. getPayloadAsString builds the JSON body when the request layer asks for it, so the
 * values are read at that moment. Log messages are tagged with the simple class name.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for the Set call for SDK/Here system
 */

public class SetMerchantPreferencesRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = SetMerchantPreferencesRequest.class.getSimpleName();
    /**
     * Either field may be null or empty. Such a value is left out of the payload instead of being
     * sent blank.
     */
    private String mCCStatementName;
    private String mVatID;

    /**
     * To create a SetMerchantPreferencesRequest with the credit card statement name and the VAT id.
     */
    public SetMerchantPreferencesRequest(String CCStatementName, String VatID) {
        mCCStatementName = CCStatementName;
        mVatID = VatID;
    }

    @Override
    public String getURI() {
        return String.format(AllServers.getHereAPIBaseURI() + "/webapps/hereapi/merchant/v1/profile/preferences");
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.PUT;
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    /**
     * Build the payload to send the merchant preferences to the Server
     *
     * @return The payload
     */
    @Override
    public String getPayloadAsString() {

        JSONObject jsonPayload = new JSONObject();
        JSONObject jsonPreferences;

        try {
            jsonPreferences = new JSONObject();
            // Example: statement name "ACME" with an empty VAT id gives
            // {"preferences":{"ccStmtName":"ACME"}}. With both empty the body is
            // {"preferences":{}}.
            if (!StringUtil.isEmpty(mCCStatementName))
                jsonPreferences.put("ccStmtName", mCCStatementName);
            if (!StringUtil.isEmpty(mVatID))
                jsonPreferences.put("vatID", mVatID);

            jsonPayload.put("preferences", jsonPreferences);

            return jsonPayload.toString();

        } catch (JSONException e) {
            // On a JSON error the method logs it and returns null in place of a body.
            Logging.e(LOG_TAG, "Exception while creating Json for setMerchantPreferencesRequest. Exception: ", e);
            return null;
        }
    }

}
