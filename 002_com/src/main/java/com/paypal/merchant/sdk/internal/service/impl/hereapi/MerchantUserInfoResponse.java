/*
 * Maps an OpenID Connect userinfo reply onto a MerchantUserInfo. Every field is read with
 * optString, so missing keys become empty strings rather than errors, and onSuccess always marks
 * the call successful. When the address object is present, it yields both an Address and a Country
 * built from its country code.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.internal.domain.Country;
import com.paypal.merchant.sdk.internal.domain.MerchantUserInfo;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class MerchantUserInfoResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = MerchantUserInfoResponse.class.getSimpleName();

    public MerchantUserInfo getMerchantUserInfo() {
        return mUserInfo;
    }

    private MerchantUserInfo mUserInfo;

    @Override
    public void onSuccess(JSONObject response) {

        String familyName = response.optString("family_name");
        String userId = response.optString("user_id");
        String givenName = response.optString("given_name");
        String email = response.optString("email");
        response.optString("verified");
        String phoneNumber = response.optString("phone_number");
        String businessName = response.optString("businessName");
        Address merchantAddress = null;

        // Created even when user_id or email is absent, in which case those values are empty
        // strings.
        mUserInfo = new MerchantUserInfo(userId, email);

        JSONObject address = response.optJSONObject("address");
        if (null != address) {
            merchantAddress = DomainFactory.newAddressBuilder()
                    .setCity(address.optString("locality"))
                    .setCountryCode(address.optString("country"))
                    .setPostalCode(address.optString("postal_code"))
                    .setState(address.optString("region"))
                    .setLine1(address.optString("street_address")).build();

            // Country and address are set only when the address object exists; otherwise neither
            // setter is called.
            mUserInfo.setCountry(new Country(address.optString("country")));
        }

        if (null != merchantAddress) {
            mUserInfo.setAddress(merchantAddress);
        }
        mUserInfo.setPhoneNumber(phoneNumber);
        mUserInfo.setBusinessName(businessName);
        mUserInfo.setGivenName(givenName);
        mUserInfo.setFamilyName(familyName);
        // Tags the data as coming from the OpenID userinfo source, as opposed to other
        // UserInfoType values.
        mUserInfo.setInfoType(MerchantUserInfo.UserInfoType.TYPE_OPENID);
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        // mUserInfo stays null unless an earlier onSuccess set it.
        isSuccess = false;
    }

}
