/*
 * Uploads a logo image for one merchant location as a POST. encodeToString compresses the bitmap
 * to PNG and Base64-encodes it, and getPayloadAsString returns that string as the body.
 * getHeaderValues adds a multipart content type to the inherited headers.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Base64;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class SetMerchantLogoRequest extends AbstractHereJsonRequest {

    private static final String LOG_TAG = SetMerchantLogoRequest.class.getSimpleName();

    private String mLocationId;
    private Bitmap mImage;

    public SetMerchantLogoRequest(String locationId, Bitmap image) {
        mLocationId = locationId;
        mImage = image;
    }

    @Override
    public Map<String, String> getHeaderValues() {
        // Modifies the parent's header map in place, so that map must be mutable. Any existing
        // Content-Type is overwritten.
        Map<String, String> headerMap = super.getHeaderValues();
        headerMap.put("Content-Type", "multipart/form-data");
        return headerMap;
    }

    @Override
    public String getURI() {
        return String.format(AllServers.getHereAPIBaseURI()
                + "/webapps/hereapi/merchant/v1/locations/%s/logo", mLocationId);
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    @Override
    public String getPayloadAsString() {
        return encodeToString();
    }

    @SuppressLint("NewApi")
    public String encodeToString() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        mImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // Base64.DEFAULT wraps long output with line breaks, and those line breaks are part of the
        // sent body.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }
}
