/*
 * Asks the service for update instructions for a Miura card reader by POSTing the reader's current
 * software inventory. The URI carries the reader model, the merchant country and the EMV config
 * stage. The body lists OS, MPI and EMV config versions as components and forwards the piggyback
 * string unchanged. The stage is read once when the object is created, so a later stage change
 * does not affect an existing request.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraMetaData;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.EMVConfigFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HereUpdateInstructionRequest extends AbstractHereJsonRequest {
	
	private MiuraMetaData mDeviceData;
	private String mPiggybackJson; // piggy back from Here device info end point
									// (GET call).
	private static final int UPDATE_COMPATABILITY_VERSION = 1;
	private static final String LOG_TAG = HereUpdateInstructionRequest.class.getSimpleName();

	private final String mEnvironment = SDKCore.getEMVConfigStage();

	/*
	 * @param readerData : miura reader meta data (model, OS and MPI versions,
	 * config files) passed in.
	 * @piggybackUpdateJson : Piggy back from Here device info end point (GET
	 * call) - sent as is
	 */
	public HereUpdateInstructionRequest(MiuraMetaData readerData,
			String piggybackUpdateJson) {
		mDeviceData = readerData;
		mPiggybackJson = piggybackUpdateJson;
	}

	@Override
	public String getURI() {

		String merchantCaountryCode = MerchantUtil
				.getActiveMerchantCountryCode();
		
		/*
		 * NOTE: We are hardcoding the vendor to Miura.
		 */
		String miuraServicePath = String.format(
				"/webapps/hereapi/merchant/v1/cardReaderDevice/%s/%s?country=%s&environment=%s",
				"miura", 
				mDeviceData.getModel(), 
				merchantCaountryCode,
				mEnvironment);
		
	    String baseuri = AllServers.getHereAPIBaseURI();
		return baseuri+miuraServicePath;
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
		// Stays empty, serialising as {}, when no reader data was given. On a JSONException,
		// whatever was added before the failure is still returned.
		JSONObject mUpdateRequest = new JSONObject();

		try {
			JSONArray components = new JSONArray();

			if (mDeviceData != null) {
				// Components are added in a fixed order: OS, then MPI, then one config entry. For
				// example, OS version "1.2" gives {"name":"Miura_OS","version":"1.2"}.
				addComponent("Miura_OS", "Miura_OS", mDeviceData.getOSVersion(),
						components);
				addComponent("Miura_MPI", "Miura_MPI", 
						mDeviceData.getMPIVersion(), 
						components);

				/*
				 * add Config <sub> components
				 */
				addConfig(mDeviceData, components);

				JSONObject deviceSoftwareInfo = new JSONObject();
				deviceSoftwareInfo.put("components", components);
				mUpdateRequest.put("deviceSoftwareInfo", deviceSoftwareInfo);

				// The piggyback JSON is put as a string value, so it appears in the body as an
				// escaped string rather than a nested object.
				mUpdateRequest.put("deviceUpdateInfo", mPiggybackJson);
				mUpdateRequest.put("updateCompatibilityVersion",
						UPDATE_COMPATABILITY_VERSION);

				JSONObject controlParameters = new JSONObject();
				controlParameters.put("stageSelection", mEnvironment);
			}
		} catch (JSONException e) {
			Logging.e(LOG_TAG,
					"Exception in getPayloadAsString of HereUpdateInstructionRequest. Exception: ",
					e);
		}

		String updatePayload = mUpdateRequest.toString();
		return updatePayload;
	}

	/*
	 * add of the 'configs' to the JSON array
	 */
	String addConfig(MiuraMetaData readerData, JSONArray components)
			throws JSONException {
		// Builds one Miura_CONFIG component whose subcomponents hold a name and version for each
		// EMV config file, in list order. With no files, the component is still added with an
		// empty array.
		String name = "Miura_CONFIG";
		JSONObject component = new JSONObject();
		JSONArray subComponents = new JSONArray();

		ArrayList<EMVConfigFile> cfgFiles = readerData
				.getEMVConfigFiles();

		for (int i = 0; i < cfgFiles.size(); i++) {
			EMVConfigFile cfg = cfgFiles.get(i);
			String cfgName = cfg.getFileName();
			String version = cfg.getFileVersion();

			JSONObject jo = new JSONObject();
			jo.put("name", cfgName);
			jo.put("version", version);
			subComponents.put(jo);
		}

		component.put("name", name);
		component.put("subcomponents", subComponents);
		components.put(component);

		return "";
	}

	/* add component of Here Request */
	void addComponent(String name, String name2, String data,
			JSONArray components) throws JSONException {
		// Builds an object with name and version keys and appends it to components.
		JSONObject component = new JSONObject();
		component.put("name", name);
		component.put("version", data);
		components.put(component);
	}
}
