/*
 * Turns a device update instruction reply into a list of Miura software modules and an
 * update-required flag. onSuccess marks the response successful and builds the list. onFailure
 * marks it failed and records a ServiceError that holds the raw reply body. The getters return
 * whatever state the last of these calls left.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSoftwareUpdateModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the update instruction into a list of software modules and an update-required flag.
 */
public class GetDeviceUpdateInstructionResponse extends AbstractJsonResponse {

    private static final String LOG_TAG = GetDeviceUpdateInstructionResponse.class.getSimpleName();

    private ArrayList<MiuraSoftwareUpdateModule> mSoftwareUpdateModules;

    private boolean mIsUpdateRequired = false;

    @Override
    public void onSuccess(JSONObject response) {
        isSuccess = true;
        // The list is created before parsing, so after onSuccess it is empty rather than null when
        // the reply has no modules.
        mSoftwareUpdateModules = new ArrayList<>();
        try {
            JSONArray modulesArray = response.optJSONArray("modules");
            // An absent or empty modules array skips reading the flag entirely, so
            // isUpdateRequired stays false even if the reply says true.
            if (null != modulesArray && modulesArray.length() > 0) {
                // As in the Here API: read only when modules are present, true when missing.
                mIsUpdateRequired = response.optBoolean("isupdaterequired", true);

                for (int i = 0; i < modulesArray.length(); i++) {
                    mSoftwareUpdateModules.add(new MiuraSoftwareUpdateModule(modulesArray.getJSONObject(i)));
                }
            }
        } catch (JSONException ex) {
            // The error is only logged: isSuccess stays true, and the list keeps the modules read
            // before the entry that failed.
            Logging.e(LOG_TAG, "Exception in onSuccess of GetDeviceUpdateInstructionResponse. Exception: ", ex);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
        // The body bytes are decoded with the platform default charset; networkResponse must not
        // be null here.
        addError(new ServiceError("-1", "Error getting the device update instruction.",
                new String(networkResponse.data)));
    }

    /**
     * Returns null until onSuccess has run.
     */
    public ArrayList<MiuraSoftwareUpdateModule> getSoftwareModules() {
        return mSoftwareUpdateModules;
    }

    public boolean isUpdateRequired() {
        return mIsUpdateRequired;
    }
}
