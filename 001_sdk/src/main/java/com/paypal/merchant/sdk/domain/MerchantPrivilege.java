package com.paypal.merchant.sdk.domain;

/**
 * Only AMEX and Discover are queried; no method covers Visa or MasterCard.
 */
public interface MerchantPrivilege {
    //Returns true if the user can process AMEX
    boolean canProcessAMEX();
    //Returns true if the user can process Discover
    boolean canProcessDiscover();
}
