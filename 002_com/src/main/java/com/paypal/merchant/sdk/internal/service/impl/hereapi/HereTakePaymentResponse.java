/*
 * Holds the transaction identifiers returned by a take-payment call. They are filled from the
 * success JSON in onSuccess or, when the call fails, from the raw error body in onFailure. Callers
 * read them through the getters once one of those callbacks has run.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class HereTakePaymentResponse extends AbstractHereJsonResponse {

	private String mTransactionId;
	private String mTransactionHandle;
	private String mAuthCode;
	private String mRespCode;
	/**
	 * These two stay empty when the reply has no payerInfo object.
	 */
	private String mCustomerId = "";
	private String mReceiptPreferenceToken = "";
	private static final String LOG_TAG = HereTakePaymentResponse.class.getSimpleName();
	
	@Override
	public void onSuccess(JSONObject successJSON) {
		// optString gives an empty string for any missing key, so a sparse reply still counts as a
		// success.
		mTransactionId = successJSON.optString("transactionNumber");		
		mTransactionHandle = successJSON.optString("transactionHandle");
		mAuthCode = successJSON.optString("authCode");
		mRespCode = successJSON.optString("responseCode");
		JSONObject payerInfo = successJSON.optJSONObject("payerInfo");
		if(null != payerInfo) {
			mCustomerId = payerInfo.optString("customerId");
			mReceiptPreferenceToken = payerInfo.optString("receiptPreferenceToken");
		}
		isSuccess=true;
	}

	@Override
	public void onFailure(ServiceNetworkResponse rawResponse) {
		isSuccess = false;

		try {
			// The error body is decoded with the platform default charset and parsed as JSON, and
			// the handle is read from txnHandle rather than transactionHandle. If the body is not
			// JSON, the error is logged and every field keeps its earlier value.
			JSONObject errorJSON = new JSONObject(new String(rawResponse.data));
			mTransactionId = errorJSON.optString("transactionNumber");		
			mTransactionHandle = errorJSON.optString("txnHandle");
			mAuthCode = errorJSON.optString("authCode");
			mRespCode = errorJSON.optString("responseCode");

		} catch (JSONException e) {
			Logging.e(LOG_TAG, "Exception while parsing the error response. Exception: ", e);
		}		
	}
	
	public String getTransactionId() {
		return mTransactionId;
	}
	
	public String getTransactionHandle() {
		return mTransactionHandle;
	}
	
	public String getAuthCode() {
		return mAuthCode;
	}
	
	public String getResponseCode() {
		return mRespCode;
	}
	
	public String getCustomerId() {
		return mCustomerId;
	}
	
	public String getReceiptPreferenceToken() {
		return mReceiptPreferenceToken;
	}
}
