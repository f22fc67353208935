package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.MerchantPrivilege;

import java.io.Serializable;

/**
 * Implementation of MerchantPrivilege which wraps a set of booleans indicating if the merchant can
 * process AMEX and Discover cards.
 */
public class MerchantPrivilegeImpl implements MerchantPrivilege, Serializable {
    /**
     * Both privileges default to true, so a merchant counts as able to process either card until
     * told otherwise.
     */
    private boolean mCanProcessAmex = true;
    private boolean mCanProcessDiscover = true;

    public MerchantPrivilegeImpl() {
    }

    @Override
    public boolean canProcessAMEX() {
        return mCanProcessAmex;
    }

    public void canProcessAMEX(boolean canProcess) {
        mCanProcessAmex = canProcess;
    }

    @Override
    public boolean canProcessDiscover() {
        return mCanProcessDiscover;
    }

    public void canProcessDiscover(boolean canProcess) {
        mCanProcessDiscover = canProcess;
    }
}
