package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereUpdateInstructionRequest;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraMetaData;

/**
 * Asks for the update instructions of a Miura terminal, given the reply of GetDeviceUpdateInfo's
 * URL. The body is the same as the Here API's update instruction request.
 */
public class GetDeviceUpdateInstructionRequest extends AbstractJsonRequest {
    private static final String LOG_TAG = GetDeviceUpdateInstructionRequest.class.getSimpleName();

    private String mPiggybackJson;
    private MiuraMetaData mTerminalMetaData;

    public GetDeviceUpdateInstructionRequest(String piggybackJson, MiuraMetaData metaData) {
        mPiggybackJson = piggybackJson;
        mTerminalMetaData = metaData;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("GetDeviceUpdateInstruction");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        return new HereUpdateInstructionRequest(mTerminalMetaData, mPiggybackJson).getPayloadAsString();
    }
}
