/*
 * Builds the JSON request that asks for update information for a Miura card terminal. The model
 * and the OS and MPI versions come from the metadata passed to the constructor, the merchant
 * country comes from MerchantUtil, and the stage selection comes from the EMV configuration stage
 * read when the object is constructed.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraMetaData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceUpdateInfoRequest extends AbstractJsonRequest {
    private static final String LOG_TAG = GetDeviceUpdateInfoRequest.class.getSimpleName();

    private MiuraMetaData mTerminalMetaData;
    /**
     * The stage is captured at construction, so a later change to the SDK's EMV stage does not
     * affect this request.
     */
    private final String mEnvironment = SDKCore.getEMVConfigStage();

    public GetDeviceUpdateInfoRequest(MiuraMetaData metaData) {
        mTerminalMetaData = metaData;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("GetDeviceUpdateInfo");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject createRequest = new JSONObject();
        try {
            JSONObject deviceSpecInfo = new JSONObject();
            deviceSpecInfo.put("vendor", "miura");
            deviceSpecInfo.put("model", mTerminalMetaData.getModel());

            JSONObject deviceSoftwareInfo = new JSONObject();

            JSONArray softwareComponents = new JSONArray();

            JSONObject osComponent = new JSONObject();
            osComponent.put("type", "Miura_OS");
            osComponent.put("version", mTerminalMetaData.getOSVersion());
            osComponent.put("name", "Miura_OS");

            JSONObject mpiComponent = new JSONObject();
            mpiComponent.put("type", "Miura_MPI");
            mpiComponent.put("version", mTerminalMetaData.getMPIVersion());
            mpiComponent.put("name", "Miura_MPI");

            // The components array always lists the OS component first and then the MPI component.
            softwareComponents.put(osComponent);
            softwareComponents.put(mpiComponent);

            deviceSoftwareInfo.put("components", softwareComponents);

            SDKCore.getCurrentCountry().getCode();
            deviceSpecInfo.put("merchant_country", MerchantUtil.getActiveMerchantCountryCode());

            createRequest.put("deviceSpecInfo", deviceSpecInfo);
            createRequest.put("deviceSoftwareInfo", deviceSoftwareInfo);

            // The compatibility version is the constant 1 for every request.
            createRequest.put("updateCompatibilityVersion", 1);


            JSONObject controlParameters = new JSONObject();
            controlParameters.put("stageSelection", mEnvironment);

            createRequest.put("controlParameters", controlParameters);

        } catch (JSONException e) {
            // After this exception, the object is returned with only the keys added before the
            // failure.
            Logging.e(LOG_TAG, "Exception while constructing the payload for GetDeviceUpdateInfoRequest. Exception: ", e);
        }

        return createRequest.toString();
    }

}
