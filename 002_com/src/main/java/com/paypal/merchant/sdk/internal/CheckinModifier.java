package com.paypal.merchant.sdk.internal;

/**
 * Write access to a checked-in client's server-supplied fields, kept separate from
 * CheckedInClient. Dates arrive as strings, and the implementation decides how to parse them.
 */
public interface CheckinModifier {
    /**
     * Sets the expiry date for the checked-in client
     * @param expiryDate Expiry date set as a string
     */
    public void setDateExpires(String expiryDate);
    /**
     * Sets the date of last update, i.e, stamps the event when it was last updated
     * @param updateDate Update date set as a string
     */
    public void setDateUpdated(String updateDate);
    /**
     * @param name Name of the checked-in client
     */
    public void setClientsName(String name);
    /**
     * Sets the server id for the checked-in client
     * @param ppId string value from server to identify the client
     */
    public void setClientId(String ppId);
}
