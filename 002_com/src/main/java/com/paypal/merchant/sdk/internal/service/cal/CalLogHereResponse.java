/*
 * Records whether the hereapi cal request succeeded and keeps the batch it carried, so the caller
 * can act on that list afterward.
 */
package com.paypal.merchant.sdk.internal.service.cal;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.AbstractHereJsonResponse;

import java.util.List;

import org.json.JSONObject;

public class CalLogHereResponse extends AbstractHereJsonResponse {
    private List<CalMessage> list;

    public CalLogHereResponse(List<CalMessage> list) {
        this.list = list;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        isSuccess = true;
    }

    @Override
    public void onFailure(ServiceNetworkResponse response) {
        isSuccess = false;
    }

    /**
     * Returns the very list given to the constructor.
     */
    public List<CalMessage> getList() {
        return list;
    }
}
