package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.android.lib.riskcomponent.RiskComponent;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.exception.InvalidArgumentException;
import com.paypal.merchant.sdk.internal.exception.InvalidStateException;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class creates XML object for a user request, authenticates a user and returns the necessary credentials.
 */
public class DeviceAuthenticateUserRequest extends AbstractXmlRequest {

    private static final String LOG_TAG = DeviceAuthenticateUserRequest.class.getSimpleName();

    private String m_email;
    private String m_password;
    private String mPhoneNumber;
    private String mCountryCode;
    private boolean m_is_email_login;
    private String _encodedAppID;
    /**
     * Device nonce read from storage.
     */
    public String m_deviceNonce;
    /**
     * Application nonce read from storage.
     */
    public String m_applicationNonce;
    /**
     * Device reference token read from storage.
     */
    public String m_DRT;

    /**
     * Creates a user request with the email supplied.
     * @param email The email of the user.
     * @param password The password of the user.
     */
    public DeviceAuthenticateUserRequest(String email, String password) {
        this.m_email = email;
        this.m_password = password;
        this.m_is_email_login = true;
    }

    /**
     * Creates a user request with the phone number supplied.
     * @param phone The phone number of the user.
     * @param phoneCountry The country code corresponding to the user's phone number.
     * @param password The password of the user.
     */
    public DeviceAuthenticateUserRequest(String phone, String phoneCountry, String password) {
        this.mPhoneNumber = phone;
        this.mCountryCode = phoneCountry;
        this.m_password = password;
        this.m_is_email_login = false;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("DeviceAuthenticateUser");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public Boolean loggingAllowed() {
        return true; // log it
    }

    @Override
    public String getCustomLoggingPayload() {
        return "DeviceAuthenticateUser Request";
    }

    @Override
    public Map<String, String> getHeaderValues() {
        Map<String, String> headerMap = new HashMap<String, String>();

        headerMap.put("X-PAYPAL-MESSAGE-PROTOCOL",
                "SOAP11");
        headerMap.put("SOAPAction",
                "urn:DeviceAuthenticateUser");
        headerMap.put("X-PAYPAL-REQUEST-DATA-FORMAT",
                "XML");
        headerMap.put("X-PAYPAL-RESPONSE-DATA-FORMAT",
                "XML");
        headerMap.put("X-PAYPAL-APPLICATION-ID", SDKCore.getAppID());
        headerMap.put("X-PAYPAL-REQUEST-SOURCE", AllServers.getRequestSource());
        headerMap.put("X-PAYPAL-DEVICE-IPADDRESS",
                "127.0.0.1");
        headerMap.put("User-Agent", AllServers.getUserAgent());
        return headerMap;
    }

    @Override
    public String getPayloadAsString() {
        try {
            m_DRT = readDRT();
            m_deviceNonce = this.readDeviceNonce();
            m_applicationNonce = this.readApplicationNonce();
        } catch (IOException e) {
            Logging.e(LOG_TAG, "Exception while getting the payload as string. Exception: ", e);
        }

        checkPreconditions();
        // m_is_email_login selects email or phone as the user name.

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<soap:Envelope ");
        sb.append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
        sb.append("xmlns:pt=\"http://svcs.paypal.com/mobile/adapter/types/pt\"");
        sb.append(">");
        sb.append("<soap:Header/>");
        sb.append("<soap:Body>");
        sb.append("<pt:DeviceAuthenticateUserRequest>");
        tag(sb, "version", "2.0");
        tag(sb, "paypalAppId", _encodedAppID); //The URL-encoded app id
        tag(sb, "mplVersion", "4.0");

        if (m_is_email_login) {
            tag(sb, "authorizationType", "Email");
            tag(sb, "email", m_email);
            tag(sb, "password", m_password);
        } else {
            tag(sb, "authorizationType", "Phone");
            sb.append("<phone>");
            tag(sb, "countryCode", mCountryCode);
            tag(sb, "phoneNumber", mPhoneNumber);
            sb.append("</phone>");
            tag(sb, "password", m_password);
        }

        tag(sb, "bypassEncryption", "true");
        tag(sb, "authorizeDevice", "false");
        tag(sb, "deviceReferenceToken", m_DRT);

        sb.append("<securityDetails>");
        tag(sb, "applicationNonce", m_applicationNonce);
        tag(sb, "deviceNonce", m_deviceNonce);
        sb.append("<auxiliaryData>");
        // installation GUID
        sb.append("<nvPair>");
        tag(sb, "name", "app_guid");
        tag(sb, "value", SDKCore.getInstallationGUID());
        sb.append("</nvPair>");
        // library_version
        sb.append("<nvPair>");
        tag(sb, "name", "library_version");
        tag(sb, "value", RiskComponent.getInstance().getLibraryVersion());
        sb.append("</nvPair>");
        // generate and set riskPayload
        sb.append("<nvPair>");
        tag(sb, "name", "additional_data");
        tag(sb, "value", "<![CDATA[" + RiskComponent.getInstance().getRiskPayload().toString() + "]]>");
        sb.append("</nvPair>");
        sb.append("</auxiliaryData>");
        sb.append("</securityDetails>");
        sb.append("</pt:DeviceAuthenticateUserRequest>");
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");
        return (sb.toString());
    }

    /**
     * Some last checks to do before we make the request.
     * @throws InvalidStateException if the class is in an invalid state
     * @throws InvalidArgumentException if one of the arguments provided is invalid
     */
    protected void checkPreconditions() throws InvalidStateException, InvalidArgumentException {
        if (m_DRT == null || m_DRT.length() == 0)
            throw new InvalidStateException("No DRT");
        try {
            _encodedAppID = URLEncoder.encode(SDKCore.getAppID(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            Logging.e(LOG_TAG, "Exception while checking for preconditions. Exception: ", e);
            throw new InvalidArgumentException("Problem encoding app id", "UnsupportedEncodingException");
        }
    }

}
