package com.paypal.merchant.sdk.domain;

import android.graphics.Bitmap;

/**
 * The logo comes back as an Android Bitmap, so this interface depends on the Android graphics API.
 */
public interface MerchantLogo {
    //Get the status from the server
    public String getStatus();
    //Get the merchant logo
    public Bitmap getMerchantLogo();
}
