/*
 * Carries what an online card authorization needs: EMV data, whether a signature is required, the
 * contactless mode and the terminal ID. These are fixed when the object is built. The card digits
 * are added later through setters.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

public class OnlineAuthorizationContext {

    private byte[] emvData;
    private boolean sigRequired;
    private Bond.ContactLessType contactLessMode;
    private String terminalID;
    private String firstFourCardDigits;
    private String lastFourCardDigits;

    /**
     * The byte array is stored by reference, so later changes to it by the caller show through
     * getEmvData. Both card-digit fields stay null until their setters are called.
     */
    public OnlineAuthorizationContext(byte[] emvData, boolean sigRequired, Bond.ContactLessType contactLessMode, String terminalID) {
        this.emvData = emvData;
        this.sigRequired = sigRequired;
        this.contactLessMode = contactLessMode;
        this.terminalID = terminalID;
    }

    public byte[] getEmvData() {
        return emvData;
    }

    public boolean isSigRequired() {
        return sigRequired;
    }

    public Bond.ContactLessType getContactLessMode() {
        return contactLessMode;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getFirstFourCardDigits() {
        return firstFourCardDigits;
    }

    /**
     * The length is not checked, so any string is stored as given.
     */
    public void setFirstFourCardDigits(String fourCardDigits) {
        this.firstFourCardDigits = fourCardDigits;
    }

    public String getLastFourCardDigits() {
        return lastFourCardDigits;
    }

    public void setLastFourCardDigits(String fourCardDigits) {
        this.lastFourCardDigits = fourCardDigits;
    }
}
