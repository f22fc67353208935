package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraMetaData;

/*
 *  this web service call asks for the device update info URL of a Miura reader,
 *  given its model, OS version and MPI version
 */
public class HereUpdateInfoRequest extends AbstractHereJsonRequest {
	private static final String LOG_TAG = HereUpdateInfoRequest.class.getSimpleName();
	/**
	 * The stage is read once, when the request is built. A later stage change does not affect this
	 * request.
	 */
	private final String mEnvironment = SDKCore.getEMVConfigStage();
	private MiuraMetaData mTerminalMetaData;

	/*
	 * @param readerData : miura reader meta data (model, OS and MPI versions)
	 * passed in.
	 */
	public HereUpdateInfoRequest(MiuraMetaData readerData) {
		mTerminalMetaData = readerData;
	}

	@Override
	public String getURI() {
		
		// Model, country, stage and versions go into the path and query without URL encoding. They
		// must not contain characters such as '&', '?', '/' or spaces.
		String merchantCaountryCode = MerchantUtil
				.getActiveMerchantCountryCode();
		
		/*
		 * NOTE: We are hardcoding the vendor to Miura.
		 */
		String miuraServicePath= String
				.format("/webapps/hereapi/merchant/v1/cardReaderDevice/%s/%s?country=%s"
						+ "&environment=%s&os=%s&mpi=%s",
						"miura", 
						mTerminalMetaData.getModel(), merchantCaountryCode,
						mEnvironment,
						mTerminalMetaData.getOSVersion(),
						mTerminalMetaData.getMPIVersion()
						);
		
	    String baseuri = AllServers.getHereAPIBaseURI();
		return baseuri+miuraServicePath;
	}

	@Override
	public ServiceRequest.RequestMethod getRequestMethod() {
		return ServiceRequest.RequestMethod.GET;
	}

	@Override
	public String getLoggingName() {
		return LOG_TAG;
	}

	@Override
	public String getPayloadAsString() {
		/*
		 * no payload for a GET operation
		 */
		return null;
	}
}
