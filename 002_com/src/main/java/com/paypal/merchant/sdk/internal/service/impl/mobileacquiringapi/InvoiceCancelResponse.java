/*
 * Turns the cancel-invoice reply into an InvoiceStatus. onSuccess copies the id, URL and number
 * from the JSON body and sets isSuccess. onFailure clears isSuccess and records a ServiceError
 * that carries the reply data as a string. Callers read the result through getInvoiceStatus after
 * one of the two callbacks has run.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing class for the cancel invoice JSon response
 */
public class InvoiceCancelResponse extends AbstractJsonResponse {

	/**
	 * Null until onSuccess runs; if that parse fails partway, this holds a partly filled status.
	 */
	private InvoiceStatus mInvoiceStatus;

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.AbstractJsonResponse#onSuccess(org.json.JSONObject)
	 */
	@Override
	public void onSuccess(JSONObject responseBody) {
		try {
			mInvoiceStatus = new InvoiceStatus();
			mInvoiceStatus.setInvoiceId(responseBody.getString("invoiceID"));
			mInvoiceStatus.setUrl(responseBody.getString("invoiceURL"));
			mInvoiceStatus.setInvoiceNumber(responseBody.getString("invoiceNumber"));
			isSuccess = true;
		} catch (JSONException e) {
			// Reached when any of the three keys is missing, so one absent field fails the whole
			// parse.
			isSuccess = false;
			Logging.e("PPHSDK", "Error while processing cancel invoice JSON response.");
		}
	}	

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.AbstractJsonResponse#onFailure(com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse)
	 */
	@Override
	public void onFailure(ServiceNetworkResponse response) {
		isSuccess = false;
		addError(new ServiceError("-1", "Error with cancel invoice.", new String(response.data)));
	}

	public InvoiceStatus getInvoiceStatus() {
		return mInvoiceStatus;
	}


}
