package com.paypal.merchant.sdk.internal.service;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.internal.domain.ActiveMerchantsInfo;
import com.paypal.merchant.sdk.internal.domain.MerchantStatus;
import com.paypal.merchant.sdk.internal.domain.MerchantUserInfo;

import java.util.List;

/**
 * Exposes the interface for performing merchant operations against the
 * PayPal Mobile Acquiring Service.
 */
public interface MerchantService {

    /**
     * Calls the Mobile Acquiring Service to fetch the merchant status.
     *
     * @param callback The callback instance to be invoked once the call completes.
     */
    void getMerchantStatus(ServiceCallback<MerchantStatus> callback);

    /**
     * Calls the Mobile Acquiring Service to fetch the client checked in details.
     *
     * @param callback The callback instance to be invoked once the call completes.
     */
    void getCheckedInClients(ServiceCallback<List<CheckedInClient>> callback);

    /**
     * Calls the Mobile Acquiring Service to invite a customer.
     *
     * @param callback The callback instance to be invoked once the call completes.
     */
    void checkInMerchant(double longitude, double latitude, String location, ServiceCallback<CheckedInMerchantLocation> callback);

    /**
     * Calls the Mobile Acquiring Service to disable merchant activation.
     *
     * @param callback The callback instance to be invoked once the call completes.
     */
    void checkoutMerchant(ServiceCallback<Boolean> callback);

    /**
     * Calls the Mobile Acquiring Service to save a user location.
     *
     * @param callback             The callback instance to be invoked once the call completes.
     */
    void saveMerchantLocation(CheckedInMerchantLocationImpl merchantLocationData, ServiceCallback<CheckedInMerchantLocation> callback);

    /**
     * Calls the Mobile Acquiring Service to fetch location list for a user.
     *
     * @param callback The callback instance to be invoked once the call completes.
     */
    void getCheckedInMerchantLocationList(ServiceCallback<List<CheckedInMerchantLocation>> callback);

    /**
     * Calls the Mobile Acquiring Service to set a merchant logo.
     *
     * @param logo     The logo image.
     * @param callback The callback instance to be invoked once the call completes.
     */
    void setMerchantLogo(Bitmap logo, ServiceCallback<MerchantLogo> callback);

    /**
     * Calls the Mobile Acquiring Service to delete a merchant logo.
     *
     * @param callback The callback instance to be invoked once the call completes.
     */
    void deleteMerchantLogo(ServiceCallback<MerchantLogo> callback);

    /**
     * Calls the Mobile Acquiring Service to fetch the merchant logo.
     *
     * @param callback The callback instance to be invoked once the call completes.
     */
    void getMerchantLogo(ServiceCallback<MerchantLogo> callback);

    /**
     * Calls the Mobile Acquiring Service to fetch the active merchants.
     *
     * @param callback  The callback instance to be invoked once the call completes.
     */
    void searchActiveMerchants(double longitude, double latitude, ServiceCallback<ActiveMerchantsInfo> callback);

    /**
     * Calls the Mobile Acquiring Service to check in a customer.
     *
     * @param callback   The callback instance to be invoked once the call completes.
     */
    void checkinCustomer(double longitude, double latitude, String merchantId, ServiceCallback<ActiveMerchantsInfo> callback);

    /**
     * Calls the Service to fetch the access token
     */
    void getAccessToken();

    /**
     * Calls the Service to refresh the access token
     */
    void refreshAccessToken();
    /**
     * Calls the Service to get merchant user info
     *
     * @param callback The callback instance to be invoked once the call completes.
     */
    void getMerchantUserInfo(ServiceCallback<MerchantUserInfo> callback);

    /**
     * Calls the Service to save merchant preferences
     *
     * @param key The key
     * @param value The value
     * @param callback The service handler
     */
    void saveMerchantPreferences(String key, String value, DefaultResponseHandler <Boolean, PPError<PPError.BasicErrors>> callback);

    /**
     * Calls the Service to get merchant preferences
     *
     * @param callback The service handler
     */
    void getMerchantPreferences(DefaultResponseHandler <Merchant.MerchantPreferences, PPError<PPError.BasicErrors>> callback);

}
