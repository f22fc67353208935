// Stand-in for com.paypal.android.lib.riskcomponent.RiskComponent, the device risk library,
// which is not served by Maven Central. Only the members the SDK calls.
package com.paypal.android.lib.riskcomponent;

import android.content.Context;
import android.os.Build;

import com.ebay.riskmodule.SourceApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the device data sent with risk-checked requests.
 */
public class RiskComponent {
    private static final RiskComponent INSTANCE = new RiskComponent();

    private JSONObject mPayload;

    public static RiskComponent getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String installGuid, SourceApp sourceApp, String appVersion) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("app_guid", installGuid);
            payload.put("app_id", context.getPackageName());
            payload.put("app_version", appVersion);
            payload.put("source_app", sourceApp.name());
            payload.put("os_type", "Android");
            payload.put("os_version", Build.VERSION.RELEASE);
            payload.put("device_model", Build.MODEL);
            payload.put("timestamp", System.currentTimeMillis());
            mPayload = payload;
        } catch (JSONException e) {
            mPayload = null;
        }
    }

    public String getLibraryVersion() {
        return "1.0";
    }

    /**
     * @return the device data, or null before init
     */
    public Object getRiskPayload() {
        return mPayload;
    }
}
