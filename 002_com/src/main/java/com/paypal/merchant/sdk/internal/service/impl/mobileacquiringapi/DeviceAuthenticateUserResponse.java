/*
 * Replaces the base parse path for the device-authentication reply. It rejects server-error and
 * empty bodies, parses the XML with external entities and DTD loading turned off, and walks the
 * children of each ns2:DeviceAuthenticateUserResponse element. Token and nonce values go to the
 * inherited fields through parseDRT and parseSecurityDetails, and the session token goes to
 * SessionTokenManager. If no errorId was seen, the nonces are written to storage before onSuccess;
 * otherwise the session token is cleared, an error is added and onFailure runs. The early returns
 * and the exception paths call neither callback.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.SessionTokenManager;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements the onSuccess() and onFailure() methods of AbstractXmlResponse for additional handling (i.e. parsing XML).
 */
public class DeviceAuthenticateUserResponse extends AbstractXmlResponse {

    private static final String LOG_TAG = DeviceAuthenticateUserResponse.class.getSimpleName();

    @Override
    public void parseResponse(ServiceNetworkResponse networkResponse) {

        try {
            String xml = new String(networkResponse.data);
            // This test runs on the raw text before any parsing, so any body containing that
            // phrase is rejected, even well-formed XML.
            if (xml.contains("Internal server error")) {
                this.addError(new ServiceError("01013",
                        "Server Error", xml));
                return;
            }
            // An empty body returns here because the parser would otherwise throw on it.
            if (xml.length() == 0) {
                this.addError(new ServiceError("01013",
                        "No response to parse", xml));
                return;
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Each feature is set through disableFeature, so a parser that lacks one still gets
            // the others. Entity expansion is also switched off below.
            disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
            disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                Document d = db.parse(bais);
                NodeList nl = null;
                String errorId = "";
                String errorMessage = "";
                // The match uses the literal prefixed name. A reply with no such element leaves
                // errorId empty and takes the success branch.
                nl = d.getElementsByTagName("ns2:DeviceAuthenticateUserResponse");
                for (int c = 0; c < nl.getLength(); c++) {
                    Node n1 = nl.item(c);
                    NodeList children = n1.getChildNodes();
                    int len = children.getLength();
                    for (int i = 0; i < len; i++) {
                        Node n = children.item(i);
                        String name = n.getNodeName();

                        // parseDRT reads the first child's value, so an empty tag throws and ends
                        // in the catch below with error 1000. The same holds for an empty
                        // sessionToken tag.
                        if (name.equals("deviceReferenceToken")) {
                            this.parseDRT(n, name);
                        } else if (name.equals("securityDetails")) {
                            // tag holds nonces
                            parseSecurityDetails(n);
                        } else if (name.equals("sessionToken")) {
                            // tag holds the session token key
                            String value = n.getChildNodes().item(0).getNodeValue();
                            // The token is stored globally through SessionTokenManager, not on
                            // this response object.
                            this.setSessionToken(value);
                        } else if (name.equals("error")) {
                            // Tag holds error details
                            NodeList subChildren = n.getChildNodes();
                            // Only errorId and message are kept. A later error element overwrites
                            // values from an earlier one, so the last one wins.
                            for (int j = 0; j < subChildren.getLength(); j++) {
                                Node subNode = subChildren.item(j);
                                String subName = subNode.getNodeName();
                                if (subNode.getChildNodes().getLength() > 0) {
                                    String value = subNode.getChildNodes().item(0).getNodeValue();
                                    if (subName.equals("errorId")) {
                                        errorId = value;
                                    }
                                    if (subName.equals("message")) {
                                        errorMessage = value;
                                    }
                                }
                            }
                        }
                    }
                }
                // Success depends only on errorId being empty, not on an Ack tag as in the base
                // class. For example, an error element holding only a message still counts as
                // success.
                if(errorId.equals("")) {
                    // The nonces are written before onSuccess. If one is null, writeString throws,
                    // and the catch records error 1000 instead of success.
                    this.writeDeviceNonce(this.m_deviceNonce);
                    this.writeApplicationNonce(this.m_applicationNonce);
                    onSuccess(d);
                }
                else{
                    // reset session token
                    SessionTokenManager.clear();
                    // Fill in error details
                    this.addError(new ServiceError(errorId, "Login Failed", errorMessage));
                    // Login has failed
                    onFailure(networkResponse);
                }


            } catch (Exception e) {
                Logging.e(LOG_TAG, "Exception while parsing the response. Exception: ", e);
                String s = "parseAuthenticationRequest caught exception " + e.getMessage();
                // Code 1000 covers any failure while parsing or storing. The return skips both
                // callbacks.
                this.addError(new ServiceError("1000", "Exception", s));
                return;
            }
        } catch (ParserConfigurationException pe) {
            // This case is only logged. No error is added and neither callback runs.
            Logging.e(LOG_TAG, "Exception while parsing the response. Exception: ", pe);
        }
    }

    /**
     * A failure to set a feature is logged rather than thrown, so that parsing can go on with
     * parsers that do not recognise it.
     */
    private static void disableFeature(DocumentBuilderFactory dbf, String feature) {
        try {
            dbf.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            Logging.e(LOG_TAG, "Parser feature not supported: " + feature, e);
        }
    }

    @Override
    public void onSuccess(Document responseDocument) {
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    @Override
    public boolean canHandleEmptyResponse() {
        return false;
    }

    /**
     * Stores the session token received from the Authentication response.
     * @param sessionToken SessionToken for Authentication service calls.
     */
    protected void setSessionToken(String sessionToken) {
        // This is the same store that is cleared when a login fails.
        SessionTokenManager.setSessionToken(sessionToken);
    }
}
