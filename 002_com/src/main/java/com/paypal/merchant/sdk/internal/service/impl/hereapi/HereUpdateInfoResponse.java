/*
 * Extracts the reader's device update URL from the service reply, which is then read back through
 * getDeviceUpdateInfoUrl.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class HereUpdateInfoResponse extends AbstractHereJsonResponse {

	private String mDeviceUpdateUrl;
	private static final String LOG_TAG = HereUpdateInfoResponse.class.getSimpleName();

	@Override
	public void onSuccess(JSONObject successJSON) {
		try {
			// The key is required. If it is absent, the response is marked failed and the problem
			// is only logged, with no ServiceError added.
			mDeviceUpdateUrl = successJSON.getString("deviceUpdateInfoURL");
			isSuccess=true;
		} catch (JSONException e) {
			isSuccess = false;
			Logging.e(LOG_TAG, "Exception while processing invoice JSON response. Exception: ", e);
		}		
	}

	@Override
	public void onFailure(ServiceNetworkResponse rawResponse) {
		isSuccess = false;
		// The raw response body text is passed into the ServiceError along with code "-1".
		addError(new ServiceError("-1", "Error calling take payment.", new String(rawResponse.data)));
	}
	
	public String getDeviceUpdateInfoUrl() {
		return mDeviceUpdateUrl;
	}
}
