package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Tip;

import java.util.Date;

/**
 * @brief Defines the PPHCheckedInClient protocol.
 */

public interface CheckedInClient extends Comparable<CheckedInClient> {


    /**
     * @brief The check in client's current status.
     * @note This value is copied from the merchant's local copy the moment they receive a response from the Merchant server.
     *         Just because we have a status of 'eClientStatusActive' does not mean the client is in fact active.
     *         The server may have expired the persona's tab in the backend prior to us getting this response object.
     *         Thus, insure that the value returned by this property is only considered a 'hint'.
     */    
    CheckedInClientStatus getStatus();

    /**
     * @brief A URL to the PPL persona's profile photo.
     */
    String getPhotoUrl();

    /**
     * @brief A name that identifies who the client is.
     */
    String getClientsName();
    /**
     * @brief A unique identifier for the tab.
     */
    String getCheckInId();

    /**
     * @brief The date at which this check in is no longer valid.
     */
    Date getExpiryDate();

    /**
     * @brief The date at which this check in was created.
     */
    Date getCreatedDate();

    /**
     * @brief The tip associated with this check in, if any.
     */
    Tip getTip();

    /**
     * @brief Creates and populates a copy of this checked in client.
     */
    com.paypal.merchant.sdk.domain.CheckedInClient copy();

}
