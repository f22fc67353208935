/*
 * A serializable bean for a merchant location: name, id, status, coordinates, phone and logo, tab
 * settings, availability and address, each with a plain getter and setter. Dates and the check-in
 * duration are kept as the strings they arrive in. Tools.create fills a default mobile location
 * from a Merchant. Converters.fromJson builds one from a JSON object and throws JSONException when
 * a required key is missing.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.domain.AddressImpl;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A field stays unset until its setter runs: strings and object fields start as null, the
 * coordinates as 0.0, and mDefault as false.
 */
public class CheckedInMerchantLocationImpl implements CheckedInMerchantLocation, Serializable {

    private String mName;
    private String mId;
    private String mStatus;
    private String mCreateDate;
    private String mUpdateDate;
    private double mLatitude;
    private double mLongitude;
    private String mLogoUrl;
    private String mPhoneNumber;
    private String mTabExpDate;
    private String mInternalName;
    private String mMobility;
    private String mTabType;
    private String mTabExtensionUrl;
    private String mGratuityType;
    private Merchant.AvailabilityTypeEnum mAvailabilityType;
    private Address mAddress;
    /**
     * Written through setCustomerCheckinDuration and read back through getTabDuration; no other
     * member touches it.
     */
    private String mCreateDateCustomerCheckinDuration;
    private boolean mDefault;
    private String mDisplayMessage;

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getLocationId() {
        return mId;
    }

    /**
     * Despite the parameter name, the value is stored as the location id that getLocationId
     * returns.
     */
    public void setLocationId(String locationName) {
        this.mId = locationName;
    }

    public String getUpdateDate() {
        return mUpdateDate;
    }

