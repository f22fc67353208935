/*
 * Lists the supported payment methods, each pairing a payload string, returned by getMethod, with
 * a display description.
 */
package com.paypal.merchant.sdk.domain;

/**
 * 
 * The <code>PaymentMethod</code> enum provides all the supported payment methods
 * 
 */
public enum PaymentMethod {

    BANKTRANSFER("BankTransfer", "BankTransfer"), CASH("CASH", "Cash"), CHECK("CHECK", "Check"),
    CREDITCARD("CREDIT_CARD", "CreditCard"),
    CHECKIN("CHECKIN", "CheckIn"), DEBITCARD("DebitCard", "DebitCard"), OTHER("Other", "Other"), PAYPAL("PayPal", "PayPal"), WIRETRANSFER(
            "WireTransfer", "WireTransfer"),

    INVOICE("Invoice", "Invoice");

    /**
     * The payload's case varies between constants: CREDITCARD yields "CREDIT_CARD" but DEBITCARD
     * yields "DebitCard", so compare it exactly as stored.
     */
    private String mMethod;

    private String mMethodDescription;

    private PaymentMethod(String methodPayload, String methodDescription) {
        mMethod = methodPayload;
        mMethodDescription = methodDescription;
    }

    public String getMethod() {
        return mMethod;
    }

}
