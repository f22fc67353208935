package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

/**
 * Parsing class for the delete invoice JSon response
 */
public class InvoiceDeleteResponse extends AbstractJsonResponse {

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.AbstractJsonResponse#onSuccess(org.json.JSONObject)
	 */
	@Override
	public void onSuccess(JSONObject responseBody) { 
		// nothing to read from a successful delete invoice response
		isSuccess = true;
	}	

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.AbstractJsonResponse#onFailure(com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse)
	 */
	@Override
	public void onFailure(ServiceNetworkResponse response) {
		// Records the raw response body as the error detail. response.data must not be null here.
		isSuccess = false;
		addError(new ServiceError("-1", "Error deleting invoice.", new String(response.data)));
	}
}
