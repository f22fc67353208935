package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import android.content.Context;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.ServiceResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an abstract class and it enables the derive classes to parse the response from service calls.
 */
public abstract class AbstractXmlResponse extends AbstractResponse implements ServiceResponse<Document, ServiceNetworkResponse> {

    private static final String LOG_TAG = AbstractXmlResponse.class.getSimpleName();
    private String mCorrelationId;
    /**
     * The device reference token received in the response.
     */
    public String m_DRT;
    /**
     * The device nonce received in the response.
     */
    public String m_deviceNonce;

    /**
     * The application nonce received in the response.
     */
    public String m_applicationNonce;

    /**
     * The nested service network response.
     */
    protected ServiceNetworkResponse networkResponse;

    @Override
    public ServiceNetworkResponse getNetworkResponse() {
        return networkResponse;
    }

    @Override
    public void parseResponse(ServiceNetworkResponse response) {
        this.networkResponse = response;
        Document responseDocument = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            ByteArrayInputStream bais = new ByteArrayInputStream(response.data);
            responseDocument = db.parse(bais);
            replyHasErrors(responseDocument, new String(response.data));
        } catch (ParserConfigurationException pe) {
            Logging.e(LOG_TAG, "Exception while parsing response Exception: ", pe);
            addError(new ServiceError("01034", "Error response was unparsable", pe.getMessage()));
        } catch (Exception ee) {
            Logging.e(LOG_TAG, "Exception while parsing response Exception: ", ee);
            addError(new ServiceError("01034", "Error response was unparsable", ee.getMessage()));
        }

