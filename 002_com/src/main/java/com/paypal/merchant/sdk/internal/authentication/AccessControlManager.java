package com.paypal.merchant.sdk.internal.authentication;

import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.service.InternalServiceCallback;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

/**
 * Defines the behaviours of AccessManager
 */

public interface AccessControlManager {


    /**
     * To intialize merchant account after successful login
     * @param responseHandler
     */
     void initializeMerchant(DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>> responseHandler);


    /**
     * To call the auth backend to refresh the auth tokens.
     * @param request
     * @param callback
     */
    public void refreshCredentials(ServiceRequest request, InternalServiceCallback callback);

    /**
     * Handles AuthFailure Errors.
     * @param request
     * @param callback
     */
    void onInvalidCredentials(ServiceRequest request,  InternalServiceCallback callback);

    /**
     * Checks if merchant is having valid credentials.
     * @return
     */
    public boolean isHavingValidCredentials();

    /**
     * Checks if the refresh URL is present in the credentials or not.
     * @return
     */
    public boolean shouldPerformCredentialCheck();
}
