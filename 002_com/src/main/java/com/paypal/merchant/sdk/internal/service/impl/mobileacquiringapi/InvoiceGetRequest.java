/*
 * Builds the invoice-details lookup: getURI resolves the GetInvoiceDetails endpoint and
 * getPayloadAsString sends the id with an envelope asking for English errors and the ReturnAll
 * detail level.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceGetRequest extends AbstractJsonRequest {

	private final String mInvoiceId;

	public InvoiceGetRequest(String invoiceId){
		mInvoiceId=invoiceId;
	}

	@Override
	public String getURI() {
		return AllServers.getUrlForApi("GetInvoiceDetails");
	}

	@Override
	public String getPayloadAsString() {


		JSONObject toSend = new JSONObject();

		try {

			final JSONObject reqEnvelope =  new JSONObject();
			reqEnvelope.put("errorLanguage", "en_US");
			// An envelope field that the cancel, create and delete payloads here do not set.
			reqEnvelope.put("detailLevel", "ReturnAll");
			toSend.put("requestEnvelope", reqEnvelope);
			toSend.put("invoiceID", mInvoiceId);

		} catch (JSONException e) {
			Logging.e("PPHSDK", "Error while creating JSON.");
			// Unlike the other requests here, a JSON error is thrown as a ServiceError rather than
			// returning a partial body.
			throw new ServiceError("-1", "Error while creating JSON.", "");
		}

		return toSend.toString();
	}
}