        if ((!hasErrors()) && responseDocument != null) {
            onSuccess(responseDocument);
        } else {
            onFailure(response);
        }
    }

    @Override
    public void basicHttpFailureResponse(ServiceNetworkResponse response) {
        addError(new ServiceError(Integer.toString(response.statusCode), "", new String(response.data)));
    }

    /**
     * This decides on whether or not the given reply Doc has errors or a Success message.
     * @param xml (String) The XML from the reply
     * @return (bool) TRUE if it has errors, FALSE otherwise
     */
    protected boolean replyHasErrors(String xml){
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            ByteArrayInputStream bais = new ByteArrayInputStream(xml
                    .getBytes("UTF-8"));
            Document d = db.parse(bais);
            return replyHasErrors(d, xml);
        } catch (Exception e) {
            Logging.e(LOG_TAG, "Exception while parsing errors in response Exception: ", e);
        }
        return true;
    }

    /**
     * This decides on whether or not the given reply Doc has errors or a Success message.
     * The base xml is passed in so it can be reported when no error details are found.
     * @param d (Document) The actual Document holding the xml
     * @param xml (String) The xml from the reply
     * @return (bool) TRUE if it has errors, FALSE otherwise
     */
    protected boolean replyHasErrors(Document d, String xml){
        NodeList nl = null;
        boolean hasError = false;
        nl = d.getElementsByTagName("Ack");
        if ((nl == null) || (nl.getLength() == 0)) {
            // check for case
            nl = d.getElementsByTagName("ack");
        }
        if ((nl == null) || (nl.getLength() == 0)) {
            // We didnt get an ack tag, or an Ack? Must be an error
            hasError = true;
        } else {
            Node n = nl.item(0);
            NodeList children = n.getChildNodes();
            String s = (children.getLength() > 0) ? children.item(0).getNodeValue() : "";
            if (!(s.equals("Success"))) {
                hasError = true;
            }
        }
        if (hasError) {
            // Collect the errors from the API reply.
            nl = d.getElementsByTagName("Errors");
            if (nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    NodeList n = nl.item(i).getChildNodes();
                    getError(n);
                }
            } else {
                // No Errors tag, so look for error tags instead.
                nl = d.getElementsByTagName("error");
                if (nl.getLength() > 0) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        NodeList n = nl.item(i).getChildNodes();
                        getErrorDetail(n);
                    }
                } else {
                    // Error tag is missing, report the raw response.
                    addError(new ServiceError("01034", "Error response was unparsable", xml));
                }
            }
        }
        return (hasError);
    }

    /**
     * Utility function to parse error tag and gather error message, code and short message.
     * @param nl (NodeList) The NodeList from the errors
     */
    private void getError(NodeList nl) {
        String errorCode = "";
        String longMsg = "";
        String shortMsg = "";

        for (int i = 0; i < nl.getLength(); i++) {
            Node p = nl.item(i);
            String s = "";
            NodeList x = p.getChildNodes();
            if (x.getLength() > 0) {
                s = x.item(0).getNodeValue();
                if (p.getNodeName().equals("ErrorCode")) {
                    errorCode = s;
                } else if (p.getNodeName().equals("ShortMessage")) {
                    shortMsg = s;
                } else if (p.getNodeName().equals("LongMessage")) {
                    longMsg = s;
                }

            }
        }
        addError(new ServiceError(errorCode, shortMsg, longMsg));
    }

    /**
     * Utility function to parse error tag and gather error message, code and short message.
     * @param nl (NodeList) The NodeList from the errors
     */
    private void getErrorDetail(NodeList nl) {
        String errorCode = "";
        String longMsg = "";
        String shortMsg = "";
        String parameter = "";
        String message = "";

        for (int i = 0; i < nl.getLength(); i++) {
            Node p = nl.item(i);
            NodeList x = p.getChildNodes();
            String s = (x.getLength() > 0) ? x.item(0).getNodeValue() : "";
            if (p.getNodeName().equals("errorId")) {
                // this is how the ErrorID value is passed
                errorCode = s;
            } else if (p.getNodeName().equals("severity")) {
                // the severity is used as the short message
                shortMsg = s;
            } else if (p.getNodeName().equals("message")) {
                // this is how the long message is passed
                longMsg = s;
            } else if (p.getNodeName().equals("parameter")) {
                // this specifies the particular parameter that
                // caused the error
                parameter = s;
            }
            // combine severity and message
            message = shortMsg + ": " + longMsg;
        }
        addError(new ServiceError(errorCode, message, parameter));
    }

    /**
     * Reads the device reference token from the given node.
     * @param n (Node) The Node holding the token
     * @param name (String) The name of the node
     */
    protected void parseDRT(Node n, String name){
        NodeList children = n.getChildNodes();
        String value = children.item(0).getNodeValue();
        m_DRT = value;
    }

    /**
     * Reads the application nonce and device nonce from the given security details node.
     * @param n (Node) The Node holding the xml
     */
    protected void parseSecurityDetails(Node n){
        NodeList subChildren = n.getChildNodes();
        for (int j = 0; j < subChildren.getLength(); j++) {
            Node subNode = subChildren.item(j);
            String subName = subNode.getNodeName();
            if (subNode.getChildNodes().getLength() > 0) {
                String value = subNode.getChildNodes().item(0).getNodeValue();
                if (subName.compareTo("applicationNonce") == 0) {
                    m_applicationNonce = value;
                }
                if (subName.compareTo("deviceNonce") == 0) {
                    m_deviceNonce = value;
                }
            }
        }
    }

    /**
     * Writes out our DRT to internal storage
     * @param s (String) The string to write out
     * @throws IOException If the file writing fails
     */
    public void writeDRT(String s) throws IOException {
        writeString("DeviceReferenceToken", s);
    }

    /**
     * Writes our device nonce to internal storage
     * @param s (String) The string to be written
     * @throws IOException If the file writing fails
     */
    protected void writeDeviceNonce(String s) throws IOException {
        writeString("DeviceNonce", s);
    }

    /**
     * Writes our application nonce to internal storage
     * @param s (String) The string to write
     * @throws IOException If the file writing fails
     */
    protected void writeApplicationNonce(String s) throws IOException {
        writeString("AppNonce", s);
    }

    /**
     * General purpose string writing helper to write a value to a file, named by the key, using the application Context
     * @param name (String) The name of the file to write
     * @param value (String) The actual value to be written out
     * @throws IOException If the file writing fails
     */
    protected void writeString(String name, String value) throws IOException {
        Context c = SDKCore.getContext();
        File dir = c.getDir(SDKCore.getLibraryDir(), Context.MODE_PRIVATE);
        File f = new File(dir, name);
        if (!f.exists()) {
            f.createNewFile();
        }
        FileOutputStream fos;
        fos = new FileOutputStream(f);
        try {
            fos.write(value.getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
    }

    @Override
    public String getCorrelationId() {
        return mCorrelationId;
    }

    @Override
    public void setCorrelationId(String correlationId) {
        mCorrelationId = correlationId;
    }
}
