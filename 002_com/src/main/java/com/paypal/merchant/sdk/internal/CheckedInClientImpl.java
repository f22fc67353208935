/*
 * Holds one checked-in client: status, check-in id, client id, name, photo URL, tip, and creation,
 * update and expiry dates parsed from text with one shared pattern. Instances come from
 * createNewInstance, and the CheckinModifier setters then fill in the expiry date, update date,
 * name and client id. copy() gives a snapshot whose dates are separate Date objects, and compareTo
 * orders clients by creation date.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInClientStatus;
import com.paypal.merchant.sdk.domain.shopping.Tip;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of the CheckedInClient interface
 */
public class CheckedInClientImpl implements CheckedInClient, CheckinModifier {

    private String mUniqueId;
    private CheckedInClientStatus mStatus;
    private String mClientId;
    private Date mCreatedDate, mUpdatedDate, mExpiryDate;
    /**
     * Used for the creation, expiry and update dates. The pattern needs milliseconds and a
     * numeric zone offset such as -0800.
     */
    private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private Tip mGratuity;
    private String mClientName;
    private String mPhotoUrl;

    /**
     * Set the status for the CheckedInClient
     * @param qrCodeString status of the client
     * @param mUniqueId
     * @param createDate
     */
    private CheckedInClientImpl(String qrCodeString, String mUniqueId, String createDate) {
        this.mStatus = CheckedInClientStatus.getEnum(qrCodeString);
        this.mUniqueId = mUniqueId;
        try {
            // A createDate that does not match mDateFormat is swallowed here, which leaves
            // mCreatedDate null.
            this.mCreatedDate = mDateFormat.parse(createDate);
        } catch (ParseException e) {
        }
    }

    /**
     * Only copy() calls this constructor, and copy() overwrites the placeholder status straight
     * away.
     */
    private CheckedInClientImpl(String uniqueId) {
        this.mStatus = CheckedInClientStatus.eClientStatusUnknown;
        this.mUniqueId = uniqueId;
    }

    /*
     * Named constructors
     */

    public static CheckedInClientImpl createNewInstance(String qrCodeString,
                                                        String mUniqueId,
                                                        String createDate) {
        return new CheckedInClientImpl(qrCodeString, mUniqueId, createDate);
    }

    /**
     * Returns a copy of this CheckedInClient object.
     */

    public CheckedInClient copy() {
        CheckedInClientImpl copy = new CheckedInClientImpl(getCheckInId());
        copy.mStatus = this.mStatus;
        copy.mClientId = this.mClientId;
        copy.mClientName = this.mClientName;
        // Each date is rebuilt from its millisecond value, so changing a Date held by the copy
        // does not change this instance; null dates stay null.
        copy.mCreatedDate = (this.mCreatedDate == null) ? null : new Date(this.mCreatedDate.getTime());
        copy.mUpdatedDate = (this.mUpdatedDate == null) ? null : new Date(this.mUpdatedDate.getTime());
        copy.mExpiryDate = (this.mExpiryDate == null) ? null : new Date(this.mExpiryDate.getTime());
        // Strings are immutable, so sharing these references needs no copying.
        copy.mPhotoUrl = this.mPhotoUrl;

        return copy;
    }

    // Interface methods

    public CheckedInClientStatus getStatus() {
        return mStatus;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String uri) {
        mPhotoUrl = uri;
    }

    public String getClientsName() {
        return mClientName;
    }

    public void setClientsName(String name) {
        mClientName = name;
    }

    public String getCheckInId() {
        return mUniqueId;
    }

    public Date getExpiryDate() {
        return mExpiryDate;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    // Modifier methods

    public void setDateExpires(String dateInString) {
        try {
            // Uses mDateFormat, as for the creation date. A string that
            // does not parse leaves the previous expiry unchanged.
            mExpiryDate = mDateFormat.parse(dateInString);
        } catch (ParseException e) {
        }
    }

    public void setDateUpdated(String dateInString) {
        try {
            // Follows the same rules as setDateExpires: the mDateFormat pattern applies, and a
            // non-matching string keeps the previous update date.
            mUpdatedDate = mDateFormat.parse(dateInString);
        } catch (ParseException e) {
        }
    }

    public void setClientId(String clientId) {
        this.mClientId = clientId;
    }

    @Override
    public Tip getTip() {
        return mGratuity;
    }

    public void setTip(Tip gratuity) {
        this.mGratuity = gratuity;
    }

    @Override
    public int compareTo(CheckedInClient lhs) {
        try {
            // Sorts earliest creation first. If either client has no creation date, or lhs is
            // null, the resulting NullPointerException is caught and 0 is returned, so such a
            // client compares equal to every other.
            return this.mCreatedDate.compareTo(lhs.getCreatedDate());
        } catch (Exception e) {
            return 0;
        }
    }


}
