package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

/**
 * One payment application offered by a chip card: its AID as a hex string and its label.
 */
public class PaymentApplication {

    private String aid;
    private String applicationLabel;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }
}
