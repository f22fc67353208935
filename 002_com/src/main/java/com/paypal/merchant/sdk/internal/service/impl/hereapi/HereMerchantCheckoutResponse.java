/*
 * Treats any successful reply as a completed check-out without reading its body; a failure only
 * clears the success flag.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class HereMerchantCheckoutResponse extends AbstractHereJsonResponse {

	@Override
	public void onFailure(ServiceNetworkResponse rawResponse) {
		isSuccess = false;
	}

	@Override
	public void onSuccess(JSONObject responseJSON) {
		isSuccess = true;
	}

}
