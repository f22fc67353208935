/*
 * Enumerates invoice payment terms and maps text back to a constant.
 */
package com.paypal.merchant.sdk.domain;

/**
 * 
 * The <code>PaymentTerms</code> enumerates all payment terms
 * 
 */
public enum PaymentTerms {

    DUE_ON_RECEIPT("DueOnReceipt"), DUE_ON_DATE_SPECIFIED("DueOnDateSpecified"), NET10("Net10"), NET15("Net15"), NET30("Net30"), NET45(
            "Net45");

    private String mTerms;

    private PaymentTerms(String text) {
        mTerms = text;
    }

    /**
     * Checks each constant in turn, ignoring case, so "net30" returns NET30. Text that matches
     * nothing returns null, and text must not be null because equalsIgnoreCase is called on it.
     */
    public static PaymentTerms fromString(String text) {

        for (PaymentTerms p : PaymentTerms.values()) {

            if (text.equalsIgnoreCase(p.getTerms())) {
                return p;
            }

        }

        return null;
    }

    public String getTerms() {
        return mTerms;
    }

}
