/*
 * Pairs a status string fixed at construction with a logo bitmap that stays null until
 * setMerchantLogo fills it in.
 */
package com.paypal.merchant.sdk.internal;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.MerchantLogo;

public class MerchantLogoImpl implements MerchantLogo {
    private String mStatus;
    private Bitmap mLogo;

    public MerchantLogoImpl(String status) {
        this.mStatus = status;
    }

    @Override
    public String getStatus() {
        return mStatus;
    }

    @Override
    public Bitmap getMerchantLogo() {
        return mLogo;
    }

    public void setMerchantLogo(Bitmap logo) {
        this.mLogo = logo;
    }
}
