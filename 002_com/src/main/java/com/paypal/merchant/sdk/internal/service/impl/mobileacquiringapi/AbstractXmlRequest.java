package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import android.content.Context;

import com.android.volley.Request;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AbstractRequest;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An XMLRequest object from a generic MobileAcquiringAPI call.
 */
public abstract class AbstractXmlRequest extends AbstractRequest {
    private Credentials mCredentials;

    /**
     * Constructor.
     */
    public AbstractXmlRequest() {
        // The Credentials reference is taken when the request is built, not when headers are
        // built.
        this.mCredentials = SDKCore.getCredentials();
    }

    @Override
    public Map<String, String> getHeaderValues() {

        final Map<String, String> headerMap = new HashMap<String, String>();

        headerMap.put("X-PAYPAL-DEVICE-AUTH-TOKEN", mCredentials.getToken());
        headerMap.put("X-PAYPAL-MESSAGE-PROTOCOL", "SOAP11");
        // The SOAPAction is the same for every subclass. A subclass calling another operation has
        // to override getHeaderValues.
        headerMap.put("SOAPAction", "urn:DeviceAuthenticateUser");
        headerMap.put("X-PAYPAL-REQUEST-DATA-FORMAT", "XML");
        headerMap.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "XML");

        headerMap.put("X-PAYPAL-APPLICATION-ID", SDKCore.getAppID());
        headerMap.put("X-PAYPAL-REQUEST-SOURCE", AllServers.getRequestSource());
        headerMap.put("X-PAYPAL-DEVICE-IPADDRESS", "127.0.0.1");
        headerMap.put("User-Agent", AllServers.getUserAgent());

        return headerMap;

    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    @Override
    public int getMaxRetries() {
        // XML calls are not retried by the network layer, unlike JSON calls, which get one retry.
        return 0;
    }

    @Override
    public int getMaxNetworkTimeout() {

        return 10000;

    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.NORMAL;
    }

    /**
     * Append XML tag to a StringBuilder
     *
     * @param sb The StringBuilder
     * @param t  The tag
     * @param v  The value of the tag
     * @return The StringBuilder with the new tag appended
     */
    protected StringBuilder tag(final StringBuilder sb, final String t, final String v) {
        // v is appended as given, so it must already be valid XML content; e.g. tag(sb, "a", "1")
        // appends <a>1</a>.
        sb.append("<").append(t).append(">").append(v).append("</").append(t).append(">");
        return sb;
    }

    /**
     * Append XML tag with xmlns:xxx attribute.
     *
     * @param sb The StringBuilder
     * @param t  The tag
     * @param ns The XML namespace definition
     * @param v  The value of the tag
     * @return The StringBuilder with the new tag appended
     */
    protected StringBuilder tag(final StringBuilder sb, final String t, final String ns, final String v) {
        // ns is the full attribute text and appears only in the opening tag, e.g. tag(sb, "x",
        // "xmlns:p=\"urn:a\"", "1") appends <x xmlns:p="urn:a">1</x>.
        sb.append("<").append(t).append(" ").append(ns).append(">").append(v).append("</").append(t).append(">");
        return sb;
    }

    /**
     * Reads the DeviceReferenceToken from local storage.
     * @return The DeviceReferenceToken, or an empty string if it wasn't available.
     */
    public String readDRT() throws IOException {
        // Unlike the nonce readers, this returns "" rather than "None" when nothing is stored.
        return readString("DeviceReferenceToken");
    }

    /**
     * Reads the Device Nonce from local storage.
     * @return The Device Nonce, or "None" if it wasn't available.
     */
    public String readDeviceNonce() throws IOException {
        String s = readString("DeviceNonce");
        // An empty file is treated like a missing one.
        if(s.length() > 0) {
            return s;
        }

        return "None";
    }

    /**
     * Reads the Application Nonce from local storage.
     * @return The Application Nonce, or "None" if it wasn't available.
     */
    public String readApplicationNonce() throws IOException {
        String s = readString("AppNonce");
        if(s.length() > 0) {
            return s;
        }

        return "None";
    }

    /**
     * Read a String variable from a file in storage
     * @param name Name of the file to read
     * @return String read from storage, or "" if file was not found
     * @throws IOException if the file cannot be read
     */
    private String readString(String name) throws IOException {
        Context c = SDKCore.getContext();
        // Files live in the app-private directory named by SDKCore.getLibraryDir(), which getDir
        // creates if needed.
        File dir = c.getDir(SDKCore.getLibraryDir(), Context.MODE_PRIVATE);


        File f = new File(dir, name);
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            // The file goes into a buffer sized by available() and is decoded with the platform
            // default charset.
            int size = fis.available();
            byte[] data = new byte[size];
            fis.read(data);
            fis.close();

            String token = new String(data);
            return token;
        }

        return "";
    }
}