    public void setUpdateDate(String date) {
        mUpdateDate = date;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public void setCreateDate(String date) {
        mCreateDate = date;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public String getMerchantLogo() {
        return mLogoUrl;
    }

    public void setMerchantLogo(String picUri) {
        mLogoUrl = picUri;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phno) {
        mPhoneNumber = phno;
    }

    public String getTabExpirationDate() {
        return mTabExpDate;
    }

    public void setTabExpirationDate(String expDate) {
        mTabExpDate = expDate;
    }

    public String getInternalName() {
        return mInternalName;
    }

    public void setInternalName(String internalName) {
        mInternalName = internalName;
    }

    public String getMobility() {
        return mMobility;
    }

    public void setMobility(String mobility) {
        mMobility = mobility;
    }

    public String getTabType() {
        return mTabType;
    }

    public void setTabType(String tabType) {
        mTabType = tabType;
    }

    public String getGratuityType() {
        return mGratuityType;
    }

    public void setGratuityType(String gratuityType) {
        mGratuityType = gratuityType;
    }

    public Merchant.AvailabilityTypeEnum getAvailabilityType() {
        return mAvailabilityType;
    }

    public void setAvailabilityType(Merchant.AvailabilityTypeEnum availabilityType) {
        mAvailabilityType = availabilityType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Address getAddress() {
        return mAddress;
    }

    public void setAddress(Address address) {
        mAddress = address;
    }

    public String getTabDuration() {
        return mCreateDateCustomerCheckinDuration;
    }

    public void setCustomerCheckinDuration(String customerCheckinDuration) {
        mCreateDateCustomerCheckinDuration = customerCheckinDuration;
    }

    /**
     * Tools.create sets this to true, while fromJson takes the JSON "default" flag, which is false
     * when the key is absent.
     */
    public void setDefault(boolean defaultLocation) {
        mDefault = defaultLocation;
    }

    public boolean isDefault() {
        return mDefault;
    }

    public String getDisplayMessage() {
        return mDisplayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        mDisplayMessage = displayMessage;
    }

    public String getTabExtensionUrl() {
        return mTabExtensionUrl;
    }

    public void setTabExtensionUrl(String tabExtensionUrl) {
        mTabExtensionUrl = tabExtensionUrl;
    }

    //==================================================================================================================

    public static class Tools {

        /**
         * Create a default location for the given latitude, longitude and merchant
         *
         * @param longitude Longitude
         * @param latitude  Latitude
         * @param merchant  Reference to the Merchant object which has details like address, business-name etc
         * @return CheckInMerchantLocation object
         */
        public static CheckedInMerchantLocationImpl create(double longitude,
                                                           double latitude,
                                                           Merchant merchant) {

            // Note the argument order: longitude comes before latitude, and each is passed to its
            // matching setter below.
            CheckedInMerchantLocationImpl defaultLocation = new CheckedInMerchantLocationImpl();
            // merchant must not be null, since its getters are called right away.
            defaultLocation.setAddress(merchant.getCurrentAddress());
            // Mobility is stored as the enum constant's name, so the string is "MOBILE".
            defaultLocation.setMobility(Merchant.MobilityTypeEnum.MOBILE.name());
            defaultLocation.setLatitude(latitude);
            defaultLocation.setLongitude(longitude);
            defaultLocation.setDefault(true);
            // The business name serves as both the internal name and the display name.
            defaultLocation.setInternalName(merchant.getBusinessName());
            defaultLocation.setName(merchant.getBusinessName());
            String logoUrl = merchant.getLogoUrl();
            // A logo URL that StringUtil.isNotEmpty rejects is not stored, so the logo stays null.
            if (StringUtil.isNotEmpty(logoUrl)) {
                defaultLocation.setMerchantLogo(logoUrl);
            }
            // These are fixed defaults for a new location. The location id, phone number, dates,
            // gratuity type and availability type stay null.
            defaultLocation.setTabType("STANDARD");
            defaultLocation.setDisplayMessage("");
            defaultLocation.setStatus("ACTIVE");
            // The duration is stored as the string "120", the same String form that fromJson reads
            // from customerCheckinDuration.
            defaultLocation.setCustomerCheckinDuration("120");
            return defaultLocation;
        }

    }

    //==================================================================================================================

    public static class Converters {

        /**
         * Required keys are read with getString or getJSONObject and throw JSONException when
         * absent. Optional keys go through opt* calls and fall back to null for strings and the
         * address, or false for the default flag.
         */
        public static CheckedInMerchantLocationImpl fromJson(JSONObject location) throws JSONException {

            CheckedInMerchantLocationImpl checkedInMerchantLocation = new CheckedInMerchantLocationImpl();
            checkedInMerchantLocation.setStatus(location.getString("status"));
            checkedInMerchantLocation.setDefault(location.optBoolean("default"));
            checkedInMerchantLocation.setName(location.getString("locationName"));
            checkedInMerchantLocation.setLocationId(location.getString("locationId"));

            // The coordinates sit in a nested "location" object as strings. Double.valueOf throws
            // NumberFormatException, which is not declared here, when a value is not a number.
            JSONObject geoLocation = location.getJSONObject("location");
            checkedInMerchantLocation.setLatitude(Double.valueOf(geoLocation.getString("latitude")));
            checkedInMerchantLocation.setLongitude(Double.valueOf(geoLocation.getString("longitude")));

            // createDate, updateDate, internalName and mobility are all required and are kept as
            // raw strings without parsing.
            checkedInMerchantLocation.setCreateDate(location.getString("createDate"));
            checkedInMerchantLocation.setUpdateDate(location.getString("updateDate"));
            checkedInMerchantLocation.setInternalName(location.getString("internalName"));
            checkedInMerchantLocation.setMobility(location.getString("mobility"));
            checkedInMerchantLocation.setPhoneNumber(location.optString("phoneNumber", null));
            checkedInMerchantLocation.setGratuityType(location.optString("gratuityType", null));
            // Here the JSON key names differ from the setters: checkinType feeds the tab type, and
            // below, checkinExtensionUrl and checkinExpirationDate feed the tab extension URL and
            // the tab expiration date.
            checkedInMerchantLocation.setTabType(location.optString("checkinType", null));

            checkedInMerchantLocation.setTabExtensionUrl(location.optString("checkinExtensionUrl", null));
            checkedInMerchantLocation.setTabExpirationDate(location.optString("checkinExpirationDate", null));

            // valueOf needs the text to equal a constant name exactly, case included, or it throws
            // IllegalArgumentException, so an unknown availability ends the whole conversion.
            checkedInMerchantLocation.setAvailabilityType(
                    Merchant.AvailabilityTypeEnum.valueOf(
                            location.getString("checkinAvailability")));

            // optJSONObject gives null when "address" is missing or is not an object, so
            // AddressImpl's converter may receive null.
            checkedInMerchantLocation.setAddress(
                    AddressImpl.Converters.fromJson(location.optJSONObject("address")));

            checkedInMerchantLocation.setMerchantLogo(location.optString("logoUrl", null));

            // Stored as a string and read back through getTabDuration.
            checkedInMerchantLocation.setCustomerCheckinDuration(location.optString("customerCheckinDuration", null));

            return checkedInMerchantLocation;
        }

    }

}
