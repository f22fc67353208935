/*
 * Parses a service reply that lists reader software update modules, and exposes them along with an
 * update-required flag. onSuccess builds a fresh module list from the "modules" array.
 * getSoftwareModules and isUpdateRequired read the state that onSuccess leaves behind. onFailure
 * records an error that carries the raw response body as text.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSoftwareUpdateModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HereUpdateInstructionResponse extends AbstractHereJsonResponse {

    private static final String LOG_TAG = HereUpdateInstructionResponse.class.getSimpleName();

    private final String mModulesTag = "modules";

    private ArrayList<MiuraSoftwareUpdateModule> mSoftwareUpdateModules;

    /**
     * Stays false unless the reply has a non-empty modules array. In that case it takes
     * "isupdaterequired", which defaults to true when the key is absent.
     */
    private boolean mIsUpdateRequired = false;

    @Override
    public void onSuccess(JSONObject response) {
        isSuccess = true;
        // Replaced with an empty list on every success call, so getSoftwareModules is non-null
        // after any onSuccess. A malformed entry stops the loop but keeps the modules already
        // added.
        mSoftwareUpdateModules = new ArrayList<>();
        try {
            JSONArray modulesArray = response.optJSONArray(mModulesTag);
            JSONObject moduleAtIndex = null;
            if (null != modulesArray && modulesArray.length() > 0) {
                mIsUpdateRequired = response.optBoolean("isupdaterequired", true);

                for (int i = 0; i < modulesArray.length(); i++) {
                    // If an entry is not a JSON object, the cast throws ClassCastException rather
                    // than JSONException, so that case is not handled by the catch below.
                    moduleAtIndex = (JSONObject) modulesArray.get(i);
                    mSoftwareUpdateModules.add(new MiuraSoftwareUpdateModule(moduleAtIndex));
                }
            }
        } catch (JSONException ex) {
            Logging.e(LOG_TAG, " Exception in onSuccess of HereUpdateInstructionResponse. " +
                    "Exception: ", ex);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
        addError(new ServiceError("-1", "Error calling take payment.",
                new String(networkResponse.data)));
    }

    public ArrayList<MiuraSoftwareUpdateModule> getSoftwareModules() {
        return mSoftwareUpdateModules;
    }

    public boolean isUpdateRequired() {
        return mIsUpdateRequired;
    }
}
