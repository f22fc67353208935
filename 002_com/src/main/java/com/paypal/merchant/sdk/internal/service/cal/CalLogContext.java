/*
 * A mutable holder of the device and session attributes that go with CAL messages, each field read
 * and written through its own accessor. The debug flag is not stored here but read from SDKCore on
 * each call.
 */
package com.paypal.merchant.sdk.internal.service.cal;

import com.paypal.merchant.sdk.internal.SDKCore;

/**
 * Device and session details sent with the CAL messages.
 */
public class CalLogContext {

    private String modelNo;
    private String osVersion;
    private String sessionId;
    private String carrier;
    private String deviceType;
    private String dongleType;
    private String country;

    public String getModelNo() {
        return modelNo;
    }

    public void setModelNo(String modelNo) {
        this.modelNo = modelNo;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    /**
     * Nothing in this class assigns deviceType, so this returns the field's default null.
     */
    public String getDeviceType() {
        return deviceType;
    }

    public String getDongleType() {
        return dongleType;
    }

    public void setDongleType(String dongleType) {
        this.dongleType = dongleType;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * True in a debug build of the SDK: the CAL requests then log what they send.
     */
    public boolean isDebug() {
        // Read on every call rather than cached, so a change in SDKCore's debug state shows at
        // once.
        return SDKCore.isDebug();
    }
}
