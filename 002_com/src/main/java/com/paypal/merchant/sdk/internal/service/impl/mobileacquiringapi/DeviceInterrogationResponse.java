/*
 * Parses the XML reply to a DeviceInterrogation request. parseResponse runs the base parsing, can
 * add a one-time forced-upgrade error, and stops early if the reply carries errors. Otherwise it
 * DOM-parses the body, dispatches each child of every ns2:DeviceInterrogationResponse element to a
 * field-setting helper, and then persists the reference token and both nonces before marking
 * success. Any exception during parsing, dispatch or persisting records error 1000 and marks
 * failure.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.SDKAssert;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DeviceInterrogationResponse extends AbstractXmlResponse {
    private static final String LOG_TAG = DeviceInterrogationResponse.class.getSimpleName();

    public boolean m_payButtonEnabled;
    public int m_authMethod;
    public int m_authSettings;
    public String m_accountUserName;
    public String m_accountEmail;
    public String mPhone;

    @Override
    public void parseResponse(ServiceNetworkResponse networkResponse) {
        super.parseResponse(networkResponse);

        // This flag works once: it is cleared here, so only the next response gets the injected
        // error 10870, and parsing continues below.
        if (networkResponse.data != null && SDKCore.getForceUpgradeOnNextMEPDI()) {
            SDKCore.setForceUpgradeOnNextMEPDI(false);
            addError(new ServiceError("10870", "Fake forced upgrade", "fake forced upgrade"));
        }

        // An early return leaves isSuccess unchanged by this method.
        if (replyHasErrors(new String(networkResponse.data))) {
            return;
        }

        Document d = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // External entities referenced by the response are never resolved
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            ByteArrayInputStream bais = new ByteArrayInputStream(networkResponse.data);
            d = db.parse(bais);

            // The tag is matched by its full prefixed name; a reply that uses another prefix
            // matches nothing and still reaches success with no fields changed.
            NodeList nl = d.getElementsByTagName("ns2:DeviceInterrogationResponse");
            for (int c = 0; c < nl.getLength(); c++) {
                NodeList children = nl.item(c).getChildNodes();

                for (int i = 0; i < children.getLength(); i++) {
                    Node n = children.item(i);
                    String name = n.getNodeName();

                    if (name.equals("payButtonEnable"))
                        parsePayButtonEnabled(n, name);
                    else if (name.equals("deviceReferenceToken"))
                        parseDRT(n, name);
                    else if (name.equals("deviceAuthDetails"))
                        parseDeviceAuthDetails(n);
                    else if (name.equals("securityDetails"))
                        parseSecurityDetails(n);
                }
            }

            // Persisting happens only after the whole loop completes, so an exception during
            // dispatch stores no new token or nonces.
            writeDRT(m_DRT);
            writeDeviceNonce(m_deviceNonce);
            writeApplicationNonce(m_applicationNonce);
            onSuccess(d);
        } catch (Exception e) {
            Logging.e(LOG_TAG, "Exception in parseResponse of DeviceInterrogationResponse. Exception: ", e);
            String s = "parseAuthenticationRequest caught exception " + e.getMessage();
            addError(new ServiceError("1000", "Exception", s));
            onFailure(networkResponse);
        }
    }

    @Override
    public void onSuccess(Document response) {
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    private void parsePayButtonEnabled(Node n, String name) {
        // The first child's text becomes the flag: "true" in any letter case gives true and
        // anything else gives false. An empty element has no first child, which throws and leads
        // to error 1000.
        m_payButtonEnabled = Boolean.parseBoolean(n.getChildNodes().item(0).getNodeValue());
    }

    @Override
    public boolean canHandleEmptyResponse() {
        return false;
    }

    /**
     * Only children that themselves have children are examined, and a null first-child value is
     * treated as "".
     */
    private void parseDeviceAuthDetails(Node n) {
        NodeList c = n.getChildNodes();

        for (int j = 0; j < c.getLength(); j++) {
            Node subNode = c.item(j);
            String name = subNode.getNodeName();

            if (subNode.getChildNodes().getLength() > 0) {
                String value = subNode.getChildNodes().item(0).getNodeValue();

                if (value == null)
                    value = "";

                if (name.equals("userName")) {
                    m_accountUserName = value;
                } else if (name.equals("email")) {
                    m_accountEmail = value;
                } else if (name.equals("phone")) {
                    NodeList phoneChildren = subNode.getChildNodes();
                    // <phone> must have exactly two child nodes, and the number comes from the
                    // first child of the second one. For example,
                    // <phone><a>1</a><b>5551234</b></phone> sets mPhone to "5551234".
                    SDKAssert.assertTrue("Bad XML, <phone> doesn't have 2 children", phoneChildren.getLength() == 2);

                    String s = null;
                    NodeList numberNodes = phoneChildren.item(1).getChildNodes();
                    if (numberNodes.getLength() > 0)
                        s = numberNodes.item(0).getNodeValue();

                    if (s == null)
                        s = "";

                    mPhone = s;
                } else if (name.equals("authMethod")) {
                    // A non-numeric value throws NumberFormatException, which parseResponse
                    // catches as error 1000; fields parsed before this point keep their new
                    // values.
                    m_authMethod = Integer.parseInt(value);
                } else if (name.equals("authSetting")) {
                    m_authSettings = Integer.parseInt(value);
                }
            }
        }
    }
}
