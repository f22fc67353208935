package com.paypal.merchant.sdk;

/**
 * A listener the app registers with the MerchantManager for merchant events.
 */
public interface MerchantListener {
}
