/*
 * Describes the check-out call: a DELETE on the location resource named by the id given at
 * construction, sent with no body.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;

public class HereMerchantCheckoutRequest extends AbstractHereJsonRequest {
	private String mLocationId;
	private static final String LOG_TAG = HereMerchantCheckoutRequest.class.getSimpleName();
	
	public HereMerchantCheckoutRequest(String locationId) {
		mLocationId = locationId;
	}
	
    @Override
    public String getURI() {
        // The id fills the %s, so id "L1" yields the base URI followed by
        // /webapps/hereapi/merchant/v1/locations/L1.
        return String.format(AllServers.getHereAPIBaseURI() + 
        		"/webapps/hereapi/merchant/v1/locations/%s", mLocationId);
    }
    
    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
    	return ServiceRequest.RequestMethod.DELETE;
    }
    
    @Override
    public String getPayloadAsString() {
    	// A DELETE carries no payload here, so null is returned.
    	return null;
    }
    
    @Override
	public String getLoggingName() {
		return LOG_TAG;
	}
}
