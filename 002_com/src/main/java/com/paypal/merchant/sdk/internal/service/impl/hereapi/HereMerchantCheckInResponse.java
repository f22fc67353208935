/*
 * Turns a successful check-in reply into a CheckedInMerchantLocationImpl, which callers read
 * through getCheckedInMerchant. It records the outcome in the inherited isSuccess flag: onSuccess
 * copies each field from the reply JSON, and onFailure only clears the flag.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class HereMerchantCheckInResponse extends AbstractHereJsonResponse{
	
	/**
	 * Null until onSuccess runs, and replaced by a new object on each onSuccess call.
	 */
	private CheckedInMerchantLocationImpl mCheckedInMerchant;
	private static final String LOG_TAG = HereMerchantCheckInResponse.class.getSimpleName();

	@Override
	public void onSuccess(JSONObject reponse) {
		try {
			// The object is created before parsing starts. If a required key is missing, the
			// getter still returns this partly filled object even though isSuccess is false.
			mCheckedInMerchant = new CheckedInMerchantLocationImpl();
			mCheckedInMerchant.setStatus(reponse.getString("status"));
			mCheckedInMerchant.setLocationId(reponse.getString("id"));
			mCheckedInMerchant.setCreateDate(reponse.getString("createDate"));
			mCheckedInMerchant.setUpdateDate(reponse.getString("updateDate"));
			// Latitude and longitude are read as strings and converted with Double.valueOf, so
			// "37.5" becomes 37.5.
			mCheckedInMerchant.setLatitude(Double.valueOf(reponse.getString("latitude")));
			mCheckedInMerchant.setLongitude(Double.valueOf(reponse.getString("longitude")));
			mCheckedInMerchant.setInternalName(reponse.getString("internalName"));
			mCheckedInMerchant.setMobility(reponse.getString("mobility"));
			// phoneNumber and tabExpirationDate are read with optString, so a missing key gives an
			// empty string and the parse carries on. Every other key here is read with getString
			// and is required.
			mCheckedInMerchant.setPhoneNumber(reponse.optString("phoneNumber"));
			mCheckedInMerchant.setGratuityType(reponse.getString("gratuityType"));
			mCheckedInMerchant.setTabType(reponse.getString("tabType"));
			mCheckedInMerchant.setTabExpirationDate(reponse.optString("tabExpirationDate"));
			mCheckedInMerchant.setAvailabilityType(Merchant.AvailabilityTypeEnum.getEnum(reponse.getString("availability")));
			
			isSuccess = true;
		} catch (JSONException e) {
			isSuccess = false;
			Logging.e(LOG_TAG, "Exception while parsing checked in merchants JSON response. Exception: ", e);
			addError(new ServiceError("01020", "Error while processing JSON response.", ""));
		}
	}

	@Override
	public void onFailure(ServiceNetworkResponse rawResponse) {
		isSuccess = false;
	}
	
	public CheckedInMerchantLocation getCheckedInMerchant() {
		return mCheckedInMerchant;
	}
}
