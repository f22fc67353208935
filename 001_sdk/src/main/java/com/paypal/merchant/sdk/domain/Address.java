package com.paypal.merchant.sdk.domain;

/**
 * Represents the address of an item like a seller, buyer or a PPHInvoice etc.
 */
@SuppressWarnings("JavaDoc")
public interface Address {

    /**
     * Identifier of this address. Address.Builder has no id setter, so an id can only be given
     * through setId after build().
     */
    public String getId();

    /**
     * Replaces the identifier. Addresses made by Address.Builder have no id until this is called.
     */
    public void setId(String id);

    /**
     * <p/>
     * Returns the first line of this address.
     */
    public String getLine1();

    /**
     * <p/>
     * Sets the first line of this address.
     *
     * @param address the first line of this address.
     */
    public void setLine1(String address);

    /**
     * <p/>
     * Returns the second line of this address.
     */
    public String getLine2();

    /**
     * <p/>
     * Sets the second line of this address.
     *
     * @param address the second line of this address.
     */
    public void setLine2(String address);

    /**
     * <p/>
     * Returns the city of this address.
     */
    public String getCity();

    /**
     * <p/>
     * Sets the city of this address.
     *
     * @param city the city for this address.
     */
    public void setCity(String city);

    /**
     * <p/>
     * Returns the state of this address, can be codes like 'CA' or full state name.
     */
    public String getState();

    /**
     * <p/>
     * Sets the state of this address, can be codes like 'CA' or full state name.
     *
     * @param state Provides the State for this address.
     */
    public void setState(String state);

    /**
     * <p/>
     * Returns the country of this address (US, etc).
     */
    public String getCountryCode();

    /**
     * <p/>
     * Sets the country of this address (US, etc).
     *
     * @param country Provide the country code.
     */
    public void setCountryCode(String country);

    /**
     * <p/>
     * Returns the postal code for this address (zip code, etc).
     */
    public String getPostalCode();

    /**
     * <p/>
     * Sets the postal code for this address (zip code, etc).
     *
     * @param postalCode Provides the postal code for this address.
     */
    public void setPostalCode(String postalCode);

    /**
     * <p/>
     * Returns the phone number for this address.
     */
    public String getPhoneNumber();

    /**
     * <p/>
     * Sets the phone number for this address.
     *
     * @param phone Phone number for this address
     */
    public void setPhoneNumber(String phone);

    /**
     * <p/>
     * Defines the interface for a builder to create an address.
     */
    interface Builder {

        /**
         * <p/>
         * Sets the first line of the address
         *
         * @param addressLine1 The line to set
         * @return The builder to call this method on to further build the address
         */
        public Builder setLine1(String addressLine1);

        /**
         * <p/>
         * Sets the second line of the address
         *
         * @param addressLine2 The line to set
         * @return The builder to call this method on to further build the address
         */
        public Builder setLine2(String addressLine2);

        /**
         * <p/>
         * Sets the city of the address
         *
         * @param city The city of the address
         * @return The builder to call this method on to further build the address
         */
        public Builder setCity(String city);

        /**
         * <p/>
         * Sets the state of the address
         *
         * @param state The state of the address
         * @return The builder to call this method on to further build the address
         */
        public Builder setState(String state);

        /**
         * <p/>
         * Sets the country of the address
         *
         * @param country The country code of the address
         * @return The builder to call this method on to further build the address
         */
        public Builder setCountryCode(String country);

        /**
         * <p/>
         * Sets the postal code of the address
         *
         * @param postalCode The postal code of the address
         * @return The builder to call this method on to further build the address
         */
        public Builder setPostalCode(String postalCode);

        /**
         * Sets the phone number of the address
         *
         * @param phoneNumber The phone number of the address
         * @return The builder to call this method on to further build the address
         */
        public Builder setPhoneNumber(String phoneNumber);

        /**
         * <p/>
         * Creates the address with provided params.
         *
         * @return The specified for this builder check {@link com.paypal.merchant.sdk.domain.Address}
         */
        public Address build();
    }
}
