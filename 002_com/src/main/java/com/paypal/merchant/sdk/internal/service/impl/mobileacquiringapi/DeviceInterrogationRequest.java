/*
 * Builds the HTTP headers and the SOAP 1.1 XML body of a DeviceInterrogation request. The
 * constructor collects device identity (a telephony ID or Wi-Fi MAC address, its ID type, client
 * platform and device category), the package name and app label, and nonces from the inherited
 * readers. getPayloadAsString later writes these fields, the server mode, SDK identifiers and
 * risk-component data into the envelope through the inherited tag helper. Any exception in the
 * constructor is logged and stops collection, so fields not yet set keep their initial values or
 * stay null.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.paypal.android.lib.riskcomponent.RiskComponent;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class DeviceInterrogationRequest extends AbstractXmlRequest {
    private static final String LOG_TAG = DeviceInterrogationRequest.class.getSimpleName();
    private static final String api_uri = "/GMAdapter/DeviceInterrogationRequest";
    private static final int api_port = 10521;
    private static final int MAX_RETRY = 3;
    private static final int MAX_TIMEOUT = 30000;

    public String m_DRT;
    public String m_deviceNonce;
    public String m_applicationNonce;
    private String m_deviceId;
    private int m_phoneType;

    /**
     * These three initial values survive only if the constructor throws before the device-ID
     * branch, because both sides of that branch overwrite all three.
     */
    private String m_deviceIDType = "MEID";
    private String m_clientPlatform = "AndroidCDMA";
    private String m_deviceCategory = "Phone";

    private String m_appName = null;
    private String m_appDisplayName = null;

    /**
     * Steps run in order inside one try block, so a failure at any step skips every later step;
     * for example, a failing package lookup leaves m_appDisplayName equal to the package name.
     */
    public DeviceInterrogationRequest() {
        super();
        try {
            m_DRT = "";
            m_deviceNonce = readDeviceNonce();
            m_applicationNonce = readApplicationNonce();

            Context c = SDKCore.getContext();
            TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

            m_phoneType = telephonyManager.getPhoneType();
            m_deviceId = telephonyManager.getDeviceId();

            // The values set here for GSM are overwritten by whichever side of the following
            // device-ID branch runs.
            if(m_phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                m_deviceIDType = "IMEI";
                m_clientPlatform = "AndroidGSM";
            }
            // With no telephony device ID, the device is reported as a Tablet and identified by
            // the Wi-Fi MAC address, passed through StringUtil.emptyIfNull.
            if (m_deviceId == null) {
                WifiManager manager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = manager.getConnectionInfo();
                m_deviceId = StringUtil.emptyIfNull(wifiInfo.getMacAddress());

                m_deviceIDType = "MAC";
                m_clientPlatform = "AndroidGSM";
                m_deviceCategory = "Tablet";
            } else {
                // When a telephony ID exists, it is replaced by the ANDROID_ID secure setting, so
                // later simulator detection compares against that value.
                m_deviceId = Settings.Secure.getString(SDKCore.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                m_deviceIDType = "IMEI";
                m_clientPlatform = "AndroidGSM";
                m_deviceCategory = "Phone";
            }

            // The display name falls back to the package name and is replaced by the app label
            // only when the label is non-empty.
            m_appName = c.getPackageName();
            m_appDisplayName = m_appName;
            PackageManager m = c.getPackageManager();
            PackageInfo i = m.getPackageInfo(c.getPackageName(), 0);
            String s = i.applicationInfo.loadLabel(m).toString();
            if (s != null && s.length() > 0)
                m_appDisplayName = s;

        } catch (Exception e) {
            // Exceptions from any constructor step end up here, including lookups of system
            // services.
            Logging.e(LOG_TAG, "Exception in DeviceInterrogationRequest. Exception: ", e);
        }
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("DeviceInterrogation");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public int getMaxRetries() {
        return MAX_RETRY;
    }

    @Override
    public int getMaxNetworkTimeout() {
        return MAX_TIMEOUT;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.AbstractXmlRequest#getHeaderValues()
     */
    @Override
    public Map<String, String> getHeaderValues() {
        // The CLIENT-AUTH header is sent only when SDKCore reports a non-live server; the other
        // five headers are always present.
        Map<String, String> headerMap = new HashMap<String, String>();
        if (!SDKCore.isLiveServer()) {
            headerMap.put("CLIENT-AUTH", "No cert");
        }
        headerMap.put("X-PAYPAL-MESSAGE-PROTOCOL", "SOAP11");
        headerMap.put("SOAPAction", "urn:DeviceInterrogation");
        headerMap.put("X-PAYPAL-REQUEST-DATA-FORMAT", "XML");
        headerMap.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "XML");
        headerMap.put("User-Agent", AllServers.getUserAgent());
        return headerMap;
    }

    @Override
    public String getPayloadAsString() {
        String v = "MPL_Android_1.5";
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        .append("<soap:Envelope ")

        .append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
        .append("xmlns:pt=\"http://svcs.paypal.com/mobile/adapter/types/pt\" ")
        .append(">")
        .append("<soap:Header/>")
        .append("<soap:Body>")
        .append      	  ("<pt:DeviceInterrogationRequest>");
        tag(sb,              "version", "2.0");
        tag(sb,              "paypalAppId", SDKCore.getAppID());
        tag(sb,              "mplVersion", "4.0");
        // The constructor sets m_DRT to "", so a fresh request sends "None" until a token is
        // assigned to m_DRT.
        tag(sb,              "deviceReferenceToken", (m_DRT == "") ? "None" : m_DRT);

        // Fixed identity values are substituted only when the device ID matches the simulator
        // value and AllServers reports neither live nor sandbox.
        boolean fakeit = true && isDeviceSimulator() && !AllServers.isLive() && !AllServers.isSandbox();

        sb.append("<deviceDetails>")
        .append("<deviceId>");
        tag(sb,                "deviceIdType", fakeit ? "MEID" : m_deviceIDType);
        // m_deviceId may be an ANDROID_ID, a MAC address or an empty string, depending on the
        // constructor branch that ran.
        tag(sb,                "deviceIdentifier", fakeit ? "A0000022988028" : m_deviceId);
        sb.append("</deviceId>");

        tag(sb, "deviceName", fakeit ? "cdma_shadow" : android.os.Build.DEVICE);
        tag(sb, "deviceModel", fakeit ? "DROIDX" : android.os.Build.MODEL);
        tag(sb, "systemName", "Android");
        tag(sb, "systemVersion", android.os.Build.VERSION.SDK);
        tag(sb, "deviceCategory", m_deviceCategory);
        // When the fixed values are in use, the simulator flag is reported as "false" even though
        // a simulator was detected.
        tag(sb, "deviceSimulator", fakeit ? "false" : get_isDeviceSimulator());
        sb.append("</deviceDetails>");


        sb.append("<embeddingApplicationDetails>");

        tag(sb, "deviceAppId", m_appName);
        tag(sb, "deviceAppName", m_appDisplayName);
        tag(sb, "deviceAppDisplayName", m_appDisplayName);
        tag(sb, "clientPlatform", m_clientPlatform);
        tag(sb, "deviceAppVersion", SDKCore.getVersion());

        sb.append("</embeddingApplicationDetails>");

        sb.append("<securityDetails>");
        tag(sb, "applicationNonce",  m_applicationNonce);
        tag(sb, "deviceNonce", m_deviceNonce);

        sb.append("<auxiliaryData>");
        	sb.append("<nvPair>");
        		tag(sb, "name", "app_guid");
        		tag(sb, "value", SDKCore.getInstallationGUID());
        	sb.append("</nvPair>");

        //adding version
        	sb.append("<nvPair>");
        		tag(sb, "name", "library_version");
        		tag(sb, "value", RiskComponent.getInstance().getLibraryVersion());
        	sb.append("</nvPair>");

        //adding additional risk info only if it is available
        	if(RiskComponent.getInstance().getRiskPayload() != null) {
	        	sb.append("<nvPair>");
	        		tag(sb, "name", "additional_data");
	        		// The risk payload is wrapped in a CDATA section so that its contents are
	        		// carried as character data inside the value element.
	        		tag(sb, "value", "<![CDATA[" + RiskComponent.getInstance().getRiskPayload().toString() + "]]>");
	        	sb.append("</nvPair>");
        	}

        sb.append("</auxiliaryData>");
        sb.append("</securityDetails>");

        sb.append("</pt:DeviceInterrogationRequest>")
        .append(      "</soap:Body>")
        .append("</soap:Envelope>");

        // The payload carries nonces and the device reference token, so it is not logged
        Logging.d(LOG_TAG, "getPayloadAsString: The XML payload has been built.");
        return sb.toString();
    }

    /**
     * Gives the string form of isDeviceSimulator for the deviceSimulator element.
     */
    private String get_isDeviceSimulator() {
        if (isDeviceSimulator())
            return "true";
        else
            return "false";
    }

    /**
     * Returns true only when m_deviceId equals this exact fifteen-character literal; a null
     * m_deviceId gives false.
     */
    private boolean isDeviceSimulator() {
        String x = "000000000000000"; //simulator
        return x.equals(m_deviceId);

    }
}
